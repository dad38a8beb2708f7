/*
 * Launches MainActivity through "launch <action> <extras JSON>" steps and checks which methods
 * were called on Flutter and what the one-shot getters answer afterwards. tapped() clears the
 * recorded calls first, so each check sees only its own launch. The tests cover the app, update
 * and input method channels, how notification extras are turned into a typed payload of Long ids,
 * and how call intents are reported and kept.
 */
package com.rensalor.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 1-3: the start, notification taps and call intents, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val host = Host().start()

    /**
     * Returns the payload from the last onNotificationPayloadTapped call, or null when the launch
     * produced none.
     */
    private fun tapped(extras: String): Any? {
        host.calls.clear()
        host.step("launch com.rensalor.android.ACTION_NAVIGATE_NOTIFICATION $extras")
        return host.calls.lastOrNull { it.first == "onNotificationPayloadTapped" }?.second
    }

    @Test
    fun startCreatesTheChannelsAndWiresTheThreeMethodChannels() {
        val channels = host.notifications().notificationChannels.map { it.id }
        // Both the messages channel and the call channel exist right after start.
        assertTrue(channels.containsAll(listOf("rensalor_messages_v1", IncomingCallManager.CHANNEL_ID)))
        host.step("app getInitialCallPayload")
        assertNull(host.answer)
        // completePlayStoreUpdate answers COMPLETE_FAILED here.
        host.step("update completePlayStoreUpdate")
        assertEquals("COMPLETE_FAILED", host.answer)
        host.step("input hasClipboardRichContent")
        assertEquals(false, host.answer)
        // An unknown method on the input channel answers "not implemented".
        host.step("input noSuchMethod")
        assertEquals("not implemented", host.answer)
    }

    @Test
    fun aTappedNotificationBecomesAPayloadReadOnce() {
        val payload = mapOf("type" to "dm", "partner_id" to 42L, "message_id" to 7L)
        // The string "42L" and the number 7 both become Long ids, and nav_type dm gives type dm.
        assertEquals(payload, tapped("""{"nav_type":"dm","partner_id":"42L","message_id":7}"""))
        host.step("app getInitialNotificationPayload")
        assertEquals(payload, host.answer)
        // The initial payload is handed out once; the second read is null.
        host.step("app getInitialNotificationPayload")
        assertNull(host.answer)
    }

    @Test
    fun idsArriveAsLongIntOrStringInEitherCase() {
        // CamelCase keys work too, with values given as numbers, strings or strings with an L
        // suffix.
        assertEquals(mapOf("type" to "channel", "academy_id" to 3L, "channel_id" to 15L, "post_id" to 9L),
            tapped("""{"channelId":"15","academyId":3,"postId":"9L"}"""))
        // Zero, negative and non-numeric ids count as absent; a later key may still give the id.
        assertEquals(mapOf("type" to "dm", "partner_id" to 5L),
            tapped("""{"partner_id":0,"partnerId":"x","sender_id":-4,"userId":"5"}"""))
    }

    @Test
    fun theTypeFollowsTheNavTypeOrElseTheIds() {
        // The nav type DM_MESSAGE maps to dm. A mention with a partner id becomes dm, while a
        // mention with a channel id stays mention.
        assertEquals("dm", (tapped("""{"nav_type":"DM_MESSAGE","partner_id":8}""") as Map<*, *>)["type"])
        assertEquals("dm", (tapped("""{"nav_type":"mention","partner_id":8}""") as Map<*, *>)["type"])
        assertEquals("mention", (tapped("""{"nav_type":"mention","channel_id":4}""") as Map<*, *>)["type"])
        assertEquals("system_notification", (tapped("""{"nav_type":"system_notification"}""") as Map<*, *>)["type"])
        // assignment_id takes precedence over action_url and event_id; without it, action_url
        // gives system_notification.
        assertEquals("assignment", (tapped("""{"assignment_id":2,"action_url":"/x","event_id":1}""") as Map<*, *>)["type"])
        assertEquals("system_notification", (tapped("""{"action_url":"/x","event_id":1}""") as Map<*, *>)["type"])
        // lessonId 1 gives an event_reminder that carries both event_id and lesson_id as 1.
        assertEquals(mapOf("type" to "event_reminder", "event_id" to 1L, "lesson_id" to 1L), tapped("""{"lessonId":1}"""))
        // An unknown nav type with an academy id gives teaching.
        assertEquals("teaching", (tapped("""{"nav_type":"?","academy_id":3}""") as Map<*, *>)["type"])
        // academy and partner with no channel: neither teaching nor dm
        assertEquals(mapOf("type" to "channel", "academy_id" to 3L), tapped("""{"academy_id":3,"partner_id":7}"""))
        // a nav type with no ids, and a launcher intent with an academy id only, give nothing
        assertNull(tapped("""{"nav_type":"dm"}"""))
        host.calls.clear()
        // The action "-" is the launcher case: an academy id alone produces no call.
        host.step("""launch - {"academy_id":3}""")
        assertTrue(host.calls.isEmpty())
    }

    @Test
    fun answeringFromACallIntentIsToldOnceAndKeptForOneRead() {
        // ANSWER_CALL makes exactly one call to Flutter and sets no notification payload.
        host.step("""launch com.rensalor.android.action.ANSWER_CALL {"extra_caller_id":77,"extra_is_video":true}""")
        assertEquals("onCallAnswerRequested" to mapOf("callerId" to 77L, "isVideo" to true), host.calls.single())
        host.step("app getInitialNotificationPayload")
        assertNull(host.answer)
        host.step("app getInitialCallPayload")
        assertEquals(mapOf("callerId" to 77L, "isVideo" to true), host.answer)
        host.step("app getInitialCallPayload")
        assertNull(host.answer)
    }

    @Test
    fun openChatFromACallIntentGivesTheDmAndACallerIdOfZeroNothing() {
        // OPEN_CHAT reports the caller first and also stores a dm payload for partner 12.
        host.step("""launch com.rensalor.android.action.OPEN_CHAT {"extra_caller_id":"12L"}""")
        assertEquals("onCallOpenChatRequested" to mapOf("callerId" to 12L), host.calls.first())
        host.step("app getInitialNotificationPayload")
        assertEquals(mapOf("type" to "dm", "partner_id" to 12L), host.answer)
        host.calls.clear()
        // Caller id 0 counts as absent, so nothing is reported or stored.
        host.step("""launch com.rensalor.android.action.ANSWER_CALL {"extra_caller_id":0}""")
        host.step("app getInitialCallPayload")
        assertTrue(host.calls.isEmpty())
        assertNull(host.answer)
    }
}
