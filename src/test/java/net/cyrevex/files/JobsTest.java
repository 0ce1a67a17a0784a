package net.cyrevex.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** One test a job, through the plug-in as the host loads it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    static File root;
    static StandInServer server;
    static final String HERO = "data/sprite/hero.txt";

    /** An app other than Sacred Forge. */
    public static class OtherApp extends Activity {
        @Override public String getPackageName() { return "net.cyrevex.otherapp"; }
    }

    @AfterClass
    public static void stopServer() { server.stop(); }

    @Before
    public void freshSite() throws Exception {
        if (server == null) {
            root = Files.createTempDirectory("site").toFile();
            server = StandInServer.start(root);
        }
        write("sacredforge");
    }

    static Site write(String slug) throws Exception {
        Site site = TestHost.site(root, slug);
        site.manifest.put("serverOnly", new org.json.JSONArray().put("data/serveronly.txt"));
        site.put(Site.ORIGIN, "data/extra.txt", "extra".getBytes(StandardCharsets.UTF_8));
        return site.write();
    }

    static void policy(String json) throws Exception {
        new Site(root, "x").put("api.example", "policy.json", json.getBytes(StandardCharsets.UTF_8));
    }

    static String content(String rel) throws Exception {
        return TestHost.read(new File(root, Site.ORIGIN + "/" + rel));
    }

    static JSONObject full(TestHost host) throws Exception {
        host.configure(true);
        host.idle();
        host.files().choose("full", true);
        JSONObject state = host.idle();
        assertTrue(state.toString(), state.getJSONObject("full").getBoolean("ready"));
        return state;
    }

    @Test
    public void loadInstallsTheClientAndObjectsAndDestroyDisposesTheSession() throws Exception {
        TestHost host = new TestHost(Activity.class);
        assertTrue(host.client() instanceof FilesWebViewClient);
        assertNotNull(host.files());
        host.plugin.load();
        String agent = host.webView.getSettings().getUserAgentString();
        assertEquals(agent.indexOf(" SFOOfficial/1"), agent.lastIndexOf(" SFOOfficial/1"));
        assertTrue(agent.endsWith(" SFOOfficial/1"));
        host.bridge.onDestroy();
        assertEquals("{\"state\":\"unavailable\"}", host.session().request());

        TestHost other = new TestHost(OtherApp.class);
        assertNotNull(other.files());
        assertNull(other.session());
        assertFalse(other.webView.getSettings().getUserAgentString().contains("SFOOfficial"));
    }

    static String access(TestHost host) throws Exception {
        BlockingQueue<String> outcome = new ArrayBlockingQueue<>(1);
        host.plugin.checkAccess(new PluginCall((resolved, rejected) -> outcome.add(resolved != null ? resolved.toString() : rejected)));
        return outcome.poll(30, TimeUnit.SECONDS);
    }

    @Test
    public void checkAccessResolvesTheDecisionAndRejectsAnyFailureAlike() throws Exception {
        TestHost host = new TestHost(Activity.class);
        policy("{\"minimumVersion\":2}");
        assertEquals("{\"policyVersion\":1,\"blocked\":true,\"reason\":\"update\"}", access(host));
        String request = server.seen.get(server.seen.size() - 1);
        assertTrue(request, request.contains("\"mumuCheckVersion\":1") && request.contains("\"signerSha256\":null")
                && request.contains("\"versionCode\":1"));
        policy("{\"blockMumu\":true}");
        assertEquals("{\"policyVersion\":1,\"blocked\":false,\"reason\":null}", access(host));
        policy("not a policy");
        assertEquals("Could not verify app access. Check your connection and try again.", access(host));
        policy("{}");
    }

    @Test
    public void graphicsProfileOnlyForTheHuaweiOnTheGamePage() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "HUAWEI");
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "hbp-lx9 ");
        TestHost host = new TestHost(Activity.class);
        assertEquals("{\"version\":1,\"compatibility\":true,\"profile\":\"sfo-huawei-pura70-ultra-v1\"}",
                host.files().graphicsCompatibility());
        host.client().onPageStarted(host.webView, "https://elsewhere.example/", null);
        assertEquals("{\"version\":1,\"compatibility\":false,\"profile\":\"\"}", host.files().graphicsCompatibility());
        assertTrue(new TestHost(OtherApp.class).files().graphicsCompatibility().contains("\"compatibility\":false"));
    }

    @Test
    public void configureOnlyFromThePagesOwnSiteAndTheStateFollows() throws Exception {
        TestHost host = new TestHost(Activity.class);
        host.client().onPageStarted(host.webView, "https://elsewhere.example/", null);
        assertEquals("{\"ok\":false,\"error\":\"the files must come from the game's own site\"}",
                host.configure(false).toString());
        host.client().onPageStarted(host.webView, "https://www.game.example/start", null);
        assertTrue(host.configure(true).getBoolean("enabled"));
        JSONObject state = host.idle();
        assertEquals("r1", state.getString("release"));
        assertTrue(state.getBoolean("fullOffered"));
        assertEquals(2, state.getJSONObject("starter").getInt("count"));
        assertEquals(2, state.getJSONObject("starter").getInt("mirrorSources"));
        assertTrue(state.getJSONObject("starter").getBoolean("mirrorOnly"));
        // a new site with no saved manifest does not keep the previous site's
        host.files().configure("{\"enabled\":true,\"base\":\"https://mirror-3.game.example/\"}");
        assertTrue(host.idle().isNull("release"));
        assertFalse(new JSONObject(host.files().configure("{\"enabled\":false}")).getBoolean("enabled"));
        assertNull(host.get(HERO));
    }

    @Test
    public void starterSetOfSacredForgeComesFromTheStarterMirrorsOnly() throws Exception {
        TestHost host = new TestHost(Activity.class);
        host.configure(false);
        host.idle();
        int before = server.seen.size();
        host.files().choose("starter", false);
        JSONObject starter = host.idle().getJSONObject("starter");
        assertEquals(2, starter.getInt("haveCount"));
        assertEquals(2, starter.getInt("mirrorFiles"));
        for (String line : server.seen.subList(before, server.seen.size())) assertFalse(line, line.contains(" play.game.example /data/"));
        assertEquals("200 " + content(HERO), host.get(HERO));
    }

    @Test
    public void starterSetOfAnotherSiteComesFromTheOriginAndGoneFilesAreNoFailure() throws Exception {
        write("wan");
        new File(root, Site.ORIGIN + "/" + HERO).delete();
        TestHost host = new TestHost(Activity.class);
        host.configure(false);
        host.idle();
        host.files().choose("starter", false);
        JSONObject starter = host.idle().getJSONObject("starter");
        assertEquals(1, starter.getInt("originFiles"));
        assertEquals(1, starter.getInt("gone"));
        assertEquals(0, starter.getInt("failed"));
    }

    @Test
    public void fullGameWaitsForWifiWithoutConsentThenServesEveryEntryType() throws Exception {
        TestHost host = new TestHost(Activity.class);
        host.configure(true);
        host.idle();
        assertTrue(new JSONObject(host.files().choose("full", false)).getBoolean("wifiWait"));
        JSONObject waiting = host.idle();
        assertFalse(waiting.getJSONObject("full").getBoolean("ready"));
        ConnectivityManager manager = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities unmetered = ShadowNetworkCapabilities.newInstance();
        shadowOf(unmetered).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks())
            callback.onCapabilitiesChanged(ShadowNetwork.newInstance(1), unmetered);
        JSONObject state = host.idle();
        assertTrue(state.toString(), state.getJSONObject("full").getBoolean("ready"));
        assertEquals(2, state.getJSONObject("starter").getInt("grfFiles"));
        assertEquals(new String(TestHost.text(2, 1500), StandardCharsets.UTF_8).length() + 4, host.get("data/texture/map.txt").length());
        assertEquals("200 " + new String(TestHost.text(3, 400), StandardCharsets.UTF_8), host.get("data/effect/ring.txt"));
        assertEquals("200 " + content(HERO), host.get(HERO));
        assertTrue(new JSONObject(host.files().choose("later", false)).getLong("laterAt") > 0);
    }

    @Test
    public void fullGameOfAnotherSiteComesFromOriginAndMirrors() throws Exception {
        write("wan");
        TestHost host = new TestHost(Activity.class);
        full(host);
        assertEquals("200 " + new String(TestHost.text(3, 400), StandardCharsets.UTF_8), host.get("data/effect/ring.txt"));
    }

    @Test
    public void servingLeavesOtherRequestsToTheWebViewAndSavesWhatItFetches() throws Exception {
        write("wan");
        TestHost host = new TestHost(Activity.class);
        host.configure(false);
        host.idle();
        host.files().choose("starter", false);
        host.idle();
        assertNull(host.request("POST", TestHost.APP_URL + HERO, null));
        assertNull(host.request("GET", TestHost.APP_URL + HERO, Collections.singletonMap("Range", "bytes=0-9")));
        assertNull(host.request("GET", "https://mirror-1.game.example/" + HERO, null));
        assertNull(host.get("data/serveronly.txt"));
        assertNull(host.get("wan-gamefiles/manifest.json"));
        assertEquals("200 extra", host.get("data/extra.txt"));
        assertEquals(1, host.idle().getJSONObject("session").getInt("saved"));
        assertEquals("404 ", host.get("data/missing.txt"));
    }

    @Test
    public void sacredForgeAnswers503WhenTheStarterMirrorsFail() throws Exception {
        TestHost.deleteTree(new File(root, Site.MIRRORS[0] + "/wan-gamefiles"));
        TestHost.deleteTree(new File(root, Site.MIRRORS[1] + "/wan-gamefiles"));
        TestHost host = new TestHost(Activity.class);
        host.configure(false);
        host.idle();
        assertEquals(503, host.request("GET", TestHost.APP_URL + HERO, null).getStatusCode());
        assertEquals("required_mirror_unavailable", host.idle().getJSONObject("integrity").getString("lastReason"));
    }

    @Test
    public void pauseStopsAndResumeAndCheckFetchAgain() throws Exception {
        TestHost host = new TestHost(Activity.class);
        host.configure(false);
        host.idle();
        assertTrue(new JSONObject(host.files().pause()).getBoolean("paused"));
        host.files().choose("starter", false);
        host.files().pause();
        host.idle();
        assertFalse(new JSONObject(host.files().resume()).getBoolean("paused"));
        assertEquals(2, host.idle().getJSONObject("starter").getInt("haveCount"));
        long manifests = server.seen.stream().filter(line -> line.contains("manifest.json")).count();
        host.files().check();
        host.idle();
        assertEquals(manifests + 1, server.seen.stream().filter(line -> line.contains("manifest.json")).count());
    }

    static List<File> stored(TestHost host) {
        List<File> out = new ArrayList<>();
        File[] dirs = new File(host.activity.getFilesDir(), "wanfiles/play.game.example/f").listFiles();
        if (dirs != null) for (File dir : dirs) Collections.addAll(out, dir.listFiles());
        return out;
    }

    @Test
    public void repairFetchesAgainWhatFailsAndRemoveDeletes() throws Exception {
        TestHost host = new TestHost(Activity.class);
        host.configure(false);
        host.idle();
        host.files().choose("starter", false);
        host.idle();
        Files.write(stored(host).get(0).toPath(), "damaged".getBytes(StandardCharsets.UTF_8));
        host.files().repair();
        JSONObject state = host.idle();
        // the damaged file, and the index of the full game that was never fetched
        assertEquals(2, state.getJSONObject("lastVerify").getInt("bad"));
        assertEquals(2, state.getJSONObject("starter").getInt("haveCount"));
        host.files().remove();
        state = host.idle();
        assertEquals("none", state.getString("choice"));
        assertEquals(0, state.getJSONObject("saved").getInt("files"));
        assertTrue(stored(host).isEmpty());
    }

    @Test
    public void damagedPiecesAreRepairedWhileServingUntilTheReleaseIsIncompatible() throws Exception {
        TestHost host = new TestHost(Activity.class);
        full(host);
        File grf = new File(host.activity.getFilesDir(), "wanfiles/play.game.example/grf/data.grf");
        for (int round = 1; round <= 3; round++) {
            try (RandomAccessFile file = new RandomAccessFile(grf, "rw")) {
                file.seek(grf.length() - 100);
                file.write(new byte[]{1, 2, 3});
            }
            assertFalse(String.valueOf(host.get("data/effect/ring.txt")).startsWith("200"));
            JSONObject integrity = host.idle().getJSONObject("integrity");
            assertEquals(Math.min(round, 2), integrity.getInt("repairedPieces"));
            assertEquals(round == 3, integrity.getBoolean("incompatibleRelease"));
        }
    }

    @Test
    public void playerAndIntegrityReportThenAttestation() throws Exception {
        TestHost host = new TestHost(Activity.class);
        IntegrityReport.clock = () -> System.currentTimeMillis() + 61_000;
        try {
            IntegrityReport report = IntegrityReport.start(host.activity, GameFiles.get(host.activity));
            assertEquals("https://api.example/api/app/sacredforge/integrity", report.url);
            assertTrue(host.files().player("{\"account\":42,\"character\":\"Aria\"}").contains("\"phase\""));
            assertEquals(202, report.tick());
            String sent = server.seen.stream().filter(line -> line.startsWith("POST api.example /api/app/sacredforge/integrity ")).reduce((a, b) -> b).get();
            JSONObject body = new JSONObject(sent.substring(sent.indexOf('{')));
            assertEquals("{\"account\":42,\"character\":\"Aria\"}", body.getJSONObject("player").toString());
            assertEquals(report.device, body.getString("device"));
            assertEquals(1, body.getJSONObject("app").getInt("versionCode"));
            assertEquals(0, report.tick());
            assertEquals("recorded", host.activity.getSharedPreferences("sfo_google_integrity_v1", 0).getString("stage", null));
            assertTrue(server.seen.stream().anyMatch(line -> line.startsWith("POST api.example /api/app/sacredforge/integrity/attest 202")));
        } finally {
            IntegrityReport.clock = System::currentTimeMillis;
        }
    }

    @Test
    public void sessionTicketAndItsPolicyDialog() throws Exception {
        policy("{\"minimumVersion\":2,\"updateDeadline\":4102444800}");
        TestHost host = new TestHost(Activity.class);
        assertEquals("{\"state\":\"pending\"}", host.session().request());
        long deadline = System.currentTimeMillis() + 20_000;
        while (host.session().state().contains("pending") && System.currentTimeMillis() < deadline) Thread.sleep(50);
        JSONObject reply = new JSONObject(host.session().state());
        assertEquals("ready", reply.getString("state"));
        assertTrue(reply.getString("ticket").matches("[A-Za-z0-9_-]+\\.[a-f0-9]{64}"));
        assertFalse(reply.getJSONObject("active").getBoolean("blocked"));
        host.session().showPolicy(true);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(shadowOf(dialog).getMessage()).startsWith("A required Sacred Forge update is available."));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TestHost.APP_URL, shadowOf(host.webView).getLastLoadedUrl());
        policy("{}");
    }

    @Test
    public void pageStartIsRecordedAndEveryOtherCallbackGoesToTheHostsClient() throws Exception {
        TestHost.newProcess();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        Bridge bridge = new Bridge(activity, webView, TestHost.APP_URL);
        List<String> calls = new ArrayList<>();
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { calls.add("override"); return true; }
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) { calls.add("started " + url); }
            @Override public void onPageFinished(WebView view, String url) { calls.add("finished " + url); }
        });
        bridge.registerPlugin(new WanFilesPlugin());
        FilesWebViewClient client = (FilesWebViewClient) shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, TestHost.APP_URL, null);
        client.onPageFinished(webView, TestHost.APP_URL);
        assertTrue(client.shouldOverrideUrlLoading(webView, (WebResourceRequest) null));
        assertEquals("[started " + TestHost.APP_URL + ", finished " + TestHost.APP_URL + ", override]", calls.toString());
        FilesBridge files = (FilesBridge) shadowOf(webView).getJavascriptInterface("WanFiles");
        assertTrue(files.configure("{\"enabled\":true,\"base\":\"" + TestHost.APP_URL + "\"}").contains("\"enabled\":true"));
        assertTrue(files.graphicsCompatibility().contains("\"version\":1"));
    }
}
