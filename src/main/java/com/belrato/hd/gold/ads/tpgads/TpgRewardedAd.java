/*
 * Wraps one Google Mobile Ads rewarded ad slot. load() requests an ad, the load callback stores it
 * in m_ad and attaches the show and paid listeners, and show() either displays it or reports
 * failure at once. The four listeners are built once in the constructor and reused for every load,
 * and they all read the shared m_ad, m_buttonLocation and m_customData fields. m_ad is cleared
 * when the ad is dismissed or fails to show, so show() reports failure until a later load
 * succeeds. The earned-reward listener grants nothing itself; it flags RewardManager that a reward
 * is expected and records stats counters.
 */
package com.belrato.hd.gold.ads.tpgads;

import android.os.Bundle;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.belrato.hd.gold.StatsController;
import com.belrato.hd.gold.ads.RewardManager;
import com.belrato.hd.gold.ads.Utils;
import com.belrato.hd.gold.ads.callbacks.RewardedAdCallback;
import com.belrato.hd.gold.ads.constants.RewardedAdSource;
import com.belrato.hd.gold.gold;

import java.lang.ref.WeakReference;

public class TpgRewardedAd extends TpgAd {
    private RewardedAd m_ad = null;
    private RewardedAdLoadCallback m_loadCallback;
    private FullScreenContentCallback m_showCallback;
    private OnPaidEventListener m_paidCallback;
    private OnUserEarnedRewardListener m_earnedCallback;
    private RewardedAdCallback m_callback;
    private RewardedAdSource m_rewardedAdSource;
    private String m_buttonLocation = "";
    private String m_customData = "";
    private String m_pid = "";

    /**
     * TAG combines the source name and the index, so source X at index 2 gives "rewarded_ad_X_2".
     * m_pid falls back to "" when the key is absent and becomes the server-side verification user
     * id. The listeners must be built here because load() passes m_loadCallback as it stands.
     */
    public TpgRewardedAd(WeakReference<gold> activityRef, RewardedAdCallback callback, String adId, int index, RewardedAdSource rewardedAdSource){
        super(activityRef, callback, adId, "rewarded", index);
        m_callback = callback;
        m_rewardedAdSource = rewardedAdSource;
        TAG = "rewarded_ad_" + m_rewardedAdSource.name() + "_" + index;
        m_pid = gold.getStringForKey(activityRef.get(), "mf:t:user_configuration_pid", "");
        setAdLoadCallback();
        setFullScreenContentCallback();
        setOnPaidEventListener();
        setOnUserEarnedRewardListener();
    }

    /**
     * The button location and custom data are stored before anything else because the later
     * listener callbacks report these fields. With no loaded ad, failedToShow is called
     * synchronously and no listener fires.
     */
    public void show(boolean isUserInitiated, String buttonLocation, String customData){
        m_buttonLocation = buttonLocation;
        m_customData = customData;
        if(m_ad == null){
            sendShowStatus(isUserInitiated, null);
            m_callback.failedToShow(m_index,m_buttonLocation,m_customData);
        } else {
            sendShowStatus(isUserInitiated, m_ad.getResponseInfo());
            // Verification options are set just before each show, so the custom data from this
            // call goes with this showing and not with an earlier one.
            m_ad.setServerSideVerificationOptions(getServerSideVerificationOptions(customData));
            m_ad.show(m_activityRef.get(), m_earnedCallback);
        }
    }

    /**
     * The user id is the pid read at construction and the custom data is the value passed to
     * show().
     */
    private ServerSideVerificationOptions getServerSideVerificationOptions(String customData) {
        return new ServerSideVerificationOptions.Builder()
                .setUserId(m_pid)
                .setCustomData(customData)
                .build();
    }

    @Override
    public void load() {
        // When Utils.canLoadAds refuses, load() returns without running the base-class load or
        // sending any request, and no callback follows.
        if(!Utils.canLoadAds(m_activityRef.get(), "ad_mob_load_ad"))
            return;
        // Base-class load handling runs before the request is issued.
        super.load();
        gold.sendMemoryStatus("ad_mob_load_ad_" + TAG);
        RewardedAd.load(m_activityRef.get(), m_adUnitId, new AdRequest.Builder().build(), m_loadCallback);
    }

