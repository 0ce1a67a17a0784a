// Stand-in for Capacitor's Bridge (the host that loads this plug-in): an Activity, its WebView,
// the app URL and the WebView client, plus the host's part of registering and destroying plug-ins.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class Bridge {
    private final Activity activity;
    private final WebView webView;
    private final String appUrl;
    private final List<Plugin> plugins = new ArrayList<>();
    private BridgeWebViewClient webViewClient;

    public Bridge(Activity activity, WebView webView, String appUrl) {
        this.activity = activity;
        this.webView = webView;
        this.appUrl = appUrl;
        setWebViewClient(new BridgeWebViewClient(this));
    }

    public Activity getActivity() { return activity; }

    public Context getContext() { return activity; }

    public WebView getWebView() { return webView; }

    public String getAppUrl() { return appUrl; }

    public BridgeWebViewClient getWebViewClient() { return webViewClient; }

    public void setWebViewClient(BridgeWebViewClient client) {
        webViewClient = client;
        webView.setWebViewClient(client);
    }

    /** The host registers a plug-in: it gets this bridge, then loads. */
    public void registerPlugin(Plugin plugin) {
        plugin.setBridge(this);
        plugins.add(plugin);
        plugin.load();
    }

    /** The host is destroyed: every plug-in is told. */
    public void onDestroy() {
        for (Plugin plugin : plugins) plugin.handleOnDestroy();
        plugins.clear();
    }
}
