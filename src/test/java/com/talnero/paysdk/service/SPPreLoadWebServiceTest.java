/*
 * Drives SPPreLoadWebService through Robolectric. The service gets a JSON array of url entries,
 * each with an optional retry count, in the "urls" extra, and loads them one at a time in its
 * WebView. Tests take the private webView field by reflection and call its WebViewClient callbacks
 * by hand to finish or fail each page. They then read ShadowLog to check the order of loads and
 * the start and end events logged under the EventTracker tag.
 */
package com.talnero.paysdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnero.common.appertizers.Logger;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SPPreLoadWebServiceTest {
    private static final String A = "http://127.0.0.1/a", B = "http://127.0.0.1/b";
    private SPPreLoadWebService service;
    private WebView webView;
    private WebViewClient client;

    /**
     * DEBUG lets the service's startLoadUrl lines reach ShadowLog; only A carries a retry count.
     */
    private void start(int retryA) {
        Logger.setCurrentLevel(Log.DEBUG);
        String urls = "[{\"url\":\"" + A + "\",\"retry\":" + retryA + "},{\"url\":\"" + B + "\"}]";
        // The intent is delivered before get returns, so A is already loading when start ends.
        service = Robolectric.buildService(SPPreLoadWebService.class,
                new Intent().putExtra("urls", urls)).create().startCommand(0, 1).get();
        webView = ReflectionHelpers.getField(service, "webView");
        client = shadowOf(webView).getWebViewClient();
    }

    /**
     * The proxy request answers false to every boolean method and null to the rest. The error is
     * followed by onPageFinished for the current url, and idling the main looper runs whatever the
     * service posted in reply.
     */
    private void fail() {
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> m.getReturnType() == boolean.class ? false : null);
        client.onReceivedError(webView, request, null);
        client.onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> logs(String tag, String prefix) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(prefix)) found.add(item.msg);
        }
        return found;
    }

    private void assertEnd(boolean successA, boolean successB) {
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("VE_Stub /Cashier/preload/end {urls={\"preloadUrls\":[{\"url\":\"" + A.replace("/", "\\/")
                + "\",\"isSuccess\":" + successA + "},{\"url\":\"" + B.replace("/", "\\/") + "\",\"isSuccess\":" + successB + "}]}}",
                logs("EventTracker", "VE_Stub /Cashier/preload/end").get(0));
    }

    @Test
    public void loadsEachUrlInTurnAndReportsStartAndEnd() {
        // With retry 0, each onPageFinished moves on to the next url, and after B the service
        // stops itself.
        start(0);
        assertEquals("VE_Stub /Cashier/preload/start {urls=" + A + "," + B + "}",
                logs("EventTracker", "VE_Stub /Cashier/preload/start").get(0));
        assertEquals(A, shadowOf(webView).getLastLoadedUrl());
        client.onPageFinished(webView, A);
        assertEquals(B, shadowOf(webView).getLastLoadedUrl());
        client.onPageFinished(webView, B);
        assertEnd(true, true);
    }

    @Test
    public void retriesAFailedOrTimedOutPageWhileItsEntryAllows() {
        // With retry 1, A is loaded twice, at start and after its timeout. The later failure finds
        // no retry left, so A ends with isSuccess false and B with true.
        start(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3)); // A times out: its one retry
        fail(); // A fails again: no retry left, B is next
        client.onPageFinished(webView, B);
        // Three startLoadUrl lines, in order, prove the retry came before B.
        assertEquals(List.of("startLoadUrl url=" + A, "startLoadUrl url=" + A, "startLoadUrl url=" + B),
                logs("SPPreLoadWebService", "startLoadUrl"));
        assertEnd(false, true);
    }
}
