/*
 * Helpers for choosing between two location fixes and for checking runtime permissions.
 */
package com.talnero.location.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.support.v4.content.PermissionChecker;

public class LocationUtil {


    private static final String[] LOCATION_PERMISSIONS = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Returns true to keep location over newLocation. A null location loses, and a null
     * newLocation loses. A fix more than two minutes newer wins outright: times 300000 and 100000
     * give a delta of 200000 ms, above 120000, so location is kept.
     */
    public static boolean isSuitable(Location location, Location newLocation) {
        if (location == null) {
            return false;
        } else if (newLocation == null) {
            return true;
        }

        // 根据时间比较位置
        long timeDelta = location.getTime() - newLocation.getTime();
        final int LOCATION_UPDATE_INTERVAL = 2 * 60 * 1000;
        if (timeDelta > LOCATION_UPDATE_INTERVAL) {
            return true;
        } else if (timeDelta < -LOCATION_UPDATE_INTERVAL) {
            return false;
        }

        final int LOCATION_ACCURACY_LOSS_MAX = 200;
        // 根据精度比较位置
        int accuracyDelta = (int) (newLocation.getAccuracy() - location.getAccuracy());
        boolean isOlder = timeDelta > 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > LOCATION_ACCURACY_LOSS_MAX;
        boolean isFromSameProvider = isSame(location.getProvider(), newLocation.getProvider());
        // The current location is newer and more precise, and it is kept.
        if (isOlder && accuracyDelta > 0) {
            return true;
        }
        if (timeDelta == 0) {
            return accuracyDelta >= 0;
        }else if (accuracyDelta == 0) {
            return timeDelta >= 0;
        } else if (isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return timeDelta >= 0;
    }

    private static boolean isSame(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Stops at the first permission that is not granted; an empty list returns true.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        for (String p : permissions) {
            if (PermissionChecker.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
