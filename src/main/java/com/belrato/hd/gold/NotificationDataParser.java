/*
 * Holds one parsed push at a time for the notification code. parseData reads the push intent's
 * extras into fields and builds three things: the tap intent that carries the push as JSON into
 * gold, the action-button broadcast and the notification picture. The getters then serve these
 * values to handlers and templates. One shared instance is reused, so each parseData call
 * overwrites the previous push's state, and the getters must be read after it.
 */
package com.belrato.hd.gold;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The push being shown by NotificationScheduler: its extras, parsed once by parseData, and what the
 * notification handlers and templates build from them (the pending intents, the sender's picture).
 */
public class NotificationDataParser {
    private static NotificationDataParser instance;

    /**
     * These are static, unlike customTypeKeyExists, and every parseData call overwrites them.
     */
    public static boolean smallButtonKeyExists;
    public static boolean largeButtonKeyExists;
    /**
     * Tells an absent custom_type key apart from a present key whose value is null.
     */
    public boolean customTypeKeyExists;

    /** param1..param9 at indices 1..9; a missing param is "". */
    public final String[] params = new String[10];
    private int type;
    private String title;
    private String text;
    private String customTypeValue;
    private String phylumTracking;
    private String smallButtonValue;
    private String largeButtonValue;
    private String[] param3List;
    private boolean pokerWin;
    private boolean abWin;
    private boolean bigPicture;
    private boolean bigText;
    private Bitmap bitmap;
    private PendingIntent pendingIntent;
    private PendingIntent pendingSwitchIntent;

    public static synchronized NotificationDataParser getInstance() {
        if (instance == null) {
            instance = new NotificationDataParser();
        }
        return instance;
    }

    /** Reads the push; its "typenew" has already been checked to be a number. */
    public void parseData(Context context, Intent notifData) throws JSONException {
        Bundle b = notifData.getExtras();
        type = Integer.parseInt(b.getString("typenew"));
        title = b.getString("title");
        text = b.getString("text");
        for (int i = 1; i < params.length; i++) {
            // An absent param becomes "", so later equals and split calls never see null; index 0
            // is never set.
            params[i] = b.getString("param" + i, "");
        }
        // Split on pipes: "a|b" gives ["a","b"], and an empty param3 gives a one-element array
        // holding "".
        param3List = params[3].split("\\|");
        String gameType = b.getString("game_type");
        if (!Utils.isParsable(gameType)) {
            // An absent or non-numeric game_type counts as 0. That matches neither poker nor AB
            // and keeps the later parseInt and valueOf calls from throwing.
            gameType = "0";
        }
        pokerWin = Integer.parseInt(gameType) == gold.GAME_TYPE_POKER;
        abWin = Integer.parseInt(gameType) == gold.GAME_TYPE_AB;
        // The expanded styles are chosen only on API 16 and up; below that both flags stay false.
        bigPicture = type == gold.PUSH_NOTIF_PICTORIAL_PROMO && Build.VERSION.SDK_INT >= 16;
        bigText = (type == gold.PUSH_NOTIF_TEXT_PROMO || type == gold.PUSH_NOTIF_LEADERBOARD
                || type == gold.PUSH_NOTIF_TWOFRIENDS || type == gold.PUSH_NOTIF_THOUSAND_CR) && Build.VERSION.SDK_INT >= 16;
        customTypeKeyExists = b.containsKey("custom_type");
        customTypeValue = b.getString("custom_type");
        phylumTracking = b.getString("phylum_tracking", "");
        smallButtonKeyExists = b.containsKey("button_small");
        smallButtonValue = b.getString("button_small");
        largeButtonKeyExists = b.containsKey("button_large");
        largeButtonValue = b.getString("button_large");

        // The push travels to the game as JSON in the tapped intent's data, as in GCMIntentService.
        JSONObject paramList = new JSONObject();
        paramList.put("notifType", "push");
        paramList.put("title", title);
        paramList.put("text", text);
        paramList.put("param1", params[1]);
        paramList.put("param2", params[2]);
        paramList.put("param3", params[3]);
        paramList.put("param5", params[5]);
        paramList.put("type", type);
        paramList.put("gameType", Integer.valueOf(gameType));
        String cardValues = abWin ? b.getString("chipswon") : b.getString("param7");
        // Commas become colons, so "4,17,30" is sent as "4:17:30". AB wins read chipswon instead
        // of param7.
        paramList.put("class", cardValues == null ? "" : cardValues.replace(',', ':'));
        if (type == gold.PUSH_NOTIF_GAMEPLAYSELF_TURN && b.containsKey("timer") && b.containsKey("ts")) {
            // ts is in milliseconds; a timestamp in the future is clamped to 0 seconds already
            // elapsed.
            long alreadyReceived = Math.max(0, (System.currentTimeMillis() - Long.parseLong(b.getString("ts"))) / 1000);
            // Stored as the absolute epoch second at which the turn ends. For example, timer 30000
            // with ts 10 s ago gives 30 - 10 = 20, plus the current time in seconds.
            paramList.put("time_remaining", (Integer.parseInt(b.getString("timer")) / 1000 - alreadyReceived)
                    + System.currentTimeMillis() / 1000);
        }
        Intent intent = new Intent(context, gold.class);
        // The whole JSON string becomes the intent's data; gold reads it back with getDataString.
        intent.setData(Uri.parse(paramList.toString()));
        // CLEAR_TOP with SINGLE_TOP delivers the tap to a running gold through onNewIntent instead
        // of starting another instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        pendingIntent = PendingIntent.getActivity(context, 5, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Game-play notifications leave the table, the others ignore the sender.
        Intent switchIntent;
        // Broadcast types, as GCMIntentService.isBroadcastNotif decides them, get the leave action
        // without param5; all other types get the ignore action with param5.
        if (IsBroadcastNotif(type)) {
            switchIntent = new Intent("com.teen.patti.gold.ACTION_LEAVE");
        } else {
            switchIntent = new Intent("com.teen.patti.gold.ACTION_IGNORE");
            switchIntent.putExtra("param5", params[5]);
        }
        switchIntent.putExtra("param4", params[4]);
        switchIntent.setPackage(context.getPackageName());
        // Both actions use request code 100 with FLAG_UPDATE_CURRENT, so the newest push's extras
        // replace those in any earlier pending broadcast of the same action.
        pendingSwitchIntent = PendingIntent.getBroadcast(context, 100, switchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Reset so that a picture from the previous push never carries over.
        bitmap = null;
        if (bigPicture) {
            try {
                // Downloads the promo picture from the URL in param1 on the calling thread; on an
                // IOException the bitmap stays null.
                bitmap = BitmapFactory.decodeStream((InputStream) new URL(params[1]).getContent());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (!bigText && !params[6].equals("") && !params[6].equals("0")) {
            bitmap = GCMIntentService.getSenderAvatar(context, params[6], params[8]);
        }
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String[] getParam3List() {
        return param3List;
    }

    public String getCustomTypeValue() {
        return customTypeValue;
    }

    public String getPhylumTracking() {
        return phylumTracking;
    }

    public String getSmallButtonValue() {
        return smallButtonValue;
    }

    public String getLargeButtonValue() {
        return largeButtonValue;
    }

    public boolean IsPokerWinNotification() {
        return pokerWin;
    }

    public boolean IsABWinNotification() {
        return abWin;
    }

    public boolean IsBigPictureStyle() {
        return bigPicture;
    }

    public boolean IsBigTextStyle() {
        return bigText;
    }

    public boolean IsBroadcastNotif(int type) {
        return GCMIntentService.isBroadcastNotif(type);
    }

    /** The content intent: opens the game with the push's JSON. */
    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    /** The ignore button's broadcast (leave the table for game-play types). */
    public PendingIntent getPendingSwitchIntent() {
        return pendingSwitchIntent;
    }

    /** The sender's picture, or the promo picture for a big-picture push; null when there is none. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    public Bitmap getCroppedBitmap(Bitmap bmp, int radius) {
        // A null bitmap passes through as null instead of reaching the cropper.
        return bmp == null ? null : GCMIntentService.getCroppedBitmap(bmp, radius);
    }
}
