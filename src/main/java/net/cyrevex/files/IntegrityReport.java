package net.cyrevex.files;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The device's anonymous report to the tenant's control plane: app version
 * and signer, the probes in {@link DeviceChecks}, parts of the state
 * {@link GameFiles} persists, file-integrity counters and, once known, the
 * signed-in player.
 *
 * Every tick re-reads the integrity counters from the saved state and sends
 * the delta since the last acknowledged report.
 */
final class IntegrityReport {

    /** The counter names the state's "integrity" object carries, in body order. */
    static final String[] COUNTS = {
            "checked", "missingFile", "hashMismatch", "decodeFailed",
            "repairStarted", "repairCompleted", "repairFailed",
            "repairedFiles", "repairedPieces"};

    /**
     * This SharedPreferences file holds the persistent device id.
     */
    static final String PREFS = "wan_integrity";

    /** The first counter whose growth lets a report go out before the regular interval. */
    private static final int REPAIR_FROM = 4; // COUNTS.index("repairStarted")

    /** Timing, clock and accepted scheme; not final so tests can change them. */
    static long firstDelay = 60_000;
    /**
     * Defaults: the first report comes no earlier than 1 min after construction. Regular reports
     * come every 15 min, early ones at most every 5 min. Ticks run each minute.
     */
    static long every = 15 * 60_000;
    static long soonest = 5 * 60_000;
    static long tickEvery = 60_000;
    static LongSupplier clock = System::currentTimeMillis;
    static String scheme = "https://";

    private static IntegrityReport instance;

    /** Start reporting if the app loaded a tenant and names a control plane. */
    static synchronized IntegrityReport start(Context context, GameFiles files) {
        // One instance per process. It is stored even when url is null, so later calls neither
        // schedule nor repeat the tenant lookup.
        if (instance == null) {
            IntegrityReport report = new IntegrityReport(context.getApplicationContext(), files);
            if (report.url != null) report.schedule();
            instance = report;
        }
        return instance;
    }

    /**
     * Record the player now in the game, from a JSON object with "account"
     * and "character". A change is carried by the next report.
     */
    static void player(String json) {
        IntegrityReport self = instance;
        if (self == null || json == null) return;
        try {
            JSONObject o = new JSONObject(json);
            long id = o.optLong("account", 0);
            String name = o.optString("character", "").trim();
            // An account outside 1..Integer.MAX_VALUE drops the whole update and keeps the
            // previous player.
            if (id <= 0 || id > Integer.MAX_VALUE) return;
            String before = self.character != null ? self.character : "";
            boolean changed = self.account != id || !name.equals(before);
            self.account = id;
            // An empty character clears the name; longer names are cut to 64 chars.
            self.character = name.isEmpty() ? null : name.substring(0, Math.min(64, name.length()));
            if (changed) self.playerChanged = true;
        } catch (Throwable ignore) {
            // advisory telemetry: a malformed line costs one field's update
        }
    }

    private final Context app;
    private final GameFiles files;
    private final long startedAt;
    private final long[] sent = new long[COUNTS.length];
    final String device;
    /** null = nowhere to send: no tenant description, or a base without the expected scheme or slug. */
    final String url;
    private String versionName;
    private int versionCode;

    private DeviceChecks.Result checks;
    private String signer;
    private long checksAt;
    volatile long account;
    volatile String character;
    volatile boolean playerChanged;

    private long retryAfter; // seconds, set by post()
    long nextAllowed;
    long lastSent;
    int failures;
    int posted;

    private ScheduledExecutorService timer;

    IntegrityReport(Context context, GameFiles files) {
        this.app = context;
        this.files = files;
        startedAt = clock.getAsLong();

        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("device", null);
        // A missing or malformed id is replaced by 16 random bytes in hex. apply() saves it
        // asynchronously.
        if (id == null || !id.matches("[0-9a-f]{32}")) {
            byte[] fresh = new byte[16];
            new SecureRandom().nextBytes(fresh);
            id = GameFiles.hex(fresh);
            prefs.edit().putString("device", id).apply();
        }
        device = id;

        String endpoint = null;
        try {
            JSONObject tenant = new JSONObject(readAsset("public/tenant.json"));
            String base = tenant.optString("controlPlaneUrl", "");
            String slug = tenant.optString("slug", "");
            // Only a base with the expected scheme and a well-formed slug is used.
            while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
            // The version fields are kept even when no endpoint qualifies.
            versionCode = tenant.optInt("versionCode", 0);
            versionName = tenant.optString("versionName", "");
            if (base.startsWith(scheme) && slug.matches("[a-z0-9-]{1,64}")) {
                endpoint = base + "/api/app/" + slug + "/integrity";
            }
        } catch (Throwable ignore) {
            // no asset = no recipient: reporting stays off for this build
        }
        this.url = endpoint;
    }

