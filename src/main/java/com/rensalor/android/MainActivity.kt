/*
 * Hosts the Flutter UI in one Android activity and bridges it to the platform over three method
 * channels: an app channel for services, notifications, permissions, picture-in-picture and
 * sounds, an update channel for in-app Play Store updates, and an input channel for clipboard and
 * drag-and-drop. Taps on notifications and call screens arrive as intents, which are turned into
 * payload maps. Each map is pushed to Flutter at once and also parked in a field that Flutter
 * later reads and clears, so a tap is kept when no channel is listening yet. Lifecycle callbacks
 * keep foreground, call, mute and deafen state in fields that feed BackgroundKeepAliveService and
 * the picture-in-picture parameters. The channels live in companion fields that
 * configureFlutterEngine sets and onDestroy clears, so most sends go through them with a null
 * check.
 */
package com.rensalor.android

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.Icon
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.ResultReceiver
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.util.Log
import android.util.Rational
import android.view.DragEvent
import android.view.WindowManager
import android.webkit.MimeTypeMap

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern

/**
 * Owns all per-activity bridge state in private fields; only the three channel references live in
 * the companion and outlast an instance.
 */
class MainActivity : FlutterActivity() {

    /**
     * Starts true and is flipped by onResume, onPause and onDestroy; every setAppState and start
     * call to BackgroundKeepAliveService passes it, so the service learns whether the UI is
     * visible.
     */
    private var isCurrentForeground: Boolean = true

    /**
     * Set true by startVoiceService, false by stopVoiceService and to the argument by
     * setCallState. It gates automatic picture-in-picture in onUserLeaveHint, decides whether
     * enterPictureInPicture adds call actions, and keeps the keep-alive service running past
     * onDestroy.
     */
    private var isCurrentInCall: Boolean = false
    /**
     * Written only by updateNativePipParams; these two states pick the icons and labels of the
     * picture-in-picture actions whenever Flutter omits them and when the window is entered
     * automatically.
     */
    private var isCurrentMuted: Boolean = false
    private var isCurrentDeafened: Boolean = false

    /**
     * Stays null until onCreate creates it, and stays null for good if the factory throws; the
     * update methods then report "not initialized" or answer false.
     */
    private var appUpdateManager: AppUpdateManager? = null

    /**
     * Kept so that onDestroy can unregister the same listener instance that onCreate registered.
     */
    private var installStateUpdatedListener: InstallStateUpdatedListener? = null

    /**
     * Overwritten with each successful checkPlayStoreUpdate result.
     */
    private var cachedAppUpdateInfo: AppUpdateInfo? = null

    // Call payload from an answered incoming-call notification.
    // Flutter reads it once via getInitialCallPayload.
    private var pendingCallPayload: Map<String, Any>? = null

    /**
     * Written by handleNotificationIntent and by the open-chat branch of handleCallIntent.
     * getInitialNotificationPayload hands it out and resets it to null, so that method delivers
     * each payload at most once, and a newer tap replaces one that was never read.
     */
    private var pendingNotificationPayload: Map<String, Any>? = null

    /**
     * Holds the ringtone from the last playSystemSound call so the next call can stop it before
     * starting another, which keeps test sounds from overlapping.
     */
    private var testRingtonePlayer: Ringtone? = null

    /**
     * Returns null below Android 8.0, on devices without the picture-in-picture feature, and
     * whenever building throws, so callers treat a failure the same as lack of support. The width
     * and height default to a 16:9 window, and call controls are attached only when isInCall is
     * true.
     */
    private fun buildPipParams(
        isInCall: Boolean,
        isMuted: Boolean,
        isDeafened: Boolean,
        width: Int = 16,
        height: Int = 9
    ): PictureInPictureParams? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return null
        return try {
            val builder = PictureInPictureParams.Builder()
            // Clamp both sides of the aspect ratio to 1..239
            val cw = width.coerceIn(1, 239)
            val ch = height.coerceIn(1, 239)
            builder.setAspectRatio(Rational(cw, ch))

            // From Android 12 the system itself can enter picture-in-picture when the user leaves
            // during a call; on older versions onUserLeaveHint does this by hand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setAutoEnterEnabled(isInCall)
                builder.setSeamlessResizeEnabled(false)
            }

            // With no call the builder gets no actions, so the window shows no call controls.
            if (isInCall) {
                val actions = ArrayList<RemoteAction>()

                // 1. Mute/Unmute
                run {
                    // A tap starts VoiceService with this action string and no extras.
                    val muteIntent = Intent(this, VoiceService::class.java).apply {
                        action = "com.rensalor.android.action.TOGGLE_MUTE"
                    }
                    // Request codes 201, 202 and 203 differ per action, and so do the action
                    // strings, so the three PendingIntents never replace each other.
                    // FLAG_UPDATE_CURRENT reuses a matching one, and FLAG_IMMUTABLE sets the
                    // mutability flag that Android 12 and later require.
                    val mutePi = PendingIntent.getService(
                        this, 201, muteIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    // The icon shows the current state and the label names what a tap will do:
                    // when muted, the mic-off icon appears with the label "Unmute".
                    val muteIcon = Icon.createWithResource(
                        this,
                        if (isMuted) R.drawable.ic_action_mic_off else R.drawable.ic_action_mic_on
                    )
                    val label = if (isMuted) "Unmute" else "Mute"
                    actions.add(
                        RemoteAction(muteIcon, label, label, mutePi)
                    )
                }

                // 2. Deafen/Undeafen
                run {
                    val deafenIntent = Intent(this, VoiceService::class.java).apply {
                        action = "com.rensalor.android.action.TOGGLE_DEAFEN"
                    }
                    val deafenPi = PendingIntent.getService(
                        this, 202, deafenIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    // The same rule applies here: when deafened, the deafen-on icon appears with
                    // the label "Undeafen".
                    val deafenIcon = Icon.createWithResource(
                        this,
                        if (isDeafened) R.drawable.ic_action_deafen_on else R.drawable.ic_action_deafen_off
                    )
                    val label = if (isDeafened) "Undeafen" else "Deafen"
                    actions.add(
                        RemoteAction(deafenIcon, label, label, deafenPi)
                    )
                }

                // 3. Disconnect / End Call
                run {
                    val disconnectIntent = Intent(this, VoiceService::class.java).apply {
                        action = "com.rensalor.android.action.DISCONNECT_VOICE"
                    }
                    val disconnectPi = PendingIntent.getService(
                        this, 203, disconnectIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    // The end-call action does not depend on state; its label serves as both the
                    // title and the content description.
                    val disconnectIcon = Icon.createWithResource(this, R.drawable.ic_action_call_end)
                    actions.add(
                        RemoteAction(disconnectIcon, "End Call", "End Call", disconnectPi)
                    )
                }

                builder.setActions(actions)
            }
            // Any exception while building is logged and turns into null, the same value as on an
            // unsupported device.
            builder.build()
        } catch (e: Exception) {
            Log.w(TAG, "Failed buildPipParams: $e")
            null
        }
    }

    /**
     * Resolves a URI to a readable local path and returns its absolute path, or null on any
     * failure. It does blocking I/O, so both callers run it on a worker thread.
     */
    private fun copyContentUriToCache(uri: Uri, cacheDirName: String, index: Int): String? {
        try {
            // A file URI that points at an existing regular file is returned as is, with no copy,
            // so the path may lie outside the cache directory.
            if (uri.scheme == "file" && !uri.path.isNullOrEmpty()) {
                val file = File(uri.path!!)
                if (file.exists() && file.isFile) return file.absolutePath
            }

            // The caller picks the subfolder, so pasted and dropped copies land in separate
            // folders under the cache.
            val targetDir = File(cacheDir, cacheDirName)
            if (!targetDir.exists()) targetDir.mkdirs()

            var fileName: String? = null
            // The display name comes from the provider. If the cursor is empty or lacks the
            // column, fileName stays null and a generic name is used instead.
            contentResolver.query(uri, arrayOf(android.provider.MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(android.provider.MediaStore.MediaColumns.DISPLAY_NAME)
                    if (nameIndex >= 0) {
                        fileName = cursor.getString(nameIndex)
                    }
                }
            }

            val mime = contentResolver.getType(uri)
            val ext = mime?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
            // The fallback name is one-based, so index 0 gives "attachment_1".
            var safeName = fileName ?: "attachment_${index + 1}"
            // Replaces each of the characters \ / : * ? " < > | with an underscore; for example,
            // "a/b:c.txt" becomes "a_b_c.txt".
            safeName = Pattern.compile("[\\\\/:*?\"<>|]").matcher(safeName).replaceAll("_")
            // An extension from the MIME type is added only when the name has no dot. "photo" with
            // image/png becomes "photo.png", while "photo.jpeg" stays as it is whatever the MIME
            // type says.
            if (!safeName.contains('.') && ext != null && ext.isNotEmpty()) safeName = "$safeName.$ext"

            // The millisecond prefix and the index keep several files with the same name from one
            // paste or drop apart, giving for example "<millis>_2_photo.png".
            val outputFile = File(targetDir, "${System.currentTimeMillis()}_${index}_$safeName")

            // A provider that returns no stream yields null, even though the target folder has
            // already been created.
            val inputStream = contentResolver.openInputStream(uri) ?: return null
            inputStream.use { input ->
                FileOutputStream(outputFile).use { output ->
                    input.copyTo(output, 8 * 1024)
                }
            }

            // A copy that ends up with zero bytes counts as a failure and yields null.
            return if (outputFile.exists() && outputFile.length() > 0L) outputFile.absolutePath else null
        } catch (e: Exception) {
            Log.w(TAG, "Failed to read URI $uri: ${e.message}")
            return null
        }
    }

    /**
     * Does nothing below Android 8.0, which has no channels, and otherwise creates the message
     * channel on a new thread so startup is not held up. The channel id must match the one that
     * showSystemNotification passes to its builder. Android fixes a channel's sound, vibration and
     * lights when the channel is first created; later calls with the same id change little beyond
     * its name and description, so changing those settings needs a new id.
     */
    private fun createMessageNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        Thread {
            try {
                val manager =
                    getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                val attributes = AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()

                val channel = NotificationChannel(
                    "rensalor_messages_v1",
                    NativeStrings.text(this, R.string.native_messages),
                    NotificationManager.IMPORTANCE_HIGH,
                )
                channel.description = NativeStrings.text(this, R.string.native_messages_description)
                channel.setShowBadge(true)
                // Private visibility makes the lock screen hide the content of these notifications
                // on a secured device.
                channel.lockscreenVisibility =
                    Notification.VISIBILITY_PRIVATE
                channel.enableLights(true)
                channel.lightColor = 0xFF5865F2.toInt()
                channel.enableVibration(true)
                channel.setSound(soundUri, attributes)

                manager.createNotificationChannel(channel)
                Log.d(TAG, "Initialized rensalor_messages_v1 notification channel")
            } catch (e: Exception) {
                Log.w(
                    TAG,
                    "Failed creating message notification channel: ${e.message}",
                )
            }
        }.start()
    }

