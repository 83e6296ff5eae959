/*
 * Picks the notification for a push with no layout of its own. Big-picture and big-text pushes go
 * through SimpleNotif's build. Every other push gets the plain system notification from
 * NotifTemplate. Both paths read the current push from the NotificationDataParser singleton.
 */
package com.belrato.hd.gold.notif.handlers;

import android.app.Notification;
import android.content.Context;

import com.belrato.hd.gold.NotificationDataParser;
import com.belrato.hd.gold.notif.templates.NotifTemplate;

/**
 * The fallback for types without a layout of their own: promos as SimpleNotif shows them, anything
 * else in the system's notification layout.
 */
public class NativeNotif extends SimpleNotif {
    private Context context;

    public NativeNotif(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Notification buildFinalNotification() {
        NotificationDataParser notificationDataParser = NotificationDataParser.getInstance();
        if (notificationDataParser.IsBigPictureStyle() || notificationDataParser.IsBigTextStyle()) {
            return super.buildFinalNotification();
        }
        // A fresh NotifTemplate is made on each call, so its builder and channel are set up again
        // from whatever push the parser holds now.
        return new NotifTemplate(context).buildFinalNotification();
    }
}
