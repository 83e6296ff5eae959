// Stand-in for the CleverTap SDK's CleverTapAPI (not served): recognises CleverTap pushes by their
// "wzrk_pn" key, keeps the pushes it is asked to render and the last FCM token it was given.
package com.clevertap.android.sdk;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class CleverTapAPI {
    public static final List<Bundle> renderedPushes = new ArrayList<>();
    private static CleverTapAPI defaultInstance;
    public String fcmRegistrationId;

    public static class NotificationInfo {
        public final boolean fromCleverTap;

        NotificationInfo(boolean fromCleverTap) {
            this.fromCleverTap = fromCleverTap;
        }
    }

    public static NotificationInfo getNotificationInfo(Bundle extras) {
        return new NotificationInfo(extras != null && extras.containsKey("wzrk_pn"));
    }

    /**
     * Only stores the bundle; the SDK builds and posts the notification.
     */
    public static void createNotification(Context context, Bundle extras) {
        renderedPushes.add(extras);
    }

    public static synchronized CleverTapAPI getDefaultInstance(Context context) {
        if (defaultInstance == null) {
            defaultInstance = new CleverTapAPI();
        }
        return defaultInstance;
    }

    /**
     * Only keeps or clears the token; the SDK sends it to CleverTap.
     */
    public void pushFcmRegistrationId(String token, boolean register) {
        fcmRegistrationId = register ? token : null;
    }
}
