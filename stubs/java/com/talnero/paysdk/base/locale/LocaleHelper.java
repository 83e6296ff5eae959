// Stand-in for the pay SDK's locale helper: applies a language tag to the context's resources and keeps it.
package com.talnero.paysdk.base.locale;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.talnero.common.appertizers.Settings;

import java.util.Locale;

public class LocaleHelper {
    public static void setLanguage(Context context, String language) {
        if (TextUtils.isEmpty(language)) return;
        new Settings(context, "sp_sdk_store").set("sp_language", language);
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(Locale.forLanguageTag(language));
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static String getLanguage(Context context) {
        return new Settings(context, "sp_sdk_store").get("sp_language", null);
    }
}
