/*
 * A Capacitor plugin. On load it installs the files WebView client, reusing one that is already
 * installed, and exposes a WanFiles JavaScript object. For one package name it also adds an
 * SfoSession object and tags the user agent, and then it starts integrity reporting. checkAccess
 * runs an access check on a separate thread and resolves with its fields.
 */
package net.cyrevex.files;

import android.os.Build;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

@CapacitorPlugin(name = "WanMobileFiles")
public class WanFilesPlugin extends Plugin {
    /**
     * Set only for the matching package; disposed and cleared when the plugin is destroyed.
     */
    private SfoSessionBridge sfoSessions;

    @Override
    protected void handleOnDestroy() {
        if (sfoSessions != null) { sfoSessions.dispose(); sfoSessions = null; }
        super.handleOnDestroy();
    }

    @PluginMethod
    public void checkAccess(PluginCall call) {
        // A named background thread keeps the check off the thread that invoked the plugin method.
        new Thread(() -> {
            try {
                JSONObject result = AppAccessCheck.check(getContext());
                JSObject out = new JSObject();
                out.put("policyVersion", result.getInt("policyVersion"));
                out.put("blocked", result.getBoolean("blocked"));
                // A missing policyVersion or blocked field throws and the call is rejected; opt
                // leaves reason null when it is absent.
                out.put("reason", result.opt("reason"));
                call.resolve(out);
            } catch (Exception failure) {
                call.reject("Could not verify app access. Check your connection and try again.");
            }
        }, "wan-app-access").start();
    }

    @Override
    public void load() {
        GameFiles files = GameFiles.get(getContext());
        Bridge bridge = getBridge();
        GraphicsCompatibility compatibility;
        BridgeWebViewClient current = bridge.getWebViewClient();
        // Reusing the existing client avoids wrapping it twice and gives FilesBridge the same
        // compatibility object.
        if (current instanceof FilesWebViewClient) {
            compatibility = ((FilesWebViewClient) current).graphicsCompatibility();
        } else {
            compatibility = new GraphicsCompatibility(
                    getContext().getPackageName(), Build.MANUFACTURER, Build.MODEL);
            bridge.setWebViewClient(
                    new FilesWebViewClient(bridge, current, files, compatibility));
        }
        bridge.getWebView().addJavascriptInterface(
                new FilesBridge(files, compatibility), "WanFiles");
        if ("net.cyrevex.sacredforge".equals(getContext().getPackageName())) {
            sfoSessions = new SfoSessionBridge(bridge);
            bridge.getWebView().addJavascriptInterface(sfoSessions, "SfoSession");
            String agent = bridge.getWebView().getSettings().getUserAgentString();
            // Without this test, another load on the same WebView would append the tag again.
            if (!agent.contains("SFOOfficial/"))
                bridge.getWebView().getSettings().setUserAgentString(agent + " SFOOfficial/1");
        }
        IntegrityReport.start(getContext(), files);
    }
}
