/*
 * Shows a simple push in a single small layout, which serves as both the small and the expanded
 * view. The expanded view is dropped after building, so the push never expands. The layout is
 * broadcastnotif unless the caller passes another one.
 */
package com.belrato.hd.gold.notif.templates;

import android.app.Notification;
import android.content.Context;

import com.belrato.hd.gold.R;

/**
 * A simple push (global, game-play turn or pack, invite): one small layout, title, join and ignore
 * buttons and the sender's picture, never expanded.
 */
public class GenericNotifTemplate extends WinNotifTemplate {
    private final int layout;

    public GenericNotifTemplate(Context context) {
        this(context, R.layout.broadcastnotif);
    }

    public GenericNotifTemplate(Context context, int layout) {
        super(context);
        this.layout = layout;
    }

    @Override
    public Notification buildFinalNotification() {
        super.buildFinalNotification();
        // The inherited build runs first. Nulling bigContentView afterwards removes the expanded
        // view. The field is returned, not super's result.
        notification.bigContentView = null;
        return notification;
    }

    @Override
    public void initialiseContentView() {
        // false leaves the small avatar uncropped.
        createViews(layout, layout, false);
    }
}
