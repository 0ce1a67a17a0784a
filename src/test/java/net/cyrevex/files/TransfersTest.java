/*
 * Runs piece downloads, starter-file fetches and index fetches over HTTP against a local server,
 * checking both the bytes written and the server's request log in seen. Before each test, a fresh
 * temporary directory gets a "wan" site from TestHost.site and Site.write, and a server starts on
 * it; stop shuts the server down afterwards. download feeds the manifest's chunk list into
 * PieceSources and PieceDownload through a swappable opener, so tests can substitute misbehaving
 * connections. The starter and index tests call StarterMirrors and MirrorIndex directly with the
 * mirror lists from the manifest.
 */
package net.cyrevex.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** Pieces, starter files and indexes fetched from the stand-in site and its mirrors. */
@RunWith(RobolectricTestRunner.class)
public class TransfersTest {
    File root;
    Site site;
    StandInServer server;

    @Before
    public void start() throws Exception {
        root = Files.createTempDirectory("site").toFile();
        site = TestHost.site(root, "wan").write();
        server = StandInServer.start(root);
    }

    @After
    public void stop() { server.stop(); }

    JSONObject grf() throws Exception {
        // The first GRF listed in the manifest's full section; Site writes exactly one.
        return site.manifest.getJSONObject("full").getJSONArray("grfs").getJSONObject(0);
    }

    List<String[]> mirrors(String key) throws Exception {
        List<String[]> out = new ArrayList<>();
        JSONArray list = site.manifest.getJSONArray(key);
        // Each manifest base becomes a mirror entry with share 1.
        for (int i = 0; i < list.length(); i++) out.add(PieceSources.mirror(list.getJSONObject(i).getString("base"), 1));
        return out;
    }

    /** Downloads the GRF into a new file; returns the file. */
    File download(PieceDownload.Opener opener, boolean stop, int maxFailures) throws Exception {
        // The file is sized to the full GRF before any piece arrives, so every piece writes at its
        // own offset through the shared channel.
        File out = File.createTempFile("grf", ".part");
        JSONObject grf = grf();
        PieceSources sources = new PieceSources(TestHost.APP_URL, mirrors("mirrors"));
        // Caps how many failures a piece may have before the download gives up.
        sources.t.maxPieceFailures = maxFailures;
        // Mirror-first, so the first test can expect no request to the origin at all.
        sources.setMirrorFirst(true);
        try (RandomAccessFile file = new RandomAccessFile(out, "rw")) {
            file.setLength(grf.getLong("size"));
            JSONArray chunks = grf.getJSONArray("chunks");
            for (int i = 0; i < chunks.length(); i++) {
                long size = chunks.getJSONArray(i).getLong(1);
                // The offset i * chunkSize matches how Site.write cut the chunks; each piece
                // carries its chunk's expected hash.
                sources.add(new PieceDownload.Piece("data.grf", grf.getString("path"), i * site.chunkSize, size,
                        grf.getLong("size"), chunks.getJSONArray(i).getString(0), file.getChannel(), i), size);
            }
            AtomicInteger verified = new AtomicInteger();
            // The stop flag is fixed for the whole run, and verified counts the checked pieces.
            new PieceDownload(sources, "r1", new PieceDownload.Host() {
                @Override public boolean stopRequested() { return stop; }
                @Override public void verified(PieceDownload.Piece piece) { verified.incrementAndGet(); }
            }, new AtomicLong(), new AtomicLong(), opener).run(() -> {});
            // Every chunk must be verified, and the count must equal the number of chunks.
            assertEquals(chunks.length(), verified.get());
        }
        return out;
    }

    @Test
    public void piecesArriveByRangeFromTheMirrorsFirst() throws Exception {
        File out = download(PieceDownload.opener("test"), false, 8);
        assertArrayEquals(Files.readAllBytes(new File(root, Site.ORIGIN + "/wan-gamefiles/grf/data.grf").toPath()),
                Files.readAllBytes(out.toPath()));
        // At least one GET to a mirror must have been answered 206, a partial response.
        assertTrue(server.seen.stream().anyMatch(line -> line.startsWith("GET mirror-") && line.endsWith(" 206")));
        assertFalse(server.seen.stream().anyMatch(line -> line.startsWith("GET " + Site.ORIGIN)));
    }

    @Test
    public void aWrongRangeAnEarlyEndAndAStopEndTheDownload() throws Exception {
        PieceDownload.Opener plain = PieceDownload.opener("test");
        try {
            // Every request asks for bytes 1-10 whatever the piece needs; with one failure
            // allowed, an IOException is expected.
            download((url, range, sockets, connect, read) -> plain.open(url, "bytes=1-10", sockets, connect, read), false, 1);
            fail();
        } catch (IOException expected) {
        }
        try {
            // Every response ends after one byte; with three failures allowed, an IOException is
            // expected.
            download((url, range, sockets, connect, read) -> shortBody(url, range), false, 3);
            fail();
        } catch (IOException expected) {
        }
        try {
            // A host that reports stop at once ends the run with Stopped.
            download(plain, true, 8);
            fail();
        } catch (PieceDownload.Stopped expected) {
        }
    }

