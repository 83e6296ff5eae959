/*
 * Builds the system notification for the push held by the NotificationDataParser singleton, and
 * gives subclasses the pieces to dress it. The constructor reads the parser, picks and registers a
 * channel, fills a NotificationCompat builder and builds notification at once. Subclasses then
 * create their RemoteViews with createViews, which must run before showJoinButtonOnly because that
 * method writes to contentViewExpanded. Every build path ends in withSound. The big styles build a
 * fresh Notification from builder, so changes made to the notification field never reach them.
 */
package com.belrato.hd.gold.notif.templates;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.belrato.hd.gold.Constants;
import com.belrato.hd.gold.NotificationDataParser;
import com.belrato.hd.gold.R;

/**
 * The base of the notification templates: the system notification for the parsed push (icon,
 * title, text, content intent, channel), which the templates dress with their own layouts.
 */
public class NotifTemplate {
    protected Context context;
    protected NotificationDataParser notificationDataParser;
    /**
     * Holds the parser's own array, not a copy. Changes to its entries show here, but a later
     * reassignment of the parser's field does not.
     */
    protected String[] params;
    protected NotificationCompat.Builder builder;
    /**
     * Built once in the constructor. The default buildFinalNotification returns this same object.
     */
    protected Notification notification;
    /**
     * Both views stay null until createViews runs.
     */
    protected RemoteViews contentView;
    protected RemoteViews contentViewExpanded;

    public NotifTemplate(Context context) {
        this.context = context;
        // This must be set before the builder below, because channelId reads the parser.
        notificationDataParser = NotificationDataParser.getInstance();
        params = notificationDataParser.params;
        builder = new NotificationCompat.Builder(context, channelId())
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(notificationDataParser.getTitle())
                .setContentText(notificationDataParser.getText())
                .setContentIntent(notificationDataParser.getPendingIntent())
                .setAutoCancel(true);
        // Big-picture pushes skip the large icon, since their bitmap goes into the BigPictureStyle
        // instead.
        if (notificationDataParser.getBitmap() != null && !notificationDataParser.IsBigPictureStyle()) {
            builder.setLargeIcon(notificationDataParser.getBitmap());
        }
        notification = builder.build();
    }

    /** Game-play pushes are important, promos low priority, the rest game updates. */
    private String channelId() {
        String id = Constants.DEFAULT_NOTF_CHANNEL_ID;
        String name = Constants.DEFAULT_NOTF_CHANNEL_NAME;
        String description = Constants.DEFAULT_NOTF_CHANNEL_DESC;
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // Broadcast is tested first, so a broadcast push that is also big-picture still goes to
        // the important channel. Anything neither broadcast nor big-style keeps the default
        // channel.
        if (notificationDataParser.IsBroadcastNotif(notificationDataParser.getType())) {
            id = Constants.IMPORTANT_NOTF_CHANNEL_ID;
            name = Constants.IMPORTANT_NOTF_CHANNEL_NAME;
            description = Constants.IMPORTANT_NOTF_CHANNEL_DESC;
            importance = NotificationManager.IMPORTANCE_HIGH;
        } else if (notificationDataParser.IsBigPictureStyle() || notificationDataParser.IsBigTextStyle()) {
            id = Constants.LOW_PRIORITY_NOTF_CHANNEL_ID;
            name = Constants.LOW_PRIORITY_NOTF_CHANNEL_NAME;
            description = Constants.LOW_PRIORITY_NOTF_CHANNEL_DESC;
            importance = NotificationManager.IMPORTANCE_LOW;
        }
        // Notification channels exist only from API 26. On older devices the id is still returned
        // and passed to the builder, but no channel is created.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setDescription(description);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        return id;
    }

    public Notification buildFinalNotification() {
        // Returns the object built in the constructor, so any layouts a subclass set on
        // notification are kept.
        return withSound(notification);
    }

    public Notification makeBigPictureTypeNotification() {
        builder.setStyle(new NotificationCompat.BigPictureStyle()
                .setBigContentTitle(notificationDataParser.getTitle())
                .setSummaryText(notificationDataParser.getText())
                .bigPicture(notificationDataParser.getBitmap()));
        // builder.build() makes a new Notification, so nothing set on the notification field
        // carries into it.
        return withSound(builder.build());
    }

    public Notification makeBigTextTypeNotification() {
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationDataParser.getText()));
        return withSound(builder.build());
    }

    /** Lights, vibration and the game's sound (the poker one for poker wins), as on the win layouts. */
    protected Notification withSound(Notification notification) {
        // OR-ing keeps the flags and defaults the builder already set.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
        // Builds an android.resource URI from the package name and a raw resource id. Poker wins
        // get poker_notif_sound; every other push gets drums.
        notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/"
                + (notificationDataParser.IsPokerWinNotification() ? R.raw.poker_notif_sound : R.raw.drums));
        return notification;
    }

    /**
     * The template's two layouts, with the sender's picture as GCMIntentService shows it: cropped
     * in the expanded layout, and in the small one too where cropSmallAvatar says so.
     */
    protected void createViews(int layout, int layoutExpanded, boolean cropSmallAvatar) {
        contentView = new RemoteViews(context.getPackageName(), layout);
        contentViewExpanded = new RemoteViews(context.getPackageName(), layoutExpanded);
        Bitmap bitmap = notificationDataParser.getBitmap();
        if (bitmap != null) {
            // The expanded picture is always cropped to 200 through the parser. The small one is
            // cropped to 160 or left as the raw bitmap.
            contentViewExpanded.setImageViewBitmap(R.id.ImageView8, notificationDataParser.getCroppedBitmap(bitmap, 200));
            contentView.setImageViewBitmap(R.id.imageView1, cropSmallAvatar ? notificationDataParser.getCroppedBitmap(bitmap, 160) : bitmap);
        } else {
            // Without a bitmap, no image is set and ImageView1 in the expanded layout is hidden.
            contentViewExpanded.setViewVisibility(R.id.ImageView1, View.INVISIBLE);
        }
    }

    /** A win's expanded layout shows only its join button. */
    protected void showJoinButtonOnly() {
        // Hides the second join button, ImageView1 and the ignore button. BroadcastNotifTemplate
        // does the opposite for the two join buttons.
        contentViewExpanded.setViewVisibility(R.id.JoinButton, View.VISIBLE);
        contentViewExpanded.setViewVisibility(R.id.JoinButton2, View.INVISIBLE);
        contentViewExpanded.setViewVisibility(R.id.ImageView1, View.INVISIBLE);
        contentViewExpanded.setViewVisibility(R.id.IgnoreButton, View.INVISIBLE);
    }
}
