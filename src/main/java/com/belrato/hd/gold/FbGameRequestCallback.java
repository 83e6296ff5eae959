/*
 * Receives the outcome of a Facebook game request dialog, records an "fb_request_send" counter
 * stat, and reports back to native code on the activity's GL thread. Each handler first resolves
 * the weak activity reference and does nothing if the activity is gone. The Bundle given at
 * construction supplies the stat fields "requestFrom" and "medium", plus "vid", which is handed to
 * the native callback. Success calls nativeOnViralRequestSuccess. Cancel and error both call
 * nativeOnViralRequestCancel; they differ only in the "cancel" or "fail" stat label and the error
 * log.
 */
package com.belrato.hd.gold;

import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.widget.GameRequestDialog;

import java.lang.ref.WeakReference;
import java.util.List;

public class FbGameRequestCallback implements FacebookCallback<GameRequestDialog.Result> {

    /**
     * Weak, so a pending dialog callback does not keep a destroyed activity reachable.
     */
    private WeakReference<gold> activityRef;

    private Bundle dialogData;

    public FbGameRequestCallback(gold activity, Bundle dialogData) {
        activityRef = new WeakReference<>(activity);
        this.dialogData = dialogData;
    }

    @Override
    public void onSuccess(GameRequestDialog.Result result) {
        final gold activity = activityRef.get();
        if(activity == null) return;

        String requestId = result.getRequestId();
        List<String> recipients = result.getRequestRecipients();

        String bonusId = dialogData.getString("requestFrom");
        String gameplayStatId = dialogData.getString("medium");
        String statsCallbackLabel = dialogData.getString("vid");

        //For stats
        StringBuilder builder = new StringBuilder();
        String delim = "";
        // Sends one stat per recipient, each carrying the total count, and joins the IDs with
        // commas. Recipients [a, b] give two stats with count 2 and the string "a,b"; no
        // recipients give no stats and an empty string.
        for(String id : recipients){
            StatsController.sharedController().sendCounterStats(
                    activity.getApplicationContext(),
                    "fb_request_send",
                    recipients.size(),
                    "success",
                    bonusId,
                    id,
                    gameplayStatId,
                    requestId);
            builder.append(delim).append(id);
            delim = ",";
        }

        // The native call is posted to the GL thread instead of being made on the thread that
        // delivered the result.
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                activity.nativeOnViralRequestSuccess(statsCallbackLabel, builder.toString());
            }
        });
    }

    @Override
    public void onCancel() {
        final gold activity = activityRef.get();
        if(activity == null) return;

        String bonusId = dialogData.getString("requestFrom");
        String gameplayStatId = dialogData.getString("medium");
        String statsCallbackLabel = dialogData.getString("vid");

        //For stats
        StatsController.sharedController().sendCounterStats(
                activity.getApplicationContext(),
                "fb_request_send",
                1,
                "cancel",
                bonusId,
                "",
                gameplayStatId,
                "");

        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                activity.nativeOnViralRequestCancel(statsCallbackLabel);
            }
        });
    }

    @Override
    public void onError(FacebookException error) {
        final gold activity = activityRef.get();
        if(activity == null) return;

        String bonusId = dialogData.getString("requestFrom");
        String gameplayStatId = dialogData.getString("medium");
        String statsCallbackLabel = dialogData.getString("vid");

        //For stats
        StatsController.sharedController().sendCounterStats(
                activity.getApplicationContext(),
                "fb_request_send",
                1,
                "fail",
                bonusId,
                "",
                gameplayStatId,
                "");

        Log.e("Facebook fbPostRequest", error.toString());
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                activity.nativeOnViralRequestCancel(statsCallbackLabel);
            }
        });
    }
}
