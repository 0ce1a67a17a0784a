/*
 * Returns true only when the byte array has exactly the declared size and its SHA-256 digest
 * equals the 64-hex-digit hash, whose first 16 digits must also match the prefix (case ignored).
 * Any bad argument returns false instead of throwing.
 */
package net.cyrevex.files;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class RequiredFileCoverage {
    private RequiredFileCoverage() {}
    static boolean matches(byte[] bytes, long size, String sha256, String prefix) {
        if (bytes == null || bytes.length != size || sha256 == null || prefix == null
            || !sha256.matches("[0-9a-fA-F]{64}") || !prefix.matches("[0-9a-fA-F]{16}")
            || !sha256.regionMatches(true, 0, prefix, 0, 16)) return false;
        try {
            byte[] expected = new byte[32];
            // Parses each pair of hex digits into one byte. For example, "ff" becomes -1 after the
            // cast.
            for (int i = 0; i < expected.length; i++)
                expected[i] = (byte) Integer.parseInt(sha256.substring(i * 2, i * 2 + 2), 16);
            // MessageDigest.isEqual compares the whole computed digest with the parsed bytes.
            return MessageDigest.isEqual(MessageDigest.getInstance("SHA-256").digest(bytes), expected);
        } catch (NoSuchAlgorithmException ignored) {
            return false;
        }
    }
}
