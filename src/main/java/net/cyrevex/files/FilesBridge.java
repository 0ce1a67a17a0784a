/*
 * Exposes GameFiles operations to page JavaScript through a WebView interface, each call
 * delegating and returning GameFiles' string result. Null string arguments are replaced with
 * defaults before delegation.
 */
package net.cyrevex.files;

import android.webkit.JavascriptInterface;

public class FilesBridge {
    private final GameFiles files;
    private final GraphicsCompatibility graphics;

    FilesBridge(GameFiles files) {
        this(files, null);
    }

    FilesBridge(GameFiles files, GraphicsCompatibility graphics) {
        this.files = files;
        this.graphics = graphics;
    }

    @JavascriptInterface
    public String graphicsCompatibility() {
        // Without a GraphicsCompatibility instance, the disabled response is built from null
        // device data with gamePage false.
        return graphics == null ? GraphicsCompatibility.response(null, null, null, false) : graphics.response();
    }

    @JavascriptInterface
    public String configure(String config) {
        return files.configure(config == null ? "{}" : config);
    }

    @JavascriptInterface
    public String state() {
        return files.state();
    }

    @JavascriptInterface
    public String choose(String source, boolean overMobile) {
        return files.choose(source == null ? "" : source, overMobile);
    }

    @JavascriptInterface
    public String pause() {
        return files.pause();
    }

    @JavascriptInterface
    public String resume() {
        return files.resume();
    }

    @JavascriptInterface
    public String check() {
        return files.check();
    }

    @JavascriptInterface
    public String repair() {
        return files.repair();
    }

    @JavascriptInterface
    public String remove() {
        return files.remove();
    }

    @JavascriptInterface
    public String player(String json) {
        // Hands the player data to IntegrityReport, then returns the current files state so the
        // page gets a fresh snapshot.
        IntegrityReport.player(json);
        return files.state();
    }
}
