/*
 * Background WorkManager job that posts the saved push token and the game's player id to the state
 * server's token path as a form-encoded body. doWork reads both values from two preference files,
 * builds the query with QueryString and posts it with Utils.postHTTP. Any answer other than 200
 * asks WorkManager to run the job again.
 */
package com.belrato.hd.gold;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.UnsupportedEncodingException;

/**
 * Uploads the registration id that FirebaseMessaging.onNewToken saved, with the player's pid, to the
 * state server; the upload is tried again later when the server does not take it.
 */
public class BgUploadDeviceTokenWorker extends Worker {

    static final String UPLOAD_TOKEN_PATH = "/user/token";

    public BgUploadDeviceTokenWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // The game may be closed, so the configs are loaded here.
        if (!BelratoConfigs.initConfigs(context)) {
            // Without configs the server address is unknown, so the job is retried rather than
            // failed.
            return Result.retry();
        }
        // FirebaseMessaging saves the token in the preference file named after the gold activity.
        SharedPreferences tokenPrefs = context.getSharedPreferences(gold.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences gamePrefs = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        QueryString query = new QueryString();
        try {
            // A missing pid or token is sent as an empty value, not skipped.
            query.add("pid", gamePrefs.getString("mf:t:user_configuration_pid", ""));
            query.add("token", tokenPrefs.getString(FirebaseMessaging.PROPERTY_REG_ID, ""));
        } catch (UnsupportedEncodingException e) {
            return Result.failure();
        }
        HttpResponse response = Utils.postHTTP(BelratoConfigs.BINGO_STATE_SERVER_ADDRESS + UPLOAD_TOKEN_PATH, query.getQuery());
        // Status -1 from a failed connection, and any code other than exactly 200 (201 included),
        // leads to a retry.
        return response.getStatusCode() == 200 ? Result.success() : Result.retry();
    }
}
