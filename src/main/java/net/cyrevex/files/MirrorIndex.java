/*
 * Downloads a file from a list of mirrors and keeps the first copy whose length and SHA-256 both
 * match, writing each attempt to the same destination file. fetch checks its arguments, then walks
 * the mirrors in order, and a non-200 status or any I/O error moves on to the next mirror. The
 * Check callback runs before each mirror and after every read, so an unchecked exception thrown
 * from it ends the whole fetch.
 */
package net.cyrevex.files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

/**
 * Downloads one .wgx directly from a mirror and checks it against the expected size and SHA-256.
 */
final class MirrorIndex {

    interface Check {
        void run();
    }

    static boolean fetch(List<String[]> mirrors, String path, String expectedSha256, long expectedSize,
                         File destination, Check check) throws IOException {
        // Bad arguments return false before any mirror is contacted. The hash must be 64 hex
        // digits and the size at least an index header (RECORDS_AT).
        if (path == null || !path.matches("wan-gamefiles/grf/[A-Za-z0-9._-]+\\.wgx")
                || expectedSha256 == null || !expectedSha256.matches("[0-9a-fA-F]{64}") || expectedSize < GrfIndex.RECORDS_AT) {
            return false;
        }
        for (String[] mirror : mirrors) {
            check.run();
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(mirror[0] + path).openConnection();
                // With redirects off, a 3xx answer is not followed and fails the 200 check below,
                // so that mirror is skipped.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(8000);
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setRequestProperty("User-Agent", "WanMobile-GameFiles/1");
                if (connection.getResponseCode() != 200) continue;
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long total = 0;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(destination)) {
                    byte[] buffer = new byte[65536];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        check.run();
                        total += count;
                        // Reading stops as soon as the body passes expectedSize; the IOException
                        // is caught below and the next mirror is tried.
                        if (total > expectedSize) throw new IOException("Mirror index too large");
                        out.write(buffer, 0, count);
                        digest.update(buffer, 0, count);
                    }
                }
                StringBuilder actual = new StringBuilder();
                // Masking with 0xff keeps negative bytes positive, so each byte becomes exactly
                // two lowercase hex digits; the comparison below ignores case.
                for (byte b : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", b & 0xff));
                if (total == expectedSize && actual.toString().equalsIgnoreCase(expectedSha256)) return true;
            } catch (IOException e) {
                // Try the next mirror.
            } catch (NoSuchAlgorithmException e) {
                // This IOException is thrown from a catch clause, so the IOException handler above
                // does not catch it; it ends the loop instead of trying another mirror.
                throw new IOException(e);
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
        return false;
    }
}
