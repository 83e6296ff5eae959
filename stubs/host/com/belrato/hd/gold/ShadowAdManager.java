// Stand-in for the game's native library behind AdManager's native methods: records each call.
package com.belrato.hd.gold;

import com.belrato.hd.gold.ads.AdManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AdManager.class)
public class ShadowAdManager {
    /**
     * None of these runs game code; a call leaves only a string in NativeGame.calls, such as
     * "nativeSendRewardInitiationMessage[]".
     */
    @Implementation
    protected static void nativeOnVideoAdAvailabilityChange(boolean videoAdAvailability, long maxChips, int cappingValue) {
        NativeGame.record("nativeOnVideoAdAvailabilityChange", videoAdAvailability, maxChips, cappingValue);
    }

    @Implementation
    protected static void nativeOnVideoAdReward(long chips, int progress, long timestamp, boolean availability) {
        NativeGame.record("nativeOnVideoAdReward", chips, progress, timestamp, availability);
    }

    @Implementation
    protected static void nativeSendRewardInitiationMessage() {
        NativeGame.record("nativeSendRewardInitiationMessage");
    }

    @Implementation
    protected static void disableAdsButtonWithReason(String reasonTitle, String reasonDesc) {
        NativeGame.record("disableAdsButtonWithReason", reasonTitle, reasonDesc);
    }
}
