/*
 * Builds the win notification by delegating to a new WinNotifTemplate created with the stored
 * context.
 */
package com.belrato.hd.gold.notif.handlers;

import android.app.Notification;
import android.content.Context;

import com.belrato.hd.gold.Logger;
import com.belrato.hd.gold.notif.templates.WinNotifTemplate;

public class WinNotif  implements NotifInterface{
    private static String clazz = WinNotif.class.getSimpleName();
    private Context context;

    public WinNotif(Context context) {
        this.context = context;
    }

    @Override
    public Notification buildFinalNotification() {
        Logger.logD(clazz, String.format("buildFinalNotification"));

        // A fresh template per call keeps one notification's data out of the next.
        WinNotifTemplate winNotifTemplate = new WinNotifTemplate(context);
        return winNotifTemplate.buildFinalNotification();
    }
}
