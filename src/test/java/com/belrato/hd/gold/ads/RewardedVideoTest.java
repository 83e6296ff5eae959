/*
 * Robolectric tests of AdManager's rewarded-video flow, using IronSource's test class, a running
 * gold activity, and NativeGame.calls, which records each call into the game as a string. setUp
 * puts AdManager's static state and its reward manager back to their starting values, because
 * statics last across tests in the same JVM; it then starts the activity and stores player id p42
 * in the Cocos2dx preferences. Availability comes from offer, and rewards and ad-disable messages
 * come as Firebase pushes handled through ShadowJobWork. assertGameGot is the single check point:
 * the game calls it expects are posted to the main looper.
 */
package com.belrato.hd.gold.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.belrato.hd.gold.FcmPushTest;
import com.belrato.hd.gold.FirebaseMessaging;
import com.belrato.hd.gold.NativeGame;
import com.belrato.hd.gold.ShadowJobWork;
import com.belrato.hd.gold.gold;
import com.google.firebase.messaging.RemoteMessage;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.model.PlacementAvailabilitySettings;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RewardedVideoTest {
    /**
     * One name used both for init and for every offered placement, so the offers match what
     * AdManager asked for.
     */
    private static final String PLACEMENT = "DefaultRewardedVideo";
    private ActivityController<gold> controller;
    private gold activity;

    @Before
    public void setUp() {
        IronSource.reset();
        ReflectionHelpers.setStaticField(AdManager.class, "sdkInitialized", false);
        ReflectionHelpers.setStaticField(AdManager.class, "videoAdAvailability", false);
        ReflectionHelpers.setStaticField(AdManager.class, "maxChips", -1L);
        ReflectionHelpers.setStaticField(AdManager.class, "cappingValue", -1);
        AdManager.AdRewardManager.reset();
        controller = Robolectric.buildActivity(gold.class).setup();
        activity = controller.get();
        activity.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit()
                .putString("mf:t:user_configuration_pid", "p42").commit();
        NativeGame.calls.clear();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private void assertGameGot(String... calls) {
        // Game calls are posted to the main looper, so they only show up after it idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(calls), NativeGame.calls);
        // Clearing makes each later check see only the calls made since this one, in order.
        NativeGame.calls.clear();
    }

    private static void offer(int capping) {
        // Reward 100 with the given capping; the game is told reward times capping, so offer(3)
        // arrives as "true, 300, 3".
        IronSource.offerVideo(new Placement(PLACEMENT, 100, new PlacementAvailabilitySettings(capping)));
    }

    @Test
    public void initStartsTheSdkOnceAndAvailabilityReachesTheGame() {
        AdManager.init(activity, PLACEMENT);
        assertEquals("ironsource-app-key", IronSource.appKey);
        // Init alone reports nothing to the game until the SDK offers a video.
        assertGameGot();

        offer(3);
        assertGameGot("nativeOnVideoAdAvailabilityChange[true, 300, 3]");
        // A second init leaves initCount at 1 but repeats the current availability to the game.
        AdManager.init(activity, PLACEMENT);
        assertEquals(1, IronSource.initCount);
        assertGameGot("nativeOnVideoAdAvailabilityChange[true, 300, 3]");
    }

    @Test
    public void shownVideoCarriesThePlayerIdAndACappedPlacementIsUnavailable() {
        AdManager.init(activity, PLACEMENT);
        // Opening before any offer only shows the toast and reaches neither the SDK nor the game.
        AdManager.openRewardedVideo();
        assertEquals("No Ads to view currently check again in sometime", ShadowToast.getTextOfLatestToast());

        // Capping 1 lets exactly one view happen before the placement runs out.
        offer(1);
        assertGameGot("nativeOnVideoAdAvailabilityChange[true, 100, 1]");
        AdManager.openRewardedVideo();
        assertEquals("p42", IronSource.dynamicUserId);
        // used up and capped: unavailable on the show's availability change and on the reward
        assertGameGot("nativeOnVideoAdAvailabilityChange[false, 100, 1]",
                "nativeOnVideoAdAvailabilityChange[false, 100, 1]");
        assertFalse(AdManager.isVideoAdAvailable());
        // the reward push has not come yet: the game is told one is on its way
        controller.pause().resume();
        // The resume after the shown video tells the game a reward is coming, because no reward
        // push has arrived yet.
        assertGameGot("nativeSendRewardInitiationMessage[]");
    }

    /** A push as Firebase delivers it, through NotificationScheduler's work. */
    private void push(String type, String param1, String param2, String param3) {
        Bundle data = new Bundle();
        data.putString("typenew", type);
        data.putString("param1", param1);
        data.putString("param2", param2);
        data.putString("param3", param3);
        // Type 21 pushes carry the reward in param1 as pipe-separated fields, with chips second
        // and time third.
        Robolectric.buildService(FirebaseMessaging.class).create().get().onMessageReceived(new RemoteMessage(data));
        ShadowJobWork.runPushWork();
    }

    @Test
    public void rewardPushReachesTheGameAtOnceInForegroundAndSummedOnResume() {
        // In the foreground the reward reaches the game at once as chips 500, param2 3 and time
        // 1700000000, and "MS|5" in param3 stores milestone 5 under the IS key.
        push("21", "IS|500|1700000000|7|camp", "3", "MS|5");
        assertGameGot("nativeOnVideoAdReward[500, 3, 1700000000, false]");
        assertEquals("5", activity.getStringForKey(AdMediator.MILESTONE_KEY + "IS", ""));

        controller.pause();
        // While paused, rewards are held: the 500 push, even though it repeats the earlier one,
        // and the 200 push are both kept, and the one whose chips field is "x" is dropped.
        push("21", "IS|500|1700000000|7|camp", "3", null);
        push("21", "IS|200|1700000060|7|camp", "4", null);
        push("21", "IS|x|1700000060|7|camp", "4", null);
        assertGameGot();
        controller.resume();
        // On resume the held rewards arrive as one call: chips 500+200=700, with the newest push's
        // param2 4 and time 1700000060.
        assertGameGot("nativeOnVideoAdReward[700, 4, 1700000060, false]");
        assertTrue(FcmPushTest.stats(activity).contains("\"kingdom\":\"clientDrop\",\"phylum\":\"chips not parsable\""));

        // A reward for another user id is never delivered, so the next resume brings the game
        // nothing.
        AdManager.onVideoAdRewardReceived("someone-else", 500, 5, 1700000120L);
        controller.pause().resume();
        assertGameGot();
    }

    @Test
    public void disablePushDetachesTheListenerAndTellsTheGame() {
        AdManager.init(activity, PLACEMENT);
        offer(3);
        assertGameGot("nativeOnVideoAdAvailabilityChange[true, 300, 3]");
        // A type 22 push with only two fields is rejected and logged as a stat, and the game hears
        // nothing.
        push("22", "rewarded|Ads off", null, null);
        assertGameGot();
        assertTrue(FcmPushTest.stats(activity).contains("\"phylum\":\"Invalid Ads Disable PN\""));
        push("22", "rewarded|Ads off|store-9", null, null);
        // With three fields the game gets the reason and the third field, availability drops to
        // false, and the later offer is no longer passed on.
        assertGameGot("disableAdsButtonWithReason[Ads off, store-9]");
        assertFalse(AdManager.isVideoAdAvailable());
        offer(3);
        assertGameGot();
    }
}
