// Stand-in for Capacitor's BridgeWebViewClient: the host's WebView client, with the plain
// WebViewClient behaviour (nothing intercepted, nothing overridden).
package com.getcapacitor;

import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {
    public BridgeWebViewClient(Bridge bridge) {}
}
