/*
 * Turns an incoming cloud push message into a status-bar notification for the card game, or into
 * an in-app popup when the game activity is in front. onHandleIntent reads the message extras and
 * drops any message whose pid does not match the stored one. It then builds a NotificationCompat
 * notification and, for card-bearing and game-play types, swaps in RemoteViews layouts that
 * setShow and setCardData fill with card faces. Depending on static flags on gold, stored
 * preferences and the allowed hour window, the notification is posted, deferred through
 * AlarmManager by queuePushNotif, or suppressed. The static builder and mManager are replaced on
 * each handled push and read by the countdown thread that updateUserTimer starts, so a push must
 * be handled before that thread runs.
 */
package com.belrato.hd.gold;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression lets API 16 members such as bigContentView and the big styles be
 * referenced; the code checks Build.VERSION.SDK_INT before it relies on them.
 */
@SuppressLint("NewApi")
public class GCMIntentService extends IntentService {

    /**
     * IntentService uses this string only as the name of its worker thread; each intent is then
     * handled in turn on that thread.
     */
    public GCMIntentService() {
        super(gold.SENDER_ID);
    }

    /**
     * Log tag built from the class name; the handler itself logs under literal tags instead.
     */
    public static final String TAG = GCMIntentService.class.getName();
    /**
     * Replaced for each pictorial promo push and then attached as the style of that push's
     * notification.
     */
    private static NotificationCompat.BigPictureStyle bigPictureBuilder;
    /**
     * Replaced on each push that gets past the pid check; updateUserTimer copies this reference
     * when it starts, so its ticks keep using the builder of the push that started them.
     */
    private static NotificationCompat.Builder builder;
    /**
     * Set while handling a push and then used both by the handler and by the countdown thread to
     * post and cancel notifications.
     */
    private static NotificationManager mManager;
    /**
     * Compared with param8 in getSenderAvatar to pick the social-profile picture URL; ANON instead
     * adds the "avatar_" prefix to the cache name.
     */
    private static String FB = "1";
    private static String ANON = "0";
    /**
     * Written on the handler thread and read once per tick by the countdown thread; volatile makes
     * each write visible there. Posting a broadcast notification sets it to true, which ends any
     * running countdown without cancelling id 3.
     */
    public static volatile boolean received_next_notif = false;
    /**
     * Filled from getPackageName on each push so the static countdown thread, which has no
     * Context, can build the sound resource URI.
     */
    public static String package_name = "";


