/*
 * Asks a server whether this install may proceed by posting the device id, a rooted flag and
 * optional evidence, then checks the JSON verdict before returning it. The endpoint comes from the
 * integrity report URL, so IntegrityReport.start must first yield a configured HTTPS URL. The SFO
 * evidence helpers add fields to the request body and report whether they did. If they did, the
 * matching requireAcknowledgement calls then check the server's reply for them. Any failure
 * reaches the caller as an exception.
 */
package net.cyrevex.files;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class AppAccessCheck {
    private AppAccessCheck() {}

    static JSONObject check(Context context) throws Exception {
        GameFiles files = GameFiles.get(context);
        IntegrityReport report = IntegrityReport.start(context, files);
        // Missing or non-HTTPS URLs, and URLs not ending in /integrity, are rejected, because the
        // substring below assumes that suffix.
        if (report.url == null || !report.url.startsWith("https://") || !report.url.endsWith("/integrity")) {
            throw new IllegalStateException("App access endpoint is not configured.");
        }
        String url = report.url.substring(0, report.url.length() - "integrity".length()) + "access";
        JSONObject body = new JSONObject();
        body.put("device", report.device);
        body.put("rooted", DeviceChecks.run(context).rooted);
        boolean sfoAccess = SfoAccessEvidence.attach(report.url, body, path -> new File(path).exists());
        boolean sfoSigner = false;
        // Signer evidence is added only under one specific package name; the long version code is
        // read from API 28 (P) on, and the older int field below that.
        if ("net.cyrevex.sacredforge".equals(context.getPackageName())) {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            long version = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode() : info.versionCode;
            sfoSigner = SfoSignerEvidence.attach(report.url, body, DeviceChecks.signerSha256(context), version);
        }
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        // Redirects are not followed, so a 3xx reply lands in the non-200 error below.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        connection.setDoOutput(true);
        // Fixed-length mode sends exactly the UTF-8 byte count of the body rather than chunking
        // it.
        connection.setFixedLengthStreamingMode(payload.length);
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }
            int status = connection.getResponseCode();
            if (status != 200) {
                throw new IllegalStateException("App access check returned HTTP " + status);
            }
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // The body is capped at 4096 bytes, and a read that would pass the cap aborts
                    // instead of buffering more.
                    if (response.size() + count > 4096) {
                        throw new IllegalStateException("App access response is too large.");
                    }
                    response.write(buffer, 0, count);
                }
            }
            JSONObject result = new JSONObject(new String(response.toByteArray(), StandardCharsets.UTF_8));
            // The verdict needs policyVersion 1 and a real boolean blocked; a string "false" fails
            // the instanceof test.
            if (result.optInt("policyVersion", 0) != 1 || !(result.opt("blocked") instanceof Boolean)) {
                throw new IllegalStateException("Invalid app access response.");
            }
            SfoAccessEvidence.requireAcknowledgement(sfoAccess, result);
            SfoSignerEvidence.requireAcknowledgement(sfoSigner, result);
            return result;
        } finally {
            connection.disconnect();
        }
    }
}
