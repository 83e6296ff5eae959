// Stand-in for the pay SDK's web view client: shows progress while a page loads, tells the host
// when it has loaded, and gives the web view's current URL.
package com.talnero.paysdk.web;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SPWebViewClient extends WebViewClient {
    private final WebPageHost host;
    private final WebView webView;

    public SPWebViewClient(WebPageHost host, WebView webView) {
        this.host = host;
        this.webView = webView;
    }

    public String getCurrentUrl() {
        return webView.getUrl();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        host.updateProgressVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        host.updateProgressVisibility(View.GONE);
        host.onPageLoaded();
    }
}
