/*
 * Checks that after LocaleHelper.setLanguage picks Hindi, a change of the system locale to French
 * followed by the ACTION_LOCALE_CHANGED broadcast ends with the app's resources set back to "hi"
 * by the SDK's receiver.
 */
package com.talnero.paysdk.language;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Looper;

import com.talnero.paysdk.base.locale.LocaleHelper;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SPLocaleChangeReceiverTest {
    @Test
    public void localeChangeReappliesTheSdkLanguage() {
        Application app = RuntimeEnvironment.getApplication();
        LocaleHelper.setLanguage(app, "hi");
        Resources resources = app.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(Locale.FRENCH); // the phone's locale changes
        // Stands for the system changing the locale, which overwrites the language set above.
        resources.updateConfiguration(config, resources.getDisplayMetrics());

        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // Broadcast receivers run on the main looper, so it idles before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the first locale in the list is checked, since that is the one resources use.
        assertEquals("hi", resources.getConfiguration().getLocales().get(0).getLanguage());
    }
}
