/*
 * Location carrying extra country and city code fields; latitude and longitude must be non-null
 * because they are unboxed.
 */
package com.talnero.location.provider.base;

import android.location.Location;

public class CustomLocation extends Location {

    public String countryCode;
    public String cityCode;

    public CustomLocation(String provider, Double latitude, Double longitude) {
        super(provider);
        setLatitude(latitude);
        setLongitude(longitude);
    }
}
