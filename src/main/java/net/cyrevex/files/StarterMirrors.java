/*
 * Downloads a required file, named by its SHA-256, from a weighted rotation of mirror roots and
 * checks its length and hash while it streams into the destination file. The constructor fills the
 * wheel. Each fetch asks candidates() for a rotated, de-duplicated order and tries mirrors in
 * turn. A mirror that fails is dropped for the life of this object, and the partial file is
 * deleted. The wheel, the dropped set and the turn counter are shared between threads and guarded
 * by synchronized methods.
 */
package net.cyrevex.files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class StarterMirrors {
    /**
     * Builds the connection for a full file URL; the one-argument constructor uses openHttps.
     */
    interface Opener {
        HttpURLConnection open(String url) throws IOException;
    }

    /**
     * check() runs before each mirror, after each read and after the stream closes, so it can only
     * stop a fetch by throwing; discard() receives the bytes counted for a failed attempt.
     */
    interface Progress {
        void check();
        void received(int delta);
        void discard(long written);
    }

    private static final int HASH_CHARS = 64;
    private static final int MAX_HOSTS = 32;

    private final List<String> wheel = new ArrayList<>();
    /**
     * Mirrors that failed once stay excluded from every later fetch on this instance.
     */
    private final Set<String> dropped = new HashSet<>();
    private final Opener opener;
    /**
     * Counts calls to candidates(); floorMod keeps the start index non-negative even after the
     * long wraps.
     */
    private long turn;

    StarterMirrors(List<String[]> roots) {
        this(roots, StarterMirrors::openHttps);
    }

    StarterMirrors(List<String[]> roots, Opener opener) {
        this.opener = opener;
        Set<String> seen = new HashSet<>();
        for (String[] root : roots) {
            // Only accepted distinct mirrors enter seen, so at most MAX_HOSTS mirrors reach the
            // wheel.
            if (seen.size() >= MAX_HOSTS) break;
            // Rows with fewer than two entries are skipped; a non-numeric second entry throws
            // NumberFormatException out of the constructor.
            String[] peer = root == null || root.length < 2
                    ? null
                    : PieceSources.mirror(root[0], Integer.parseInt(root[1]));
            if (peer != null
                    && peer[0].endsWith("/wan-gamefiles/starter/")
                    && seen.add(peer[0])) {
                // A mirror appears on the wheel once per unit of weight.
                for (int copy = 0; copy < Integer.parseInt(peer[1]); copy++)
                    wheel.add(peer[0]);
            }
        }
    }

    private synchronized List<String> candidates() {
        List<String> out = new ArrayList<>();
        if (wheel.isEmpty()) return out;
        // Example: with wheel [A, A, B] and turn 5, first is 2, giving B, A, A and then [B, A]; a
        // heavier mirror leads more often.
        int first = (int) Math.floorMod(turn++, wheel.size());
        for (int i = 0; i < wheel.size(); i++) {
            String peer = wheel.get((first + i) % wheel.size());
            if (!dropped.contains(peer) && !out.contains(peer)) out.add(peer);
        }
        return out;
    }

    private synchronized boolean usable(String peer) { return !dropped.contains(peer); }
    private synchronized void drop(String peer) { dropped.add(peer); }

    boolean fetch(String sha256, long size, File destination, Progress progress)
            throws IOException {
        if (sha256 == null || !sha256.matches("[0-9a-fA-F]{" + HASH_CHARS + "}")
                || size < 0) return false;
        String hash = sha256.toLowerCase(Locale.ROOT);
        for (String peer : candidates()) {
            progress.check();
            // Another thread may have dropped this mirror after the candidate list was taken.
            if (!usable(peer)) continue;
            HttpURLConnection connection = null;
            long written = 0;
            boolean fetched = false;
            try {
                connection = opener.open(peer + hash + ".bin");
                // The default opener disables redirects, so a 3xx answer also counts as a failure
                // here.
                if (connection.getResponseCode() != 200) throw new IOException("Required-file mirror HTTP failure");
                long advertised = connection.getContentLengthLong();
                // A length of -1 means the server sent none, and then only the streamed byte count
                // limits the size.
                if (advertised >= 0 && advertised != size) throw new IOException("Required-file mirror length mismatch");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream in = connection.getInputStream();
                     FileOutputStream out = new FileOutputStream(destination)) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        progress.check();
                        if (read == 0) continue;
                        // Example: with size 100, written 90 and a read of 20, 20 > 10 throws
                        // before any of the excess is written.
                        if (read > size - written) throw new IOException("Required-file mirror sent excess bytes");
                        out.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        written += read;
                        progress.received(read);
                    }
                }
                progress.check();
                if (written != size || !hex(digest.digest()).equals(hash)) throw new IOException("Required-file mirror hash mismatch");
                fetched = true;
                return true;
            } catch (IOException failure) {
                // Drops the mirror and continues with the next candidate.
                drop(peer);
            } catch (NoSuchAlgorithmException absent) {
                // A missing SHA-256 provider ends the whole fetch instead of blaming the mirror.
                throw new IOException(absent);
            } finally {
                if (connection != null) connection.disconnect();
                // Any failure rolls back the partial download before trying the next mirror or rethrowing.
                if (!fetched) {
                    progress.discard(written);
                    // An exception here replaces any pending outcome and ends the fetch.
                    if (destination.exists() && !destination.delete()) throw new IOException("Could not remove incomplete mirror download");
                }
            }
        }
        // Reached when no mirror is left or every candidate failed.
        return false;
    }

    private static HttpURLConnection openHttps(String root) throws IOException {
        URL url = new URL(root);
        // Only https URLs without user info are accepted.
        if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null) throw new IOException("Invalid required-file mirror URL");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(8000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", "WanMobile-GameFiles/1");
        // Asks for an unencoded body so the byte count and digest cover the file itself.
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        // Masking with 0xff prints negative bytes as two hex digits.
        for (byte item : bytes) out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return out.toString();
    }
}
