/*
 * Adds MuMu detection evidence to an integrity payload, but only when the URL is exactly the HTTPS
 * integrity endpoint on api.example. That URL must use the default or 443 port and carry no user
 * info, query or fragment. requireAcknowledgement then fails when a configured check is missing
 * from the server's reply.
 */
package net.cyrevex.files;

import java.net.URI;

import org.json.JSONObject;

final class SfoAccessEvidence {
    private SfoAccessEvidence() {}

    static boolean attach(String url, JSONObject payload, MuMuComponents.Visibility visibility)
        throws Exception {
        URI uri = new URI(url);
        // A port of -1 means none was written, and && groups before ||. Any mismatch returns
        // false, so the caller decides how to fail.
        if (!"https".equals(uri.getScheme()) || !"api.example".equals(uri.getHost())
            || uri.getUserInfo() != null || uri.getPort() != -1 && uri.getPort() != 443
            || !"/api/app/sacredforge/integrity".equals(uri.getPath())
            || uri.getQuery() != null || uri.getFragment() != null) return false;
        payload.put("mumuCheckVersion", 1);
        payload.put("mumuDetected", MuMuComponents.scan(visibility).detected);
        return true;
    }

    static void requireAcknowledgement(boolean configured, JSONObject reply) {
        Object value = reply.opt("mumuCheckVersion");
        // Only an Integer equal to 1 passes. When configured is false, the reply is not inspected.
        if (configured && (!(value instanceof Integer) || ((Integer) value) != 1))
            throw new IllegalStateException("The server has not acknowledged this app access check. Please try again or contact the server team.");
    }
}