    private void schedule() {
        // A daemon thread, so reporting never keeps the process alive.
        timer = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "wan-integrity");
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        });
        // With a fixed delay, a slow POST pushes back the next tick, and ticks never overlap.
        timer.scheduleWithFixedDelay(() -> {
            try {
                tick();
            } catch (Throwable ignore) {
                // never cancels the schedule: the next tick tries again
            }
        }, firstDelay, tickEvery, TimeUnit.MILLISECONDS);
    }

    /**
     * One tick (the scheduler calls it every tickEvery ms): send when the
     * regular interval is over, or earlier when a counter or the player
     * changed. Returns the HTTP status, -1 when the request failed, or 0 when
     * nothing was sent.
     */
    int tick() {
        long now = clock.getAsLong();
        // The startedAt check also applies when tick() is called directly rather than by the
        // timer.
        if (url == null || now < nextAllowed || now - startedAt < firstDelay) return 0;

        long[] current = counts();
        boolean changed = false;
        // Only counters from repairStarted on can bring a report forward. The first four wait for
        // the regular interval.
        for (int i = REPAIR_FROM; i < COUNTS.length; i++) {
            if (current[i] > sent[i]) changed = true;
        }
        // lastSent 0 means nothing has been acknowledged yet. Example: after an acknowledgement at
        // t, a repair counter rises at t+1 min. The report then goes at the first tick at or after
        // t+5 min; with no change it goes at t+15 min.
        boolean due = lastSent == 0 || now - lastSent >= every
                || ((changed || playerChanged) && now - lastSent >= soonest);
        if (!due) return 0;

        // Device probes are cached for 30 minutes.
        if (checks == null || now - checksAt >= 30 * 60_000) {
            // body() reads checks without a null test, so they must be filled before it runs.
            checks = DeviceChecks.run(app, SfoGoogleIntegrity.allowed(app));
            checksAt = now;
        }
        // A null signer is looked up again on each due tick.
        if (signer == null) signer = DeviceChecks.signerSha256(app);

        boolean playerFresh = playerChanged;
        playerChanged = false; // a new change during the POST stays set after a success
        int status;
        try {
            status = post(body(current).toString());
        } catch (Throwable e) {
            status = -1; // a timeout or a refused socket
        }
        // This counts attempts, failed ones included.
        posted++;
        if (status >= 200 && status < 300) {
            // sent advances only on 2xx, so a failed report's deltas are included again next time.
            System.arraycopy(current, 0, sent, 0, current.length);
            lastSent = now;
            // Even after a success, at least soonest passes before the next send.
            nextAllowed = now + soonest;
            failures = 0;
            // Only after the plane has the report.
            SfoGoogleIntegrity.afterReport(app, url, device);
        } else {
            // A change taken before the POST is set again; one made during it stays set.
            if (playerFresh) playerChanged = true;
            // Retry-After of 10 still waits 60 s, and so does a negative value.
            if (status == 429) {
                // The plane named the wait; `sent` is untouched, so the
                // skipped delta rides the retry.
                nextAllowed = now + Math.max(60_000, retryAfter * 1000);
            } else {
                // Exponential back-off, capped at an hour.
                failures = Math.min(failures + 1, 6);
                // Example: failures 1 waits 2 min, 3 waits 8 min, 5 waits 32 min. At 6, 64 min is
                // capped to 60.
                nextAllowed = now + Math.min(60 * 60_000, 60_000L << failures);
            }
        }
        return status;
    }

    /** The saved state's integrity counters; 0 for any that has not happened yet. */
    long[] counts() {
        long[] out = new long[COUNTS.length];
        try {
            JSONObject integrity = new JSONObject(files.state()).optJSONObject("integrity");
            for (int i = 0; integrity != null && i < COUNTS.length; i++) {
                // Negative stored values count as 0. A counter that falls reports a 0 delta and,
                // after a success, becomes the new base.
                out[i] = Math.max(0, integrity.optLong(COUNTS[i], 0));
            }
        } catch (Throwable ignore) {
            // a bad state reports zeros
        }
        return out;
    }

    /**
     * Counters go out as deltas against the last acknowledged values, not as totals.
     */
    JSONObject body(long[] current) throws Exception {
        JSONObject body = new JSONObject();
        body.put("v", 1);
        body.put("device", device);
        JSONObject app = new JSONObject();
        app.put("versionCode", versionCode);
        app.put("versionName", versionName);
        body.put("app", app);
        body.put("model", Build.MODEL == null ? "" : Build.MODEL);
        body.put("manufacturer", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER);
        body.put("android", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
        if (signer != null) body.put("signature", signer);

        JSONObject env = new JSONObject();
        env.put("rooted", checks.rooted);
        env.put("hooked", checks.hooked);
        env.put("emulated", checks.emulated);
        env.put("debugger", checks.debugger);
        JSONArray signals = new JSONArray();
        for (String signal : checks.signals) {
            if (signals.length() >= 24) break; // at most 24 signals
            signals.put(signal);
        }
        env.put("signals", signals);
        body.put("env", env);

        JSONObject deltas = new JSONObject();
        for (int i = 0; i < COUNTS.length; i++) {
            deltas.put(COUNTS[i], Math.max(0, current[i] - sent[i]));
        }
        body.put("files", deltas);

        JSONObject state = new JSONObject();
        try {
            JSONObject saved = new JSONObject(files.state());
            state.put("choice", saved.optString("choice", ""));
            JSONObject full = saved.optJSONObject("full");
            state.put("fullReady", full != null && full.optBoolean("ready", false));
            JSONObject integrity = saved.optJSONObject("integrity");
            if (integrity != null) {
                state.put("incompatibleRelease", integrity.optBoolean("incompatibleRelease", false));
                Object reason = integrity.opt("lastReason");
                // Only a string lastReason is sent.
                if (reason instanceof String) state.put("lastReason", reason);
            }
        } catch (Throwable ignore) {
            // state fields omitted; the counters above still carry the signal
        }
        body.put("state", state);

        // The player block appears only once a valid account has been recorded.
        if (account > 0) {
            JSONObject player = new JSONObject();
            player.put("account", account);
            if (character != null) player.put("character", character);
            body.put("player", player);
        }
        return body;
    }

    /** A credential-free JSON POST with bounded timeouts and a fixed content length. */
    private int post(String body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        try {
            http.setConnectTimeout(15_000);
            http.setReadTimeout(15_000);
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            http.setRequestProperty("Accept", "application/json");
            http.setRequestProperty("User-Agent",
                    "WanMobile/" + versionName + " (Android " + Build.VERSION.RELEASE + ")");
            byte[] payload = body.getBytes(StandardCharsets.UTF_8);
            // A fixed length sets Content-Length and streams the body without buffering it.
            http.setFixedLengthStreamingMode(payload.length);
            try (OutputStream out = http.getOutputStream()) {
                out.write(payload);
            }
            int status = http.getResponseCode();
            // Retry-After is read as plain integer seconds; anything else waits 300 s.
            retryAfter = 0;
            if (status == 429) {
                try {
                    // A missing header becomes the string "null", which also falls back to 300 s.
                    retryAfter = Long.parseLong(
                            String.valueOf(http.getHeaderField("Retry-After")).trim());
                } catch (NumberFormatException malformed) {
                    retryAfter = 300;
                }
            }
            // The response stream is opened and closed without reading its body. getErrorStream
            // may return null.
            try (InputStream drain = status >= 400
                    ? http.getErrorStream() : http.getInputStream()) {
                if (drain != null) drain.close();
            }
            return status;
        } finally {
            http.disconnect();
        }
    }

    private String readAsset(String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads to the end of the stream; the text is decoded as UTF-8.
            for (int read; (read = in.read(buffer)) > 0; ) bytes.write(buffer, 0, read);
            return bytes.toString("UTF-8");
        }
    }

    @Override
    public String toString() {
        // Locale.ROOT keeps the count in ASCII digits whatever the device locale.
        return String.format(Locale.ROOT, "IntegrityReport(%s, sent %d)", url, posted);
    }
}
