/*
 * Routes the app's rewarded, interstitial and native ad requests to the ironSource SDK through
 * separate handler objects. The constructor runs one of two init paths. One creates handlers from
 * boolean flags before placements are known. The other creates them from a placement map. Both
 * paths first pass Utils.canLoadAds, register listeners, call IronSource.init, enable rewarded ads
 * and start interstitial loading. initAdPlacements later creates any handler still missing and
 * pushes placement values to the existing ones. Every show, availability and lifecycle call checks
 * its handler for null, so a handler that was never created yields false, a no-op or a "not shown"
 * report.
 */
package com.belrato.hd.gold.ads;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.belrato.hd.gold.StatsController;
import com.belrato.hd.gold.ads.constants.NativeAdSource;
import com.belrato.hd.gold.ads.constants.RewardedAdSource;
import com.belrato.hd.gold.ads.ironsource.AdImpressionDataListener;
import com.belrato.hd.gold.ads.ironsource.AdUnit;
import com.belrato.hd.gold.ads.ironsource.InterstitialAdHandler;
import com.belrato.hd.gold.ads.ironsource.NativeHandlerIs;
import com.belrato.hd.gold.ads.ironsource.RewardedVideoAdHandler;
import com.belrato.hd.gold.gold;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// This class wraps ad loading to ad request handlers
public class IronSourceMediation extends MediationStrategy {

    /**
     * Key passed to Utils.getAppKey to resolve the ironSource app key at init time.
     */
    private static final String APP_KEY_IRONSRC = "com.tpg.ironsource.appkey";

    private static final String TAG = "AdMediation:iS";

    // Handlers which are responsible for requesting ads
    private RewardedVideoAdHandler rewardedVideoAdHandler = null;
    private InterstitialAdHandler interstitialAdHandler = null;
    private AdImpressionDataListener adImpressionDataListener = null;

    /**
     * Keyed by names such as "interstitialPlacement" and "unaMergedPlacement". Set by the
     * placement constructor and replaced on every initAdPlacements call.
     */
    private HashMap<String, String> ironSourcePlacements;
    /**
     * A non-null, non-empty list is what makes initSdk and initAdPlacements create the rewarded
     * handler.
     */
    private List<RewardedAdSource> enabledAdSources;
    // Handler for native ads
    private NativeHandlerIs nativeHandlerIs = null;

    /**
     * Returned by getName and included in the SDK init debug stats.
     */
    public static final String name = "ironSource";

    /**
     * Flag-driven constructor with no placement map, so ironSourcePlacements stays null until
     * initAdPlacements supplies one.
     */
    IronSourceMediation(WeakReference<gold> activity, boolean isRewardedEnabled,
                        boolean isInterstitialEnabled, boolean isNativeEnabled) throws PackageManager.NameNotFoundException {
        super(activity);
        initSdkInAdvance(isRewardedEnabled, isInterstitialEnabled, isNativeEnabled);
    }

    /**
     * Hands the NORMAL rewarded placement to the superclass. Both fields must be assigned before
     * initSdk, because it reads them.
     */
    IronSourceMediation(WeakReference<gold> activity, HashMap<String, String> placements, List<RewardedAdSource> enabledSources) throws PackageManager.NameNotFoundException {
        super(activity, placements.get(AdUnit.getPlacementKeyForRewardedAdSource(RewardedAdSource.NORMAL)));
        ironSourcePlacements = placements;
        enabledAdSources = enabledSources;
        initSdk();
    }



    /**
     * Enables every RewardedAdSource value.
     */
    IronSourceMediation(WeakReference<gold> activity, HashMap<String, String> placements) throws PackageManager.NameNotFoundException {
        this(activity, placements, new ArrayList(Arrays.asList(RewardedAdSource.values())));
    }

