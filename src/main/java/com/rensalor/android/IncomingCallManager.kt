/*
 * Drives the alert for one incoming call. show() makes sure the notification channel exists, takes
 * a short wake lock, and starts vibration and a looping ringtone according to stored preferences
 * and the ringer mode. It then arms a timeout and posts a call-style notification with a drawn
 * initial avatar. If the screen is off or the keyguard is locked, it also starts the call activity
 * directly, and a background thread loads the real avatar and re-posts the same notification id
 * while that call is still current. All state lives in this singleton's fields, so one alert
 * exists at a time; cancel() undoes every piece, while stopRingtoneOnly() only silences sound and
 * vibration.
 */
package com.rensalor.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.Typeface
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat

import java.io.File
import java.net.HttpURLConnection

/**
 * Manages the incoming call alert: call-style notification with full-screen intent,
 * avatar loading, ringtone playback, vibration and a temporary wake lock.
 */
object IncomingCallManager {
    /**
     * Every post and cancel uses this single id, so a second incoming call replaces the first
     * notification instead of adding another.
     */
    const val NOTIFICATION_ID = 9002
    /**
     * createNotificationChannel deletes the older suffixed ids listed there, so changing this id
     * also means adding the previous one to that list.
     */
    const val CHANNEL_ID      = "rensalor_incoming_calls_v7"
    private const val TAG     = "IncomingCallManager"

    /**
     * Set by startRingtone and cleared by stopRingtone; null whenever nothing is ringing.
     */
    private var ringtone: Ringtone? = null
    /**
     * Kept so stopVibration can cancel the repeating pattern that startVibration started.
     */
    private var vibrator: Vibrator? = null
    /**
     * The timeout runnable and the avatar re-post both run on the main thread through this
     * handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Auto-cancel notification if the call is never answered/declined (ghost/orphaned call).
    private var autoTimeoutRunnable: Runnable? = null
    /**
     * Used both for the handler delay in show() and for setTimeoutAfter, so the app-side cleanup
     * and the system removal happen at the same 35 s mark.
     */
    private const val TIMEOUT_MS = 35_000L

    // Volume Key listener to silence native ringtone when user presses Volume.
    private var volumeReceiver: android.content.BroadcastReceiver? = null
    /**
     * Application context saved by startRingtone; the volume receiver is registered on the
     * application context, so stopRingtone unregisters it through this same context.
     */
    private var appContext: Context? = null

    // Reference to the currently visible IncomingCallActivity; finished in cancel().
    var activeCallActivity: android.app.Activity? = null

