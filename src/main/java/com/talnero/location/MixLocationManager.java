/*
 * Process-wide singleton that turns the handler's last known location into a latitude/longitude
 * string pair, creating the handler lazily on first use.
 */
package com.talnero.location;

import android.location.Location;
import android.util.Pair;

public class MixLocationManager {

    private static final String TAG = "SZ.Location.Manager";

    private static MixLocationManager sInstance;

    private BaseLocationHandler mLocationHandler;
    private volatile boolean mIsHttpAcquiring = false;

    private MixLocationManager() {

    }

    public static MixLocationManager getInstance() {
        if (sInstance == null) {
            sInstance = new MixLocationManager();
        }
        return sInstance;
    }

    /**
     * Returns null when there is no fix; otherwise each coordinate is formatted with
     * String.valueOf, so 12.5 becomes "12.5".
     */
    public Pair<String, String> getLocation() {
        Location location = getLocationHandler().getLastLocation();
        if (location == null) {
            return null;
        }
        return Pair.create(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
    }

    /**
     * Built once, then reused by every later call.
     */
    private BaseLocationHandler getLocationHandler() {
        if (mLocationHandler == null) {
            mLocationHandler = new BaseLocationHandler();
        }
        return mLocationHandler;
    }
}
