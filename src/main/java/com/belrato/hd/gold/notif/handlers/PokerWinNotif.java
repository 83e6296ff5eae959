/*
 * Builds the poker win notification by delegating to a fresh PokerWinNotifTemplate built from the
 * stored context.
 */
package com.belrato.hd.gold.notif.handlers;

import android.app.Notification;
import android.content.Context;

import com.belrato.hd.gold.Logger;
import com.belrato.hd.gold.notif.templates.PokerWinNotifTemplate;

public class PokerWinNotif implements NotifInterface {
    private static String clazz = PokerWinNotif.class.getSimpleName();
    private Context context;

    public PokerWinNotif(Context context) {
        this.context = context;
    }

    @Override
    public Notification buildFinalNotification() {
        Logger.logD(clazz, String.format("buildFinalNotification"));

        // The template does all the building, and a new one is made on each call.
        PokerWinNotifTemplate pokerWinNotifTemplate = new PokerWinNotifTemplate(context);
        return pokerWinNotifTemplate.buildFinalNotification();
    }
}