    /**
     * Runs on the IntentService worker thread for a message delivered through
     * GcmBroadcastReceiver. The order is: filter by message type and pid, build the notification
     * and its custom views, then decide between in-app popup, suppression, deferral and posting,
     * recording stats on the posting paths.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            // Set before anything else so the countdown thread started later in this call sees the
            // current package.
            package_name = getPackageName();
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            // getMessageType returns "gcm" for ordinary data messages; a null type is also
            // accepted, while any other type skips straight to the final completeWakefulIntent.
            String messageType = gcm.getMessageType(intent);
            if (extras != null && !extras.isEmpty() && ("gcm".equals(messageType) || messageType == null)) {
                boolean bigPicture = false;
                boolean bigText = false;
                final Bundle b = intent.getExtras();
                // "typenew" must be one or more decimal digits; "12" passes, while "-3", "12a" or
                // a missing key go to the else branch that releases the wake hold and returns.
                if (b.containsKey("typenew") && b.getString("typenew").matches("\\d+")) {
                    int type = 0;
                    try {
                        type = Integer.parseInt(b.getString("typenew"));
                    } catch (Exception e) {
                        // A digit string too long for an int matches the pattern above but makes
                        // parseInt throw; such a message is released and dropped here.
                        GcmBroadcastReceiver.completeWakefulIntent(intent);
                        return;
                    }
                    // Pictorial promos get the big-picture style; the text promo, leaderboard,
                    // two-friends and thousand-crore types get the big-text style; every other
                    // type stays plain unless custom views are attached below.
                    if (type == gold.PUSH_NOTIF_PICTORIAL_PROMO) {
                        bigPicture = true;
                    } else if (type == gold.PUSH_NOTIF_TEXT_PROMO || type == gold.PUSH_NOTIF_LEADERBOARD || type == gold.PUSH_NOTIF_TWOFRIENDS || type == gold.PUSH_NOTIF_THOUSAND_CR) {
                        bigText = true;
                    }
                    // Below API 16 both flags are cleared, so the promo still posts, but as a
                    // plain notification without the style or the picture download.
                    if (Build.VERSION.SDK_INT < 16) {
                        bigText = bigPicture = false;
                    }
                    // Type 0, for example from "0" or "00", passes the digit check but builds
                    // nothing and falls through to the final completeWakefulIntent.
                    if (type > 0) {
                        String title = b.getString("title");
                        String text = b.getString("text");
                        String param1 = b.getString("param1");
                        String param2 = b.getString("param2");
                        String param3 = b.getString("param3");
                        String param4 = b.getString("param4");
                        String game_type = b.getString("game_type");
                        // A game_type that Utils.isParsable rejects, or a missing one, is replaced
                        // by "0", so the two parses below see either the sent value or zero.
                        if(!Utils.isParsable(game_type)) {
                            game_type = "0";
                        }
                        boolean isPokerWinNotification = Integer.parseInt(game_type) == gold.GAME_TYPE_POKER;
                        boolean isABWinNotification = Integer.parseInt(game_type) == gold.GAME_TYPE_AB;
                        // A push addressed to a different pid than the one stored in prefix.bin is
                        // logged and dropped before any notification is built.
                        boolean pidPresent = isPidValid(param4);

                        if(pidPresent == false) {
                            Log.d("Belrato", "Push notif: pid not matching: " + param4);
                            GcmBroadcastReceiver.completeWakefulIntent(intent);
                            return;
                        }

                        String param5 = b.getString("param5");
                        String param6 = b.getString("param6");
                        String action = "";
                        if(b.containsKey("action")) {
                            action = b.getString("action");
                        }
                        String param8 = b.getString("param8");
                        // param3 is split on the pipe character: element 0 picks the layout for
                        // the join-specific-table type, and elements 1 and 2 become stats labels.
                        // For example "win|x|y" gives ["win", "x", "y"].
                        final String[] param3list = param3.split("\\|");
                        // The builder created here is built into notification below, and is built
                        // again on every tick of the countdown thread.
                        builder = new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.icon)
                                .setContentTitle(title)
                                .setContentText(text);

                        if (bigPicture) {
                            bigPictureBuilder = new NotificationCompat.BigPictureStyle()
                                    .setBigContentTitle(title)
                                    .setSummaryText(text);
                        }

                        // Stored in the static field so updateUserTimer's thread can post to and
                        // cancel the same manager.
                        mManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        // Opening the notification launches the gold activity with the push data
                        // attached as its URI.
                        Intent intent1 = new Intent(getApplicationContext(), gold.class);
                        // Local wall-clock time, taken once; its hour and minute drive the
                        // allowed-hours check and the deferral arithmetic further down.
                        Time now = new Time();
                        now.setToNow();
                        // The push fields are collected into a JSON object whose text becomes
                        // intent1's data URI, so the activity receives them when the notification
                        // is tapped; a JSONException only logs and leaves whichever fields were
                        // already put.
                        JSONObject param_list = new JSONObject();
                        try {
                            param_list.put("notifType", "push");
                            param_list.put("title", title);
                            param_list.put("text", text);
                            param_list.put("param1", param1);
                            param_list.put("param2", param2);
                            param_list.put("param3", param3);
                            param_list.put("param5", param5);
                            param_list.put("type", type);
                            param_list.put("gameType",Integer.valueOf(game_type));
                            // For Andar Bahar win pushes the "class" entry carries chipswon,
                            // otherwise param7; commas become colons, so "12,25,40" is stored as
                            // "12:25:40", and a missing value is stored as "".
                            String card_values = isABWinNotification ? b.getString("chipswon") : b.getString("param7");
                            if(card_values != null) {
                                card_values = card_values.replace(',', ':');
                            } else {
                                card_values = "";
                            }
                            param_list.put("class", card_values);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // This JSON copy lives only inside the try block; the card_values read
                        // further down is a separate variable that keeps the comma form setShow
                        // expects.
                        intent1.setData(Uri.parse(param_list.toString()));
                        // CLEAR_TOP with SINGLE_TOP reuses a running gold activity instead of
                        // stacking a new one; when it is already on top it receives the intent
                        // through onNewIntent.
                        intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // Request code 5 with FLAG_UPDATE_CURRENT; the countdown branch recreates
                        // this PendingIntent later with a data URI that includes time_remaining.
                        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 5, intent1, PendingIntent.FLAG_UPDATE_CURRENT);

                        // Both button broadcasts use request code 100 but different actions, so
                        // they stay separate PendingIntents. The ignore action carries param4 and
                        // param5, the leave action only param4.
                        Intent switchIntent = new Intent("com.teen.patti.gold.ACTION_IGNORE");
                        switchIntent.putExtra("param4", param4);
                        switchIntent.putExtra("param5", param5);
                        PendingIntent neutralPendingIntent = PendingIntent.getBroadcast(this, 100, switchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        Intent LeaveTable = new Intent("com.teen.patti.gold.ACTION_LEAVE");
                        LeaveTable.putExtra("param4", param4);
                        PendingIntent LeavePendingIntent = PendingIntent.getBroadcast(this, 100, LeaveTable, PendingIntent.FLAG_UPDATE_CURRENT);

                        // bitmap holds either the sender avatar or the promo picture; the
                        // custom-view code further down reuses it for the round avatar.
                        Bitmap bitmap = null;
                        // A sender picture is fetched only for plain pushes whose param6 is
                        // neither "" nor "0"; a null result simply leaves the large icon unset.
                        if (!param6.equals("") && !param6.equals("0") && (!bigPicture && !bigText)) {
                            bitmap = getSenderAvatar(this, param6, param8);
                            if (bitmap != null) {
                                builder.setLargeIcon(bitmap);
                            }
                        } else if (bigPicture) {
                            // The promo image is downloaded synchronously from param1 on the
                            // worker thread; an IOException leaves the big picture empty, and an
                            // undecodable stream gives decodeStream null.
                            try {
                                Bundle bund = intent.getExtras();
                                bitmap = BitmapFactory.decodeStream((InputStream) new URL(bund.getString("param1")).getContent());
                                bigPictureBuilder.bigPicture(bitmap);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        // Every style choice below builds from the same builder with auto-cancel,
                        // so the notification disappears when tapped.
                        builder.setContentIntent(resultPendingIntent);
                        Notification notification;
                        if (bigPicture) {
                            notification = builder.setAutoCancel(true).setStyle(bigPictureBuilder).build();
                        } else if (bigText) {
                            // BigTextStyle shows the whole text when expanded, while the collapsed
                            // view shows the single content-text line.
                            notification = builder
                                    .setAutoCancel(true)
                                    .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(text
                                    )).build();
                        } else {
                            notification = builder.setAutoCancel(true).build();
                        }

                        RemoteViews contentView = null;
                        RemoteViews contentViewBig = null;
                        // Raw param7, still comma-separated, unlike the colon form in the JSON; an
                        // absent param7 leaves "" and no card faces are drawn.
                        String card_values = "";

                        if (b.containsKey("param7")) {
                            card_values = b.getString("param7");
                        }
                        // Only the "win" variant of the join-specific-table type sets this; it is
                        // read when deciding whether to attach the expanded view even though that
                        // type counts as simple.
                        boolean expandAutomatically = false;

                        // Custom views are built for Andar Bahar win pushes, for plain pushes that
                        // carry cards, and for every simple or broadcast type; all other pushes
                        // keep the standard layout built above.
                        if ((isABWinNotification  && type == gold.PUSH_NOTIF_WIN) || ((!bigPicture && !bigText && !card_values.equals("")) || (isSimpleNotif(type)) || (isBroadcastNotif(type)))) {
                            if (type == gold.PUSH_NOTIF_GAMEPLAYSELF_TURN) {
                                // The own-turn layouts contain progressBar1, which updateUserTimer
                                // advances when the push carries a timer.
                                contentView = new RemoteViews(getPackageName(), R.layout.selfturnnotif);
                                contentViewBig = new RemoteViews(getPackageName(), R.layout.selfturnnotifexpanded);
                                if (!card_values.equals("")) {
                                    setShow(contentView, contentViewBig, card_values);
                                }
                            } else if (type == gold.PUSH_NOTIF_GAMEPLAYSELF_WIN) {
                                // The own-win layouts show the player's cards when param7 has
                                // values.
                                contentView = new RemoteViews(getPackageName(), R.layout.youwinnotif);
                                contentViewBig = new RemoteViews(getPackageName(), R.layout.youwinnotifexpanded);
                                if (!card_values.equals("")) {
                                    setShow(contentView, contentViewBig, card_values);
                                }
                            } else if (type == gold.PUSH_NOTIF_INVITE) {
                                // Invites use one layout for both collapsed and expanded views, so
                                // no card or join-button adjustments are made.
                                contentView = new RemoteViews(getPackageName(), R.layout.invitenotif);
                                contentViewBig = new RemoteViews(getPackageName(), R.layout.invitenotif);
                            } else if (type == gold.PUSH_NOTIF_GAMEPLAY_WIN) {
                                // This type shows JoinButton2 in the expanded view and hides
                                // JoinButton; button_large, when sent, relabels JoinButton2.
                                contentView = new RemoteViews(getPackageName(), R.layout.broadcastnotif);
                                contentViewBig = new RemoteViews(getPackageName(), R.layout.winnotifexpanded);
                                contentViewBig.setViewVisibility(R.id.JoinButton, View.INVISIBLE);
                                contentViewBig.setViewVisibility(R.id.JoinButton2, View.VISIBLE);
                                contentViewBig.setOnClickPendingIntent(R.id.JoinButton2, resultPendingIntent);
                                if (b.containsKey("button_large")) {
                                    contentViewBig.setTextViewText(R.id.JoinButton2, b.getString("button_large"));
                                }
                                if (!card_values.equals("")) {
                                    setShow(contentView, contentViewBig, card_values);
                                }
                            } else if (type == gold.PUSH_NOTIF_JOIN_SPECIFIC_TABLE_TYPE) {
                                // Type 13 picks its layout from param3's first element. Any other
                                // value gets the simple layout.
                                if (param3list.length > 0 && param3list[0].equalsIgnoreCase("win")) {
                                    contentView = new RemoteViews(getPackageName(), R.layout.winnotif);
                                    contentViewBig = new RemoteViews(getPackageName(), R.layout.winnotifexpanded);
                                    contentViewBig.setViewVisibility(R.id.JoinButton, View.VISIBLE);
                                    contentViewBig.setViewVisibility(R.id.JoinButton2, View.INVISIBLE);
                                    contentViewBig.setOnClickPendingIntent(R.id.JoinButton, resultPendingIntent);
                                    if (b.containsKey("button_large")) {
                                        contentViewBig.setTextViewText(R.id.JoinButton, b.getString("button_large"));
                                    }
                                    if (!card_values.equals("")) {
                                        setShow(contentView, contentViewBig, card_values);
                                    }
                                    expandAutomatically = true;
                                } else if (param3list.length > 0 && param3list[0].equalsIgnoreCase("invite")) {
                                    contentView = new RemoteViews(getPackageName(), R.layout.invitenotif);
                                    contentViewBig = new RemoteViews(getPackageName(), R.layout.invitenotif);
                                } else {
                                    contentView = new RemoteViews(getPackageName(), R.layout.broadcastnotif);
                                    contentViewBig = new RemoteViews(getPackageName(), R.layout.broadcastnotif);
                                }
                            } else if (isSimpleNotif(type)) {
                                // Remaining simple types, broadcast types 6, 10 and 11 and the
                                // global type, use the broadcast layout for both views.
                                contentView = new RemoteViews(getPackageName(), R.layout.broadcastnotif);
                                contentViewBig = new RemoteViews(getPackageName(), R.layout.broadcastnotif);
                            } else {
                                // Win layouts are chosen by game type: Andar Bahar, poker, or the
                                // three-card layout for anything else including "0".
                                int notiflayout, notiflayoutbig;
                                if (isABWinNotification) {
                                    notiflayout = R.layout.abwinnotifshort;
                                    notiflayoutbig = R.layout.abwinnotifexpanded;
                                } else if (isPokerWinNotification) {
                                    notiflayout = R.layout.pokerwinnotif;
                                    notiflayoutbig = R.layout.pokerwinnotifexpanded;
                                } else {
                                    notiflayout = R.layout.winnotif;
                                    notiflayoutbig = R.layout.winnotifexpanded;
                                }
                                contentView = new RemoteViews(getPackageName(), notiflayout);
                                contentViewBig = new RemoteViews(getPackageName(), notiflayoutbig);
                                // In this fallback the expanded view keeps JoinButton and hides
                                // the second button, the image and the ignore button.
                                contentViewBig.setViewVisibility(R.id.JoinButton, View.VISIBLE);
                                contentViewBig.setViewVisibility(R.id.JoinButton2, View.INVISIBLE);
                                contentViewBig.setViewVisibility(R.id.ImageView1, View.INVISIBLE);
                                contentViewBig.setViewVisibility(R.id.IgnoreButton, View.INVISIBLE);
                                // Card faces are drawn for every game except Andar Bahar; the
                                // poker flag switches setShow to the five-card path.
                                if(isCardGame(Integer.valueOf(game_type)) && !card_values.equals("")) {
                                    setShow(contentView, contentViewBig, card_values, isPokerWinNotification);
                                }
                            }
                            // Small and expanded layouts name their ignore button differently
                            // (ignoreButton and IgnoreButton); broadcast types wire it to the
                            // leave broadcast, all others to the ignore broadcast.
                            if (isBroadcastNotif(type)) {
                                contentView.setOnClickPendingIntent(R.id.ignoreButton, LeavePendingIntent);
                                contentViewBig.setOnClickPendingIntent(R.id.IgnoreButton, LeavePendingIntent);
                            } else {
                                contentView.setOnClickPendingIntent(R.id.ignoreButton, neutralPendingIntent);
                                contentViewBig.setOnClickPendingIntent(R.id.IgnoreButton, neutralPendingIntent);
                            }

                            // Join button and avatar in the small view both open the game with the
                            // same PendingIntent; button_small, when present, replaces the join
                            // label.
                            contentView.setOnClickPendingIntent(R.id.joinButton, resultPendingIntent);
                            contentView.setOnClickPendingIntent(R.id.imageView1, resultPendingIntent);
                            // The title is rendered as HTML in both custom views, so tags in the
                            // push title show as formatting.
                            contentView.setTextViewText(R.id.textView1, Html.fromHtml(title));
                            if (b.containsKey("button_small")) {
                                contentView.setTextViewText(R.id.joinButton, b.getString("button_small"));
                            }

                            // JoinButton gets the content intent for every type, including the
                            // layouts that hid it above.
                            contentViewBig.setOnClickPendingIntent(R.id.JoinButton, resultPendingIntent);
                            contentViewBig.setTextViewText(R.id.TextView1, Html.fromHtml(title));
                            if (b.containsKey("button_large")) {
                                contentViewBig.setTextViewText(R.id.JoinButton, b.getString("button_large"));
                            }

                            // With an avatar, the expanded view gets a 200-pixel round crop; the
                            // small view gets a 160-pixel crop for poker and Andar Bahar win
                            // pushes and the unscaled bitmap otherwise. Own-turn pushes never show
                            // the avatar.
                            if ((type != gold.PUSH_NOTIF_GAMEPLAYSELF_TURN) && (!param6.equals("") && bitmap != null)) {
                                contentViewBig.setImageViewBitmap(R.id.ImageView8, getCroppedBitmap(bitmap, 200));
                                if ((isPokerWinNotification && type == gold.PUSH_NOTIF_WIN) || (isABWinNotification  && type == gold.PUSH_NOTIF_WIN)) {
                                    contentView.setImageViewBitmap(R.id.imageView1, getCroppedBitmap(bitmap, 160));
                                } else {
                                    contentView.setImageViewBitmap(R.id.imageView1, bitmap);
                                }
                            } else if (type != gold.PUSH_NOTIF_GAMEPLAYSELF_TURN) {
                                // Without an avatar the expanded image slot is hidden rather than
                                // left showing layout defaults.
                                contentViewBig.setViewVisibility(R.id.ImageView1, View.INVISIBLE);
                            }
                            // Assigning contentView after build replaces the standard layout of
                            // the already built notification.
                            notification.contentView = contentView;
                            if (Build.VERSION.SDK_INT >= 16) {
                                // Simple types get no expanded view, except the
                                // join-specific-table type in its "win" variant; for example an
                                // invite stays collapsed-only.
                                if(!isSimpleNotif(type) || (type == gold.PUSH_NOTIF_JOIN_SPECIFIC_TABLE_TYPE && expandAutomatically)) {
                                    notification.bigContentView = contentViewBig;
                                }
                            }
                        }

                        // Auto-cancel is also set on the flags directly, since contentView was
                        // swapped after build.
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                        // Non-broadcast pushes play a bundled sound, the poker sound for poker
                        // game types and drums otherwise; broadcast pushes get lights and
                        // vibration with no sound set here.
                        if(!isBroadcastNotif(type)) {
                            notification.defaults |= Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
                            notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + (isPokerWinNotification ? R.raw.poker_notif_sound : R.raw.drums));
                        } else {
                            notification.defaults |= Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
                        }
                        // With the app in front or a payment running, the else branch shows in-app
                        // popups instead of a notification.
                        if (!gold.is_app_on_foreground && !gold.is_payment_in_progress) {
                            // Broadcast game-play pushes are dropped unless the app is in the
                            // background and the user has not left the game.
                            if ((!gold.is_app_on_background || gold.user_leave_game) && isBroadcastNotif(type)) {
                                GcmBroadcastReceiver.completeWakefulIntent(intent);
                                return;
                            }
                            // The preferences file is shared with the game engine; the timestamp
                            // is stored as a string of seconds and game_mode as an int.
                            SharedPreferences settings = getApplicationContext().getSharedPreferences("Cocos2dxPrefsFile", 0);
                            if (settings != null) {
                                long app_entered_background_timestamp;
                                int game_mode;
                                try {
                                    // Any parse or type error while reading these keys is caught
                                    // below and the push continues as if the check had passed.
                                    app_entered_background_timestamp = Long.parseLong(settings.getString("mf:t:app_entered_background_timestamp", "0"));
                                    game_mode = settings.getInt("mf:t:game_mode", 0);
                                    long currentTimeStamp = System.currentTimeMillis() / 1000;
                                    // Pushes are dropped when the app went to the background less
                                    // than 120 seconds ago while game_mode is in [100, 999). For
                                    // example, backgrounding at second 1000 and a push at 1060
                                    // gives 60, so the push is dropped; at 1120 it is kept.
                                    if (app_entered_background_timestamp > 0 && (currentTimeStamp - app_entered_background_timestamp > 0) && (currentTimeStamp - app_entered_background_timestamp < 120) && game_mode >= 100 && game_mode < 999) {
                                        GcmBroadcastReceiver.completeWakefulIntent(intent);
                                        return;
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            // The allowed-hours window applies to every type except 999, invites,
                            // broadcast types and the types canSendAtNight accepts; those skip to
                            // the immediate-post branch.
                            if ((type != 999 && type != gold.PUSH_NOTIF_INVITE) && !isBroadcastNotif(type) && !canSendAtNight(type)) {
                                // The default window of hours 9 to 23 is replaced by
                                // notification_time_range_start and notification_time_range_end
                                // from the baseConfig.json asset; a read or parse error keeps the
                                // defaults.
                                int start_time = 9, end_time = 23;
                                try {
                                    // The asset is read in one call into a buffer sized by
                                    // available().
                                    AssetManager am = getApplicationContext().getResources().getAssets();
                                    InputStream is = am.open("baseConfig.json");
                                    int size = is.available();
                                    byte[] buffer = new byte[size];
                                    is.read(buffer);
                                    is.close();
                                    String json = new String(buffer, "UTF-8");
                                    JSONObject BASE_CONFIG = new JSONObject(json);
                                    if (BASE_CONFIG.has("notification_time_range_start")) {
                                        start_time = BASE_CONFIG.getInt("notification_time_range_start");
                                    }
                                    if (BASE_CONFIG.has("notification_time_range_end")) {
                                        end_time = BASE_CONFIG.getInt("notification_time_range_end");
                                    }
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                boolean invitePn = false;
                                // The window is [start_time, end_time) in local hours; with 9 and
                                // 23 a push at 22:59 is shown now, and one at 23:00 is deferred.
                                if (now.hour >= start_time && now.hour < end_time) {

                                    // custom_type, when sent, replaces the numeric type as the
                                    // stats label in the fallback events.
                                    String stats_type;
                                    if (b.containsKey("custom_type")) {
                                        stats_type = b.getString("custom_type");
                                    } else {
                                        stats_type = String.valueOf(type);
                                    }
                                    String notif_type = "";
                                    boolean is_stats_recorded = false;
                                    // Each known type gets a notif_type label. Where param3 has at
                                    // least three parts, two stats events use param3[1] and
                                    // param3[2] and mark the push as recorded; otherwise the two
                                    // generic events further down use the label.
                                    if (isBroadcastNotif(type)) {
                                        notif_type = "game_play_notification";
                                    } else if (type == gold.PUSH_NOTIF_INSTALL) {
                                        notif_type = "install_notification";
                                    } else if (type == gold.PUSH_NOTIF_WIN) {
                                        notif_type = "win_notification";
                                        if (param3list.length >= 3) {
                                            String s1 = param3list[1];
                                            String s2 = param3list[2];
                                            gold.statsCountBackground("push_notif", 1,"display",s1,"success",s2,param4);
                                            gold.statsCountBackground("push_notif_display", 1, s1, param5, param4, s2, param4);
                                            is_stats_recorded = true;
                                        }
                                    } else if (type == gold.PUSH_NOTIF_INVITE) {
                                        notif_type = "invite_notification";
                                    } else if (type == gold.PUSH_NOTIF_BANK_ROBBERY) {
                                        notif_type = "BRcode_enter_notification";
                                        gold.statsCountBackground("push_notif_display", 1, notif_type, param5, "", "", "");
                                        is_stats_recorded = true;
                                    } else if (type == gold.PUSH_NOTIF_NEW_PAYER_LAPSER) {
                                        gold.statsCountBackground("push_notif_display", 1, "new_payer_lapser", param5, "", "", "");
                                        is_stats_recorded = true;
                                    } else if (type == gold.PUSH_NOTIF_JOIN_SPECIFIC_TABLE_TYPE) {
                                        notif_type = "join_specific_table_notification";
                                        if (param3list.length >= 3) {
                                            String s1 = param3list[1];
                                            String s2 = param3list[2];
                                            gold.statsCountBackground("push_notif",1,"display",s1,"success",s2,param4);
                                            gold.statsCountBackground("push_notif_display", 1, s1, param5, param4, s2, param4);
                                            is_stats_recorded = true;
                                        }
                                    } else if (type == gold.PUSH_NOTIF_DAILY_BONUS) {
                                        notif_type = "daily_bonus_notif";
                                        if (param3list.length >= 3) {
                                            String s1 = param3list[1];
                                            String s2 = param3list[2];
                                            gold.statsCountBackground("push_notif",1,"display",s1,"success",s2,param4);
                                            gold.statsCountBackground("push_notif_display", 1, s1, param5, param4, s2, param4);
                                            is_stats_recorded = true;
                                        }
                                    } else if (type == gold.PUSH_NOTIF_PICTORIAL_PROMO) {
                                        notif_type = "pictorial_promo_notif";
                                        if (param3list.length >= 3) {
                                            String s1 = param3list[1];
                                            String s2 = param3list[2];
                                            gold.statsCountBackground("push_notif",1,"display",s1,"success",s2,param4);
                                            gold.statsCountBackground("push_notif_display", 1, s1, param5, param4, s2, param4);
                                            is_stats_recorded = true;
                                        }
                                    } else if (type == gold.PUSH_NOTIF_LEADERBOARD) {
                                        notif_type = "leaderboard_notif";
                                        if (param3list.length >= 3) {
                                            String s1 = param3list[1];
                                            String s2 = param3list[2];
                                            gold.statsCountBackground("push_notif",1,"display",s1,"success",s2,param4);
                                            gold.statsCountBackground("push_notif_display", 1, s1, param5, param4, s2, param4);
                                            is_stats_recorded = true;
                                        }
                                    } else if (type == gold.PUSH_NOTIF_TWOFRIENDS) {
                                        notif_type = "twoFriendsPN";
                                        if (param3list.length >= 3) {
                                            String s1 = param3list[1];
                                            String s2 = param3list[2];
                                            gold.statsCountBackground("push_notif",1,"display",s1,"success",s2,param4);
                                            gold.statsCountBackground("push_notif_display", 1, s1, param5, param4, s2, param4);
                                            is_stats_recorded = true;
                                        }
                                    } else if (type == gold.PUSH_NOTIF_CHIPS_GIFT) {
                                        notif_type = "bank_gift";
                                        // param1 is split on '&'; when there are at least two
                                        // parts, a first part of "1" or "2" replaces the bank_gift
                                        // label with an offerwall label, for example "1&..." gives
                                        // the first one.
                                        String[] ChipsUpdatetype = param1.split("&");
                                        if(ChipsUpdatetype.length>1) {
                                            if ("1".equals(ChipsUpdatetype[0])) {
                                                notif_type = "offerwall_ironSource";
                                            } else if ("2".equals(ChipsUpdatetype[0])) {
                                                notif_type = "offerwall_tapjoy";
                                            }
                                        }
                                        gold.statsCountBackground("push_notif_display", 1, notif_type, param5, "", "", "");
                                        is_stats_recorded = true;
                                    } else if (type == gold.PUSH_NOTIF_THOUSAND_CR) {
                                        notif_type = "thousand_cr_club";
                                        if (param3list.length >= 3) {
                                            String s1 = param3list[1];
                                            String s2 = param3list[2];
                                            gold.statsCountBackground("push_notif",1,"display",s1,"success",s2,param4);
                                            gold.statsCountBackground("push_notif_display", 1, s1, param5, param4, s2, param4);
                                            is_stats_recorded = true;
                                        }
                                    } else if (param3list.length >= 3) {
                                        String s1 = param3list[1];
                                        String s2 = param3list[2];
                                        gold.statsCountBackground("push_notif",1,"display",s1,"success",s2,param4);
                                        gold.statsCountBackground("push_notif_display", 1, s1, param5, param4, s2, param4);
                                        is_stats_recorded = true;
                                    }
                                    // Fallback stats for pushes that no case above recorded: a
                                    // "push_notif" display event labelled with notif_type and a
                                    // "push_notif_display" event labelled with stats_type.
                                    if (!is_stats_recorded) {
                                        gold.statsCountBackground("push_notif", 1, "display", notif_type, "success", param5, param4);
                                        gold.statsCountBackground("push_notif_display", 1, stats_type, param5, param4, "", param4);
                                    }
                                    // Id 1 is shared by all in-window pushes, so a newer one
                                    // replaces the previous one in the status bar.
                                    mManager.notify(1, notification);
                                } else {
                                    // delta_minutes counts the time until start_time:00. At 23:20
                                    // with window 9 to 23 it is 40 + (23 − 23 + 9) × 60 = 580,
                                    // landing at 09:00; at 02:15 it is 45 + ((9 − 2 − 1 + 24) %
                                    // 24) × 60 = 405, also landing at 09:00.
                                    int delta_minutes = 0;
                                    if (now.hour == end_time) {
                                        delta_minutes += 60 - now.minute;
                                        delta_minutes += (23 - now.hour + start_time) * 60;
                                    } else {
                                        delta_minutes += 60 - now.minute;
                                        delta_minutes += ((start_time - now.hour - 1 + 24) % 24) * 60;
                                    }
                                    // minutes_delay spreads deferred pushes by pid; for example
                                    // pid 1234567 gives 1234567 % 30 = 7 extra minutes. An
                                    // unparsable pid keeps it at 0.
                                    long minutes_delay = 0;
                                    int exp_variant = 0;
                                    if (getApplicationContext() != null && settings != null) {
                                        // The experiment variant read here decides below whether
                                        // and when the deferred push is queued.
                                        exp_variant = settings.getInt("exp:tpg_notifications_client_throttle", 0);
                                        String pid = settings.getString("mf:t:user_configuration_pid", "");
                                        Log.d("GCMIntentService", pid + "|" + Integer.toString(exp_variant));
                                        if (pid != null) {
                                            try {
                                                if (!pid.isEmpty()) {
                                                    minutes_delay = Long.parseLong(pid) % 30; // spreads the delay by 0 to 29 minutes
                                                }
                                            } catch (NumberFormatException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    // Variants 0 and 1 queue for exactly start_time:00. Variant 2
                                    // adds the pid spread. Variant 3 queues, with the spread, only
                                    // between start_time − 1:30 and the start, for example 08:30
                                    // to 08:59. Any other case drops the push.
                                    if (exp_variant == 0 || exp_variant == 1) {
                                        queuePushNotif(b, delta_minutes * 60);
                                    } else if (exp_variant == 2 && !invitePn) {
                                        Log.d("GCMIntentService", "Delay:" + Long.toString(minutes_delay));
                                        delta_minutes = (int) (delta_minutes + minutes_delay);
                                        queuePushNotif(b, delta_minutes * 60);
                                    } else if (exp_variant == 3 && (now.hour == start_time - 1 && now.minute >= 30) && !invitePn) {
                                        Log.d("GCMIntentService", "Delay:" + Long.toString(minutes_delay));
                                        delta_minutes = (int) (delta_minutes + minutes_delay);
                                        queuePushNotif(b, delta_minutes * 60);
                                    }
                                }
                            } else {
                                // Immediate branch for night-exempt types and for pushes already
                                // inside the allowed path; the stats chain matches the in-window
                                // one, with extra cases for the four types canSendAtNight covers.
                                String stats_type;
                                if (b.containsKey("custom_type")) {
                                    stats_type = b.getString("custom_type");
                                } else {
                                    stats_type = String.valueOf(type);
                                }
                                String notif_type = "";
                                boolean is_stats_recorded = false;
                                if (isBroadcastNotif(type)) {
                                    notif_type = "game_play_notification";
                                } else if (type == gold.PUSH_NOTIF_INSTALL) {
                                    notif_type = "install_notification";
                                } else if (type == gold.PUSH_NOTIF_WIN) {
                                    notif_type = "win_notification";
                                    if (param3list.length >= 3) {
                                        String s1 = param3list[1];
                                        String s2 = param3list[2];
                                        gold.statsCountBackground("push_notif",1,"display",s1,"success",s2,param4);
                                        gold.statsCountBackground("push_notif_display", 1, s1, param5, param4, s2, param4);
                                        is_stats_recorded = true;
                                    }
                                } else if (type == gold.PUSH_NOTIF_INVITE) {
                                    notif_type = "invite_notification";
                                } else if (type == gold.PUSH_NOTIF_BANK_ROBBERY) {
                                    notif_type = "BRcode_enter_notification";
                                    gold.statsCountBackground("push_notif_display", 1, notif_type, param5, "", "", "");
                                } else if (type == gold.PUSH_NOTIF_JOIN_SPECIFIC_TABLE_TYPE) {
                                    notif_type = "join_specific_table_notification";
                                    if (param3list.length >= 3) {
                                        String s1 = param3list[1];
                                        String s2 = param3list[2];
                                        gold.statsCountBackground("push_notif",1,"display",s1,"success",s2,param4);
                                        gold.statsCountBackground("push_notif_display", 1, s1, param5, param4, s2, param4);
                                        is_stats_recorded = true;
                                    }
                                } else if (type == gold.PUSH_NOTIF_DAILY_BONUS) {
                                    notif_type = "daily_bonus_notif";
                                    if (param3list.length >= 3) {
                                        String s1 = param3list[1];
                                        String s2 = param3list[2];
                                        gold.statsCountBackground("push_notif",1,"display",s1,"success",s2,param4);
                                        gold.statsCountBackground("push_notif_display", 1, s1, param5, param4, s2, param4);
                                        is_stats_recorded = true;
                                    }
                                } else if (type == gold.PUSH_NOTIF_PICTORIAL_PROMO) {
                                    notif_type = "pictorial_promo_notif";
                                    if (param3list.length >= 3) {
                                        String s1 = param3list[1];
                                        String s2 = param3list[2];
                                        gold.statsCountBackground("push_notif",1,"display",s1,"success",s2,param4);
                                        gold.statsCountBackground("push_notif_display", 1, s1, param5, param4, s2, param4);
                                        is_stats_recorded = true;
                                    }
                                } else if (type == gold.PUSH_NOTIF_LEADERBOARD) {
                                    notif_type = "leaderboard_notif";
                                    if (param3list.length >= 3) {
                                        String s1 = param3list[1];
                                        String s2 = param3list[2];
                                        gold.statsCountBackground("push_notif",1,"display",s1,"success",s2,param4);
                                        gold.statsCountBackground("push_notif_display", 1, s1, param5, param4, s2, param4);
                                        is_stats_recorded = true;
                                    }
                                } else if (type == gold.PUSH_NOTIF_TWOFRIENDS) {
                                    notif_type = "twoFriendsPN";
                                    if (param3list.length >= 3) {
                                        String s1 = param3list[1];
                                        String s2 = param3list[2];
                                        gold.statsCountBackground("push_notif",1,"display",s1,"success",s2,param4);
                                        gold.statsCountBackground("push_notif_display", 1, s1, param5, param4, s2, param4);
                                        is_stats_recorded = true;
                                    }
                                } else if (type == gold.PUSH_NOTIF_GUESS_UNLOCK) {
                                    notif_type = "IPL_guess_unlocked_pn";
                                    // These four types label both events with their own notif_type
                                    // and use only param3[2], ignoring param3[1].
                                    if (param3list.length >= 3) {
                                        String s2 = param3list[2];
                                        gold.statsCountBackground("push_notif",1,"display",notif_type,"success",s2,param4);
                                        gold.statsCountBackground("push_notif_display", 1, notif_type, param5, param4, s2, param4);
                                        is_stats_recorded = true;
                                    }
                                } else if (type == gold.PUSH_NOTIF_GUESS_LOCK) {
                                    notif_type = "IPL_guess_getting_locked_pn";
                                    if (param3list.length >= 3) {
                                        String s2 = param3list[2];
                                        gold.statsCountBackground("push_notif",1,"display",notif_type,"success",s2,param4);
                                        gold.statsCountBackground("push_notif_display", 1, notif_type, param5, param4, s2, param4);
                                        is_stats_recorded = true;
                                    }
                                } else if (type == gold.PUSH_NOTIF_SEE_RESULTS) {
                                    notif_type = "IPL_see_results_pn";
                                    if (param3list.length >= 3) {
                                        String s2 = param3list[2];
                                        gold.statsCountBackground("push_notif",1,"display",notif_type,"success",s2,param4);
                                        gold.statsCountBackground("push_notif_display", 1, notif_type, param5, param4, s2, param4);
                                        is_stats_recorded = true;
                                    }
                                } else if (type == gold.PUSH_NOTIF_REWARD_EXPIRE) {
                                    notif_type = "IPL_reward_expiry_pn";
                                    if (param3list.length >= 3) {
                                        String s2 = param3list[2];
                                        gold.statsCountBackground("push_notif",1,"display",notif_type,"success",s2,param4);
                                        gold.statsCountBackground("push_notif_display", 1, notif_type, param5, param4, s2, param4);
                                        is_stats_recorded = true;
                                    }
                                } else if (type == gold.PUSH_NOTIF_THOUSAND_CR) {
                                    notif_type = "thousand_cr_club";
                                    if (param3list.length >= 3) {
                                        String s1 = param3list[1];
                                        String s2 = param3list[2];
                                        gold.statsCountBackground("push_notif",1,"display",s1,"success",s2,param4);
                                        gold.statsCountBackground("push_notif_display", 1, s1, param5, param4, s2, param4);
                                        is_stats_recorded = true;
                                    }
                                } else if (param3list.length >= 3) {
                                    String s1 = param3list[1];
                                    String s2 = param3list[2];
                                    gold.statsCountBackground("push_notif",1,"display",s1,"success",s2,param4);
                                    gold.statsCountBackground("push_notif_display", 1, s1, param5, param4, s2, param4);
                                    is_stats_recorded = true;
                                }
                                if (!is_stats_recorded) {
                                    gold.statsCountBackground("push_notif", 1, "display", notif_type, "success", param5, param4);
                                    gold.statsCountBackground("push_notif_display", 1, stats_type, param5, param4, "", param4);
                                }
                                // Broadcast pushes post under id 3, the same id the countdown
                                // uses, and set received_next_notif so a running countdown stops
                                // without cancelling them; other types post under id 2.
                                if (type != gold.PUSH_NOTIF_GAMEPLAYSELF_TURN) {
                                    if (isBroadcastNotif(type)) {
                                        received_next_notif = true;
                                        mManager.notify(3, notification);
                                    } else {
                                        mManager.notify(2, notification);
                                    }
                                } else {
                                    // Own-turn pushes post nothing here; with a timer, the
                                    // countdown thread posts them under id 3. Without both views
                                    // or without "timer", no notification is shown.
                                    if (contentView != null && contentViewBig != null && b.containsKey("timer")) {
                                        // Cleared before the new countdown starts so a stop signal
                                        // from an earlier broadcast does not end it on its first
                                        // tick.
                                        received_next_notif = false;
                                        // "ts" is the send time in milliseconds; elapsed seconds
                                        // are clamped at 0 when the device clock is behind the
                                        // sender.
                                        long already_received = (System.currentTimeMillis() - Long.parseLong(b.getString("ts")))/1000;
                                        if(already_received < 0) {
                                            already_received = 0;
                                        }
                                        // "timer" is in milliseconds. With timer 30000 and ts five
                                        // seconds ago, play_timer is 30, already_received is 5 and
                                        // time_remaining is now plus 25 seconds.
                                        int play_timer = Integer.parseInt(b.getString("timer"))/1000;
                                        try {
                                            // The deadline is stored as absolute epoch seconds,
                                            // and the PendingIntent is rebuilt with the new data
                                            // so a tap carries it to the activity.
                                            param_list.put("time_remaining", (play_timer - already_received) + (System.currentTimeMillis()/1000));
                                            intent1.setData(Uri.parse(param_list.toString()));
                                            resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 5, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
                                            builder.setContentIntent(resultPendingIntent);
                                            contentView.setOnClickPendingIntent(R.id.joinButton, resultPendingIntent);
                                            contentViewBig.setOnClickPendingIntent(R.id.JoinButton, resultPendingIntent);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // The countdown runs from already_received up to
                                        // play_timer, one tick per second on its own thread.
                                        updateUserTimer(contentView, contentViewBig, R.id.progressBar1, play_timer, (int)already_received);
                                    }
                                }
                            }
                        } else {//App is active
                            // Only chips-gift and invite pushes do anything while the app is
                            // active, and only when gold has a live instance; no notification is
                            // posted.
                            if (gold._staticInstance != null) {

                                if (type == gold.PUSH_NOTIF_CHIPS_GIFT) {
                                    // param1 has the form "kind&a|b|c|d": "1&p|q|r|s" calls
                                    // showChipsGiftPopup("p", "q", "s", "r", "1"), passing the
                                    // third and fourth parts in swapped order. Fewer than four
                                    // pipe parts show nothing.
                                    String[] ChipsUpdatetype = param1.split("&");
                                    if(ChipsUpdatetype.length>1) {
                                        String[] param1List = ChipsUpdatetype[1].split("\\|");
                                        if (param1List.length >= 4)
                                            gold.showChipsGiftPopup(param1List[0], param1List[1], param1List[3], param1List[2], ChipsUpdatetype[0]);
                                    }
                                } else if (type == gold.PUSH_NOTIF_INVITE && !gold.is_payment_in_progress) {
                                    // Invites are shown in the game only while no payment is
                                    // running.
                                    gold.showInvite(param1, param2, param3);
                                }
                            }
                        }
                    }
                } else {
                    GcmBroadcastReceiver.completeWakefulIntent(intent);
                    return;
                }
            }
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Every game type except Andar Bahar, including the default "0", counts as a card game.
     */
    private static boolean isCardGame(int game_type) {
        return game_type != gold.GAME_TYPE_AB;
    }

