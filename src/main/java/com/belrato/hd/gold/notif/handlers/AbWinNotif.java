/*
 * Builds the notification for the AB win case by delegating entirely to AbNotifTemplate, created
 * with the stored context.
 */
package com.belrato.hd.gold.notif.handlers;

import android.app.Notification;
import android.content.Context;

import com.belrato.hd.gold.Logger;
import com.belrato.hd.gold.notif.templates.AbNotifTemplate;

public class AbWinNotif implements NotifInterface {
    private static String clazz = AbWinNotif.class.getSimpleName();
    private Context context;

    public AbWinNotif(Context context) {
        this.context = context;
    }

    @Override
    public Notification buildFinalNotification() {
        Logger.logD(clazz, String.format("buildFinalNotification"));

        // A new template is made on each call, so no template state carries over between
        // notifications.
        AbNotifTemplate abNotifTemplate = new AbNotifTemplate(context);
        return abNotifTemplate.buildFinalNotification();
    }
}
