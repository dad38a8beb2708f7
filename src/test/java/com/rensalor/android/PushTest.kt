/*
 * Sends FCM data maps and token steps to the app, then checks the posted notifications, the
 * ringing call notification and the calls made to Flutter. The setup first syncs the token with
 * user id 100 and goes home. Both matter: the pushes need the app in the background, and the known
 * user id enables the self-filter. Preference steps change which pushes pass, and a later "resume"
 * brings the app to the front, where message and call pushes are dropped too.
 */
package com.rensalor.android

import android.app.Notification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 11 and 12: push messages, and the settings Flutter stores for them. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * Setup order matters: the user id must be stored before any push is filtered against it.
     */
    private val host = Host().start().apply {
        step("""app syncAuthToken {"token":"tok","userId":100}""")
        step("home")
    }

    private fun bodies() = host.notifications().activeNotifications.filter { it.notification.channelId == "rensalor_messages_v1" }
        .map { it.notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }.toSet()
    /**
     * Ringing means the call manager's notification id is active.
     */
    private fun ringing() = host.notifications().activeNotifications.any { it.id == IncomingCallManager.NOTIFICATION_ID }
    private fun push(vararg data: String) = data.forEach { host.step("push $it") }

    @Test
    fun aMessagePushIsPostedAndItsTapBringsTheIdsBack() {
        // A new FCM token is stored in the preferences under fcm_token.
        host.step("token fcm-1")
        assertEquals("fcm-1", host.app.getSharedPreferences("rensalor_bg_prefs", 0).getString("fcm_token", null))
        // The body marker "[call:voice|missed]" is shown as a missed-call line instead of its raw
        // text, posted under id 40035 for this push.
        push("""{"type":"dm","partner_id":"42","message_id":"9","title":"Vali","body":"[call:voice|missed]"}""")
        val n = host.notifications().activeNotifications.single { it.id == 40035 }.notification
        assertEquals("Vali", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("📞 Oʻtkazib yuborilgan qoʻngʻiroq", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Tapping hands Flutter the type and the ids parsed from strings to Long.
        host.step("tap 40035")
        assertEquals("onNotificationPayloadTapped" to mapOf("type" to "dm", "partner_id" to 42L, "message_id" to 9L), host.calls.last())
    }

    @Test
    fun messagePushesAreDroppedByTheFilters() {
        // Dropped: a push with no body, one from sender 100, and one targeted at user 55. The
        // mention is kept, taking its body from the notification block.
        push("""{"type":"dm","partner_id":"42","title":"no body"}""",
            """{"type":"dm","sender_id":"100","body":"from me"}""",
            """{"type":"dm","partner_id":"42","target_user_id":"55","body":"for another user"}""",
            """{"notification":{"title":"T","body":"kept"},"type":"mention","channel_id":"5"}""")
        assertEquals(setOf("kept"), bodies())
        // With DMs and mentions off, the DM and the reaction are dropped, the event reminder still
        // shows, and the channel push shows the fixed text because previews are off.
        host.step("""app updateNotificationPreferences {"direct_messages":false,"mentions":false,"show_preview":false}""")
        push("""{"type":"dm","partner_id":"43","body":"dms off"}""",
            """{"type":"reaction","channel_id":"6","body":"mentions off"}""",
            """{"type":"event_reminder","event_id":"3","body":"reminder"}""",
            """{"type":"channel","channel_id":"7","body":"hidden"}""")
        assertEquals(setOf("kept", "reminder", "Yangi bildirishnoma"), bodies())
        // With enable_all off, the channel push is dropped.
        host.step("""app updateNotificationPreferences {"enable_all":false}""")
        push("""{"type":"channel","channel_id":"8","body":"all off"}""")
        // The empty update and "resume" put the app in front, which drops this push too, so the
        // set is unchanged.
        host.step("app updateNotificationPreferences {}")
        host.step("resume")
        push("""{"type":"channel","channel_id":"9","body":"app in front"}""")
        assertEquals(setOf("kept", "reminder", "Yangi bildirishnoma"), bodies())
    }

    @Test
    fun theAvatarIsPostedOnceLoaded() {
        val file = java.io.File(host.app.cacheDir, "a.png")
        // Writes a 30 by 20 PNG whose file path is sent as avatar_url.
        android.graphics.Bitmap.createBitmap(30, 20, android.graphics.Bitmap.Config.ARGB_8888)
            .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, file.outputStream())
        push("""{"type":"dm","partner_id":"42","body":"hi","avatar_url":"${file.path}"}""")
        // Polls until the large icon is loaded. The check expects width 20, although the bitmap is
        // 30 wide.
        assertTrue(host.until { host.notifications().activeNotifications.single().notification.getLargeIcon().loadDrawable(host.app)!!.intrinsicWidth == 20 })
    }

    @Test
    fun aCallPushRingsUnlessFilteredAndItsEndCancels() {
        // A non-numeric caller id and a call from user 100 itself do not ring.
        push("""{"caller_id":"abc"}""", """{"type":"incoming_call","caller_id":"100"}""")
        assertTrue(!ringing())
        // is_video arrives as the string "true".
        push("""{"type":"incoming_call","caller_id":"42","caller_name":"Vali","is_video":"true"}""")
        assertTrue(ringing())
        // Both an action of call_end and a type of call_ended cancel the ring.
        push("""{"action":"call_end"}""")
        assertTrue(!ringing())
        push("""{"caller_id":"42"}""")
        push("""{"type":"call_ended"}""")
        assertTrue(!ringing())
        // With incoming_calls off, the call is dropped. After the reset, the app in front drops it
        // as well.
        host.step("""app updateNotificationPreferences {"incoming_calls":false}""")
        push("""{"caller_id":"42"}""")
        host.step("app updateNotificationPreferences {}")
        host.step("resume")
        push("""{"caller_id":"42"}""")
        assertTrue(!ringing())
    }

    @Test
    fun anEmptyTokenOrABadUserIdClearsBothAndTheUserIdStopsFiltering() {
        // The preferences file the sync writes to.
        val prefs = host.app.getSharedPreferences("rensalor_bg_prefs", 0)
        // A token without a userId keeps the stored id of 100.
        host.step("""app syncAuthToken {"token":"tok2"}""")
        assertEquals(100L, prefs.getLong("user_id", -1))
        // A userId of 0 clears both the token and the id, leaving the default of -1.
        host.step("""app syncAuthToken {"token":"tok2","userId":0}""")
        assertNull(prefs.getString("access_token", null))
        assertEquals(-1L, prefs.getLong("user_id", -1))
        host.step("""app syncAuthToken {"token":"tok3","userId":100}""")
        // A missing token also clears the stored token.
        host.step("""app syncAuthToken {"userId":100}""")
        assertNull(prefs.getString("access_token", null))
        // With no known user id, sender 100 is no longer treated as this user, so the push is
        // shown.
        push("""{"type":"dm","sender_id":"100","body":"own id no longer known"}""")
        assertEquals(setOf("own id no longer known"), bodies())
    }
}
