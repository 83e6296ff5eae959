/*
 * Bridges Google Play Games sign-in, achievements and player stats between an Android activity and
 * native game code. A constructed instance stores the API client and activity in static fields
 * that every static method reads, so the constructor must run first; until then the guarded calls
 * return early or false. The activity forwards connection and activity-result events to the
 * instance methods, which report outcomes to native code on the GL thread through the native
 * callbacks. A pending-achievements flag lets a show request start a login and be completed in
 * onConnected. A recorded Play Games app update time decides whether a resolution-required failure
 * leads to a delayed reconnect.
 */
package com.belrato.hd.gold;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.games.stats.Stats;

import org.cocos2dx.lib.Cocos2dxHelper;

public class GameServicesHelper {

    /**
     * Request code passed to startActivityForResult for the achievements screen; onActivityResult
     * acts only on results carrying this code.
     */
    private static final int REQUEST_ACHIEVEMENTS = 1002;
    /**
     * Delay of 5000 ms (five seconds) before each scheduled reconnect after a cancelled or
     * resolution-required sign-in.
     */
    private static final long DELAYED_LOGIN_TIME = 5000L;
    /**
     * Shared by all instances and static methods; a later constructor call replaces the client for
     * every caller.
     */
    private static GoogleApiClient mGoogleApiClient;
    private static gold parentActivity;
    /**
     * Created at class initialization with the no-argument constructor, so it posts to the Looper
     * of the thread that first loads this class, and that thread needs a Looper at that point.
     */
    private static final Handler handler = new Handler();
    /**
     * Play Games app lastUpdateTime captured at the first resolution-required failure, or -1 when
     * no such failure is being tracked; gPlayLogin, a non-resolution error code or a missing
     * package reset it.
     */
    private static long gamesAppLastUpdated = -1;
    /**
     * Limits the post-update reconnect in checkForAppUpdateRequirement to one attempt per
     * gPlayLogin.
     */
    private static boolean retriedLoginAfterGameUpdate = false;
    /**
     * Pending request to open the achievements screen once a connection completes; cleared by
     * onConnected, suspension, logout, any native error callback, or an exception while showing.
     */
    private static boolean showAchievements = false;

    public GameServicesHelper(GoogleApiClient gPlayClient, gold parentAct) {
        mGoogleApiClient = gPlayClient;
        parentActivity = parentAct;
    }

    /**
     * Handles the achievements screen's result: a reconnect-required code drops the connection and
     * reports logout, a normal exit or cancel is ignored, and any other code is reported as a
     * show-achievements error.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (parentActivity == null)
            return;
        if (requestCode == REQUEST_ACHIEVEMENTS) {
            if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                if (mGoogleApiClient != null) {
                    Log.d("AYUSH", "reconnecting show achievements");
                    try{
                        // Disconnect errors are only logged, so the logout report below still
                        // reaches native code.
                        mGoogleApiClient.disconnect();
                    } catch(RuntimeException e){
                        Log.w("AYUSH", "Error occurred while disconnecting to Game Services", e);
                    }
                    //push logout to GL to update the UI
                    parentActivity.runOnGLThread(new Runnable() {
                        @Override public void run() {
                            nativeGPlayLogoutSuccess();
                        }
                    });
                } else {
                    // Without a client there is nothing to disconnect, so the result is reported
                    // as an error instead.
                    parentActivity.runOnGLThread(new Runnable() {
                        @Override public void run() {
                            processGPlayCallback( "ERROR_SHOW_ACHIEVEMENTS");
                        }
                    });
                }
            } else if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
                // ignore results
                Log.d("AYUSH", "show achievements activity exited");
            } else {
                // handle it as an error
                parentActivity.runOnGLThread(new Runnable() {
                    @Override public void run() {
                        GameServicesHelper.processGPlayCallback( "ERROR_SHOW_ACHIEVEMENTS");
                    }
                });
            }
        }
    }

    /**
     * Called after the client connects: sends the current player id to native code, then finishes
     * a show-achievements request that started the login.
     */
    public void onConnected() {
        if (parentActivity == null)
            return;
        // Read on the calling thread while the client is connected, and captured for the GL-thread
        // runnable.
        final String gPLayPlayerId = Games.Players.getCurrentPlayerId(mGoogleApiClient);
        parentActivity.runOnGLThread(new Runnable() {
            @Override public void run() {
                nativeGPlayLoginSuccess(gPLayPlayerId);
            }
        });

        if (showAchievements) {
            showAchievements = false;
            showGPlayAchievements();
        }
    }

