package com.belrato.hd.gold.ads.tpgads;

import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belrato.hd.gold.StatsController;
import com.belrato.hd.gold.BelratoConfigs;
import com.belrato.hd.gold.ads.callbacks.AdCallback;
import com.belrato.hd.gold.gold;

import java.lang.ref.WeakReference;
import java.util.Objects;

/**
 * Base for the ad wrappers: keeps load state, retry count and timestamps, and sends a debug stat
 * at each lifecycle step. Subclasses set TAG in their constructor, since every stat tag is built
 * from it.
 */
public class TpgAd {
    //#region DATA

    protected WeakReference<gold> m_activityRef;       //activity data is required to layout views

    //ad fields
    protected String TAG = "";
    protected String m_adUnitId;
    protected String m_adType;               // type of ad like interstitial, una etc
    protected int m_index;          // index among the set of ads of same type

    //flags
    private boolean m_loaded = false;           // indicate if ad is loaded or not

    //ad stats fields
    private int m_loadCount = 0;                   // how many times an ad has been loaded
    /**
     * Reset to zero on a successful load; raised only inside canRetryForLoad, so it counts
     * consecutive failed loads.
     */
    private int m_retryCount = 0;               // how many retries to load a single ad
    /**
     * Sent with every load() stat; failure, show-failure and dismissal overwrite it before the
     * next reload.
     */
    private String m_reloadReason = "on_create";        // reason why ad is reloaded

    //timers- for stats
    private long m_loadStartTime = 0;               // time when load() was called
    /**
     * Stays 0 until the first load succeeds, so a show request before that reports the raw current
     * time as its delta.
     */
    private long m_loadedTime = 0;                  // time when ad was loaded
    private long m_showRequestTime = 0;             // time when show() was called
    private long m_showTime = 0;                    // time when ad was displayed

    private AdCallback m_callback;
    //#endregion

    //#region METHODS

    TpgAd(WeakReference<gold> activityRef, AdCallback callback, String adUnitId, String adType, int index){
        m_activityRef = activityRef;
        m_callback = callback;
        m_adUnitId = adUnitId;
        m_adType = adType;
        m_index = index;
    }

    //returns TRUE if ad is loaded and ready to show
    public boolean isLoaded(){ return m_loaded; }

    public int getRetryCount() { return m_retryCount; }

    public String getAdType() { return m_adType; }

    //returns the reason why ad is reloaded
    public String getReloadReason(){ return m_reloadReason; }

    // Stat Reporting
    protected void sendDebugStat(String tag, String phylum, String classType, String family, String genus){
        // Throws if the activity has been collected, since the weak reference then returns null.
        StatsController.sharedController().sendCounterStats(m_activityRef.get().getApplicationContext(), "debug", 1,
                tag, phylum, classType, family, genus);
        Log.i(tag, "phylum: "+phylum+" class: "+classType+" family: "+family+" genus: "+genus); //DEBUGGING
        FirebaseCrashlytics.getInstance().log(tag+": phylum: "+phylum+" class: "+classType+" family: "+family+" genus: "+genus);
    }

    //for errors, shortens a known prefix of the error message
    private String getFilteredErrorMessage(LoadAdError error){
        String errorMessage = error.getMessage();
        //check if string starts with a specific string
        if (errorMessage.length() > 35 && errorMessage.substring(0, 36).equals("Error while connecting to ad server:")){
            return "EWC: " + errorMessage.substring(37);
        }
        return errorMessage;
    }

    //is retry allowed for this ad
    private boolean canRetryForLoad(LoadAdError adError) {
        // The config must hold an entry for this ad type; a missing one throws here rather than
        // disabling retries.
        int retryLimit = Objects.requireNonNull(BelratoConfigs.AD_RETRY_LIMIT.get(m_adType));
        int errorCode = adError.getCode();

        // With a limit of 2, failures one and two may retry and the third stops, until a
        // successful load resets the count.
        if (m_retryCount < retryLimit) {
            int[] adRetryErrorCode = Objects.requireNonNull(BelratoConfigs.AD_RETRY_FOR_ERROR_CODE.get(m_adType));
            for (int code : adRetryErrorCode) {
                if (errorCode == code) {
                    // Counted only for listed error codes, so errors outside the list never use up
                    // the retry budget.
                    m_retryCount++;
                    return true;
                }
            }
        }
        return false;
    }

    //returns a string tag for ad show callbacks
    private String getShowCallbackTag(){
        return TAG + "_show_callback";
    }

    //returns a string tag for ad load callbacks
    private String getLoadCallbackTag() {
        return TAG + "_load_callback";
    }

    //returns a unique tag for an ad
    public String getTag(){ return TAG; }

    //show request
    protected void sendShowStatus(boolean isForOtherAd, ResponseInfo responseInfo) {
        // Recorded before the stat, so adShowed and adFailedToShow can measure from this request.
        m_showRequestTime = System.currentTimeMillis();

        //debugging
        String phylum = "on_play_request";
        if(isForOtherAd){
            phylum = phylum + "_otherAdFailed";
        }else {
            phylum = phylum + "_normal";
        }

        // Time the ad sat loaded before being asked to show.
        long delta = m_showRequestTime - m_loadedTime;
        if (responseInfo != null) {
            sendDebugStat(TAG, phylum, responseInfo.getResponseId(), responseInfo.getMediationAdapterClassName(), Long.toString(delta));
        } else {
            //debugging
            sendDebugStat(TAG, phylum, "non", "unknown", Long.toString(delta));
        }
    }

