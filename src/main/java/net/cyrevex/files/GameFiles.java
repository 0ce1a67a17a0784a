/*
 * Keeps a site's game files on the phone and answers the WebView's requests from them. The starter
 * set is a list of single files fetched on six threads, from mirrors first and then from the
 * origin. The full game is a set of GRF archives split into pieces, each checked against a SHA-256
 * hash from the manifest. Download, verify, repair and remove work is queued on one single-thread
 * executor, and ensure() is the entry point that refreshes the manifest and then syncs the starter
 * set and the full game in order. intercept() runs on WebView threads and reads the volatile
 * fields and concurrent sets that those jobs replace. A timer writes the store list to disk every
 * three seconds when it is marked dirty.
 */
package net.cyrevex.files;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Game files on the phone: a site's starter set and, when chosen, its full
 * game are downloaded, verified against the site's manifest and served to
 * the WebView from local storage.
 */
final class GameFiles {
    /** Threads for the starter set. */
    private static final int STARTER_THREADS = 6;
    /** Free space kept beside the downloads. */
    private static final long SPACE_MARGIN = 300L * 1024 * 1024;
    /** A manifest is fetched at most this often on its own; a check asks sooner. */
    private static final long CHECK_EVERY = 10 * 60_000L;
    /** Repairs of one piece after which a further failure marks the release incompatible. */
    private static final int REPAIRS_PER_PIECE = 2;

    /** Top-level client directories a WAN page ever asks for. */
    private static final Set<String> TOPS = new HashSet<>(Arrays.asList(
            "data", "system", "systemen", "ai", "datainfo"));

    /**
     * Name of the SharedPreferences file holding base, enabled, full, mirrorFirst, choice,
     * decided, laterAt, wifiWait and allowMetered.
     */
    private static final String PREFS = "wan_gamefiles";
    /**
     * Sent on manifest, index, starter and piece requests; fetchAndSave forwards the page's own
     * user agent instead.
     */
    private static final String USER_AGENT = "WanMobile-GameFiles/1";
    /**
     * Origin responses with a larger Content-Length are streamed without being saved, and
     * verifiedFile refuses listed sizes above it. The bound also keeps the int cast in readAll in
     * range.
     */
    private static final long SAVE_MAX = 64L * 1024 * 1024;

    /**
     * The single shared instance, created lazily under the class lock in get().
     */
    private static GameFiles instance;

    /**
     * Keeps the application context, so the singleton holds no activity; every later caller gets
     * the same instance whatever context it passes.
     */
    static synchronized GameFiles get(Context context) {
        if (instance == null) instance = new GameFiles(context.getApplicationContext());
        return instance;
    }

    /**
     * Used for system services such as the connectivity manager.
     */
    private final Context app;
    /**
     * Private preferences that hold the user's choices and the configured site between runs.
     */
    private final SharedPreferences prefs;
    /**
     * Parent of one directory per configured host, under the app's private files directory.
     */
    private final File root;
    /**
     * Runs manifest checks, syncs, verification, repair and removal one at a time in submission
     * order, so those tasks never see each other's half-done work.
     */
    private final ExecutorService jobs = Executors.newSingleThreadExecutor();
    /**
     * Only drives the periodic saveStoreIfDirty call.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    /** Installed files by their request path. */
    private final Map<String, Stored> store = new ConcurrentHashMap<>();
    /**
     * Collapses repeated ensure() calls into one pending task. The task clears it as it starts, so
     * a call made while a sync runs queues exactly one more.
     */
    private final AtomicBoolean queued = new AtomicBoolean(false);
    /**
     * Set whenever the store map changes; saveStoreIfDirty clears it before writing and sets it
     * again if the write fails.
     */
    private final AtomicBoolean storeDirty = new AtomicBoolean(false);

    // volatile where the WebView's threads read live
    /** Where the installed files are. */
    private volatile File dir;
    /**
     * Master switch: when false, intercept declines every request, checkPause stops running work
     * and ensure tasks return at once.
     */
    private volatile boolean enabled;
    /**
     * One of idle, checking, starter, full, indexing, verifying or repairing; every job's finally
     * block puts it back to idle.
     */
    private volatile String phase = "idle";
    /**
     * Sentence shown on the settings screen, or null; each ensure task clears it at its start.
     */
    private volatile String error = null;
    /**
     * Bytes finished in the current phase; rejected downloads are subtracted again, so it can rise
     * and fall.
     */
    private final AtomicLong done = new AtomicLong();
    /**
     * Bytes the current phase must move; ensure and repair reset this and the three other progress
     * counters to zero when they finish.
     */
    private final AtomicLong total = new AtomicLong();
    /**
     * Files or pieces finished in the current phase.
     */
    private final AtomicInteger filesDone = new AtomicInteger();
    /**
     * Files or pieces the current phase must handle.
     */
    private final AtomicInteger filesTotal = new AtomicInteger();
    /** Every payload byte that crossed the wire. */
    private final AtomicLong moved = new AtomicLong();
    /** Smoothed download rate for the progress screen. Read and written under this. */
    private long rateAt = System.currentTimeMillis();
    /**
     * Value of moved when rate was last sampled at rateAt.
     */
    private long rateMoved = 0;
    /**
     * Bytes per second, blended in state() from one-second samples.
     */
    private double rate = 0;
    /** Starter paths the server refused (404/410) this release. */
    private final Set<String> gone = ConcurrentHashMap.newKeySet();
    /**
     * Release the gone set belongs to; syncStarter empties the set when the manifest's release
     * differs.
     */
    private volatile String goneRelease = "";
    /**
     * Starter files the last syncStarter took from mirrors; reset at the start of each run that
     * has work.
     */
    private final AtomicInteger starterMirrorFiles = new AtomicInteger();
    /**
     * Starter files the last syncStarter took from the origin.
     */
    private final AtomicInteger starterOriginFiles = new AtomicInteger();
    // Session counters: reset only by process restart.
    /** Requests answered from the phone's starter store. */
    private final AtomicInteger served = new AtomicInteger();
    /** Requests answered from the full game. */
    private final AtomicInteger servedGrf = new AtomicInteger();
    /**
     * Origin responses that SaveAsRead committed to the store.
     */
    private final AtomicInteger saved = new AtomicInteger();
    /**
     * Integrity checks run by verifiedFile and verifiedEntry before bytes are served.
     */
    private final AtomicInteger checked = new AtomicInteger();
    /**
     * Installed files that were absent, of the wrong size or unreadable when served.
     */
    private final AtomicInteger missingFile = new AtomicInteger();
    /**
     * Served bytes or indexes whose hash did not match what the manifest lists.
     */
    private final AtomicInteger hashMismatch = new AtomicInteger();
    /**
     * Full-game entries GrfIndex could not decode; these are counted but not repaired.
     */
    private final AtomicInteger decodeFailed = new AtomicInteger();
    /**
     * Repair runs that found pieces to work on.
     */
    private final AtomicInteger repairStarted = new AtomicInteger();
    /**
     * Repair runs that ended with no piece still damaged.
     */
    private final AtomicInteger repairCompleted = new AtomicInteger();
    /**
     * Repair runs that failed, threw, or ended by marking the release incompatible.
     */
    private final AtomicInteger repairFailed = new AtomicInteger();
    /**
     * Files re-fetched from the origin after being dropped from the store during the same request.
     */
    private final AtomicInteger repairedFiles = new AtomicInteger();
    /**
     * Pieces rewritten and verified by repairPieces.
     */
    private final AtomicInteger repairedPieces = new AtomicInteger();
    /**
     * Short code of the latest integrity event, shown with lastReasonWhat on the settings screen.
     */
    private volatile String lastReason = null;
    /**
     * Path, piece or count that lastReason refers to.
     */
    private volatile String lastReasonWhat = null;
    /**
     * Stops full-game reads once a piece keeps failing after repairs; it only counts while the
     * manifest's release equals incompatibleFor, so a new release lifts it.
     */
    private volatile boolean incompatibleRelease;
    /**
     * Release that incompatibleRelease was raised for.
     */
    private volatile String incompatibleFor = "";
    /** Full-game pieces judged damaged in the GRF store. Active work is remembered separately. */
    private final Set<String> badPieces = ConcurrentHashMap.newKeySet();
    /**
     * Pieces, as "grfName:index", that repairPieces is rewriting right now; verifiedEntry refuses
     * any read that touches one.
     */
    private final Set<String> underRepair = ConcurrentHashMap.newKeySet();
    /**
     * Keeps at most one repair task waiting on the jobs thread.
     */
    private final AtomicBoolean repairQueued = new AtomicBoolean(false);
    /**
     * Successful repairs per piece within repairsRelease; markBad uses it to tell a piece that
     * keeps breaking.
     */
    private final Map<String, Integer> repairsDone = new ConcurrentHashMap<>();
    /**
     * Release that repairsDone counts belong to; markBad clears the map when the release changes.
     */
    private volatile String repairsRelease = "";

    // Read by WebView threads, replaced by the jobs thread.
    private volatile Manifest man;
    private volatile String base;
    /**
     * Lowercased host of base; intercept only handles requests to this host.
     */
    private volatile String host;
    /**
     * Path part of base; request paths must start with it, and the rest becomes the lookup key.
     */
    private volatile String basePath;
    /**
     * Open full-game index used by intercept; null until openGrf succeeds, and set back to null by
     * closeGrf.
     */
    private volatile GrfIndex grf;
    /** Host of the page the WebView shows. */
    private volatile String pageHost;
    /**
     * forceCheck makes the next ensure fetch the manifest whatever its age; paused makes
     * checkPause stop running work.
     */
    private volatile boolean forceCheck, paused;
    /**
     * Time, counts and failures of the last verifyAll, reported under lastVerify.
     */
    private volatile long verifyAt;
    private volatile int verifyFiles, verifyParts, verifyBad;
    /** The full game is offered by the site; the full game is installed and checked. */
    private volatile boolean fullOffered, fullReady;
    /**
     * Time of the last successful manifest fetch; ensure refetches after CHECK_EVERY.
     */
    private volatile long lastCheck;
    /**
     * When the last starter sync with work finished; starterFailed counts its non-Gone failures.
     */
    private volatile long starterTriedAt;
    private volatile int starterFailed;
    /**
     * Preferred piece source order, passed to PieceSources; saved in preferences.
     */
    private volatile boolean mirrorFirst;
    /**
     * Set only while syncFull downloads, so state() can list live sources.
     */
    private volatile PieceSources sources; // the running full-game sync
    /**
     * First failure message of the last starter sync, with the file's path appended.
     */
    private volatile String starterError;
    /** A corrupted index was dropped and fetched again once already for this manifest. */
    private volatile boolean indexRetried;

    private GameFiles(Context context) {
        // Stored before restore() runs, because restore and watchNetwork both use it.
        app = context;
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        root = new File(context.getFilesDir(), "wanfiles");
        // Pieces go over more connections than one.
        System.setProperty("http.maxConnections", "16");
        // Reads the saved site before the network callback is registered, so the callback already
        // sees the restored enabled flag.
        restore();
        watchNetwork();
        // Persist the store list in the background.
        timer.scheduleWithFixedDelay(this::saveStoreIfDirty, 3, 3, TimeUnit.SECONDS);
    }

