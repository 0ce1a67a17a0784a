/*
 * Decides whether a device-specific graphics profile applies and reports the answer as a small
 * JSON string. The WebView client passes each page URL to setPageUrl. The profile is active only
 * while that page is on the expected HTTPS host and the package, manufacturer and model match
 * fixed values.
 */
package net.cyrevex.files;

import java.net.URI;
import java.util.Locale;

final class GraphicsCompatibility {
    static final String PROFILE = "sfo-huawei-pura70-ultra-v1";

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
    }

    private final String packageName;
    private final String manufacturer;
    private final String model;
    /**
     * Volatile because WebView navigation callbacks write it and JavaScript bridge calls read it,
     * on different threads.
     */
    private volatile boolean gamePage;

    GraphicsCompatibility(String packageName, String manufacturer, String model) {
        this.packageName = packageName;
        this.manufacturer = manufacturer;
        this.model = model;
    }

    void setPageUrl(String value) {
        gamePage = trustedPage(value);
    }

    String response() {
        return response(packageName, manufacturer, model, gamePage);
    }

    /**
     * Only https on the expected host, with no user info and the default or 443 port, passes;
     * ":8443" or a malformed URI gives false.
     */
    static boolean trustedPage(String value) {
        if (value == null) return false;
        try {
            URI uri = new URI(value);
            return "https".equalsIgnoreCase(uri.getScheme())
                && "play.game.example".equalsIgnoreCase(uri.getHost())
                && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Manufacturer and model are trimmed and uppercased before comparing, so " hbp-lx9" matches;
     * the package name must match exactly.
     */
    static boolean enabled(String packageName, String manufacturer, String model, boolean gamePage) {
        return gamePage
            && "net.cyrevex.sacredforge".equals(packageName)
            && "HUAWEI".equals(normalize(manufacturer))
            && "HBP-LX9".equals(normalize(model));
    }

    static String response(String packageName, String manufacturer, String model, boolean gamePage) {
        boolean active = enabled(packageName, manufacturer, model, gamePage);
        // When disabled this yields {"version":1,"compatibility":false,"profile":""}.
        return "{\"version\":1,\"compatibility\":" + active
            + ",\"profile\":\"" + (active ? PROFILE : "") + "\"}";
    }
}
