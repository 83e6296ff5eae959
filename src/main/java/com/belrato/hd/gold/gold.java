/*
 * Cocos2d-x activity that links Android services to the native game. It records itself in
 * _staticInstance so that static entry points can reach it, and it turns tapped notification
 * intents into nativeOnNotificationClicked calls. Calls from Java go to native methods on the GL
 * thread, and dialogs go to the UI thread. Each static entry point checks _staticInstance first
 * and drops its call when no activity exists, so events that arrive while the game is closed never
 * reach the native side.
 */
package com.belrato.hd.gold;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrato.hd.gold.ads.AdManager;
import com.belrato.inappbilling.util.ShareItPaymentService;
import com.facebook.CallbackManager;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: it loads the server configs, starts the Java parts and hands their results
 * to the game's native code on the GL thread.
 */
public class gold extends Cocos2dxActivity {

    public static final String SENDER_ID = "GCMIntentService";

    /**
     * Push type numbers compared with a push's typenew value; 10 has no constant here.
     */
    public static final int PUSH_NOTIF_GLOBAL = 1;
    public static final int PUSH_NOTIF_INVITE = 2;
    public static final int PUSH_NOTIF_WIN = 3;
    public static final int PUSH_NOTIF_INSTALL = 4;
    public static final int PUSH_NOTIF_BANK_ROBBERY = 5;
    public static final int PUSH_NOTIF_GAMEPLAY_TURN = 6;
    public static final int PUSH_NOTIF_GAMEPLAYSELF_TURN = 7;
    public static final int PUSH_NOTIF_GAMEPLAY_WIN = 8;
    public static final int PUSH_NOTIF_GAMEPLAYSELF_WIN = 9;
    public static final int PUSH_NOTIF_GAMEPLAYSELF_PACK = 11;
    public static final int PUSH_NOTIF_PICTORIAL_PROMO = 12;
    public static final int PUSH_NOTIF_JOIN_SPECIFIC_TABLE_TYPE = 13;
    public static final int PUSH_NOTIF_TEXT_PROMO = 14;
    public static final int PUSH_NOTIF_LEADERBOARD = 15;
    public static final int PUSH_NOTIF_TWOFRIENDS = 16;
    public static final int PUSH_NOTIF_DAILY_BONUS = 17;
    public static final int PUSH_NOTIF_CHIPS_GIFT = 18;
    public static final int PUSH_NOTIF_NEW_PAYER_LAPSER = 19;
    public static final int PUSH_NOTIF_THOUSAND_CR = 20;
    public static final int PUSH_NOTIF_VIDEO_AD_REWARD = 21;
    public static final int PUSH_NOTIF_DISABLE_IRSRC_VIDEO_AD = 22;
    public static final int PUSH_NOTIF_PAYTM_RECONCILER = 23;
    public static final int PUSH_NOTIF_LUCKY_CARD = 24;
    public static final int PUSH_NOTIF_GUESS_UNLOCK = 25;
    public static final int PUSH_NOTIF_GUESS_LOCK = 26;
    public static final int PUSH_NOTIF_SEE_RESULTS = 27;
    public static final int PUSH_NOTIF_REWARD_EXPIRE = 28;
    public static final int PUSH_NOTIF_MISSING_OUT = 29;

    /**
     * Values of a push's game_type; NotificationDataParser treats any other value, 0 included, as
     * neither.
     */
    public static final int GAME_TYPE_POKER = 1;
    public static final int GAME_TYPE_AB = 2;

    /**
     * The live activity, or null before onCreate and after onDestroy; every static bridge below
     * tests it.
     */
    public static gold _staticInstance;
    /**
     * Both flags are flipped together in onResume and onPause.
     */
    public static boolean is_app_on_foreground = false;
    public static boolean is_app_on_background = false;
    public static boolean is_payment_in_progress = false;
    public static boolean user_leave_game = false;
    /** Set by onCreate and by an arriving GCM push, so background stats are kept while no gold runs. */
    static Context appContext;

