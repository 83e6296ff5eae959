/*
 * Saves and reads the time of the last received broadcast in a settings store named
 * beyla_settings. The store is opened afresh from the ObjectStore context on each call.
 */
package com.talnero.beyla.util;

import android.content.Context;

import com.talnero.common.appertizers.Settings;
import com.talnero.common.lang.ObjectStore;

public class BeylaSettings extends Settings {
    private static final String BEYLA_SETTINGS_NAME = "beyla_settings";
    private static final String KEY_LAST_RECEIVE_BROAD_TIME = "last_broadcast_time";

    public BeylaSettings(Context context) {
        super(context, BEYLA_SETTINGS_NAME);
    }

    /*
     *  store last receive broadcast time
     */
    public static void uploadReceiveTime(long time) {
        // A new settings object is built per call; nothing is cached.
        Settings settings = new BeylaSettings(ObjectStore.getContext());

        settings.setLong(KEY_LAST_RECEIVE_BROAD_TIME, time);
    }

    /*
     *  get last receive broadcast time
     */
    public static long getLastReceiveTime() {
        Settings settings = new BeylaSettings(ObjectStore.getContext());

        // Returns 0 when no time has been stored yet.
        return settings.getLong(KEY_LAST_RECEIVE_BROAD_TIME, 0L);
    }
}
