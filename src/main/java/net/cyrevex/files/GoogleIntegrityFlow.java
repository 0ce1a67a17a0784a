/*
 * Runs one attestation round: it fetches a challenge, asks for a token bound to the challenge
 * hash, posts the token or the reason it failed, and returns a stage label with a wait before the
 * next round. Network and token access come in through Transport and Tokens, and the flow keeps no
 * state between calls. The stage variable tracks progress, so an unexpected exception reports e.g.
 * "google-unavailable". A recorded attestation waits 24 hours, and every failure waits between 6
 * and 24 hours.
 */
package net.cyrevex.files;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

final class GoogleIntegrityFlow {
  static final long HOUR = 60L * 60L * 1000L;

  interface Tokens { String request(long projectNumber, String requestHash) throws Exception; }

  interface Transport {
    Reply send(String method, String path, JSONObject body) throws Exception;
  }

  static final class Reply {
    final int status; final JSONObject body; final long retrySeconds;
    Reply(int status, JSONObject body, long retrySeconds) {
      this.status = status; this.body = body; this.retrySeconds = retrySeconds;
    }
  }

  static final class Outcome {
    final String stage; final long waitMs;
    Outcome(String stage, long waitMs) { this.stage = stage; this.waitMs = waitMs; }
  }

  static Outcome run(String device, Transport transport, Tokens tokens) {
    String stage = "nonce";
    try {
      // The device id must be exactly 32 lowercase hex characters.
      if (device == null || !device.matches("[0-9a-f]{32}"))
        return new Outcome("invalid-installation", 6L * HOUR);
      Reply nonceReply = transport.send("GET", "/nonce?device=" + device, null);
      if (nonceReply.status != 200) return new Outcome("nonce-http-" + nonceReply.status,
          Math.max(6L * HOUR, retry(nonceReply, 6L * HOUR)));
      JSONObject response = nonceReply.body;
      String nonce = response.getString("nonce");
      String requestHash = response.getString("requestHash");
      String cloud = response.getString("cloudProjectNumber");
      // The challenge is accepted only if the nonce is at most 400 characters and the project
      // number is 1–18 digits without a leading zero, so it fits a long. requestHash must also
      // equal the SHA-256 hex of the nonce.
      if (nonce.length() > 400 || !cloud.matches("[1-9][0-9]{0,17}")
          || !sha(nonce).equals(requestHash)) return new Outcome("invalid-challenge", 6L * HOUR);
      JSONObject evidence = new JSONObject().put("device", device).put("nonce", nonce);
      stage = "google";
      String token;
      try {
        token = tokens.request(Long.parseLong(cloud), requestHash);
        // A null, empty or over-12000-character token is treated like a token failure and reported
        // through the catch below.
        if (token == null || token.isEmpty() || token.length() > 12000) throw new IllegalStateException();
      } catch (Exception googleFailure) {
        // A TokenFailure reports its code, e.g. code 7 becomes "google-code-7"; any other
        // exception gets a generic label.
        evidence.put("clientError", googleFailure instanceof TokenFailure
            ? "google-code-" + ((TokenFailure) googleFailure).code : "google-token-unavailable");
        Reply attestReply = transport.send("POST", "/attest", evidence);
        return new Outcome("google-unavailable-http-" + attestReply.status,
            Math.max(6L * HOUR, retry(attestReply, 6L * HOUR)));
      }
      evidence.put("token", token);
      stage = "attest";
      Reply attestReply = transport.send("POST", "/attest", evidence);
      // Only 202 with ok true counts as recorded; even a 200 takes the failure path.
      boolean recorded = attestReply.status == 202 && attestReply.body.optBoolean("ok", false);
      return new Outcome(recorded ? "recorded" : "attest-http-" + attestReply.status,
          recorded ? 24L * HOUR : Math.max(6L * HOUR, retry(attestReply, 6L * HOUR)));
    } catch (Exception exception) {
      return new Outcome(stage + "-unavailable", 6L * HOUR);
    }
  }

  /**
   * The transport's retry seconds are used first, then a "retry" body field. The result is clamped
   * to one minute through 24 hours, e.g. 30 s gives 60000 ms and 100000 s gives 86400000 ms; a
   * non-positive value gives the fallback.
   */
  static long retry(Reply reply, long fallback) {
    long seconds = reply.retrySeconds;
    if (seconds <= 0L) {
      seconds = reply.body.optLong("retry", 0L);
    }
    return seconds > 0L
        ? Math.max(60_000L, Math.min(24L * HOUR, seconds * 1_000L))
        : fallback;
  }

  /**
   * Produces the 64-character lowercase hex SHA-256 of the UTF-8 bytes.
   */
  static String sha(String value) throws Exception {
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
    StringBuilder out = new StringBuilder();
    for (byte b : digest) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
    return out.toString();
  }

  /**
   * Lets a Tokens implementation pass a numeric failure code up for reporting.
   */
  static final class TokenFailure extends Exception {
    final int code; TokenFailure(int code) { this.code = code; }
  }
}
