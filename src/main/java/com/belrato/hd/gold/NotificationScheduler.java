/*
 * Background job service that takes push-notification intents and, for each message type, acts on
 * it in the running game, shows it now, delays it with an alarm, or drops it, reporting any drop
 * reason to stats. onHandleWork calls processNotification, which reads "typenew" and
 * param1..param9 from the extras into the shared fields type and params. Those fields, plus
 * dataParser filled by doNotificationCommonDataParsing, are then read by queueWithNotifMgr,
 * notifyManager and pushStatsForNotification, so parsing has to come before any notification is
 * built or display stats are sent. Delayed messages are scheduled as an AlarmManager broadcast to
 * FcmBroadcastReceiver, carrying a "processed" marker that stops the delay path from queueing them
 * a second time.
 */
package com.belrato.hd.gold;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TpgJobIntentService;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belrato.hd.gold.ads.AdMediator;
import com.belrato.hd.gold.notif.handlers.NotifFactory;
import com.belrato.hd.gold.notif.handlers.NotifInterface;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationScheduler extends TpgJobIntentService {
    /**
     * Tag used for every Logger call in this class.
     */
    private static String clazz = NotificationScheduler.class.getSimpleName();
    /**
     * Job id passed on every enqueue, so all work for this service shares one queue.
     */
    static final int JOB_ID = Constants.NOTIFICATION_SCHEDULER_JOB_ID;
    /**
     * Public static, overwritten with the app's package name on each call to processNotification.
     */
    public static String package_name = "";
    /**
     * Public static flag: set true when a broadcast notification is posted with id 3, and false
     * when a self-turn notification with a timer takes id 3.
     */
    public static boolean received_next_notif = false;

    /**
     * Entry point for callers. An IllegalArgumentException from scheduling is not rethrown; it is
     * counted as a clientDrop, with the exception message as the reason.
     */
    static void enqueueWork(Context context, Intent work) {
        try {
            enqueueWork(context, NotificationScheduler.class, JOB_ID, work);
        } catch (IllegalArgumentException e) {
            StatsController.sharedController().sendCounterStats(context, "push_notif_client", 1, "clientDrop", e.getMessage(), "", "", "");
        }
    }

    /**
     * Loads the intent into the singleton parser and copies the parser's type into the type field,
     * replacing the value parsed from "typenew". On JSONException the type field keeps its earlier
     * value.
     */
    private void doNotificationCommonDataParsing(Intent notifData) {

        dataParser = NotificationDataParser.getInstance();
        try {
            dataParser.parseData(getApplicationContext(), notifData);
            type = dataParser.getType();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // An empty string means handled; any other value names the drop reason.
        String notifDropReason = processNotification(intent);

        // Disabled notifications take precedence: "notif_disabled" is reported even when
        // processing succeeded or returned a different reason.
        boolean isNotificationEnabled = NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled();
        if (notifDropReason.length() > 0 || !isNotificationEnabled) {
            if (!isNotificationEnabled) {
                notifDropReason = "notif_disabled";
            }
            // The type sent here is whatever the field holds, which is not updated when "typenew"
            // is missing or invalid.
            StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_client", 1, "clientDrop", notifDropReason, Integer.toString(type), "", "");
        }
        // Runs after every message, dropped or not, so that onDestroy can hand the flushed stats
        // to the upload service.
        StatsController.sharedController().flushStatsToDisk(this);

    }


    /**
     * Function to process notification . Reads its types, then parse it and accordingly delays (incase of actual game push notification) or displays .
     * @param intent
     * @return notification drop reason .
     */
    private String processNotification(Intent intent) {
        // The empty string is the success value, and each branch below either keeps it or replaces
        // it with a reason.
        String notifDropReason = "";

        Bundle data = intent.getExtras();

        package_name = getApplicationContext().getPackageName();

        // "typenew" must be digits only: "12" passes, while "-3" or "" return type-not-found
        // before anything is counted.
        if (!data.containsKey("typenew")
                || !data.getString("typenew").matches("\\d+"))
            return "type-not-found";

        try {
            // The digit check does not bound the size, so a value such as "99999999999" passes it
            // and still fails here with type-parse-error.
            type = Integer.parseInt(data.getString("typenew"));
        } catch (Exception e) {
            return "type-parse-error";
        }

        // Counted only once a valid type exists, so every message that reaches this line adds one
        // client_recv_start whatever happens next.
        StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_client", 1, "client_recv_start", "", Integer.toString(type), "", "");

        // Copies param1..param9 into params[1..9]. Slot 0 is never written, and a missing key
        // leaves null in its slot.
        for (int i = 1; i < 10; i++) {
            String param = "param" + String.valueOf(i);
            params[i] = data.getString(param);
        }
        // Reward message: param1 is pipe-separated as provider|coins|seconds|experiment
        // id|campaign, param2 is the watch count, and param3 optionally holds "MS|value".
        if (type == gold.PUSH_NOTIF_VIDEO_AD_REWARD) {
            String[] paramSplit = params[1].split("\\|");
            // The fifth pipe field serves as both the message text and the campaign name below.
            String msg = (paramSplit.length >= 5) ? paramSplit[4] : "";
            int adWatchedCount = 0;
            try {
                // Parsed before the length check on param1, so a bad param2 drops the message even
                // when param1 is short.
                adWatchedCount = Integer.parseInt(params[2]);
            } catch (NumberFormatException e) {
                return "ad watch count is not parsable";
            }
            // Needs five fields with a non-empty provider and experiment id. Otherwise nothing is
            // rewarded and the reason stays empty, so no drop is counted. Example
            // "prov|500|120|7|spring" gives provider prov, 500 coins, 120 seconds, experiment 7
            // and campaign spring.
            if (paramSplit.length >= 5 && !TextUtils.isEmpty(paramSplit[0]) && !TextUtils.isEmpty(paramSplit[3])) {
                String adProvider = paramSplit[0];
                String campaignName = paramSplit[4];

                if (params[3] != null && !params[3].isEmpty()) {
                    String milestoneParams = params[3];
                    String[] milestoneSplit = milestoneParams.split("\\|");
                    // Milestone data is forwarded only when the first pipe field of param3 is
                    // exactly "MS"; the second field is the value passed on.
                    if (milestoneSplit[0].equals("MS")) {
                        AdMediator.updateMilestoneData(getApplicationContext(), adProvider, milestoneSplit[1]);
                    }
                }

                long coins = 0;
                long coinsTimeSeconds = 0;
                int adWatchProgress = 0;
                int expInstanceId = 0;
                try {
                    coins = Long.parseLong(paramSplit[1]);
                } catch (NumberFormatException e) {
                    return "chips not parsable";
                }
                try {
                    coinsTimeSeconds = Long.parseLong(paramSplit[2]);
                } catch (NumberFormatException e) {
                    return "timestamp not parsable";
                }
                try {
                    // Parsed from the same param2 as adWatchedCount, so both hold the same number.
                    adWatchProgress = Integer.parseInt(params[2]);
                } catch (NumberFormatException e) {
                    return "ad progress is not parsable";
                }
                try {
                    // A bad experiment id is not a drop: the value stays 0 and the reward still
                    // goes through.
                    expInstanceId = Integer.parseInt(paramSplit[3]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                AdMediator.onVideoAdRewardReceived(getApplicationContext(), adProvider, coins, adWatchProgress, coinsTimeSeconds, expInstanceId, campaignName, msg, adWatchedCount);
            }
        }
        else if(type == gold.PUSH_NOTIF_DISABLE_IRSRC_VIDEO_AD) {

            // Disable message needs exactly three pipe fields in param1. The entity name and store
            // id are passed on, and any other field count returns a drop.
            String[] paramSplit = params[1].split("\\|");
            if(paramSplit.length == 3) {
                String adType = paramSplit[0];
                String entityName = paramSplit[1];
                String storeId = paramSplit[2];
                AdMediator.disableAdsWithReason(entityName, storeId);
            } else {
                return "Invalid Ads Disable PN";
            }
        }

        else if (!gold.is_app_on_foreground && !gold.is_payment_in_progress) {
            // Drop bcast push notifs if app is completely killed
            if ((gold.is_app_on_background && !gold.user_leave_game) ||
                    !isBroadcastNotif(type)) {
                // Reached when the game is not in the foreground and no payment is running.
                // Broadcast types get here only while the app is in the background and the user
                // has not left the game; every other type gets here regardless. The rest return
                // bcast-app-killed.
                SharedPreferences app_prefs = getApplicationContext().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);

                if (app_prefs != null) {
                    try {
                        long ts_diff_in_secs = 0;
                        // The background timestamp is stored as a string in seconds, and the
                        // default "0" skips the check. Example: backgrounded 90 s ago with
                        // game_mode 150 returns app-bg-drop; 130 s ago, or with game_mode 999,
                        // processing continues. A parse failure is caught, and processing goes on.
                        long app_bg_timestamp = Long.parseLong(app_prefs.getString("mf:t:app_entered_background_timestamp", "0"));
                        int game_mode = app_prefs.getInt("mf:t:game_mode", 0);
                        long cts = System.currentTimeMillis() / 1000;
                        ts_diff_in_secs = cts - app_bg_timestamp;
                        // check whether the app went to background within the last 2 mins
                        if (app_bg_timestamp > 0 && ts_diff_in_secs > 0 && ts_diff_in_secs < (60 * 2)) {
                            // Don't trigger game play
                            if (game_mode >= 100 && game_mode < 999) {
                                return "app-bg-drop";
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Type 999, invites, broadcast types and types accepted by canSendAtNight are
                // shown immediately. All other types go through the time-window and delay logic.
                if (type != 999 && type != gold.PUSH_NOTIF_INVITE && !isBroadcastNotif(type) && !canSendAtNight(type, app_prefs)) {
                    // Add delays for push notif according to remote configs
                    notifDropReason = generalPnQueWithNotif(intent, data, app_prefs);
                } else {
                    // Must run before queueWithNotifMgr, which reads dataParser and the type it
                    // sets.
                    doNotificationCommonDataParsing(intent);
                    notifDropReason = queueWithNotifMgr(data);
                }
            } else {
                return "bcast-app-killed";
            }
        } else if (gold._staticInstance != null) {
            // A game instance exists here, with the app in the foreground or a payment running.
            // Chips gift param1 is "source&a|b|c|d"; for "2&x|y|z|w" the popup gets x, y, w, z and
            // source 2.
            if (type == gold.PUSH_NOTIF_CHIPS_GIFT) {
                String giftData = params[1];
                String[] dataSplit = giftData.split("&");
                if (dataSplit.length > 1) {
                    String mainData = dataSplit[1];
                    String[] mainDataSplit = mainData.split("\\|");
                    if (mainDataSplit.length >= 4) {
                        gold.showChipsGiftPopup(mainDataSplit[0], mainDataSplit[1], mainDataSplit[3], mainDataSplit[2], dataSplit[0]);
                    } else {
                        notifDropReason = "chips_gift_drop_1";
                    }
                } else {
                    notifDropReason = "chips_gift_drop_2";
                }
            } else if (type == gold.PUSH_NOTIF_INVITE && !gold.is_payment_in_progress) { // Invite PN in active session

                // The invite popup gets the first three params unchanged, and display is counted
                // immediately because no system notification is posted.
                gold.showInvite(params[1], params[2], params[3]);
                StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_display", 1, "invite_notification_app_in_fg", Integer.toString(type), "", "", "");

            } else if (type == gold.PUSH_NOTIF_PAYTM_RECONCILER) {
                // param1 splits on "&" into the two values passed last to the popup, and param3
                // splits into the order id and its status. The popup appears only when the status
                // is not "success"; a success status adds no drop reason.
                String[] paytm_params = null;
                String[] order_id_params = null;
                // Process order id and id sections
                if (!params[1].isEmpty()) {
                    paytm_params = params[1].split("&");
                }
                // Process order status and msg
                if (!params[3].isEmpty()) {
                    order_id_params = params[3].split("&");
                }

                if (order_id_params != null && order_id_params.length > 1 && paytm_params != null && paytm_params.length > 1
                        && !order_id_params[1].equals("success")) {
                    gold.showPaytmOrderStatusPopup(order_id_params[0], order_id_params[1], paytm_params[0],
                            paytm_params[1]);
                    StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_display", 1, "paytm_order_status_app_in_fg", Integer.toString(type), order_id_params[0],
                            order_id_params[1], "");
                }
            } else {
                notifDropReason = "unclasifiedDrop";
            }
        } else {
            // Reached when no game instance exists while the app is in the foreground or a payment
            // is running.
            notifDropReason = "app-fg-payment-drop";

        }
        return notifDropReason;

    }

    /**
     * Function  reads remote configs to implement Queue Push Notifs with Notificaion.Reads threshold time range and user segment.
     * @param intent
     * @param data
     * @param app_prefs
     * @return notification drop reason
     */
    private String generalPnQueWithNotif(Intent intent, Bundle data, SharedPreferences app_prefs) {
        // Inside the hour window [start, end), the notification is shown now. Outside it, the
        // delay in minutes to the next start hour is computed and the message is handed to an
        // alarm.
        String notifDropReason = "";
        int notification_time_range_start;
        int notification_time_range_end;


        // With the defaults of 9 and 23, a message arriving between 09:00 and 22:59 is shown
        // immediately.
        int thresholdTimeRange[] = getThresholdTime();
        notification_time_range_start = thresholdTimeRange[0];
        notification_time_range_end = thresholdTimeRange[1];

        Time now = new Time();
        now.setToNow();
        if (now.hour >= notification_time_range_start && now.hour < notification_time_range_end) {
            // The parser must be filled before NotifFactory builds the notification and before the
            // display stats read it.
            doNotificationCommonDataParsing(intent);
            NotifInterface notificationCreator = NotifFactory.getNotificationType(getApplicationContext());
            if (null == notificationCreator) {
                Logger.logI(clazz, String.format("notificationCreator is null"));
                notifDropReason = "notifCreatorNull";
            } else {
                Logger.logI(clazz, String.format("notificationCreator is not null"));
            }
            Notification notification = notificationCreator.buildFinalNotification();
            if (null == notification) {
                Logger.logI(clazz, String.format("notification is null"));
                notifDropReason = "notifNull";
            } else {
                Logger.logI(clazz, String.format("notification is not null"));
            }
            // Always id 1, so each in-window general notification replaces the previous one posted
            // with id 1.
            notifyManager(1, notification);
        } else {

            int notif_delay = 0;

            // At the end hour, e.g. 23:40 with start 9, the delay is 20 minutes to midnight plus
            // (23-23+9)*60 = 540, giving 560 minutes, which lands at 09:00 the next day.
            if (now.hour == notification_time_range_end) { // notification time end hour
                int mins_in_hours = 60;
                int minutes_in_hours = (mins_in_hours - now.minute); // minutes left to finish current hour
                notif_delay += minutes_in_hours;
                // add hours to next threshold start time
                notif_delay += ((23 - now.hour + notification_time_range_start) * 60);
            } else {
                int mins_in_hours = 60;
                int minutes_in_hours = (mins_in_hours - now.minute); // minutes left to finish current hour
                notif_delay += minutes_in_hours;
                // Whole hours between the end of the current hour and the start hour. At 02:15
                // with start 9 this is 6, because the partial hour has already been counted; after
                // an earlier end hour, at 22:15, it is 10, counted to 09:00 the next day.
                int diff = (notification_time_range_start - now.hour - 1 + 24) % 24; // hour left to start of threshold time
                notif_delay += (diff * 60);
            }
            // The segment comes from an experiment preference, defaulting to 0. Jitter is the user
            // id modulo 30, added in minutes; pid 12345 gives 15 extra minutes.
            int user_segment = 0;
            long jitter = 0;

            if (getApplicationContext() != null) {
                if (null != app_prefs) {
                    user_segment = app_prefs.getInt("exp:tpg_notifications_client_throttle", 0);

                    String pid = app_prefs.getString("mf:t:user_configuration_pid", "");
                    Log.d("FCMIntentService", pid + "|" + Integer.toString(user_segment));
                    if (pid != null && !pid.isEmpty()) {
                        try {
                            jitter = Long.parseLong(pid) % 30;
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // A message already carrying the marker is not delayed again; it is counted as a
            // requeue and dropped with notifQueued.
            if (data.getChar("processed", 'n') == 'y') {
                StatsController.sharedController().sendCounterStats(getApplicationContext(), "debug", 1, "requedNotif", Integer.toString(type), "", "", "");
                return "notifQueued";
            } else {
                // Mark notif as delayed so it is not queued again
                data.putChar("processed", 'y');
            }
            // Segments 0 and 1 fire exactly at the start hour, and segment 2 adds jitter. Segment
            // 3 queues only inside the half hour before start: at 08:40 with start 9, diff is
            // (9-8-1+24)%24 = 0, so the delay is 20 minutes plus jitter. Every other case drops
            // with queNotifUCDrop.
            if (user_segment == 0 || user_segment == 1) { // Control group
                notifDropReason = queuePushNotif(data, notif_delay * 60); // 60 SEC
            } else if (user_segment == 2) { // treatment group

                Log.d("FCMIntentService", "Delay:" + Long.toString(jitter));
                notifDropReason = queuePushNotif(data, (int) ((notif_delay + jitter) * 60)); // 60 SEC
            } else if (user_segment == 3 && (now.hour == (notification_time_range_start - 1)) && now.minute >= 30) {
                // treatment group: only queued when the PN arrives in the last half hour before the start time

                Log.d("FCMIntentService", "Delay:" + Long.toString(jitter));
                notifDropReason = queuePushNotif(data, (int) ((notif_delay + jitter) * 60)); // 60 SEC
            } else {
                notifDropReason = "queNotifUCDrop";
            }

        }
        return notifDropReason;
    }


    /**
     * Function to read base config to get threshold notification time.
     * If Base config can't be found or read properly, default values are used.
     */

    private int[] getThresholdTime(){

        // Defaults are hours 9 and 23, compared against the 0–23 clock hour. baseConfig.json can
        // override each key on its own. On an IO or JSON failure the values set so far are kept,
        // so a start read before a failure still applies.
        int thresholdTimeRange[] = new int[2];
        thresholdTimeRange[0] = 9;
        thresholdTimeRange[1] = 23;
        try {
            AssetManager am = this.getApplicationContext().getResources().getAssets();
            InputStream is = am.open("baseConfig.json");

            // available() is taken as the total size of the asset
            int size = is.available();
            byte[] buffer = new byte[size];
            // The whole asset is read in a single call into a buffer sized from available().
            is.read(buffer);
            is.close();

            String json = new String(buffer, "UTF-8");

            JSONObject config = new JSONObject(json);
            if (config.has("notification_time_range_start"))
                thresholdTimeRange[0] = config.getInt("notification_time_range_start");
            if (config.has("notification_time_range_end"))
                thresholdTimeRange[1] = config.getInt("notification_time_range_end");
        } catch (IOException io) {
            io.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return thresholdTimeRange;

    }

    /**
     * Function to build notification and display it to user
     * @param data
     * @return notification drop reason
     */
    private String queueWithNotifMgr(Bundle data) {
        // Id scheme: broadcast types post with id 3 and other non-self-turn types with id 2. A
        // self-turn message posts with id 3 only when it has a "timer" key, so broadcast and timed
        // self-turn notifications replace each other. Without a timer, nothing is posted and
        // no_notif_queued is returned. dataParser must already be filled.
        String notifDropReason = "";
        NotifInterface notificationCreator = NotifFactory.getNotificationType(getApplicationContext());
        Notification notification = notificationCreator.buildFinalNotification();
        if (type != gold.PUSH_NOTIF_GAMEPLAYSELF_TURN) {
            // Uses the parser's own broadcast check rather than this class's isBroadcastNotif.
            if (dataParser.IsBroadcastNotif(type)) {
                received_next_notif = true;
                notifyManager(3, notification);
            } else {
                notifyManager(2, notification);
            }
        } else {
            if (data.containsKey("timer")) {
                received_next_notif = false;
                notifyManager(3, notification);
                notifDropReason = "";
            } else
                notifDropReason = "no_notif_queued";
        }
        return notifDropReason;
    }

    /**
     * Returning true sends a type straight to immediate display, past the hour window. Types in
     * [GUESS_UNLOCK, MISSING_OUT) and the paytm reconciler always pass. Lucky card passes only
     * when its experiment preference equals 2. With null preferences it does not pass.
     */
    public static boolean canSendAtNight(int pType, SharedPreferences prefs){
        if(pType >= gold.PUSH_NOTIF_GUESS_UNLOCK && pType < gold.PUSH_NOTIF_MISSING_OUT) {
            return true;
        }

        if(pType == gold.PUSH_NOTIF_PAYTM_RECONCILER) {
            return true;
        }

        if(null != prefs) {
            if (pType == gold.PUSH_NOTIF_LUCKY_CARD) {
                return prefs.getInt("exp:tpg_lc_notif_night", 0) == 2;
            }
        }

        return false;
    }

    /**
     * Function to Queue Push notification
     * @param data
     * @param sec_to_delay_notif
     * @return notification drop reason
     */
    public String queuePushNotif(Bundle data, final int sec_to_delay_notif) {
        // Fixed request code 1 with FLAG_CANCEL_CURRENT cancels the pending intent of any earlier
        // queued message, so only the most recently queued message fires.
        Intent alarm = new Intent(this, FcmBroadcastReceiver.class);
        AlarmManager alarmManager = (AlarmManager) this
                .getSystemService(Context.ALARM_SERVICE);

        alarm.putExtras(data);
        alarm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1,
                alarm, PendingIntent.FLAG_CANCEL_CURRENT);
        long ts = Calendar.getInstance().getTimeInMillis();

        Log.d("FCMIntentService", "Queue|" + Long.toString(ts + (sec_to_delay_notif * 1000)));
        String notifDropReason = "";
        try {
            // RTC_WAKEUP uses wall-clock time and wakes the device. A delay of 560 minutes is
            // 33600 s, scheduled 33,600,000 ms ahead. A SecurityException becomes the
            // alarmManagerException reason.
            alarmManager.set(AlarmManager.RTC_WAKEUP,
                    Calendar.getInstance().getTimeInMillis() + (sec_to_delay_notif * 1000), pendingIntent);
            notifDropReason = "";
        } catch (
                SecurityException e) {
            e.printStackTrace();
            notifDropReason = "alarmManagerException";
        }
        return notifDropReason;
    }
    /**
     * Stores notification object in android notification manager .For showing it to user.
     * @param notificationId : Id of notification to display to user , notification will be updated .
     * @param notification : Notification object to display to user
     */
    public void notifyManager(int notificationId, Notification notification) {
        // A null notification is counted here as a clientDrop notifNull. When
        // generalPnQueWithNotif has already set notifNull, onHandleWork counts it once more.
        if (null == notification) {
            Logger.logI(clazz, String.format("notifyManager notification is null"));
            StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_client", 1, "clientDrop", "notifNull", "", "", "");

        } else {
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                notificationManager.notify(notificationId, notification);
                // Display stats are sent only after notify returns. An exception from either
                // notify or the stats call is counted as notifyMgrException.
                pushStatsForNotification(getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
                StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_client", 1, "clientDrop", "notifyMgrException", "", "", "");
            }
        }
    }

    /**
     * Shared across methods: set from "typenew" in processNotification, then possibly replaced by
     * the parser's type.
     */
    private int type;

    /**
     * Only slots 1..9 are filled and the rest stay null. The display stats read slots 4 and 5.
     */
    private String[] params = new String[100];

    /**
     * Singleton parser, null until doNotificationCommonDataParsing runs. queueWithNotifMgr and
     * pushStatsForNotification depend on it.
     */
    NotificationDataParser dataParser;


    /**
     * Sending stats for notifications display .
     * @param context
     */
    public void pushStatsForNotification(Context context){
        // The local params (the parser's param3 list) and local type (a custom type string or the
        // numeric type) hide the fields; this.params reaches the raw pushed values.
        String params[] = dataParser.getParam3List();
        String type = "";
        if (dataParser.customTypeKeyExists)
            type = dataParser.getCustomTypeValue();
        else
            type = Integer.toString(this.type);
        boolean statsSent = false;
        // The parser supplies the default stat name, which the branches below may override.
        String phyName = dataParser.getPhylumTracking();
        // Broadcast and install types only rename the stat and send nothing here, so they are sent
        // by the fallback at the end.
        if (isBroadcastNotif(this.type)) {
            phyName="game_play_notification";
        }
        else if (this.type == gold.PUSH_NOTIF_INSTALL){
            phyName="install_notification";
        }
        else if (this.type == gold.PUSH_NOTIF_WIN) {
            String randomValue = "";
            // Most branches send this.params[5], this.params[4] and the third param3 entry. When
            // that list has fewer than 3 entries, statsSent stays false and the fallback sends
            // instead, with an empty third value.
            if (params.length >= 3) {
                randomValue = params[2];

                StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_display", 1, phyName, this.params[5],
                        this.params[4], randomValue, this.params[4]);
                statsSent = true;
            }

        } else if (this.type == gold.PUSH_NOTIF_INVITE) {
            StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_display", 1, phyName,
                    "", "",
                    "", "");
            statsSent = true;
        } else if (this.type == gold.PUSH_NOTIF_BANK_ROBBERY) {
            StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_display", 1, phyName,
                    this.params[5],
                    "",
                    "", "");
            statsSent = true;
        } else if (this.type == gold.PUSH_NOTIF_NEW_PAYER_LAPSER) {
            // Always uses the fixed name new_payer_lapser, whatever the parser supplied.
            StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_display", 1, "new_payer_lapser",
                    this.params[5],
                    "",
                    "", "");
            statsSent = true;
        } else if (this.type == gold.PUSH_NOTIF_JOIN_SPECIFIC_TABLE_TYPE) {
            phyName = "join_specific_table_notification";
            String randomValue = "";
            if (params.length >= 3) {
                randomValue = params[2];

                StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_display", 1, "join_specific_table_notification", this.params[5],
                        this.params[4], randomValue, this.params[4]);
                statsSent = true;
            }
        } else if (this.type == gold.PUSH_NOTIF_DAILY_BONUS) {
            phyName = "daily_bonus_notif";
            String randomValue = "";
            if (params.length >= 3) {
                randomValue = params[2];

                StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_display", 1, "daily_bonus_notif", this.params[5],
                        this.params[4], randomValue, this.params[4]);
                statsSent = true;
            }
        } else if (this.type == gold.PUSH_NOTIF_PICTORIAL_PROMO) {
            phyName = "pictorial_promo_notif";
            String randomValue = "";
            if (params.length >= 3) {
                randomValue = params[2];

                StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_display", 1, "pictorial_promo_notif", this.params[5],
                        this.params[4], randomValue, this.params[4]);
                statsSent = true;
            }
        } else if (this.type == gold.PUSH_NOTIF_LEADERBOARD) {
            phyName = "leaderboard_notif";
            String randomValue = "";
            if (params.length >= 3) {
                randomValue = params[2];

                StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_display", 1, "leaderboard_notif", this.params[5],
                        this.params[4], randomValue, this.params[4]);
                statsSent = true;
            }
        }
        else if (this.type == gold.PUSH_NOTIF_TWOFRIENDS) {
            String randomValue = "";
            if (params.length >= 3) {
                randomValue = params[2];

                StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_display", 1, phyName, this.params[5],
                        this.params[4], randomValue, this.params[4]);
                statsSent = true;

            }
        }
        else if (this.type == gold.PUSH_NOTIF_GUESS_UNLOCK) {
            String randomValue = "";
            phyName = "IPL_guess_unlocked_pn";
            if (params.length >= 3) {
                randomValue = params[2];
                StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_display", 1, phyName, this.params[5],
                        this.params[4], randomValue, this.params[4]);
                statsSent = true;

            }
        }
        else if (this.type == gold.PUSH_NOTIF_GUESS_LOCK) {
            String randomValue = "";
            phyName = "IPL_guess_getting_locked_pn";
            if (params.length >= 3) {
                randomValue = params[2];
                StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_display", 1, phyName, this.params[5],
                        this.params[4], randomValue, this.params[4]);
                statsSent = true;

            }
        }
        else if (this.type == gold.PUSH_NOTIF_SEE_RESULTS) {
            String randomValue = "";
            phyName = "IPL_see_results_pn";
            if (params.length >= 3) {
                randomValue = params[2];
                StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_display", 1, phyName, this.params[5],
                        this.params[4], randomValue, this.params[4]);
                statsSent = true;

            }
        }
        else if (this.type == gold.PUSH_NOTIF_REWARD_EXPIRE) {
            String randomValue = "";
            phyName = "IPL_reward_expiry_pn";
            if (params.length >= 3) {
                randomValue = params[2];

                StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_display", 1, phyName, this.params[5],
                        this.params[4], randomValue, this.params[4]);
                statsSent = true;

            }
        }
        else if (this.type == gold.PUSH_NOTIF_CHIPS_GIFT) {
            // Source "1" or "2" before "&" in param1 picks the offerwall name. Other sources keep
            // the parser's name.
            String[] paramsString = this.params[1].split("&") ;
            if(paramsString.length>1){

                if("1".equals(paramsString[0])){
                    phyName = "offerwall_ironSource";
                }else if("2".equals(paramsString[0])){
                    phyName = "offerwall_tapjoy";
                }
            }
            StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_display", 1, phyName, this.params[5],
                    "", "", "");
            statsSent = true;
        }
        else if(this.type == gold.PUSH_NOTIF_THOUSAND_CR) {
            String randomValue = "";
            phyName = "thousand_cr_club";
            if (params.length >= 3) {
                randomValue = params[2];

                StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_display", 1, "thousand_cr_club", this.params[5],
                        this.params[4], randomValue, this.params[4]);
                statsSent = true;

            }
        }
        else if(this.type == gold.PUSH_NOTIF_LUCKY_CARD) {
            // Sends the type string as the third value instead of a param3 entry.
            StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_display", 1, phyName, this.params[5],
                    this.params[4], type, this.params[4]);
            statsSent = true;
        }
        else {
            String randomValue = "";
            if (params.length >= 3) {
                randomValue = params[2];

                StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_display", 1, phyName, this.params[5],
                        this.params[4], randomValue, this.params[4]);
                statsSent = true;
            }
        }

        // Fallback: uses the stat name when one is set, otherwise the type string, e.g. "14" for a
        // numeric type with no custom key.
        if(statsSent == false){

            if (!TextUtils.isEmpty(phyName)) {
                StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_display", 1, phyName, this.params[5],
                        this.params[4], "", this.params[4]);
            } else {
                StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_display", 1, type, this.params[5],
                        this.params[4], "", this.params[4]);
            }
        }
    }

    /**
     * Checks if notification type is BroadcastNotif
     * @param type : Type of notification
     * @return : True if PN is Broadcast PN else false.
     */
    public boolean isBroadcastNotif(int type) {
        // Types 6 through 11 inclusive count as broadcast. This decides the killed-app drop and
        // the immediate-display route in processNotification, as well as the display stat name.
        if(type >= 6 && type <= 11)
            return true;
        else
            return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        /*
         * When the game is not running or not in the foreground, ask BgUploadService to upload the stats
         * flushed to disk.
         */
        if (gold._staticInstance == null || gold._staticInstance != null && !gold.is_app_on_foreground) {
            Context ctx = getApplicationContext();
            Intent intent = new Intent();
            intent.putExtra("path", ctx.getFilesDir().getPath());
            try {
                BgUploadService.enqueueWork(ctx, intent);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

}
