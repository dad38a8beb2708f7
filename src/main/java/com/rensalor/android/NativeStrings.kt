/*
 * Reads the app's saved language choice from shared preferences and returns a string resource
 * translated into that language, using a context built for that locale.
 */
package com.rensalor.android

import android.content.Context
import android.content.res.Configuration

import java.util.Locale

object NativeStrings {

    fun text(context: Context, resId: Int): String {
        val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val code = prefs.getString("flutter.app_language_preference", "uz")
        // Any stored code other than these three gives "uz", as does a missing key: a stored "de"
        // yields "uz".
        val language = if (listOf("uz", "en", "ru").contains(code)) code!! else "uz"

        val config = Configuration(context.resources.configuration)
        val locale = Locale.forLanguageTag(language)
        config.setLocale(locale)

        // The locale goes on a copy of the configuration, so the caller's context keeps its own
        // language.
        val localized = context.createConfigurationContext(config)
        return localized.getString(resId)
    }
}
