/*
 * Builds the broadcast notification by handing the stored context to a fresh
 * BroadcastNotifTemplate and returning what it builds.
 */
package com.belrato.hd.gold.notif.handlers;

import android.app.Notification;
import android.content.Context;
import android.widget.RemoteViews;

import com.belrato.hd.gold.Logger;
import com.belrato.hd.gold.notif.templates.BroadcastNotifTemplate;

public class BroadcastNotif implements NotifInterface {
    private static String clazz = BroadcastNotif.class.getSimpleName();
    private Context context;
    RemoteViews contentView;
    RemoteViews contentViewExpanded;

    public BroadcastNotif(Context context) {
        this.context = context;
    }

    @Override
    public Notification buildFinalNotification() {
        Logger.logD(clazz, String.format("buildFinalNotification"));
        // All layout work happens in the template; this class only logs the call and passes the
        // context through.
        BroadcastNotifTemplate broadcastNotifTemplate = new BroadcastNotifTemplate(context);
        return broadcastNotifTemplate.buildFinalNotification();
    }
}
