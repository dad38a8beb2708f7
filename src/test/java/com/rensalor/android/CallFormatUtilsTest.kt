/*
 * Checks that CallFormatUtils.format turns call markers into texts in the language stored in
 * Flutter's preferences. Each language() call writes that preference with commit, so the next
 * format call already sees it.
 */
package com.rensalor.android

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallFormatUtilsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun language(code: String?) {
        context.getSharedPreferences("FlutterSharedPreferences", 0).edit()
            .putString("flutter.app_language_preference", code).commit()
    }

    @Test
    fun callMarkersBecomeTextsInTheStoredLanguage() {
        language("en")
        // The trailing 65 seconds is expected as 1:05, minutes then two-digit seconds.
        assertEquals("📞 Voice call (1:05)", CallFormatUtils.format(context, "[call:voice|ended|65]"))
        assertEquals("📹 Missed video call", CallFormatUtils.format(context, "[call:video|missed]"))
        assertEquals("📹 Unanswered video call", CallFormatUtils.format(context, "[call:video|missed]", showAsUnanswered = true))
        assertEquals("see: 📞 Declined call", CallFormatUtils.format(context, "see: [call:voice|declined]"))
        assertEquals("Voice call", CallFormatUtils.format(context, "[call]", showEmoji = false))
        assertEquals("📞 Voice call", CallFormatUtils.format(context, "[call] later"))
        // A duration that is not a number is expected to show as 0:00.
        assertEquals("📞 Voice call (0:00)", CallFormatUtils.format(context, "[call:voice|ended|x]"))
        // Text without a marker comes back unchanged, spaces included, while text of spaces alone
        // is expected to come back empty.
        assertEquals("  plain text ", CallFormatUtils.format(context, "  plain text "))
        assertEquals("", CallFormatUtils.format(context, "   "))
        language("ru")
        assertEquals("📞 Голосовой звонок", CallFormatUtils.format(context, "[call]"))
        // de is not a supported code and null leaves the preference missing, so both are expected
        // to give the same Uzbek text.
        language("de")
        assertEquals("📞 Ovozli qoʻngʻiroq", CallFormatUtils.format(context, "[call]"))
        language(null)
        assertEquals("📞 Ovozli qoʻngʻiroq", CallFormatUtils.format(context, "[call]"))
    }
}
