package com.belrato.hd.gold;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.UnsupportedEncodingException;

/**
 * Uploads the push registration id that FirebaseMessaging.onNewToken saved, with the user's pid,
 * to the state server; a failed post is retried by WorkManager.
 */
public class BgUploadDeviceTokenWorker extends Worker {

    public BgUploadDeviceTokenWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        String token = context.getSharedPreferences(gold.class.getSimpleName(), Context.MODE_PRIVATE)
                .getString(FirebaseMessaging.PROPERTY_REG_ID, "");
        if (token.isEmpty()) {
            return Result.failure();
        }
        String pid = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE)
                .getString("mf:t:user_configuration_pid", "");
        BelratoConfigs.initConfigs(context);
        QueryString query = new QueryString();
        try {
            query.add("pid", pid);
            query.add("registration_id", token);
        } catch (UnsupportedEncodingException e) {
            return Result.failure();
        }
        HttpResponse response = Utils.postHTTP(BelratoConfigs.BINGO_STATE_SERVER_ADDRESS + "/user/deviceToken", query.getQuery());
        return response.getStatusCode() == 200 ? Result.success() : Result.retry();
    }
}