    /** A 206 with the right Content-Range whose body ends after one byte. */
    static HttpURLConnection shortBody(String url, String range) throws IOException {
        // Drops "bytes=": "bytes=0-511" becomes ["0", "511"].
        String[] span = range.substring(6).split("-");
        return new HttpURLConnection(new URL(url)) {
            @Override public int getResponseCode() { return 206; }
            @Override public String getHeaderField(String name) {
                // Echoes the requested span with an unknown total, so the range check passes and
                // only the body length can fail.
                return "Content-Range".equals(name) ? "bytes " + span[0] + "-" + span[1] + "/*" : null;
            }
            // An unknown length, so the short body shows only while reading.
            @Override public long getContentLengthLong() { return -1; }
            @Override public InputStream getInputStream() { return new ByteArrayInputStream(new byte[1]); }
            @Override public void connect() {}
            @Override public void disconnect() {}
            @Override public boolean usingProxy() { return false; }
        };
    }

    @Test
    public void starterMirrorsDropAMirrorThatSendsTheWrongBytes() throws Exception {
        byte[] hero = TestHost.text(1, 900);
        String sha = GameFiles.hex(GrfIndex.sha256(hero));
        byte[] wrong = hero.clone();
        wrong[0] ^= 1;
        // The first mirror's copy gets its first byte's low bit flipped, so its hash no longer
        // matches.
        site.put(Site.MIRRORS[0], "wan-gamefiles/starter/" + sha + ".bin", wrong);
        StarterMirrors mirrors = new StarterMirrors(mirrors("starterMirrors"));
        long[] counted = {0, 0};
        StarterMirrors.Progress progress = new StarterMirrors.Progress() {
            @Override public void check() {}
            @Override public void received(int delta) { counted[0] += delta; }
            @Override public void discard(long generated) { counted[1] += generated; }
        };
        File part = File.createTempFile("starter", ".part");
        // Both rounds must succeed while the first mirror is asked only once, so the mirror that
        // sent wrong bytes is not asked again.
        for (int round = 0; round < 2; round++) assertTrue(mirrors.fetch(sha, hero.length, part, progress));
        assertArrayEquals(hero, Files.readAllBytes(part.toPath()));
        assertEquals(1, server.seen.stream().filter(line -> line.startsWith("GET " + Site.MIRRORS[0])).count());
        // discard receives the 900 bytes the bad mirror sent.
        assertEquals(hero.length, counted[1]);
        // received counts 3 × 900: the bad mirror once, plus the good copy in each round.
        assertEquals(3L * hero.length, counted[0]);
        // A size off by one fails, and the part file is removed.
        assertFalse(mirrors.fetch(sha, hero.length + 1, part, progress));
        assertFalse(part.exists());
    }

    @Test
    public void starterMirrorsTakeTurnsByWeight() throws Exception {
        List<String> asked = new ArrayList<>();
        StarterMirrors mirrors = new StarterMirrors(Arrays.asList(
                new String[]{"https://a.example/wan-gamefiles/starter/", "2"}, new String[]{"https://b.example/wan-gamefiles/starter/", "1"},
                new String[]{"https://c.example/other/", "1"}), url -> {
                    asked.add(url.substring(8, 9));
                    throw new IOException("down");
                });
        mirrors.fetch("ab".repeat(32), 1, File.createTempFile("starter", ".part"), new StarterMirrors.Progress() {
            @Override public void check() {}
            @Override public void received(int delta) {}
            @Override public void discard(long generated) {}
        });
        // Only a and b are asked, once each, a (share 2) first; c, whose base has a different
        // path, is never asked.
        assertEquals(Arrays.asList("a", "b"), asked);
    }

    @Test
    public void mirrorIndexTakesTheFirstMirrorWithTheListedBytes() throws Exception {
        JSONObject index = grf().getJSONObject("index");
        // A zero-filled file of the right size on the first mirror fails the hash, so the fetch
        // must move to the second mirror.
        site.put(Site.MIRRORS[0] + "/files", index.getString("path"), new byte[index.getInt("size")]);
        File part = File.createTempFile("index", ".part");
        assertTrue(MirrorIndex.fetch(mirrors("mirrors"), index.getString("path"), index.getString("sha256"),
                index.getLong("size"), part, () -> {}));
        assertEquals(index.getString("sha256"), GameFiles.hex(GrfIndex.sha256(Files.readAllBytes(part.toPath()))));
        int asked = server.seen.size();
        assertFalse(MirrorIndex.fetch(mirrors("mirrors"), "../" + index.getString("path"), index.getString("sha256"),
                index.getLong("size"), part, () -> {}));
        // A path containing "../" is refused before any request is made.
        assertEquals(asked, server.seen.size());
    }
}
