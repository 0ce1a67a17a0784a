/*
 * Checks the rules behind the access and signer evidence, session reply validation, the staged
 * attestation flow, the emulator probes, the MuMu component scan, the graphics page rule and the
 * required-file match, without a server. Each test supplies its own values and lambdas for file
 * lookups, HTTP calls and token requests, then asserts the exact payloads, stages, waits and
 * signal lists returned. throwsOn is the shared helper for rules that must reject with
 * IllegalStateException.
 */
package net.cyrevex.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the access check, the session, the attestation and the device probes rest on. */
@RunWith(RobolectricTestRunner.class)
public class EvidenceTest {
    /**
     * The one endpoint the evidence classes accept; the tests vary its port, host, query and
     * scheme to show each variant is refused.
     */
    static final String URL = "https://api.example/api/app/sacredforge/integrity";
    /**
     * 64 lowercase hex characters, the shape of a SHA-256 hex string.
     */
    static final String HEX = "ab".repeat(32);

    /**
     * Passes only if the check throws IllegalStateException; a normal return fails, and any other
     * exception propagates and fails the test too.
     */
    static void throwsOn(Runnable check) {
        try {
            check.run();
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void accessEvidenceOnlyForTheSacredForgeEndpointAndItsAcknowledgement() throws Exception {
        JSONObject payload = new JSONObject();
        // An explicit :443 counts as the same endpoint, and a lookup that finds only paths
        // containing 'nemu' is enough to report detection.
        assertTrue(SfoAccessEvidence.attach("https://api.example:443/api/app/sacredforge/integrity", payload,
                path -> path.contains("nemu")));
        // The whole payload is compared, so it must hold exactly these two keys.
        assertEquals("{\"mumuCheckVersion\":1,\"mumuDetected\":true}", payload.toString());
        for (String other : new String[]{"https://api.example:8443/api/app/sacredforge/integrity",
                "https://other.example/api/app/sacredforge/integrity", URL + "?x=1", "http://api.example/api/app/sacredforge/integrity"}) {
            JSONObject empty = new JSONObject();
            // A refused endpoint returns false and leaves the payload empty, even though every
            // path lookup would succeed.
            assertFalse(other, SfoAccessEvidence.attach(other, empty, path -> true));
            assertEquals(0, empty.length());
        }
        // When evidence was sent, the reply must echo mumuCheckVersion as the number 1; when none
        // was sent, an empty reply passes.
        SfoAccessEvidence.requireAcknowledgement(true, new JSONObject("{\"mumuCheckVersion\":1}"));
        SfoAccessEvidence.requireAcknowledgement(false, new JSONObject());
        JSONObject text = new JSONObject().put("mumuCheckVersion", "1");
        // The string '1' does not count as the acknowledgement.
        throwsOn(() -> SfoAccessEvidence.requireAcknowledgement(true, text));
        // The signer rule likewise rejects a reply without its acknowledgement when evidence was
        // sent.
        throwsOn(() -> SfoSignerEvidence.requireAcknowledgement(true, new JSONObject()));
    }

    @Test
    public void signerEvidenceChecksTheEndpointThenTheVersionAndSendsOnlyAWellFormedSigner() throws Exception {
        JSONObject payload = new JSONObject();
        // An uppercase hex string is not accepted as a signer, so signerSha256 is sent as JSON
        // null while versionCode 7 is still sent.
        assertTrue(SfoSignerEvidence.attach(URL, payload, HEX.toUpperCase(), 7));
        assertEquals(JSONObject.NULL, payload.get("signerSha256"));
        assertEquals(7, payload.getLong("versionCode"));
        // The same payload is reused, and a well-formed lowercase value replaces the earlier null.
        assertTrue(SfoSignerEvidence.attach(URL, payload, HEX, 7));
        assertEquals(HEX, payload.get("signerSha256"));
        // Another endpoint returns false even with version 0, while the right endpoint with
        // version 0 throws, which shows the endpoint is checked first.
        assertFalse(SfoSignerEvidence.attach("https://api.example/api/app/other/integrity", new JSONObject(), HEX, 0));
        try {
            SfoSignerEvidence.attach(URL, new JSONObject(), HEX, 0);
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    /**
     * A reply that validates; each bad case below changes one part of a fresh copy. active is a
     * separate copy of admission, so editing one leaves the other alone.
     */
    static JSONObject reply() throws Exception {
        JSONObject policy = new JSONObject("{\"blocked\":false,\"minimumVersion\":1,\"updateDeadline\":0}");
        return new JSONObject().put("sessionVersion", 1).put("serverTime", 5).put("ticket", "a_b-c." + "0f".repeat(32))
                .put("admission", policy).put("active", new JSONObject(policy.toString()));
    }

    @Test
    public void sessionRepliesAreValidatedWhole() throws Exception {
        SfoSessionProtocol.validate(reply());
        List<JSONObject> bad = new ArrayList<>();
        // The bad replies are a ticket with uppercase hex, a string serverTime, an unknown
        // sessionVersion, a missing active policy, and blocked given as a string.
        bad.add(reply().put("ticket", "a." + "0F".repeat(32)));
        bad.add(reply().put("serverTime", "5"));
        bad.add(reply().put("sessionVersion", 2));
        JSONObject noActive = reply();
        noActive.remove("active");
        bad.add(noActive);
        JSONObject stringBlocked = reply();
        stringBlocked.getJSONObject("admission").put("blocked", "false");
        bad.add(stringBlocked);
        // Any exception counts as rejection here, not only IllegalStateException.
        for (JSONObject one : bad) {
            try {
                SfoSessionProtocol.validate(one);
                fail(one.toString());
            } catch (Exception expected) {
            }
        }
    }

    /**
     * A 200 nonce reply carrying the nonce, its expected request hash and a project number.
     */
    static GoogleIntegrityFlow.Reply nonce(String nonce, String hash) throws Exception {
        return new GoogleIntegrityFlow.Reply(200, new JSONObject().put("nonce", nonce).put("requestHash", hash)
                .put("cloudProjectNumber", "123"), 0);
    }

    @Test
    public void attestationStagesAndWaits() throws Exception {
        // The device id is 32 lowercase hex characters; 'ABC' below stops at invalid-installation
        // even though both lambdas are null.
        String device = "0123456789abcdef0123456789abcdef", hash = GoogleIntegrityFlow.sha("n1");
        List<JSONObject> attested = new ArrayList<>();
        // The success path: a nonce call, then an attest call whose token is built from project
        // number and request hash and answered 202. It ends at recorded with a 24-hour wait.
        GoogleIntegrityFlow.Outcome ok = GoogleIntegrityFlow.run(device, (method, path, body) -> {
            if (path.startsWith("/nonce")) return nonce("n1", hash);
            attested.add(body);
            return new GoogleIntegrityFlow.Reply(202, new JSONObject().put("ok", true), 0);
        }, (project, requestHash) -> project + ":" + requestHash);
        assertEquals("recorded", ok.stage);
        assertEquals(24 * GoogleIntegrityFlow.HOUR, ok.waitMs);
        assertEquals("123:" + hash, attested.get(0).getString("token"));

        assertEquals("invalid-installation", GoogleIntegrityFlow.run("ABC", null, null).stage);
        // A request hash that differs from sha("n1") stops at invalid-challenge.
        assertEquals("invalid-challenge", GoogleIntegrityFlow.run(device, (m, p, b) -> nonce("n1", "00"), null).stage);
        GoogleIntegrityFlow.Outcome limited = GoogleIntegrityFlow.run(device,
                (m, p, b) -> new GoogleIntegrityFlow.Reply(429, new JSONObject(), 90_000), null);
        assertEquals("nonce-http-429", limited.stage);
        assertEquals(24 * GoogleIntegrityFlow.HOUR, limited.waitMs);
        GoogleIntegrityFlow.Outcome failed = GoogleIntegrityFlow.run(device, (method, path, body) -> {
            if (path.startsWith("/nonce")) return nonce("n1", hash);
            attested.add(body);
            return new GoogleIntegrityFlow.Reply(200, new JSONObject().put("ok", true), 0);
        }, (project, requestHash) -> { throw new GoogleIntegrityFlow.TokenFailure(7); });
        assertEquals("google-unavailable-http-200", failed.stage);
        assertEquals("google-code-7", attested.get(1).getString("clientError"));
        assertEquals(6 * GoogleIntegrityFlow.HOUR, failed.waitMs);
        // An attest answered 200 rather than 202 is reported as attest-http-200.
        assertEquals("attest-http-200", GoogleIntegrityFlow.run(device, (method, path, body) -> path.startsWith("/nonce")
                ? nonce("n1", hash) : new GoogleIntegrityFlow.Reply(200, new JSONObject().put("ok", true), 0), (p, h) -> "t").stage);
        // A 429 reply carrying retry 30, with attempt 1, gives 60 000 ms.
        assertEquals(60_000, GoogleIntegrityFlow.retry(new GoogleIntegrityFlow.Reply(429, new JSONObject().put("retry", 30), 0), 1));
    }

    @Test
    public void emulatorNamesStandAloneAndHintsAreOnlyPossible() {
        // A standalone name like nox_1 is enough for detection; it is the second value, which
        // DeviceChecks fills with Build.MODEL, and is reported as the model.
        EmulatorEvidence.Result named = EmulatorEvidence.evaluate(new String[]{"x", "nox_1"}, new String[]{"x86"});
        assertTrue(named.detected);
        assertEquals(Arrays.asList("emu:vendor:model=nox_1"), named.signals);
        // noxious holds the name only inside a longer word and is not counted; a generic build and
        // an x86 ABI are reported only as possible and do not set detected.
        EmulatorEvidence.Result hints = EmulatorEvidence.evaluate(new String[]{"noxious", "sdk_gphone64"}, new String[]{"arm64-v8a", "x86_64"});
        assertFalse(hints.detected);
        assertEquals(Arrays.asList("emu:possible:generic_build", "emu:possible:x86_abi"), hints.signals);
    }

    @Test
    public void mumuNeedsTwoComponentsAndRefusedLooksAreMisses() {
        // Every path except the one ending in nemuinput throws SecurityException, which the scan
        // counts as a miss; a single component is reported only as possible.
        MuMuComponents.Result one = MuMuComponents.scan(path -> {
            if (!path.endsWith("nemuinput")) throw new SecurityException();
            return true;
        });
        assertFalse(one.detected);
        assertEquals(Arrays.asList("emu:possible:mumu_components=1", "emu:component:/vendor/bin/nemuinput"), one.signals);
        // Two or more components found under /system/ count as detection, and the count signal
        // comes first.
        MuMuComponents.Result two = MuMuComponents.scan(path -> path.startsWith("/system/"));
        assertTrue(two.detected);
        assertEquals("emu:vendor:mumu_components=2", two.signals.get(0));
    }

    @Test
    public void graphicsPageTrustAndRequiredFileMatch() {
        // Scheme and host compare without regard to case and an explicit 443 is allowed; plain
        // http, other ports, user info, other hosts and unparseable text are refused.
        assertTrue(GraphicsCompatibility.trustedPage("HTTPS://Play.Game.Example:443/x"));
        for (String page : new String[]{"http://play.game.example/", "https://play.game.example:8443/",
                "https://u@play.game.example/", "https://game.example/", "::"})
            assertFalse(page, GraphicsCompatibility.trustedPage(page));
        // Another package name gives false.
        assertFalse(GraphicsCompatibility.enabled("net.cyrevex.other", "HUAWEI", "HBP-LX9", true));
        byte[] bytes = "file".getBytes();
        String sha = GameFiles.hex(GrfIndex.sha256(bytes));
        // The full hash matches in either case, but the length must equal the byte count and the
        // 16-character prefix must match too; changed content changes the hash and fails.
        assertTrue(RequiredFileCoverage.matches(bytes, 4, sha.toUpperCase(), sha.substring(0, 16)));
        assertFalse(RequiredFileCoverage.matches(bytes, 5, sha, sha.substring(0, 16)));
        assertFalse(RequiredFileCoverage.matches(bytes, 4, sha, "0" + sha.substring(1, 16)));
        assertFalse(RequiredFileCoverage.matches("fil3".getBytes(), 4, sha, sha.substring(0, 16)));
    }
}
