/*
 * Connects the IronSource rewarded-video SDK to native game code. init stores the activity and
 * placement name, then sets up the SDK and listener on the first call and only re-reports
 * availability on later calls. Listener callbacks update static availability, capping and chip
 * values and pass them to native code through runOnGLThread, which packs them into a Bundle tagged
 * with a RunCommand. Rewards from onVideoAdRewardReceived collect in AdRewardManager and are sent
 * at once in the foreground, or held until onActivityResume flushes them. All state is static and
 * shared by these paths.
 */
package com.belrato.hd.gold.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.model.PlacementAvailabilitySettings;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.belrato.hd.gold.gold;

import java.lang.ref.WeakReference;

public class AdManager {

    /**
     * Last availability reported to native code. It starts false, is set by availability checks
     * and is forced false by disableVideoAds.
     */
    private static boolean videoAdAvailability = false;
    /**
     * Held weakly so the static field does not keep a closed activity alive. Every use goes
     * through getActivity, which returns null before init or once the activity is collected.
     */
    private static WeakReference<gold> goldWeakReference;
    private static boolean sdkInitialized = false;
    private static String placementName;
    /**
     * -1 means "not yet computed"; this field and cappingValue are filled together on the first
     * availability callback that finds placement settings.
     */
    private static long maxChips = -1;
    private static int cappingValue = -1;

    public static void init(gold activity, String plcName){
        goldWeakReference = new WeakReference<>(activity);
        placementName = plcName;
        initMediation();
    }

    private static gold getActivity(){
        return goldWeakReference != null ? goldWeakReference.get() : null;
    }

    /**
     * A capped placement always reports unavailable, while an uncapped one reports only when
     * availability is true. For example, capped=false with availability=false sends nothing, so an
     * earlier true stays in effect; capped=true sends false whatever availability is.
     */
    private static void checkAndSendAdAvailabilityChange(boolean availability){
        boolean capped = IronSource.isRewardedVideoPlacementCapped(placementName);
        Log.d("AdManager", "availablity change " + availability);
        if(capped || availability){
            videoAdAvailability = !capped;
            Bundle bundle = new Bundle();
            bundle.putBoolean("videoAdAvailability", videoAdAvailability);
            bundle.putLong("maxChips", maxChips);
            bundle.putInt("cappingValue", cappingValue);
            runOnGLThread(RunCommand.VIDEO_AD_AVAILABILITY_CHANGE, bundle);
        }
    }

