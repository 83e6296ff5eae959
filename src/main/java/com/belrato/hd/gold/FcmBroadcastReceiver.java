/*
 * Receiver for the delayed-push alarm; it does no work itself and passes the intent unchanged to
 * NotificationScheduler's queue.
 */
package com.belrato.hd.gold;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The alarm set by NotificationScheduler.queuePushNotif: hands the delayed push back to the
 * scheduler, which shows it, or drops it if it is still out of hours (it carries processed='y').
 */
public class FcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationScheduler.enqueueWork(context, intent);
    }
}