    /**
     * Made once when the class loads, so it stays the same for the whole process and changes only
     * when the process restarts.
     */
    private static final String sessionId = UUID.randomUUID().toString();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the intent is handled, so toGame and the stats calls already see this
        // activity.
        _staticInstance = this;
        appContext = getApplicationContext();
        // Configs are loaded before the notification intent is handled and before identifier
        // tracking runs.
        BelratoConfigs.initConfigs(this);
        ShareItPaymentService.init(new WeakReference<>(this));
        handleNotificationIntent(getIntent());
        IdentifierHelper.trackIdentifiers(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the tapped notification's intent instead of
        // the launch intent.
        setIntent(intent);
        handleNotificationIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        is_app_on_foreground = true;
        is_app_on_background = false;
        // AdManager is told on every resume, not only the first.
        AdManager.onActivityResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        is_app_on_foreground = false;
        is_app_on_background = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so that the bridges stop sending to a destroyed activity.
        _staticInstance = null;
    }

    /** A tapped notification carries its push's JSON as the intent data. */
    private void handleNotificationIntent(Intent intent) {
        // An intent without data is ignored; any data string is passed on as the push's JSON.
        final String json = intent == null ? null : intent.getDataString();
        if (json != null) {
            // Native game code runs on the GL thread, so the call is queued there rather than made
            // on the UI thread.
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    nativeOnNotificationClicked(json);
                }
            });
        }
    }

    /** Runs the call on the GL thread of the running game; without a game there is nobody to tell. */
    private static void toGame(Runnable call) {
        // A call made while no activity exists is dropped, not queued for later.
        if (_staticInstance != null) {
            _staticInstance.runOnGLThread(call);
        }
    }

    /**
     * Counts only while the activity exists; statsCountBackground is the variant for code running
     * without it.
     */
    public static void statsCount(String counter, int value, String kingdom, String phylum, String classField,
                                  String family, String genus) {
        if (_staticInstance != null) {
            StatsController.sharedController().sendCounterStats(_staticInstance.getApplicationContext(), counter,
                    value, kingdom, phylum, classField, family, genus);
        }
    }

    public static void statsCountBackground(String counter, int value, String kingdom, String phylum,
                                            String classField, String family, String genus) {
        // appContext is set by onCreate or by GcmBroadcastReceiver, so background stats are kept
        // after a push arrives even if the game was never opened.
        if (appContext != null) {
            StatsController.sharedController().sendCounterStats(appContext, counter, value, kingdom, phylum,
                    classField, family, genus);
        }
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public String getStringForKey(String key, String defaultValue) {
        // Reads the same preference file that the game engine and AdMediator use.
        return getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static void showNativeDialog(String context, final String title, final String message,
                                        final String positiveButton, final String negativeButton) {
        // Captured once, so the runnable uses the activity seen at call time even if
        // _staticInstance changes.
        final gold activity = _staticInstance;
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The buttons have no listeners, so either one only dismisses the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(title).setMessage(message).setPositiveButton(positiveButton, null);
                // The negative button is added only when its label is non-empty; otherwise the
                // dialog has a single button.
                if (negativeButton != null && !negativeButton.isEmpty()) {
                    builder.setNegativeButton(negativeButton, null);
                }
                builder.show();
            }
        });
    }

    /**
     * Shows an in-game invite through the native side, passing the three params through unchanged.
     */
    public static void showInvite(final String param1, final String param2, final String param3) {
        toGame(new Runnable() {
            @Override
            public void run() {
                nativeShowInvite(param1, param2, param3);
            }
        });
    }

    public static void showChipsGiftPopup(final String senderName, final String senderPid, final String chips,
                                          final String message, final String updateType) {
        toGame(new Runnable() {
            @Override
            public void run() {
                nativeShowChipsGiftPopup(senderName, senderPid, chips, message, updateType);
            }
        });
    }

    public static void showPaytmOrderStatusPopup(final String orderId, final String status, final String title,
                                                 final String message) {
        toGame(new Runnable() {
            @Override
            public void run() {
                nativeShowPaytmOrderStatusPopup(orderId, status, title, message);
            }
        });
    }

    /**
     * Payment callbacks from Java are relayed to native code on the GL thread; with no activity
     * they are lost.
     */
    public static void callNativeTrackPaymentStartTime() {
        toGame(new Runnable() {
            @Override
            public void run() {
                nativeTrackPaymentStartTime();
            }
        });
    }

    public static void callNativeProcessPurchase(final String packageId, final String token, final String orderId) {
        toGame(new Runnable() {
            @Override
            public void run() {
                nativeProcessPurchase(packageId, token, orderId);
            }
        });
    }

    public static void callNativeOrderProcessing(final boolean success, final String packageId, final String message) {
        toGame(new Runnable() {
            @Override
            public void run() {
                nativeOrderProcessing(success, packageId, message);
            }
        });
    }

    /**
     * Passes the identifiers string to the game unchanged, on the GL thread.
     */
    public static void updateIdentifiers(final String identifiers) {
        toGame(new Runnable() {
            @Override
            public void run() {
                nativeUpdateIdentifiers(identifiers);
            }
        });
    }

    /** The game starts an asset download ("urlpath" folder, "path" URL list) or its "cancel". */
    public static void downloadAssets(String folder, String urls, String action) {
        if (_staticInstance != null) {
            // The folder is stored under the DownloadService.URL key and the URL list under
            // "path".
            DownloadService.enqueueWork(_staticInstance, new Intent().putExtra(DownloadService.URL, folder)
                    .putExtra("path", urls).putExtra("action", action));
        }
    }

    public static void startFakePermissionFlow(final int group) {
        final gold activity = _staticInstance;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The helper is built on the UI thread with the activity, and each call starts
                    // a new flow.
                    new FakePermissionHelper(activity, group).startFakePermissionFlow();
                }
            });
        }
    }

    /** The game sends a Facebook game request to the comma-separated recipient ids. */
    public static void fbPostRequest(final String message, final String recipientIds, String requestFrom,
                                     String medium, String vid) {
        final gold activity = _staticInstance;
        if (activity == null) {
            return;
        }
        // The tracking fields travel to FbGameRequestCallback in this bundle, not to the dialog.
        final Bundle dialogData = new Bundle();
        dialogData.putString("requestFrom", requestFrom);
        dialogData.putString("medium", medium);
        dialogData.putString("vid", vid);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GameRequestDialog dialog = new GameRequestDialog(activity);
                // A new CallbackManager is created for each request and is not kept here.
                dialog.registerCallback(CallbackManager.Factory.create(),
                        new FbGameRequestCallback(activity, dialogData));
                dialog.show(new GameRequestContent.Builder().setMessage(message)
                        .setRecipients(TextUtils.isEmpty(recipientIds)
                                ? Collections.<String>emptyList() : Arrays.asList(recipientIds.split(",")))
                        .build());
            }
        });
    }

    /**
     * Instance native methods, called on this activity; the static ones below are reached through
     * toGame or handleNotificationIntent.
     */
    native void nativeOnViralRequestSuccess(String statsCallbackLabel, String recipientIds);
    native void nativeOnViralRequestCancel(String statsCallbackLabel);
    private static native void nativeOnNotificationClicked(String json);
    private static native void nativeShowInvite(String param1, String param2, String param3);
    private static native void nativeShowChipsGiftPopup(String senderName, String senderPid, String chips,
                                                        String message, String updateType);
    private static native void nativeShowPaytmOrderStatusPopup(String orderId, String status, String title,
                                                               String message);
    private static native void nativeTrackPaymentStartTime();
    private static native void nativeProcessPurchase(String packageId, String token, String orderId);
    private static native void nativeOrderProcessing(boolean success, String packageId, String message);
    private static native void nativeUpdateIdentifiers(String identifiers);
}