    /**
     * Restores nothing unless a saved base still parses; in that case enabled, fullOffered and
     * mirrorFirst keep their false defaults.
     */
    private void restore() {
        String saved = prefs.getString("base", null);
        if (saved == null || !setBase(saved)) return;
        enabled = prefs.getBoolean("enabled", false);
        fullOffered = prefs.getBoolean("full", false);
        mirrorFirst = prefs.getBoolean("mirrorFirst", false);
        // loadLocal runs on the jobs thread first; the ensure() it calls queues its own task after
        // this one, so that sync already sees the loaded store and manifest.
        jobs.execute(() -> {
            loadLocal();
            if (enabled) ensure();
        });
    }

    private boolean setBase(String url) {
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String h = uri.getHost();
            String path = uri.getPath();
            // A URL without host or path is refused, as is any scheme other than http or https.
            if (h == null || path == null) return false;
            if (!"https".equals(scheme) && !"http".equals(scheme)) return false;
            if (!path.endsWith("/")) path = path + "/";
            String b = scheme + "://" + h + (uri.getPort() > 0 ? ":" + uri.getPort() : "") + path;
            // An unchanged base returns true without touching host, basePath or dir, so configure
            // sees the same directory and skips reloading.
            if (b.equals(base)) return true;
            base = b;
            host = h.toLowerCase(Locale.ROOT);
            basePath = path;
            // Every character outside lowercase letters, digits, dots and hyphens becomes an
            // underscore, so the host always names one directory directly under root.
            dir = new File(root, host.replaceAll("[^a-z0-9.-]", "_"));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * The host of the page, so game files can only be configured from the
     * page's own site, www and bare hosts included.
     */
    void setPageUrl(String url) {
        // Keeps the previous host when the URL has none, such as an empty or opaque one.
        try {
            String h = Uri.parse(url).getHost();
            if (h != null && !h.isEmpty()) pageHost = h.toLowerCase(Locale.ROOT);
        } catch (RuntimeException ignored) {}
    }

    private boolean trusted(String h) {
        String page = pageHost;
        if (page == null || h == null) return false;
        if (page.equals(h)) return true;
        // Same last two labels, so www and bare hosts pair.
        String[] a = page.split("\\.");
        String[] b = h.split("\\.");
        return a.length >= 2 && b.length >= 2
                && a[a.length - 1].equals(b[b.length - 1])
                && a[a.length - 2].equals(b[b.length - 2]);
    }

    /**
     * Synchronized with state() and the other locked members. Enabling requires the base's host to
     * pass trusted() and to parse; disabling leaves the saved base alone. Returns the fresh state
     * JSON, or an error object.
     */
    synchronized String configure(String json) {
        try {
            JSONObject o = new JSONObject(json);
            boolean want = o.optBoolean("enabled", false);
            String b = o.optString("base", "");
            if (want) {
                String h = Uri.parse(b).getHost();
                if (!trusted(h == null ? null : h.toLowerCase(Locale.ROOT)))
                    return err("the files must come from the game's own site");
                // Kept so the state of a different site directory is only reloaded when the
                // directory actually changes.
                File olddir = dir;
                if (!setBase(b)) return err("not a usable address");
                // Only an address change reloads the local state.
                if (olddir == null || !olddir.equals(dir)) jobs.execute(this::loadLocal);
            }
            enabled = want;
            fullOffered = o.optBoolean("full", false);
            // Any mode other than exactly "mirror-first", including a missing one, means fastest.
            mirrorFirst = "mirror-first".equals(o.optString("downloadMode", "fastest"));
            PieceSources ps = sources;
            // Switches the order of a download that is already running.
            if (ps != null) ps.setMirrorFirst(mirrorFirst); // chosen while downloading
            prefs.edit().putBoolean("mirrorFirst", mirrorFirst).apply();
            prefs.edit().putString("base", base).putBoolean("enabled", enabled).putBoolean("full", fullOffered).apply();
            // Each settings change gives the sync another run, which also fetches the manifest
            // when none is loaded.
            if (enabled) ensure();
            return state();
        } catch (JSONException e) {
            return err("bad settings");
        }
    }

    /** Choose starter-only, full or later; this call is the user's consent for the transfer. */
    String choose(String which, boolean overMobile) {
        // "starter" and "full" record the choice as decided; "full" also stores whether metered
        // data is allowed, and wifiWait is set only when it is not allowed and the current network
        // is metered. "later" only records the time and keeps the previous choice.
        SharedPreferences.Editor ed = prefs.edit();
        switch (which) {
            case "starter":
            case "full":
                ed.putString("choice", which).putBoolean("decided", true);
                if ("full".equals(which)) {
                    ed.putBoolean("allowMetered", overMobile)
                      .putBoolean("wifiWait", !overMobile && metered());
                } else ed.putBoolean("wifiWait", false);
                break;
            case "later": ed.putLong("laterAt", System.currentTimeMillis()); break;
            // An unknown choice returns before apply(), so no preference changes and no sync
            // starts.
            default: return err("unknown choice");
        }
        ed.apply();
        // Any choice, including "later", clears a pause and runs the sync.
        paused = false;
        ensure();
        return state();
    }

    /**
     * Only sets the flag; running work stops at its next checkPause and ends through the Paused
     * exception.
     */
    String pause() { paused = true; return state(); }
    String resume() { paused = false; ensure(); return state(); }
    /**
     * forceCheck makes the queued ensure fetch the manifest even if the last check is recent.
     */
    String check() { forceCheck = true; paused = false; ensure(); return state(); }

    /** Verify everything, then let ensure() fetch what failed. */
    String repair() {
        // The verify task goes on the jobs thread before ensure() queues its sync, so the sync
        // runs after verifyAll has dropped bad files and pieces and downloads exactly those again.
        paused = false;
        jobs.execute(() -> {
            try {
                // error is cleared so a message from an earlier run does not stay beside a new
                // check.
                phase = "verifying";
                error = null;
                verifyAll();
            } catch (Paused p) {
                // stopped by the user
            } catch (Exception e) {
                // Failures other than a pause are shown as text; phase still returns to idle in
                // finally.
                error = "Could not check the files: " + e.getMessage();
            } finally { phase = "idle"; }
        });
        forceCheck = true;
        ensure();
        return state();
    }

    /**
     * Setting paused first makes any running job stop at its next checkPause, and the delete task
     * runs after it on the jobs thread. The saved manifest and the site settings stay; only the
     * downloaded data, the store and the choice are reset.
     */
    String remove() {
        paused = true;
        jobs.execute(() -> {
            // The index is closed before its files are deleted, so intercept stops reading from
            // it.
            closeGrf();
            File dir = this.dir;
            if (dir != null) {
                deleteTree(new File(dir, "f"));
                deleteTree(new File(dir, "grf"));
                new File(dir, "store.json").delete();
            }
            store.clear();
            fullReady = false;
            badPieces.clear();
            underRepair.clear();
            incompatibleRelease = false;
            // With choice "none", intercept no longer saves origin responses, and ensure skips
            // both syncs.
            prefs.edit().putString("choice", "none").putBoolean("wifiWait", false).apply();
            paused = false;
            phase = "idle";
            error = null;
        });
        return state();
    }

    /** The current state as JSON for the settings screen. */
    synchronized String state() {
        // The smoothed rate is only refreshed when at least a second has passed. Example: rate
        // 1000, then 6000 bytes in 2000 ms gives r = 3000 and rate = 1000 * 0.6 + 3000 * 0.4 =
        // 1800. The first sample, while rate is 0, is taken unblended.
        try {
            long now = System.currentTimeMillis();
            long moved = this.moved.get();
            if (now - rateAt >= 1000) {
                double r = (moved - rateMoved) * 1000.0 / (now - rateAt);
                rate = rate == 0 ? r : rate * 0.6 + r * 0.4; // smoothed
                rateAt = now;
                rateMoved = moved;
            }
            // One snapshot of the manifest, so every field below describes the same release even
            // if a sync replaces it meanwhile.
            Manifest man = this.man;
            JSONObject state = new JSONObject();
            state.put("ok", true).put("v", 1)
                 .put("enabled", enabled)
                 .put("fullOffered", fullOffered && man != null && !man.grfs.isEmpty())
                 .put("choice", prefs.getString("choice", "none"))
                 .put("decided", prefs.getBoolean("decided", false))
                 .put("laterAt", prefs.getLong("laterAt", 0))
                 .put("wifiWait", prefs.getBoolean("wifiWait", false))
                 .put("phase", phase)
                 .put("paused", paused)
                 .put("error", error == null ? JSONObject.NULL : error);
            // Byte and file progress of whichever phase is running; all four counters are zero
            // when idle.
            JSONObject progress = new JSONObject()
                    .put("done", done.get()).put("total", total.get())
                    .put("files", filesDone.get()).put("filesTotal", filesTotal.get())
                    .put("rate", Math.round(rate));
            PieceSources ps = sources;
            // Per-source details only while the full game downloads and at least one mirror is
            // configured.
            if (ps != null && ps.mirrors() > 0 && "full".equals(phase)) {
                ps.tick(now);
                progress.put("downloadMode", ps.mirrorFirst() ? "mirror-first" : "fastest");
                JSONArray arr = new JSONArray();
                for (PieceSources.Source source : ps.all()) {
                    JSONObject one = new JSONObject()
                            .put("kind", source.kind).put("n", source.n);
                    boolean active = ps.busy(source);
                    one.put("active", active)
                            .put("rate", Math.round(source.live() && active ? source.screenRate() : 0))
                            .put("bytes", source.bytes.get())
                            .put("state", !source.live() ? "dropped"
                                    : active ? (source.bytes.get() == 0 ? "waiting" : "ok")
                                    : source.isOrigin() && ps.mirrorFirst() ? "standby" : "idle");
                    if (!source.isOrigin()) one.put("host", source.host);
                    if (!source.live() && source.why != null) one.put("why", source.why);
                    arr.put(one);
                }
                progress.put("sources", arr);
                if (man != null && man.mirrorsIgnored > 0)
                    progress.put("sourcesIgnored", man.mirrorsIgnored);
            }
            state.put("progress", progress);
            long starterHave = 0;
            int starterHaveCount = 0;
            // A starter file counts as present when the store holds it with the listed short hash,
            // or when the full game has been read and matched for it and that match is recorded in
            // grfRequired.
            if (man != null) for (Map.Entry<String, SEntry> e : man.starter.entrySet()) {
                Stored s = store.get(e.getKey());
                if (s != null && s.h16.equals(e.getValue().h16)) {
                    starterHave += s.size;
                    starterHaveCount++;
                    continue;
                }
                if (fullReady && grf != null && man.sfo && e.getValue().sha != null
                        && e.getValue().sha.equals(man.grfRequired.get(e.getKey()))) {
                    starterHave += e.getValue().size;
                    starterHaveCount++;
                }
            }
            state.put("starter", new JSONObject()
                    .put("size", man == null ? 0 : man.starterSize)
                    .put("count", man == null ? 0 : man.starter.size())
                    .put("have", starterHave)
                    .put("haveCount", starterHaveCount)
                    .put("gone", man != null && man.release.equals(goneRelease) ? gone.size() : 0)
                    .put("failed", starterFailed)
                    .put("error", starterError == null ? JSONObject.NULL : starterError)
                    .put("triedAt", starterTriedAt)
                    .put("mirrorFiles", starterMirrorFiles.get())
                    .put("originFiles", starterOriginFiles.get())
                    .put("mirrorSources", man == null ? 0 : man.starterMirrors.size())
                    .put("mirrorOnly", man != null && man.sfo)
                    .put("grfFiles", fullReady && grf != null && man != null ? man.grfRequired.size() : 0));
            state.put("full", new JSONObject()
                    .put("size", man == null ? 0 : man.fullSize)
                    .put("have", fullHave(man))
                    .put("ready", fullReady));
            // Sums the recorded sizes of the store, not the sizes on disk.
            long savedBytes = 0;
            for (Stored value : store.values()) savedBytes += value.size;
            state.put("saved", new JSONObject().put("bytes", savedBytes).put("files", store.size()));
            // Usable space on the volume holding the app's files directory.
            state.put("free", root.getParentFile() == null ? 0 : root.getParentFile().getUsableSpace())
                 .put("metered", metered())
                 .put("lastCheck", lastCheck)
                 .put("release", man == null ? JSONObject.NULL : man.release)
                 .put("lastVerify", new JSONObject().put("at", verifyAt)
                    .put("files", verifyFiles).put("parts", verifyParts).put("bad", verifyBad))
                 .put("session", new JSONObject().put("phone", served.get()).put("grf", servedGrf.get()).put("saved", saved.get()))
                 .put("integrity", new JSONObject().put("checked", checked.get()).put("missingFile", missingFile.get())
                    .put("hashMismatch", hashMismatch.get()).put("decodeFailed", decodeFailed.get())
                    .put("repairStarted", repairStarted.get()).put("repairCompleted", repairCompleted.get())
                    .put("repairFailed", repairFailed.get()).put("repairedFiles", repairedFiles.get())
                    .put("repairedPieces", repairedPieces.get()).put("repairing", !underRepair.isEmpty() || !badPieces.isEmpty())
                    .put("incompatibleRelease", incompatibleRelease && man != null && man.release.equals(incompatibleFor))
                    .put("indexed", man != null && !man.grfs.isEmpty() && hasIndex(man))
                    .put("lastReason", lastReason == null ? JSONObject.NULL : lastReason)
                    .put("lastReasonWhat", lastReasonWhat == null ? JSONObject.NULL : lastReasonWhat));
            return state.toString();
        } catch (JSONException e) {
            return err("state");
        }
    }

    /**
     * quote() escapes the message, so the result is always valid JSON.
     */
    private static String err(String message) {
        return "{\"ok\":false,\"error\":" + JSONObject.quote(message) + "}";
    }

    /** Fetch one starter file, from the mirrors first, then from the origin. */
    private void fetchStarter(SEntry entry, StarterMirrors mirrors) throws IOException {
        // The store and file name use the normalized key, while the URL keeps the manifest's own
        // path; v and h in the query name the version and short hash requested.
        String key = GrfIndex.fkey(entry.rel);
        String url = base + encodePath(entry.rel) + "?v=" + entry.ver + "&h=" + entry.h16;
        // Temporary files live under the site's own tmp directory; the outer finally deletes the
        // part file unless commit has renamed it into place.
        File tmp = new File(dir, "tmp");
        tmp.mkdirs();
        File part = File.createTempFile("wgf", ".part", tmp);
        try {
            // Mirrors first, verified against the full hash.
            if (entry.sha != null
                    && entry.sha.toLowerCase(Locale.ROOT).startsWith(entry.h16.toLowerCase(Locale.ROOT))
                    && mirrors.fetch(entry.sha, entry.size, part, new StarterMirrors.Progress() {
                        // Lets a mirror transfer stop at a pause or disable, like the origin loop.
                        public void check() { GameFiles.this.checkPause(); }
                        public void received(int bytes) { done.addAndGet(bytes); moved.addAndGet(bytes); }
                        // Rejected mirror bytes leave the progress count, while moved still counts
                        // them as wire traffic.
                        public void discard(long bytes) { done.addAndGet(-bytes); }
                    })) {
                commit(key, entry.ver, part, entry.size, entry.h16);
                starterMirrorFiles.incrementAndGet();
                return;
            }
            // For sfo manifests a starter file may only come from mirrors, so a mirror failure
            // ends here.
            if (man != null && man.sfo)
                throw new IOException("Required-file mirrors unavailable. Please try again.");
            // The origin transfer writes the part file and hashes it in the same pass; open() has
            // already turned 404 and 410 into Gone, which syncStarter records.
            MessageDigest sha;
            HttpURLConnection conn = null;
            try {
                sha = MessageDigest.getInstance("SHA-256");
                conn = open(url, null);
                long size = 0;
                try (InputStream in = conn.getInputStream();
                     OutputStream out = new FileOutputStream(part)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        checkPause();
                        out.write(buf, 0, n);
                        sha.update(buf, 0, n);
                        size += n;
                        done.addAndGet(n);
                        moved.addAndGet(n);
                    }
                }
                // The short hash is the first 16 hex characters, that is the first 8 bytes, of the
                // SHA-256 of what arrived.
                String h16 = GameFiles.hex(sha.digest()).substring(0, 16);
                if (size != entry.size || !h16.equals(entry.h16)) {
                    // Size or hash differ from the list: keep nothing.
                    done.addAndGet(-size);
                    part.delete();
                    throw new IOException(size != entry.size
                            ? "the server sent " + size + " bytes, the list says " + entry.size
                            : "not the file the list describes");
                }
                // Only a file whose size and short hash both match the list reaches the store.
                commit(key, entry.ver, part, size, h16);
                starterOriginFiles.incrementAndGet();
            } catch (NoSuchAlgorithmException e) { throw new IOException(e); }
            finally { if (conn != null) conn.disconnect(); }
        } finally { if (part.exists()) part.delete(); }
    }