    /**
     * Fills gaps left by the constructor path. Example: built with isInterstitialEnabled false,
     * then called with a map holding "interstitialPlacement". The interstitial handler is created
     * and registered here, and initHandlers loads it. If the handler already existed, only its
     * placement is updated below. The native handler receives the map and starts a MERGED load on
     * every call.
     */
    @Override
    public void initAdPlacements(WeakReference<gold> activity, HashMap<String, String> placements) {
        // Create handlers that were not created during SDK initialization
        if (rewardedVideoAdHandler == null && enabledAdSources != null && !enabledAdSources.isEmpty()) {
            rewardedVideoAdHandler = new RewardedVideoAdHandler(activity);
            IronSource.setRewardedVideoListener(rewardedVideoAdHandler);
            enable();
        }

        if (interstitialAdHandler == null && placements.containsKey("interstitialPlacement")) {
            String interstitialPlacement = placements.get("interstitialPlacement");
            interstitialAdHandler = new InterstitialAdHandler(activity, interstitialPlacement);
            IronSource.setInterstitialListener(interstitialAdHandler);
            initHandlers();
        }

        if (nativeHandlerIs == null && placements.containsKey("unaMergedPlacement")) {
            nativeHandlerIs = new NativeHandlerIs(activity, placements);
        }

        ironSourcePlacements = placements;
        // Resets the enabled sources to every RewardedAdSource value, whatever list was given at
        // construction.
        enabledAdSources = new ArrayList<>(Arrays.asList(RewardedAdSource.values()));

        if (interstitialAdHandler != null) {
            interstitialAdHandler.setAdPlacement(placements.get("interstitialPlacement"));
        }

        if (nativeHandlerIs != null) {
            nativeHandlerIs.setAdPlacements(placements);
            nativeHandlerIs.loadAd(NativeAdSource.MERGED);
        }
    }

    /**
     * Shared by both init paths. The init callbacks and the null-handler stats in
     * openInterstitials and openRewardedVideo report milliseconds elapsed since this moment. It is
     * assigned only when canLoadAds passes.
     */
    private long sdkInitStartTime;
    private void initSdkInAdvance(boolean isRewardedEnabled, boolean isInterstitialEnabled, boolean isNativeEnabled) throws PackageManager.NameNotFoundException {
        // When this check fails, nothing below runs and no handler exists, so every show call
        // takes its null-handler branch.
        if(Utils.canLoadAds(activityRef.get(),"iron_source_sdk_init_in_advance")) {
            sdkInitStartTime = System.currentTimeMillis();
            AdLogger.logDebugStat(activityRef.get().getApplicationContext(), "ads_debug", "sdk_init_start_in_advance", "", getName(), Long.toString(sdkInitStartTime));
            // Create rewarded video ad handler
            if (isRewardedEnabled) {
                // Listeners are attached before IronSource.init, so they are in place when the SDK
                // starts reporting.
                rewardedVideoAdHandler = new RewardedVideoAdHandler(activityRef);
                IronSource.setRewardedVideoListener(rewardedVideoAdHandler);
            }
            adImpressionDataListener = new AdImpressionDataListener(activityRef);
            IronSource.addImpressionDataListener(adImpressionDataListener);

            // Create interstitial ad handler
            if (isInterstitialEnabled) {
                interstitialAdHandler = new InterstitialAdHandler(activityRef);
                IronSource.setInterstitialListener(interstitialAdHandler);
            }

            gold.sendMemoryStatus("iron_source_sdk_init_start_in_advance");
            // Reads a stored user id, defaulting to an empty string, and sets it on the SDK before
            // init.
            String userId = gold.getStringForKey(activityRef.get(), "mf:t:user_configuration_pid", "");
            IronSource.setUserId(userId);
            // Initializes the rewarded, interstitial and banner units. The completion callback
            // logs the elapsed time, e.g. a start at 1000 ms and completion at 1350 ms logs 350.
            // It then sets the Vungle_coppa metadata.
            IronSource.init(activityRef.get(), Utils.getAppKey(activityRef.get(),APP_KEY_IRONSRC), new InitializationListener() {
                @Override
                public void onInitializationComplete() {
                    long sdkInitStart = System.currentTimeMillis() - sdkInitStartTime ;
                    AdLogger.logDebugStat(activityRef.get().getApplicationContext(), "ads_debug", "sdk_init_in_advance_done", "", getName(), Long.toString(sdkInitStart));
                    IronSource.setMetaData("Vungle_coppa","true");
                }
            }, IronSource.AD_UNIT.REWARDED_VIDEO, IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.BANNER);

            // Runs right after init is requested, not inside the completion callback.
            enable();

            // Initialize ad handlers
            initHandlers();

            // Init native ad handlers if enabled
            if (isNativeEnabled) {
                // Created without placements, so it loads nothing yet. initAdPlacements later
                // supplies placements and starts the MERGED load.
                nativeHandlerIs = new NativeHandlerIs(activityRef);
            }
        }
    }

