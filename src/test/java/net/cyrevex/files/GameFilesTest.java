/*
 * Runs the plug-in through TestHost against a StandInServer serving a temporary site directory,
 * created fresh before each test and stopped after it. The tests check three things: a bad
 * manifest leaves no release and reports an error; a stored file is served only while it still
 * matches the file list, and the server is asked otherwise; and the signing certificate's hash is
 * sent with the access check.
 */
package net.cyrevex.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** Manifest checks, verification before serving, and the signer the checks send. */
@RunWith(RobolectricTestRunner.class)
public class GameFilesTest {
    File root;
    StandInServer server;

    @Before
    public void start() throws Exception {
        root = Files.createTempDirectory("site").toFile();
        server = StandInServer.start(root);
    }

    @After
    public void stop() { server.stop(); }

    String errorFor(Site site) throws Exception {
        // Writes the manifest as it stands now, so a test can edit it and call again; the host
        // must then settle with no release.
        site.put(Site.ORIGIN, "wan-gamefiles/manifest.json", site.manifest.toString().getBytes(StandardCharsets.UTF_8));
        TestHost host = new TestHost(Activity.class);
        host.configure(true);
        JSONObject state = host.idle();
        assertEquals(JSONObject.NULL, state.get("release"));
        return state.getString("error");
    }

    @Test
    public void anUnknownFormatOrAGrfNameThatIsAPathRejectsTheManifest() throws Exception {
        Site site = TestHost.site(root, "sacredforge").write();
        site.manifest.put("format", 3);
        assertEquals("manifest format 3 is not known to this app", errorFor(site));
        site.manifest.put("format", 2);
        // The first full GRF gets a name containing a parent-directory step.
        site.manifest.getJSONObject("full").getJSONArray("grfs").getJSONObject(0).put("name", "../data.grf");
        assertEquals("a GRF name this app will not use: ../data.grf", errorFor(site));
    }

    @Test
    public void storedFilesAreServedOnlyWhileTheyMatchTheList() throws Exception {
        TestHost.site(root, "sacredforge").write();
        TestHost host = new TestHost(Activity.class);
        host.configure(false);
        host.idle();
        host.files().choose("starter", false);
        host.idle();
        // Stored files sit two levels below this directory; the loops flip the lowest bit of each
        // file's first byte, so no stored copy matches its hash.
        File dir = new File(host.activity.getFilesDir(), "wanfiles/play.game.example/f");
        String hero = TestHost.read(new File(root, Site.ORIGIN + "/data/sprite/hero.txt"));
        for (File sub : dir.listFiles()) for (File file : sub.listFiles()) {
            byte[] bytes = Files.readAllBytes(file.toPath());
            bytes[0] ^= 1;
            Files.write(file.toPath(), bytes);
        }
        // Comparing request counts shows the corrupted copy was not served: exactly one request
        // reached the server and the original text came back.
        int asked = server.seen.size();
        assertEquals("200 " + hero, host.get("data/sprite/hero.txt"));
        assertEquals(1, server.seen.size() - asked);
        // The mismatch shows up in the integrity counters.
        JSONObject integrity = host.idle().getJSONObject("integrity");
        assertEquals(1, integrity.getInt("hashMismatch"));
        // With the stored files deleted, the file is still served, and missingFile counts the
        // absence.
        for (File sub : dir.listFiles()) for (File file : sub.listFiles()) file.delete();
        assertEquals("200 <clientinfo>sacredforge</clientinfo>", host.get("data/clientinfo.xml"));
        assertEquals(1, host.idle().getJSONObject("integrity").getInt("missingFile"));
    }

    @Test
    public void theSignersSha256GoesWithTheAccessCheck() throws Exception {
        TestHost.site(root, "sacredforge").write();
        TestHost host = new TestHost(Activity.class);
        // With no signing info set yet, the result is null.
        assertNull(DeviceChecks.signerSha256(host.activity));
        byte[] certificate = "certificate".getBytes(StandardCharsets.UTF_8);
        // Sets signingInfo with one certificate on the package info the package manager returns.
        PackageInfo info = shadowOf(host.activity.getPackageManager()).getInternalMutablePackageInfo(host.activity.getPackageName());
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[]{new Signature(certificate)});
        String sha = GameFiles.hex(GrfIndex.sha256(certificate));
        assertEquals(sha, DeviceChecks.signerSha256(host.activity));
        // After an access check, the last request the server saw carries the hash in its JSON
        // body, which starts at the first {.
        JobsTest.access(host);
        String sent = server.seen.get(server.seen.size() - 1);
        assertEquals(sha, new JSONObject(sent.substring(sent.indexOf('{'))).getString("signerSha256"));
    }
}