    //ad is loading
    public void load(){
        // Total loads over the object's life, including reloads after dismissal; never reset.
        m_loadCount++;

        m_loadStartTime = System.currentTimeMillis();

        //debugging
        sendDebugStat(TAG, "loading", m_reloadReason, Integer.toString(m_loadCount), Integer.toString(m_retryCount));
    }

    //ad is loaded
    protected void adLoaded(ResponseInfo responseInfo){
        m_loadedTime = System.currentTimeMillis();

        // Load latency in ms, e.g. started at 1000 and loaded at 1750 gives 750.
        long delta = m_loadedTime - m_loadStartTime;

        //for debugging
        if (responseInfo != null) {
            sendDebugStat(getLoadCallbackTag(), "onAdLoaded_"+m_retryCount, responseInfo.getResponseId(), responseInfo.getMediationAdapterClassName(), Long.toString(delta));
        } else {
            sendDebugStat(getLoadCallbackTag(), "onAdLoaded_"+m_retryCount, "non", "unknown", Long.toString(delta));
        }

        m_loaded = true;
        // Cleared after the stat so the stat still reports how many retries this load took.
        m_retryCount = 0;
    }

    protected void adFailedToLoad(LoadAdError adError){
        long delta = System.currentTimeMillis() - m_loadStartTime;

        sendDebugStat(getLoadCallbackTag(), "onAdFailedToLoad_"+m_retryCount, Integer.toString(adError.getCode()),
                getFilteredErrorMessage(adError), Long.toString(delta));

        // Cleared before deciding on a retry; the ad stays unloaded when no retry is allowed.
        m_loaded = false;

        if (canRetryForLoad(adError)) {
            //set reason to reload
            m_reloadReason = "onAdFailedToLoad_"+m_retryCount;
            m_callback.addInReloadQueue(this);
        }
    }

    protected void adShowed(ResponseInfo responseInfo){
        m_showTime = System.currentTimeMillis();

        long delta = m_showTime - m_showRequestTime;

        //for debugging
        if (responseInfo != null) {
            sendDebugStat(getShowCallbackTag(), "onAdShowed", responseInfo.getResponseId(), responseInfo.getMediationAdapterClassName(), Long.toString(delta));
        } else {
            sendDebugStat(getShowCallbackTag(),"onAdShowed", "non", "unknown", Long.toString(delta));
        }
    }

    /**
     * Returns the ms between the show request and this failure so callers can tell an immediate
     * failure from a late one.
     */
    protected long adFailedToShow(AdError adError, ResponseInfo responseInfo){
        m_loaded = false;
        //set reason to reload
        m_reloadReason = "onAdFailedToShow";

        long delta = System.currentTimeMillis() - m_showRequestTime;
        sendDebugStat(getShowCallbackTag(), m_reloadReason+"_1", Integer.toString(adError.getCode()), adError.getMessage(), Long.toString(delta));
        if (responseInfo != null) {
            sendDebugStat(getShowCallbackTag(), m_reloadReason+"_2",responseInfo.getResponseId(), responseInfo.getMediationAdapterClassName(), Long.toString(delta));
        } else {
            sendDebugStat(getShowCallbackTag(), m_reloadReason+"_2", "non", "unknown", Long.toString(delta));
        }

        //if ad fails to show then load it again (no retry logic here, as it fails to show not to load)
        load();

        // Computed before load(), so the time of the reload request is not included.
        return delta;
    }

    protected void adDismissed(ResponseInfo responseInfo){
        m_loaded = false;
        //set reason to reload
        m_reloadReason = "onAdDismissed";

        // How long the ad was on screen, measured from adShowed.
        long delta = System.currentTimeMillis() - m_showTime;
        if (responseInfo != null) {
            sendDebugStat(getShowCallbackTag(), m_reloadReason, responseInfo.getResponseId(), responseInfo.getMediationAdapterClassName(), Long.toString(delta));
        } else {
            sendDebugStat(getShowCallbackTag(), m_reloadReason, "non", "unknown", Long.toString(delta));
        }

        //if ad dismissed, reload it for next time (no retry logic here, as only user can dismiss an ad not a loading logic)
        load();
    }

    protected void adPaidEvent(AdValue value, ResponseInfo responseInfo){
        //debugging
        String tag = TAG + "_paid_callback";
        // Sent as the last stat field, e.g. a currency code and precision joined by "_".
        String phylum = value.getCurrencyCode()+"_"+value.getPrecisionType();
        if (responseInfo != null) {
            sendDebugStat(tag, Long.toString(value.getValueMicros()), responseInfo.getResponseId(), responseInfo.getMediationAdapterClassName(), phylum);

            StatsController.sharedController().sendCounterStats(m_activityRef.get().getApplicationContext(), "ads", 1,
                    "ad_impression_recorded", Long.toString(value.getValueMicros()), responseInfo.getMediationAdapterClassName(),
                    phylum, TAG);
        } else {
            sendDebugStat(tag, Long.toString(value.getValueMicros()), "non", "unknown", phylum);

            StatsController.sharedController().sendCounterStats(m_activityRef.get().getApplicationContext(), "ads", 1,
                    "ad_impression_recorded", Long.toString(value.getValueMicros()), "unknown", phylum, TAG);
        }
    }

    //#endregion
}
