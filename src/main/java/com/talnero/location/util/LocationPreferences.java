/*
 * Persists location data in Settings under string keys. Fixes are stored as "latitude,longitude"
 * text and the selected place as a Place code string. Saving an inner fix also records the time it
 * was written.
 */
package com.talnero.location.util;

import android.location.Location;
import android.util.Pair;

import com.talnero.common.appertizers.Settings;
import com.talnero.common.lang.ObjectStore;
import com.talnero.location.bean.Place;
import com.talnero.location.provider.base.CustomLocation;

public class LocationPreferences {

    public static final String KEY_LOCATION_PLACE = "key_location_place";
    public static final String KEY_SELECT_PLACE = "key_select_place";
    public static final String KEY_LOCATION_GMS = "key_location_gms";
    public static final String KEY_LOCATION_INNER = "key_location_inner";
    public static final String KEY_LOCATION_TIME = "key_last_location_time";
    public static final String KEY_HTTP_LOCATION_TIME = "key_http_last_location_time";

    /**
     * Returns null when the key is missing, the text lacks exactly two comma-separated parts, or a
     * part fails to parse; for example "12.5,-3.25" yields (12.5, -3.25).
     */
    private static Pair<Double, Double> getLocation(String key) {
        String value = new Settings(ObjectStore.getContext()).get(key, null);
        try {
            if (value == null) {
                return null;
            }
            String[] location = value.split(",");
            if (location.length != 2) {
                return null;
            }
            return Pair.create(Double.parseDouble(location[0]), Double.parseDouble(location[1]));
        } catch (Exception ignored) {
        }
        return null;
    }

    public static Place getSelectPlace() {
        Settings settings = new Settings(ObjectStore.getContext());
        String value = settings.get(KEY_SELECT_PLACE, null);
        if (value != null) {
            return Place.Builder.build(value);
        }
        return null;
    }

    /**
     * Wraps the stored pair in a CustomLocation whose provider is "inner_location"; only latitude
     * and longitude are restored, not time or accuracy.
     */
    public static Location getInnerLocation() {
        Pair<Double, Double> pair = getLocation(KEY_LOCATION_INNER);
        if (pair != null) {
            return new CustomLocation("inner_location", pair.first, pair.second);
        }
        return null;
    }

    /**
     * Writes the text format getLocation parses, and stamps the current time for
     * getLastLocationTime.
     */
    public static void setInnerLocation(Location location) {
        Settings settings = new Settings(ObjectStore.getContext());
        settings.set(KEY_LOCATION_INNER, location.getLatitude() + "," + location.getLongitude());
        settings.setLong(KEY_LOCATION_TIME, System.currentTimeMillis());
    }

    /**
     * Returns 0 when no fix was ever saved.
     */
    public static long getLastLocationTime() {
        return new Settings(ObjectStore.getContext()).getLong(KEY_LOCATION_TIME, 0);
    }
}
