// Stand-in for the game's native library behind gold's native methods: records each call.
package com.belrato.hd.gold;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(gold.class)
public class ShadowGold extends ShadowActivity {
    /**
     * Instance and static native methods alike run no game code here and return nothing, so a test
     * can read what the game was handed only from NativeGame.calls.
     */
    @Implementation
    protected void nativeOnViralRequestSuccess(String statsCallbackLabel, String recipientIds) {
        NativeGame.record("nativeOnViralRequestSuccess", statsCallbackLabel, recipientIds);
    }

    @Implementation
    protected void nativeOnViralRequestCancel(String statsCallbackLabel) {
        NativeGame.record("nativeOnViralRequestCancel", statsCallbackLabel);
    }

    @Implementation
    protected static void nativeOnNotificationClicked(String json) {
        NativeGame.record("nativeOnNotificationClicked", json);
    }

    @Implementation
    protected static void nativeShowInvite(String param1, String param2, String param3) {
        NativeGame.record("nativeShowInvite", param1, param2, param3);
    }

    @Implementation
    protected static void nativeShowChipsGiftPopup(String senderName, String senderPid, String chips,
                                                   String message, String updateType) {
        NativeGame.record("nativeShowChipsGiftPopup", senderName, senderPid, chips, message, updateType);
    }

    @Implementation
    protected static void nativeShowPaytmOrderStatusPopup(String orderId, String status, String title,
                                                          String message) {
        NativeGame.record("nativeShowPaytmOrderStatusPopup", orderId, status, title, message);
    }

    @Implementation
    protected static void nativeTrackPaymentStartTime() {
        NativeGame.record("nativeTrackPaymentStartTime");
    }

    @Implementation
    protected static void nativeProcessPurchase(String packageId, String token, String orderId) {
        NativeGame.record("nativeProcessPurchase", packageId, token, orderId);
    }

    @Implementation
    protected static void nativeOrderProcessing(boolean success, String packageId, String message) {
        NativeGame.record("nativeOrderProcessing", success, packageId, message);
    }

    @Implementation
    protected static void nativeUpdateIdentifiers(String identifiers) {
        NativeGame.record("nativeUpdateIdentifiers", identifiers);
    }
}
