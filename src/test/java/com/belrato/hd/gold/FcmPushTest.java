/*
 * Sends pushes through the Firebase messaging service and checks what the device ends up with. For
 * each push type it checks the notification id, layout, texts, channel and tap payload, and
 * whether the push is queued for later, dropped and counted, or handed to the game as a popup.
 * Every push goes through receive, which gives it to the service and then runs the queued push
 * work and the main looper, so results can be read right after. Static gold flags,
 * NativeGame.calls and CleverTapAPI.renderedPushes are reset before each test because they outlive
 * a test. The stats file is read whole, so stats build up within a test.
 */
package com.belrato.hd.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.clevertap.android.sdk.CleverTapAPI;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class FcmPushTest {
    /**
     * This is captured when the test object is created, before setUp switches to UTC, so tearDown
     * can put the real zone back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Context context;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // With UTC as the default zone, the hours passed to clock are the hours the window check
        // sees.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        context = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // These statics carry over between tests; resetting them means each test starts with no
        // game instance and all state flags off.
        gold._staticInstance = null;
        gold.is_app_on_foreground = gold.is_app_on_background = gold.user_leave_game = false;
        NativeGame.calls.clear();
        CleverTapAPI.renderedPushes.clear();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** Sets the phone's clock (the window check reads it) to the hour after a fixed midnight; it only goes forward. */
    static void clock(int hour, int minute) {
        // Minutes are turned into milliseconds after the fixed base; for example clock(2, 15) adds
        // 135 × 60000 = 8,100,000 ms.
        SystemClock.setCurrentTimeMillis(1893456000000L + (hour * 60L + minute) * 60000L);
    }

    /**
     * Keys and values alternate; an odd count throws ArrayIndexOutOfBoundsException when it reads
     * keyValues[i + 1].
     */
    static Bundle push(String... keyValues) {
        Bundle push = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            push.putString(keyValues[i], keyValues[i + 1]);
        }
        return push;
    }

    /** Delivers the push to FirebaseMessaging, then runs the scheduler work it queued. */
    private void receive(Bundle push) {
        Robolectric.buildService(FirebaseMessaging.class).create().get().onMessageReceived(new RemoteMessage(push));
        runScheduler();
    }

    private void runScheduler() {
        // This runs the queued push work and then drains the main-thread tasks it posted, so the
        // notification state is settled before any assertion reads it.
        ShadowJobWork.runPushWork();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View apply(Context context, RemoteViews views) {
        // Inflating into a FrameLayout parent gives a real view tree, so findViewById and getText
        // can be checked.
        return views.apply(context, new FrameLayout(context));
    }

    static String text(View view, int id) {
        // This throws ClassCastException if the id is not a TextView, and NullPointerException if
        // the id is missing from the view.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static JSONObject json(Notification notification) throws Exception {
        // The tap payload is the data string of the content intent, parsed as JSON.
        return new JSONObject(shadowOf(notification.contentIntent).getSavedIntent().getDataString());
    }

    public static String stats(Context context) {
        StatsController.sharedController().flushStatsToDisk(context);
        // The file is read without being deleted, so text from earlier in the same test stays; a
        // missing file gives an empty string.
        try {
            return new String(Files.readAllBytes(StatsController.getStatsFile(context).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    @Test
    public void inHoursPushesAreShownWithTheirLayoutsWhileTheGameIsClosed() throws Exception {
        // 12:00 is inside the display window, so every push here is shown at once.
        clock(12, 0);
        // Type 1 is shown under id 1, and the HTML in the title is stripped to plain text.
        receive(push("typenew", "1", "title", "Come <b>back</b>", "text", "t", "button_small", "Play"));
        Notification global = notifications.getNotification(1);
        View small = apply(context, global.contentView);
        assertEquals(R.layout.broadcastnotif, global.contentView.getLayoutId());
        assertEquals("Come back", text(small, R.id.textView1));
        assertEquals("Play", text(small, R.id.joinButton));
        assertNull(global.bigContentView);
        assertEquals(Constants.DEFAULT_NOTF_CHANNEL_ID, global.getChannelId());

        // The avatar is saved under the id that param6 gives below, so the win push can use it as
        // its large icon.
        File avatar = new File(context.getFilesDir(), "profilePic/avatar_77.jpg");
        avatar.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(avatar)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Type 3 reuses id 1 and replaces the notification before it. The param7 codes 0, 22 and
        // 12 are expected as A, a ten split across card2 and cardten2, and K.
        receive(push("typenew", "3", "title", "You won", "text", "t", "param3", "win|camp|r1", "param6", "77",
                "param8", "0", "param7", "0,22,12"));
        Notification win = notifications.getNotification(1);
        View cards = apply(context, win.contentView);
        assertEquals(R.layout.winnotif, win.contentView.getLayoutId());
        assertEquals("A", text(cards, R.id.card1));
        assertEquals("1", text(cards, R.id.card2));
        assertEquals("0", text(cards, R.id.cardten2));
        assertEquals("K", text(cards, R.id.card3));
        assertNotNull(win.getLargeIcon());
        JSONObject tapped = json(win);
        assertEquals(3, tapped.getInt("type"));
        // The card codes reach the tap payload joined by colons instead of commas.
        assertEquals("0:22:12", tapped.getString("class"));
        // The display stat takes its family, r1, from the third part of param3.
        assertTrue(stats(context).contains("\"counter\":\"push_notif_display\",\"value\":1,\"kingdom\":\"\",\"family\":\"r1\""));
        // A push with only two card codes still gives a notification with its title.
        receive(push("typenew", "3", "title", "Two cards", "text", "t", "param7", "0,22"));
        assertEquals("Two cards", text(apply(context, notifications.getNotification(1).contentView), R.id.textView1));

        // game_type 1 switches to the poker layouts and sound; the five cards are checked on the
        // big view.
        receive(push("typenew", "3", "game_type", "1", "title", "Royal", "text", "t", "param7", "12,0,5,27,40"));
        Notification poker = notifications.getNotification(1);
        View five = apply(context, poker.bigContentView);
        assertEquals(R.layout.pokerwinnotif, poker.contentView.getLayoutId());
        assertEquals("A", text(five, R.id.Card1));
        assertEquals("K", text(five, R.id.Card2));
        assertEquals("2", text(five, R.id.Card5Real));
        assertTrue(poker.sound.toString().endsWith("/" + R.raw.poker_notif_sound));

        receive(push("typenew", "3", "game_type", "2", "title", "A/B", "text", "t", "chipswon", "100,200"));
        Notification ab = notifications.getNotification(1);
        assertEquals(R.layout.abwinnotifshort, ab.contentView.getLayoutId());
        assertEquals(R.layout.abwinnotifexpanded, ab.bigContentView.getLayoutId());
        // The chipswon values are also joined by a colon in the tap payload.
        assertEquals("100:200", json(ab).getString("class"));

        // Type 13 with button_large puts that text on the JoinButton of the big view.
        receive(push("typenew", "13", "title", "Your table", "text", "t", "button_large", "Sit"));
        Notification table = notifications.getNotification(1);
        assertEquals(R.layout.winnotif, table.contentView.getLayoutId());
        assertEquals("Sit", text(apply(context, table.bigContentView), R.id.JoinButton));

        receive(push("typenew", "14", "title", "Offer", "text", "Long offer text"));
        Notification promo = notifications.getNotification(1);
        // Type 14 uses the system big-text style with no custom views, on the low priority
        // channel.
        assertNull(promo.contentView);
        assertEquals("Long offer text", promo.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(Constants.LOW_PRIORITY_NOTF_CHANNEL_ID, promo.getChannelId());

        // The server only has to live through receive, which fetches the picture named in param1
        // for the big-picture style.
        StandInServer server = new StandInServer(0).start();
        receive(push("typenew", "12", "title", "Picture", "text", "t", "param1", server.address() + "/promo"));
        server.stop();
        assertEquals("Picture", notifications.getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());

        // Invites use id 2, so they do not replace the id 1 notifications above.
        receive(push("typenew", "2", "title", "Join me", "text", "t", "param4", "p1", "param5", "p2"));
        Notification invite = notifications.getNotification(2);
        assertEquals(R.layout.invitenotif, invite.contentView.getLayoutId());
        assertEquals("Join me", text(apply(context, invite.contentView), R.id.textView1));
    }

    @Test
    public void gamePlayPushesShowUnderIdThreeWhileTheGameIsInTheBackground() throws Exception {
        // Gameplay pushes are shown at once even at 23:30, while the game is in the background.
        clock(23, 30);
        gold.is_app_on_background = true;
        // A negative code shows a card back in the first slot. A ts of now with a timer of 30000
        // sets a deadline about 30 seconds ahead.
        receive(push("typenew", "7", "title", "t", "text", "Your <i>turn</i>", "param7", "-2,13,1",
                "timer", "30000", "ts", String.valueOf(System.currentTimeMillis())));
        Notification turn = notifications.getNotification(3);
        View views = apply(context, turn.contentView);
        assertEquals(R.layout.selfturnnotif, turn.contentView.getLayoutId());
        assertEquals("Your turn", text(views, R.id.textView1));
        assertEquals(View.VISIBLE, views.findViewById(R.id.cardback1).getVisibility());
        assertEquals("A", text(views, R.id.card2));
        // time_remaining is an absolute deadline in seconds; subtracting now leaves 30, and the
        // lower bound of 25 allows for time spent running the test.
        long remaining = json(turn).getLong("time_remaining") - System.currentTimeMillis() / 1000;
        assertTrue(remaining > 25 && remaining <= 30);

        receive(push("typenew", "9", "title", "You won the pot", "text", "t", "param7", "1,2,3"));
        Notification youWin = notifications.getNotification(3);
        assertEquals(R.layout.youwinnotif, youWin.contentView.getLayoutId());
        assertEquals("2", text(apply(context, youWin.contentView), R.id.card1));

        // A broadcast with button_large shows its text on JoinButton2, hides JoinButton and uses
        // the important channel.
        receive(push("typenew", "8", "title", "Ann won", "text", "t", "param7", "1,2,3", "button_large", "Watch"));
        Notification broadcast = notifications.getNotification(3);
        View big = apply(context, broadcast.bigContentView);
        assertEquals(R.layout.broadcastnotif, broadcast.contentView.getLayoutId());
        assertEquals("Watch", text(big, R.id.JoinButton2));
        assertEquals(View.INVISIBLE, big.findViewById(R.id.JoinButton).getVisibility());
        assertEquals(Constants.IMPORTANT_NOTF_CHANNEL_ID, broadcast.getChannelId());
        // Receiving the broadcast also sets this static flag.
        assertTrue(NotificationScheduler.received_next_notif);

        // A turn push with no timer is not shown: id 3 still holds the broadcast, and a
        // no_notif_queued stat is written.
        receive(push("typenew", "7", "title", "t", "text", "no timer"));
        assertEquals(broadcast, notifications.getNotification(3));
        assertTrue(stats(context).contains("\"phylum\":\"no_notif_queued\""));
        receive(push("typenew", "7", "title", "t", "text", "Two cards", "param7", "1,2",
                "timer", "30000", "ts", String.valueOf(System.currentTimeMillis())));
        assertEquals("Two cards", text(apply(context, notifications.getNotification(3).contentView), R.id.textView1));
    }

    @Test
    public void outOfHoursPushIsQueuedForTheWindowAndComesBackOnce() throws Exception {
        // 02:15 is outside the window. The two preferences written next feed the spread that is
        // added to the alarm time.
        clock(2, 15);
        context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit()
                .putInt("exp:tpg_notifications_client_throttle", 2).putString("mf:t:user_configuration_pid", "12345").commit();
        // This is taken before receive, so the delay measured from it can only exceed the computed
        // 420 minutes by the time receive takes.
        long before = Calendar.getInstance().getTimeInMillis();
        receive(push("typenew", "3", "title", "Late win", "text", "t"));
        // Nothing is shown; the push is held and an alarm is set in its place.
        assertNull(notifications.getNotification(1));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // 45 minutes to 03:00, six hours to 09:00, and the pid's 15 minutes of spread
        long delay = alarm.getTriggerAtMs() - before;
        assertTrue(delay >= (45 + 360 + 15) * 60000L && delay < (45 + 360 + 15) * 60000L + 5000);

        // 09:20 is inside the window, so firing the alarm now shows the held push.
        clock(9, 20);
        // Sending the alarm's PendingIntent, then draining the looper and the push work, replays
        // the stored push.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        runScheduler();
        assertEquals("Late win", text(apply(context, notifications.getNotification(1).contentView), R.id.textView1));

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Firing the same alarm again at 23:50 shows nothing and sets no new alarm, so a held push
        // comes back only once.
        clock(23, 50);
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        runScheduler();
        assertNull(notifications.getNotification(1));
        assertNull(alarms.getNextScheduledAlarm());
        String stats = stats(context);
        // Both the replay and the earlier queueing are written to stats.
        assertTrue(stats.contains("\"kingdom\":\"requedNotif\""));
        assertTrue(stats.contains("\"phylum\":\"notifQueued\""));
    }

    @Test
    public void droppedPushesAreCountedWithTheirReason() {
        clock(12, 0);
        // Each of the first four pushes is dropped for one of the reasons checked below: an
        // unknown type, type 6 with both game flags off, type 3 when the game went to the
        // background 30 seconds ago with game_mode 100, and an empty bundle.
        receive(push("typenew", "x1", "title", "t"));
        receive(push("typenew", "6", "title", "t", "text", "t"));
        gold.is_app_on_background = true;
        context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit().putInt("mf:t:game_mode", 100)
                .putString("mf:t:app_entered_background_timestamp", String.valueOf(System.currentTimeMillis() / 1000 - 30)).commit();
        receive(push("typenew", "3", "title", "t", "text", "t"));
        receive(new Bundle());
        // A bundle carrying wzrk_pn is handed to CleverTapAPI for rendering instead of the
        // notification manager.
        Bundle fromCleverTap = push("wzrk_pn", "true", "nm", "Hi");
        receive(fromCleverTap);

        assertEquals(0, notifications.size());
        assertEquals(1, CleverTapAPI.renderedPushes.size());
        assertEquals("Hi", CleverTapAPI.renderedPushes.get(0).getString("nm"));
        String stats = stats(context);
        for (String reason : new String[] {"type-not-found", "bcast-app-killed", "app-bg-drop", "emptyData"}) {
            assertTrue(reason, stats.contains("\"kingdom\":\"clientDrop\",\"phylum\":\"" + reason + "\""));
        }
        // Splitting on the token and subtracting one counts how often it occurs. This holds
        // because each stat line ends in a brace rather than the token; three of the five pushes
        // are recorded as received.
        assertEquals(3, stats.split("clientReceive").length - 1);
    }

    @Test
    public void foregroundPushesReachTheGameAsPopups() {
        // A game instance together with the foreground flag sends pushes to native popups instead
        // of notifications.
        gold._staticInstance = Robolectric.buildActivity(gold.class).get();
        gold.is_app_on_foreground = true;
        // param1 is split on & and then on |, so 1&Ann|p9|Enjoy|500 reaches the game as Ann, p9,
        // 500, Enjoy, 1.
        receive(push("typenew", "18", "param1", "1&Ann|p9|Enjoy|500"));
        receive(push("typenew", "2", "param1", "a", "param2", "b", "param3", "c"));
        // The halves of param3 come first, then the halves of param1: ord1, failed, Paid, Retry
        // later.
        receive(push("typenew", "23", "param1", "Paid&Retry later", "param3", "ord1&failed"));
        // Four pushes make only three calls, so this order with status success makes no popup
        // call.
        receive(push("typenew", "23", "param1", "Paid&Done", "param3", "ord2&success"));

        assertEquals(3, NativeGame.calls.size());
        assertEquals("nativeShowChipsGiftPopup[Ann, p9, 500, Enjoy, 1]", NativeGame.calls.get(0));
        assertEquals("nativeShowInvite[a, b, c]", NativeGame.calls.get(1));
        assertEquals("nativeShowPaytmOrderStatusPopup[ord1, failed, Paid, Retry later]", NativeGame.calls.get(2));
        assertEquals(0, notifications.size());
        assertFalse(stats(context).contains("clientDrop"));
    }
}
