// Stand-in for the game's native library behind FakePermissionHelper's native methods: records each call.
package com.belrato.hd.gold;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FakePermissionHelper.class)
public class ShadowFakePermissionHelper {
    @Implementation
    protected void nativeLogFakePermStats(String stats) {
        NativeGame.record("nativeLogFakePermStats", stats);
    }

    @Implementation
    protected void nativeOnFakePermFlowCompleted() {
        NativeGame.record("nativeOnFakePermFlowCompleted");
    }
}
