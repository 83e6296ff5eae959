/*
 * Wakeful receiver that readdresses the incoming push intent to GCMIntentService and starts it
 * while holding a wake lock.
 */
package com.belrato.hd.gold;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives a GCM push (or a push GCMIntentService delayed with an alarm) and hands it to
 * GCMIntentService under a wake lock, which the service releases with completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Gives statsCountBackground a context even when no game activity has been created.
        gold.appContext = context.getApplicationContext();
        intent.setComponent(new ComponentName(context.getPackageName(), GCMIntentService.class.getName()));
        startWakefulService(context, intent);
    }
}