    /**
     * Same sequence as initSdkInAdvance. Here the enabled-source list and the placement map decide
     * which handlers exist. The native handler is always created and starts loading at once.
     */
    private void initSdk() throws PackageManager.NameNotFoundException {
        if(Utils.canLoadAds(activityRef.get(),"iron_source_sdk_init")) {
            sdkInitStartTime = System.currentTimeMillis();
            AdLogger.logDebugStat(activityRef.get().getApplicationContext(), "ads_debug", "sdk_init_start", "", getName(), Long.toString(sdkInitStartTime));
            // Create rewarded video ad handler
            if (enabledAdSources != null && !enabledAdSources.isEmpty()) {
                rewardedVideoAdHandler = new RewardedVideoAdHandler(activityRef);
                IronSource.setRewardedVideoListener(rewardedVideoAdHandler);
            }
            adImpressionDataListener = new AdImpressionDataListener(activityRef);
            IronSource.addImpressionDataListener(adImpressionDataListener);

            // Create interstitial ad handler
            if (ironSourcePlacements.containsKey("interstitialPlacement")) {
                String interstitialPlacement = ironSourcePlacements.get("interstitialPlacement");
                interstitialAdHandler = new InterstitialAdHandler(activityRef, interstitialPlacement);
                IronSource.setInterstitialListener(interstitialAdHandler);
            }

            gold.sendMemoryStatus("iron_source_sdk_init_start");
            String userId = gold.getStringForKey(activityRef.get(), "mf:t:user_configuration_pid", "");
            IronSource.setUserId(userId);
            IronSource.init(activityRef.get(), Utils.getAppKey(activityRef.get(),APP_KEY_IRONSRC), new InitializationListener() {
                @Override
                public void onInitializationComplete() {
                    long sdkInitStart = System.currentTimeMillis() - sdkInitStartTime ;
                    AdLogger.logDebugStat(activityRef.get().getApplicationContext(), "ads_debug", "sdk_init_done", "", getName(), Long.toString(sdkInitStart));
                    IronSource.setMetaData("Vungle_coppa","true");
                }
            }, IronSource.AD_UNIT.REWARDED_VIDEO, IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.BANNER);

            enable();

            // Initialize ad handlers
            initHandlers();

            nativeHandlerIs = new NativeHandlerIs(activityRef, ironSourcePlacements);
            nativeHandlerIs.loadAd(NativeAdSource.MERGED);
        }
    }

    /**
     * Preloads only interstitials. The rewarded handler is started through enable instead.
     */
    private void initHandlers() {
        Log.d(TAG, "Initialize handlers");
        if (interstitialAdHandler != null) {
            interstitialAdHandler.load();
        }
    }

    /**
     * Toggles the superclass state first, then forwards it to the rewarded handler if one exists.
     */
    public void enable() {
        Log.i(TAG, "enable");
        super.enable();

        if (rewardedVideoAdHandler != null) {
            rewardedVideoAdHandler.enable();
        }
    }

    public void disable() {
        Log.i(TAG, "disable");
        super.disable();

        if (rewardedVideoAdHandler != null) {
            rewardedVideoAdHandler.disable();
        }
    }