    //  Persistent call state

    private fun handleCallIntent(intent: Intent?) {
        // Handles the answer and open-chat actions from the incoming-call notification and ignores
        // any other action. A null intent, or one without a positive caller id, changes nothing.
        intent ?: return

        // Extract caller_id: try Long first, then Int, accept both
        val callerId = run {
            // getLongExtra returns its default when the key holds an Int, so -1 leads to a second
            // read as Int. For example, an Int 42 gives -1 from the first read, then 42, then 42L;
            // an absent key gives -1 twice.
            val lo = intent.getLongExtra("extra_caller_id", -1L)
            if (lo != -1L) lo else intent.getIntExtra("extra_caller_id", -1).toLong()
        }
        // Zero or negative ids are rejected before the action is even looked at.
        if (callerId <= 0L) return

        when (intent.action) {
            "com.rensalor.android.action.ANSWER_CALL" -> {
                // The ringing notification is dismissed before Flutter is told, so it does not
                // keep ringing over the answered call.
                IncomingCallManager.cancel(this)
                val isVideo = intent.getBooleanExtra("extra_is_video", false)
                val payload = mapOf(
                    "callerId" to callerId,
                    "isVideo" to isVideo,
                )
                // The payload is stored before the send, so when methodChannel is still null
                // Flutter can fetch it through getInitialCallPayload; when the channel exists,
                // Flutter can receive it both ways.
                pendingCallPayload = payload
                methodChannel?.invokeMethod("onCallAnswerRequested", payload)
                // This runs from configureFlutterEngine, onCreate and onNewIntent, often on the
                // same intent object. Clearing the action makes a second pass take neither branch,
                // so the answer is sent to Flutter once per intent. Removing the caller id keeps
                // handleNotificationIntent from reading it as a DM partner.
                intent.action = null
                intent.removeExtra("extra_caller_id")
            }
            "com.rensalor.android.action.OPEN_CHAT" -> {
                // The caller id stays in the extras here. handleNotificationIntent, which runs
                // right after, reads it as partnerId and, when no other extras are present,
                // resolves to the type "dm". It then replaces this payload with {"type": "dm",
                // "partner_id": id} and also sends onNotificationPayloadTapped.
                IncomingCallManager.cancel(this)
                pendingNotificationPayload = mapOf(
                    "type" to "dm",
                    "partner_id" to callerId,
                )
                // Open-chat only sends the caller id; the chat target itself travels in the
                // pending payload.
                methodChannel?.invokeMethod("onCallOpenChatRequested", mapOf("callerId" to callerId))
                intent.action = null
            }
        }
    }

    /**
     * Turns extras from a tapped notification, in any of several spellings, into one payload that
     * has a "type" key plus only the positive ids found. It then stores the payload for
     * getInitialNotificationPayload and pushes it to Flutter.
     */
    private fun handleNotificationIntent(intent: Intent?) {
        intent ?: return
        // Answer intents belong to handleCallIntent. Once that method has cleared the action, this
        // check no longer matches.
        when (intent.action) {
            "com.rensalor.android.action.ANSWER_CALL" -> return
        }

        // ── Extract all notification payload fields ────────────────────────
        // IDs may arrive as long, int or string extras, in snake_case or camelCase
        val partnerId = extractLongExtra(intent, EXTRA_PARTNER_ID, "partner_id", "partnerId", "sender_id", "senderId", "user_id", "userId", "extra_caller_id", "caller_id")
        // Each lookup tries its keys in order and takes the first positive value; the EXTRA_*
        // constant comes first, so extras written by showSystemNotification match on the first
        // key. A partner can also come from sender, user or caller keys.
        val channelId = extractLongExtra(intent, EXTRA_CHANNEL_ID, "channel_id", "channelId")
        val academyId = extractLongExtra(intent, EXTRA_ACADEMY_ID, "academy_id", "academyId")
        val messageId = extractLongExtra(intent, EXTRA_MESSAGE_ID, "message_id", "messageId", "dm_id", "dmId")
        val postId    = extractLongExtra(intent, EXTRA_POST_ID, "post_id", "postId")
        val replyId   = extractLongExtra(intent, EXTRA_REPLY_ID, "reply_id", "replyId")
        val eventId   = extractLongExtra(intent, EXTRA_EVENT_ID, "event_id", "eventId", "lesson_id", "lessonId")
        val assignmentId = extractLongExtra(intent, EXTRA_ASSIGNMENT_ID, "assignment_id", "assignmentId")
        val submissionId = extractLongExtra(intent, EXTRA_SUBMISSION_ID, "submission_id", "submissionId", "review_submission_id", "reviewSubmissionId")
        val groupId   = extractLongExtra(intent, EXTRA_GROUP_ID, "group_id", "groupId")
        val actionUrl = extractStringExtra(intent, EXTRA_ACTION_URL, "action_url", "actionUrl")
        // The generic keys "type" and "event" also count as a nav type, so any such string extra
        // makes the intent look like a notification tap.
        val navType   = extractStringExtra(intent, EXTRA_NAV_TYPE, "nav_type", "type", "event")

        // An intent counts as a tap when its action marks one or when it carries a main id, a URL
        // or a nav type. A plain launcher start with no extras is false here, so nothing is sent.
        val isFromPush = intent.action == ACTION_NAVIGATE_NOTIFICATION ||
                intent.action == "com.rensalor.android.action.OPEN_CHAT" ||
                partnerId > 0L ||
                channelId > 0L ||
                postId > 0L ||
                eventId > 0L ||
                assignmentId > 0L ||
                !actionUrl.isNullOrEmpty() ||
                navType != null

        // A concrete target is also required. A bare nav type is not enough unless it is
        // system_notification or event_reminder, so nav_type "dm" on its own passes isFromPush and
        // stops here. An academy id counts only here, so an academy-only intent passes only when
        // the action is ACTION_NAVIGATE_NOTIFICATION.
        val hasClassEvent = partnerId > 0L ||
                channelId > 0L ||
                academyId > 0L ||
                postId > 0L ||
                eventId > 0L ||
                assignmentId > 0L ||
                !actionUrl.isNullOrEmpty() ||
                navType == "system_notification" ||
                navType == "event_reminder"

        if (!isFromPush || !hasClassEvent) return

        // ── Resolve the notification type ──────────────────────────────────
        // Unknown or missing nav types fall back to the extracted IDs
        val navKey = navType?.lowercase().orEmpty()
        // Known aliases fold into one type, and the assignment family keeps its own name.
        // Channel-like types need a channel: "mention" with channelId 7 stays "mention", while
        // without a channel it becomes "dm".
        val resolvedType: String = when (navKey) {
            "direct_message", "dm", "dm_create", "dm_message"          -> "dm"
            "event", "event_reminder"                                   -> "event_reminder"
            "voice", "vc"                                               -> "voice"
            "stage"                                                     -> "stage"
            "system_notification"                                       -> "system_notification"
            "assignment", "submission", "teaching", "gradebook",
            "homework", "feedback", "grade"                             -> navKey
            "channel", "channel_message", "mention", "reply",
            "forum_post", "forum_reply", "forum_solution"               ->
                if (channelId > 0L) navKey else "dm"
            else -> when {
                // The order sets priority: assignment beats URL, which beats event. For example,
                // with no nav type, academy 3 and no channel or partner, the type is "teaching";
                // with partner 9 and academy 3 the dm test fails and the result is "channel".
                assignmentId > 0L     -> "assignment"
                !actionUrl.isNullOrEmpty() -> "system_notification"
                eventId > 0L      -> "event_reminder"
                academyId > 0L && channelId <= 0L && partnerId <= 0L -> "teaching"
                partnerId > 0L && academyId <= 0L -> "dm"
                else              -> "channel"
            }
        }

        // Keys are always snake_case whatever spelling came in, and ids of zero or less are left
        // out. A partner id is kept only for the type "dm".
        val payload: MutableMap<String, Any> = mutableMapOf(
            "type" to resolvedType,
        )
        // Critical extras for DM
        if (partnerId > 0L && resolvedType == "dm") payload["partner_id"] = partnerId
        // Critical extras for channel/group
        if (academyId > 0L) payload["academy_id"] = academyId
        if (channelId > 0L) payload["channel_id"] = channelId
        // Context extras
        if (messageId > 0L) payload["message_id"] = messageId
        if (postId > 0L)    payload["post_id"] = postId
        if (replyId > 0L)   payload["reply_id"] = replyId
        // The event id is sent under both keys, so readers of either name get it.
        if (eventId > 0L) {
            payload["event_id"] = eventId
            payload["lesson_id"] = eventId
        }
        if (assignmentId > 0L) payload["assignment_id"] = assignmentId
        if (submissionId > 0L) payload["submission_id"] = submissionId
        if (groupId > 0L)   payload["group_id"] = groupId
        if (!actionUrl.isNullOrEmpty()) payload["action_url"] = actionUrl

        Log.d(TAG, "handleNotificationIntent resolved payload: $payload")
        // This overwrites any payload that has not been read yet.
        pendingNotificationPayload = payload

        // Deliver immediately if the engine is ready; otherwise Flutter
        // fetches the payload later via getInitialNotificationPayload.
        methodChannel?.invokeMethod("onNotificationPayloadTapped", payload)

        // Clearing the action removes only one of the isFromPush triggers. An intent that still
        // carries a positive partner, channel, post, event or assignment id, a URL or a nav type
        // passes again on a later call with the same object, for example from onCreate after
        // configureFlutterEngine.
        if (intent.action == ACTION_NAVIGATE_NOTIFICATION) {
            intent.action = null
        }
    }

