// Stand-in for the ironSource mediation SDK (rewarded video only, no network). It has no video
// until a test's own call offers one (offerVideo); a shown video is used up and counts towards its
// placement's capping. The listener is called in the order the SDK calls it.
package com.ironsource.mediationsdk;

import android.app.Activity;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.HashMap;
import java.util.Map;

public class IronSource {
    public enum AD_UNIT {REWARDED_VIDEO}

    /** Test-facing: how often init ran, with which app key, and the user id set for the last show. */
    public static int initCount;
    public static String appKey;
    public static String dynamicUserId;

    private static RewardedVideoListener listener;
    private static boolean videoLoaded;
    private static final Map<String, Placement> placements = new HashMap<>();
    private static final Map<String, Integer> shows = new HashMap<>();

    /**
     * Only records the call; the SDK starts loading videos, but here none loads until offerVideo.
     */
    public static void init(Activity activity, String key, AD_UNIT... adUnits) {
        initCount++;
        appKey = key;
    }

    public static void setRewardedVideoListener(RewardedVideoListener rewardedVideoListener) {
        listener = rewardedVideoListener;
    }

    public static void removeRewardedVideoListener() {
        listener = null;
    }

    public static void setDynamicUserId(String userId) {
        dynamicUserId = userId;
    }

    public static boolean isRewardedVideoAvailable() {
        return videoLoaded;
    }

    public static Placement getRewardedVideoPlacementInfo(String placementName) {
        return placements.get(placementName);
    }

    public static boolean isRewardedVideoPlacementCapped(String placementName) {
        Placement placement = placements.get(placementName);
        Integer shown = shows.get(placementName);
        return placement != null && placement.getPlacementAvailabilitySettings() != null && shown != null
                && shown >= placement.getPlacementAvailabilitySettings().getCappingValue();
    }

    /**
     * All callbacks fire synchronously within this call, unlike the SDK, which reports them over
     * time as the video plays.
     */
    public static void showRewardedVideo(String placementName) {
        Placement placement = placements.get(placementName);
        RewardedVideoListener l = listener;
        if (!videoLoaded || placement == null || isRewardedVideoPlacementCapped(placementName)) {
            if (l != null) {
                l.onRewardedVideoAdShowFailed(new IronSourceError(509, "Show Fail - No ads to show"));
            }
            return;
        }
        videoLoaded = false;
        // Shows are counted until reset(), in no time window, unlike the SDK's capping, which can
        // renew per hour or day.
        shows.merge(placementName, 1, Integer::sum);
        if (l != null) {
            l.onRewardedVideoAdOpened();
            l.onRewardedVideoAvailabilityChanged(false);
            l.onRewardedVideoAdStarted();
            l.onRewardedVideoAdEnded();
            l.onRewardedVideoAdRewarded(placement);
            l.onRewardedVideoAdClosed();
        }
    }

    /** Test-facing: a video loads for the placement, and the listener hears it is available. */
    public static void offerVideo(Placement placement) {
        placements.put(placement.getPlacementName(), placement);
        videoLoaded = true;
        if (listener != null) {
            listener.onRewardedVideoAvailabilityChanged(true);
        }
    }

    /** Test-facing: back to a fresh SDK with no video. */
    public static void reset() {
        initCount = 0;
        appKey = null;
        dynamicUserId = null;
        listener = null;
        videoLoaded = false;
        placements.clear();
        shows.clear();
    }
}
