/*
 * Sets up the app the way its host would: a Robolectric activity, a WebView, a Capacitor Bridge
 * with WanFilesPlugin registered, and a page-start signal. Tests then reach the plug-in through
 * the WanFiles and SfoSession JavaScript interfaces found on the WebView and through the WebView
 * client's request interception. The static helpers build a fixed site tree and repeatable text.
 * newProcess clears the static instance fields of GameFiles and IntegrityReport by reflection, so
 * each host starts with neither set.
 */
package net.cyrevex.files;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.Bridge;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** The host's part, as the example host does it: the bridge, the loaded plug-in and the page. */
final class TestHost {
    static final String APP_URL = "https://play.game.example/";
    /**
     * Split on spaces gives the 12 words here; split drops the trailing empty string.
     */
    static final String TEXT = "sacred forge ember anvil rune iron blade ash stone flame oath guild ";

    /** A sacredforge site (or another slug) with two starter files and one GRF of each entry type. */
    static Site site(File root, String slug) throws Exception {
        // Clears the directory first, so no files from an earlier run remain in the tree.
        deleteTree(root);
        byte[] info = "<clientinfo>sacredforge</clientinfo>".getBytes(StandardCharsets.UTF_8);
        byte[] hero = text(1, 900);
        Site site = new Site(root, slug);
        // Small chunks, so the small GRF splits into several pieces.
        site.chunkSize = 512;
        // clientinfo is plain (type 1), hero fully mixed (type 3), map type 5 and ring header-only
        // type 3; the two starter files use the same bytes as their GRF entries.
        return site.starter("data/clientinfo.xml", info).starter("data/sprite/hero.txt", hero)
                .entry("data/clientinfo.xml", info, 1, false).entry("data/sprite/hero.txt", hero, 3, false)
                .entry("data/texture/map.txt", text(2, 1500), 5, false).entry("data/effect/ring.txt", text(3, 400), 3, true);
    }

    static byte[] text(int seed, int length) {
        StringBuilder out = new StringBuilder();
        // A seeded Random gives the same bytes for the same seed and length, so text(1, 900)
        // elsewhere equals hero here.
        java.util.Random random = new java.util.Random(seed);
        String[] words = TEXT.split(" ");
        while (out.length() < length) out.append(words[random.nextInt(words.length)]).append(random.nextInt(1000)).append(' ');
        // Cut to exactly length characters; all of them are ASCII, so the byte count is the same.
        return out.substring(0, length).getBytes(StandardCharsets.UTF_8);
    }

    static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        // Children go first, because File.delete does not remove a non-empty directory.
        file.delete();
    }

    /** Drops the process-wide instances, as a new process would start without them. */
    static void newProcess() throws Exception {
        // Each class must declare a static field named instance; reflection sets it to null.
        for (Class<?> type : new Class<?>[]{GameFiles.class, IntegrityReport.class}) {
            java.lang.reflect.Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    final Activity activity;
    final WebView webView;
    final Bridge bridge;
    final WanFilesPlugin plugin = new WanFilesPlugin();

    TestHost(Class<? extends Activity> type) throws Exception {
        // Runs before the activity and plug-in are built, so load finds no instance left from an
        // earlier test.
        newProcess();
        activity = Robolectric.buildActivity(type).setup().get();
        webView = new WebView(activity);
        bridge = new Bridge(activity, webView, APP_URL);
        bridge.registerPlugin(plugin);
        // client() reads whatever client the WebView holds now, so if the plug-in installed its
        // own client while loading, that client gets this call.
        client().onPageStarted(webView, APP_URL, null);
    }

    WebViewClient client() { return shadowOf(webView).getWebViewClient(); }

    FilesBridge files() { return (FilesBridge) shadowOf(webView).getJavascriptInterface("WanFiles"); }

    SfoSessionBridge session() { return (SfoSessionBridge) shadowOf(webView).getJavascriptInterface("SfoSession"); }

    /** Waits until the state's phase has stayed idle for a second. */
    JSONObject idle() throws Exception {
        // since stays 0 while the phase is not idle.
        long since = 0, deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            JSONObject state = new JSONObject(files().state());
            // Any other phase resets the timer, so idle must hold for more than a second; after 60
            // s the wait fails.
            if (!"idle".equals(state.getString("phase"))) since = 0;
            else if (since == 0) since = System.currentTimeMillis();
            else if (System.currentTimeMillis() - since > 1000) return state;
            Thread.sleep(50);
        }
        throw new AssertionError("still busy: " + files().state());
    }

    JSONObject configure(boolean full) throws Exception {
        return new JSONObject(files().configure("{\"enabled\":true,\"base\":\"" + APP_URL + "\",\"full\":" + full + "}"));
    }

    WebResourceResponse request(String method, String url, Map<String, String> headers) {
        Uri uri = Uri.parse(url);
        // Null headers become an empty map, so the interceptor always gets a map.
        Map<String, String> sent = headers == null ? new HashMap<>() : headers;
        // The request reports no main frame, no redirect and no gesture.
        return client().shouldInterceptRequest(webView, new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return sent; }
        });
    }

    /** The body the page gets for a GET, or null when the request is left to the WebView. */
    String get(String rel) throws Exception {
        WebResourceResponse response = request("GET", APP_URL + rel, null);
        if (response == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = response.getData()) {
            byte[] buffer = new byte[8192];
            // Reads until read returns 0 or -1.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        // Status and body joined by a space, for example "200 " followed by the file's text.
        return response.getStatusCode() + " " + out.toString("UTF-8");
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