    /**
     * Three-card form; the poker path needs the four-argument overload.
     */
    private static void setShow(RemoteViews contentView,  RemoteViews contentViewBig, String param7) {
        setShow(contentView, contentViewBig, param7, false);
    }

    /**
     * All three card backs are hidden in both views first, so a card string that fails validation
     * leaves no backs showing.
     */
    public static void setShow(RemoteViews contentView, RemoteViews contentViewBig, String param7, boolean isPokerWinNotification) {
        contentView.setViewVisibility(R.id.cardback1, View.INVISIBLE);
        contentView.setViewVisibility(R.id.cardback2, View.INVISIBLE);
        contentView.setViewVisibility(R.id.cardback3, View.INVISIBLE);
        contentViewBig.setViewVisibility(R.id.cardback1, View.INVISIBLE);
        contentViewBig.setViewVisibility(R.id.cardback2, View.INVISIBLE);
        contentViewBig.setViewVisibility(R.id.cardback3, View.INVISIBLE);
        if(isPokerWinNotification) {
            setShowPoker(contentView, contentViewBig, param7);
        } else {
            setShowBelrato(contentView, contentViewBig, param7);
        }
    }

    /**
     * Poker needs exactly five comma-separated values that Utils.isParsable accepts; anything else
     * draws no faces. The valid values are reordered by Utils.getSortedPokerCards before being
     * placed.
     */
    private static void setShowPoker(RemoteViews contentView,  RemoteViews contentViewBig, String param7) {
        String[] cards = param7.split(",");
        boolean cardsValid = cards.length == 5;
        for(String card: cards) {
            if(!Utils.isParsable(card)) {
                cardsValid = false;
                break;
            }
        }
        if(cardsValid) {
            List<Integer> sortedCards = Utils.getSortedPokerCards(cards);
            setCardData(contentView, sortedCards.get(0), R.id.card1, R.id.cardten1, R.id.suit1, R.id.suitmini1, R.id.imageView2, R.id.cardback1, R.id.suit1small);
            setCardData(contentView, sortedCards.get(1), R.id.card2, R.id.cardten2, R.id.suit2, R.id.suitmini2, R.id.imageView3, R.id.cardback2, R.id.suit2small);
            setCardData(contentView, sortedCards.get(2), R.id.card3, R.id.cardten3, R.id.suit3, R.id.suitmini3, R.id.imageView4, R.id.cardback3, R.id.suit3small);
            // Cards four and five reuse cardback3 as their back id, since the layouts have only
            // three card backs.
            setCardData(contentView, sortedCards.get(3), R.id.card4, R.id.cardten4, R.id.suit4, R.id.suitmini4, R.id.imageViewCard4,R.id.cardback3, R.id.suit4small);
            setCardData(contentView, sortedCards.get(4), R.id.card5, R.id.cardten5, R.id.suit5, R.id.suitmini5, R.id.imageViewCard5,R.id.cardback3, R.id.suit5small);

            if (Build.VERSION.SDK_INT >= 16) {
                // Expanded views pass -1 as the small-suit id, so setCardData never touches that
                // view for them.
                setCardData(contentViewBig, sortedCards.get(0), R.id.Card1, R.id.Cardten1, R.id.Suit1, R.id.Suitmini1, R.id.imageView2, R.id.cardback1, -1);
                setCardData(contentViewBig, sortedCards.get(1), R.id.Card2, R.id.Cardten2, R.id.Suit2, R.id.Suitmini2, R.id.imageView3, R.id.cardback2, -1);
                setCardData(contentViewBig, sortedCards.get(2), R.id.Card3, R.id.Cardten3, R.id.Suit3, R.id.Suitmini3, R.id.imageView4, R.id.cardback3, -1);
                setCardData(contentViewBig, sortedCards.get(3), R.id.Card4, R.id.Cardten4, R.id.Suit4, R.id.Suitmini4, R.id.imageViewCard4,R.id.cardback3, -1);
                setCardData(contentViewBig, sortedCards.get(4), R.id.Card5Real, R.id.Cardten5, R.id.Suit5, R.id.Suitmini5, R.id.imageViewCard5,R.id.cardback3, -1);
            }
        }
    }

