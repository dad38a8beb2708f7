/*
 * Drives the background keep-alive service through the Host harness with text steps such as "app
 * …", "server …", "home", "drop" and "wait …". Each test then checks three things: what the
 * backend recorded, which notifications are active, and what the service logged under its tag.
 * Most tests call connect() first, so a socket is open and READY is logged before any server event
 * is sent. The helpers read state shared with the client thread: the backend's received list, the
 * notification manager and the log. Counting READY lines tells a first connection from a
 * reconnect.
 */
package com.rensalor.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Job 10: the background keep-alive against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class KeepAliveTest {
    /**
     * Each test instance gets its own started Host, so no socket, preference or notification
     * carries over between tests.
     */
    private val host = Host().start()

    /**
     * Only the messages channel counts, so the foreground-service and call notifications are left
     * out. Each match yields its EXTRA_TEXT as a string.
     */
    private fun texts() = host.notifications().activeNotifications.filter { it.notification.channelId == "rensalor_messages_v1" }
        .map { it.notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString() }
    /**
     * The list is read under its own lock because the client thread may append to it while the
     * test filters. Entries are matched by prefix, such as "socket" or the start of a frame's
     * JSON.
     */
    private fun got(prefix: String) = synchronized(host.backend.received) { host.backend.received.filter { it.startsWith(prefix) } }
    /**
     * Each event becomes its own step, sent in the given order.
     */
    private fun server(vararg events: String) = events.forEach { host.step("server $it") }
    /**
     * The count is cumulative: 1 after connect(), 2 after the first reconnect.
     */
    private fun ready() = ShadowLog.getLogsForTag("BackgroundKeepAlive").count { it.msg.contains("received READY") }

    /** Starts keep-alive and waits for READY, which comes after HELLO, whose interval the heartbeat takes. */
    private fun connect() {
        // User id 100 is the id the later filters treat as this user.
        host.step("""app startKeepAliveService {"token":"tok","userId":100}""")
        assertTrue(host.until { ready() == 1 })
    }

    @Test
    fun theSocketConnectsHeartbeatsFollowsTheAppAndStops() {
        connect()
        assertEquals(listOf("socket opened (token tok)"), got("socket"))
        // The service is expected to run in the foreground with notification id 9003.
        assertEquals(9003, org.robolectric.Shadows.shadowOf(host.services[BackgroundKeepAliveService::class.java]).lastForegroundNotificationId)
        // After 10.5 s of simulated time, two HEARTBEAT frames are expected.
        host.step("wait 10500")
        assertTrue(host.until { got("frame {\"t\":\"HEARTBEAT\"}").size == 2 })
        // Going home makes the client send a CLIENT_STATE frame; the newest one must report
        // foreground false.
        host.step("home")
        assertTrue(host.until { got("frame {\"t\":\"CLIENT_STATE\"").last().contains("\"foreground\":false") })
        host.step("app isKeepAliveRunning")
        assertEquals(true, host.answer)
        // Stopping closes the socket with code 1000 and that reason, and isKeepAliveRunning then
        // answers false.
        host.step("app stopKeepAliveService")
        assertTrue(host.until { got("socket").last() == "socket closed 1000 Background service stopped" })
        host.step("app isKeepAliveRunning")
        assertEquals(false, host.answer)
    }

    @Test
    fun eventsBecomeNotificationsUnderTheFilters() {
        connect()
        host.step("home")
        // Only three of these eight events should notify. Dropped are: the mention of user 7, the
        // DM to recipient 55, the DM from user 100 itself, the system notice with an empty body,
        // and the malformed JSON.
        server("""{"t":"MESSAGE_CREATE","d":{"id":1,"channel_id":5,"content":"mention","mentions":[{"id":100}]}}""",
            """{"t":"MESSAGE_CREATE","d":{"id":2,"channel_id":5,"content":"other mention","mentions":[{"id":7}]}}""",
            """{"t":"DM_CREATE","d":{"id":3,"user_id":42,"recipient_id":100,"content":"dm"}}""",
            """{"t":"DM_CREATE","d":{"id":4,"user_id":42,"recipient_id":55,"content":"for another user"}}""",
            """{"t":"DM_CREATE","d":{"id":5,"user_id":100,"content":"from me"}}""",
            """{"t":"SYSTEM_NOTIFICATION","d":{"id":"a","title":"T","body":"system"}}""",
            """{"t":"SYSTEM_NOTIFICATION","d":{"id":"b","title":"T","body":""}}""",
            "{malformed")
        // A set is compared because the order of active notifications is not relied on.
        assertTrue(host.until { texts().toSet() == setOf("mention", "dm", "system") })
        // With enable_all off, the CRITICAL system notice still shows but the plain DM from 43
        // does not.
        host.step("""app updateNotificationPreferences {"enable_all":false}""")
        server("""{"t":"SYSTEM_NOTIFICATION","d":{"id":"c","title":"T","body":"critical","urgency":"CRITICAL"}}""",
            """{"t":"DM_CREATE","d":{"id":6,"user_id":43,"content":"all off"}}""")
        assertTrue(host.until { texts().toSet() == setOf("mention", "dm", "system", "critical") })
        // The mention below still shows, so enable_all from the previous step no longer applies.
        // With show_preview off, its text is replaced by the fixed "Yangi bildirishnoma", and the
        // DM is dropped.
        host.step("""app updateNotificationPreferences {"direct_messages":false,"show_preview":false}""")
        server("""{"t":"DM_CREATE","d":{"id":7,"user_id":44,"content":"dms off"}}""",
            """{"t":"MESSAGE_CREATE","d":{"id":8,"channel_id":6,"content":"hidden","mentions":[{"id":100}]}}""")
        assertTrue(host.until { texts().toSet() == setOf("mention", "dm", "system", "critical", "Yangi bildirishnoma") })
    }

    @Test
    fun theOpenDmIsNotNotifiedWhileTheAppIsInFront() {
        connect()
        // The app is still in front here, since no "home" step was sent, so DMs from the open
        // partner 42 are suppressed.
        host.step("""app setActiveDmUser {"userId":42}""")
        server("""{"t":"DM_CREATE","d":{"id":3,"user_id":42,"content":"open dm"}}""",
            """{"t":"DM_CREATE","d":{"id":4,"user_id":43,"content":"other dm"}}""")
        // A list is compared so that exactly one notification, from user 43, is allowed.
        assertTrue(host.until { texts() == listOf("other dm") })
        // Opening a DM during a call keeps the call; closing it lets that sender's DMs through.
        val states = got("frame {\"t\":\"CLIENT_STATE\"").size
        // Each of these two steps sends one CLIENT_STATE frame, hence states + 2.
        host.step("""app setCallState {"inCall":true}""")
        host.step("""app setActiveDmUser {"userId":42}""")
        assertTrue(host.until { got("frame {\"t\":\"CLIENT_STATE\"").size == states + 2 })
        assertTrue(got("frame {\"t\":\"CLIENT_STATE\"").last().contains("\"in_call\":true"))
        // Empty arguments clear the active DM user, so user 42's next DM notifies.
        host.step("app setActiveDmUser {}")
        server("""{"t":"DM_CREATE","d":{"id":9,"user_id":42,"content":"closed dm"}}""")
        assertTrue(host.until { texts().toSet() == setOf("other dm", "closed dm") })
    }

    @Test
    fun aStartWithATokenAloneUsesTheStoredUserId() {
        // Stores the token and user id 100; the start below passes only the token.
        host.step("""app syncAuthToken {"token":"tok","userId":100}""")
        host.step("""app startKeepAliveService {"token":"tok"}""")
        assertTrue(host.until { ready() == 1 })
        host.step("home")
        // The DM from 100 is dropped and the mention of 100 is kept, which shows the stored id was
        // loaded.
        server("""{"t":"DM_CREATE","d":{"id":5,"user_id":100,"content":"from me"}}""",
            """{"t":"MESSAGE_CREATE","d":{"id":1,"channel_id":5,"content":"mention","mentions":[{"id":100}]}}""")
        // First wait for any notification, then require it to be the mention alone.
        assertTrue(host.until { texts().isNotEmpty() })
        assertEquals(listOf("mention"), texts())
    }

    @Test
    fun callsRingOnlyForThisUserWhileAwayAndTheirEndCancels() {
        connect()
        // This call comes while the app is in front and has no target, so it must not ring.
        server("""{"t":"DM_CALL","d":{"caller_id":42,"caller_name":"Vali"}}""")
        host.step("home")
        // Target 55 is another user, so this call must not ring either.
        server("""{"t":"DM_CALL","d":{"caller_id":43,"target_user_id":55}}""")
        // The 1.5 s pause gives any wrong ring time to appear before the null check on call
        // notification 9002.
        host.step("wait 1500")
        assertNull(host.notifications().activeNotifications.firstOrNull { it.id == 9002 })
        server("""{"t":"DM_CALL","d":{"caller_id":42,"caller_name":"Vali","target_user_id":100}}""")
        assertTrue(host.until { host.notifications().activeNotifications.any { it.id == 9002 } })
        // An end event with empty data still cancels the ringing notification.
        server("""{"t":"DM_CALL_END","d":{}}""")
        assertTrue(host.until { host.notifications().activeNotifications.none { it.id == 9002 } })
    }

    @Test
    fun aDroppedSocketReconnectsWithACappedBackoff() {
        connect()
        host.step("drop")
        // The next heartbeat finds the socket gone; 3 s later it reconnects.
        repeat(100) { if (ready() < 2) host.pass(200) }
        assertEquals(2, ready())
        // With the backend down, every later attempt fails and the backoff keeps growing.
        host.backend.shutdown()
        // Reads each delay in ms from the "reconnect in …ms" log lines, in order.
        fun delays() = ShadowLog.getLogsForTag("BackgroundKeepAlive").map { it.msg }
            .mapNotNull { Regex("reconnect in (\\d+)ms").find(it)?.groupValues?.get(1)?.toLong() }
        // Each attempt fails on the client's own thread, in real time, while the clock runs on.
        host.pass(3_000 + 6_000 + 12_000 + 24_000)
        // The attempts run in real time, so the test polls until six delays are logged.
        repeat(100) { if (delays().size < 6) host.pass(200) }
        // The drop, then four failed attempts while the backend is down: the fifth waits 30 s, not 48 s.
        assertEquals(listOf(3000L, 3000L, 6000L, 12000L, 24000L, 30000L), delays().take(6))
    }

    @Test
    fun withoutATokenNothingConnectsAndBootRestartsOnlyWhenEnabled() {
        // Without a token, starting opens no socket.
        host.step("app startKeepAliveService")
        assertTrue(got("socket").isEmpty())
        host.step("app stopKeepAliveService")
        host.step("""app syncAuthToken {"token":"tok","userId":100}""")
        // After an explicit stop, a boot broadcast does not start the service.
        host.step("broadcast android.intent.action.BOOT_COMPLETED")
        assertFalse(BackgroundKeepAliveService.isRunning)
        host.step("""app startKeepAliveService {"token":"tok","userId":100}""")
        host.step("app stopKeepAliveService")
        // The start and stop above leave the restart off, so the keep_alive_enabled flag is set
        // directly in the preferences.
        host.app.getSharedPreferences("rensalor_bg_prefs", 0).edit().putBoolean("keep_alive_enabled", true).commit()
        host.step("broadcast android.intent.action.QUICKBOOT_POWERON")
        // With the flag on, QUICKBOOT_POWERON starts the service just as BOOT_COMPLETED would.
        assertTrue(BackgroundKeepAliveService.isRunning)
    }
}
