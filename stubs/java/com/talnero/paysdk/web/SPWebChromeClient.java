// Stand-in for the pay SDK's chrome client: progress and page title go to the host.
package com.talnero.paysdk.web;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class SPWebChromeClient extends WebChromeClient {
    private final WebPageHost host;

    public SPWebChromeClient(WebPageHost host) {
        this.host = host;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        host.updateProgress(newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        host.onTitleReceived(title);
    }
}
