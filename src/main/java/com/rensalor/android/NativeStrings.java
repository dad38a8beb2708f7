package com.rensalor.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Arrays;
import java.util.Locale;

public final class NativeStrings {
    public static final NativeStrings INSTANCE = new NativeStrings();

    private NativeStrings() {}

    /**
     * Looks up resId in the language the Flutter side stored under this file and key, not the
     * device locale. A missing value, or anything other than uz, en or ru, falls back to uz.
     * Preferences are read on every call.
     */
    public final String text(Context context, int resId) {
        SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", 0);
        String code = prefs.getString("flutter.app_language_preference", "uz");
        String language = Arrays.asList("uz", "en", "ru").contains(code) ? code : "uz";

        Configuration config = new Configuration(context.getResources().getConfiguration());
        Locale locale = Locale.forLanguageTag(language);
        config.setLocale(locale);
        
        Context localized = context.createConfigurationContext(config);
        String string = localized.getString(resId);
        return string;
    }
}
