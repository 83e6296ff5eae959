/*
 * Builds a plain push notification in one of three styles chosen from flags on the
 * NotificationDataParser singleton: big picture, big text, or a generic template.
 */
package com.belrato.hd.gold.notif.handlers;

import android.app.Notification;
import android.content.Context;
import android.util.Log;

import com.belrato.hd.gold.Logger;
import com.belrato.hd.gold.NotificationDataParser;
import com.belrato.hd.gold.notif.templates.GenericNotifTemplate;
import com.belrato.hd.gold.notif.templates.NotifTemplate;

public class SimpleNotif implements NotifInterface{
    private static String clazz = SimpleNotif.class.getSimpleName();
    private Context context;

    public SimpleNotif(Context context) {
        this.context = context;
    }

    @Override
    public Notification buildFinalNotification() {
        Logger.logD(clazz, String.format("buildFinalNotification"));

        NotificationDataParser notificationDataParser = NotificationDataParser.getInstance();
        // NotifTemplate is created before the style is known, so it also exists on the generic
        // path, where it goes unused.
        NotifTemplate  notifTemplate = new NotifTemplate(context);
        boolean isbigPiType =  notificationDataParser.IsBigPictureStyle();
        boolean isBigTextType= notificationDataParser.IsBigTextStyle();
        // Big picture is tested first, so when both style flags are set the big-text style is
        // never used.
        if(isbigPiType) {
            Log.e("isbigPiType===>","==>");
            return notifTemplate.makeBigPictureTypeNotification();
        }
        else if(isBigTextType) {
            Log.e("isBigTextType===>","==>");
            return notifTemplate.makeBigTextTypeNotification();
        }
        else {
            Log.e("GenericNotifTemplate type===>","==>");
            // With neither style flag set, the generic template builds the notification from the
            // same context.
            GenericNotifTemplate genericNotifTemplate = new GenericNotifTemplate(context);
            return genericNotifTemplate.buildFinalNotification();
        }
    }
}
