/*
 * Builds the self-turn notification by passing the stored context to a new SelfTurnNotifTemplate
 * and returning its result.
 */
package com.belrato.hd.gold.notif.handlers;

import android.app.Notification;
import android.content.Context;

import com.belrato.hd.gold.Logger;
import com.belrato.hd.gold.notif.templates.SelfTurnNotifTemplate;

public class SelfTurnNotif  implements NotifInterface{
    private static String clazz = SelfTurnNotif.class.getSimpleName();

    private Context context;

    public SelfTurnNotif(Context context) {
        this.context = context;
    }

    @Override
    public Notification buildFinalNotification() {
        Logger.logD(clazz, String.format("buildFinalNotification"));
        // No state is kept between calls; each build creates its own template.
        SelfTurnNotifTemplate selfTurnNotifTemplate = new SelfTurnNotifTemplate(context);
        return selfTurnNotifTemplate.buildFinalNotification();
    }
}
