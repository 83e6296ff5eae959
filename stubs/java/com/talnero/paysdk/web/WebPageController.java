// Stand-in for the pay SDK's page controller. The page calls invokeNative through the "SPBridge"
// JavaScript interface with {"method": ..., "args": {...}}: getParams, addEventListener {event,
// callback}, setExitDialog {url, content, buttons, exitType}, close. Events (back, pause, resume,
// activity results, keyboard, ...) go to the JavaScript function the page registered for them.
package com.talnero.paysdk.web;

import android.content.Intent;
import android.webkit.WebView;

import com.talnero.common.utils.algo.HashUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebPageController {
    private WebPageHost host;
    private final Map<String, String> listeners = new HashMap<>();

    public void bindHost(WebPageHost host) {
        this.host = host;
    }

    public String invokeNative(String params) throws JSONException {
        JSONObject call = new JSONObject(params);
        JSONObject args = call.has("args") ? call.getJSONObject("args") : new JSONObject();
        switch (call.getString("method")) {
            case "getParams":
                return String.valueOf(host.getParam("params"));
            case "addEventListener":
                synchronized (listeners) {
                    listeners.put(args.getString("event"), args.getString("callback"));
                }
                break;
            case "setExitDialog":
                ExitDialogCache.getInstance().put(HashUtils.hash(args.getString("url")), args);
                break;
            case "close":
                host.getHostActivity().runOnUiThread(host::closePage);
                break;
        }
        return "";
    }

    public boolean dispatchEvent(String action, String extra) {
        String function;
        synchronized (listeners) {
            function = listeners.get(action);
        }
        if (function == null) return false;
        host.callJsFunction(function, extra);
        return true;
    }

    public boolean onBackPressed() {
        return dispatchEvent("onBackPressed", "");
    }

    public void onPause() {
        dispatchEvent("onPause", "");
    }

    public void onResume() {
        dispatchEvent("onResume", "");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        dispatchEvent("onActivityResult", "{\"requestCode\":" + requestCode + ",\"resultCode\":" + resultCode + "}");
    }

    public void applyWebViewConfig(JSONObject json, WebView webView) {
        if (json.has("textZoom")) webView.getSettings().setTextZoom(json.optInt("textZoom"));
        if (json.has("cacheMode")) webView.getSettings().setCacheMode(json.optInt("cacheMode"));
    }

    public void flush() {
        synchronized (listeners) {
            listeners.clear();
        }
    }
}
