/*
 * Drives the app through Host steps to check message notifications, the incoming call alert with
 * its ring, vibration and timeout, the lock-screen call screen, the answer and decline paths, and
 * the test broadcasts. JUnit builds a new instance for each test, so each test gets a new Host:
 * the app and its backend start again, and the notification permission is granted before any step
 * runs. The private helpers read state back through Robolectric. They find a posted notification
 * by ID and read its text. They check whether a volume-change receiver is registered and whether
 * the default vibrator runs, and they collect every text shown in a view tree.
 */
package com.rensalor.android

import android.app.Notification
import android.content.Context
import android.content.ContextWrapper
import android.media.AudioManager
import android.os.Looper
import android.os.VibratorManager
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Jobs 4-7 and 21: message notifications, the incoming call, its screen, its actions, test broadcasts. */
@RunWith(RobolectricTestRunner::class)
class CallsTest {
    private val host = Host().start().apply { step("grant android.permission.POST_NOTIFICATIONS") }

    private fun posted(id: Int): Notification? = host.notifications().activeNotifications.firstOrNull { it.id == id }?.notification
    /**
     * toString on a null text gives the string "null", so a missing notification fails the
     * comparison instead of throwing.
     */
    private fun text(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TEXT).toString()
    /**
     * Ringing is judged by whether any receiver for the volume-change action is registered, not by
     * audio output.
     */
    private fun ringing() = shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers
        .any { it.intentFilter.hasAction("android.media.VOLUME_CHANGED_ACTION") }
    private fun vibrating() = shadowOf(host.app.getSystemService(VibratorManager::class.java)!!.defaultVibrator).isVibrating
    /**
     * Collects the text of every TextView depth first in child order, so an expected list follows
     * the layout's order.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())

    @Test
    fun aMessageNotificationShowsTheCallTextAndItsTapNavigates() {
        // With the permission denied, showSystemNotification is expected to answer false and post
        // nothing.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.POST_NOTIFICATIONS")
        host.step("""app showSystemNotification {"title":"Ali","message":"[call:voice|ended|65]","partnerId":42}""")
        assertEquals(false, host.answer)
        host.step("grant android.permission.POST_NOTIFICATIONS")
        host.step("""app showSystemNotification {"title":"Ali","message":"hi [call:video|missed]","partnerId":42}""")
        assertEquals(true, host.answer)
        val n = posted(10042)!!
        assertEquals("rensalor_messages_v1", n.channelId)
        // The test expects the Uzbek text for the missed video call, after the plain hi.
        assertEquals("hi 📹 Oʻtkazib yuborilgan video qoʻngʻiroq", text(n))
        // Only calls made by the tap are checked from here.
        host.calls.clear()
        // A tap without an action index sends the notification's content intent.
        host.step("tap 10042")
        // The partner ID is expected to reach Dart as a long.
        assertEquals("onNotificationPayloadTapped" to mapOf("type" to "dm", "partner_id" to 42L), host.calls.single())
        assertNull(posted(10042))
    }

    @Test
    fun theMessageIdComesFromThePostThenThePartnerThenTheChannel() {
        host.step("""app showSystemNotification {"message":"a","postId":123456,"partnerId":7,"channelId":5}""")
        host.step("""app showSystemNotification {"message":"b","partnerId":7,"channelId":5}""")
        host.step("""app showSystemNotification {"message":"c","channelId":5}""")
        host.step("""app showSystemNotification {"message":"d"}""")
        // The four expected IDs follow the four messages in order: the first has a postId, the
        // second only a partnerId, the third only a channelId, and the last none of them.
        assertEquals(listOf("a", "b", "c", "d"), listOf(33456, 10007, 10005, 19088).map { text(posted(it)) })
    }

    @Test
    fun theCallAlertRingsVibratesAndTimesOut() {
        host.step("""app showIncomingCallNotification {"callerId":7,"callerName":"Vali"}""")
        val n = posted(IncomingCallManager.NOTIFICATION_ID)!!
        // Decline comes first, so action index 1 is Answer in the tap steps of the other tests.
        assertEquals(listOf("Decline", "Answer"), host.actions(n).map { it.first })
        assertEquals(IncomingCallManager.CHANNEL_ID, n.channelId)
        // The notification itself is not insistent; ring and vibration are checked separately.
        assertEquals(0, n.flags and Notification.FLAG_INSISTENT)
        assertTrue(ringing() && vibrating())
        // After 34 s of looper time the alert is still up and 1.5 s more remove it, so the timeout
        // is expected between 34 and 35.5 s.
        host.pass(34_000)
        assertTrue(posted(IncomingCallManager.NOTIFICATION_ID) != null)
        host.pass(1_500)
        assertNull(posted(IncomingCallManager.NOTIFICATION_ID))
        // The timeout also has to stop the ring and the vibration.
        assertFalse(ringing() || vibrating())
    }

    @Test
    fun theFirstCallAfterInstallIsPostedToAnExistingChannel() {
        // Deleting the channel puts the device in its state right after install.
        host.notifications().deleteNotificationChannel(IncomingCallManager.CHANNEL_ID)
        // A slow device: the channel's own thread takes its time.
        val slow = object : ContextWrapper(host.app) {
            // Only threads without a looper, such as background threads, are slowed by 300 ms; the
            // main thread is not.
            override fun getSystemService(name: String): Any? = super.getSystemService(name).also { if (Looper.myLooper() == null) Thread.sleep(300) }
        }
        // show is called directly, with no step or settle, so the channel must exist as soon as
        // show returns.
        IncomingCallManager.show(slow, 7L, "Vali", null, false)
        assertTrue(host.notifications().getNotificationChannel(IncomingCallManager.CHANNEL_ID) != null)
    }

    @Test
    fun soundAndVibrationFollowThePreferencesAndTheRingerMode() {
        val audio = host.app.getSystemService(AudioManager::class.java)!!
        // Vibrate mode is expected to vibrate without ringing, and silent mode to do neither.
        audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        host.step("""app showIncomingCallNotification {"callerId":7,"callerName":"Vali"}""")
        assertTrue(vibrating() && !ringing())
        host.step("app cancelIncomingCallNotification")
        audio.ringerMode = AudioManager.RINGER_MODE_SILENT
        host.step("""app showIncomingCallNotification {"callerId":7,"callerName":"Vali"}""")
        assertFalse(vibrating() || ringing())
        host.step("app cancelIncomingCallNotification")
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        // With the ringer back to normal, turning the app's own sound preference off still leaves
        // vibration on.
        host.step("""app updateNotificationPreferences {"play_sound":false}""")
        host.step("""app showIncomingCallNotification {"callerId":7,"callerName":"Vali"}""")
        assertTrue(vibrating() && !ringing())
        host.step("app cancelIncomingCallNotification")
        // After this update the ring is expected back, with vibration off.
        host.step("""app updateNotificationPreferences {"vibrate":false}""")
        host.step("""app showIncomingCallNotification {"callerId":7,"callerName":"Vali"}""")
        assertTrue(!vibrating() && ringing())
    }

    @Test
    fun theAvatarFromAFileIsPostedAgain() {
        val file = java.io.File(host.app.cacheDir, "a.png")
        // A 30×20 PNG in the cache folder is passed as the avatar by its path.
        val bitmap = android.graphics.Bitmap.createBitmap(30, 20, android.graphics.Bitmap.Config.ARGB_8888)
        file.outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        host.step("""app showIncomingCallNotification {"callerId":7,"callerName":"Vali","avatarUrl":"${file.path}"}""")
        // until gives the app real time to load the avatar and post the notification again; the
        // large icon is expected to be 20 wide.
        assertTrue(host.until { posted(IncomingCallManager.NOTIFICATION_ID)!!.getLargeIcon().loadDrawable(host.app)!!.intrinsicWidth == 20 })
        // An avatar that comes after the call ended brings nothing back.
        val release = CountDownLatch(1)
        // The avatar server holds its 404 until release, so the cancel below lands while the
        // download is still pending.
        host.step("""app showIncomingCallNotification {"callerId":8,"callerName":"Olim","avatarUrl":"${host.slowAvatar(release)}"}""")
        host.step("app cancelIncomingCallNotification")
        release.countDown()
        // The failed load is logged under the IncomingCallManager tag, so waiting for that line
        // shows the load has ended.
        assertTrue(host.until { ShadowLog.getLogsForTag("IncomingCallManager").any { it.msg.startsWith("Failed loading avatar") } })
        // Extra time lets any late repost happen before the check that none did.
        host.pass(300)
        assertNull(posted(IncomingCallManager.NOTIFICATION_ID))
    }

    @Test
    fun aLockedScreenOpensTheCallScreenWhoseBackDeclines() {
        // The token is synced first because the decline below is expected to reach the backend
        // with it.
        host.step("""app syncAuthToken {"token":"tok","userId":1}""")
        // lock makes the device non-interactive with the keyguard up, and the call is then
        // expected to open its screen in front.
        host.step("lock")
        host.step("""app showIncomingCallNotification {"callerId":21,"callerName":"Kamola","isVideo":true}""")
        val screen = host.front as IncomingCallActivity
        // The texts are expected in the view tree's order.
        assertEquals(listOf("ACME", "Shaxsiy qoʻngʻiroq", "Kamola", "Kiruvchi video qoʻngʻiroq", "Rad etish", "Javob berish"),
            texts(screen.window.decorView))
        // A volume key press is consumed and silences the alert, while the notification and the
        // screen stay.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
        assertFalse(ringing() || vibrating())
        assertTrue(posted(IncomingCallManager.NOTIFICATION_ID) != null && !screen.isFinishing)
        // back goes to the front activity's onBackPressed.
        host.step("back")
        assertTrue(screen.isFinishing)
        assertEquals("onCallDeclineRequested" to mapOf("callerId" to 21L), host.calls.last())
        // until gives the leave-call request real time to reach the backend, with the synced token
        // as its bearer.
        assertTrue(host.until { host.backend.received.contains("POST /api/v1/dms/21/leave-call (Bearer tok)") })
    }

    @Test
    fun answeringOpensTheAppWhenUnlockedAndTheCallScreenWhenLocked() {
        host.step("""app showIncomingCallNotification {"callerId":8,"callerName":"Olim","isVideo":true}""")
        // Action 1 is Answer; unlocked, answering reaches Dart with isVideo true and brings
        // MainActivity to the front.
        host.step("tap 9002 1")
        assertTrue(host.calls.contains("onCallAnswerRequested" to mapOf("callerId" to 8L, "isVideo" to true)))
        assertEquals(host.main, host.front)
        assertNull(posted(IncomingCallManager.NOTIFICATION_ID))
        // From here the stored language is en, so the click below looks for the text Answer.
        host.step("language en")
        host.step("""app showIncomingCallNotification {"callerId":10,"callerName":"Ali"}""")
        // The tap sends the content intent, and the click then finds Answer among the front
        // activity's views.
        host.step("tap 9002")
        host.step("click Answer")
        assertTrue(host.calls.contains("onCallAnswerRequested" to mapOf("callerId" to 10L, "isVideo" to false)))
        assertEquals(host.main, host.front)
        host.step("lock")
        host.step("""app showIncomingCallNotification {"callerId":9,"callerName":"Aziz"}""")
        host.calls.clear()
        host.step("tap 9002 1")
        val screen = host.front as IncomingCallActivity
        // Locked, answering opens the call screen with the auto-answer extra and does not call
        // Dart yet.
        assertTrue(screen.intent.getBooleanExtra("extra_auto_answer", false))
        assertTrue(host.calls.isEmpty())
        // Unlocking completes the pending answer: Dart gets the call and MainActivity comes to the
        // front.
        host.step("unlock")
        assertTrue(host.calls.contains("onCallAnswerRequested" to mapOf("callerId" to 9L, "isVideo" to false)))
        assertEquals(host.main, host.front)
    }

    @Test
    fun silenceStopsOnlyTheRing() {
        host.step("""app showIncomingCallNotification {"callerId":7,"callerName":"Vali"}""")
        // The silence action is sent straight to CallActionReceiver by its class.
        host.app.sendBroadcast(android.content.Intent(host.app, CallActionReceiver::class.java)
            .setAction(CallActionReceiver.ACTION_SILENCE))
        // settle delivers the broadcast on the main looper before the checks.
        host.settle()
        assertFalse(ringing() || vibrating())
        assertTrue(posted(IncomingCallManager.NOTIFICATION_ID) != null)
    }

    @Test
    fun testBroadcastsPostAMessageACallOrCancelIt() {
        // partner_id "5L" becomes a long extra, by Host.bundle's rule for digit strings ending in
        // L.
        host.step("""broadcast com.rensalor.android.TEST_NOTIFICATION {"title":"T","message":"hello","partner_id":"5L"}""")
        assertEquals("hello", text(posted(50005)))
        // nav_type call posts notification 9002 under the broadcast's title.
        host.step("""broadcast com.rensalor.android.TEST_NOTIFICATION {"title":"C","nav_type":"call"}""")
        assertEquals("C", posted(9002)!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        host.step("""broadcast com.rensalor.android.TEST_NOTIFICATION {"cancel_call":true}""")
        assertNull(posted(9002))
        // Without a title, the call notification is expected to carry the default title shown.
        host.step("""broadcast com.rensalor.android.TEST_NOTIFICATION {"type":"incoming_call","partner_id":"6L"}""")
        assertEquals("Yangi bildirishnoma", posted(9002)!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }
}
