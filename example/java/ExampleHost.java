/*
 * Drives the WanFilesPlugin inside Robolectric as a scripted host. It starts a StandInServer on a
 * site directory, builds an activity, a WebView and a Bridge, and registers the plug-in. It then
 * reports a page start to the WebViewClient the WebView holds and reads a page script line by
 * line, printing each line and its result. A script line either calls a method on a JavaScript
 * interface the plug-in exposed (the WanFiles. and SfoSession. prefixes, matched by reflection) or
 * is a host command such as GET, dialog, wait, network or destroy. Every command shares the
 * webView, bridge and plugin fields set once in run().
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginCall;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import net.cyrevex.files.WanFilesPlugin;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;

/**
 * The example host: does Capacitor's and the WebView's part (loads the plug-in, reports the page
 * start, passes the page's requests to the installed client) and runs the page's calls from a
 * text file, printing each result. Run by name: mvn -q test -Dtest=ExampleHost -Dpage=... -Dsite=...
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    private WebView webView;
    private Bridge bridge;
    private WanFilesPlugin plugin;
    /**
     * The last dialog reported after showPolicy, compared by identity so the same dialog is not
     * reported twice; the dialog command clicks one of its buttons.
     */
    private AlertDialog shown;

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to stdout, so plug-in logging appears between the printed
        // results.
        ShadowLog.stream = System.out;
        // The site directory defaults to example/site and the page script to example/page.txt,
        // both relative to the working directory.
        File site = new File(System.getProperty("site", "example/site"));
        StandInServer server = StandInServer.start(site);
        // The server is stopped in the finally block even when a script line throws.
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            webView = new WebView(activity);
            bridge = new Bridge(activity, webView, "https://play.game.example/");
            plugin = new WanFilesPlugin();
            bridge.registerPlugin(plugin);
            // Reported once, with the bridge's app URL, before the first script line runs.
            client().onPageStarted(webView, bridge.getAppUrl(), null);
            for (String line : Files.readAllLines(Paths.get(System.getProperty("page", "example/page.txt")))) {
                line = line.trim();
                // Blank lines and lines starting with # are skipped; every other line is echoed
                // with a > prefix, then its result is printed.
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                System.out.println(run(line, activity));
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Looks the client up on each use, so a client installed or replaced after setup is the one
     * that gets the call.
     */
    private WebViewClient client() { return shadowOf(webView).getWebViewClient(); }

    private String run(String line, Activity activity) throws Exception {
        // Splits into the command word and the rest, keeping the rest's inner spaces; e.g.
        // 'WanFiles.choose starter false' gives words[0] 'WanFiles.choose' and rest 'starter
        // false'.
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        if (words[0].startsWith("WanFiles.") || words[0].startsWith("SfoSession.")) {
            // name[0] is the interface name registered on the WebView and name[1] the method to
            // call on it.
            String[] name = words[0].split("\\.");
            Object target = shadowOf(webView).getJavascriptInterface(name[0]);
            if (target == null) return name[0] + " is not on this page";
            Object result = call(target, name[1], rest);
            // Idling the main looper runs anything the call posted, such as showing a dialog,
            // before the result is read.
            shadowOf(Looper.getMainLooper()).idle();
            // Only showPolicy has its result replaced by a description of the newest dialog; other
            // calls print their return value, and null prints as 'null'.
            if (!"showPolicy".equals(name[1])) return String.valueOf(result);
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // 'no dialog' covers three cases: no dialog at all, the one already reported, and one
            // no longer showing.
            if (latest == null || latest == shown || !latest.isShowing()) return "no dialog";
            shown = latest;
            return "dialog: " + shadowOf(latest).getTitle() + " | " + shadowOf(latest).getMessage() + " | "
                    + button(latest, AlertDialog.BUTTON_POSITIVE) + " | " + button(latest, AlertDialog.BUTTON_NEGATIVE);
        }
        switch (words[0]) {
            case "dialog": {
                if (shown == null) return "no dialog";
                // Any rest other than 'positive' clicks the negative button.
                shown.getButton("positive".equals(rest) ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                // Once the click's posted work has run, this reports the last URL loaded into the
                // WebView, which shows where the chosen button sent the page.
                return "WebView loads " + shadowOf(webView).getLastLoadedUrl();
            }
            case "checkAccess": {
                // A capacity-1 queue carries the single outcome from whichever thread answers the
                // call back to this thread; whichever of resolved or rejected is non-null is
                // recorded.
                BlockingQueue<String> outcome = new ArrayBlockingQueue<>(1);
                plugin.checkAccess(new PluginCall((resolved, rejected) ->
                        outcome.add(resolved != null ? "resolved " + resolved : "rejected " + rejected)));
                // Waits at most 60 seconds, printing 'no answer' instead of blocking the script
                // forever.
                String got = outcome.poll(60, TimeUnit.SECONDS);
                return got == null ? "no answer" : got;
            }
            case "GET": return get(rest);
            case "page":
                // Reports a page start for the URL on the line without loading anything.
                client().onPageStarted(webView, rest, null);
                return "page started";
            case "wait": return waitFor(rest);
            case "network": {
                // Makes the ConnectivityManager report a connected Wi-Fi network, then tells each
                // network callback registered so far that network 1 is unmetered; callbacks
                // registered after this line never hear of it.
                ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
                NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
                shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
                for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks())
                    callback.onCapabilitiesChanged(ShadowNetwork.newInstance(1), capabilities);
                return "unmetered network reported";
            }
            case "destroy":
                bridge.onDestroy();
                return "plug-in destroyed";
            default: return "unknown line";
        }
    }

    /**
     * Returns the button's text, or '-' when the dialog has no such button or it is not visible,
     * so a one-button dialog prints '-' in the other slot.
     */
    private static String button(AlertDialog dialog, int which) {
        return dialog.getButton(which) == null || dialog.getButton(which).getVisibility() != android.view.View.VISIBLE
                ? "-" : String.valueOf(dialog.getButton(which).getText());
    }

    /**
     * Finds a public method, including inherited ones, by name and by a parameter count that
     * matches the argument words, and invokes the first match in getMethods() order. A
     * one-parameter method gets the whole rest as one argument, spaces included. Otherwise the
     * rest is split on whitespace into at most as many words as there are parameters, and the last
     * word keeps any leftover text. E.g. rest 'starter false' against (String, boolean) gives
     * 'starter' and false. When no method matches, the result is the string 'no such call'.
     */
    private static Object call(Object target, String name, String rest) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(name)) continue;
            // An empty rest gives zero arguments. A non-empty rest always splits into at least one
            // word, so it never matches a method with no parameters.
            String[] args = types.length == 1 ? new String[]{rest} : rest.isEmpty() ? new String[0] : rest.split("\\s+", types.length);
            if (args.length != types.length) continue;
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++)
                values[i] = types[i] == boolean.class ? (Object) Boolean.parseBoolean(args[i]) : args[i];
            return method.invoke(target, values);
        }
        return "no such call";
    }

    /**
     * Builds a GET request for the URL with no headers and offers it to the client's
     * shouldInterceptRequest. A null response prints 'left to the WebView'. Otherwise the whole
     * body is read and printed after the status and MIME type: text/ types as UTF-8 text, anything
     * else as its size and SHA-256 in lowercase hex.
     */
    private String get(String url) throws Exception {
        Uri uri = Uri.parse(url);
        Map<String, String> headers = new HashMap<>();
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            // Presented as a subresource, not a main-frame navigation, with no redirect and no
            // user gesture.
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
        WebResourceResponse response = client().shouldInterceptRequest(webView, request);
        if (response == null) return "left to the WebView";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = response.getData()) {
            byte[] buffer = new byte[65536];
            // Reads until read returns 0 or -1; a null data stream leaves the body empty.
            for (int n; in != null && (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        }
        String head = response.getStatusCode() + " " + response.getMimeType() + " ";
        if (response.getMimeType() != null && response.getMimeType().startsWith("text/"))
            return head + new String(body.toByteArray(), StandardCharsets.UTF_8);
        StringBuilder sha = new StringBuilder();
        // b & 0xff stops bytes above 0x7f from printing as negative numbers; each byte gives two
        // hex digits, 64 in all.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(body.toByteArray())) sha.append(String.format("%02x", b & 0xff));
        return head + body.size() + " bytes, sha256 " + sha;
    }

    /**
     * With a number, this runs the main looper in 100 ms steps for that many wall-clock seconds.
     * With no number, it polls WanFiles.state() until the phase has read 'idle' for at least two
     * seconds in a row, or ten minutes have passed, and returns the last state JSON.
     */
    private String waitFor(String seconds) throws Exception {
        if (!seconds.isEmpty()) {
            long until = System.currentTimeMillis() + Long.parseLong(seconds) * 1000;
            while (System.currentTimeMillis() < until) {
                // idleFor advances the looper clock by 100 ms and runs what falls due; the sleep
                // keeps wall-clock time in step so background threads can make progress.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            return "waited " + seconds + " s";
        }
        Object files = shadowOf(webView).getJavascriptInterface("WanFiles");
        // idleSince stays 0 while not idle; the deadline caps the wait at 600 000 ms, ten minutes.
        long idleSince = 0, deadline = System.currentTimeMillis() + 600_000;
        String state = null;
        while (System.currentTimeMillis() < deadline) {
            state = String.valueOf(call(files, "state", ""));
            // A state with no phase counts as not idle.
            boolean idle = "idle".equals(new JSONObject(state).optString("phase"));
            // Any reading that is not idle resets the two-second window, so a short idle gap
            // between jobs does not end the wait.
            if (!idle) idleSince = 0;
            else if (idleSince == 0) idleSince = System.currentTimeMillis();
            else if (System.currentTimeMillis() - idleSince >= 2000) break;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // On timeout the last state read is returned as it is, whether idle or not.
        return state;
    }
}