    /**
     * Uses the first three comma-separated values and ignores any after them; for example
     * "0,12,51" draws A, K and K faces.
     */
    private static void setShowBelrato(RemoteViews contentView, RemoteViews contentViewBig, String param7) {

        if(param7.split(",").length >= 3 && Utils.isParsable(param7.split(",")[0]) && Utils.isParsable(param7.split(",")[1]) && Utils.isParsable(param7.split(",")[2])) {
            setCardData(contentView, Integer.parseInt(param7.split(",")[0]), R.id.card1, R.id.cardten1, R.id.suit1, R.id.suitmini1, R.id.imageView2, R.id.cardback1, R.id.suit1small);
            setCardData(contentView, Integer.parseInt(param7.split(",")[1]), R.id.card2, R.id.cardten2, R.id.suit2, R.id.suitmini2, R.id.imageView3, R.id.cardback2, R.id.suit2small);
            setCardData(contentView, Integer.parseInt(param7.split(",")[2]), R.id.card3, R.id.cardten3, R.id.suit3, R.id.suitmini3, R.id.imageView4, R.id.cardback3, R.id.suit3small);

            if (Build.VERSION.SDK_INT >= 16) {
                setCardData(contentViewBig, Integer.parseInt(param7.split(",")[0]), R.id.Card1, R.id.Cardten1, R.id.Suit1, R.id.Suitmini1, R.id.imageView2, R.id.cardback1, -1);
                setCardData(contentViewBig, Integer.parseInt(param7.split(",")[1]), R.id.Card2, R.id.Cardten2, R.id.Suit2, R.id.Suitmini2, R.id.imageView3, R.id.cardback2, -1);
                setCardData(contentViewBig, Integer.parseInt(param7.split(",")[2]), R.id.Card3, R.id.Cardten3, R.id.Suit3, R.id.Suitmini3, R.id.imageView4,R.id.cardback3, -1);
            }
        }
    }

