/*
 * Drives MainActivity through Host steps on its app, update and input channels. It checks the
 * permission report and requests, picture-in-picture, the clipboard, file drops, file opening,
 * Play Store updates, and window and device calls. Host logs every system screen the app starts
 * into host.out, so the tests check requests against those lines. pip() reaches MainActivity's
 * private buildPipParams by reflection, so the tests can read the params without entering
 * picture-in-picture.
 */
package com.rensalor.android

import android.app.PictureInPictureParams
import android.content.ClipData
import android.content.ClipboardManager
import android.os.VibratorManager
import android.util.Rational
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Jobs 13-20: permissions, picture-in-picture, clipboard, drops, files, updates, window, texts. */
@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    /**
     * Unlike in CallsTest, no permission is granted at start, so every request here starts denied.
     */
    private val host = Host().start()

    /**
     * The third flag is false in every call made here.
     */
    private fun pip(inCall: Boolean, muted: Boolean, width: Int, height: Int) = ReflectionHelpers.callInstanceMethod<PictureInPictureParams>(
        host.main, "buildPipParams",
        ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, inCall),
        ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, muted),
        ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, false),
        ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, width),
        ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, height))

    @Test
    fun permissionsAreReportedRequestedAndOpened() {
        host.step("app getPermissionsStatus")
        // The report has nine entries, and microphone stays false until RECORD_AUDIO is granted.
        assertEquals(9, (host.answer as Map<*, *>).size)
        assertEquals(false, (host.answer as Map<*, *>)["microphone"])
        host.step("grant android.permission.RECORD_AUDIO")
        host.step("app getPermissionsStatus")
        assertEquals(true, (host.answer as Map<*, *>)["microphone"])
        host.step("app requestNotificationPermission")
        // Host dismisses the permission dialog, so the request answers false until a grant step
        // comes.
        assertEquals(false, host.answer)
        host.step("grant android.permission.POST_NOTIFICATIONS")
        host.step("app hasNotificationPermission")
        assertEquals(true, host.answer)
        host.step("""app requestAppPermission {"permission":"camera"}""")
        host.step("""app requestAppPermission {"permission":"microphone"}""")
        host.step("""app requestAppPermission {"permission":"overlay"}""")
        host.step("""app requestAppPermission {"permission":"bluetooth","isManage":true}""")
        host.step("app openNotificationSettings")
        // Only notifications and camera are expected to reach the permission dialog; the other
        // expected lines are system settings screens, in step order.
        assertEquals(listOf("  permission request [android.permission.POST_NOTIFICATIONS]",
            "  permission request [android.permission.CAMERA]",
            "  activity (system) android.settings.APPLICATION_DETAILS_SETTINGS package:com.rensalor.android",
            "  activity (system) android.settings.action.MANAGE_OVERLAY_PERMISSION package:com.rensalor.android",
            "  activity (system) android.settings.BLUETOOTH_SETTINGS",
            "  activity (system) android.settings.APP_NOTIFICATION_SETTINGS"),
            host.out.filter { it.startsWith("  permission") || it.startsWith("  activity (system)") })
    }

    @Test
    fun pictureInPictureEntersLeavesAndAutoEntersDuringACall() {
        host.step("app isPictureInPictureSupported")
        assertEquals(true, host.answer)
        // Leaving without a call keeps the app out of picture-in-picture.
        host.step("home")
        assertFalse(host.main.isInPictureInPictureMode)
        host.step("resume")
        host.step("""app setCallState {"inCall":true}""")
        // With a call set, leaving through home is expected to enter picture-in-picture on its
        // own.
        host.step("home")
        host.step("app isPictureInPictureActive")
        assertEquals(true, host.answer)
        host.step("resume")
        // Host passes each change of the mode once, so Dart sees entering, then leaving.
        assertEquals(listOf(true, false), host.calls.filter { it.first == "onPictureInPictureModeChanged" }
            .map { (it.second as Map<*, *>)["isInPictureInPictureMode"] })
        // A zero denominator is still expected to succeed.
        host.step("""app enterPictureInPicture {"numerator":400,"denominator":0}""")
        assertEquals(true, host.answer)
    }

    @Test
    fun pipParamsClampTheRatioAndCarryCallActionsOnlyInACall() {
        // A height of 0 is expected to give the ratio 239/1.
        assertEquals(Rational(239, 1), pip(false, false, 400, 0).aspectRatio)
        // Outside a call there are no actions; a muted call is expected to show three, the first
        // offering Unmute.
        assertTrue(pip(false, false, 16, 9).actions.isEmpty())
        val actions = pip(true, true, 16, 9).actions
        assertEquals(listOf("Unmute", "Deafen", "End Call"), actions.map { it.title.toString() })
    }

    @Test
    fun theClipboardCopiesImagesAndFilesAndReadsThemBack() {
        // An empty clipboard reads as null.
        host.step("input readClipboardPayload")
        assertNull(host.answer)
        // Without pngBytes there is nothing to copy, so the answer is false.
        host.step("input copyImageToClipboard {}")
        assertEquals(false, host.answer)
        // Host turns the int list under pngBytes into a byte array, where 137 wraps to a negative
        // byte.
        host.step("""input copyImageToClipboard {"pngBytes":[137,80,78,71]}""")
        assertEquals(true, host.answer)
        host.step("input hasClipboardRichContent")
        assertEquals(true, host.answer)
        host.step("input readClipboardPayload")
        val path = ((host.answer as Map<*, *>)["paths"] as List<*>).single() as String
        // The pasted image is written under a rensalor_paste folder, in a file whose name contains
        // _0_.
        assertTrue(path.contains("/rensalor_paste/") && path.endsWith("_0_" + path.substringAfterLast("_0_")))
        // Bytes are compared unsigned, so 137 survives the round trip.
        assertEquals(listOf(137, 80, 78, 71), java.io.File(path).readBytes().map { it.toInt() and 0xff })
        // A missing path among the files is expected not to fail the copy.
        host.step("""input copyFilesToClipboard {"paths":["$path","/no/such/file"]}""")
        assertEquals(true, host.answer)
        // Plain text replaces the rich clip and is read back as a text payload.
        host.app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("t", "plain"))
        host.step("input hasClipboardRichContent")
        assertEquals(false, host.answer)
        host.step("input readClipboardPayload")
        assertEquals(mapOf("kind" to "text", "text" to "plain"), host.answer)
    }

    @Test
    fun droppedFilesAreCopiedUnderSafeNames() {
        // A drag with no files enters, moves and leaves; Host sends two moves, but one update is
        // expected per drag.
        host.step("drag 50 60")
        // The second drag offers a shared file named a:b*c.txt by content URI and a missing file
        // by file URI.
        host.step("""drag 50 60 a:b*c.txt /no/such/file""")
        val events = host.calls.filter { it.first == "onDropEvent" }.map { it.second as Map<*, *> }
        assertEquals(listOf("enter", "update", "leave", "enter", "update", "drop"), events.map { it["type"] })
        val dropped = (events.last()["paths"] as List<*>).single() as String
        // Only the readable file is expected in the drop, copied under rensalor_drop with : and *
        // turned into _.
        assertTrue(dropped.contains("/rensalor_drop/") && dropped.endsWith("_0_a_b_c.txt"))
        // The copy keeps the text that Host wrote into the shared file.
        assertEquals("shared a:b*c.txt", java.io.File(dropped).readText())
    }

    @Test
    fun openFileViewsItThroughTheProviderOrNamesTheError() {
        // Error codes and results both end up in host.answer.
        host.step("""app openFile {"filePath":""}""")
        assertEquals("INVALID_PATH", host.answer)
        host.step("""app openFile {"filePath":"/no/such.pdf"}""")
        assertEquals("NOT_FOUND", host.answer)
        val file = java.io.File(host.app.filesDir, "doc.pdf").apply { writeText("%PDF") }
        host.step("""app openFile {"filePath":"${file.path}"}""")
        assertEquals("done", host.answer)
        // A found file is opened with a VIEW intent on a content URI from the app's file provider,
        // not on its path.
        assertTrue(host.out.last().endsWith("android.intent.action.VIEW content://com.rensalor.android.rensalor_fileprovider/files/doc.pdf"))
    }

    @Test
    fun playStoreUpdatesRunThroughTheStoreAndTheirResultsReachDart() {
        host.step("update checkPlayStoreUpdate")
        // Before any store step, no Play Store package is installed.
        assertEquals("Play Store not installed", (host.answer as Map<*, *>)["error"])
        host.step("""app startPlayStoreUpdate {"mode":"flexible"}""")
        // The app channel's start is expected to fail its check for the same reason.
        assertEquals("CHECK_FAILED", host.answer)
        // Version 120 goes on offer with only an immediate update allowed.
        host.step("store 120 immediate")
        host.step("update checkPlayStoreUpdate")
        assertEquals(listOf(true, 120, true, false), listOf("hasUpdate", "availableVersionCode", "isImmediateAllowed", "isFlexibleAllowed")
            .map { (host.answer as Map<*, *>)[it] })
        host.step("update completePlayStoreUpdate")
        // Nothing has been downloaded, so completing fails.
        assertEquals("COMPLETE_FAILED", host.answer)
        host.step("""update startPlayStoreUpdate {"mode":"flexible"}""")
        // A flexible request is expected to show the immediate screen, since only immediate
        // updates are allowed.
        assertEquals("  play store: immediate update", host.out.last())
        // Rejecting the screen sends a canceled result to Dart.
        host.step("store reject")
        // The new offer, 121, allows flexible updates: accepting gives ok, and the download brings
        // onPlayStoreUpdateDownloaded.
        host.step("store 121 flexible")
        host.step("""update startPlayStoreUpdate {"mode":"flexible"}""")
        host.step("store accept")
        host.step("store downloaded")
        assertEquals("onPlayStoreUpdateDownloaded", host.calls.last().first)
        host.step("update completePlayStoreUpdate")
        assertEquals(true, host.answer)
        // Any other result code for the update request is reported as failed, together with that
        // code.
        shadowOf(host.main).internalCallDispatchActivityResult(null, MainActivity.REQUEST_CODE_PLAY_UPDATE, 1, null)
        assertEquals(listOf(mapOf("status" to "canceled"), mapOf("status" to "ok"), mapOf("status" to "failed", "resultCode" to 1)),
            host.calls.filter { it.first == "onPlayStoreUpdateResult" }.map { it.second })
    }

    @Test
    fun theWindowAndDeviceCallsWork() {
        host.step("""app setKeepScreenOn {"enable":true}""")
        host.step("app isKeepScreenOn")
        assertEquals(true, host.answer)
        // Resetting the lock screen state also turns keep-screen-on off.
        host.step("app resetLockScreenState")
        host.step("app isKeepScreenOn")
        assertEquals(false, host.answer)
        host.step("app getDeviceType")
        assertEquals("phone", host.answer)
        // sw600dp counts as a tablet, and so does a large screen below 600dp.
        RuntimeEnvironment.setQualifiers("sw600dp")
        host.step("app getDeviceType")
        assertEquals("tablet", host.answer)
        RuntimeEnvironment.setQualifiers("sw400dp-large")
        host.step("app getDeviceType")
        assertEquals("tablet", host.answer)
        // The ringtone test sound is also expected to vibrate for 200 ms.
        host.step("""app playTestSound {"type":"ringtone"}""")
        assertEquals(200L, shadowOf(host.app.getSystemService(VibratorManager::class.java)!!.defaultVibrator).milliseconds)
        host.step("app sendToBackground")
        assertEquals(true, host.answer)
    }
}
