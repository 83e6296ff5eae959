/*
 * Sends GCM pushes through the broadcast receiver and the intent service it starts. It then checks
 * the notifications, alarms, stats, native calls and server requests that follow. gcm builds a
 * push with the keys the server always sends, deliver gives it to GcmBroadcastReceiver, and
 * runService runs every started service before idling the main looper. Turn pushes start a timer
 * that updates notification id 3 from another thread, so those tests poll with await or sleep
 * instead of reading at once. Static gold flags and NativeGame.calls are reset before each test.
 */
package com.belrato.hd.gold;

import static com.belrato.hd.gold.FcmPushTest.apply;
import static com.belrato.hd.gold.FcmPushTest.clock;
import static com.belrato.hd.gold.FcmPushTest.push;
import static com.belrato.hd.gold.FcmPushTest.text;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ProgressBar;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GcmPushTest {
    private final TimeZone zone = TimeZone.getDefault();
    private Application context;
    private NotificationManager manager;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        context = RuntimeEnvironment.getApplication();
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = shadowOf(manager);
        gold._staticInstance = null;
        gold.is_app_on_foreground = gold.is_app_on_background = gold.user_leave_game = false;
        NativeGame.calls.clear();
    }

    @After
    public void tearDown() {
        // stops a turn timer still running
        gold.is_app_on_foreground = true;
        TimeZone.setDefault(zone);
    }

    /** A GCM push as the server sends it (param3, param4 and param6 always present). */
    private static Bundle gcm(String... keyValues) {
        // The defaults go in first so putAll lets the caller's values replace them; a test that
        // needs a key missing removes it afterwards.
        Bundle push = push("param3", "", "param4", "", "param6", "");
        push.putAll(push(keyValues));
        return push;
    }

    /** Delivers the push through GcmBroadcastReceiver and runs the GCMIntentService it starts. */
    private void deliver(Bundle push) {
        // The intent carries the c2dm receive action and the push as extras, the way a delivery
        // arrives.
        new GcmBroadcastReceiver().onReceive(context, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(push));
        runService();
    }

    private void runService() {
        // The loop runs until no started service is left, so a service started while another is
        // handled also runs.
        for (Intent started; (started = shadowOf(context).getNextStartedService()) != null; ) {
            Robolectric.buildService(GCMIntentService.class, started).create().get().onHandleIntent(started);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // This polls up to 100 times with 50 ms between tries, about five seconds; the final
        // assert makes a timeout fail the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private int progress() {
        // The progress bar is read from a freshly inflated copy of notification 3's small view,
        // which the timer keeps replacing.
        return ((ProgressBar) apply(context, notifications.getNotification(3).contentView).findViewById(R.id.progressBar1)).getProgress();
    }

    @Test
    public void gcmPushesAreShownPerTypeWithTheirLayout() throws Exception {
        clock(12, 0);
        // Type 3 is shown under id 1 with the win layouts; code 12 shows as K in the third card of
        // the big view.
        deliver(gcm("typenew", "3", "title", "You <b>won</b>", "text", "t", "param7", "0,22,12"));
        Notification win = notifications.getNotification(1);
        assertEquals(R.layout.winnotif, win.contentView.getLayoutId());
        assertEquals("You won", text(apply(context, win.contentView), R.id.textView1));
        assertEquals("K", text(apply(context, win.bigContentView), R.id.Card3));

        deliver(gcm("typenew", "3", "game_type", "1", "title", "Royal", "text", "t", "param7", "12,0,5,27,40"));
        Notification poker = notifications.getNotification(1);
        // On this path poker puts the five-card layout in the big view, and the small view's card1
        // shows A; the poker sound is set as well.
        assertEquals(R.layout.pokerwinnotifexpanded, poker.bigContentView.getLayoutId());
        assertEquals("A", text(apply(context, poker.contentView), R.id.card1));
        assertTrue(poker.sound.toString().endsWith("/" + R.raw.poker_notif_sound));

        deliver(gcm("typenew", "3", "game_type", "2", "title", "A/B", "text", "t", "chipswon", "5,6"));
        assertEquals(R.layout.abwinnotifshort, notifications.getNotification(1).contentView.getLayoutId());

        // Type 13 picks its layout from the first field of param3: win gives winnotif, invite
        // gives invitenotif with no big view, and promo gives broadcastnotif. The second and third
        // fields become kingdom c and family r in the display stat.
        deliver(gcm("typenew", "13", "title", "Table", "text", "t", "param3", "win|c|r", "button_large", "Sit"));
        Notification tableWin = notifications.getNotification(1);
        assertEquals(R.layout.winnotif, tableWin.contentView.getLayoutId());
        assertEquals("Sit", text(apply(context, tableWin.bigContentView), R.id.JoinButton));
        StatsController.sharedController().flushStatsToDisk(context);
        assertTrue(new String(Files.readAllBytes(StatsController.getStatsFile(context).toPath()), UTF_8).contains(
                "{\"counter\":\"push_notif_display\",\"value\":1,\"kingdom\":\"c\",\"class\":\"\",\"family\":\"r\""));

        deliver(gcm("typenew", "13", "title", "Table", "text", "t", "param3", "invite|c|r"));
        assertEquals(R.layout.invitenotif, notifications.getNotification(1).contentView.getLayoutId());
        assertNull(notifications.getNotification(1).bigContentView);
        deliver(gcm("typenew", "13", "title", "Table", "text", "t", "param3", "promo|c|r"));
        assertEquals(R.layout.broadcastnotif, notifications.getNotification(1).contentView.getLayoutId());

        // Invites use id 2 and leave the id 1 notification alone.
        deliver(gcm("typenew", "2", "title", "Join me", "text", "t"));
        assertEquals(R.layout.invitenotif, notifications.getNotification(2).contentView.getLayoutId());

        gold.is_app_on_background = true;
        // In the background a broadcast goes to id 3 with the expanded win layout as its big view,
        // and code 1 shows as 2.
        deliver(gcm("typenew", "8", "title", "Ann won", "text", "t", "param7", "1,2,3"));
        Notification broadcast = notifications.getNotification(3);
        assertEquals(R.layout.broadcastnotif, broadcast.contentView.getLayoutId());
        assertEquals(R.layout.winnotifexpanded, broadcast.bigContentView.getLayoutId());
        assertEquals("2", text(apply(context, broadcast.contentView), R.id.card1));
    }

    @Test
    public void pushForAnotherPlayerIsIgnoredAndOutOfHoursPushComesBackByAlarm() throws Exception {
        // The stored player file holds pid 555. A push whose param4 names another pid shows
        // nothing and does not leave its wake lock held.
        FileUtil.putFileContent(new File(context.getFilesDir(), "prefix.bin").getPath(), "555,abc", false);
        clock(12, 0);
        deliver(gcm("typenew", "3", "title", "Not yours", "text", "t", "param4", "777"));
        assertEquals(0, notifications.size());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // param4 is removed rather than left empty, and a push without the key is shown whatever
        // pid is stored.
        Bundle noPid = gcm("typenew", "3", "title", "For all", "text", "t");
        noPid.remove("param4");
        deliver(noPid);
        assertEquals("For all", notifications.getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        manager.cancelAll();

        // clock only moves forward, so reaching 02:15 after 12:00 needs the next day.
        clock(24 + 2, 15); // the next day
        deliver(gcm("typenew", "3", "title", "Yours", "text", "t", "param4", "555"));
        assertEquals(0, notifications.size());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        // From 02:15 to 09:00 is 405 minutes. The delay is measured after delivery, so it is at
        // most that and within five seconds of it.
        long delay = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(delay > 405 * 60000L - 5000 && delay <= 405 * 60000L);

        // 09:01 is inside the window, so firing the alarm replays the held push and shows it under
        // id 1.
        clock(24 + 9, 1);
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        runService();
        assertEquals("Yours", notifications.getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void foregroundGcmPushesReachTheGame() {
        gold._staticInstance = Robolectric.buildActivity(gold.class).get();
        gold.is_app_on_foreground = true;
        // 2&Bo|p3|Hi|900 reaches the game as Bo, p3, 900, Hi, 2, the same field order as on the
        // FCM path.
        deliver(gcm("typenew", "18", "title", "Gift", "text", "t", "param1", "2&Bo|p3|Hi|900"));
        deliver(gcm("typenew", "2", "title", "Join", "text", "t", "param1", "a", "param2", "b", "param3", "c"));
        assertEquals("nativeShowChipsGiftPopup[Bo, p3, 900, Hi, 2]", NativeGame.calls.get(0));
        assertEquals("nativeShowInvite[a, b, c]", NativeGame.calls.get(1));
        assertEquals(0, notifications.size());
    }

    @Test
    public void turnTimerAdvancesUntilTheGameComesToTheForeground() throws Exception {
        gold.is_app_on_background = true;
        // ts is ten seconds in the past and the timer is 15 seconds, so the first reading is
        // expected to be 10 or 11, and later readings grow.
        deliver(gcm("typenew", "7", "title", "Your turn", "text", "t", "param7", "1,2,3", "timer", "15000",
                "ts", String.valueOf(System.currentTimeMillis() - 10000)));
        await(() -> notifications.getNotification(3) != null);
        int first = progress();
        assertTrue(first >= 10 && first < 12);
        assertEquals(R.layout.selfturnnotif, notifications.getNotification(3).contentView.getLayoutId());
        await(() -> progress() > first);

        // Coming to the foreground makes the timer remove notification 3.
        gold.is_app_on_foreground = true;
        await(() -> notifications.getNotification(3) == null);
    }

    @Test
    public void newerBroadcastStopsTheTimerAndKeepsItsNotification() throws Exception {
        gold.is_app_on_background = true;
        deliver(gcm("typenew", "7", "title", "Your turn", "text", "t", "param7", "1,2,3", "timer", "15000",
                "ts", String.valueOf(System.currentTimeMillis() - 10000)));
        await(() -> notifications.getNotification(3) != null);
        // The 1.5 s wait gives a still-running timer time to redraw id 3; the broadcast layout
        // must still be there afterwards.
        deliver(gcm("typenew", "11", "title", "Bo packed", "text", "t"));
        Thread.sleep(1500);
        assertEquals(R.layout.broadcastnotif, notifications.getNotification(3).contentView.getLayoutId());
    }

    @Test
    public void leaveButtonStopsTheTimerAndIgnoreButtonTellsTheStateServer() throws Exception {
        gold.is_app_on_background = true;
        deliver(gcm("typenew", "7", "title", "Your turn", "text", "t", "param7", "1,2,3", "timer", "15000",
                "ts", String.valueOf(System.currentTimeMillis() - 10000)));
        await(() -> notifications.getNotification(3) != null);
        NotificationBroadcastReceiver buttons = new NotificationBroadcastReceiver();
        // The leave action sets the static flag, and the timer then clears notification 3.
        buttons.onReceive(context, new Intent("com.teen.patti.gold.ACTION_LEAVE").putExtra("param4", "555"));
        assertTrue(gold.user_leave_game);
        Thread.sleep(1500);
        assertNull(notifications.getNotification(3));

        // the baseConfig.json asset names the stand-in server on its default port
        StandInServer server = new StandInServer(8480).start();
        try {
            // Two notifications are posted first so the ignore action can be seen clearing all of
            // them.
            manager.notify(1, new Notification());
            manager.notify(2, new Notification());
            buttons.onReceive(context, new Intent("com.teen.patti.gold.ACTION_IGNORE").putExtra("param4", "555"));
            assertEquals(0, notifications.size());
            manager.notify(1, new Notification());
            // Only this ignore carries param5, and the server must receive exactly one request,
            // for this one.
            buttons.onReceive(context, new Intent("com.teen.patti.gold.ACTION_IGNORE").putExtra("param4", "555").putExtra("param5", "888"));
            assertEquals(0, notifications.size());
            await(() -> !server.requests.isEmpty());
            // A short extra wait lets a second request arrive if one was sent, before the count is
            // checked.
            Thread.sleep(200);
            assertEquals(1, server.requests.size());
            Map<String, String> request = server.requests.get(0);
            assertEquals("/user/social", request.get("path"));
            assertEquals("555", request.get("pid"));
            assertEquals("888", request.get("friend_pid"));
            // The request carries action 5, with pid and friend_pid taken from the intent's param4
            // and param5.
            assertEquals("5", request.get("action"));
        } finally {
            server.stop();
        }
    }
}