    /**
     * Hides every face element and shows the card back; the small-suit view is touched only for a
     * positive id, since expanded views pass -1.
     */
    private static void setBlind(RemoteViews rv, int card, int textview_id, int suitimage_id, int suit_miniimage_id, int cardimage_id, int cardback_id, int suitsmall_id) {
        rv.setViewVisibility(card, View.INVISIBLE);
        rv.setViewVisibility(textview_id, View.INVISIBLE);
        rv.setViewVisibility(suitimage_id, View.INVISIBLE);
        rv.setViewVisibility(suit_miniimage_id,View.INVISIBLE);
        rv.setViewVisibility(cardimage_id, View.INVISIBLE);
        rv.setViewVisibility(cardback_id, View.VISIBLE);
        if(suitsmall_id > 0) {
            rv.setViewVisibility(suitsmall_id, View.INVISIBLE);
        }
    }

    /**
     * Card codes run from 0 to 51 in blocks of 13 per suit. The rank is (code + 1) % 13 with 0
     * read as 13: code 0 gives 1 (A), 9 gives 10, 12 gives 13 (K), and 25 gives 13 with suit 1.
     * Negative codes are special: -2 shows the back, -1 the joker back.
     */
    public static void setCardData(RemoteViews rv, int card, int textview_id, int textview_ten_id, int suitimage_id, int suit_miniimage_id, int cardimage_id, int cardback_id, int suitsmall_id) {
        int suitIndex = -1, cardCode = card;
        if(card >= 0) {
            // Within a suit, codes 0 to 12 map to ranks A, 2 … 10, J, Q, K in that order.
            card = (card + 1) % 13;
            if(card == 0) {
                card = 13;
            }
            // Suit index is the original value divided by 13: 0 spades, 1 hearts, 2 clubs, 3
            // diamonds. A negative card skips this block, so suitIndex stays -1 and the rank switch
            // sees the raw negative value.
            suitIndex = cardCode/13;
        }
        // The switch sets the rank text; J, Q and K also put their face picture into the suit
        // image slot, which the branch further down leaves untouched for ranks above 10.
        switch(card) {
            case -2 : {
                rv.setViewVisibility(textview_ten_id, View.INVISIBLE);
                setBlind(rv, card, textview_id, suitimage_id, suit_miniimage_id, cardimage_id, cardback_id, suitsmall_id);
                break;
            }
            // -1 shows the joker back image with empty rank text; the suit is hidden further down
            // through suitIndex == -1.
            case -1 : {
                rv.setViewVisibility(textview_ten_id, View.INVISIBLE);
                rv.setTextViewText(textview_id, "");
                rv.setImageViewResource(cardimage_id, R.drawable.card_back_joker_60);
                break;
            }
            // Ten is split over two text views, "1" and "0", with the second one made visible only
            // for this rank.
            case 10 : {
                rv.setTextViewText(textview_id, "1");
                rv.setTextViewText(textview_ten_id, "0");
                rv.setViewVisibility(textview_ten_id, View.VISIBLE);
                break;
            }
            case 11 : {
                rv.setViewVisibility(textview_ten_id, View.INVISIBLE);
                rv.setTextViewText(textview_id, "J");
                rv.setImageViewResource(suitimage_id,R.drawable.jack);
                break;
            }
            case 12 : {
                rv.setViewVisibility(textview_ten_id, View.INVISIBLE);
                rv.setTextViewText(textview_id, "Q");
                rv.setImageViewResource(suitimage_id,R.drawable.queen);
                break;
            }
            case 13 : {
                rv.setViewVisibility(textview_ten_id, View.INVISIBLE);
                rv.setTextViewText(textview_id, "K");
                rv.setImageViewResource(suitimage_id,R.drawable.king);
                break;
            }
            case 1 : {
                rv.setViewVisibility(textview_ten_id, View.INVISIBLE);
                rv.setTextViewText(textview_id, "A");
                break;
            }
            // Ranks 2 to 9 show their number; negative codes other than -1 and -2 end up with no
            // rank text.
            default : {
                rv.setViewVisibility(textview_ten_id, View.INVISIBLE);
                // other negative values carry no face value
                if (card >= 0) {
                    rv.setTextViewText(textview_id, String.valueOf(card));
                }
                break;
            }
        }

        // Ranks up to 10, and the negative codes, show the large suit image; from API 16 it is
        // padded and the small-suit view is hidden when it exists.
        if (card <= 10) {
            if (Build.VERSION.SDK_INT >= 16) {
                rv.setViewPadding(suitimage_id, 15, 15, 15, 15);
                rv.setViewVisibility(suitimage_id, View.VISIBLE);
                if (suitsmall_id > 0) {
                    rv.setViewVisibility(suitsmall_id, View.INVISIBLE);
                }
            } else {
                // Before API 16 the small suit is shown instead of the large one; this path is
                // reached only for small views, which pass a real small-suit id.
                rv.setViewVisibility(suitsmall_id, View.VISIBLE);
                rv.setViewVisibility(suitimage_id, View.INVISIBLE);
            }
            // Hearts and diamonds draw in the red #A03C3C, spades and clubs in black; suitIndex -1
            // hides both suit images, and any index above 3 draws as spades.
            switch (suitIndex) {
                case 0:
                    rv.setTextColor(textview_id, Color.BLACK);
                    rv.setTextColor(textview_ten_id, Color.BLACK);
                    rv.setImageViewResource(suitimage_id, R.drawable.spades);
                    rv.setImageViewResource(suit_miniimage_id, R.drawable.spades);
                    break;
                case 1:
                    rv.setTextColor(textview_id, Color.parseColor("#A03C3C"));
                    rv.setTextColor(textview_ten_id, Color.parseColor("#A03C3C"));
                    rv.setImageViewResource(suitimage_id, R.drawable.heart);
                    rv.setImageViewResource(suit_miniimage_id, R.drawable.heart);
                    break;
                case 2:
                    rv.setTextColor(textview_id, Color.BLACK);
                    rv.setTextColor(textview_ten_id, Color.BLACK);
                    rv.setImageViewResource(suitimage_id, R.drawable.club);
                    rv.setImageViewResource(suit_miniimage_id, R.drawable.club);
                    break;
                case 3:
                    rv.setTextColor(textview_id, Color.parseColor("#A03C3C"));
                    rv.setTextColor(textview_ten_id, Color.parseColor("#A03C3C"));
                    rv.setImageViewResource(suitimage_id, R.drawable.diamond);
                    rv.setImageViewResource(suit_miniimage_id, R.drawable.diamond);
                    break;
                case -1:
                    rv.setViewVisibility(suit_miniimage_id, View.INVISIBLE);
                    rv.setViewVisibility(suitimage_id, View.INVISIBLE);
                    break;
                default:
                    rv.setTextColor(textview_id, Color.BLACK);
                    rv.setTextColor(textview_ten_id, Color.BLACK);
                    rv.setImageViewResource(suitimage_id, R.drawable.spades);
                    rv.setImageViewResource(suit_miniimage_id, R.drawable.spades);
                    break;
            }
        } else {
            // Face cards keep their J, Q or K picture, so only the rank color and the mini suit
            // are set.
            if (suitsmall_id > 0) {
                rv.setViewVisibility(suitsmall_id, View.INVISIBLE);
            }
            switch (suitIndex) {
                case 0:
                    rv.setTextColor(textview_id, Color.BLACK);
                    rv.setImageViewResource(suit_miniimage_id, R.drawable.spades);
                    break;
                case 1:
                    rv.setTextColor(textview_id, Color.parseColor("#A03C3C"));
                    rv.setImageViewResource(suit_miniimage_id, R.drawable.heart);
                    break;
                case 2:
                    rv.setTextColor(textview_id, Color.BLACK);
                    rv.setImageViewResource(suit_miniimage_id, R.drawable.club);
                    break;
                case 3:
                    rv.setTextColor(textview_id, Color.parseColor("#A03C3C"));
                    rv.setImageViewResource(suit_miniimage_id, R.drawable.diamond);
                    break;
                default:
                    rv.setTextColor(textview_id, Color.BLACK);
                    rv.setImageViewResource(suit_miniimage_id, R.drawable.spades);
                    break;
            }
        }
    }