    /**
     * Returns the first positive value among the keys, reading each as Long, then Int, then a
     * numeric String, and returns 0 when none is found, so callers test for a value above zero.
     * For example, a String "1234" fails the Long and Int reads, since a type mismatch returns the
     * default, and parses to 1234; "abc" or "-5" is skipped.
     */
    private fun extractLongExtra(intent: Intent, vararg keys: String): Long {
        for (key in keys) {
            val longVal = intent.getLongExtra(key, -1L)
            if (longVal > 0L) return longVal
            val intVal = intent.getIntExtra(key, -1)
            if (intVal > 0) return intVal.toLong()
            intent.getStringExtra(key)?.toLongOrNull()?.let {
                if (it > 0L) return it
            }
        }
        return 0L
    }

    /**
     * Returns the first non-empty String among the keys, or null. getStringExtra gives null for
     * values of other types, so those keys are passed over.
     */
    private fun extractStringExtra(intent: Intent, vararg keys: String): String? {
        for (key in keys) {
            val s = intent.getStringExtra(key)
            if (!s.isNullOrEmpty()) return s
        }
        return null
    }

    //  Input method channel handler (clipboard)

    private fun handleInputMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Serves the input channel. The clipboard may be null, which each branch handles, and each
        // branch answers the result once; the paste branch may answer later, from the UI thread
        // after a worker finishes.
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager
        when (call.method) {
            "copyImageToClipboard" -> {
                if (clipboard == null) {
                    result.success(false)
                    return
                }
                // An existing file path is preferred, and the raw PNG bytes are used only when the
                // path is missing, empty or not a regular file.
                val pngBytes = call.argument<ByteArray>("pngBytes")
                val filePath = call.argument<String>("filePath")
                try {
                    var file: File? = filePath
                        ?.takeIf { it.isNotEmpty() }
                        ?.let { File(it) }
                        ?.takeIf { it.exists() && it.isFile }
                    if (file == null && pngBytes != null && pngBytes.isNotEmpty()) {
                        val clipDir = File(cacheDir, "rensalor_clip")
                        if (!clipDir.exists()) clipDir.mkdirs()
                        // A timestamped name means each copy adds a new file to the clip folder
                        // instead of overwriting the last one.
                        file = File(clipDir, "copied_image_${System.currentTimeMillis()}.png")
                        FileOutputStream(file).use { it.write(pngBytes) }
                    }
                    if (file != null) {
                        // The same provider authority is used in copyFilesToClipboard and
                        // openFile. getUriForFile throws for a file outside the provider's
                        // configured paths, which the catch turns into false.
                        val uri = FileProvider.getUriForFile(this, "$packageName.rensalor_fileprovider", file)
                        // newUri reads the MIME type through the content resolver for the clip
                        // description, and the file name becomes the clip label.
                        clipboard.setPrimaryClip(ClipData.newUri(contentResolver, file.name, uri))
                        result.success(true)
                    } else {
                        result.success(false)
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "copyImageToClipboard failed: ${e.message}")
                    result.success(false)
                }
            }
            "readClipboardPayload" -> {
                // Answers null, {"kind": "files", "paths": [...]} or {"kind": "text", "text":
                // ...}.
                val clip = clipboard?.primaryClip
                if (clip == null || clip.itemCount == 0) {
                    result.success(null)
                    return
                }
                val uris = ArrayList<Uri>()
                var text: String? = null
                // URIs from every item are collected but only the first text is kept; an item that
                // has a URI counts as a file even if it also has text.
                for (i in 0 until clip.itemCount) {
                    val item = clip.getItemAt(i)
                    if (item.uri != null) {
                        uris.add(item.uri)
                    } else if (text == null && item.text != null) {
                        text = item.text.toString()
                    }
                }
                // Files win over text. If every copy fails, the text is returned if there is any,
                // else null. For example, an unreadable image URI next to a text item gives the
                // text result.
                if (uris.isNotEmpty()) {
                    // Copy content URIs off the main thread, then answer on it
                    Thread {
                        val paths = ArrayList<String>()
                        uris.forEachIndexed { index, uri ->
                            copyContentUriToCache(uri, "rensalor_paste", index)?.let { paths.add(it) }
                        }
                        // Platform channel results are sent back on the main thread, so the worker
                        // hands over before answering.
                        runOnUiThread {
                            if (paths.isNotEmpty()) {
                                result.success(mapOf("kind" to "files", "paths" to paths))
                            } else if (text != null) {
                                result.success(mapOf("kind" to "text", "text" to text))
                            } else {
                                result.success(null)
                            }
                        }
                    }.start()
                    return
                }
                if (text != null) {
                    result.success(mapOf("kind" to "text", "text" to text))
                    return
                }
                result.success(null)
            }
            "copyFilesToClipboard" -> {
                // Paths that do not exist or are not regular files are skipped. The first valid
                // file creates the clip and gives it its label, and later ones are added as extra
                // items. For example, [missing.png, b.png, c.pdf] gives a clip labelled "b.png"
                // with two items.
                val paths = call.argument<List<String>>("paths")
                if (clipboard == null || paths == null || paths.isEmpty()) {
                    result.success(false)
                    return
                }
                try {
                    val authority = "$packageName.rensalor_fileprovider"
                    var clipData: ClipData? = null
                    for (path in paths) {
                        val file = File(path)
                        if (file.exists() && file.isFile) {
                            val uri = FileProvider.getUriForFile(this, authority, file)
                            if (clipData == null) {
                                clipData = ClipData.newUri(contentResolver, file.name, uri)
                            } else {
                                clipData.addItem(ClipData.Item(uri))
                            }
                        }
                    }
                    if (clipData != null) {
                        clipboard.setPrimaryClip(clipData)
                        result.success(true)
                    } else {
                        result.success(false)
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "copyFilesToClipboard failed: ${e.message}")
                    result.success(false)
                }
            }
            "hasClipboardRichContent" -> {
                // True only when at least one clip item carries a URI; text-only, empty or absent
                // clipboards give false, and the scan stops at the first URI.
                val clip = clipboard?.primaryClip
                var hasUri = false
                if (clip != null) {
                    for (i in 0 until clip.itemCount) {
                        if (clip.getItemAt(i).uri != null) {
                            hasUri = true
                            break
                        }
                    }
                }
                result.success(hasUri)
            }
            else -> result.notImplemented()
        }
    }

    //  Android drag-and-drop bridge

    private fun installAndroidDragDropListener() {
        // Bridges system drag events on the root view to onDropEvent messages with the types
        // enter, update, drop and leave. It does nothing when there is no window. isDragging and
        // lastUpdateAt are captured by the listener, so they keep their values across all events
        // of every drag.
        val decorView = window?.decorView ?: return
        var isDragging = false
        var lastUpdateAt = 0L
        decorView.setOnDragListener { _, event ->
            val density = resources.displayMetrics.density.takeIf { it > 0f } ?: 1f
            val x = (event.x / density).toDouble()
            val y = (event.y / density).toDouble()
            when (event.action) {
                // Returning true here is what makes Android keep sending this drag's later events
                // to the view.
                DragEvent.ACTION_DRAG_STARTED -> true
                DragEvent.ACTION_DRAG_LOCATION -> {
                    // Throttle position updates to one per 30 ms
                    val now = System.currentTimeMillis()
                    // Updates go out only between an enter and its leave or drop, and at most once
                    // per 30 ms. For example, after an enter at t=1000, a move at 1020 is dropped
                    // and a move at 1031 is sent and becomes the new mark.
                    if (isDragging && now - lastUpdateAt >= 30L) {
                        lastUpdateAt = now
                        inputMethodChannel?.invokeMethod(
                            "onDropEvent",
                            mapOf("type" to "update", "x" to x, "y" to y)
                        )
                    }
                    true
                }
                DragEvent.ACTION_DROP -> {
                    // The flag is cleared first so that the end event that follows a drop sends no
                    // second leave.
                    isDragging = false
                    val clipData = event.clipData
                    if (clipData == null || clipData.itemCount == 0) {
                        inputMethodChannel?.invokeMethod("onDropEvent", mapOf("type" to "leave"))
                        false
                    } else {
                        // Reading URIs from another app needs these drop permissions. The call may
                        // return null; when it does not, the permissions are released right away
                        // when there is nothing to copy, or after copying.
                        val permissions = requestDragAndDropPermissions(event)
                        val uris = ArrayList<Uri>()
                        for (i in 0 until clipData.itemCount) {
                            clipData.getItemAt(i).uri?.let { uris.add(it) }
                        }
                        if (uris.isEmpty()) {
                            permissions?.release()
                            inputMethodChannel?.invokeMethod("onDropEvent", mapOf("type" to "leave"))
                            false
                        } else {
                            // Streams are copied off the main thread. The finally block makes sure
                            // the permissions are released and Flutter gets a drop or leave even
                            // if copying throws.
                            Thread {
                                val paths = ArrayList<String>()
                                try {
                                    uris.forEachIndexed { index, uri ->
                                        copyContentUriToCache(uri, "rensalor_drop", index)?.let { paths.add(it) }
                                    }
                                } finally {
                                    runOnUiThread {
                                        if (permissions != null) {
                                            try {
                                                permissions.release()
                                            } catch (_: Exception) {}
                                        }
                                        if (paths.isEmpty()) {
                                            inputMethodChannel?.invokeMethod("onDropEvent", mapOf("type" to "leave"))
                                        } else {
                                            inputMethodChannel?.invokeMethod(
                                                "onDropEvent",
                                                mapOf("type" to "drop", "x" to x, "y" to y, "paths" to paths)
                                            )
                                        }
                                    }
                                }
                            }.start()
                            // The drop is reported as accepted before the copy finishes; Flutter
                            // learns the real outcome from the later message.
                            true
                        }
                    }
                }
                // A leave is sent only if an enter is still open, so Flutter sees at most one
                // leave per enter.
                DragEvent.ACTION_DRAG_ENDED, DragEvent.ACTION_DRAG_EXITED -> {
                    if (isDragging) {
                        isDragging = false
                        inputMethodChannel?.invokeMethod("onDropEvent", mapOf("type" to "leave"))
                    }
                    true
                }
                DragEvent.ACTION_DRAG_ENTERED -> {
                    // Setting the time mark here means the first update arrives at least 30 ms
                    // after the enter.
                    isDragging = true
                    lastUpdateAt = System.currentTimeMillis()
                    inputMethodChannel?.invokeMethod(
                        "onDropEvent",
                        mapOf("type" to "enter", "x" to x, "y" to y)
                    )
                    true
                }
                else -> false
            }
        }
    }

    //  Play Store updates

    private fun handlePlayStoreUpdateMethod(call: MethodCall, result: MethodChannel.Result) {
        // Reached from both the update channel and the app channel. Each branch answers once, the
        // asynchronous ones inside Task success or failure listeners.
        when (call.method) {
            "checkPlayStoreUpdate" -> {
                val manager = appUpdateManager
                // Even without a manager, the reply still reports whether the installer was the
                // Play Store.
                if (manager == null) {
                    result.success(
                        mapOf(
                            "isPlayStoreAvailable" to false,
                            "isInstalledFromPlayStore" to (getInstallerSource() == "com.android.vending"),
                            "hasUpdate" to false,
                            "error" to "AppUpdateManager not initialized",
                        )
                    )
                    return
                }
                // A Play Store that is missing or disabled is reported as unavailable before any
                // query is made.
                if (!isPlayStoreInstalled()) {
                    result.success(
                        mapOf(
                            "isPlayStoreAvailable" to false,
                            "isInstalledFromPlayStore" to false,
                            "hasUpdate" to false,
                            "error" to "Play Store not installed",
                        )
                    )
                    return
                }
                manager.appUpdateInfo.addOnSuccessListener { info ->
                    cachedAppUpdateInfo = info
                    val availability = info.updateAvailability()
                    // A developer-triggered update already in progress also counts as available,
                    // so Flutter can offer to resume it.
                    val hasUpdate = availability == UpdateAvailability.UPDATE_AVAILABLE ||
                            availability == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
                    // From Android 9 the long version code is narrowed to Int, and older versions
                    // use the deprecated int field; any failure reports 0.
                    val clientVersionCode = try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            packageManager.getPackageInfo(packageName, 0).longVersionCode.toInt()
                        } else {
                            @Suppress("DEPRECATION")
                            packageManager.getPackageInfo(packageName, 0).versionCode
                        }
                    } catch (_: Exception) {
                        0
                    }
                    result.success(
                        mapOf(
                            "isPlayStoreAvailable" to true,
                            "isInstalledFromPlayStore" to (getInstallerSource() == "com.android.vending"),
                            "hasUpdate" to hasUpdate,
                            "availableVersionCode" to info.availableVersionCode(),
                            "clientVersionCode" to clientVersionCode,
                            "isImmediateAllowed" to info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE),
                            "isFlexibleAllowed" to info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE),
                            "isUpdateInProgress" to (availability == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS),
                        )
                    )
                }.addOnFailureListener { e ->
                    result.success(
                        mapOf(
                            "isPlayStoreAvailable" to false,
                            "isInstalledFromPlayStore" to (getInstallerSource() == "com.android.vending"),
                            "hasUpdate" to false,
                            "error" to (e.message ?: "Play Store query failed"),
                        )
                    )
                }
            }
            "startPlayStoreUpdate" -> {
                val manager = appUpdateManager
                if (manager == null) {
                    result.error("NOT_INITIALIZED", "AppUpdateManager not initialized", null)
                    return
                }
                // Any value other than "flexible", including a missing one, means an immediate
                // update.
                val mode = call.argument<String>("mode") ?: "immediate"
                manager.appUpdateInfo.addOnSuccessListener { info ->
                    // Use the requested flow, or the other one if it is not allowed
                    var updateType = if (mode == "flexible") AppUpdateType.FLEXIBLE else AppUpdateType.IMMEDIATE
                    // The flow not requested is the fallback: asking for "flexible" when only
                    // IMMEDIATE is allowed runs IMMEDIATE, and when neither is allowed the answer
                    // is false.
                    val fallbackType =
                        if (updateType == AppUpdateType.IMMEDIATE) AppUpdateType.FLEXIBLE else AppUpdateType.IMMEDIATE
                    if (!info.isUpdateTypeAllowed(updateType)) {
                        if (!info.isUpdateTypeAllowed(fallbackType)) {
                            result.success(false)
                            return@addOnSuccessListener
                        }
                        updateType = fallbackType
                    }
                    try {
                        val options = AppUpdateOptions.newBuilder(updateType)
                            .setAllowAssetPackDeletion(false)
                            .build()
                        // The boolean says only whether a flow started. The outcome arrives later
                        // in onActivityResult under REQUEST_CODE_PLAY_UPDATE and goes to Flutter
                        // as onPlayStoreUpdateResult.
                        result.success(
                            manager.startUpdateFlowForResult(info, this@MainActivity, options, REQUEST_CODE_PLAY_UPDATE)
                        )
                    } catch (e: Exception) {
                        result.error("START_FAILED", e.message, null)
                    }
                }.addOnFailureListener { e ->
                    result.error("CHECK_FAILED", e.message, null)
                }
            }
            "completePlayStoreUpdate" -> {
                // Installs a flexible update that has finished downloading, the state that
                // onPlayStoreUpdateDownloaded announces.
                val manager = appUpdateManager
                if (manager == null) {
                    result.success(false)
                    return
                }
                manager.completeUpdate().addOnSuccessListener {
                    result.success(true)
                }.addOnFailureListener { e ->
                    result.error("COMPLETE_FAILED", e.message, null)
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Returns the installer's package name, using the install-source API from Android 11 and the
     * deprecated call before that; a null name or any exception gives "unknown". Callers compare
     * the result with the Play Store package to fill isInstalledFromPlayStore.
     */
    private fun getInstallerSource(): String {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                packageManager.getInstallSourceInfo(packageName).installingPackageName ?: "unknown"
            } else {
                @Suppress("DEPRECATION")
                packageManager.getInstallerPackageName(packageName) ?: "unknown"
            }
        } catch (_: Exception) {
            "unknown"
        }
    }

    /**
     * True only when the Play Store package exists and its application is enabled; a missing
     * package throws and is reported as false.
     */
    private fun isPlayStoreInstalled(): Boolean {
        try {
            val pm = packageManager
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo("com.android.vending", PackageManager.PackageInfoFlags.of(0L))
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo("com.android.vending", 0)
            }
            val applicationInfo = packageInfo.applicationInfo
            if (applicationInfo != null && applicationInfo.enabled) return true
        } catch (_: Exception) {}
        return false
    }

    /**
     * Opens this app's details screen in system settings; if that fails, the failure is only
     * logged.
     */
    private fun openAppSettings() {
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:$packageName")
            }
            startActivity(intent)
        } catch (e: Exception) {
            Log.w(TAG, "Cannot open application details settings: ${e.message}")
        }
    }

    /**
     * Opens this app's notification settings, and falls back to the app details screen when that
     * screen cannot start.
     */
    private fun openNotificationSettings() {
        try {
            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            }
            startActivity(intent)
        } catch (_: Exception) {
            openAppSettings()
        }
    }

    /**
     * "ringtone" plays the default ringtone, and any other type plays the default notification
     * sound. Both types also vibrate once for 200 ms.
     */
    private fun playSystemSound(type: String) {
        try {
            val isRingtone = type == "ringtone"
            val soundUri = if (isRingtone)
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            else
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            testRingtonePlayer?.stop()
            // getRingtone can return null for a URI it cannot resolve; in that case only the
            // vibration happens.
            val ringtone = RingtoneManager.getRingtone(applicationContext, soundUri)
            testRingtonePlayer = ringtone
            ringtone?.play()

            // Android 12 and later reach the vibrator through VibratorManager, and older versions
            // use the deprecated service.
            val vibrator: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager = getSystemService(VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                vibratorManager?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(VIBRATOR_SERVICE) as? Vibrator
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator?.vibrate(VibrationEffect.createOneShot(200L, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vibrator?.vibrate(200L)
            }

            // Stop a test ringtone after a few seconds
            if (isRingtone) {
                // After 3500 ms the stop goes to the ringtone captured by this call, not to
                // testRingtonePlayer. A notification sound gets no timed stop.
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({
                    if (ringtone != null) {
                        try {
                            ringtone.stop()
                        } catch (_: Exception) {}
                    }
                }, 3500L)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed playing system sound: ${e.message}")
        }
    }

    // Native PiP params updater

    private fun updateNativePipParams(
        canBePictureInPicture: Boolean,
        isMuted: Boolean = isCurrentMuted,
        isDeafened: Boolean = isCurrentDeafened,
        width: Int = 16,
        height: Int = 9,
    ) {
        // The mute and deafen states are stored before building, so they persist even when
        // picture-in-picture is unsupported or building fails. canBePictureInPicture chooses the
        // call actions and auto-enter but does not change isCurrentInCall.
        isCurrentMuted = isMuted
        isCurrentDeafened = isDeafened
        val params = buildPipParams(canBePictureInPicture, isMuted, isDeafened, width, height)
        if (params != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                setPictureInPictureParams(params)
            } catch (e: Exception) {
                Log.w(TAG, "Failed setPictureInPictureParams: $e")
            }
        }
    }

    // Flutter engine configuration

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // The channels are created and stored before the intent handlers run, so a tap that
        // launched the activity can be sent to Flutter at once instead of only waiting in the
        // pending fields.
        super.configureFlutterEngine(flutterEngine)

        val messenger = flutterEngine.dartExecutor.binaryMessenger
        val appChannel = MethodChannel(messenger, CHANNEL)
        val updateChannel = MethodChannel(messenger, UPDATE_CHANNEL)
        val inputChannel = MethodChannel(messenger, INPUT_CHANNEL)
        // The companion fields let lifecycle callbacks and onActivityResult reach the channels;
        // onDestroy sets them to null.
        methodChannel = appChannel
        updateMethodChannel = updateChannel
        inputMethodChannel = inputChannel

        // ── Update channel ────────────────────────────────────────
        updateChannel.setMethodCallHandler { call, result -> handlePlayStoreUpdateMethod(call, result) }

        // ── Input channel (clipboard + drag-and-drop) ─────────────
        inputChannel.setMethodCallHandler { call, result -> handleInputMethodCall(call, result) }

        // ── Android drag-and-drop (bridge to Flutter) ─────────────
        // Listens on the root decor view for DragEvents and forwards them as onDropEvent.
        installAndroidDragDropListener()

        // ── Handle call intent (full-screen notification tap) ────────
        handleCallIntent(intent)

        // ── Handle notification intent (DM / channel / assignment tap) ──
        handleNotificationIntent(intent)

        // Forward VoiceService and ScreenShareService notification actions to Flutter.
        VoiceService.onDisconnectRequested = {
            runOnUiThread { appChannel.invokeMethod("onVoiceDisconnectRequested", null) }
        }
        // Service callbacks may fire on any thread, and channel calls must run on the main thread.
        // They capture the local appChannel, and onDestroy clears them.
        VoiceService.onMuteToggleRequested = {
            runOnUiThread { appChannel.invokeMethod("onVoiceMuteToggleRequested", null) }
        }
        VoiceService.onDeafenToggleRequested = {
            runOnUiThread { appChannel.invokeMethod("onVoiceDeafenToggleRequested", null) }
        }
        VoiceService.onStageRaiseHandToggleRequested = {
            runOnUiThread { appChannel.invokeMethod("onVoiceStageRaiseHandToggleRequested", null) }
        }
        ScreenShareService.onStopRequested = {
            runOnUiThread { appChannel.invokeMethod("onScreenShareStopRequested", null) }
        }

        // ── App method channel ────────────────────────────────────
        appChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "checkPlayStoreUpdate", "startPlayStoreUpdate", "completePlayStoreUpdate" -> {
                    // The update methods are also accepted here and go to the same handler as on
                    // the update channel.
                    handlePlayStoreUpdateMethod(call, result)
                }
                "startVoiceService" -> {
                    // Missing texts fall back to localized defaults, and missing flags to unmuted,
                    // undeafened and able to speak. The ids are attached only when positive.
                    val title = call.argument<String>("title")
                        ?: NativeStrings.text(this, R.string.native_voice_channel)
                    val text = call.argument<String>("text")
                        ?: NativeStrings.text(this, R.string.native_connected)
                    val subtitle = call.argument<String>("subtitle") ?: "Zentrova"
                    val avatarUrl = call.argument<String>("avatarUrl")
                    val isMuted = call.argument<Boolean>("isMuted") ?: false
                    val isDeafened = call.argument<Boolean>("isDeafened") ?: false
                    val canSpeak = call.argument<Boolean>("canSpeak") ?: true
                    // Dart integers may arrive as Integer or Long depending on size, so they are
                    // read as Number and widened.
                    val channelId = call.argument<Number>("channelId")?.toLong() ?: 0L
                    val academyId = call.argument<Number>("academyId")?.toLong() ?: 0L
                    val partnerId = call.argument<Number>("partnerId")?.toLong() ?: 0L
                    val isStage = call.argument<Boolean>("isStage") ?: false
                    val hasRaisedHand = call.argument<Boolean>("hasRaisedHand") ?: false
                    val intent = Intent(this, VoiceService::class.java)
                    intent.action = "com.rensalor.android.action.START_VOICE"
                    intent.putExtra("extra_title", title)
                    intent.putExtra("extra_text", text)
                    intent.putExtra("extra_subtitle", subtitle)
                    if (avatarUrl != null) intent.putExtra("extra_avatar_url", avatarUrl)
                    intent.putExtra("extra_is_muted", isMuted)
                    intent.putExtra("extra_is_deafened", isDeafened)
                    intent.putExtra("extra_can_speak", canSpeak)
                    if (channelId > 0L) intent.putExtra("extra_channel_id", channelId)
                    if (academyId > 0L) intent.putExtra("extra_academy_id", academyId)
                    if (partnerId > 0L) intent.putExtra("extra_partner_id", partnerId)
                    intent.putExtra("extra_is_stage", isStage)
                    intent.putExtra("extra_has_raised_hand", hasRaisedHand)
                    try {
                        // From Android 8.0 a service started this way must promote itself with
                        // startForeground shortly after, which is left to VoiceService.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(intent)
                        } else {
                            startService(intent)
                        }
                        // The call state and keep-alive state change only when starting the
                        // service did not throw.
                        isCurrentInCall = true
                        BackgroundKeepAliveService.setAppState(this, isCurrentForeground, true)
                        result.success(true)
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to start VoiceService", e)
                        result.error("SERVICE_START_FAILED", e.message, null)
                    }
                }
                "playTestSound" -> {
                    // The answer is always true; failures inside playSystemSound are only logged.
                    playSystemSound(call.argument<String>("type") ?: "notification")
                    result.success(true)
                }
                "setKeepScreenOn" -> {
                    val enable = call.argument<Boolean>("enable") ?: false
                    // The window flag is changed on the UI thread, and the result is sent without
                    // waiting for it.
                    runOnUiThread {
                        if (enable) {
                            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        } else {
                            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        }
                    }
                    result.success(true)
                }
                "startKeepAliveService" -> {
                    // Token and user id may be null and are passed on as they are, together with
                    // the current foreground and call state.
                    val token = call.argument<String>("token")
                    val userId = call.argument<Number>("userId")?.toLong()
                    BackgroundKeepAliveService.start(this, token, userId, isCurrentForeground, isCurrentInCall)
                    result.success(true)
                }
                "hasNotificationPermission" -> {
                    // Below Android 13 this reports true even when the user has turned
                    // notifications off, whereas showIncomingCallNotification checks
                    // areNotificationsEnabled there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        result.success(
                            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                                PackageManager.PERMISSION_GRANTED
                        )
                    } else {
                        result.success(true)
                    }
                }
                "requestNotificationPermission" -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                            PackageManager.PERMISSION_GRANTED
                        ) {
                            result.success(true)
                        } else {
                            // Request code 1002 is shared with requestAppPermission. The answer is
                            // false at once, because the dialog's outcome is not fed back into
                            // this result, so Flutter has to ask again later.
                            ActivityCompat.requestPermissions(
                                this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1002
                            )
                            result.success(false)
                        }
                    } else {
                        result.success(true)
                    }
                }
                "setActiveDmUser" -> {
                    // A null user id is passed on as is.
                    val userId = call.argument<Number>("userId")?.toLong()
                    BackgroundKeepAliveService.setActiveDmUser(this, userId)
                    result.success(true)
                }
                "stopVoiceService" -> {
                    // Stopping is sent as an action through startService so VoiceService handles
                    // it itself; its notification is also cancelled directly by id.
                    val intent = Intent(this, VoiceService::class.java)
                    intent.action = "com.rensalor.android.action.STOP_VOICE"
                    try {
                        startService(intent)
                        isCurrentInCall = false
                        BackgroundKeepAliveService.setAppState(this, isCurrentForeground, false)
                        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(VoiceService.NOTIFICATION_ID)
                        result.success(true)
                    } catch (e: Exception) {
                        Log.w(TAG, "Failed to stop VoiceService", e)
                        result.success(false)
                    }
                }
                "isPictureInPictureSupported" -> {
                    // Uses the same version and feature checks as buildPipParams.
                    result.success(
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
                    )
                }
                "openFile" -> {
                    // Answers "done" or "no_app", or the errors INVALID_PATH, NOT_FOUND or
                    // OPEN_ERROR.
                    val filePath = call.argument<String>("filePath")
                    var mimeType = call.argument<String>("mimeType")
                    if (filePath.isNullOrEmpty()) {
                        result.error("INVALID_PATH", "File path cannot be null or empty", null)
                    } else {
                        val file = File(filePath)
                        if (!file.exists()) {
                            result.error("NOT_FOUND", "File does not exist: $filePath", null)
                        } else {
                            val extension = file.name.substringAfterLast('.', "").lowercase()
                            try {
                                val uri = FileProvider.getUriForFile(this, "$packageName.rensalor_fileprovider", file)
                                if (mimeType.isNullOrEmpty()) {
                                    // A MIME type passed by Flutter takes precedence over the one
                                    // guessed from the extension.
                                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "*/*"
                                }
                                val viewIntent = Intent(Intent.ACTION_VIEW)
                                viewIntent.setDataAndType(uri, mimeType)
                                viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                // Besides the flag on the intent, read access is granted up front
                                // to every package with an activity that matches the view intent.
                                val resolvers = packageManager.queryIntentActivities(
                                    viewIntent, PackageManager.MATCH_DEFAULT_ONLY
                                )
                                for (info in resolvers) {
                                    grantUriPermission(
                                        info.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    )
                                }
                                try {
                                    startActivity(viewIntent)
                                    result.success("done")
                                } catch (e: ActivityNotFoundException) {
                                    val chooser = Intent.createChooser(viewIntent, file.name)
                                    chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    startActivity(chooser)
                                    result.success("done")
                                }
                            } catch (e: ActivityNotFoundException) {
                                Log.w(TAG, "No activity found to open file: $filePath", e)
                                result.success("no_app")
                            } catch (e: Exception) {
                                // This catch also covers getUriForFile rejecting a file outside
                                // the provider's paths.
                                Log.e(TAG, "Failed to open file: $filePath", e)
                                result.error("OPEN_ERROR", e.message, null)
                            }
                        }
                    }
                }
                "isKeepAliveRunning" -> {
                    result.success(BackgroundKeepAliveService.isRunning)
                }
                "stopKeepAliveService" -> {
                    BackgroundKeepAliveService.stop(this)
                    result.success(true)
                }
                "getInitialNotificationPayload" -> {
                    // Read and clear: a second call returns null until a new tap stores another
                    // payload.
                    val payload = pendingNotificationPayload
                    pendingNotificationPayload = null
                    result.success(payload)
                }
                "isKeepScreenOn" -> {
                    result.success(
                        (window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0
                    )
                }
                "getInitialCallPayload" -> {
                    // Read and clear, like the notification payload; each answered call is handed
                    // out once.
                    val payload = pendingCallPayload
                    pendingCallPayload = null
                    result.success(payload)
                }
                "showIncomingCallNotification" -> {
                    // Android 13 and later check the runtime permission, and older versions check
                    // whether notifications are enabled for the app.
                    val canNotify = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                            PackageManager.PERMISSION_GRANTED
                    } else {
                        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).areNotificationsEnabled()
                    }
                    if (canNotify) {
                        // A missing caller id is passed on as 0.
                        val callerId = call.argument<Number>("callerId")?.toLong() ?: 0L
                        val callerName = call.argument<String>("callerName") ?: "Someone"
                        val avatarUrl = call.argument<String>("avatarUrl")
                        val isVideo = call.argument<Boolean>("isVideo") ?: false
                        IncomingCallManager.show(this, callerId, callerName, avatarUrl, isVideo)
                        result.success(true)
                    } else {
                        // The answer false tells Flutter to show its own in-app call screen.
                        Log.w(TAG, "Notification permission not granted, deferring to Flutter in-app UI")
                        result.success(false)
                    }
                }
                "syncAuthToken" -> {
                    // A missing token is saved as an empty string, not skipped.
                    val token = call.argument<String>("token") ?: ""
                    val userId = call.argument<Number>("userId")?.toLong()
                    BackgroundKeepAliveService.saveAuthToken(this, token, userId)
                    result.success(true)
                }
                "requestAppPermission" -> {
                    // With isManage true, or when the permission is already granted, the matching
                    // settings screen opens instead of the runtime dialog. Each permission uses
                    // its own request code, from 1002 to 1006, and unknown names open the app
                    // details.
                    val permission = call.argument<String>("permission") ?: "notifications"
                    val isManage = call.argument<Boolean>("isManage") ?: false
                    when (permission) {
                        "appSettings" -> openAppSettings()
                        "batteryOptimization" -> {
                            try {
                                // This tries the direct exemption dialog first, then the general
                                // battery optimization list, then the app details screen.
                                val intent = Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")
                                intent.data = Uri.parse("package:$packageName")
                                startActivity(intent)
                            } catch (e: Exception) {
                                try {
                                    startActivity(Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"))
                                } catch (e1: Exception) {
                                    openAppSettings()
                                }
                            }
                        }
                        "phoneCalls" -> {
                            // Below Android 8.0 this permission is not requested; the app details
                            // screen opens instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                val granted = ContextCompat.checkSelfPermission(
                                    this, Manifest.permission.MANAGE_OWN_CALLS
                                ) == PackageManager.PERMISSION_GRANTED
                                if (!isManage && !granted) {
                                    ActivityCompat.requestPermissions(
                                        this, arrayOf(Manifest.permission.MANAGE_OWN_CALLS), 1006
                                    )
                                } else {
                                    try {
                                        startActivity(Intent("android.telecom.action.CHANGE_PHONE_ACCOUNTS"))
                                    } catch (e: Exception) {
                                        openAppSettings()
                                    }
                                }
                            } else {
                                openAppSettings()
                            }
                        }
                        "camera" -> {
                            val granted = ContextCompat.checkSelfPermission(
                                this, Manifest.permission.CAMERA
                            ) == PackageManager.PERMISSION_GRANTED
                            if (!isManage && !granted) {
                                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 1004)
                            } else {
                                openAppSettings()
                            }
                        }
                        "overlay" -> {
                            try {
                                val intent = Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION")
                                intent.data = Uri.parse("package:$packageName")
                                startActivity(intent)
                            } catch (e: Exception) {
                                openAppSettings()
                            }
                        }
                        "backgroundKeepAlive" -> {
                            // The service starts first with the current state, and then the
                            // battery optimization list opens so the user can exempt the app.
                            BackgroundKeepAliveService.start(
                                this,
                                isForeground = isCurrentForeground,
                                inCall = isCurrentInCall,
                            )
                            try {
                                startActivity(Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"))
                            } catch (e: Exception) {
                                openAppSettings()
                            }
                        }
                        "fullScreenCalls" -> {
                            // Only Android 14 and later have a per-app screen for full-screen
                            // intents; otherwise the notification settings open.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                try {
                                    val intent = Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT")
                                    intent.data = Uri.parse("package:$packageName")
                                    startActivity(intent)
                                } catch (e: Exception) {
                                    openNotificationSettings()
                                }
                            } else {
                                openNotificationSettings()
                            }
                        }
                        "notifications" -> {
                            // Once notifications are granted, or when isManage is set or the
                            // version is below 13, the user goes to the notification settings.
                            if (!isManage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                                    PackageManager.PERMISSION_GRANTED
                                ) {
                                    openNotificationSettings()
                                } else {
                                    ActivityCompat.requestPermissions(
                                        this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1002
                                    )
                                }
                            } else {
                                openNotificationSettings()
                            }
                        }
                        "microphone" -> {
                            val granted = ContextCompat.checkSelfPermission(
                                this, Manifest.permission.RECORD_AUDIO
                            ) == PackageManager.PERMISSION_GRANTED
                            if (!isManage && !granted) {
                                ActivityCompat.requestPermissions(
                                    this, arrayOf(Manifest.permission.RECORD_AUDIO), 1003
                                )
                            } else {
                                openAppSettings()
                            }
                        }
                        "bluetooth" -> {
                            // Below Android 12 no runtime permission exists for this, so the
                            // Bluetooth settings open directly.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                val granted = ContextCompat.checkSelfPermission(
                                    this, Manifest.permission.BLUETOOTH_CONNECT
                                ) == PackageManager.PERMISSION_GRANTED
                                if (!isManage && !granted) {
                                    ActivityCompat.requestPermissions(
                                        this, arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 1005
                                    )
                                } else {
                                    try {
                                        startActivity(Intent("android.settings.BLUETOOTH_SETTINGS"))
                                    } catch (e: Exception) {
                                        openAppSettings()
                                    }
                                }
                            } else {
                                try {
                                    startActivity(Intent("android.settings.BLUETOOTH_SETTINGS"))
                                } catch (e: Exception) {
                                    openAppSettings()
                                }
                            }
                        }
                        else -> openAppSettings()
                    }
                    // True only means that a dialog or screen was attempted, not that anything was
                    // granted.
                    result.success(true)
                }
                "resetLockScreenState" -> {
                    // Repeats the lock-screen reset of the lifecycle callbacks and also clears
                    // keep-screen-on.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                        setShowWhenLocked(false)
                        setTurnScreenOn(false)
                    }
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    result.success(true)
                }
                "openAppSettings" -> {
                    openAppSettings()
                    result.success(true)
                }
                "openNotificationSettings" -> {
                    openNotificationSettings()
                    result.success(true)
                }
                "setCallState" -> {
                    // The argument updates the call flag, the picture-in-picture actions and the
                    // keep-alive state, while keeping the stored mute and deafen states.
                    val inCall = call.argument<Boolean>("inCall") ?: false
                    isCurrentInCall = inCall
                    updateNativePipParams(inCall)
                    BackgroundKeepAliveService.setAppState(this, isCurrentForeground, inCall)
                    result.success(true)
                }
                "getDeviceType" -> {
                    val configuration = resources.configuration
                    // A device counts as a tablet when its smallest width is at least 600 dp or
                    // its layout is large or bigger; a 411 dp phone with a normal layout gives
                    // "phone".
                    val isLargeWidth = configuration.smallestScreenWidthDp >= 600
                    val isLargeLayout = (configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >=
                        Configuration.SCREENLAYOUT_SIZE_LARGE
                    result.success(if (!isLargeWidth && !isLargeLayout) "phone" else "tablet")
                }
                "updatePictureInPictureParams" -> {
                    // Missing arguments fall back to the stored states and to 16:9. The inCall
                    // value shapes the window only; isCurrentInCall is left unchanged.
                    val inCall = call.argument<Boolean>("inCall") ?: isCurrentInCall
                    val isMuted = call.argument<Boolean>("isMuted") ?: isCurrentMuted
                    val isDeafened = call.argument<Boolean>("isDeafened") ?: isCurrentDeafened
                    val numerator = call.argument<Int>("numerator") ?: 16
                    val denominator = call.argument<Int>("denominator") ?: 9
                    updateNativePipParams(inCall, isMuted, isDeafened, numerator, denominator)
                    result.success(true)
                }
                "startScreenShareService" -> {
                    val title = call.argument<String>("title")
                        ?: NativeStrings.text(this, R.string.native_screen_sharing)
                    val text = call.argument<String>("text")
                        ?: NativeStrings.text(this, R.string.native_screen_sharing_body)
                    // The result is answered once: by the service's ready signal, the timeout or a start failure
                    val completed = AtomicBoolean(false)
                    val handler = Handler(Looper.getMainLooper())
                    lateinit var timeoutRunnable: Runnable
                    // On timeout the service is stopped and the result fails, but only if no
                    // answer has been sent yet.
                    timeoutRunnable = Runnable {
                        if (completed.compareAndSet(false, true)) {
                            stopService(Intent(this, ScreenShareService::class.java))
                            result.error("SCREENSHARE_START_FAILED", "Foreground capture service timed out", null)
                        }
                    }
                    // The receiver runs on the main handler, so the answer is sent on the main
                    // thread; RESULT_OK means true and any other code means false.
                    val receiver = object : ResultReceiver(handler) {
                        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                            handler.removeCallbacks(timeoutRunnable)
                            if (completed.compareAndSet(false, true)) {
                                result.success(resultCode == Activity.RESULT_OK)
                            }
                        }
                    }
                    val intent = Intent(this, ScreenShareService::class.java)
                    intent.action = "com.rensalor.android.action.START_SCREENSHARE"
                    intent.putExtra("extra_title", title)
                    intent.putExtra("extra_text", text)
                    // The service signals readiness by sending back a result through this
                    // parcelable receiver.
                    intent.putExtra("ready_receiver", receiver)
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(intent)
                        } else {
                            startService(intent)
                        }
                        // The 5000 ms timer starts only after the start call succeeds. For
                        // example, a ready signal at 1200 ms answers and removes the timer; with
                        // no signal, at 5000 ms the service is stopped and an error is sent; a
                        // later signal loses the compareAndSet and is ignored.
                        handler.postDelayed(timeoutRunnable, 5000L)
                    } catch (e: Exception) {
                        // If starting throws, the timer is removed and the failure is sent as the
                        // only answer.
                        handler.removeCallbacks(timeoutRunnable)
                        Log.e(TAG, "Failed to start ScreenShareService", e)
                        if (completed.compareAndSet(false, true)) {
                            result.error("SCREENSHARE_START_FAILED", e.message, null)
                        }
                    }
                }
                "sendToBackground" -> {
                    // Passing true moves the whole task to the back, whether or not this activity
                    // is its root.
                    moveTaskToBack(true)
                    result.success(true)
                }
                "updateVoiceService" -> {
                    // Only values that are provided go into the intent. Ids of zero or less are
                    // left out, so this call cannot clear an id.
                    val title = call.argument<String>("title")
                    val text = call.argument<String>("text")
                    val subtitle = call.argument<String>("subtitle")
                    val avatarUrl = call.argument<String>("avatarUrl")
                    val isMuted = call.argument<Boolean>("isMuted")
                    val isDeafened = call.argument<Boolean>("isDeafened")
                    val canSpeak = call.argument<Boolean>("canSpeak")
                    val channelId = call.argument<Number>("channelId")?.toLong()
                    val academyId = call.argument<Number>("academyId")?.toLong()
                    val partnerId = call.argument<Number>("partnerId")?.toLong()
                    val isStage = call.argument<Boolean>("isStage")
                    val hasRaisedHand = call.argument<Boolean>("hasRaisedHand")
                    val intent = Intent(this, VoiceService::class.java)
                    intent.action = "com.rensalor.android.action.UPDATE_VOICE"
                    if (title != null) intent.putExtra("extra_title", title)
                    if (text != null) intent.putExtra("extra_text", text)
                    if (subtitle != null) intent.putExtra("extra_subtitle", subtitle)
                    if (avatarUrl != null) intent.putExtra("extra_avatar_url", avatarUrl)
                    if (isMuted != null) intent.putExtra("extra_is_muted", isMuted)
                    if (isDeafened != null) intent.putExtra("extra_is_deafened", isDeafened)
                    if (canSpeak != null) intent.putExtra("extra_can_speak", canSpeak)
                    if (channelId != null && channelId > 0L) intent.putExtra("extra_channel_id", channelId)
                    if (academyId != null && academyId > 0L) intent.putExtra("extra_academy_id", academyId)
                    if (partnerId != null && partnerId > 0L) intent.putExtra("extra_partner_id", partnerId)
                    if (isStage != null) intent.putExtra("extra_is_stage", isStage)
                    if (hasRaisedHand != null) intent.putExtra("extra_has_raised_hand", hasRaisedHand)
                    try {
                        startService(intent)
                        result.success(true)
                    } catch (e: Exception) {
                        Log.w(TAG, "Failed to update VoiceService", e)
                        result.success(false)
                    }
                }
                "enterPictureInPicture" -> {
                    // Whether call actions appear follows isCurrentInCall, not an argument; the
                    // mute and deafen arguments shape the window but are not stored.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                        packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
                    ) {
                        try {
                            val numerator = call.argument<Int>("numerator") ?: 16
                            val denominator = call.argument<Int>("denominator") ?: 9
                            val isMuted = call.argument<Boolean>("isMuted") ?: isCurrentMuted
                            val isDeafened = call.argument<Boolean>("isDeafened") ?: isCurrentDeafened
                            val params = buildPipParams(isCurrentInCall, isMuted, isDeafened, numerator, denominator)
                            if (params != null) {
                                enterPictureInPictureMode(params)
                                result.success(true)
                            } else {
                                result.success(false)
                            }
                        } catch (e: Exception) {
                            Log.w(TAG, "Failed to enter Picture-in-Picture: $e")
                            result.success(false)
                        }
                    } else {
                        result.success(false)
                    }
                }
                "showSystemNotification" -> {
                    // Posts a message notification whose tap reopens the activity through
                    // handleNotificationIntent; it uses the same permission check as incoming
                    // calls.
                    val canNotify = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                            PackageManager.PERMISSION_GRANTED
                    } else {
                        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).areNotificationsEnabled()
                    }
                    if (canNotify) {
                        val title = call.argument<String>("title") ?: "Zentrova"
                        val message = call.argument<String>("message") ?: ""
                        val playSound = call.argument<Boolean>("playSound") ?: true
                        val vibrate = call.argument<Boolean>("vibrate") ?: true
                        val navType = call.argument<String>("navType")
                        val partnerId = call.argument<Number>("partnerId")?.toLong()
                        val academyId = call.argument<Number>("academyId")?.toLong()
                        val channelId = call.argument<Number>("channelId")?.toLong()
                        val messageId = call.argument<Number>("messageId")?.toLong()
                        val postId = call.argument<Number>("postId")?.toLong()
                        val replyId = call.argument<Number>("replyId")?.toLong()
                        val eventId = call.argument<Number>("eventId")?.toLong()
                        val assignmentId = call.argument<Number>("assignmentId")?.toLong()
                        val submissionId = call.argument<Number>("submissionId")?.toLong()
                        val groupId = call.argument<Number>("groupId")?.toLong()
                        val actionUrl = call.argument<String>("actionUrl")

                        // The action and the EXTRA_* keys match the first keys that
                        // handleNotificationIntent reads. CLEAR_TOP with SINGLE_TOP lets a running
                        // activity get the tap through onNewIntent instead of a new instance. Only
                        // non-null values are written.
                        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
                            action = ACTION_NAVIGATE_NOTIFICATION
                            if (navType != null) putExtra(EXTRA_NAV_TYPE, navType)
                            if (partnerId != null) putExtra(EXTRA_PARTNER_ID, partnerId)
                            if (academyId != null) putExtra(EXTRA_ACADEMY_ID, academyId)
                            if (channelId != null) putExtra(EXTRA_CHANNEL_ID, channelId)
                            if (messageId != null) putExtra(EXTRA_MESSAGE_ID, messageId)
                            if (postId != null) putExtra(EXTRA_POST_ID, postId)
                            if (replyId != null) putExtra(EXTRA_REPLY_ID, replyId)
                            if (eventId != null) putExtra(EXTRA_EVENT_ID, eventId)
                            if (assignmentId != null) putExtra(EXTRA_ASSIGNMENT_ID, assignmentId)
                            if (submissionId != null) putExtra(EXTRA_SUBMISSION_ID, submissionId)
                            if (groupId != null) putExtra(EXTRA_GROUP_ID, groupId)
                            if (!actionUrl.isNullOrEmpty()) putExtra(EXTRA_ACTION_URL, actionUrl)
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP
                        }

                        // Derive a stable notification id from the post, partner or channel
                        val baseHash = when {
                            // Posts win over partners, and partners win over channels.
                            // Long.hashCode equals the value for small positive ids, so the same
                            // target always gets the same id and a newer notification replaces the
                            // older one.
                            postId != null -> postId.hashCode()
                            partnerId != null -> partnerId.hashCode()
                            else -> channelId?.hashCode() ?: 9088
                        }
                        // Clearing the sign bit keeps the remainder non-negative, so ids fall in
                        // 10000 to 109999. For example, post 123 gives 10123, and partner 200000
                        // gives 0 + 10000 = 10000.
                        val notificationId = (baseHash and 0x7fffffff) % 100000 + 10000
                        // Using the notification id as the request code keeps a separate
                        // PendingIntent per target; FLAG_UPDATE_CURRENT refreshes the extras of
                        // the one for the same target.
                        val pendingIntent = PendingIntent.getActivity(
                            this, notificationId, launchIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                        val formattedMessage = CallFormatUtils.format(this, message)
                        // The channel id must match the one created in
                        // createMessageNotificationChannel.
                        val builder = NotificationCompat.Builder(this, "rensalor_messages_v1")
                            .setContentTitle(title)
                            .setContentText(formattedMessage)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setColor(getColor(R.color.notification_accent))
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                        // From Android 8.0 the channel decides sound and vibration, so these
                        // builder calls matter on older versions. setSilent applies on every
                        // version. The pattern waits 0 ms, vibrates 250, pauses 150, then vibrates
                        // 250.
                        if (playSound) {
                            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        }
                        if (vibrate) {
                            builder.setVibrate(longArrayOf(0L, 250L, 150L, 250L))
                        }
                        if (!playSound && !vibrate) {
                            builder.setSilent(true)
                        }
                        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                            .notify(notificationId, builder.build())
                        result.success(true)
                    } else {
                        Log.w(TAG, "Notification permission not granted for showSystemNotification")
                        result.success(false)
                    }
                }
                "cancelIncomingCallNotification" -> {
                    IncomingCallManager.cancel(this)
                    result.success(true)
                }
                "stopScreenShareService" -> {
                    try {
                        stopService(Intent(this, ScreenShareService::class.java))
                        result.success(true)
                    } catch (e: Exception) {
                        Log.w(TAG, "Failed to stop ScreenShareService", e)
                        result.success(false)
                    }
                }
                "isPictureInPictureActive" -> {
                    result.success(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) isInPictureInPictureMode else false
                    )
                }
                "getPermissionsStatus" -> {
                    // Each key is true when the permission is granted or when it does not exist at
                    // this version: Bluetooth below 12, phone calls below 8.0, full-screen intents
                    // below 14.
                    val sdk = Build.VERSION.SDK_INT
                    val notifications = if (sdk >= Build.VERSION_CODES.TIRAMISU) {
                        ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                            PackageManager.PERMISSION_GRANTED
                    } else {
                        NotificationManagerCompat.from(this).areNotificationsEnabled()
                    }
                    val microphone = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_GRANTED
                    val camera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                        PackageManager.PERMISSION_GRANTED
                    val fullScreenCalls = if (sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).canUseFullScreenIntent()
                    } else {
                        true
                    }
                    val batteryOptimization = (getSystemService(POWER_SERVICE) as PowerManager)
                        .isIgnoringBatteryOptimizations(packageName)
                    val bluetooth = sdk < Build.VERSION_CODES.S ||
                        ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) ==
                        PackageManager.PERMISSION_GRANTED
                    val phoneCalls = sdk < Build.VERSION_CODES.O ||
                        ContextCompat.checkSelfPermission(this, Manifest.permission.MANAGE_OWN_CALLS) ==
                        PackageManager.PERMISSION_GRANTED
                    val overlay = Settings.canDrawOverlays(this)
                    val backgroundKeepAlive = BackgroundKeepAliveService.isRunning
                    result.success(
                        mapOf(
                            "notifications" to notifications,
                            "microphone" to microphone,
                            "camera" to camera,
                            "fullScreenCalls" to fullScreenCalls,
                            "batteryOptimization" to batteryOptimization,
                            "bluetooth" to bluetooth,
                            "phoneCalls" to phoneCalls,
                            "overlay" to overlay,
                            "backgroundKeepAlive" to backgroundKeepAlive,
                        )
                    )
                }
                "updateNotificationPreferences" -> {
                    // Missing preferences default to enabled, and the snake_case argument names
                    // are passed on in a fixed order.
                    val enableAll = call.argument<Boolean>("enable_all") ?: true
                    val directMessages = call.argument<Boolean>("direct_messages") ?: true
                    val mentions = call.argument<Boolean>("mentions") ?: true
                    val incomingCalls = call.argument<Boolean>("incoming_calls") ?: true
                    val showPreview = call.argument<Boolean>("show_preview") ?: true
                    val playSound = call.argument<Boolean>("play_sound") ?: true
                    val vibrate = call.argument<Boolean>("vibrate") ?: true
                    BackgroundKeepAliveService.updatePreferences(
                        this, enableAll, directMessages, mentions, incomingCalls, showPreview, playSound, vibrate
                    )
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
    }

    // Activity lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        // Clears any show-when-locked, turn-screen-on and keyguard state, so the activity does not
        // appear over the lock screen or wake it unless something sets those again.
        super.onCreate(savedInstanceState)

        // ── Clear lock-screen display flags ────────────────────────
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(false)
            setTurnScreenOn(false)
        }
        // The deprecated window flags are cleared too, which covers paths that set them the older
        // way.
        @Suppress("DEPRECATION")
        window.clearFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )

        // Create the notification channels at startup so they exist before any notification arrives.
        IncomingCallManager.createNotificationChannel(this)

        // The message channel is created on a background thread, so onCreate does not wait for it.
        createMessageNotificationChannel()

        // The keep-alive service is told that the app is in the foreground, keeping whatever call
        // state is current.
        isCurrentForeground = true
        BackgroundKeepAliveService.setAppState(this, true, isCurrentInCall)

        // The launch intent is handled here as well. If no channel is set yet, the payloads only
        // wait in the pending fields.
        handleCallIntent(intent)
        handleNotificationIntent(intent)

        // Initialize Play Store AppUpdateManager
        try {
            // The factory may throw; the notice is logged and the manager stays null.
            val manager = AppUpdateManagerFactory.create(this)
            appUpdateManager = manager
            // Tell Flutter when a flexible update has finished downloading
            val listener = InstallStateUpdatedListener { state ->
                if (state.installStatus() == InstallStatus.DOWNLOADED) {
                    // runOnUiThread makes sure the send runs on the main thread.
                    runOnUiThread {
                        updateMethodChannel?.invokeMethod("onPlayStoreUpdateDownloaded", null)
                    }
                }
            }
            installStateUpdatedListener = listener
            manager.registerListener(listener)
        } catch (e: Exception) {
            Log.w(TAG, "Play AppUpdateManager init notice: ${e.message}")
        }
    }

    /**
     * setIntent makes later getIntent reads return this intent. It comes, for example, from a
     * notification tap with CLEAR_TOP and SINGLE_TOP while the activity is running.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(false)
            setTurnScreenOn(false)
        }
        handleCallIntent(intent)
        handleNotificationIntent(intent)
    }

    /**
     * Resuming marks the app as foreground again and keeps the lock-screen state cleared.
     */
    override fun onResume() {
        super.onResume()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(false)
            setTurnScreenOn(false)
        }
        isCurrentForeground = true
        BackgroundKeepAliveService.setAppState(this, true, isCurrentInCall)

        try {
            // An immediate update that was already started resumes its flow, and a finished
            // flexible download is announced; errors from the query are ignored.
            appUpdateManager?.appUpdateInfo?.addOnSuccessListener { updateInfo ->
                // Resume an immediate update that was already started, or report a finished download
                if (updateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    appUpdateManager?.startUpdateFlowForResult(
                        updateInfo,
                        this@MainActivity,
                        AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE),
                        REQUEST_CODE_PLAY_UPDATE
                    )
                } else if (updateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                    updateMethodChannel?.invokeMethod("onPlayStoreUpdateDownloaded", null)
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * This also runs when the activity enters picture-in-picture, so a call shown in the small
     * window counts as not in the foreground.
     */
    override fun onPause() {
        super.onPause()
        isCurrentForeground = false
        BackgroundKeepAliveService.setAppState(this, false, isCurrentInCall)
    }

    /**
     * Fires when the user leaves through home or the app switcher. The window is entered only
     * during a call, at the default 16:9 with the stored mute and deafen states.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()

        // Enter PiP automatically when the user leaves the app during a call.
        if (!isCurrentInCall) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return

        try {
            val params = buildPipParams(isCurrentInCall, isCurrentMuted, isCurrentDeafened)
            if (params != null) {
                enterPictureInPictureMode(params)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed auto PiP onUserLeaveHint: $e")
        }
    }

    /**
     * Forwards every entry into and exit from picture-in-picture to Flutter.
     */
    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration,
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        methodChannel?.invokeMethod(
            "onPictureInPictureModeChanged",
            mapOf("isInPictureInPictureMode" to isInPictureInPictureMode),
        )
    }

    /**
     * Clears every static hook before the activity goes away. The keep-alive service stays alive
     * during a call or when the stored keep-alive flag is set, and is stopped otherwise.
     */
    override fun onDestroy() {
        // Drop static channel references and the services' callbacks so a recreated engine does
        // not use stale ones
        methodChannel = null
        updateMethodChannel = null
        inputMethodChannel = null
        VoiceService.onDisconnectRequested = null
        VoiceService.onMuteToggleRequested = null
        VoiceService.onDeafenToggleRequested = null
        VoiceService.onStageRaiseHandToggleRequested = null
        ScreenShareService.onStopRequested = null
        isCurrentForeground = false
        // A missing keep-alive flag reads as false, which leads to stopping the service when no
        // call is active.
        val prefs = getSharedPreferences("rensalor_bg_prefs", Context.MODE_PRIVATE)
        val keepAliveEnabled = prefs.getBoolean("keep_alive_enabled", false)
        if (isCurrentInCall || keepAliveEnabled) {
            BackgroundKeepAliveService.setAppState(this, false, isCurrentInCall)
        } else {
            try {
                stopService(Intent(this, BackgroundKeepAliveService::class.java))
            } catch (_: Exception) {}
        }
        // Lock-screen and keep-screen-on state are cleared here too, so they do not carry over to
        // a new instance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(false)
            setTurnScreenOn(false)
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Unregister Play Store listener to avoid leaking Activity
        try {
            // Unregistering the same listener drops the manager's reference to this activity.
            installStateUpdatedListener?.let {
                appUpdateManager?.unregisterListener(it)
            }
        } catch (_: Exception) {}

        // super.onDestroy runs last, after the cleanup above.
        super.onDestroy()
    }

    /**
     * Only the Play Store update request code is handled; OK, canceled and any other code map to
     * the statuses ok, canceled and failed, and failed also carries the raw code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_PLAY_UPDATE) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    updateMethodChannel?.invokeMethod("onPlayStoreUpdateResult", mapOf("status" to "ok"))
                }
                Activity.RESULT_CANCELED -> {
                    updateMethodChannel?.invokeMethod("onPlayStoreUpdateResult", mapOf("status" to "canceled"))
                }
                else -> {
                    updateMethodChannel?.invokeMethod("onPlayStoreUpdateResult", mapOf("status" to "failed", "resultCode" to resultCode))
                }
            }
        }
    }

    /**
     * Channel names must match the names the Flutter side uses. The EXTRA_* keys are both written
     * by showSystemNotification and read first by handleNotificationIntent.
     */
    companion object {
        const val TAG = "ZentrovaApp"
        const val CHANNEL = "com.rensalor.android/app"
        const val UPDATE_CHANNEL = "com.rensalor.android/update"
        /**
         * Ties startUpdateFlowForResult to onActivityResult, and differs from the permission
         * request codes 1002 to 1006 used in this class.
         */
        const val REQUEST_CODE_PLAY_UPDATE = 8801

        const val INPUT_CHANNEL = "com.rensalor.mobile/input"

        // Notification navigation action (push notification tap)
        const val ACTION_NAVIGATE_NOTIFICATION = "com.rensalor.android.ACTION_NAVIGATE_NOTIFICATION"

        const val EXTRA_NAV_TYPE = "nav_type"
        const val EXTRA_PARTNER_ID = "partner_id"
        const val EXTRA_CHANNEL_ID = "channel_id"
        const val EXTRA_ACADEMY_ID = "academy_id"
        const val EXTRA_MESSAGE_ID = "message_id"
        const val EXTRA_POST_ID = "post_id"
        const val EXTRA_REPLY_ID = "reply_id"
        const val EXTRA_EVENT_ID = "event_id"
        const val EXTRA_ASSIGNMENT_ID = "assignment_id"
        const val EXTRA_SUBMISSION_ID = "submission_id"
        const val EXTRA_GROUP_ID = "group_id"
        const val EXTRA_ACTION_URL = "action_url"

        /**
         * Static references that outlive a single activity; configureFlutterEngine sets them,
         * onDestroy sets them to null, and every use reaches them through a null check.
         */
        var methodChannel: MethodChannel? = null
        var updateMethodChannel: MethodChannel? = null
        var inputMethodChannel: MethodChannel? = null
    }
}
