/*
 * Writes a site tree under root with one directory per host, as the tests' local server serves it.
 * The constructor starts the manifest with the mirror lists. starter and entry add to the
 * in-memory starter JSON, the GRF byte buffer and the index record list; each entry is deflated,
 * padded to 8 bytes and DES-processed according to its type. write must come last, because it
 * sorts the records, cuts chunks from the final GRF bytes, builds the index and writes the
 * manifest. put is the only step that touches disk.
 */
package net.cyrevex.files;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONObject;

/** Builds a game site for the stand-in server: manifest, starter files, one GRF and its index. */
final class Site {
    static final String ORIGIN = "play.game.example";
    static final String[] MIRRORS = {"mirror-1.game.example", "mirror-2.game.example"};

    final File root;
    final JSONObject manifest = new JSONObject();
    private final JSONObject starter = new JSONObject();
    private final ByteArrayOutputStream grf = new ByteArrayOutputStream();
    private final List<byte[]> records = new ArrayList<>();
    /**
     * Bytes per manifest chunk. It is read only in write, so it must be set before write is
     * called.
     */
    long chunkSize = 4096;

    Site(File root, String slug) throws Exception {
        this.root = root;
        manifest.put("format", 2).put("release", "r1").put("slug", slug).put("filesBase", 1);
        JSONArray mirrors = new JSONArray(), starterMirrors = new JSONArray();
        for (String mirror : MIRRORS) {
            // GRF mirrors are listed under /files/ and starter mirrors under
            // /wan-gamefiles/starter/; write and starter store the files at exactly those paths.
            mirrors.put(new JSONObject().put("base", "https://" + mirror + "/files/").put("share", 1));
            starterMirrors.put(new JSONObject().put("base", "https://" + mirror + "/wan-gamefiles/starter/").put("share", 1));
        }
        manifest.put("mirrors", mirrors).put("starterMirrors", starterMirrors);
    }

    Site starter(String rel, byte[] data) throws Exception {
        String sha = GameFiles.hex(GrfIndex.sha256(data));
        // A starter entry is an array of the length, the first 16 hex digits of the SHA-256, 1,
        // and the full hash.
        starter.put(rel, new JSONArray().put(data.length).put(sha.substring(0, 16)).put(1).put(sha));
        put(ORIGIN, rel, data);
        // The origin keeps the file at its relative path, and the mirrors store it by hash as a
        // .bin file.
        for (String mirror : MIRRORS) put(mirror, "wan-gamefiles/starter/" + sha + ".bin", data);
        return this;
    }