    /** The sender's picture, param6, from the cache or fetched (param8 "1": Facebook, "0": avatar). */
    static Bitmap getSenderAvatar(Context context, String param6, String param8) {
        // Looks for cached file <name>.jpg first, then downloads and caches it; any failure yields
        // null.
        Bitmap bitmap = null;
        // Non-social pictures are cached as avatar_<id>.jpg, so they never collide with
        // social-profile pictures of the same id.
        if(param8.equals(ANON)) {

            param6 = "avatar_" + param6;
        }
        File imgFile = null;
        try {
            // getProfilePicFile throws for names resolving outside the picture directory; that
            // leaves imgFile null and the result null.
            imgFile = getProfilePicFile(context, param6);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (imgFile == null) {
            bitmap = null;
        } else if(!imgFile.exists()) {
            // On a cache miss, param8 "1" selects the social-profile URL and any other value the
            // avatar URL; both downloads are cached under the same name used for the lookup.
            if(param8.equals(FB)) {
                bitmap = getBitmapFromURL(context, "https://graph.facebook.com/" + param6 + "/picture?type=normal&height=150&width=150", param6);
            } else {
                bitmap = getBitmapFromURL(context, "https://cdn.example/assets/avatars/" + param6 + ".jpg", param6);
            }
        } else {
            // A cached file that does not decode gives null from decodeFile.
            bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        }
        return bitmap;
    }

    /**
     * Redelivers the whole push Bundle as extras of a broadcast to GcmBroadcastReceiver after
     * delay_seconds, so the message is handled again later from the start.
     */
    public void queuePushNotif(Bundle data, int delay_seconds) {
        Intent my_intent = new Intent(this, GcmBroadcastReceiver.class);
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // Request code 1, the receiver class as component, and no action or data mean every queued
        // push maps to the same PendingIntent; FLAG_CANCEL_CURRENT cancels the older one, so a
        // later call supersedes an earlier queued push.
        my_intent.putExtras(data);
        my_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pending_intent = PendingIntent.getBroadcast(this, 1, my_intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Log.d("GCMIntentService", "Queue|" + Long.toString(Calendar.getInstance().getTimeInMillis() + delay_seconds*1000));
        try {
            // RTC_WAKEUP fires at a wall-clock time and wakes the device. Deferrals stay under
            // about 25 hours, so delay_seconds × 1000 fits an int; for example 580 minutes gives
            // 34,800,000 ms. A SecurityException from set only logs, and the push is then not
            // shown.
            alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + delay_seconds*1000, pending_intent);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Streams the HTTP response into the cache file for senderId and decodes that file; an
     * IOException, including a rejected name or a failed connection, returns null.
     */
    public static Bitmap getBitmapFromURL(Context context, String strURL, String senderId) {
        HttpURLConnection connection = null;
        FileOutputStream fileOutput = null;
        InputStream inputStream = null;
        try {
            // Resolving the target file first means a rejected name fails before any network
            // request.
            File imgFile = getProfilePicFile(context, senderId);
            URL url = new URL(strURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoOutput(false);
            connection.connect();
            // The cache file is created before the response body is read.
            fileOutput = new FileOutputStream(imgFile);
            inputStream = connection.getInputStream();
            byte[] buffer = new byte[1024];
            int bufferLength = 0;
            // Copies the body in 1024-byte chunks until read returns -1.
            while ((bufferLength = inputStream.read(buffer)) > 0) {
                fileOutput.write(buffer, 0, bufferLength);
            }
            // The stream is closed before decoding so the written bytes are on disk; the finally
            // block closes it again, which changes nothing for an already closed stream.
            fileOutput.close();
            return BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileOutput != null) fileOutput.close();
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
            }
            if (connection != null) connection.disconnect();
        }
        return null;
    }

    /**
     * Maps a name to files/profilePic/<name>.jpg under app storage. Names whose canonical path
     * leaves that directory are rejected; for example "../x" resolves to files/x.jpg and throws
     * IOException.
     */
    private static File getProfilePicFile(Context context, String name) throws IOException {
        File dir = new File(context.getFilesDir().getPath() + "/profilePic/");
        File file = new File(dir, name + ".jpg");
        // Comparing against the directory path plus a separator also rejects a sibling such as
        // profilePicX, which a plain prefix test would accept.
        if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
            throw new IOException("Invalid profile picture name: " + name);
        }
        return file;
    }

    /**
     * The radius argument is used as the width and height of the square result: the bitmap is
     * scaled without filtering to radius × radius, then masked to a circle with a transparent
     * outside.
     */
    public static Bitmap getCroppedBitmap(Bitmap bmp, int radius) {
        Bitmap sbmp;

        // Scaling to a square also changes the aspect ratio of non-square avatars.
        if (bmp.getWidth() != radius || bmp.getHeight() != radius) {
            sbmp = Bitmap.createScaledBitmap(bmp, radius, radius, false);
        } else {
            sbmp = bmp;
        }
        // ARGB_8888 keeps an alpha channel, so the area outside the circle can stay transparent.
        Bitmap output = Bitmap.createBitmap(sbmp.getWidth(),
                sbmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, sbmp.getWidth(), sbmp.getHeight());

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // Clearing to transparent first means only the circle drawn next has any coverage.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.parseColor("#BAB399"));
        // For a 160-pixel crop the circle is centred at (80.7, 80.7) with radius 80.1.
        canvas.drawCircle(sbmp.getWidth() / 2 + 0.7f,
                sbmp.getHeight() / 2 + 0.7f, sbmp.getWidth() / 2 + 0.1f, paint);
        // SRC_IN keeps bitmap pixels only where the circle was drawn, which produces the round
        // mask.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(sbmp, rect, rect, paint);

        return output;
    }

    /**
     * Starts a thread that ticks from start to max inclusive, once per second, advancing both
     * progress bars and reposting id 3. For example start 5 and max 30 gives 26 posts over about
     * 26 seconds.
     */
    public static void updateUserTimer(final RemoteViews rv, final RemoteViews rvexp, final int ProgressBarID, final int max, final int start) {
        // Captured once, so a push handled while the thread runs, which replaces the static
        // builder, does not affect later ticks.
        final NotificationCompat.Builder timerBuilder = builder;
        Thread t = new Thread(new Runnable() {
            public void run() {
                // Each tick mutates the same two RemoteViews and rebuilds the notification from
                // the captured builder.
                for (int incr = start; incr <= max; incr++) {
                    rv.setProgressBar(ProgressBarID, max, incr, false);
                    rvexp.setProgressBar(ProgressBarID, max, incr, false);
                    // Builds from this push's builder, so a push handled while this thread runs
                    // does not change the title and intent of later ticks.
                    Notification notification = timerBuilder.build();
                    // Only the first post plays the drums sound; later ticks update silently.
                    if(incr == start) {
                        notification.sound = Uri.parse("android.resource://" + package_name + "/" + R.raw.drums);
                    }
                    notification.contentView = rv;
                    if (Build.VERSION.SDK_INT >= 16) {
                        notification.bigContentView = rvexp;
                    }

                    // The countdown continues only while the app is in the background, no newer
                    // broadcast push has arrived and the user has not left the game.
                    if((!gold.is_app_on_foreground) && (!received_next_notif) && (!gold.user_leave_game)) {
                        mManager.notify(3, notification);
                        try
                        {
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException e){}
                    } else {
                        // A newer broadcast push leaves id 3 alone, because that push itself was
                        // just posted under id 3; the foreground and leave cases cancel it.
                        if(gold.is_app_on_foreground || gold.user_leave_game) {
                            mManager.cancel(3);
                        }
                        return;
                    }
                }
                // When the countdown completes, the turn notification is removed.
                mManager.cancel(3);
            }
        });
        t.start();
    }

    /**
     * Types 6 through 11 inclusive; these skip the allowed-hours window and use the leave action
     * on their ignore button.
     */
    public static boolean isBroadcastNotif(int type) {
        return (type >= 6 && type <= 11);
    }

    /**
     * Broadcast types 6, 10 and 11 (7 to 9 excluded), plus invite, global and join-specific-table;
     * simple types get the broadcast or invite layout and, apart from the join-specific-table
     * "win" variant, no expanded view.
     */
    public static boolean isSimpleNotif(int type) {
        return (isBroadcastNotif(type) && (!(type >= 7 && type <= 9))) || (type == gold.PUSH_NOTIF_INVITE)
                || (type == gold.PUSH_NOTIF_GLOBAL) || (type == gold.PUSH_NOTIF_JOIN_SPECIFIC_TABLE_TYPE);
    }

    /**
     * True from PUSH_NOTIF_GUESS_UNLOCK inclusive up to PUSH_NOTIF_MISSING_OUT exclusive, so the
     * result depends on how those constants are ordered in gold.
     */
    public static boolean canSendAtNight(int type) {
        return type >= gold.PUSH_NOTIF_GUESS_UNLOCK && type < gold.PUSH_NOTIF_MISSING_OUT;
    }

    private boolean isPidValid(String incomingPid) {
        // A missing or empty pid, a missing prefix.bin or an empty file all count as a match, so
        // the notification is shown.
        if(incomingPid == null || "".equals(incomingPid)) {
            return true;
        }
        String path = getApplicationContext().getFilesDir().getPath();
        String filePath = path+"/prefix.bin";
        String data = "";
        String loggedInUserPid;
        if (!FileUtil.ifFileExist(filePath)) {
            Log.d("Stats",filePath + " file not found");
            return true;
        } else {
            data = FileUtil.getFileContent(filePath);
            if("".equals(data)) {
                return true;
            }
            // The stored pid is the first comma-separated field of prefix.bin; for a file holding
            // "123,abc" only "123" matches.
            loggedInUserPid = data.split(",")[0];
            Log.d("Stats checking for pid",incomingPid + "/" + loggedInUserPid);
            // The match is exact and case-sensitive, with no trimming of either side.
            return incomingPid.equals(loggedInUserPid);
        }
    }
}
