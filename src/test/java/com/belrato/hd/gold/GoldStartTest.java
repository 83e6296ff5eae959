/*
 * Starts the gold activity under Robolectric and checks what it does at launch and through
 * lifecycle changes. It covers loading configs, setting the static instance and foreground flags,
 * passing a tapped notification's JSON to the game, and reporting device identifiers. Results
 * arrive as NativeGame.calls, some from background work, so waitForCall polls for them. Static
 * state is reset before each test so a launch in one test cannot satisfy another.
 */
package com.belrato.hd.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class GoldStartTest {

    @Before
    public void setUp() {
        NativeGame.calls.clear();
        // The flag is static; clearing it means the assert after setup proves that this launch
        // finished loading configs.
        BelratoConfigs.configInitCompleted = false;
    }

    /**
     * The main looper is idled before every scan so posted work runs. The loop polls up to 200
     * times with 25 ms between tries, about five seconds, and returns null on timeout so the
     * caller's assertEquals fails.
     */
    private String waitForCall(String prefix) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String call : NativeGame.calls) {
                if (call.startsWith(prefix)) {
                    return call;
                }
            }
            Thread.sleep(25);
        }
        return null;
    }

    @Test
    public void startLoadsConfigsFollowsForegroundAndHandsNotificationToGame() throws Exception {
        String json = "{\"typenew\":\"2\",\"param1\":\"a\"}";
        // The launch intent's data is the notification JSON, and the game must receive it
        // unchanged.
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), gold.class).setData(Uri.parse(json));
        ActivityController<gold> controller = Robolectric.buildActivity(gold.class, launch).setup();

        assertSame(controller.get(), gold._staticInstance);
        assertTrue(BelratoConfigs.configInitCompleted);
        assertTrue(gold.is_app_on_foreground);
        assertFalse(gold.is_app_on_background);
        assertEquals("nativeOnNotificationClicked[" + json + "]", waitForCall("nativeOnNotificationClicked"));

        // Pausing flips both flags, foreground off and background on.
        controller.pause();
        assertFalse(gold.is_app_on_foreground);
        assertTrue(gold.is_app_on_background);

        NativeGame.calls.clear();
        // A new intent while the activity exists, followed by resume, delivers the second JSON
        // through the same call.
        controller.newIntent(new Intent().setData(Uri.parse("{\"typenew\":\"18\"}"))).resume();
        assertTrue(gold.is_app_on_foreground);
        assertEquals("nativeOnNotificationClicked[{\"typenew\":\"18\"}]", waitForCall("nativeOnNotificationClicked"));

        controller.pause().stop().destroy();
        // Destroying the activity clears the static instance.
        assertNull(gold._staticInstance);
    }

    @Test
    public void identifiersReachTheGameWithoutAdvertisingId() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("home");
        shadowOf(wifi).setBSSID("00:11:22:33:44:55");
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(wifi);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The test expects this fingerprint to be reported as emulator:true.
        ShadowBuild.setFingerprint("generic/sdk/device:15/AAAA/1:user/test-keys");

        Robolectric.buildActivity(gold.class).setup();

        String call = waitForCall("nativeUpdateIdentifiers");
        // gsfID is unknown here, the SSID keeps its quotes and is followed by the BSSID after a
        // colon, and no advertising id entry appears.
        assertEquals("nativeUpdateIdentifiers[gsfID:unknown;wifissid:\"home\":00:11:22:33:44:55;emulator:true;]", call);
    }
}