    /** Adds an entry: type 1 plain, 3 mixed (or header-only with the flag), 5 header DES. */
    Site entry(String rel, byte[] content, int type, boolean headerOnly) {
        Deflater deflater = new Deflater();
        deflater.setInput(content);
        deflater.finish();
        // One deflate call with finish set; the 64 extra bytes leave room for content that does
        // not shrink.
        byte[] buffer = new byte[content.length + 64];
        int packed = deflater.deflate(buffer);
        deflater.end();
        // Rounds up to the 8-byte DES block: 13 packed bytes become 16, and 16 stays 16; copyOf
        // pads with zeros.
        int aligned = (packed + 7) & ~7;
        byte[] stored = java.util.Arrays.copyOf(buffer, aligned);
        // Type 5 and header-only type 3 get only the header pass, full type 3 goes through
        // encodeFull, and type 1 stays plain.
        if (type == 5 || type == 3 && headerOnly) GrfDes.decodeHeader(stored, aligned);
        else if (type == 3) encodeFull(stored, aligned, packed);
        ByteBuffer record = ByteBuffer.allocate(GrfIndex.RECORD).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian record: 8-byte key hash, 8-byte offset (grf.size() before this entry is
        // written), aligned, packed and real sizes, then a type byte and a flag byte; the SHA-256
        // of the stored bytes starts at byte 32.
        record.putLong(GrfIndex.hash(GrfIndex.fkey(rel))).putLong(grf.size()).putInt(aligned).putInt(packed)
                .putInt(content.length).put((byte) type).put((byte) (headerOnly ? GrfIndex.FLAG_HEADER_ONLY : 0));
        record.position(32);
        record.put(GrfIndex.sha256(stored));
        records.add(record.array());
        // Written after the offset is taken, so the record points at this entry's first byte.
        grf.write(stored, 0, aligned);
        return this;
    }

    /** The inverse of GrfDes.decodeFull: block DES is its own inverse, the shuffle is undone. */
    static void encodeFull(byte[] data, int length, int packed) {
        int cycle = GrfDes.cycle(packed);
        // The header pass runs first; the loop below then works from block 20 on.
        GrfDes.decodeHeader(data, length);
        // A block whose index is a multiple of cycle gets the DES pass; every other block
        // increments count. The post-increment makes the shuffle hit the 8th, 15th, 22nd of those
        // blocks: old count 0 matches % 7 but new count 1 fails > 1, while old count 7 passes
        // both.
        for (int i = 20, count = 0; i < length / 8; i++) {
            byte[] b = java.util.Arrays.copyOfRange(data, i * 8, i * 8 + 8);
            if (i % cycle == 0) GrfDes.decodeHeader(b, 8);
            else if (count++ % 7 == 0 && count > 1)
                b = new byte[]{b[3], b[4], b[5], b[0], b[1], b[6], b[2], GrfDes.substitute(b[7])};
            System.arraycopy(b, 0, data, i * 8, 8);
        }
    }

    /** Writes the GRF, its index and the manifest to the origin and the mirrors. */
    Site write() throws Exception {
        byte[] data = grf.toByteArray();
        // Records are sorted by key hash as unsigned: a hash with the top bit set sorts after
        // every hash without it.
        records.sort(Comparator.comparing(r -> ByteBuffer.wrap(r).order(ByteOrder.LITTLE_ENDIAN).getLong(0), Long::compareUnsigned));
        // A header area of RECORDS_AT bytes, followed by RECORD bytes per entry.
        ByteBuffer index = ByteBuffer.allocate(GrfIndex.RECORDS_AT + records.size() * GrfIndex.RECORD).order(ByteOrder.LITTLE_ENDIAN);
        index.putInt(GrfIndex.MAGIC).putInt(1).putLong(data.length).putInt(records.size())
                .putInt(32).putInt(GrfIndex.RECORDS_AT).putInt(GrfIndex.RECORD).putInt(1);
        index.position(GrfIndex.RECORDS_AT);
        for (byte[] record : records) index.put(record);
        JSONArray chunks = new JSONArray();
        // The last chunk takes what is left: 1300 bytes at 512 give 512, 512 and 276.
        for (long at = 0; at < data.length; at += chunkSize) {
            int size = (int) Math.min(chunkSize, data.length - at);
            chunks.put(new JSONArray().put(GameFiles.hex(GrfIndex.sha256(java.util.Arrays.copyOfRange(data, (int) at, (int) at + size)))).put(size));
        }
        JSONObject grfJson = new JSONObject().put("name", "data.grf").put("size", data.length)
                .put("path", "wan-gamefiles/grf/data.grf").put("chunks", chunks)
                .put("index", new JSONObject().put("path", "wan-gamefiles/grf/data.wgx").put("size", index.capacity())
                        .put("sha256", GameFiles.hex(GrfIndex.sha256(index.array()))).put("entries", records.size()));
        long starterSize = 0;
        // The starter size is the sum of the first field, the byte length, of every starter entry.
        for (java.util.Iterator<String> it = starter.keys(); it.hasNext(); ) starterSize += starter.getJSONArray(it.next()).getLong(0);
        manifest.put("starter", new JSONObject().put("size", starterSize).put("files", starter));
        manifest.put("full", new JSONObject().put("size", data.length).put("chunkSize", chunkSize)
                .put("grfs", new JSONArray().put(grfJson)));
        // The GRF and its index go to the origin root and to each mirror's files directory,
        // matching the mirror bases in the manifest.
        for (String host : new String[]{ORIGIN, MIRRORS[0] + "/files", MIRRORS[1] + "/files"}) {
            put(host, "wan-gamefiles/grf/data.grf", data);
            put(host, "wan-gamefiles/grf/data.wgx", index.array());
        }
        put(ORIGIN, "wan-gamefiles/manifest.json", manifest.toString(1).getBytes("UTF-8"));
        return this;
    }

    void put(String host, String rel, byte[] data) throws Exception {
        File file = new File(root, host + "/" + rel);
        // Creates the host directory and any subdirectories the relative path needs.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }
}
