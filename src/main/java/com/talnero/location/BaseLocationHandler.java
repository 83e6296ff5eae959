/*
 * Wraps the platform location provider and returns its best last known fix. When none is found it
 * falls back to the persisted fix, and it returns null when the provider is unavailable.
 */
package com.talnero.location;

import android.location.Location;

import com.talnero.location.provider.InnerLocationProvider;

public class BaseLocationHandler {
    private static final String TAG = "SZ.Location.Handler";

    private InnerLocationProvider mInnerProvider;

    public BaseLocationHandler() {
        mInnerProvider = new InnerLocationProvider();
    }

    public Location getLastLocation() {
        Location location = null;
        if (mInnerProvider.isAvailable()) {
            location = mInnerProvider.getLastLocation();
            if (location == null) {
                location = InnerLocationProvider.getSavedLocation();
            }
        }
        return location;
    }
}
