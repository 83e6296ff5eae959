/*
 * Starts a payment. It stores the merchant params and callback, registers a PaySession holding
 * them in PaySessionManager under this instance's hash code, and launches SPWebActivity with the
 * encoded params and that key. Before launching, it records the combined merchant and order id in
 * SdkStore, initialises PayTimer and sends a start-pay tracking event with the elapsed time. init
 * hands the Application to PaySessionManager.
 */
package com.talnero.paysdk.pay.entry;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.talnero.paysdk.base.config.SPConfigManager;
import com.talnero.paysdk.base.config.SPHostType;
import com.talnero.paysdk.base.stats.StatsParamBuilder;
import com.talnero.paysdk.base.stats.EventTracker;
import com.talnero.paysdk.base.timing.PayTimer;
import com.talnero.paysdk.base.store.SdkStore;
import com.talnero.paysdk.pay.session.PaySession;
import com.talnero.paysdk.pay.session.PaySessionManager;
import com.talnero.paysdk.utils.ParamUtils;
import com.talnero.paysdk.web.SPWebActivity;
import com.talnero.paysdk.web.WebParam;

import java.util.Map;

public class SPPayService {
    static private String TAG = "SPPayService";
    /**
     * This identity hash keys the PaySession in PaySessionManager and is passed to the activity to find it
     * again.
     */
    private int managerKey;
    /**
     * These hold the values from the most recent start call and stay null until one runs.
     */
    private SPMerchantParam merchantParam;
    private SPPayCallback mPayCallback;

    public SPPayService() {
        managerKey = this.hashCode();
    }

    /**
     * Register the entry with PaySessionManager before starting the activity, which looks it up by
     * managerKey.
     */
    private void startPayActivityInner(Context context, WebParam webParam,
                                  SPMerchantParam merchantParam, SPPayCallback callback){
        // Overwrites the "key_merchant_id" entry that Builder.setMerchantId wrote with the
        // combined id; for example, merchant "m1" and order "o9" give "m1_o9".
        SdkStore.put("key_merchant_id", merchantParam.getId());
        // PayTimer is initialised here, before statsStartPay reads a duration from it.
        PayTimer.init();


        this.merchantParam = merchantParam;
        this.mPayCallback = callback;
        // The full param map, including any custom keys, is encoded into the page params, not just
        // the required keys.
        webParam.setParams(ParamUtils.encodeParams(merchantParam.getParaMap()));

        // This host is used only for the log line; the URL the page opens comes from webParam,
        // which the caller set.
        String host = SPConfigManager.getBaseHost(SPHostType.CashierUrl);
        Log.d("SHAREitPaySDK." + TAG, "buildType=" + SPConfigManager.getBuildType() +
                " Cashier url: " + host);

        PaySession session = new PaySession();
        session.setMerchantParam(merchantParam);
        session.setCallback(mPayCallback);
        PaySessionManager.getInstance().register(managerKey, session);

        statsStartPay(context);
        SPWebActivity.start(context, webParam, managerKey);
    }

    public void startPayActivity(Context context, SPMerchantParam merchantParam, SPPayCallback callback) {
        // Opens the configured cashier host; startPayActivityByUrl takes a caller-given URL
        // instead and follows the same flow.
        String url = SPConfigManager.getBaseHost(SPHostType.CashierUrl);
        WebParam webParam = new WebParam();
        webParam.setUrl(url);
        startPayActivityInner(context, webParam, merchantParam, callback);
    }

    public void startPayActivityByUrl(Context context, String url,
                                      SPMerchantParam merchantParam,
                                      SPPayCallback callback) {
        WebParam webParam = new WebParam();
        webParam.setUrl(url);
        startPayActivityInner(context, webParam, merchantParam, callback);
    }

    public SPMerchantParam getMerchantParam() { return merchantParam; }

    public SPPayCallback getPayCallback() { return mPayCallback; }

    private String subHttpUrl(String url) {
        if (TextUtils.isEmpty(url)) { return ""; }

        url = url.trim().toLowerCase();
        int httpStart = 0;
        int httpLen = "http://".length();
        httpStart = url.indexOf("http://");
        if (httpStart == -1) {
            httpStart = url.indexOf("https://");
            httpLen = "https://".length();
        }

        if (httpStart != -1) {
            int pathPos = url.indexOf("/", httpStart + httpLen);
            url = url.substring(0, pathPos + 1);
        } else {
            url = "";
        }
        return url;
    }

    public static void init(Application application) {
        PaySessionManager.getInstance().init(application);
    }

    private void statsStartPay(Context context) {
        // The time between the two PayTimer keys is sent as the event's duration parameter.
        long duration = PayTimer.getDuration("key_app_start_time", "key_pay_time");

        StatsParamBuilder paramsBuilder = new StatsParamBuilder();
        Map<String, String> paras = paramsBuilder.setDuration(duration).build();

        EventTracker.getInstance().track(context, "VE_Click",
                "/Cashier/Start/0", paras);
    }
}
