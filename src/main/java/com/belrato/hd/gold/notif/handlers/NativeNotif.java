package com.belrato.hd.gold.notif.handlers;

import android.app.Notification;
import android.content.Context;

import com.belrato.hd.gold.Logger;
import com.belrato.hd.gold.NotificationDataParser;
import com.belrato.hd.gold.notif.templates.NotifTemplate;

/**
 * The fallback for types without a layout of their own: the system's notification layout, with
 * the big picture or big text style for promos.
 */
public class NativeNotif implements NotifInterface {
    private static String clazz = NativeNotif.class.getSimpleName();
    private Context context;

    public NativeNotif(Context context) {
        this.context = context;
    }

    @Override
    public Notification buildFinalNotification() {
        Logger.logD(clazz, String.format("buildFinalNotification"));
        NotificationDataParser notificationDataParser = NotificationDataParser.getInstance();
        NotifTemplate notifTemplate = new NotifTemplate(context);
        if (notificationDataParser.IsBigPictureStyle()) {
            return notifTemplate.makeBigPictureTypeNotification();
        } else if (notificationDataParser.IsBigTextStyle()) {
            return notifTemplate.makeBigTextTypeNotification();
        }
        return notifTemplate.buildFinalNotification();
    }
}