    private void setAdLoadCallback() {
        m_loadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // On failure m_ad keeps whatever it held before. Availability is re-sent, and a
                // "failure" counter records the ad error message.
                adFailedToLoad(adError);
                m_callback.sendAvailabilityStatus();
                StatsController.sharedController().sendCounterStats(m_activityRef.get().getApplicationContext(), "ads", 1, "failure", adError.getMessage(), "AdMob", m_buttonLocation, m_rewardedAdSource.name());
            }
            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                gold.sendMemoryStatus(rewardedAd.getResponseInfo().getMediationAdapterClassName());
                // The show and paid listeners are attached before adLoaded and the availability
                // update, so a show triggered by that update finds them in place.
                m_ad = rewardedAd;
                m_ad.setFullScreenContentCallback(m_showCallback);
                m_ad.setOnPaidEventListener(m_paidCallback);
                adLoaded(m_ad.getResponseInfo());
                m_callback.sendAvailabilityStatus();
            }
        };
    }

    private void setFullScreenContentCallback(){
        m_showCallback = new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Response info is read before m_ad is cleared; swapping the two lines would
                // always pass null.
                adDismissed(m_ad == null ? null : m_ad.getResponseInfo());
                m_ad = null;
                m_callback.sendAvailabilityStatus();
                sendAdCloseStatus();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // adFailedToShow returns an elapsed time. The caller's failedToShow runs only when
                // it is 1000 or less: 800 reports, 1500 does not. Availability is re-sent either
                // way.
                long timeElapsed = adFailedToShow(adError, m_ad == null ? null : m_ad.getResponseInfo());
                m_ad = null;
                if(timeElapsed <= 1000L) {
                    m_callback.failedToShow(m_index, m_buttonLocation, m_customData);
                }
                m_callback.sendAvailabilityStatus();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                adShowed(m_ad == null ? null : m_ad.getResponseInfo());
                StatsController.sharedController().sendCounterStats(m_activityRef.get().getApplicationContext(), "ads", 1, "initiate", "", "AdMob", m_buttonLocation, m_rewardedAdSource.name());
            }

            // The source is sent as its enum ordinal, so the receiving side depends on the
            // constant order of RewardedAdSource.
            private void sendAdCloseStatus() {
                Bundle bundle = new Bundle();
                bundle.putInt("RewardedAdSource", m_rewardedAdSource.ordinal());
                bundle.putString("buttonLocation", m_buttonLocation);
                Utils.runOnGLThread(Utils.RunCommand.AD_CLOSED, bundle, m_activityRef.get());
            }
        };
    }

    private void setOnUserEarnedRewardListener(){
        m_earnedCallback = new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                String name = TAG + "_user_earned";
                // When m_ad is already null, placeholder values stand in for the response id and
                // adapter name, and the reward amount is still logged.
                if(m_ad == null){
                    sendDebugStat(name, rewardItem.getType(), "non", "unknown", Integer.toString(rewardItem.getAmount()));
                } else {
                    sendDebugStat(
                            name,
                            rewardItem.getType(),
                            m_ad.getResponseInfo().getResponseId(),
                            m_ad.getResponseInfo().getMediationAdapterClassName(),
                            Integer.toString(rewardItem.getAmount())
                    );
                }
                // Flags the reward source and expectation with RewardManager, then counts a
                // "complete" stat for the same button location and source.
                RewardManager.setRewardExpected(true);
                RewardManager.setRewardedAdSource(m_rewardedAdSource);
                StatsController.sharedController().sendCounterStats(m_activityRef.get().getApplicationContext(),
                        "ads", 1, "complete", "", "AdMob",
                        m_buttonLocation, m_rewardedAdSource.name());
            }
        };
    }

    private void setOnPaidEventListener(){
        m_paidCallback = new OnPaidEventListener() {
            @Override
            public void onPaidEvent(AdValue adValue) {
                // Paid events pass the current ad's response info, or null once m_ad has been
                // cleared.
                adPaidEvent(adValue,m_ad == null ? null : m_ad.getResponseInfo());
            }
        };
    }
}
