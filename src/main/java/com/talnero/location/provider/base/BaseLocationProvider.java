/*
 * Location source contract: availability, last known fix, saving a fallback fix.
 */
package com.talnero.location.provider.base;

import android.location.Location;

public interface BaseLocationProvider {

    boolean isAvailable();

    Location getLastLocation();

    void setSavedLocation(Location location);
}
