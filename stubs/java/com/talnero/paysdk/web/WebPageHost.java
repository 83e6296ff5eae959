// Stand-in for the pay SDK's web page host: what the page controller and web clients ask of the screen.
package com.talnero.paysdk.web;

import android.app.Activity;

import org.json.JSONObject;

public interface WebPageHost {
    void updateProgress(int progress);

    void updateProgressVisibility(int visibility);

    void closePage();

    void callJsFunction(String functionName, String arg);

    Object getParam(String key);

    String getExtra();

    void putParam(String key, Object value);

    WebParam getWebParam();

    boolean isWebPage();

    Activity getHostActivity();

    void applyWebViewConfig(JSONObject json);

    void showToast(String extra);

    int getManagerKey();

    void finishWithPendingResult();

    void onPageLoaded();

    boolean goBackInWebView();

    boolean dispatchEvent(String action, String extra);

    int getKeyboardHeight();

    void onTitleReceived(String title);
}