    /**
     * With no interstitial handler, sends a debug counter carrying the milliseconds since init
     * started. It also posts INTERSTITIAL_WATCH_COMPLETE to the GL thread with
     * isImpressionRecorded false, so the caller still gets a completion although no ad played.
     */
    public void openInterstitials() {
        Log.d(TAG, "openInterstitials");
        if (interstitialAdHandler != null) {
            StatsController.sharedController().sendCounterStats(activityRef.get().getApplicationContext(), "debug",1, "ironsource_mediation", "interstitial_ad_handler", "yes","","");
            interstitialAdHandler.show();
        } else {
            long sdkInitTime =  System.currentTimeMillis() - sdkInitStartTime ;
            StatsController.sharedController().sendCounterStats(activityRef.get().getApplicationContext(), "debug",1, "ironsource_mediation", "interstitial_ad_handler", "no",Long.toString(sdkInitTime),"");
            Bundle bundle = new Bundle();
            bundle.putBoolean("isImpressionRecorded", false);
            Utils.runOnGLThread(Utils.RunCommand.INTERSTITIAL_WATCH_COMPLETE, bundle, activityRef.get());
        }
    }

    public void showUnifiedNativeAds(NativeAdSource source, int x, int y, int width, int height, int adType) {
        if (nativeHandlerIs != null) {
            nativeHandlerIs.showAd(source, x, y, width, height, adType);
        }
    }

    public void hideNativeAds(NativeAdSource source) {
        if (nativeHandlerIs != null) {
            nativeHandlerIs.hideAd(source);
        }
    }


    public void onResume(Activity activity) { IronSource.onResume(activity); }

    public void onPause(Activity activity) { IronSource.onPause(activity); }

    /**
     * Removes listeners only for handlers that were created. The native handler is not touched.
     */
    public void onDestroy(Activity activity) {
        Log.i(TAG, "OnDestroy removing listeners");

        if (rewardedVideoAdHandler != null) {
            IronSource.removeRewardedVideoListener();
        }

        if (interstitialAdHandler != null) {
            IronSource.removeInterstitialListener();
        }

        if (adImpressionDataListener != null) {
            IronSource.removeImpressionDataListener(adImpressionDataListener);
        }
    }

    /**
     * Notifies the superclass first. With no rewarded handler, only a debug counter with the
     * elapsed init time and source name is sent. Unlike openInterstitials, no completion is posted
     * back.
     */
    void openRewardedVideo(String placement, String type, String sourceName, long adStartShowTime) {
        super.openRewardedVideo(placement,type,sourceName,adStartShowTime);
        if (rewardedVideoAdHandler != null) {
            StatsController.sharedController().sendCounterStats(activityRef.get().getApplicationContext(), "debug",1, "ironsource_mediation", "rewarded_ad_handler", "yes","",sourceName);
            rewardedVideoAdHandler.show(placement, sourceName, getCustomDataMap(type), adStartShowTime);
        } else {
            long sdkInitTime = System.currentTimeMillis() - sdkInitStartTime;
            StatsController.sharedController().sendCounterStats(activityRef.get().getApplicationContext(), "debug",1, "ironsource_mediation", "rewarded_ad_handler", "no",Long.toString(sdkInitTime),sourceName);
        }
    }

    public boolean isRewardedVideoAdAvailable() {
        if (rewardedVideoAdHandler == null) {
            return false;
        } else {
            return rewardedVideoAdHandler.isRewardedVideoAdAvailable();
        }
    }

    /**
     * Builds a single-entry map holding the reward type, passed to the rewarded handler as custom
     * data. It uses an anonymous HashMap subclass filled by an instance initializer.
     */
    private Map<String, String> getCustomDataMap(final String type) {
        return new HashMap<String, String>() {{
            put("type", type);
        }};
    }

    /**
     * Returns false when no native handler was created.
     */
    public boolean isUnifiedNativeAdLoaded(NativeAdSource source) {
        if (nativeHandlerIs != null) {
            return nativeHandlerIs.isAdLoaded(source);
        }

        return false;
    }

    public String getName() {
        return name;
    }

}
