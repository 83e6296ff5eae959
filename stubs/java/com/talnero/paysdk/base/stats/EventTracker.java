// Stand-in for the pay SDK's event tracker: events are only logged (no network).
package com.talnero.paysdk.base.stats;

import android.content.Context;

import com.talnero.common.appertizers.Logger;

import java.util.Map;

public class EventTracker {
    private static final EventTracker INSTANCE = new EventTracker();

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    public void onEvent(Context context, String event, String path, Map<String, String> extras) {
        Logger.d("EventTracker", event + " " + path + " " + extras);
    }

    public void onEventWithAction(Context context, String category, String event, String path, Map<String, String> extras) {
        onEvent(context, category + "." + event, path, extras);
    }

    public void trackEvent(Context context, String event, String path, Map<String, String> extras) {
        onEvent(context, event, path, extras);
    }

    public void track(Context context, String event, String path, Map<String, String> extras) {
        onEvent(context, event, path, extras);
    }
}
