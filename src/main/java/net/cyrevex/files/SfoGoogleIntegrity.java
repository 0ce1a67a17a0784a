/*
 * Runs a throttled background Play Integrity check after a report, for the net.cyrevex.sacredforge
 * package only. afterReport checks the base URL, reserves the next slot in shared preferences and
 * calls GoogleIntegrityFlow.run with two callbacks. One is http, which sends JSON requests to
 * baseUrl plus a path. The other prepares a standard token provider for the given cloud project
 * and requests a token bound to the request hash. The flow's outcome sets the next allowed time
 * and the stored and logged stage. Every exception ends in one fixed log line.
 */
package net.cyrevex.files;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityException;
import com.google.android.play.core.integrity.StandardIntegrityManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class SfoGoogleIntegrity {
    private SfoGoogleIntegrity() {}

    static boolean allowed(Context context) {
        return "net.cyrevex.sacredforge".equals(context.getPackageName());
    }

    static void afterReport(Context context, String baseUrl, String device) {
        if (!allowed(context)) return;
        try {
            URL base = new URL(baseUrl);
            // On any URL mismatch it returns before writing preferences, so no slot is reserved.
            if (!"https".equals(base.getProtocol()) || base.getUserInfo() != null
                || !"/api/app/sacredforge/integrity".equals(base.getPath())
                || base.getQuery() != null || base.getRef() != null) return;
            SharedPreferences prefs = context.getSharedPreferences("sfo_google_integrity_v1", Context.MODE_PRIVATE);
            long nowMs = System.currentTimeMillis(), next = prefs.getLong("next", 0);
            // Skip while a check is already scheduled within the next day.
            if (next > nowMs && next - nowMs <= 24L * GoogleIntegrityFlow.HOUR) return;
            // The slot is reserved before the flow runs. If run throws, the catch leaves this
            // six-hour wait in place, so a failure cannot retry sooner.
            prefs.edit().putLong("next", nowMs + 6L * GoogleIntegrityFlow.HOUR).apply();
            GoogleIntegrityFlow.Outcome outcome = GoogleIntegrityFlow.run(device,
                (method, path, body) -> http(baseUrl + path, method, body),
                (project, requestHash) -> {
                    try {
                        StandardIntegrityManager manager = IntegrityManagerFactory.createStandard(context);
                        // Each call builds a new manager and provider. Both waits are capped at 20
                        // seconds, so one token can block this thread for about 40 seconds.
                        StandardIntegrityManager.StandardIntegrityTokenProvider provider = Tasks.await(
                            manager.prepareIntegrityToken(
                                StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
                                    .setCloudProjectNumber(project).build()), 20, TimeUnit.SECONDS);
                        return Tasks.await(provider.request(
                            StandardIntegrityManager.StandardIntegrityTokenRequest.builder()
                                .setRequestHash(requestHash).build()), 20, TimeUnit.SECONDS).token();
                    } catch (ExecutionException error) {
                        // Play Integrity errors become TokenFailure carrying the API error code
                        // for the flow to handle. Other execution failures are rethrown unchanged.
                        Throwable cause = error.getCause();
                        if (cause instanceof StandardIntegrityException)
                            throw new GoogleIntegrityFlow.TokenFailure(
                                ((StandardIntegrityException) cause).getErrorCode());
                        throw error;
                    }
                });
            // waitMs counts from the time the flow finished, while attempted records nowMs, the
            // time it started.
            prefs.edit().putLong("next", System.currentTimeMillis() + outcome.waitMs)
                .putString("stage", outcome.stage).putLong("attempted", nowMs).apply();
            Log.i("SfoGoogleIntegrity", outcome.stage);
        } catch (Exception ignored) {
            Log.i("SfoGoogleIntegrity", "background-check-unavailable");
        }
    }

    /**
     * Sends one request without following redirects. It returns the status, the parsed JSON body
     * (empty when there is no body) and the Retry-After value. A non-JSON body throws from here.
     */
    private static GoogleIntegrityFlow.Reply http(String url, String method, JSONObject body)
        throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream upload = connection.getOutputStream()) { upload.write(data); }
            }
            int status = connection.getResponseCode();
            long retryAfter = 0;
            try {
                // A missing header becomes the text "null" and fails to parse, as does a date
                // form, so retryAfter stays 0.
                retryAfter = Long.parseLong(String.valueOf(connection.getHeaderField("Retry-After")));
            } catch (NumberFormatException ignored) {}
            JSONObject reply = new JSONObject();
            // Statuses of 400 and above read the error stream, which may be null.
            try (InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                if (stream != null) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] chunk = new byte[1024];
                    int read;
                    while ((read = stream.read(chunk)) != -1) {
                        // The body is capped at 16384 bytes. For example, 16000 bytes buffered
                        // plus a 1024-byte read aborts with IOException.
                        if (output.size() + read > 16_384) throw new IOException("Response too large");
                        output.write(chunk, 0, read);
                    }
                    if (output.size() > 0) reply = new JSONObject(output.toString("UTF-8"));
                }
            }
            return new GoogleIntegrityFlow.Reply(status, reply, retryAfter);
        } finally {
            connection.disconnect();
        }
    }
}
