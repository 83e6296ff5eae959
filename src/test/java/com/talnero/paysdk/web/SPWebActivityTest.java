/*
 * Checks SPWebActivity, the cashier screen that SPPayService starts from a merchant activity. Each
 * test calls startPayActivity or startPayActivityByUrl on a new service and takes the intent the
 * merchant activity started. It builds the activity from that intent, so the activity reads the
 * same extras as in a real launch. Results come back through the callback, which appends to
 * results, letting tests check which code was reported and how many times.
 */
package com.talnero.paysdk.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.util.Base64;
import android.view.View;

import com.talnero.paysdk.R;
import com.talnero.paysdk.pay.entry.SPMerchantParam;
import com.talnero.paysdk.pay.entry.SPPayService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SPWebActivityTest {
    /**
     * Shared by every open() within a test, so results from several activities collect here in
     * order.
     */
    private final List<String> results = new ArrayList<>();
    private Activity merchant;
    private SPMerchantParam param;

    @Before
    public void setUp() {
        SPPayService.init(RuntimeEnvironment.getApplication());
        merchant = Robolectric.buildActivity(Activity.class).setup().get();
        // The extra "x" comes back as the signature argument of the purchase callback.
        param = new SPMerchantParam.Builder().setMerchantId("m1").setOrderId("o1").setAmount("10.5")
                .setCurrency("INR").setSubject("s").setCustId("c1").setToken("t1").setCountryCode("IN").setExtra("x").build();
    }

    /** Starts the pay service and opens the cashier screen from the intent it started. */
    private SPWebActivity open(String url) {
        SPPayService service = new SPPayService();
        // A null url takes the purchase path; any other url, even an empty one, opens the cashier
        // at that url. The two callbacks record different text: the purchase one records all four
        // arguments, the url one only code and order id.
        if (url == null) {
            service.startPayActivity(merchant, param, (code, orderId, message, signature) ->
                    results.add(code + " " + orderId + " " + message + " " + signature));
        } else {
            service.startPayActivityByUrl(merchant, url, param, (code, orderId, message, signature) ->
                    results.add(code + " " + orderId));
        }
        // This removes the intent from the merchant's queue, so each open() builds from the intent
        // its own start call made.
        Intent intent = shadowOf(merchant).getNextStartedActivity();
        return Robolectric.buildActivity(SPWebActivity.class, intent).setup().get();
    }

    @Test
    public void purchaseOpensCashierAndBackCancels() throws Exception {
        SPWebActivity activity = open(null);
        WebParam webParam = activity.getWebParam();
        // With no url given, the cashier opens at this fixed page, and the WebView loads that same
        // url.
        assertEquals("https://cashier.vendor.example/index.html#/", webParam.getUrl());
        assertEquals(webParam.getUrl(), shadowOf((android.webkit.WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        // The params value is Base64 text of a JSON object with the order fields; the amount is
        // sent as totalAmount.
        JSONObject sent = new JSONObject(new String(Base64.decode((String) webParam.getValue("params"), 0)));
        assertEquals("o1", sent.getString("orderId"));
        assertEquals("10.5", sent.getString("totalAmount"));
        assertEquals("o1", activity.getMerchantParam().getOrderId());
        // With no style query, the title bar starts hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.title_bar).getVisibility());

        // The first back press cancels: the activity finishes and reports code 10009 with the
        // order id, the message and the extra as signature.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals("[10009 o1 Payment cancelled x]", results.toString());
        // A second back press adds nothing, because the result is reported only once.
        activity.onBackPressed();
        assertEquals(1, results.size());
    }

    @Test
    public void urlQuerySetsTitleBarOrientationAndClose() {
        // This query makes the activity show the title bar, ask for portrait orientation and show
        // the close button.
        SPWebActivity activity = open("https://cashier.vendor.example/index.html#/?style=3&screen=vertical&showClose=1");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.title_bar).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        View close = activity.findViewById(R.id.close_view);
        assertEquals(View.VISIBLE, close.getVisibility());
        // Closing finishes the activity without calling the callback, unlike the back press in the
        // purchase test.
        close.performClick();
        assertTrue(activity.isFinishing());
        assertTrue(results.isEmpty());

        // An empty url shows the error view instead of a page.
        SPWebActivity noUrl = open("");
        assertEquals(View.VISIBLE, noUrl.findViewById(R.id.error_view).getVisibility());
    }

    @Test
    public void exitDialogQuitsWithPendingOrCancelByExitType() throws Exception {
        String url = "https://cashier.vendor.example/index.html#/bank";
        // Each exitType gets a new activity. The negative button keeps the page open, and the
        // positive one finishes it with 10001 for exitType 1 and 10009 for exitType 2.
        for (int exitType = 1; exitType <= 2; exitType++) {
            SPWebActivity activity = open(url);
            // The page bridge receives setExitDialog as a page would send it, naming the current
            // url, so the next back press shows the dialog instead of cancelling.
            activity.getPageController().invokeNative("{\"method\":\"setExitDialog\",\"args\":{\"url\":\"" + url
                    + "\",\"content\":\"Leave payment?\",\"exitType\":" + exitType + "}}");
            activity.onBackPressed();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Leave payment?", shadowOf(dialog).getMessage().toString());
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // Idling runs what the button click posted before finishing is checked.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertFalse(activity.isFinishing());

            activity.onBackPressed();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
        }
        assertEquals("[10001 o1, 10009 o1]", results.toString());
    }
}