    // Wake screen to deliver incoming call.
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Delete old channels and create the main incoming-call channel with high importance,
     * on a background thread, which is returned so that a caller can wait for it.
     */
    fun createNotificationChannel(ctx: Context): Thread? {
        // Below API 26 there are no channels, so execution falls through to return null and show()
        // has nothing to join.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The thread is started by apply before it is returned, so callers only need to join
            // it.
            return Thread {
                try {
                    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                    // Delete all older channels so users always get the latest settings
                    try {
                        // A failure while deleting is swallowed so that it cannot stop the new
                        // channel from being created below.
                        for (oldId in listOf(
                            "rensalor_incoming_calls_v6",
                            "rensalor_incoming_calls_v5",
                            "rensalor_incoming_calls_v4",
                            "rensalor_incoming_calls_v3",
                            "rensalor_incoming_calls_v2",
                        )) {
                            nm.deleteNotificationChannel(oldId)
                        }
                    } catch (_: Exception) {}

                    // Fallback order is default ringtone, then default notification sound, then
                    // the settings default ringtone URI; postNotification and startRingtone use
                    // the same order.
                    var soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                    if (soundUri == null) {
                        soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                            ?: Settings.System.DEFAULT_RINGTONE_URI
                    }

                    val soundAttrs = AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .build()

                    // IMPORTANCE_HIGH is what lets posts on this channel make sound and appear as
                    // heads-up alerts.
                    val channel = NotificationChannel(
                        CHANNEL_ID,
                        NativeStrings.text(ctx, R.string.native_incoming_calls),
                        NotificationManager.IMPORTANCE_HIGH
                    ).apply {
                        description          = NativeStrings.text(ctx, R.string.native_incoming_calls)
                        setShowBadge(true)
                        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                        enableVibration(true)
                        // Timings alternate off and on starting with off: 0 ms wait, then 1000 on
                        // and 800 off three times, 5400 ms in all.
                        vibrationPattern     = longArrayOf(0, 1000, 800, 1000, 800, 1000, 800)
                        setSound(soundUri, soundAttrs)
                        enableLights(true)
                        lightColor           = Color.GREEN
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            setAllowBubbles(true)
                        }
                    }
                    // For a channel id that already exists, only name and description are updated,
                    // so sound and vibration stay as first created.
                    nm.createNotificationChannel(channel)
                } catch (e: Exception) {
                    Log.e(TAG, "Error creating notification channel: ${e.message}")
                }
            }.apply { start() }
        }
        // Reached only below API 26, since the branch above returns on newer versions.
        return null
    }

    /**
     * Acquire a temporary screen-bright wake lock that wakes the screen
     * to deliver the call notification on lock screens.
     */
    private fun acquireWakeLock(ctx: Context) {
        try {
            // A lock already stored is left as is, so a repeated show() neither stacks nor extends
            // it.
            if (wakeLock == null) {
                val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
                val lock = pm.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "RensaLor:IncomingCallWakeLock"
                )
                // Without reference counting, a single release frees the lock no matter how many
                // times it was acquired.
                lock.setReferenceCounted(false)
                // Hold the lock for at most 40s
                lock.acquire(40_000L)
                // The 40 s limit outlasts the 35 s call timeout, so cancel() normally releases
                // first, and the timed acquire frees the lock if cancel never runs.
                wakeLock = lock
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error acquiring wake lock: ${e.message}")
        }
    }

    /**
     * Called once with the drawn initial and possibly again with the loaded avatar; both posts use
     * NOTIFICATION_ID, so the second replaces the first in place.
     */
    private fun postNotification(
        ctx: Context,
        callerId: Long,
        callerName: String,
        avatarBitmap: Bitmap,
        isVideo: Boolean,
        avatarUrl: String? = null
    ) {
        // Masks the hash to non-negative, keeps it below 100000 and multiplies by 10, leaving room
        // for offsets 1 to 5. Example: callerId 42 hashes to 42, giving base 420 and codes 421 to
        // 425; the largest possible code is 999995, which fits in an Int.
        val requestCodeBase = (callerId.hashCode() and 0x7FFFFFFF) % 100_000 * 10

        // ── Action intents ──
        val declineIntent = Intent(ctx, CallActionReceiver::class.java).apply {
            action = "com.rensalor.android.action.DECLINE_CALL"
            putExtra("extra_caller_id", callerId)
        }
        // FLAG_UPDATE_CURRENT lets the second post reuse these PendingIntents with fresh extras;
        // the distinct request codes keep the five intents from overwriting each other.
        val declinePending = PendingIntent.getBroadcast(
            ctx, requestCodeBase + 1, declineIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val answerIntent = Intent(ctx, CallActionReceiver::class.java).apply {
            action = "com.rensalor.android.action.ANSWER_CALL"
            putExtra("extra_caller_id", callerId)
            putExtra("extra_is_video", isVideo)
        }
        val answerPending = PendingIntent.getBroadcast(
            ctx, requestCodeBase + 2, answerIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val silenceIntent = Intent(ctx, CallActionReceiver::class.java).apply {
            action = "com.rensalor.android.action.SILENCE_CALL"
            putExtra("extra_caller_id", callerId)
        }
        // Attached below as the delete intent, so CallActionReceiver gets SILENCE_CALL when the
        // notification is removed.
        val silencePending = PendingIntent.getBroadcast(
            ctx, requestCodeBase + 5, silenceIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Full-screen intent: opens the full call screen.
        val fullScreenIntent = Intent(ctx, IncomingCallActivity::class.java).apply {
            putExtra("extra_caller_id", callerId)
            putExtra("extra_caller_name", callerName)
            putExtra("extra_is_video", isVideo)
            putExtra("extra_avatar_url", avatarUrl ?: "")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Carries the same extras as the content intent; request codes 3 and 4 keep them as two
        // separate PendingIntents.
        val fullScreenPending = PendingIntent.getActivity(
            ctx, requestCodeBase + 3, fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Content intent (tapping the notification body opens full call screen).
        val contentIntent = Intent(ctx, IncomingCallActivity::class.java).apply {
            putExtra("extra_caller_id", callerId)
            putExtra("extra_caller_name", callerName)
            putExtra("extra_is_video", isVideo)
            putExtra("extra_avatar_url", avatarUrl ?: "")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val contentPending = PendingIntent.getActivity(
            ctx, requestCodeBase + 4, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // ── Person ──
        val personIcon = IconCompat.createWithBitmap(avatarBitmap)
        // The avatar bitmap becomes the caller's icon, which the call style shows next to the
        // name.
        val caller = Person.Builder()
            .setName(callerName)
            .setIcon(personIcon)
            .setImportant(true)
            .build()

        // forIncomingCall builds the decline and answer buttons from the two broadcast
        // PendingIntents.
        val callStyle = NotificationCompat.CallStyle
            .forIncomingCall(caller, declinePending, answerPending)
            .setIsVideo(isVideo)

        // Same 5400 ms pattern as the channel, applied only where the builder's own vibration is
        // used.
        val vibrationPattern = longArrayOf(0, 1000, 800, 1000, 800, 1000, 800)
        
        // Same fallback chain as in createNotificationChannel.
        val ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            ?: Settings.System.DEFAULT_RINGTONE_URI

        val callTypeText = NativeStrings.text(ctx, if (isVideo) R.string.native_incoming_video else R.string.native_incoming_voice)

        // Sound, vibrate and priority on this builder matter only below API 26.
        // setTimeoutAfter(TIMEOUT_MS) makes the system removal and the handler timeout coincide.
        val notification = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setContentTitle(callerName)
            .setContentText(callTypeText)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ctx.getColor(R.color.notification_accent))
            .setLargeIcon(avatarBitmap)
            .setContentIntent(contentPending)
            .setDeleteIntent(silencePending)
            .setFullScreenIntent(fullScreenPending, true)
            .setOngoing(true)
            .setAutoCancel(false)
            .setTimeoutAfter(TIMEOUT_MS)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSound(ringUri)
            .setVibrate(vibrationPattern)
            .setStyle(callStyle)
            .build()

        // Prevent the user from clearing it. The ringing until the call is handled is the
        // ringtone's, which the sound preference and the volume keys control.
        notification.flags = notification.flags or Notification.FLAG_NO_CLEAR or Notification.FLAG_ONGOING_EVENT

        // Posting with an existing id updates the visible notification instead of creating a
        // second one.
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIFICATION_ID, notification)
        Log.d(TAG, "Posted incoming call notification for $callerName (id=$callerId, isVideo=$isVideo)")
    }

    /**
     * Release the temporary wake lock.
     */
    private fun releaseWakeLock() {
        // The timed acquire may already have expired, so release runs only while the lock is held;
        // the field is cleared either way so the next call acquires a fresh lock.
        try {
            wakeLock?.let {
                if (it.isHeld) it.release()
            }
            wakeLock = null
        } catch (e: Exception) {
            Log.e(TAG, "Error releasing wake lock: ${e.message}")
        }
    }

    private fun startRingtone(ctx: Context) {
        try {
            // Stopping first releases any earlier ringtone and its volume receiver, so the check
            // below normally finds no receiver and registers a fresh one.
            stopRingtone()
            appContext = ctx.applicationContext
            var soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            if (soundUri == null) {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                    ?: Settings.System.DEFAULT_RINGTONE_URI
            }
            // getRingtone can yield null, in which case nothing plays but the volume receiver is
            // still registered.
            val activeRingtone = RingtoneManager.getRingtone(ctx.applicationContext, soundUri)
            activeRingtone?.apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Looping is only settable from API 28; on older versions the ringtone plays
                    // through once.
                    isLooping = true
                }
                // Attributes are applied before play() so the ringtone plays on the ringtone
                // usage.
                audioAttributes = AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build()
                play()
            }
            ringtone = activeRingtone

            // Register Volume Key receiver if not registered
            if (volumeReceiver == null) {
                // Any VOLUME_CHANGED_ACTION broadcast, whichever stream changed, stops both
                // ringtone and vibration through stopRingtoneOnly.
                volumeReceiver = object : android.content.BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        stopRingtoneOnly()
                    }
                }
                // The action is not a public constant, so it is given as a literal string.
                val filter = android.content.IntentFilter("android.media.VOLUME_CHANGED_ACTION")
                // Android 13 added exported/not-exported flags for runtime receivers, so on those
                // versions registration passes the export flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Registering on the application context lets the receiver outlive ctx when
                    // ctx is an activity or service.
                    ctx.applicationContext.registerReceiver(
                        volumeReceiver,
                        filter,
                        Context.RECEIVER_EXPORTED
                    )
                } else {
                    ctx.applicationContext.registerReceiver(volumeReceiver, filter)
                }
            }

            Log.d(TAG, "Native ringtone started successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error playing native ringtone: ${e.message}")
        }
    }

    private fun startVibration(ctx: Context) {
        try {
            // With repeat index 1, after the first pass the pattern loops from the first 1000 ms
            // pulse: a 5400 ms cycle with 3000 ms of vibration, repeating until stopVibration
            // cancels it.
            val pattern = longArrayOf(0, 1000, 800, 1000, 800, 1000, 800)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The safe cast means a missing service leaves vibrator null, and nothing
                // vibrates.
                val vm = ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                vibrator = vm?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                vibrator = ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
            vibrator?.apply {
                // Devices without a vibrator skip the call entirely.
                if (hasVibrator()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrate(VibrationEffect.createWaveform(pattern, 1))
                    } else {
                        @Suppress("DEPRECATION")
                        vibrate(pattern, 1) // Repeat starting at index 1
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error starting vibration: ${e.message}")
        }
    }

    private fun stopRingtone() {
        try {
            ringtone?.let {
                // stop() is only called on a ringtone that is still playing.
                if (it.isPlaying) {
                    it.stop()
                }
            }
            ringtone = null
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping ringtone: ${e.message}")
        }
        try {
            // Unregister errors, such as a receiver already unregistered, are swallowed, and the
            // field is cleared only when unregistering succeeds.
            volumeReceiver?.let { receiver ->
                appContext?.unregisterReceiver(receiver)
            }
            volumeReceiver = null
        } catch (_: Exception) {}
    }

    private fun stopVibration() {
        try {
            // cancel() also ends the repeating waveform, which would otherwise never stop on its
            // own.
            vibrator?.cancel()
            vibrator = null
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping vibration: ${e.message}")
        }
    }

    /**
     * Also invoked by the timeout runnable. Clearing autoTimeoutRunnable stops a pending avatar
     * re-post from bringing the notification back, because that re-post compares against this
     * field.
     */
    fun cancel(ctx: Context) {
        autoTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        autoTimeoutRunnable = null
        stopRingtone()
        stopVibration()
        releaseWakeLock()
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(NOTIFICATION_ID)

        // Dismiss the call screen if it's still on screen
        activeCallActivity?.finish()
        activeCallActivity = null
        Log.d(TAG, "Cancelled incoming call notification and dismissed activeCallActivity")
    }

    // ── Avatar loading ─────────────────────

    /**
     * Create a colored circle with the name's initial as fallback while the avatar loads.
     */
    fun createInitialAvatar(letter: String): Bitmap {
        // 192 px square; the text size below works out to 0.45 × 192 = 86.4 px.
        val size = 192
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF5865F2.toInt()
        }
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)

        paint.color = Color.WHITE
        paint.textSize = size * 0.45f
        paint.textAlign = Paint.Align.CENTER
        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        
        // Clean the letter so that if it's the fallback ID, we don't draw garbage
        val cleanLetter = letter.replace("Voice: #", "")
            .replace("Stage: ", "")
            .replace("In Call: ", "")
            .trim()
        
        // An empty or all-prefix name draws "C".
        val displayLetter = if (cleanLetter.isNotEmpty()) cleanLetter.take(1).uppercase() else "C"
        val bounds = Rect()
        paint.getTextBounds(displayLetter, 0, displayLetter.length, bounds)
        // Baseline is the centre plus half the glyph height minus its bottom. Example: bounds top
        // −62 and bottom 0 give baseline 96 + 31 = 127, so the glyph spans 65 to 127, centred on
        // 96.
        canvas.drawText(displayLetter, size / 2f, size / 2f + bounds.height() / 2f - bounds.bottom, paint)
        return bitmap
    }

    /**
     * Crop a bitmap into a perfect circle (center-crop).
     */
    fun getCircularBitmap(src: Bitmap): Bitmap {
        // Side of the output is the shorter edge of the source.
        val size = Math.min(src.width, src.height)
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val rect = Rect(0, 0, size, size)
        canvas.drawARGB(0, 0, 0, 0)
        // The opaque circle acts as a mask: SRC_IN then keeps source pixels only where the circle
        // was drawn, leaving the corners transparent.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        // Centres the crop. Example: for 300×200, size is 200, offX 50 and offY 0, so the middle
        // 200 columns are kept.
        val offX = (src.width - size) / 2
        val offY = (src.height - size) / 2
        canvas.drawBitmap(src, Rect(offX, offY, offX + size, offY + size), rect, paint)
        return output
    }

    /**
     * Load the avatar from a local file path or HTTP URL synchronously (called on a background thread).
     */
    fun loadAvatar(callerName: String, avatarUrl: String?): Bitmap {
        // Without a URL or path, the initial avatar is the result.
        if (avatarUrl.isNullOrEmpty()) return createInitialAvatar(callerName)

        try {
            val loaded: Bitmap? = when {
                // Only http and https prefixes go to the network; any other string is treated as a
                // file path.
                avatarUrl.startsWith("http://") || avatarUrl.startsWith("https://") -> {
                    val conn = java.net.URL(avatarUrl).openConnection() as HttpURLConnection
                    // Each limit is 3 s, so a slow server fails fast and the initial avatar is
                    // used instead.
                    conn.connectTimeout = 3000
                    conn.readTimeout    = 3000
                    conn.doInput        = true
                    conn.connect()
                    try {
                        // decodeStream returns null for data it cannot decode, which falls through
                        // to the initial avatar.
                        conn.inputStream.use { BitmapFactory.decodeStream(it) }
                    } finally {
                        conn.disconnect()
                    }
                }
                else -> {
                    // Local file path
                    val file = File(avatarUrl)
                    // A missing file yields null and the initial avatar.
                    if (file.exists()) BitmapFactory.decodeFile(file.absolutePath) else null
                }
            }

            if (loaded != null) {
                return getCircularBitmap(loaded)
            }
        } catch (e: Exception) {
            // Any failure, such as a timeout or a bad URL, is only logged; the fallback below
            // still returns a bitmap.
            Log.w(TAG, "Failed loading avatar: ${e.message}")
        }
        return createInitialAvatar(callerName)
    }

    fun show(ctx: Context, callerId: Long, callerName: String, avatarUrl: String?, isVideo: Boolean) {
        // The channel must exist before the post below, or the first call after install is dropped.
        createNotificationChannel(ctx)?.join()
        // The wake lock is taken before any sound or notification so the screen turns on with the
        // alert.
        acquireWakeLock(ctx)

        // Read user notification preferences from SharedPreferences.
        // Default: sound=true, vibrate=true. Only relevant in "normal" and "vibrate" ring modes.
        val prefs = ctx.getSharedPreferences("rensalor_bg_prefs", Context.MODE_PRIVATE)
        // Both preferences default to true when never set.
        val userWantsSound = prefs.getBoolean("notif_sound", true)
        val userWantsVibrate = prefs.getBoolean("notif_vibrate", true)

        val audioManager = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // A missing AudioManager is treated as normal mode. Outcome: in normal mode both alerts
        // start, in vibrate mode only vibration, and in silent mode neither.
        val ringerMode = audioManager?.ringerMode ?: AudioManager.RINGER_MODE_NORMAL

        // Vibration: always if user enabled it, unless device is in full silent mode.
        if (userWantsVibrate && ringerMode != AudioManager.RINGER_MODE_SILENT) {
            startVibration(ctx)
        }

        // Ringtone: only in normal mode.
        if (userWantsSound && ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            startRingtone(ctx)
        }

        // Start 35s timeout; on expiry the alert is cancelled as if the call was never handled.
        autoTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        // The runnable captures ctx and cancels through it when the delay expires.
        val timeoutRunnable = Runnable {
            Log.d(TAG, "Incoming call timed out after ${TIMEOUT_MS / 1000}s — auto-cancelling alert")
            cancel(ctx)
        }
        autoTimeoutRunnable = timeoutRunnable
        mainHandler.postDelayed(timeoutRunnable, TIMEOUT_MS)

        // The drawn initial is posted first so the notification appears without waiting for the
        // avatar download.
        val initialBmp = createInitialAvatar(callerName)
        postNotification(ctx, callerId, callerName, initialBmp, isVideo, avatarUrl)

        // If device is screen-off or keyguard-locked, launch IncomingCallActivity immediately.
        val km = ctx.getSystemService(Context.KEYGUARD_SERVICE) as? android.app.KeyguardManager
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // A non-interactive device is treated as screen-off.
        val isScreenOff = pm != null && !pm.isInteractive
        val isLocked = km != null && km.isKeyguardLocked

        // In either state, the activity is started directly in addition to the full-screen intent
        // on the notification.
        if (isLocked || isScreenOff) {
            try {
                val launchIntent = Intent(ctx, IncomingCallActivity::class.java).apply {
                    putExtra("extra_caller_id", callerId)
                    putExtra("extra_caller_name", callerName)
                    putExtra("extra_is_video", isVideo)
                    putExtra("extra_avatar_url", avatarUrl ?: "")
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                ctx.startActivity(launchIntent)
                Log.d(TAG, "Directly launched IncomingCallActivity on lockscreen/screen off")
            } catch (e: Exception) {
                Log.e(TAG, "Failed directly launching IncomingCallActivity: ${e.message}")
            }
        }

        // With no URL, the initial avatar already posted is final, so no thread is started.
        if (!avatarUrl.isNullOrEmpty()) {
            Thread {
                try {
                    val loadedBmp = loadAvatar(callerName, avatarUrl)
                    // Re-posted on the main thread only while this call is still the one ringing:
                    // cancel() clears its timeout, and a newer call replaces it.
                    mainHandler.post {
                        // The comparison is by reference, so even a new show() for the same caller
                        // counts as a different call.
                        if (autoTimeoutRunnable === timeoutRunnable) {
                            postNotification(ctx, callerId, callerName, loadedBmp, isVideo, avatarUrl)
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Background avatar load failed: ${e.message}")
                }
            }.start()
        }
    }

    /**
     * Stop ringtone and vibration without dismissing the notification.
     */
    fun stopRingtoneOnly() {
        // Only sound and vibration stop; the timeout, wake lock and notification remain until
        // cancel() runs.
        stopRingtone()
        stopVibration()
        Log.d(TAG, "Ringtone silenced by user (volume key)")
    }
}
