// Stand-in for Firebase Messaging's FirebaseMessagingService (not served): the service that hands
// new registration tokens and received data messages to the app.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    /**
     * Firebase calls this and onMessageReceived; nothing here does.
     */
    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