    public static void openRewardedVideo(){
        if(getActivity() != null) {
            // The ad is shown on the UI thread, and only if the activity is not finishing.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!getActivity().isFinishing()) {
                        Log.e("AdManager","AdManager: coming here openRewardedVideo"+placementName);
                        // This is the same preference key that onVideoAdRewardReceived compares
                        // with incoming reward player ids.
                        String playerId = getActivity().getStringForKey("mf:t:user_configuration_pid", "");
                        IronSource.setDynamicUserId(playerId);
                        IronSource.showRewardedVideo(placementName);
                    }
                }
            });
        }
    }

    public static boolean isVideoAdAvailable(){
        return videoAdAvailability;
    }

    private static void initMediation()
    {
        // A repeat init skips SDK setup and only re-sends the current availability.
        if (sdkInitialized) {
            checkAndSendAdAvailabilityChange(IronSource.isRewardedVideoAvailable());
        }
        else {

            try {
                // The app key is read from manifest meta-data. A NameNotFoundException is caught
                // below and leaves sdkInitialized false, so the next init tries setup again.
                ApplicationInfo ai = getActivity().getPackageManager().getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
                String app_key = ai.metaData.getString("com.tpg.ironsource.appkey");

                IronSource.init(getActivity(), app_key, IronSource.AD_UNIT.REWARDED_VIDEO);

                RewardedVideoListener rewardedVideoListener = new TPGRewardedVideoListener();
                IronSource.setRewardedVideoListener(rewardedVideoListener);
                // Set only after the SDK init and listener registration have both completed.
                sdkInitialized = true;
                Log.d("AdManager", placementName);

                gold.statsCount("debug", 1, "ads_debug", "sdk_init_done", placementName, "", "");
            }
            catch (PackageManager.NameNotFoundException ex)
            {
                ex.printStackTrace();
                Log.e("AdManager", "GG! App key not found in manifest");
            }
        }
    }

    public static void onActivityResume(){
        // On resume, a reward held while the app was in the background is sent, or native code is
        // prompted if a reward was expected.
        AdRewardManager.checkAndSendEnqueuedReward();
    }

    /**
     * Chips are credited only when playerId equals the pid stored in the Cocos2dxPrefsFile
     * preferences; any other id is ignored.
     */
    public static void onVideoAdRewardReceived(String playerId, long chips, int progress, long timestamp){

        if(getActivity() != null) {
            SharedPreferences preferences = getActivity().getApplicationContext().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
            String pid = preferences.getString("mf:t:user_configuration_pid", "");
            if (pid.equals(playerId)) {
                AdRewardManager.onVideoAdReward(chips, progress, timestamp);
            }
        }
    }

    public static void removeVideoListenersIfEnabled(){
        IronSource.removeRewardedVideoListener();
    }

    /**
     * Removing the listener stops further availability and reward callbacks. Native code is then
     * told to disable the button with the given reason, and any pending reward state is cleared.
     */
    public static void disableVideoAds(String reasonTitle, String reasonDesc) {
        removeVideoListenersIfEnabled();
        videoAdAvailability = false;
        Bundle bundle = new Bundle();
        bundle.putString("reasonTitle", reasonTitle);
        bundle.putString("reasonDesc", reasonDesc);
        runOnGLThread(RunCommand.DISABLE_ADS_BUTTON_WITH_REASON, bundle);
        AdRewardManager.reset();
    }

    /**
     * The Bundle carries values into the runnable. SEND_REWARD_INITIATION_MESSAGE passes null
     * because its case reads nothing. Nothing is queued when the activity is gone.
     */
    private static void runOnGLThread(final RunCommand command, final Bundle bundle){
        if(getActivity() != null) {
            getActivity().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    switch (command) {
                        case VIDEO_AD_AVAILABILITY_CHANGE:
                            nativeOnVideoAdAvailabilityChange(bundle.getBoolean("videoAdAvailability"),
                                    bundle.getLong("maxChips"),
                                    bundle.getInt("cappingValue"));
                            break;

                        case VIDEO_AD_REWARD:
                            nativeOnVideoAdReward(bundle.getLong("chips"),
                                    bundle.getInt("progress"),
                                    bundle.getLong("timestamp"),
                                    bundle.getBoolean("videoAdAvailability"));
                            break;

                        case SEND_REWARD_INITIATION_MESSAGE:
                            nativeSendRewardInitiationMessage();
                            break;

                        case DISABLE_ADS_BUTTON_WITH_REASON:
                            disableAdsButtonWithReason(bundle.getString("reasonTitle"), bundle.getString("reasonDesc"));
                            break;

                        default:
                            break;
                    }
                }
            });
        }
    }

    private static native void nativeOnVideoAdAvailabilityChange(boolean videoAdAvailability, long maxChips, int cappingValue);
    private static native void nativeOnVideoAdReward(long chips, int progress, long timestamp, boolean availability);
    private static native void nativeSendRewardInitiationMessage();
    private static native void disableAdsButtonWithReason(String reasonTitle, String reasonDesc);

    static class TPGRewardedVideoListener implements RewardedVideoListener {

        @Override
        public void onRewardedVideoAdOpened() {
            Log.e("AdManager","AdManager: onRewardedVideoAdOpened");
            gold.statsCount("popup", 1, "open", "AdPopUp", "", "", "");
        }

        @Override
        public void onRewardedVideoAdClosed() {
            Log.e("AdManager","AdManager: onRewardedVideoAdClosed");
            gold.statsCount("popup", 1, "close", "AdPopUp", "", "", "");
        }

        @Override
        public void onRewardedVideoAvailabilityChanged(boolean available) {
            Log.e("AdManager","AdManager: onRewardedVideoAvailabilityChanged"+available);
            // Computed once as capping value × reward per view; for example, capping 5 and a
            // reward of 100 gives maxChips 500. If the placement or its settings are null, the
            // next callback tries again.
            if(maxChips == -1 || cappingValue == -1) {
                Placement placement = IronSource.getRewardedVideoPlacementInfo(placementName);
                if (placement != null) {
                    PlacementAvailabilitySettings placementAvailabilitySettings = placement.getPlacementAvailabilitySettings();
                    if (placementAvailabilitySettings != null) {
                        cappingValue = placementAvailabilitySettings.getCappingValue();
                        maxChips = cappingValue * placement.getRewardAmount();
                    }
                }
            }
            checkAndSendAdAvailabilityChange(available);
        }

        @Override
        public void onRewardedVideoAdStarted() {
            Log.e("AdManager","AdManager: onRewardedVideoAdStarted");
        }

        @Override
        public void onRewardedVideoAdEnded() {
            Log.e("AdManager","AdManager: onRewardedVideoAdEnded");
        }

        @Override
        public void onRewardedVideoAdRewarded(Placement placement) {

            Log.e("AdManager","AdManager: onRewardedVideoAdRewarded"+placement.getPlacementName());
            // Marks a reward as expected, so a resume before the chips arrive asks native code to
            // start the reward.
            AdRewardManager.adRewardExpected = true;
            checkAndSendAdAvailabilityChange(IronSource.isRewardedVideoAvailable());
            gold.statsCount("ads", 1, "complete", "", "", "HUD_icon", "");
        }

        @Override
        public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
            Log.e("AdManager","AdManager: onRewardedVideoAdShowFailed"+ironSourceError.getErrorMessage());
            if(getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A Toast must be shown on the UI thread, hence the runnable.
                        Toast.makeText(getActivity(), "No Ads to view currently check again in sometime", Toast.LENGTH_LONG).show();
                    }
                });
            }
            gold.statsCount("ads", 1, "failure", ironSourceError.getErrorMessage(), "", "HUD_icon", "");
        }

        @Override
        public void onRewardedVideoAdClicked(Placement placement) {
            Log.e("AdManager","AdManager: onRewardedVideoAdClicked"+placement.getPlacementName());
        }
    }

    /**
     * Accumulates reward chips across callbacks. The synchronized methods keep reward arrival and
     * the resume flush from interleaving.
     */
    static class AdRewardManager {
        private static long totalChips = 0;
        private static int progress;
        private static long latestRewardTimestamp;
        private static boolean adRewardExpected = false;
        private static boolean adRewardedChipsEnqueued = false;

        static synchronized void onVideoAdReward(long chips, int progress, long timestamp){
            if(getActivity() != null) {
                // Chips add up while the app is in the background, while progress and timestamp
                // keep only the latest values. For example, rewards of 100 then 50 while
                // backgrounded lead to a single send of 150.
                totalChips += chips;
                AdRewardManager.progress = progress;
                latestRewardTimestamp = timestamp;
                if (!gold.is_app_on_foreground) {
                    adRewardedChipsEnqueued = true;
                } else {
                    sendReward(totalChips, AdRewardManager.progress, latestRewardTimestamp);
                }
            }
        }

        static synchronized void checkAndSendEnqueuedReward(){

            // A queued reward takes precedence; because sendReward calls reset, the expected flag
            // is cleared along with it.
            if(adRewardedChipsEnqueued){
                sendReward(totalChips, progress, latestRewardTimestamp);
            }
            else if(adRewardExpected){
                runOnGLThread(RunCommand.SEND_REWARD_INITIATION_MESSAGE, null);
                adRewardExpected = false;
            }
        }

        private static void sendReward(long totalChips, int progress, long timestamp){
            if(getActivity() != null) {
                // Resetting first clears the totals and both flags; the values to send were
                // already passed in as parameters, so they go out unchanged.
                reset();
                Bundle bundle = new Bundle();
                bundle.putLong("chips", totalChips);
                bundle.putInt("progress", progress);
                bundle.putLong("timestamp", timestamp);
                bundle.putBoolean("videoAdAvailability", videoAdAvailability);
                runOnGLThread(RunCommand.VIDEO_AD_REWARD, bundle);
            }
        }

        /**
         * progress is not cleared here; the next reward overwrites it.
         */
        public static void reset(){
            totalChips = 0;
            latestRewardTimestamp = 0;
            adRewardedChipsEnqueued = false;
            adRewardExpected = false;
        }
    }

    /**
     * Picks which native call the GL-thread runnable makes.
     */
    enum RunCommand{
        VIDEO_AD_AVAILABILITY_CHANGE,
        VIDEO_AD_REWARD,
        SEND_REWARD_INITIATION_MESSAGE,
        DISABLE_ADS_BUTTON_WITH_REASON
    }
}
