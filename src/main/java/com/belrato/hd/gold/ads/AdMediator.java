/*
 * Static bridge from ad-related pushes into the game. Milestones are written to the game's shared
 * preferences. Rewards and ad disabling are forwarded to AdManager, with rewards tagged with the
 * player id read from the same preference file.
 */
package com.belrato.hd.gold.ads;

import android.content.Context;
import android.util.Log;

/**
 * Entry of the ad pushes (NotificationScheduler): milestones go to the game's settings, rewards and
 * disabling go through AdManager.
 */
public class AdMediator {

    private static final String PREFS = "Cocos2dxPrefsFile";
    private static final String PID_KEY = "mf:t:user_configuration_pid";
    /**
     * Prefix of a per-provider key: provider "x" is stored under "mf:t:video_ad_milestone_x", and
     * a later milestone for the same provider overwrites it.
     */
    static final String MILESTONE_KEY = "mf:t:video_ad_milestone_";

    /** Kept where the game reads its settings, one value per ad provider. */
    public static void updateMilestoneData(Context context, String adProvider, String milestone) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(MILESTONE_KEY + adProvider, milestone).apply();
    }

    /** A reward push is sent to this device's player, so it is credited to the saved pid. */
    public static void onVideoAdRewardReceived(Context context, String adProvider, long coins, int progress,
                                               long coinsTimeSeconds, int expInstanceId, String campaignName,
                                               String msg, int adWatchedCount) {
        Log.d("AdMediator", "reward " + adProvider + " " + coins + " exp " + expInstanceId + " " + campaignName
                + " " + msg + " watched " + adWatchedCount);
        // When no pid has been saved yet, the reward is forwarded with an empty pid.
        String pid = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PID_KEY, "");
        AdManager.onVideoAdRewardReceived(pid, coins, progress, coinsTimeSeconds);
    }

    public static void disableAdsWithReason(String reasonTitle, String reasonDesc) {
        AdManager.disableVideoAds(reasonTitle, reasonDesc);
    }
}