    /**
     * Holds each GRF's data file, its .json piece state and its .wgx index.
     */
    private File grfDir() { return new File(dir, "grf"); }

    /** Piece hashes already on disk for one GRF, as saved beside it. */
    private String[] grfState(Grf grf) {
        // Returns one entry per manifest piece, holding the hash recorded as written or null.
        // Entries stay null when the state file or data file is absent, or when the saved
        // chunkSize differs from the manifest's, because then every offset would be different. Any
        // read or parse failure yields an all-null array, so every piece counts as missing.
        int count = grf.hashes.length;
        String[] state = new String[count];
        try {
            String text = readText(new File(grfDir(), grf.name + ".json"));
            File data = new File(grfDir(), grf.name);
            if (text != null && data.isFile()) {
                JSONObject o = new JSONObject(text);
                JSONArray chunks = o.getJSONArray("chunks");
                if (o.optLong("chunkSize", 0) == man.chunkSize) {
                    for (int i = 0; i < count && i < chunks.length(); i++)
                        state[i] = chunks.isNull(i) ? null : chunks.getString(i);
                }
            }
            return state;
        } catch (Exception e) {
            return new String[grf.hashes.length];
        }
    }

    /**
     * Records which pieces are on disk. Synchronized so writes of the same .json through
     * writeText's fixed temporary name follow one another; null entries are stored as JSON null.
     */
    private synchronized void saveGrfState(Grf grf, String[] state) {
        try {
            JSONArray chunks = new JSONArray();
            for (String hash : state) chunks.put(hash == null ? JSONObject.NULL : hash);
            JSONObject o = new JSONObject();
            o.put("chunkSize", man.chunkSize);
            o.put("size", grf.size);
            o.put("chunks", chunks);
            writeText(new File(grfDir(), grf.name + ".json"), o.toString());
        } catch (JSONException | IOException ignored) {}
    }

    /**
     * Counts bytes of pieces whose recorded hash matches the manifest. It reads every GRF's state
     * file on each call, and state() calls it for every refresh.
     */
    private long fullHave(Manifest man) {
        long have = 0;
        if (man == null || dir == null) return have;
        for (Grf grf : man.grfs) {
            String[] state = grfState(grf);
            for (int i = 0; i < state.length; i++)
                if (grf.hashes[i].equals(state[i])) have += grf.sizes[i];
        }
        return have;
    }

    /**
     * Decides whether the full game may be used: every data file and index must be present at its
     * listed size and every piece's recorded hash must match. It trusts the state files and reads
     * no data. When not ready, the open index is closed so intercept stops reading from it.
     */
    private void refreshFullReady() {
        Manifest man = this.man;
        boolean ready = man != null && !man.grfs.isEmpty() && dir != null && hasIndex(man);
        if (ready) for (Grf grf : man.grfs) {
            File data = new File(grfDir(), grf.name);
            File index = new File(grfDir(), grf.idxName);
            if (!data.isFile() || data.length() != grf.size || !index.isFile() || index.length() != grf.idxSize) {
                ready = false;
                break;
            }
            String[] state = grfState(grf);
            for (int i = 0; i < state.length; i++) {
                if (!grf.hashes[i].equals(state[i])) {
                    ready = false;
                    break;
                }
            }
            if (!ready) break;
        }
        if (!ready) closeGrf();
        fullReady = ready;
    }

    /**
     * Brings every GRF to the manifest. Indexes are fetched first; then each data file is sized,
     * and pieces whose recorded hash differs are marked missing and saved as such before any
     * download, so a stopped run never leaves stale marks. Missing pieces are then handed to
     * PieceDownload, and readiness is recomputed at the end.
     */
    private void syncFull() throws Exception {
        Manifest man = this.man;
        // Without an index per GRF the full game could never be opened, so nothing is downloaded.
        if (!hasIndex(man))
            throw new IOException("The server's game files list is from an older publisher (no entry index); the full game waits for it to be updated.");
        grfDir().mkdirs();
        syncIndexes(man);
        List<Object[]> missing = new ArrayList<>();
        Map<String, String[]> states = new HashMap<>();
        long bytes = 0;
        int pieces = 0;
        for (Grf grf : man.grfs) {
            String[] state = grfState(grf);
            File data = new File(grfDir(), grf.name);
            try (RandomAccessFile raf = new RandomAccessFile(data, "rw")) {
                // Sizing the data file up front lets each piece be written at its own offset, in
                // any order.
                if (raf.length() != grf.size) raf.setLength(grf.size);
            }
            states.put(grf.name, state);
            for (int i = 0; i < grf.hashes.length; i++) {
                if (!grf.hashes[i].equals(state[i])) {
                    state[i] = null;
                    missing.add(new Object[]{grf, i});
                    bytes += grf.sizes[i];
                    pieces++;
                }
            }
            saveGrfState(grf, state);
        }
        // With nothing missing, the recorded state alone decides whether the game is ready.
        if (missing.isEmpty()) {
            refreshFullReady();
            return;
        }
        // With choice "full" this requires the rest of the full game plus SPACE_MARGIN to be free.
        needSpace(0);
        // The index is closed because the data files below are about to be rewritten.
        closeGrf();
        done.set(0);
        total.set(bytes);
        filesDone.set(0);
        filesTotal.set(pieces);
        PieceSources ps = new PieceSources(base, man.mirrors);
        ps.setMirrorOnly(man.sfo);
        // An sfo manifest allows no origin download, so it needs at least one mirror source.
        if (man.sfo && ps.mirrors() == 0)
            throw new IOException("Download mirrors unavailable. Please try again.");
        List<RandomAccessFile> open = new ArrayList<>();
        Map<String, FileChannel> channels = new HashMap<>();
        AtomicBoolean closed = new AtomicBoolean(false);
        // Flushes and closes every GRF once, whoever calls it first.
        Runnable closeAll = () -> {
            if (closed.compareAndSet(false, true)) for (RandomAccessFile raf : open) {
                try {
                    raf.getChannel().force(false);
                    raf.close();
                } catch (IOException ignored) {}
            }
        };
        try {
            for (Grf grf : man.grfs) {
                RandomAccessFile raf = new RandomAccessFile(new File(grfDir(), grf.name), "rw");
                open.add(raf);
                channels.put(grf.name, raf.getChannel());
            }
            for (Object[] item : missing) {
                Grf grf = (Grf) item[0];
                int piece = (Integer) item[1];
                // A piece starts at index times chunkSize; with the 32 MiB default, piece 3 starts
                // at byte 100663296. The item array goes along as the key, so verified() can find
                // its GRF and index.
                ps.add(new PieceDownload.Piece(grf.name, grf.path, piece * man.chunkSize, grf.sizes[piece],
                        grf.size, grf.hashes[piece], channels.get(grf.name), item), grf.sizes[piece]);
            }
        } catch (IOException e) {
            closeAll.run();
            throw e;
        }
        // Published under the lock state() holds, so the screen never sees the sources without
        // their mode.
        synchronized (this) {
            ps.setMirrorFirst(mirrorFirst);
            sources = ps;
        }
        PieceDownload.Host hooks = new PieceDownload.Host() {
            @Override
            public boolean stopRequested() {
                // Same test as checkPause, so a download stops on pause or disable.
                return paused || !enabled;
            }

            @Override
            public void verified(PieceDownload.Piece piece) {
                Object[] key = (Object[]) piece.key;
                markHave((Grf) key[0], (Integer) key[1], states);
            }
        };
        try {
            new PieceDownload(ps, man.release, hooks, done, moved, PieceDownload.opener(USER_AGENT)).run(closeAll);
        } catch (PieceDownload.Stopped stopped) {
            throw new Paused();
        } finally {
            // Cleared however the download ends, so state() stops listing sources.
            sources = null;
        }
        refreshFullReady();
    }

