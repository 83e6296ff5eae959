/*
 * Robolectric tests of MixLocationManager, LocationUtil.isSuitable, LocationPreferences and Place,
 * using the shadow of the system LocationManager. setUp clears the manager singleton and
 * InnerLocationProvider's cached saved location through reflection, so no result from an earlier
 * test is reused, and then enables GPS and network. Every test location has longitude 2.5, so the
 * latitude alone shows which source getLocation chose. Coordinates come back as a pair of strings.
 */
package com.talnero.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Pair;

import com.talnero.common.appertizers.Settings;
import com.talnero.common.lang.ObjectStore;
import com.talnero.location.bean.Place;
import com.talnero.location.provider.InnerLocationProvider;
import com.talnero.location.util.LocationPreferences;
import com.talnero.location.util.LocationUtil;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * Fixed time base; every fix is placed relative to it.
     */
    private static final long NOW = 1_700_000_000_000L;
    private ShadowLocationManager locations;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ObjectStore.setContext(context);
        setStatic(MixLocationManager.class, "sInstance", null);
        setStatic(InnerLocationProvider.class, "sSavedLocation", null);
        setStatic(InnerLocationProvider.class, "sHasSavedChecked", false);
        locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        locations.setLocationEnabled(true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /**
     * The cleared fields are private statics, so they are set by reflection with a null receiver.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static Location location(String provider, double lat, long time, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(2.5);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void getLocationGivesNewestOfEnabledProviders() {
        // GPS is more accurate but five minutes older than network.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location("gps", 10, NOW - 5 * 60_000, 5));
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location("network", 20, NOW, 50));
        // Passive is newest of all but disabled, so getLocation must skip it.
        locations.setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
        locations.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, location("passive", 30, NOW + 60_000, 5));

        // Network's latitude 20 wins as the newest fix from an enabled provider.
        assertEquals(Pair.create("20.0", "2.5"), MixLocationManager.getInstance().getLocation());
    }

    @Test
    public void getLocationFallsBackToSavedOneAndIsNullWithoutIt() throws Exception {
        // No last known fix and nothing saved gives null.
        assertNull(MixLocationManager.getInstance().getLocation());

        // The failed lookup above cached that no saved location exists, so the flag is cleared to
        // make the provider read preferences again.
        setStatic(InnerLocationProvider.class, "sHasSavedChecked", false);
        LocationPreferences.setInnerLocation(location("gps", 12.5, NOW, 5));
        assertEquals(Pair.create("12.5", "2.5"), MixLocationManager.getInstance().getLocation());
        // Saving an inner location also records a time for it.
        assertTrue(LocationPreferences.getLastLocationTime() > 0);
    }

    @Test
    public void keepsMoreAccurateUnlessCandidateIsMuchNewer() {
        Location accurate = location("gps", 1, NOW, 5);
        // isSuitable(current, candidate) is true when the current fix should stay: a candidate
        // that is equally new but worse (50 against 5) keeps it.
        assertTrue(LocationUtil.isSuitable(accurate, location("gps", 2, NOW, 50)));
        // Thirty seconds newer but a hundred times worse (500 against 5) still keeps the current
        // fix.
        assertTrue(LocationUtil.isSuitable(accurate, location("gps", 2, NOW + 30_000, 500)));
        // Thirty seconds newer and only ten times worse (50) replaces it.
        assertFalse(LocationUtil.isSuitable(accurate, location("gps", 2, NOW + 30_000, 50)));
        // Three minutes newer replaces it even at 500, so age beats accuracy at that gap.
        assertFalse(LocationUtil.isSuitable(accurate, location("gps", 2, NOW + 3 * 60_000, 500)));
        // A candidate that is both newer and more accurate always replaces a poor current fix.
        assertFalse(LocationUtil.isSuitable(location("gps", 2, NOW, 500), location("gps", 1, NOW + 30_000, 5)));
    }

    @Test
    public void preferencesAndPlaceParseTheirStrings() {
        Settings settings = new Settings(ObjectStore.getContext());
        settings.set(LocationPreferences.KEY_LOCATION_INNER, "12.5");
        // One number with no comma gives null, and so does a non-numeric latitude.
        assertNull(LocationPreferences.getInnerLocation());
        settings.set(LocationPreferences.KEY_LOCATION_INNER, "x,1");
        assertNull(LocationPreferences.getInnerLocation());

        // The place string is country, province and city joined by dashes.
        settings.set(LocationPreferences.KEY_SELECT_PLACE, "IN-MH-01");
        Place place = LocationPreferences.getSelectPlace();
        assertEquals("MH", place.getProvinceCode());
        assertEquals("IN-MH-01", place.toCodeString());
        assertTrue(place.equals(new Place.Builder().countryCode("IN").provinceCode("MH").city("01").build()));
        // Without a province the code string holds only the country, and the city is dropped too.
        assertEquals("IN", new Place.Builder().countryCode("IN").city("01").build().toCodeString());
    }
}
