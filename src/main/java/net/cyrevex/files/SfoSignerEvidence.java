/*
 * Adds signing-certificate evidence and the app version code to an integrity payload once the URL
 * is confirmed as the exact HTTPS integrity endpoint. requireAcknowledgement checks that the
 * server echoed version 1 of this check.
 */
package net.cyrevex.files;

import java.net.URI;

import org.json.JSONObject;

final class SfoSignerEvidence {
    private SfoSignerEvidence() {}

    static boolean attach(String url, JSONObject payload, String signerSha256, long versionCode) throws Exception {
        URI uri = new URI(url);
        if (!"https".equals(uri.getScheme()) || !"api.example".equals(uri.getHost())
            || uri.getUserInfo() != null || uri.getPort() != -1 && uri.getPort() != 443
            || !"/api/app/sacredforge/integrity".equals(uri.getPath())
            || uri.getQuery() != null || uri.getFragment() != null) return false;
        // Unlike a URL mismatch, a version code outside 1 to 2,100,000,000 throws instead of
        // returning false.
        if (versionCode < 1 || versionCode > 2_100_000_000L)
            throw new IllegalStateException("Invalid app version");
        payload.put("signerCheckVersion", 1);
        // A digest that is not 64 lowercase hex digits, including null or uppercase, is sent as
        // JSON null rather than left out.
        payload.put("signerSha256",
            signerSha256 != null && signerSha256.matches("[a-f0-9]{64}")
                ? signerSha256 : JSONObject.NULL);
        payload.put("versionCode", versionCode);
        return true;
    }

    static void requireAcknowledgement(boolean configured, JSONObject reply) {
        Object value = reply.opt("signerCheckVersion");
        // Only an Integer equal to 1 passes. When configured is false, nothing is checked.
        if (configured && (!(value instanceof Integer) || ((Integer) value) != 1))
            throw new IllegalStateException(
                "Please try again or contact the server team: signing check not acknowledged.");
    }
}
