/*
 * Notification handler for invites: it keeps the context it was built with and leaves the building
 * to GenericNotifTemplate with the invite layout.
 */
package com.belrato.hd.gold;

import android.app.Notification;
import android.content.Context;

import com.belrato.hd.gold.notif.handlers.NotifInterface;
import com.belrato.hd.gold.notif.templates.GenericNotifTemplate;

/**
 * A friend's invite to a table: the invite layout, with join and ignore buttons.
 */
public class InviteNotification implements NotifInterface {
    private static String clazz = InviteNotification.class.getSimpleName();
    private Context context;

    public InviteNotification(Context context) {
        this.context = context;
    }

    @Override
    public Notification buildFinalNotification() {
        Logger.logD(clazz, String.format("buildFinalNotification"));
        // A new template is made on every call; nothing is cached between calls.
        return new GenericNotifTemplate(context, R.layout.invitenotif).buildFinalNotification();
    }
}
