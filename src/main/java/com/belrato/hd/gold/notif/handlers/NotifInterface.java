/*
 * Contract for the handlers: a single call turns the parser's current push into a finished
 * Notification.
 */
package com.belrato.hd.gold.notif.handlers;

import android.app.Notification;

/**
 * A notification handler: builds the notification for the push held by NotificationDataParser.
 */
public interface NotifInterface {
    Notification buildFinalNotification();
}
