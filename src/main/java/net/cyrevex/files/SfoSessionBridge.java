/*
 * Gives the Capacitor WebView a session check that runs off the UI thread, plus a dialog showing
 * the resulting access policy. request starts fetch on one worker thread unless a fetch is running
 * or the last decision is under 30 seconds old. It returns the current JSON state string, which
 * JavaScript can keep polling through state. fetch sends integrity, MuMu, root, version and signer
 * evidence to the session-ticket endpoint and keeps the validated reply as decision. showPolicy
 * reads that decision to show a dialog, and dispose stops the worker and closes any dialog.
 */
package net.cyrevex.files;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;
import android.webkit.JavascriptInterface;

import com.getcapacitor.Bridge;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class SfoSessionBridge {
    private final Bridge bridge;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Holds the JSON text given to JavaScript: idle, pending, unavailable, or the full reply
     * marked ready. It is volatile so state() reads it without the lock.
     */
    private volatile String result = "{\"state\":\"idle\"}";
    /**
     * Holds the last validated reply. It is null until a fetch succeeds and is cleared on failure
     * or dispose.
     */
    private volatile JSONObject decision;
    private AlertDialog dialog;
    private boolean busy, disposed;
    /**
     * Starts 60 seconds back, so the 30-second reuse window is already closed before any fetch
     * completes.
     */
    private long completedAt = -60_000;
    /**
     * Holds the key of the last notice shown, used to stop the same policy popping up repeatedly.
     */
    private String lastNotice = "";

    SfoSessionBridge(Bridge bridge) { this.bridge = bridge; }

    @JavascriptInterface
    public synchronized String request() {
        if (disposed) return "{\"state\":\"unavailable\"}";
        if (busy) return result;
        // A cached reply is reused for 30 seconds. For example, a fetch that completed at 100000
        // ms is returned at 125000, while a call at 131000 starts a new fetch.
        if (decision != null && SystemClock.elapsedRealtime() - completedAt < 30_000) return result;
        // busy is set under the lock before submitting, so concurrent calls return the pending
        // text instead of queuing more fetches.
        busy = true;
        result = "{\"state\":\"pending\"}";
        worker.execute(() -> {
            try {
                JSONObject fresh = fetch();
                synchronized (SfoSessionBridge.this) {
                    // The state field is added before the decision and text are published, so
                    // readers never see a decision without "ready".
                    fresh.put("state", "ready");
                    decision = fresh;
                    completedAt = SystemClock.elapsedRealtime();
                    result = fresh.toString();
                }
            } catch (Exception ignored) {
                // This failure path writes without the lock. With decision null, the next request
                // fetches again at once.
                decision = null;
                result = "{\"state\":\"unavailable\"}";
            } finally {
                // busy is cleared in finally, so a later request can start after success or
                // failure.
                synchronized (SfoSessionBridge.this) { busy = false; }
            }
        });
        // This is normally pending, because the success block needs this lock. A quick failure may
        // already have set unavailable.
        return result;
    }

    @JavascriptInterface public String state() { return result; }

    synchronized void dispose() {
        disposed = true;
        // shutdownNow interrupts a running fetch. Later requests see disposed and answer
        // unavailable.
        worker.shutdownNow();
        decision = null;
        if (dialog != null) { dialog.dismiss(); dialog = null; }
    }

    @JavascriptInterface
    public void showPolicy(boolean active) {
        // Reads the volatile field once, so every lookup below uses the same reply.
        JSONObject current = decision;
        if (current == null) return;
        JSONObject policy = current.optJSONObject(active ? "active" : "admission");
        // Shows nothing unless the chosen policy is blocked or has a nonzero update deadline.
        if (policy == null || !policy.optBoolean("blocked") && policy.optLong("updateDeadline") == 0) return;
        boolean blocked = policy.optBoolean("blocked");
        String reason = policy.optString("reason", "update");
        // A JSON null reason reads back as the text "null" and is treated as update.
        if ("null".equals(reason)) reason = "update";
        // The same key as lastNotice suppresses the dialog, so one policy is shown once until the
        // key changes or is reset.
        String noticeKey = reason + ":" + policy.optInt("minimumVersion") + ":" + blocked;
        String message;
        if ("update".equals(reason)) {
            // The remaining time is turned into whole minutes, rounding up with a minimum of 1.
            // For example, 61 gives 2 and 0 gives 1.
            long remaining = Math.max(0, policy.optLong("updateDeadline") - current.optLong("serverTime"));
            message = blocked
                ? "Please update Sacred Forge before connecting. Your downloaded game files will be kept."
                : "A required Sacred Forge update is available. This session will end in about "
                    + Math.max(1, (remaining + 59) / 60) + " minute(s). Your downloaded game files will be kept.";
        } else message = reason.startsWith("signer")
            ? "signer_update".equals(reason)
                ? "Please install the latest official Sacred Forge APK. Your game files will be kept."
                : "This app could not pass Sacred Forge's signing check. Use the official APK or contact the server team."
            : "mumu".equals(reason) ? "MuMu is blocked by this server's current app policy."
            : "This app installation is blocked by the server's current access policy.";
        boolean updateNotice = "update".equals(reason);
        bridge.getActivity().runOnUiThread(() -> {
            // Runs on the UI thread. It skips when the activity is closing or gone, when the
            // notice repeats, or when another dialog is still showing.
            if (bridge.getActivity().isFinishing() || bridge.getActivity().isDestroyed()
                || noticeKey.equals(lastNotice) || dialog != null && dialog.isShowing()) return;
            lastNotice = noticeKey;
            AlertDialog.Builder builder = new AlertDialog.Builder(bridge.getActivity())
                .setTitle(updateNotice ? "Sacred Forge update" : "App access")
                .setMessage(message).setCancelable(!blocked)
                .setPositiveButton(updateNotice ? "Update now" : "Return to opening screen",
                    (ignored, choice) -> {
                        // Reloads the app start page and clears lastNotice, so the same notice can
                        // appear again after the reload.
                        bridge.getWebView().loadUrl(bridge.getAppUrl());
                        lastNotice = "";
                    });
            if (!blocked) builder.setNegativeButton("Continue for now", (ignored, choice) -> {});
            // Continue for now leaves lastNotice set, so that notice stays hidden until the policy
            // key changes.
            dialog = builder.show();
        });
    }

    /**
     * Runs on the worker thread. Any failure throws, which makes request publish unavailable.
     */
    private JSONObject fetch() throws Exception {
        Context context = bridge.getActivity().getApplicationContext();
        if (!"net.cyrevex.sacredforge".equals(context.getPackageName())) throw new IllegalStateException("SFO only");
        IntegrityReport report = IntegrityReport.start(context, GameFiles.get(context));
        JSONObject payload = new JSONObject();
        // The MuMu visibility probe counts a path as present when a file exists there.
        if (!SfoAccessEvidence.attach(report.url, payload,
            path -> new File(path).exists())) throw new IllegalStateException("SFO endpoint required");
        payload.put("device", report.device);
        payload.put("rooted", DeviceChecks.run(context).rooted);
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // From Android P on, the long version code is used; earlier versions use the int field.
        payload.put("versionCode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? packageInfo.getLongVersionCode() : packageInfo.versionCode);
        // Also checks the version range and writes versionCode again with the same value. An
        // endpoint mismatch fails the whole check.
        if (!SfoSignerEvidence.attach(report.url, payload, DeviceChecks.signerSha256(context),
            payload.getLong("versionCode"))) throw new IllegalStateException("SFO signing endpoint required");
        HttpURLConnection connection = (HttpURLConnection) new URL("https://api.example/api/app/sacredforge/session-ticket").openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(body.length);
        JSONObject reply;
        try {
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            // Only 200 is accepted. Redirects are not followed, so a 3xx status also fails here.
            if (connection.getResponseCode() != 200) throw new IllegalStateException("Session check unavailable");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] chunk = new byte[1024]; int read;
                while ((read = input.read(chunk)) != -1) {
                    // The reply is capped at 8192 bytes to bound memory before parsing.
                    if (buffer.size() + read > 8192) throw new IllegalStateException("Response too large");
                    buffer.write(chunk, 0, read);
                }
            }
            reply = new JSONObject(buffer.toString(StandardCharsets.UTF_8.name()));
            // Throws on a malformed reply, so decision is only ever set to a validated one.
            SfoSessionProtocol.validate(reply);
        } finally { connection.disconnect(); }
        return reply;
    }
}
