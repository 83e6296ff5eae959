/*
 * Reads last known fixes from the Android LocationManager and picks among the enabled providers
 * with LocationUtil.isSuitable. It also keeps a static fallback fix, shared by all instances and
 * loaded lazily from LocationPreferences.
 */
package com.talnero.location.provider;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import com.talnero.common.lang.ObjectStore;
import com.talnero.location.provider.base.BaseLocationProvider;
import com.talnero.location.util.LocationPreferences;
import com.talnero.location.util.LocationUtil;

import java.util.List;

public class InnerLocationProvider implements BaseLocationProvider {

    private static final String TAG = "SZ.Location.Inner";

    private LocationManager mLocationManager;
    private Criteria mCriteria;
    private boolean mIsAvailable;

    /**
     * A failure here leaves the provider marked unavailable instead of throwing.
     */
    public InnerLocationProvider() {
        try {
            mLocationManager = (LocationManager) ObjectStore.getContext().getSystemService(Context.LOCATION_SERVICE);
            mCriteria = new Criteria();
            mIsAvailable = true;
        } catch (Throwable e) {
            mIsAvailable = false;
        }
    }

    @Override
    public boolean isAvailable() {
        // Construction must have succeeded and at least one enabled provider must match the
        // default Criteria; the short-circuit keeps a failed constructor's manager from being
        // used.
        return mIsAvailable && mLocationManager.getBestProvider(mCriteria, true) != null;
    }

    @Override
    public Location getLastLocation() {
        // 获取所有可用的位置提供器
        Location location = null;
        try {
            List<String> providers = mLocationManager.getProviders(true);
            for (String provider : providers) {
                Location l = mLocationManager.getLastKnownLocation(provider);
                // isSuitable returns true when the current pick should be kept, so false replaces
                // it; against the initial null the first provider's result always replaces it.
                if (!LocationUtil.isSuitable(location, l)) {
                    location = l;
                }
            }
        } catch (Exception e) {
        }
        // An exception ends the scan, and the best fix found before it is returned.
        return location;
    }

    private static Location sSavedLocation;
    private static boolean sHasSavedChecked = false;

    public static Location getSavedLocation() {
        // Preferences are read at most once: the flag blocks later reads even when nothing was
        // stored.
        if (sSavedLocation == null && !sHasSavedChecked) {
            sHasSavedChecked = true;
            sSavedLocation = LocationPreferences.getInnerLocation();
        }
        return sSavedLocation;
    }

    @Override
    public void setSavedLocation(Location location) {
        sSavedLocation = location;
        LocationPreferences.setInnerLocation(location);
    }
}
