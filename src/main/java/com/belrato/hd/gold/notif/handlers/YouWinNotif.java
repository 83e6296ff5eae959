/*
 * Builds the "you win" notification by delegating to a new YouWinTemplate made with the stored
 * context.
 */
package com.belrato.hd.gold.notif.handlers;

import android.app.Notification;
import android.content.Context;

import com.belrato.hd.gold.Logger;
import com.belrato.hd.gold.notif.templates.YouWinTemplate;

public class YouWinNotif  implements NotifInterface{
    private static String clazz = YouWinNotif.class.getSimpleName();

    private Context context;

    public YouWinNotif(Context context) {
        this.context = context;
    }

    @Override
    public Notification buildFinalNotification() {
        Logger.logD(clazz, String.format("buildFinalNotification"));
        // The template does all the building; this class only logs the call and passes the
        // context.
        YouWinTemplate youWinTemplate = new YouWinTemplate(context);
        return youWinTemplate.buildFinalNotification();
    }
}
