/*
 * Robolectric tests for the voice call and screen share foreground services, driven by text steps
 * on a Host. Each test checks the posted notification, its action labels and text, the wake lock,
 * the calls made to Dart and the requests the backend received. The host field is built anew for
 * every test, with English strings and the auth token "tok" for user 1, which is the bearer the
 * leave beacons must carry.
 */
package com.rensalor.android

import android.app.Notification
import android.content.pm.ServiceInfo
import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPowerManager

/** Jobs 8 and 9: the voice call service and the screen share service. */
@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    private val host = Host().start().apply {
        step("language en")
        step("""app syncAuthToken {"token":"tok","userId":1}""")
    }

    /**
     * Null once no notification with the voice id is active, which the stop checks rely on; text()
     * and buttons() use !! and so assume one exists.
     */
    private fun voice(): Notification? = host.notifications().activeNotifications.firstOrNull { it.id == VoiceService.NOTIFICATION_ID }?.notification
    private fun text() = voice()!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    private fun buttons() = host.actions(voice()!!).map { it.first }

    @Test
    fun theVoiceServiceRunsInTheForegroundAndUpdatesOnlyWhatItIsGiven() {
        // With microphone access granted, the service is expected to run as both media playback
        // and microphone.
        host.step("grant android.permission.RECORD_AUDIO")
        host.step("""app startVoiceService {"title":"Voice: #general","subtitle":"Math","channelId":5}""")
        val service = host.services[VoiceService::class.java]!!
        assertEquals(VoiceService.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
            service.foregroundServiceType)
        // The newest wake lock must be held while the call runs and released by the stop.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        val extras = voice()!!.extras
        assertEquals("Math", extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString())
        assertTrue(extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
        assertEquals(listOf("Hang Up", "Mute"), buttons())
        // An update naming only isMuted keeps the title given at the start and flips just the Mute
        // label to Unmute.
        host.step("""app updateVoiceService {"isMuted":true}""")
        assertEquals("Voice: #general", voice()!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(listOf("Hang Up", "Unmute"), buttons())
        host.step("""app updateVoiceService {"title":"Voice: #math","avatarUrl":"/none.png"}""")
        // Polled through host.until rather than read once, since this update also carries an
        // avatarUrl.
        assertTrue(host.until { voice()!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString() == "Voice: #math" })
        host.step("app stopVoiceService")
        assertNull(voice())
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(host.services.isEmpty())
        // An avatar that comes after the stop brings nothing back.
        val release = CountDownLatch(1)
        // The avatar from slowAvatar is held back by the latch, so the stop comes before its load
        // finishes.
        host.step("""app startVoiceService {"title":"Voice: #a","avatarUrl":"${host.slowAvatar(release)}"}""")
        host.step("app stopVoiceService")
        release.countDown()
        // The failure log marks that the late load has ended; the further 300 ms give any repost
        // time to show before the null check.
        assertTrue(host.until { ShadowLog.getLogsForTag("VoiceService").any { it.msg.startsWith("Failed loading academy icon") } })
        host.pass(300)
        assertNull(voice())
    }

    @Test
    fun theToggleRulesKeepListenersMutedAndNeverLeaveAnUnmutedDeafenedUser() {
        // A stage listener who can't speak gets Raise hand in place of the mute button.
        host.step("""app startVoiceService {"title":"Stage","canSpeak":false,"isStage":true,"isMuted":true}""")
        assertEquals(listOf("Hang Up", "Raise hand"), buttons())
        // The toggles come from the picture-in-picture window's buttons: 0 mute, 1 deafen.
        host.step("""app setCallState {"inCall":true}""")
        host.step("home")
        // Cleared so that the list checked at the end holds only what the pip presses send.
        host.calls.clear()
        // While canSpeak is false, the mute press changes nothing and sends no call to Dart.
        host.step("pip 0")
        assertEquals("Connected • Mute", text())
        assertTrue(host.calls.isEmpty())
        host.step("pip 1")
        assertEquals("Connected • Deafen", text())
        host.step("pip 1")
        assertEquals("Connected • Mute", text())
        host.step("""app updateVoiceService {"canSpeak":true}""")
        host.step("pip 1")
        host.step("pip 0")
        assertEquals("Connected • Unmute", text())
        host.step("pip 1")
        host.step("pip 1")
        assertEquals("Connected • Undeafen", text())
        // Seven presses follow the clear; the muted listener's mute press is the only one that
        // sends nothing, which leaves six calls in press order.
        assertEquals(listOf("onVoiceDeafenToggleRequested", "onVoiceDeafenToggleRequested", "onVoiceDeafenToggleRequested",
            "onVoiceMuteToggleRequested", "onVoiceDeafenToggleRequested", "onVoiceDeafenToggleRequested"), host.calls.map { it.first })
    }

    @Test
    fun disconnectLeavesTheChannelOrTheCallAndAlwaysStops() {
        // Three calls end in turn: a channel call that also names a partner, a direct call, and
        // one with neither; each tap asks Dart to disconnect and stops the service.
        host.step("""app startVoiceService {"title":"Voice: #a","channelId":5,"partnerId":9}""")
        host.step("tap 9001 0")
        host.step("""app startVoiceService {"title":"In Call: Ali","partnerId":42}""")
        host.step("tap 9001 0")
        host.step("""app startVoiceService {"title":"Nobody"}""")
        host.step("tap 9001 0")
        assertEquals(3, host.calls.count { it.first == "onVoiceDisconnectRequested" })
        assertTrue(host.services.isEmpty())
        // Sorted because the beacons may arrive in either order: channel 5 gives a leave-voice
        // with no leave-call for partner 9, partner 42 alone gives a leave-call, and the call with
        // neither gives none.
        assertTrue(host.until { host.backend.received.filter { it.startsWith("POST") }.sorted() ==
            listOf("POST /api/v1/channels/5/leave-voice (Bearer tok)", "POST /api/v1/dms/42/leave-call (Bearer tok)") })
    }

    @Test
    fun screenShareAnswersWhenReadyAndItsStopIsToldToDart() {
        host.step("""app startScreenShareService {"title":"Sharing"}""")
        // The start is answered with true once the service is running.
        assertEquals(true, host.answer)
        val service = host.services[ScreenShareService::class.java]!!
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, service.foregroundServiceType)
        host.step("tap 9005 0")
        assertEquals("onScreenShareStopRequested", host.calls.last().first)
        assertTrue(host.services.isEmpty())
        host.step("app startScreenShareService")
        host.calls.clear()
        // Removing the task by hand, then settling pending work, must send exactly one stop call;
        // single() fails on none or on several.
        host.services[ScreenShareService::class.java]!!.onTaskRemoved(null)
        host.settle()
        assertEquals("onScreenShareStopRequested", host.calls.single().first)
    }

    @Test
    fun screenShareFailsAfterFiveSecondsWithoutTheReadySignal() {
        var answer: Any? = null
        // Records the success value or the error code; notImplemented leaves answer null.
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = errorCode }
            override fun notImplemented() {}
        }
        // The service is not handed its start, so it never answers.
        host.main.flutterEngine.dartExecutor.binaryMessenger.callFromDart(MainActivity.CHANNEL, "startScreenShareService", null, result)
        // At 4900 ms nothing has answered; 200 ms more reaches 5100 ms, past the five-second
        // limit, and the failure code arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900))
        assertNull(answer)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals("SCREENSHARE_START_FAILED", answer)
    }
}
