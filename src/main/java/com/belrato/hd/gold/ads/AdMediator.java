package com.belrato.hd.gold.ads;

import android.content.Context;

/**
 * Placeholder until the rewarded-video part lands: the calls NotificationScheduler makes for ad
 * reward and ad disabling pushes, which do nothing yet.
 */
public class AdMediator {

    public static void updateMilestoneData(Context context, String adProvider, String milestoneData) {
    }

    public static void onVideoAdRewardReceived(Context context, String adProvider, long coins, int adWatchProgress,
                                               long coinsTimeSeconds, int expInstanceId, String campaignName,
                                               String msg, int adWatchedCount) {
    }

    public static void disableAdsWithReason(String entityName, String storeId) {
    }
}
