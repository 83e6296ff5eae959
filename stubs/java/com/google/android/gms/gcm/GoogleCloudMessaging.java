// Stand-in for Google Cloud Messaging's client (play-services-gcm, not served): tells the message
// type of a received GCM intent from its "message_type" extra, "gcm" for a plain message.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /** Null for an intent that is not a received GCM message. */
    public String getMessageType(Intent intent) {
        if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