    /**
     * Native code receives the logout before the no-resolution error, both in one GL-thread
     * runnable.
     */
    public void onConnectionFailed() {
        if (parentActivity == null)
            return;
        parentActivity.runOnGLThread(new Runnable() {
            @Override public void run() {
                //send logout callback to sync UI
                nativeGPlayLogoutSuccess();
                processGPlayCallback( "ERROR_NO_RESOLUTION");
            }
        });
    }

    /**
     * Only the pending show request is dropped; nothing is reported to native code, so its sign-in
     * state is left as is.
     */
    public void onConnectionSuspended() {
        showAchievements = false;
    }

    public void onSignInFailed() {
        if (parentActivity == null)
            return;
        parentActivity.runOnGLThread(new Runnable() {
            @Override public void run() {
                processGPlayCallback( "ERROR_SIGN_IN_USER_FAILED");
                nativeGPlayLogoutSuccess();
            }
        });
    }

    /**
     * While a resolution-required failure is being tracked (gamesAppLastUpdated is not -1), a
     * cancel is not reported; instead a reconnect is scheduled five seconds later. Only when
     * nothing is tracked does native code receive the cancel error followed by a logout.
     */
    public void onSignInCancelled() {
        if (parentActivity == null)
            return;

        if(gamesAppLastUpdated != -1){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try{
                        // Runs on the handler's thread after the delay; runtime errors from the
                        // client are logged rather than reported to native code.
                        mGoogleApiClient.reconnect();
                    } catch(RuntimeException e){
                        Log.w("AYUSH", "Error occurred while connecting to Game Services", e);
                    }
                }
            }, DELAYED_LOGIN_TIME);
        } else {
            parentActivity.runOnGLThread(new Runnable() {
                @Override public void run() {
                    processGPlayCallback( "ERROR_SIGN_IN_USER_CANCELED");
                    nativeGPlayLogoutSuccess();
                }
            });
        }
    }

    public void onSignInUnknownError() {
        if (parentActivity == null)
            return;
        parentActivity.runOnGLThread(new Runnable() {
            @Override public void run() {
                processGPlayCallback( "ERROR_SIGN_IN_UNKNOWN");
                nativeGPlayLogoutSuccess();
            }
        });
    }

    /**
     * True once a client has been stored, whether or not it is connected.
     */
    public static boolean isGPlayAvailable() {
        return mGoogleApiClient != null;
    }
    public static boolean isGPlayConnected() {
        return mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }

    /**
     * Opens the achievements screen if connected; otherwise marks the request pending and starts a
     * login so onConnected can open it. If a connection is already in progress, only the flag is
     * set and that attempt completes the request.
     */
    public static void showGPlayAchievements() {
        Log.i("AYUSH", "show Achievements ");
        if (parentActivity == null)
            return;
        showAchievements = true;
        try{
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                // Cleared before launching so a later onConnected does not open the screen a
                // second time.
                showAchievements = false;
                parentActivity.startActivityForResult(
                        Games.Achievements.getAchievementsIntent(mGoogleApiClient),
                        REQUEST_ACHIEVEMENTS);
            } else if (mGoogleApiClient != null && !mGoogleApiClient.isConnecting()) {
                GameServicesHelper.gPlayLogin();
            }
        } catch(RuntimeException e){
            showAchievements = false;
            Log.w("AYUSH", "Error occurred while conecting to Game Services", e);
        }
    }

    /**
     * Queues a reveal on the UI thread; true means only that the call was queued because the
     * client was connected, not that the reveal succeeded, and false means no activity or no
     * connected client.
     */
    public static boolean revealAchievement(final String achievementId) {
        Log.i("AYUSH", "revealAchievement "+achievementId);
        if (parentActivity == null)
            return false;
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            parentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try{
                        Games.Achievements.reveal(mGoogleApiClient, achievementId);
                    } catch(RuntimeException e){
                        Log.w("AYUSH", "Error occurred while conecting to Game Services", e);
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Same contract as revealAchievement; percentage is passed unchanged as the number of steps to
     * add.
     */
    public static boolean incrementAchievementProgress(final String achievementId, final int percentage) {
        Log.i("AYUSH", "incrementAchievementProgress "+achievementId+" "+percentage);
        if (parentActivity == null)
            return false;
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            parentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try{
                        Games.Achievements.increment(mGoogleApiClient, achievementId, percentage);
                    } catch(RuntimeException e){
                        Log.w("AYUSH", "Error occurred while conecting to Game Services", e);
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Same contract as revealAchievement; setSteps sets the step count to percentage rather than
     * adding to it.
     */
    public static boolean setAchievementProgress(final String achievementId, final int percentage) {
        Log.i("AYUSH", "setAchievementProgress "+achievementId+" "+percentage);
        if (parentActivity == null)
            return false;
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            parentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try{
                        Games.Achievements.setSteps(mGoogleApiClient, achievementId, percentage);
                    } catch(RuntimeException e){
                        Log.w("AYUSH", "Error occurred while conecting to Game Services", e);
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Same contract as revealAchievement, unlocking the achievement outright.
     */
    public static boolean unlockAchievement(final String achievementId) {
        Log.i("AYUSH", "unlockAchievement "+achievementId);
        if (parentActivity == null)
            return false;
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            parentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try{
                        Games.Achievements.unlock(mGoogleApiClient, achievementId);
                    } catch(RuntimeException e){
                        Log.w("AYUSH", "Error occurred while conecting to Game Services", e);
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Error reports in this class go through here, so each one also cancels a pending
     * show-achievements request before native code is told.
     */
    public static void processGPlayCallback(String callback){
        showAchievements = false;
        nativeGPlayCallback(callback);
    }


    /**
     * Starts a fresh login: both update-tracking fields are reset first, so an earlier
     * resolution-required failure no longer turns a cancel into a delayed reconnect. connect is
     * posted to the UI thread only when the client is neither connected nor connecting.
     */
    public static void gPlayLogin(){
        Log.i("AYUSH", "GPlayLogin");
        gamesAppLastUpdated = -1;
        retriedLoginAfterGameUpdate = false;
        if(mGoogleApiClient != null && !mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()){
            parentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try{
                        mGoogleApiClient.connect();
                    } catch(RuntimeException e){
                        Log.w("AYUSH", "Error occurred while conecting to Game Services", e);
                    }
                }
            });
        }
    }

    /**
     * Signs out and disconnects only when connected; the native logout callback runs on the
     * calling thread here, not on the GL thread, and is skipped if signOut or disconnect throws.
     */
    public static void gPlayLogout(){
        showAchievements = false;
        if(mGoogleApiClient != null && mGoogleApiClient.isConnected()){
            Log.i("AYUSH", "gplay logout");
            try{
                // signOut is issued before disconnect because it needs the client still connected.
                Games.signOut(mGoogleApiClient);
                mGoogleApiClient.disconnect();
                nativeGPlayLogoutSuccess();
            } catch(RuntimeException e){
                Log.w("AYUSH", "Error occurred while conecting to Game Services", e);
            }
        }
    }

    /**
     * Returns true when a resolution-required failure is already being tracked against the Play
     * Games app's update time. The first such failure records lastUpdateTime and returns false. A
     * later one returns true: if the app was not updated since, nothing more happens; if it was,
     * one reconnect is scheduled five seconds later. Example: recorded 1000 and current 1000 give
     * true with no retry; current 2000 gives true and one delayed reconnect.
     */
    public boolean checkForAppUpdateRequirement(ConnectionResult connectionResult){
        if(connectionResult.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED){
            try {
                PackageInfo packageInfo = parentActivity.getPackageManager()
                        .getPackageInfo("com.google.android.play.games", 0);

                Log.i("AYUSH", "Last update "+packageInfo.lastUpdateTime);
                if(gamesAppLastUpdated != -1){
                    if(packageInfo.lastUpdateTime <= gamesAppLastUpdated){
                        Log.i("AYUSH", "User did not update the games version");
                        return true;
                    } else {
                        Log.i("AYUSH", "User updated the games version but still getting here");
                        // Guarded so repeated failures after an update schedule only one reconnect
                        // until the next gPlayLogin.
                        if(!retriedLoginAfterGameUpdate) {
                            retriedLoginAfterGameUpdate = true;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        mGoogleApiClient.reconnect();
                                    } catch(RuntimeException e){
                                        Log.w("AYUSH", "Error occurred while conecting to Game Services", e);
                                    }
                                }
                            }, DELAYED_LOGIN_TIME);
                        }
                        return true;
                    }
                } else {
                    gamesAppLastUpdated = packageInfo.lastUpdateTime;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Without the Play Games app there is no update time to compare, so tracking is
                // turned off and false is returned.
                gamesAppLastUpdated = -1;
                Log.w("AYUSH", "Gplay games package not found");
            }
        } else {
            // Any other error code ends tracking, so a later cancel is reported rather than
            // retried.
            gamesAppLastUpdated = -1;
        }
        return false;
    }

    /**
     * Loads player stats asynchronously, possibly from cache since forceReload is false, and in
     * the callback sends every stat to native code as a string on the GL thread. A failed status
     * is only logged, and null stats are dropped.
     */
    public void checkPlayerStats(){
        long currentTimeSeconds = System.currentTimeMillis()/1000;
        Games.Stats.loadPlayerStats(mGoogleApiClient, /* forceReload */ false)
                .setResultCallback(new ResultCallback<Stats.LoadPlayerStatsResult>() {
                               @Override public void onResult(Stats.LoadPlayerStatsResult result) {
                               String key = "mf:t:user_configuration_pid";
                                Cocos2dxHelper.getStringForKey(key, "");
                                   Status status = result.getStatus();
                                   if (status.isSuccess()) {
                                       // Data Valid
                                       final PlayerStats stats = result.getPlayerStats();
                                       if (stats != null) {
                                           // The activity may be gone by the time the asynchronous
                                           // result arrives.
                                           if(parentActivity == null)
                                            return;
                                           parentActivity.runOnGLThread(new Runnable() {
                                                @Override public void run() {
                                                    // Each value is converted with String.valueOf, so
                                                    // native code receives ten strings in the fixed
                                                    // order of the native declaration.
                                                    nativeGplayStats(String.valueOf(stats.getAverageSessionLength()),
                                                            String.valueOf(stats.getChurnProbability()),
                                                            String.valueOf(stats.getDaysSinceLastPlayed()),
                                                            String.valueOf(stats.getHighSpenderProbability()),
                                                            String.valueOf(stats.getNumberOfPurchases()),
                                                            String.valueOf(stats.getNumberOfSessions()),
                                                            String.valueOf(stats.getSessionPercentile()),
                                                            String.valueOf(stats.getSpendPercentile()),
                                                            String.valueOf(stats.getSpendProbability()),
                                                            String.valueOf(stats.getTotalSpendNext28Days()));
                                                }
                                            });
                                       }
                                   } else {
                                       // Data Invalid
                                       Log.d("AYUSH", "Failed to fetch Stats Data status: " + status.getStatusMessage());
                                   }
                               }
                           });
    }

    private static native void nativeGPlayLoginSuccess(String gPLayPlayerId);
    private static native void nativeGPlayLogoutSuccess();
    private static native void nativeGPlayCallback(String msg);
    private static native void nativeGplayStats(String averageSessionLength,String churnProbability,String daysSinceLastPlayed,String highSpenderProbability,String numberOfPurchases,String numberOfSessions, String sessionPercentile,String spendPercentile,String spendProbability, String totalSpendNext28Days);


}
