/*
 * Loads a list of cashier web pages one after another in a hidden WebView inside a foreground
 * service, and sends analytics events about the run. The static preload entry point takes the URL
 * string from the config cache or from defaults and starts the service with it. onStartCommand
 * parses that string into a PreloadUrlList and loads the first entry. WebViewClient callbacks and
 * a Handler drive progress: a clean finish marks the entry successful and moves on, while an error
 * or a three-minute timeout marks it failed and then either retries it or moves on. When no
 * entries remain, the end report is sent and the service stops itself.
 */
package com.talnero.paysdk.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnero.common.appertizers.Logger;
import com.talnero.common.lang.ObjectStore;
import com.talnero.paysdk.R;
import com.talnero.paysdk.preload.PreloadUrlList;
import com.talnero.paysdk.base.cache.ConfigCache;
import com.talnero.paysdk.base.config.SPBuildType;
import com.talnero.paysdk.base.config.SPConfigManager;
import com.talnero.paysdk.base.config.SPHostType;
import com.talnero.paysdk.base.stats.EventTracker;
import com.talnero.paysdk.web.SPWebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SPPreLoadWebService extends Service {
    private static String TAG = "SPPreLoadWebService";
    private WebView webView;
    private PreloadUrlList urlList;
    /**
     * Set by onReceivedError during the current load and cleared by loadPage before each loadUrl,
     * so onPageFinished can tell a clean finish from a finish after an error.
     */
    private boolean reloadNeeded = false;
    /**
     * Index into urlList of the page being loaded; read by the client callbacks and the handler,
     * and advanced only by loadNext.
     */
    private int currentIndex = 0;

    /**
     * Returns without doing anything for a null context or on API level 26 and above. Otherwise it
     * uses the cached URL string; when that is empty, it builds defaults from the production
     * cashier host and caches them if non-empty, so later calls reuse them. The string is reported
     * even when empty, but the service starts only for a non-empty one. Any exception is
     * swallowed.
     */
    public static void preload(Context context) {
        if (context == null) return;
        if (Build.VERSION.SDK_INT >= 26) return;

        try {
            String urls = (String) ConfigCache.getInstance().get("shareit_pay_preload_web_urls");
            if (TextUtils.isEmpty(urls)) {
                urls = PreloadUrlList.defaultUrls(SPConfigManager.getBaseHost(SPHostType.CashierUrl, SPBuildType.Prod));
                if (!TextUtils.isEmpty(urls)) {
                    ConfigCache.getInstance().put("shareit_pay_preload_web_urls", urls);
                }
            }
            reportUrls(context, urls);
            if (!TextUtils.isEmpty(urls)) {
                Intent intent = new Intent(context, SPPreLoadWebService.class);
                intent.putExtra("urls", urls);
                if (Build.VERSION.SDK_INT >= 26) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotice();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The value from the super call is returned on every path, including the early finish.
        int result = super.onStartCommand(intent, flags, startId);
        // A null intent carries no URL list, so the service reports the end and stops at once.
        if (intent == null) {
            finishPreload();
            return result;
        }

        String urls = intent.getStringExtra("urls");
        urlList = new PreloadUrlList(urls);
        Logger.d(TAG, "onStartCommand mUrlList=" + urlList.entries);
        // The start event is sent before validation, so a run with an empty or invalid list still
        // reports start and then end.
        reportStart();
        if (urlList != null && urlList.isValid() && urlList.entries != null && urlList.entries.size() > 0) {
            currentIndex = 0;
            loadPage(currentIndex);
        } else {
            finishPreload();
        }
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed and the field cleared, so a later loadPage would build a new
        // one.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds the WebView and its client only on first use, so retries and later entries reuse the
     * same view and callbacks. Each call counts one more load attempt on the entry, clears the
     * error flag and arms a timeout as message 1. If creating the view or loading throws, the run
     * ends at once.
     */
    private void loadPage(int index) {
        PreloadUrlList.PreloadEntry entry = urlList.getEntry(index);
        Logger.d(TAG, "startLoadUrl url=" + entry.url);
        try {
            if (webView == null) {
                webView = new SPWebView(this);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        Logger.d(TAG, "onPageStarted url=" + url);
                    }

                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                        return super.shouldInterceptRequest(view, request);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        Logger.d(TAG, "onPageFinished url=" + url);
                        // The page finished in time, so the pending timeout is cancelled;
                        // otherwise it would fire later and retry or skip an entry that had
                        // already completed.
                        handler.removeMessages(1);
                        // An error seen during this load is passed to the handler as message 2
                        // rather than counting the page as loaded.
                        if (reloadNeeded) {
                            handler.sendEmptyMessage(2);
                        } else {
                            PreloadUrlList.PreloadEntry entry = urlList.getEntry(currentIndex);
                            if (entry != null) {
                                entry.success = true;
                            }
                            loadNext();
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        super.onReceivedError(view, request, error);
                        // Only records the error; the decision to retry waits until onPageFinished
                        // reports the end of the load.
                        reloadNeeded = true;
                    }
                });
            }
            entry.loadCount++;
            reloadNeeded = false;
            webView.loadUrl(entry.url);
            // 3 * 60 * 1000 gives 180000 ms, a three-minute limit per attempt.
            handler.sendEmptyMessageDelayed(1, 3 * 60 * 1000);
        } catch (Throwable e) {
            Logger.e(TAG, "preload webview error " + e);
            finishPreload();
        }
    }

    // what == 1: load timed out, what == 2: page finished after a load error
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Both cases mark the current entry failed; entry.shouldRetry decides whether the same
            // index is loaded again, and otherwise the run moves on. Returning false lets the
            // Handler's own handleMessage run as well.
            switch (msg.what) {
                case 1:
                // fall through
                case 2:
                    PreloadUrlList.PreloadEntry entry = urlList.getEntry(currentIndex);
                    Logger.d(TAG, "need reload code=" + msg.what + " url="
                            + (entry != null ? entry.url : ""));
                    if (entry != null) entry.success = false;
                    if (entry != null && entry.shouldRetry()) {
                        loadPage(currentIndex);
                    } else {
                        loadNext();
                    }
                    break;
            }
            return false;
        }
    });

    /**
     * Advances the shared index; when getEntry yields null for the new index, no pages remain and
     * the run finishes.
     */
    private void loadNext() {
        currentIndex++;
        PreloadUrlList.PreloadEntry entry = urlList.getEntry(currentIndex);
        if (entry != null) {
            loadPage(currentIndex);
        } else {
            finishPreload();
        }
    }

    /**
     * The end report is sent before stopSelf so it records each entry's final success flag.
     */
    private void finishPreload() {
        reportEnd();
        stopSelf();
    }

    private static void reportUrls(Context context, String urls) {
        Map<String, String> extras = new HashMap<>();
        extras.put("urls", urls);
        EventTracker.getInstance().trackEvent(context, "VE_Stub", "/Cashier/preload/0", extras);
    }

    private void reportStart() {
        Map<String, String> extras = new HashMap<>();
        if (urlList != null && urlList.entries != null && urlList.entries.size() != 0) {
            extras.put("urls", urlList.joinUrls());
        } else {
            extras.put("urls", "empty");
        }
        EventTracker.getInstance().trackEvent(this, "VE_Stub", "/Cashier/preload/start", extras);
    }

    private void reportEnd() {
        // With two entries a and b where only a loaded cleanly, the extra is
        // {"preloadUrls":[{"url":"a","isSuccess":true},{"url":"b","isSuccess":false}]}. An empty
        // list gives "empty", and a JSON failure gives the exception message instead.
        Map extras = new HashMap<>();
        if (urlList != null && urlList.entries != null && urlList.entries.size() != 0) {
            try {
                JSONObject jsonObject = new JSONObject();
                JSONArray urlArray = new JSONArray();
                for (int i = 0; i < urlList.entries.size(); i++) {
                    JSONObject jo = new JSONObject();
                    jo.put("url", urlList.entries.get(i).url);
                    jo.put("isSuccess", urlList.entries.get(i).success);
                    urlArray.put(jo);
                }
                jsonObject.put("preloadUrls", urlArray);
                extras.put("urls", jsonObject.toString());
            } catch (Exception e) {
                e.printStackTrace();
                extras.put("urls", "exception: " + e.getMessage());
            }
        } else {
            extras.put("urls", "empty");
        }
        EventTracker.getInstance().trackEvent(this, "VE_Stub", "/Cashier/preload/end", extras);
    }

    private void startForegroundNotice() {
        try {
            // From API 26 a notification channel is required, so one is created and the
            // notification is built on it; older levels use a bare Notification. If the stored
            // context is missing, no foreground notice is posted, and any failure is only printed.
            if (Build.VERSION.SDK_INT >= 26) {
                if (ObjectStore.getContext() == null) {
                    return;
                }
                NotificationManager notificationManager = (NotificationManager) ObjectStore.getContext().getSystemService(NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(new NotificationChannel("com_talnero_paysdk_preload",
                        "SHAREit PaySDK", NotificationManager.IMPORTANCE_DEFAULT));
                Notification.Builder builder = new Notification.Builder(getApplicationContext(), "com_talnero_paysdk_preload");
                builder.setSmallIcon(R.drawable.sp_common_one_pixel);
                startForeground(3856, builder.build());
            } else {
                startForeground(3856, new Notification());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
