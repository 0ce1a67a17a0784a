/*
 * Wraps an existing Capacitor BridgeWebViewClient, letting GameFiles answer resource requests
 * first and recording each new page URL. Every other callback is forwarded unchanged to the
 * wrapped client, which keeps the default bridge behaviour.
 */
package net.cyrevex.files;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

public class FilesWebViewClient extends BridgeWebViewClient {
    private final BridgeWebViewClient before;
    private final GameFiles files;
    private final GraphicsCompatibility graphics;

    public FilesWebViewClient(Bridge bridge, BridgeWebViewClient before, GameFiles files) {
        this(bridge, before, files, null);
    }

    public FilesWebViewClient(Bridge bridge, BridgeWebViewClient before, GameFiles files,
            GraphicsCompatibility graphics) {
        super(bridge);
        this.before = before;
        this.files = files;
        this.graphics = graphics;
    }

    /**
     * Returns the same instance that receives page URLs here, or null when none was given.
     */
    GraphicsCompatibility graphicsCompatibility() {
        return graphics;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        try {
            // GameFiles gets the first chance. A null result, or a RuntimeException it throws,
            // falls through to the wrapped client, so a failure serving local files does not stop
            // the request.
            WebResourceResponse served = files.intercept(request);
            if (served != null) return served;
        } catch (RuntimeException ignored) {}
        return before.shouldInterceptRequest(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return before.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The URL is recorded before forwarding, on every navigation, so moving to a non-matching
        // page switches compatibility back off.
        if (graphics != null) graphics.setPageUrl(url);
        files.setPageUrl(url);
        before.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        before.onPageFinished(view, url);
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        before.onPageCommitVisible(view, url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        before.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        before.onReceivedHttpError(view, request, response);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        before.onReceivedSslError(view, handler, error);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        return before.onRenderProcessGone(view, detail);
    }
}