    /**
     * Records one verified piece in the shared state array and saves it; the array is locked while
     * its entry is set.
     */
    private void markHave(Grf grf, int piece, Map<String, String[]> states) {
        String[] state = states.get(grf.name);
        synchronized (state) {
            state[piece] = grf.hashes[piece];
        }
        saveGrfState(grf, state);
        filesDone.incrementAndGet();
    }

    /**
     * Without sfo only the origin is tried. With sfo each mirror base is tried in order, and
     * failures or hash mismatches move on to the next; when none delivers, it throws.
     */
    private boolean fetchPiece(Manifest man, Grf grf, int piece, FileChannel channel) throws IOException {
        if (!man.sfo) return fetchPieceAt(man, grf, piece, channel, base);
        for (String[] mirror : man.mirrors) {
            checkPause();
            try {
                if (fetchPieceAt(man, grf, piece, channel, mirror[0])) return true;
            } catch (IOException ignored) {}
        }
        throw new IOException("Repair mirrors unavailable. Please try again.");
    }

    private boolean fetchPieceAt(Manifest man, Grf grf, int piece, FileChannel channel, String from) throws IOException {
        // The Range end is inclusive: offset 0 and length 1000 ask for "bytes=0-999". The release
        // in the query names which build is meant.
        long offset = piece * man.chunkSize;
        long length = grf.sizes[piece];
        HttpURLConnection conn = open(from + grf.path + "?r=" + man.release,
                "bytes=" + offset + "-" + (offset + length - 1));
        long got = 0;
        try {
            // Only a partial-content answer carries the requested range, so a full 200 body is
            // refused.
            if (conn.getResponseCode() != 206)
                throw new IOException("The server did not send a part of " + grf.name + " ("
                        + conn.getResponseCode() + ").");
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[262144];
                while (got < length) {
                    // Never reads past the piece length, so bytes past the range are never written
                    // into the next piece.
                    int n = in.read(buf, 0, (int) Math.min(buf.length, length - got));
                    if (n <= 0) break;
                    checkPause();
                    ByteBuffer chunk = ByteBuffer.wrap(buf, 0, n);
                    long at = offset + got;
                    while (chunk.hasRemaining()) at += channel.write(chunk, at);
                    sha.update(buf, 0, n);
                    got += n;
                    done.addAndGet(n);
                    moved.addAndGet(n);
                }
            }
            // A short or mismatching piece returns false with its bytes taken out of progress; the
            // written bytes remain on disk, but the piece's state stays null.
            if (got == length && hex(sha.digest()).equals(grf.hashes[piece])) return true;
            done.addAndGet(-got);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        } catch (IOException | RuntimeException e) {
            done.addAndGet(-got);
            throw e;
        } finally {
            conn.disconnect();
        }
        return false;
    }

    /**
     * Opens the index over all GRFs, only while the full game is ready. The idx directory under
     * the site directory is removed before each open.
     */
    private void openGrf() {
        Manifest man = this.man;
        if (man == null || !fullReady) return;
        try {
            List<File> data = new ArrayList<>();
            List<File> indexes = new ArrayList<>();
            List<String> hashes = new ArrayList<>();
            for (Grf archive : man.grfs) {
                data.add(new File(grfDir(), archive.name));
                indexes.add(new File(grfDir(), archive.idxName));
                hashes.add(archive.idxSha);
            }
            deleteTree(new File(dir, "idx"));
            grf = GrfIndex.open(data, indexes, hashes);
        } catch (GrfIndex.Tampered tampered) {
            grf = null;
            hashMismatch.incrementAndGet();
            reason("hash_mismatch", tampered.getMessage());
            // Drop the failing index and any that do not look whole; the next check fetches them again.
            for (Grf archive : man.grfs) {
                File index = new File(grfDir(), archive.idxName);
                if (index.getName().equals(tampered.grf) || !index.isFile() || index.length() != archive.idxSize)
                    index.delete();
            }
            fullReady = false;
            forceCheck = true;
            error = "The game files index was not the one the server describes; it is fetched again.";
            if (!indexRetried) {
                indexRetried = true;
                ensure();
            }
        } catch (IOException | RuntimeException e) {
            // Other failures leave the full game ready but closed; repair's verification is the
            // route offered to the user.
            grf = null;
            error = "The full game could not be opened (" + e.getMessage() + "). Repair game files fixes this.";
        }
    }

    /**
     * Fetches every index that is missing, the wrong size or the wrong hash, replaces the old file
     * only after the new one is fully checked, and finally deletes any .wgx index the manifest no
     * longer names.
     */
    private void syncIndexes(Manifest man) throws IOException {
        Set<String> wanted = new HashSet<>();
        for (Grf archive : man.grfs) {
            wanted.add(archive.idxName);
            File index = new File(grfDir(), archive.idxName);
            // An index already at its listed size and hash is kept without any download.
            if (index.isFile() && index.length() == archive.idxSize
                    && hex(sha256(index, 0, index.length())).equalsIgnoreCase(archive.idxSha)) continue;
            checkPause();
            File tmp = new File(dir, "tmp");
            tmp.mkdirs();
            File part = File.createTempFile("wgx", ".part", tmp);
            try {
                if (man.sfo) {
                    // For sfo manifests the index comes from mirrors, which verify it against the
                    // listed size and hash.
                    boolean fetched = MirrorIndex.fetch(man.mirrors, archive.idxPath, archive.idxSha,
                            archive.idxSize, part, () -> checkPause());
                    if (!fetched) throw new IOException("Game index mirrors unavailable. Please try again.");
                    if (index.exists() && !index.delete()) throw new IOException("Could not replace game index");
                    if (!part.renameTo(index)) throw new IOException("Could not save game index");
                    continue;
                }
                HttpURLConnection conn = open(base + archive.idxPath + "?r=" + man.release, null);
                try {
                    MessageDigest sha = MessageDigest.getInstance("SHA-256");
                    long size = 0;
                    try (InputStream in = conn.getInputStream();
                         OutputStream out = new FileOutputStream(part)) {
                        byte[] buf = new byte[262144];
                        // The loop stops as soon as more than the listed size has arrived, so an
                        // oversized answer is abandoned after one extra read rather than read to
                        // the end.
                        do {
                            int n = in.read(buf);
                            if (n <= 0) break;
                            checkPause();
                            out.write(buf, 0, n);
                            sha.update(buf, 0, n);
                            size += n;
                            moved.addAndGet(n);
                        } while (size <= archive.idxSize);
                    }
                    if (size != archive.idxSize || !hex(sha.digest()).equalsIgnoreCase(archive.idxSha))
                        throw new IOException("The index of " + archive.name
                                + " did not arrive as the list describes it.");
                    // The old index is removed before the rename so the verified copy can take its
                    // name.
                    index.delete();
                    if (!part.renameTo(index))
                        throw new IOException("could not save the index of " + archive.name);
                } finally {
                    conn.disconnect();
                }
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e);
            } finally {
                // A part file still present here failed somewhere before its rename.
                if (part.exists()) part.delete();
            }
        }
        // Indexes no GRF of this manifest names any more.
        File[] present = grfDir().listFiles();
        if (present != null) for (File file : present)
            if (file.getName().endsWith(".wgx") && !wanted.contains(file.getName())) file.delete();
    }

    /**
     * Clears the field before closing, so later reads in intercept see null rather than a closed
     * index.
     */
    private void closeGrf() {
        GrfIndex open = grf;
        grf = null;
        if (open != null) open.close();
    }

    /**
     * Rehashes everything on disk. An installed file is bad if it is missing, the wrong size or
     * mismatching: against the manifest's full hash when the entry lists one at the same version,
     * otherwise against its stored short hash. Bad files leave the store and the disk. Then each
     * GRF index is checked, and each piece recorded as written is rehashed, with mismatches set
     * back to null in its state.
     */
    private void verifyAll() throws Exception {
        Manifest man = this.man;
        done.set(0);
        long bytes = 0;
        for (Stored installed : store.values()) bytes += installed.size;
        // Progress covers only the installed files' bytes; the GRF checks add no bytes.
        total.set(bytes);
        int files = 0, bad = 0;
        // Iterates a copy because bad entries are removed from the map inside the loop.
        for (Map.Entry<String, Stored> item : new ArrayList<>(store.entrySet())) {
            checkPause();
            Stored installed = item.getValue();
            File file = fileFor(item.getKey());
            String hash = file.isFile() && file.length() == installed.size
                    ? hex(sha256(file, 0, file.length())) : null;
            files++;
            SEntry listed = man == null ? null : man.starter.get(item.getKey());
            if (hash == null || (listed != null && listed.sha != null && listed.ver == installed.ver
                    ? !hash.equalsIgnoreCase(listed.sha) : !hash.startsWith(installed.h16))) {
                bad++;
                store.remove(item.getKey());
                file.delete();
                storeDirty.set(true);
            }
            done.addAndGet(installed.size);
        }
        Manifest current = this.man;
        int parts = 0;
        if (current != null) {
            closeGrf();
            // Pieces queued as bad are cleared because the state files now mark what is damaged,
            // and the next syncFull downloads those pieces.
            badPieces.clear();
            for (Grf archive : current.grfs) {
                if (archive.idxName != null) {
                    File index = new File(grfDir(), archive.idxName);
                    parts++;
                    if (!index.isFile() || index.length() != archive.idxSize
                            || !hex(sha256(index, 0, index.length())).equalsIgnoreCase(archive.idxSha)) {
                        bad++;
                        index.delete();
                    }
                }
                File data = new File(grfDir(), archive.name);
                String[] state = grfState(archive);
                for (int i = 0; i < state.length; i++) {
                    // Pieces never written are skipped; only ones recorded as present are
                    // rehashed.
                    if (state[i] == null) continue;
                    checkPause();
                    parts++;
                    // The same offset rule as downloads: piece index times chunkSize.
                    long offset = i * current.chunkSize;
                    if (!data.isFile() || data.length() < offset + archive.sizes[i]
                            || !hex(sha256(data, offset, archive.sizes[i])).equals(state[i])) {
                        state[i] = null;
                        bad++;
                    }
                }
                saveGrfState(archive, state);
            }
            // Readiness follows the corrected state, which also closes the index when any piece
            // was bad.
            refreshFullReady();
        }
        verifyFiles = files;
        verifyParts = parts;
        verifyBad = bad;
        verifyAt = System.currentTimeMillis();
    }

    private void needSpace(long bytes) throws IOException {
        // When the parent directory is unknown, free is treated as unlimited, so this check never
        // fails.
        long free = root.getParentFile() != null ? root.getParentFile().getUsableSpace() : Long.MAX_VALUE;
        Manifest man = this.man;
        // Example: choice "full", a full game of 2 GB with 0.5 GB already present, and bytes 0
        // need 1.5 GB plus the 300 MiB margin.
        long needed = ("full".equals(prefs.getString("choice", "none")) && man != null
                ? bytes + Math.max(0, man.fullSize - fullHave(man)) : bytes) + SPACE_MARGIN;
        if (free < needed)
            throw new IOException("Not enough free space on this phone: " + mb(needed) + " needed, " + mb(free)
                    + " free.");
    }

    /**
     * Decimal units: 1500000000 bytes gives "1.5 GB", and 314572800 bytes gives "314 MB".
     */
    private static String mb(long bytes) {
        if (bytes >= 1_000_000_000L) return String.format(Locale.ROOT, "%.1f GB", bytes / 1e9);
        return bytes / 1_000_000L + " MB";
    }

    /** Resume a download that waits for Wi-Fi as soon as an unmetered network appears. */
    private void watchNetwork() {
        // The callback only queues ensure(), which checks the metered state again before
        // downloading; a registration failure leaves waiting to the next manual action.
        try {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                    // Reacts only while the user's full download waits for an unmetered network.
                    if (enabled && prefs.getBoolean("wifiWait", false)
                            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
                        ensure();
                }
            });
        } catch (RuntimeException ignored) {}
    }

    /**
     * When the connectivity service cannot answer, the network counts as metered, so the full game
     * keeps waiting.
     */
    private boolean metered() {
        try {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm != null && cm.isActiveNetworkMetered();
        } catch (RuntimeException e) {
            return true;
        }
    }

    /** Opens a request; without a range anything but 200 fails, 404 and 410 as Gone. */
    private HttpURLConnection open(String url, String range) throws IOException {
        // 15-second connect and 30-second read timeouts. Range requests are returned without any
        // status check, so their callers test for 206 themselves.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setRequestProperty("User-Agent", USER_AGENT);
        if (range != null) {
            conn.setRequestProperty("Range", range);
            // Identity encoding keeps byte ranges on the stored bytes rather than on a compressed
            // form.
            conn.setRequestProperty("Accept-Encoding", "identity");
        }
        // getResponseCode sends the request, so without a range the status is known before the
        // body is read.
        if (range == null && conn.getResponseCode() != 200) {
            int status = conn.getResponseCode();
            conn.disconnect();
            if (status != 404 && status != 410) throw new IOException("HTTP " + status + " for " + url);
            throw new Gone("HTTP " + status + " for " + url);
        }
        return conn;
    }

    /**
     * Reads a whole response into memory, throwing as soon as it exceeds the limit, so at most one
     * buffer more than the limit is held.
     */
    private byte[] httpGet(String url, String range, int limit) throws IOException {
        HttpURLConnection conn = open(url, range);
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                if (out.size() > limit) throw new IOException("too large: " + url);
            }
            return out.toByteArray();
        } finally {
            conn.disconnect();
        }
    }

    /** Percent-encodes a relative path, keeping unreserved characters and slashes. */
    static String encodePath(String path) {
        // Works on UTF-8 bytes: "data/a b.bmp" becomes "data/a%20b.bmp", and each byte of a
        // non-ASCII character becomes its own %XX pair. Slashes are kept, so the path keeps its
        // directories.
        StringBuilder out = new StringBuilder();
        for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
                    || c == '-' || c == '.' || c == '_' || c == '~' || c == '/') {
                out.append((char) c);
            } else {
                out.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
            }
        }
        return out.toString();
    }

    /**
     * Hashes length bytes from offset; it stops early at end of file, so a file that is too short
     * yields a hash that cannot match.
     */
    private static byte[] sha256(File file, long offset, long length) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            raf.seek(offset);
            byte[] buf = new byte[262144];
            while (length > 0) {
                int n = raf.read(buf, 0, (int) Math.min(buf.length, length));
                if (n < 0) break;
                sha.update(buf, 0, n);
                length -= n;
            }
            return sha.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * Lowercase hex, two digits per byte; 0xAB gives "ab". The mask after the shift drops sign
     * extension from negative bytes.
     */
    static String hex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = Character.forDigit(bytes[i] >> 4 & 0xf, 16);
            out[i * 2 + 1] = Character.forDigit(bytes[i] & 0xf, 16);
        }
        return new String(out);
    }

    /**
     * Returns null for an absent or unreadable file, which callers treat as no saved data.
     */
    private static String readText(File file) {
        if (!file.isFile()) return null;
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes beside the target first, then renames it into place. */
    private static void writeText(File file, String text) throws IOException {
        // The temporary name is the target's name plus ".tmp" in the same directory, so a crash
        // leaves the old file whole.
        file.getParentFile().mkdirs();
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("could not save " + file.getName());
        }
    }

    /**
     * Deletes depth first, since a directory can only be deleted once empty; failures are ignored.
     */
    private static void deleteTree(File file) {
        if (file == null || !file.exists()) return;
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }

    /**
     * Returns a sorted copy, so callers cannot change the set intercept relies on.
     */
    static List<String> tops() {
        List<String> list = new ArrayList<>(TOPS);
        Collections.sort(list);
        return list;
    }

    // intercept, called on the WebView's threads
    //
    // - a Range request is never touched.
    // - an installed file answers from storage.
    // - anything else streams from the origin and is saved on the way.
    WebResourceResponse intercept(WebResourceRequest request) {
        // Returning null hands the request back to the WebView. Only GETs to the configured host,
        // without a Range header, under basePath and below one of TOPS are handled; "data/x.bmp"
        // qualifies, a path with no directory does not. The answer comes, in order, from the
        // verified store, from the full game, from mirrors for sfo starter files, or from the
        // origin with saving.
        if (!enabled || dir == null) return null;
        if (!"GET".equalsIgnoreCase(request.getMethod())) return null;
        Uri url = request.getUrl();
        String h = url.getHost();
        if (h == null || !h.equalsIgnoreCase(host)) return null;
        Map<String, String> sent = request.getRequestHeaders();
        if (sent != null) for (String header : sent.keySet())
            if ("range".equalsIgnoreCase(header)) return null;
        String path = url.getPath();
        String basePath = this.basePath;
        if (path == null || basePath == null || !path.startsWith(basePath)) return null;
        // The key is normalized the same way manifest starter keys are, so lookups match.
        String rel = GrfIndex.fkey(path.substring(basePath.length()));
        int slash = rel.indexOf('/');
        if (slash <= 0 || !TOPS.contains(rel.substring(0, slash))) return null;
        Manifest man = this.man;
        // A missing or unparsable v gives -1, which is then replaced by the listed version of a
        // starter file or by filesBase.
        long ver = parseLong(url.getQueryParameter("v"), -1L);
        if (ver < 0 && man != null) {
            // A request without ?v= takes the listed version.
            SEntry listed = man.starter.get(rel);
            ver = listed != null ? listed.ver : man.filesBase;
        }
        // Without a manifest or version, or for a path the manifest reserves for the server, the
        // WebView loads it itself.
        if (ver < 0 || (man != null && man.serverOnly.contains(rel))) return null;
        String choice = prefs.getString("choice", "none");
        boolean nonePlanned = "none".equals(choice);
        Stored installed = store.get(rel);
        SEntry listed = man == null ? null : man.starter.get(rel);
        // A starter file is served only after its bytes match the list.
        if (installed != null && installed.ver == ver && listed != null && listed.ver == ver) {
            byte[] bytes = verifiedFile(rel, installed, listed);
            if (bytes != null) {
                served.incrementAndGet();
                return local(rel, new ByteArrayInputStream(bytes));
            }
        }
        // The same proof covers a starter file read from the full game.
        GrfIndex index = grf;
        // For sfo, a listed starter file may come from the full game when the user chose it and
        // the release is not marked incompatible; the bytes must match the list's size and hashes.
        if (man != null && man.sfo && listed != null && listed.ver == ver && index != null && fullReady
                && "full".equals(choice) && (!incompatibleRelease || !man.release.equals(incompatibleFor))) {
            byte[] bytes = verifiedEntry(index, man, rel);
            if (RequiredFileCoverage.matches(bytes, listed.size, listed.sha, listed.h16)) {
                // Recording the matched hash lets state() and coveredByFull count the file without
                // reading it again.
                man.grfRequired.put(rel, listed.sha);
                servedGrf.incrementAndGet();
                return local(rel, new ByteArrayInputStream(bytes));
            }
            man.grfRequired.remove(rel);
        }
        GrfIndex latest = grf;
        // Files outside the starter list are served from the full game only at the manifest's base
        // version.
        if (latest != null && fullReady && man != null && ver == man.filesBase
                && !man.starter.containsKey(rel)
                && (!incompatibleRelease || !man.release.equals(incompatibleFor))) {
            byte[] bytes = verifiedEntry(latest, man, rel);
            if (bytes != null) {
                servedGrf.incrementAndGet();
                return local(rel, new ByteArrayInputStream(bytes));
            }
        }
        if (man != null && man.sfo && listed != null && listed.ver == ver) {
            // This manifest gives no origin fallback.
            try {
                // This fetch runs on the WebView's thread; its result is served only after being
                // read back and verified.
                fetchStarter(listed, new StarterMirrors(man.starterMirrors));
                Stored fetched = store.get(rel);
                byte[] bytes = fetched == null ? null : verifiedFile(rel, fetched, listed);
                if (bytes != null) return local(rel, new ByteArrayInputStream(bytes));
            } catch (IOException | RuntimeException mirrorFailure) {
                reason("required_mirror_unavailable", listed.rel);
            }
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Access-Control-Allow-Origin", "*");
            headers.put("Cache-Control", "no-store");
            // An empty 503 that may not be stored, so a later request asks again.
            return new WebResourceResponse("text/plain", "UTF-8", 503,
                    "Mirror unavailable", headers, new ByteArrayInputStream(new byte[0]));
        }
        // Nothing chosen yet: leave the request to the WebView.
        if (nonePlanned) return null;
        // The last flag is true when an installed entry was dropped during this request, so saving
        // the fresh copy counts as a repaired file.
        return fetchAndSave(url.toString(), rel, ver, sent, installed != null && store.get(rel) == null);
    }

    private WebResourceResponse local(String rel, InputStream body) {
        // Allows any origin to read the answer and forbids storing it; the MIME type comes from
        // the file extension.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Access-Control-Allow-Origin", "*");
        headers.put("Cache-Control", "no-store");
        return new WebResourceResponse(mime(rel), null, 200, "OK", headers, body);
    }

    private void reason(String why, String what) {
        lastReason = why;
        lastReasonWhat = what;
    }

    /** Installed bytes, only while they match the list; a file that does not is dropped. */
    private byte[] verifiedFile(String rel, Stored installed, SEntry listed) {
        // The whole file is read and hashed on every serve. A missing, short or unreadable file
        // only loses its store entry, while a hash mismatch also deletes the file; either way the
        // caller falls through to another source.
        File file = fileFor(rel);
        byte[] bytes = null;
        if (file.isFile() && file.length() == listed.size && listed.size <= SAVE_MAX) {
            try {
                bytes = readAll(file, listed.size);
            } catch (IOException e) {
                bytes = null;
            }
        }
        checked.incrementAndGet();
        if (bytes == null) {
            missingFile.incrementAndGet();
            reason("missing_file", listed.rel);
            store.remove(rel);
            storeDirty.set(true);
            return null;
        }
        String hash = hex(GrfIndex.sha256(bytes));
        // Checks the full hash when the list has one, otherwise the 16-character prefix.
        if (listed.sha != null ? !hash.equalsIgnoreCase(listed.sha) : !hash.startsWith(listed.h16)) {
            hashMismatch.incrementAndGet();
            reason("hash_mismatch", listed.rel);
            store.remove(rel);
            storeDirty.set(true);
            file.delete();
            return null;
        }
        return bytes;
    }

    /** Return bytes from the full game only when none of their pieces is damaged or being repaired. */
    private byte[] verifiedEntry(GrfIndex index, Manifest man, String rel) {
        // Lookup failures of any kind mean the entry is not served from the full game.
        GrfIndex.Entry located;
        try {
            located = index.find(rel);
            if (located == null) return null;
        } catch (RuntimeException missingOrMalformed) { return null; }
        // Repair owns the range until its replacement is fully written and marked verified.
        if (!pieces(man, located.grf, located.offset, located.aligned, underRepair)
                || !pieces(man, located.grf, located.offset, located.aligned, badPieces)) return null;
        // checked counts only reads that pass the piece guard.
        checked.incrementAndGet();
        try {
            return index.read(located);
        } catch (GrfIndex.Tampered tampered) {
            hashMismatch.incrementAndGet();
            reason("hash_mismatch", tampered.grf + " @" + tampered.offset);
            markBad(man, tampered.grf, tampered.offset, tampered.length);
            return null;
        } catch (GrfIndex.DecodeFailed badGrfData) {
            decodeFailed.incrementAndGet();
            reason("decode_failed", rel);
            return null;
        } catch (IOException | RuntimeException storeError) { return null; }
    }

    /**
     * True when none of the pieces an entry spans is in the set. Example: chunkSize 33554432,
     * offset 33554000 and length 1000 span bytes up to 33554999, so pieces 0 and 1 are checked. A
     * zero length still checks the piece holding offset.
     */
    private static boolean pieces(Manifest man, String grfName, long offset, long encodedLength, Set<String> set) {
        if (set.isEmpty()) return true;
        long first = offset / man.chunkSize;
        long last = Math.max(offset, encodedLength + offset - 1) / man.chunkSize;
        while (first <= last) {
            if (set.contains(grfName + ":" + first)) return false;
            first++;
        }
        return true;
    }

    /**
     * Queues the pieces of a failed range for repair. Pieces under repair are skipped, and the
     * loop stops at the GRF's last piece. When a piece has already been repaired REPAIRS_PER_PIECE
     * times this release, the release is marked incompatible and the method returns at once,
     * without queueing a repair.
     */
    private void markBad(Manifest man, String grfName, long offset, long length) {
        // A piece that keeps failing after repairs marks the release incompatible.
        if (!man.release.equals(repairsRelease)) {
            repairsDone.clear();
            repairsRelease = man.release;
        }
        Grf located = grfByName(man, grfName);
        if (located == null) return;
        long first = offset / man.chunkSize;
        long last = Math.max(offset, length + offset - 1) / man.chunkSize;
        int added = 0;
        while (first <= last && first < located.hashes.length) {
            String piece = located.name + ":" + first++;
            if (underRepair.contains(piece)) continue;
            Integer attempts = repairsDone.get(piece);
            if (attempts != null && attempts >= REPAIRS_PER_PIECE) {
                incompatibleRelease = true;
                incompatibleFor = man.release;
                reason("incompatible_release", located.name);
                return;
            }
            badPieces.add(piece);
            added++;
        }
        if (added > 0) queueRepair();
    }

    private void queueRepair() {
        // A repair already waiting absorbs this request; the running task clears the flag as it
        // starts, so pieces marked during a repair queue another run.
        if (!repairQueued.compareAndSet(false, true)) return;
        jobs.execute(() -> {
            repairQueued.set(false);
            try {
                repairPieces();
            } catch (Paused ignored) {
            } catch (Exception e) {
                repairFailed.incrementAndGet();
                reason("repair_failed", friendly(e));
            } finally {
                // Always leaves the progress cleared.
                underRepair.clear();
                phase = "idle";
                done.set(0L); total.set(0L); filesDone.set(0); filesTotal.set(0);
            }
        });
    }

    /**
     * Works through a sorted snapshot of badPieces. Each piece moves into underRepair before the
     * disk is touched, so reads of it are refused throughout. A piece whose bytes already hash
     * right is left alone; any other piece is marked missing, fetched up to three times and marked
     * present again once verified.
     */
    private void repairPieces() throws Exception {
        Manifest man = this.man;
        // Without a manifest or site directory the pending pieces are dropped.
        if (man == null || badPieces.isEmpty() || dir == null) {
            badPieces.clear();
            return;
        }
        phase = "repairing";
        repairStarted.incrementAndGet();
        reason("repair_started", badPieces.size() + " piece(s)");
        List<String> work = new ArrayList<>(badPieces);
        Collections.sort(work);
        long bytes = 0;
        for (String id : work) {
            Grf located = grfByName(man, id.substring(0, id.lastIndexOf(':')));
            int index = Integer.parseInt(id.substring(id.lastIndexOf(':') + 1));
            if (located != null && index >= 0 && index < located.sizes.length) bytes += located.sizes[index];
        }
        done.set(0L); total.set(bytes); filesDone.set(0); filesTotal.set(work.size());
        int fixed = 0, stillBad = 0, alreadyGood = 0;
        for (String id : work) {
            checkPause();
            String grfName = id.substring(0, id.lastIndexOf(':'));
            int piece = Integer.parseInt(id.substring(id.lastIndexOf(':') + 1));
            Grf located = grfByName(man, grfName);
            if (located == null || piece < 0 || piece >= located.hashes.length) {
                badPieces.remove(id);
                continue;
            }
            underRepair.add(id);
            badPieces.remove(id);
            File target = new File(grfDir(), located.name);
            boolean current = false;
            try {
                // The index is widened to long by the multiplication with chunkSize, so offsets
                // past 2 GiB stay correct.
                current = target.isFile() && GameFiles.hex(sha256(target, piece * man.chunkSize, located.sizes[piece])).equals(located.hashes[piece]);
            } catch (IOException ignored) {}
            if (current) {
                // The piece on disk is already right.
                alreadyGood++;
                underRepair.remove(id);
                filesDone.incrementAndGet(); done.addAndGet(located.sizes[piece]);
                continue;
            }
            String[] pieceState = grfState(located);
            // The piece is marked missing before rewriting, so a stop in the middle leaves it for
            // the next sync.
            pieceState[piece] = null;
            saveGrfState(located, pieceState);
            boolean ok = false;
            try (RandomAccessFile raf = new RandomAccessFile(target, "rw")) {
                if (raf.length() != located.size) raf.setLength(located.size);
                FileChannel channel = raf.getChannel();
                for (int attempt = 0; attempt < 3 && !ok; attempt++) {
                    checkPause();
                    ok = fetchPiece(man, located, piece, channel);
                }
                channel.force(false);
            }
            if (ok) {
                String[] fresh = grfState(located);
                fresh[piece] = located.hashes[piece];
                saveGrfState(located, fresh);
                // The counted repairs feed markBad's incompatible-release decision.
                repairsDone.put(id, repairsDone.containsKey(id) ? repairsDone.get(id) + 1 : 1);
                repairedPieces.incrementAndGet();
                filesDone.incrementAndGet(); fixed++;
            } else stillBad++;
            underRepair.remove(id);
        }
        // When every piece already matched the manifest on disk yet reads of them failed,
        // rewriting cannot help, so the release is marked incompatible.
        if (fixed == 0 && stillBad == 0 && alreadyGood > 0) {
            incompatibleRelease = true;
            incompatibleFor = man.release;
            reason("incompatible_release", work.get(0).substring(0, work.get(0).lastIndexOf(':')));
            repairFailed.incrementAndGet();
        } else if (stillBad == 0) {
            repairCompleted.incrementAndGet();
            reason("repair_completed", work.size() + " piece(s)");
        } else {
            repairFailed.incrementAndGet();
            reason("repair_failed", stillBad + " piece(s) kept arriving damaged");
            // Pieces that stay missing in their state make the full game not ready and close its
            // index.
            refreshFullReady();
        }
    }

    private static Grf grfByName(Manifest man, String name) {
        // Linear search; null when the manifest no longer lists the name.
        for (Grf grf : man.grfs) if (grf.name.equals(name)) return grf;
        return null;
    }

    private static boolean hasIndex(Manifest man) {
        // True for a manifest with no GRFs, since none lacks an index.
        for (Grf grf : man.grfs) if (grf.idxPath == null) return false;
        return true;
    }

    /**
     * Reads exactly length bytes and throws when the file is shorter or longer; callers keep
     * length within SAVE_MAX, so the int cast fits.
     */
    private static byte[] readAll(File file, long length) throws IOException {
        byte[] bytes = new byte[(int) length];
        try (InputStream in = new FileInputStream(file)) {
            int at = 0;
            while (at < bytes.length) {
                int n = in.read(bytes, at, bytes.length - at);
                if (n < 0) throw new IOException("short read");
                at += n;
            }
            if (in.read() >= 0) throw new IOException("longer than listed");
        }
        return bytes;
    }

    private WebResourceResponse fetchAndSave(String url, String rel, long ver,
                                             Map<String, String> sentHeaders, boolean repair) {
        HttpURLConnection conn = null;
        // Makes its own request to the origin, so the page's other headers are not sent.
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Only the page's user agent and accept headers are passed on.
            if (sentHeaders != null) for (Map.Entry<String, String> entry : sentHeaders.entrySet()) {
                String name = entry.getKey().toLowerCase(Locale.ROOT);
                if (name.equals("user-agent") || name.equals("accept") || name.equals("accept-language")) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            int status = conn.getResponseCode();
            String type = conn.getContentType();
            // Takes the Content-Type without parameters, so "image/bmp; charset=x" gives
            // "image/bmp"; with no header, the extension decides.
            String mime = type == null ? mime(rel) : type.split(";")[0].trim();
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Access-Control-Allow-Origin", "*");
            String message = conn.getResponseMessage();
            if (message == null || message.isEmpty()) message = status == 200 ? "OK" : "Status";
            // Non-200 answers are passed through with the error body and never saved.
            if (status != 200) {
                // The origin's status, passed through.
                InputStream err = conn.getErrorStream();
                return new WebResourceResponse(mime, null, status, message, headers,
                        err == null ? new ByteArrayInputStream(new byte[0]) : err);
            }
            // A missing or invalid Content-Length gives -1, which SaveAsRead treats as unknown and
            // does not check.
            long length = parseLong(conn.getHeaderField("Content-Length"), -1);
            InputStream body = conn.getInputStream();
            // Larger bodies, and any body while no site directory exists, reach the WebView
            // without a copy.
            if (length > SAVE_MAX || dir == null) {
                return new WebResourceResponse(mime, null, 200, message, headers, body);
            }
            return new WebResourceResponse(mime, null, 200, message, headers,
                    new SaveAsRead(body, rel, ver, length, repair));
        } catch (IOException | RuntimeException e) {
            // On failure the WebView repeats the request on its own.
            if (conn != null) conn.disconnect();
            return null; // the normal WebView fetch, untouched
        }
    }

    /** Passes bytes through and commits them only once the whole body has arrived at its announced length. */
    private final class SaveAsRead extends FilterInputStream {
        /**
         * Copies what the WebView reads into a temporary file while hashing it, and commits it on
         * end of stream when the byte count matches the announced length or none was announced.
         * Closing before end of stream discards the copy. If the temporary file cannot be set up,
         * bytes pass through unsaved.
         */
        private final String key;
        private final long ver, expect;
        private final boolean afterDrop;
        private final File tmp;
        private OutputStream out;
        private MessageDigest sha;
        private long got;
        private boolean finished;

        SaveAsRead(InputStream body, String key, long ver, long expect, boolean afterDrop) {
            super(body);
            this.key = key;
            this.ver = ver;
            this.expect = expect;
            this.afterDrop = afterDrop;
            File part = null;
            try {
                File t = new File(dir, "tmp");
                t.mkdirs();
                part = File.createTempFile("wgf", ".part", t);
                out = new FileOutputStream(part);
                sha = MessageDigest.getInstance("SHA-256");
            } catch (IOException | NoSuchAlgorithmException e) { out = null; }
            tmp = part;
        }

        /**
         * Goes through the array read, so single-byte reads are copied and counted as well.
         */
        @Override public int read() throws IOException {
            byte[] one = new byte[1];
            int n = read(one, 0, 1);
            return n < 0 ? -1 : one[0] & 0xff;
        }

        /**
         * A read error deletes the copy and is rethrown to the WebView; a write error only deletes
         * the copy, and the page still gets its bytes.
         */
        @Override public int read(byte[] buf, int offset, int length) throws IOException {
            int n;
            try {
                n = super.read(buf, offset, length);
            } catch (IOException e) { abort(); throw e; }
            if (n < 0) { finish(); return n; }
            if (out != null) {
                try { out.write(buf, offset, n); sha.update(buf, offset, n); }
                catch (IOException e) { abort(); }
            }
            got += n;
            moved.addAndGet(n);
            return n;
        }

        /**
         * Runs once. Example: expect 5000 and got 4000 deletes the copy; expect -1 commits
         * whatever arrived, under the short hash of those bytes.
         */
        private void finish() {
            if (finished) return;
            finished = true;
            if (out == null) return;
            try { out.close(); }
            catch (IOException e) { abort(); return; }
            out = null;
            if (expect >= 0 && got != expect) { tmp.delete(); return; }
            commit(key, ver, tmp, got, GameFiles.hex(sha.digest()).substring(0, 16));
            saved.incrementAndGet();
            // A file dropped from the store and fetched again counts as repaired.
            if (afterDrop) repairedFiles.incrementAndGet();
        }

        /**
         * Marks the stream finished, so neither finish nor close acts again.
         */
        private void abort() {
            finished = true;
            if (out != null) { try { out.close(); } catch (IOException ignored) {} out = null; }
            if (tmp != null) tmp.delete();
        }

        /**
         * Discards a partly read body before closing the origin stream.
         */
        @Override public void close() throws IOException {
            if (!finished) abort(); // closed before the origin's EOF: keep nothing
            super.close();
        }
    }

    private static String mime(String rel) {
        // Extensions match case-sensitively, so "x.BMP" is served as application/octet-stream.
        int dot = rel.lastIndexOf('.');
        switch (dot < 0 ? "" : rel.substring(dot + 1)) {
            case "gif": return "image/gif";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "bmp": return "image/bmp";
            case "wav": return "audio/wav";
            case "mp3": return "audio/mpeg";
            case "txt": return "text/plain";
            case "xml": return "text/xml";
            default: return "application/octet-stream";
        }
    }

    /** Where an installed file lives: named by the SHA-1 of its key. */
    private File fileFor(String rel) {
        // Spreads files by the first two hex characters of the key's SHA-1, so f holds at most 256
        // subdirectories and any key gives a safe file name.
        String name = hex(sha1(rel));
        return new File(new File(dir, "f/" + name.substring(0, 2)), name);
    }

    /**
     * Renames the verified part file into place and records it; a failed rename deletes the part
     * and leaves the store unchanged.
     */
    private void commit(String rel, long ver, File part, long size, String h16) {
        File target = fileFor(rel);
        target.getParentFile().mkdirs();
        if (!part.renameTo(target)) {
            part.delete();
            return;
        }
        store.put(rel, new Stored(ver, size, h16));
        storeDirty.set(true);
    }

    /**
     * Replaces the in-memory state with the site directory's saved store and manifest. store.json
     * maps each key to [ver, size, h16]; any parse error leaves the store empty. Leftover part
     * files from stopped downloads are removed.
     */
    private void loadLocal() {
        File dir = this.dir;
        if (dir == null) return;
        store.clear();
        try {
            String text = readText(new File(dir, "store.json"));
            if (text != null) {
                JSONObject o = new JSONObject(text);
                for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                    String key = it.next();
                    JSONArray a = o.getJSONArray(key);
                    store.put(key, new Stored(a.getLong(0), a.getLong(1), a.getString(2)));
                }
            }
        } catch (Exception e) {
            store.clear();
        }
        try {
            String text = readText(new File(dir, "manifest.json"));
            // A directory with no saved manifest leaves none, so the new site's is fetched.
            man = text != null ? parseManifest(text) : null;
        } catch (Exception e) {
            man = null;
        }
        deleteTree(new File(dir, "tmp"));
        refreshFullReady();
    }

    /** Persist the local file list when it changed. */
    private void saveStoreIfDirty() {
        // The flag is cleared before the snapshot, so a change made during the write marks the
        // store dirty again for the next run.
        if (!storeDirty.getAndSet(false) || dir == null) return;
        try {
            JSONObject o = new JSONObject();
            for (Map.Entry<String, Stored> entry : store.entrySet()) {
                Stored value = entry.getValue();
                o.put(entry.getKey(), new JSONArray().put(value.ver).put(value.size).put(value.h16));
            }
            writeText(new File(dir, "store.json"), o.toString());
        } catch (Exception e) {
            storeDirty.set(true);
        }
    }

    /** Bring the phone's files in line with the origin, on the jobs thread. */
    void ensure() {
        // Queues at most one sync; the task fetches the manifest when needed, then syncs the
        // starter set and the full game, opens the index, and always resets progress and saves the
        // store in finally.
        if (!queued.compareAndSet(false, true)) return;
        jobs.execute(() -> {
            queued.set(false);
            if (!enabled || dir == null) return;
            try {
                error = null;
                // Manifest fetched when none is loaded, when forced, or when the last check is
                // older than ten minutes.
                if (man == null || forceCheck || System.currentTimeMillis() - lastCheck > CHECK_EVERY) {
                    forceCheck = false;
                    phase = "checking";
                    fetchManifest();
                }
                String choice = prefs.getString("choice", "none");
                // With a mirror-only full game, starter files are taken from it once it is ready.
                boolean fullFirst = man != null && man.sfo && "full".equals(choice) && fullOffered
                        && !man.grfs.isEmpty();
                if (!fullFirst && !"none".equals(choice) && !paused) {
                    phase = "starter";
                    syncStarter();
                }
                if ("full".equals(choice) && !paused && fullOffered && man != null
                        && !man.grfs.isEmpty() && !fullReady) {
                    // On a metered network without permission, the download waits and the network
                    // callback resumes it later.
                    if (metered() && !prefs.getBoolean("allowMetered", false)) {
                        prefs.edit().putBoolean("wifiWait", true).apply();
                    } else {
                        prefs.edit().putBoolean("wifiWait", false).apply();
                        phase = "full";
                        syncFull();
                    }
                }
                // The index is opened once the game is ready, including right after syncFull
                // completes.
                if (fullReady && grf == null) {
                    phase = "indexing";
                    openGrf();
                }
                if (fullFirst && fullReady && grf != null && !paused) {
                    phase = "starter";
                    syncStarter();
                }
            } catch (Paused stop) {
            } catch (Exception e) {
                // A pause ends the run silently; any other failure becomes readable text.
                error = friendly(e);
            } finally {
                phase = "idle";
                done.set(0L); total.set(0L); filesDone.set(0); filesTotal.set(0);
                saveStoreIfDirty();
            }
        });
    }

    private static String friendly(Exception e) {
        // users read sentences, not exception names
        String m = e.getMessage();
        // Connection failures get one shared sentence; others show their message, or the class
        // name when there is none.
        if (e instanceof java.net.UnknownHostException || e instanceof java.net.ConnectException
                || e instanceof java.net.SocketTimeoutException) return "No connection to the server. It will try again.";
        return m != null ? m : e.getClass().getSimpleName();
    }

    private void fetchManifest() throws IOException, JSONException {
        // Minutes since the epoch, so the query part of the URL changes once a minute.
        long bucket = System.currentTimeMillis() / 60000;
        byte[] bytes = httpGet(base + "wan-gamefiles/manifest.json?t=" + bucket, null, 20 * 1024 * 1024);
        String body = new String(bytes, StandardCharsets.UTF_8);
        // Parsed before it is saved, so an unreadable body never replaces the saved manifest.
        Manifest parsed = parseManifest(body);
        writeText(new File(dir, "manifest.json"), body);
        man = parsed;
        lastCheck = System.currentTimeMillis();
        indexRetried = false; // a fresh manifest, a fresh chance for its data
        // A new manifest can change what the full game needs, so readiness is recomputed.
        refreshFullReady();
    }

    /**
     * Accepts only format 2. Starter entries are [size, shortHash, version, fullHash?], and
     * full-game chunks are [hash, size]. Bad names or index fields reject the whole manifest, so
     * no file outside the site directory is ever named.
     */
    private static Manifest parseManifest(String body) throws JSONException {
        JSONObject doc = new JSONObject(body);
        if (doc.optInt("format", 0) != 2)
            throw new JSONException("manifest format " + doc.optInt("format", 0) + " is not known to this app");
        Manifest parsed = new Manifest();
        parsed.release = doc.optString("release", "");
        // sfo is derived only from the slug field.
        parsed.sfo = "sacredforge".equals(doc.optString("slug", ""));
        parsed.filesBase = doc.optLong("filesBase", 0);
        JSONObject starter = doc.getJSONObject("starter");
        parsed.starterSize = starter.optLong("size", 0);
        JSONObject files = starter.getJSONObject("files");
        for (Iterator<String> it = files.keys(); it.hasNext(); ) {
            String rel = it.next();
            JSONArray f = files.getJSONArray(rel);
            SEntry entry = new SEntry();
            entry.rel = rel;
            entry.size = f.getLong(0);
            entry.h16 = f.getString(1);
            entry.ver = f.getLong(2);
            // The full hash is optional.
            if (f.length() > 3 && f.optString(3, "").matches("[0-9a-fA-F]{64}"))
                entry.sha = f.getString(3);
            // Keys are looked up in one normalized form.
            parsed.starter.put(GrfIndex.fkey(rel), entry);
        }
        JSONObject full = doc.getJSONObject("full");
        parsed.fullSize = full.optLong("size", 0);
        // 32 MiB pieces when the manifest gives no chunk size.
        parsed.chunkSize = full.optLong("chunkSize", 32L * 1024 * 1024);
        JSONArray archives = full.getJSONArray("grfs");
        for (int i = 0; i < archives.length(); i++) {
            JSONObject g = archives.getJSONObject(i);
            Grf grf = new Grf();
            grf.name = g.getString("name");
            // A name is a filename, never a path: everything later joins it
            // onto a directory.
            if (!grf.name.matches("[A-Za-z0-9._-]+"))
                throw new JSONException("a GRF name this app will not use: " + grf.name);
            grf.size = g.getLong("size");
            grf.path = g.getString("path");
            JSONArray chunks = g.getJSONArray("chunks");
            grf.hashes = new String[chunks.length()];
            grf.sizes = new long[chunks.length()];
            for (int x = 0; x < chunks.length(); x++) {
                grf.hashes[x] = chunks.getJSONArray(x).getString(0);
                grf.sizes[x] = chunks.getJSONArray(x).getLong(1);
            }
            JSONObject idx = g.optJSONObject("index");
            if (idx != null) {
                grf.idxPath = idx.getString("path");
                // The index file name is the last segment of its path, then checked against the
                // allowed pattern below.
                grf.idxName = grf.idxPath.substring(grf.idxPath.lastIndexOf('/') + 1);
                grf.idxSize = idx.getLong("size");
                grf.idxSha = idx.getString("sha256");
                grf.idxEntries = idx.optLong("entries", 0);
                // Publisher data, but it still names files this phone opens and writes.
                if (!grf.idxName.matches("[A-Za-z0-9._-]+\\.wgx")
                        || !grf.idxSha.matches("[0-9a-fA-F]{64}")
                        || grf.idxSize < GrfIndex.RECORDS_AT || grf.idxSize > GrfIndex.MAX_INDEX)
                    throw new JSONException("an index this app will not use: " + grf.idxPath);
            }
            parsed.grfs.add(grf);
        }
        JSONArray mirrors = doc.optJSONArray("mirrors");
        // An unusable mirror entry, or one past the first 32, is counted and skipped.
        if (mirrors != null) for (int i = 0; i < mirrors.length(); i++) {
            // PieceSources.mirror returns null for an entry it will not use; after MAX_MIRRORS are
            // kept, each further entry only raises the ignored count.
            JSONObject obj = mirrors.optJSONObject(i);
            String[] mirror = obj == null ? null
                    : PieceSources.mirror(obj.optString("base", null), obj.optInt("share", 1));
            if (mirror == null || parsed.mirrors.size() >= PieceSources.MAX_MIRRORS) parsed.mirrorsIgnored++;
            else parsed.mirrors.add(mirror);
        }
        if ("sacredforge".equals(doc.optString("slug", ""))) {
            JSONArray starterMirrors = doc.optJSONArray("starterMirrors");
            if (starterMirrors != null) for (int i = 0; i < starterMirrors.length(); i++) {
                // At most MAX_MIRRORS starter mirrors; entries past that are skipped without being
                // counted.
                if (parsed.starterMirrors.size() >= PieceSources.MAX_MIRRORS) break;
                JSONObject obj = starterMirrors.optJSONObject(i);
                String[] mirror = obj == null ? null
                        : PieceSources.mirror(obj.optString("base", null), obj.optInt("share", 1));
                // Only bases under /wan-gamefiles/starter/ are used.
                if (mirror != null && mirror[0].endsWith("/wan-gamefiles/starter/"))
                    parsed.starterMirrors.add(mirror);
            }
        }
        JSONArray serverOnly = doc.optJSONArray("serverOnly");
        // Paths are stored as given and compared with the normalized request key in intercept.
        if (serverOnly != null) for (int i = 0; i < serverOnly.length(); i++)
            parsed.serverOnly.add(serverOnly.getString(i));
        return parsed;
    }

    /**
     * Unchecked, so it passes through download loops, lambdas and pool tasks up to the job that
     * catches Paused.
     */
    private void checkPause() {
        if (paused || !enabled) throw new Paused();
    }

    /**
     * Thrown by checkPause and caught by the jobs, so stopping is not shown as an error.
     */
    private static final class Paused extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Paused() { super("paused"); }
    }

    /**
     * An IOException, so ordinary handlers still catch it; syncStarter tells it apart to remember
     * refused paths.
     */
    private static final class Gone extends IOException {
        private static final long serialVersionUID = 1L;

        Gone(String message) { super(message); }
    }

    /**
     * Null, empty or non-numeric text gives the fallback.
     */
    private static long parseLong(String value, long fallback) {
        if (value == null || value.isEmpty()) return fallback;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Every Java platform must provide SHA-1, so the exception is not expected.
     */
    private static byte[] sha1(String text) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * One starter file from the manifest: raw path, 16-character hash prefix, optional full
     * 64-character SHA-256, size and version.
     */
    private static final class SEntry {
        String rel, h16, sha;
        long size, ver;
    }

    /**
     * Immutable; a version change replaces the whole entry.
     */
    private static final class Stored {
        final long ver, size;
        final String h16;

        Stored(long ver, long size, String h16) {
            this.ver = ver;
            this.size = size;
            this.h16 = h16;
        }
    }

    /**
     * Parsed manifest; it is replaced as a whole when a new one arrives, and only grfRequired
     * changes afterwards.
     */
    private static final class Manifest {
        String release;
        boolean sfo;
        long filesBase, starterSize, fullSize, chunkSize;
        int mirrorsIgnored;
        final Map<String, SEntry> starter = new HashMap<>();
        /** Starter files found in the full game, with the full hash they matched. */
        final Map<String, String> grfRequired = new ConcurrentHashMap<>();
        final List<Grf> grfs = new ArrayList<>();
        final Set<String> serverOnly = new HashSet<>();
        final List<String[]> mirrors = new ArrayList<>();
        final List<String[]> starterMirrors = new ArrayList<>();
    }

    /**
     * One archive: data file name and URL path, index file name, path, size and hash, and
     * per-piece hashes and sizes.
     */
    private static final class Grf {
        String name, path, idxPath, idxName, idxSha;
        long size, idxSize, idxEntries;
        /** Chunk hashes and sizes from the manifest. */
        String[] hashes;
        long[] sizes;
    }

    /**
     * True when the open full game holds this starter file with matching bytes, so it need not be
     * downloaded. It applies only to sfo manifests with the full game chosen and ready, the
     * release not marked incompatible, and paths not reserved for the server. An earlier recorded
     * match is accepted without reading again.
     */
    private boolean coveredByFull(Manifest man, String rel, SEntry entry) {
        if (!man.sfo || !fullReady || grf == null || !"full".equals(prefs.getString("choice", "none"))
                || man.serverOnly.contains(rel) || incompatibleRelease && man.release.equals(incompatibleFor)) return false;
        if (entry.sha != null && entry.sha.equals(man.grfRequired.get(rel))) return true;
        if (!RequiredFileCoverage.matches(verifiedEntry(grf, man, rel), entry.size, entry.sha, entry.h16))
            return false;
        // Only bytes just read and matched count as coverage.
        man.grfRequired.put(rel, entry.sha);
        return true;
    }

    /**
     * Collects listed files that are absent, have another short hash, or, for sfo, fail
     * verification on disk, skipping refused paths and files the full game already covers. Same
     * bytes under a new version only update the store. The rest download on STARTER_THREADS
     * threads; failures are counted, and the first message is kept for the screen.
     */
    private void syncStarter() throws Exception {
        Manifest man = this.man;
        if (man == null) return;
        // A new release is worth one more look at the files it refused
        if (!man.release.equals(goneRelease)) { gone.clear(); goneRelease = man.release; }
        List<SEntry> work = new ArrayList<>();
        long bytes = 0;
        for (Map.Entry<String, GameFiles.SEntry> item : man.starter.entrySet()) {
            SEntry entry = item.getValue();
            if (gone.contains(item.getKey())) continue;
            Stored installed = store.get(item.getKey());
            if (installed == null || !installed.h16.equals(entry.h16)
                    || man.sfo && verifiedFile(item.getKey(), installed, entry) == null) {
                checkPause();
                // The full game may already hold this file.
                if (coveredByFull(man, item.getKey(), entry)) continue;
                work.add(entry);
                bytes += entry.size;
                continue;
            }
            // Same bytes under a newer version: record the new version.
            if (installed.ver != entry.ver) {
                store.put(item.getKey(), new Stored(entry.ver, installed.size, installed.h16));
                storeDirty.set(true);
            }
        }
        // Nothing to fetch clears the previous failure report.
        if (work.isEmpty()) {
            starterFailed = 0;
            starterError = null;
            return;
        }
        // Checks space for this batch, plus the rest of the full game when that is chosen.
        needSpace(bytes);
        done.set(0);
        total.set(bytes);
        filesDone.set(0);
        filesTotal.set(work.size());
        AtomicInteger blocked = new AtomicInteger();
        String[] firstFailure = new String[1];
        starterMirrorFiles.set(0);
        starterOriginFiles.set(0);
        StarterMirrors starterMirrors = new StarterMirrors(man.starterMirrors);
        ExecutorService pool = Executors.newFixedThreadPool(STARTER_THREADS);
        try {
            List<Future<Void>> running = new ArrayList<>();
            for (SEntry entry : work) running.add(pool.submit(() -> {
                checkPause();
                try {
                    fetchStarter(entry, starterMirrors);
                } catch (IOException | RuntimeException e) {
                    // A pause is rethrown so it ends the whole sync; a 404 or 410 is remembered
                    // for this release, and any other failure counts as blocked.
                    if (e instanceof Paused) throw (Paused) e;
                    if (e instanceof Gone) gone.add(GrfIndex.fkey(entry.rel));
                    else {
                        blocked.incrementAndGet();
                        synchronized (firstFailure) {
                            if (firstFailure[0] == null)
                                firstFailure[0] = (e.getMessage() == null
                                        ? e.getClass().getSimpleName() : e.getMessage())
                                        + " (" + entry.rel + ")";
                        }
                    }
                }
                filesDone.incrementAndGet();
                return null;
            }));
            // Waits for every file in submission order and rethrows the first pause found;
            // shutdownNow in finally interrupts the remaining tasks.
            for (Future<Void> job : running) try {
                job.get();
            } catch (ExecutionException e) { if (e.getCause() instanceof Paused) throw (Paused) e.getCause(); }
        } finally { pool.shutdownNow(); }
        // Failure count, first message and time reflect only this run.
        starterFailed = blocked.get();
        starterError = firstFailure[0];
        starterTriedAt = System.currentTimeMillis();
    }

}
