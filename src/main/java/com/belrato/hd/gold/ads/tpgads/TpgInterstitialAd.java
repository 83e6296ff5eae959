/*
 * Wraps one interstitial ad unit in the shared load, show and stats bookkeeping of the base class.
 * The constructor builds the load, full-screen and paid listeners once, and every load reuses
 * them. load() records stats through super.load() and then requests an ad. The result arrives in
 * the load listener, which stores the ad in m_ad and attaches the other two listeners to it.
 * show() either reports a failed show to the callback, when no ad is held, or displays the held
 * ad. Dismissal and failed shows clear m_ad, and the base class starts a new load through the
 * overridden load().
 */
package com.belrato.hd.gold.ads.tpgads;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.belrato.hd.gold.StatsController;
import com.belrato.hd.gold.ads.Utils;
import com.belrato.hd.gold.ads.callbacks.InterstitialAdCallback;
import com.belrato.hd.gold.gold;

import java.lang.ref.WeakReference;

public class TpgInterstitialAd extends TpgAd {
    //#region DATA

    private InterstitialAd m_ad = null;
    private FullScreenContentCallback m_showCallback;
    private InterstitialAdLoadCallback m_loadCallback;
    private OnPaidEventListener m_paidCallback;

    /**
     * Same object as the base class's callback, kept with the narrower type so failedToShow can be
     * called; the base copy is used for addInReloadQueue.
     */
    private InterstitialAdCallback m_callback;
    //#endregion

    //#region METHODS

    public TpgInterstitialAd(WeakReference<gold> activityRef, InterstitialAdCallback callback, String adUnitId, int index){
        super(activityRef, callback, adUnitId, "interstitial", index);
        m_callback = callback;
        // Set after super() because the base TAG starts empty, and every stat tag, such as
        // "interstitial_ad_2_load_callback", is built from it.
        TAG = "interstitial_ad_"+index;
        // All three listeners must exist before the first load(), since onAdLoaded attaches
        // m_showCallback and m_paidCallback to each new ad.
        setAdLoadCallback();
        setFullScreenContentCallback();
        setOnPaidEventListener();
    }

    // isForOtherAd is true when this ad is shown because another ad failed
    public void show(boolean isForOtherAd) {
        // m_ad is null before the first load completes and after a dismissal or failed show, so
        // the callback is told which index could not be shown.
        if(m_ad == null){
            //tpg-debug & stats
            sendShowStatus(isForOtherAd, null);
            m_callback.failedToShow(m_index);
        } else{
            sendShowStatus(isForOtherAd, m_ad.getResponseInfo());

            m_ad.show(m_activityRef.get());
        }
    }

    public void load(){
        // Stamps the load start time and count first, so the deltas reported by adLoaded or
        // adFailedToLoad measure from this request.
        super.load();

        InterstitialAd.load(
                m_activityRef.get(),
                m_adUnitId,
                new AdRequest.Builder().build(),
                m_loadCallback);
    }

    private void setAdLoadCallback(){
        m_loadCallback = new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // May queue this ad in the callback's reload queue when the error code and retry
                // count allow another attempt.
                adFailedToLoad(adError);

                //feed data to stats
                StatsController.sharedController().sendCounterStats(m_activityRef.get().getApplicationContext(), "ads", 1,
                        "failure", Integer.toString(adError.getCode()), "AdMob", "room_summary", "interstitials");
            }

            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                m_ad = interstitialAd;
                m_ad.setFullScreenContentCallback(m_showCallback);
                m_ad.setOnPaidEventListener(m_paidCallback);

                // Marks the ad loaded and resets its retry count, so later failures start a fresh
                // retry budget.
                adLoaded(m_ad.getResponseInfo());
            }
        };
    }



    private void setFullScreenContentCallback(){
        m_showCallback = new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when fullscreen content is dismissed.
                adDismissed(m_ad == null ? null : m_ad.getResponseInfo());
                // Cleared after adDismissed has read the response info, so the dismissed ad is
                // never shown again; the reload that adDismissed started fills m_ad when it
                // completes.
                m_ad = null;
                StatsController.sharedController().sendCounterStats(m_activityRef.get().getApplicationContext(), "ads", 1,
                        "ad_closed", "", "AdMob", "room_summary", "interstitials");
                sendCompleteCallToCpp();
            }

            private void sendCompleteCallToCpp() {
                Utils.runOnGLThread(Utils.RunCommand.INTERSTITIAL_WATCH_COMPLETE, null, m_activityRef.get());
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Called when fullscreen content failed to show.
                long delta = adFailedToShow(adError, m_ad == null ? null : m_ad.getResponseInfo());

                // delta is the time in milliseconds from the show request to the failure. A
                // failure 400 ms after show() gives delta 400 and is reported, while one at 1500
                // ms is only logged.
                m_ad = null;
                // report the failure only if it happened shortly after the show request
                if(delta <= 1000) {
                    m_callback.failedToShow(m_index);
                }
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Called when fullscreen content is shown.
                adShowed(m_ad == null ? null : m_ad.getResponseInfo());

                //feed data to stats
                StatsController.sharedController().sendCounterStats(m_activityRef.get().getApplicationContext(), "ads", 1,
                        "initiate", "", "AdMob", "room_summary", "interstitials");
            }
        };
    }

    private void setOnPaidEventListener(){
        m_paidCallback = new OnPaidEventListener() {
            @Override
            public void onPaidEvent(AdValue adValue) {
                adPaidEvent(adValue, m_ad == null ? null : m_ad.getResponseInfo());

                //feed data to stats
                StatsController.sharedController().sendCounterStats(m_activityRef.get().getApplicationContext(), "ads", 1,
                        "complete", "", "AdMob", "room_summary", "interstitials");
            }
        };
    }





    //#endregion
}
