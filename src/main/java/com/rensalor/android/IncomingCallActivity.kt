/*
 * Presents an incoming call as a full-screen activity that can appear over the lock screen. It
 * reads the caller id, name, video flag and avatar URL from the launching intent and builds its
 * whole view tree in code. While alive, the activity records itself in IncomingCallManager, and
 * onDestroy clears that reference only if it still points here. Answering and declining both call
 * IncomingCallManager.cancel, send an explicit broadcast to CallActionReceiver with the caller id,
 * and finish; answering may first wait for keyguard dismissal. The avatar starts as a drawn
 * monogram and is swapped for the downloaded image once a worker thread decodes it.
 */
package com.rensalor.android

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import java.net.HttpURLConnection
import java.net.URL

// Native full-screen ringing UI for an incoming call: caller avatar, name,
// and Answer / Decline buttons, shown over the lock screen.
class IncomingCallActivity : Activity() {
    /**
     * Holds -1 when neither a long nor an int caller id extra is present. If the extra was stored
     * as Int 42, getLongExtra gives -1, so the int read gives 42 and this becomes 42L. The value
     * is forwarded unchanged in both broadcasts.
     */
    private var callerId: Long = -1L
    /**
     * The fallback is also what generateMonogram draws an initial from when no name extra was
     * sent.
     */
    private var callerName: String = "Someone"
    /**
     * Chooses the voice or video status string, and is sent only in the answer broadcast.
     */
    private var isVideo: Boolean = false
    /**
     * Kept so setAvatarBitmap, which runs later on the UI thread, can replace the monogram.
     */
    private var avatarImageView: ImageView? = null
    /**
     * Kept so onDestroy unregisters the exact callback instance that was registered.
     */
    private var backInvokedCallback: OnBackInvokedCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set before the auto-answer check below, since that check can finish the activity during
        // onCreate.
        IncomingCallManager.activeCallActivity = this

        // Show over the keyguard and turn the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        // Keeps the display awake for as long as this window is visible, independently of the
        // one-time turn-on request above.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Full-screen, status bar hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Lets the content draw under the system bars, so the dark background fills the whole
            // screen.
            window.setDecorFitsSystemWindows(false)
            // The window's insetsController throws before the decor view exists, so it is asked of
            // the decor view, which keeps the calls until it is attached.
            window.decorView.windowInsetsController?.let { controller ->
                controller.hide(WindowInsets.Type.statusBars())
                controller.systemBarsBehavior =
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_FULLSCREEN
            )
        }

        // Android 13+ — the system back gesture is treated as Decline.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The lambda runs handleDecline, so a back gesture sends the decline broadcast and
            // finishes.
            val cb = OnBackInvokedCallback { handleDecline() }
            backInvokedCallback = cb
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                cb,
            )
        }

        // Caller info from the intent extras.
        callerId = intent.getLongExtra("extra_caller_id", -1L)
            .takeIf { it != -1L }
            ?: intent.getIntExtra("extra_caller_id", -1).toLong()
        // Also feeds the name label and the monogram initial built in buildLayout.
        callerName = intent.getStringExtra("extra_caller_name") ?: "Someone"
        isVideo = intent.getBooleanExtra("extra_is_video", false)

        // May be null or empty, in which case buildLayout starts no download.
        val avatarUrl = intent.getStringExtra("extra_avatar_url")

        // Built before the auto-answer check, so the views exist if handleAnswer waits on keyguard
        // dismissal and the activity stays up.
        buildLayout(avatarUrl)

        // Honour an auto-answer request.
        if (intent.getBooleanExtra("extra_auto_answer", false)) {
            // Auto-answer goes through the same keyguard check as tapping Answer.
            handleAnswer()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls return the re-delivered one.
        setIntent(intent)
        // Re-delivered intent while already alive: honour auto-answer.
        if (intent?.getBooleanExtra("extra_auto_answer", false) == true) {
            // Answers with the caller fields this instance already holds from onCreate.
            handleAnswer()
        }
    }

    override fun onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            backInvokedCallback?.let {
                try {
                    // A failure to unregister is ignored so that super.onDestroy still runs.
                    onBackInvokedDispatcher.unregisterOnBackInvokedCallback(it)
                } catch (_: Exception) {
                    // best-effort
                }
            }
            backInvokedCallback = null
        }
        // A newer instance may already have replaced the reference, so it is cleared only if it
        // still names this activity.
        if (IncomingCallManager.activeCallActivity == this) {
            IncomingCallManager.activeCallActivity = null
        }
        super.onDestroy()
    }

    /**
     * Covers versions where no OnBackInvokedCallback was registered in onCreate.
     */
    override fun onBackPressed() {
        // Treat the system back gesture as the explicit Decline action.
        handleDecline()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Volume and power keys stop the ringtone only — they don't answer
        // the call (user must explicitly tap a button).
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_POWER -> {
                // Returning true consumes the key, so the default handling (such as a volume
                // change) does not run; every other key goes to super.
                IncomingCallManager.stopRingtoneOnly()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    // ─── Layout ────────────────────────────────────────────────────────────────

    private fun buildLayout(avatarUrl: String?) {
        // Root is a RelativeLayout so the caller column can sit vertically
        // centred while the button row + logo pin to their edges.
        val root = RelativeLayout(this).apply {
            setBackgroundColor(Color.parseColor("#0E1015"))
        }

        // ── Logo strip (top) ─────────────────────────────────────────────
        val logoColumn = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
        }
        // Pins the logo block to the top, centred horizontally and 52 dp down; at density 2.75
        // that is 143 px after truncation.
        val logoColumnParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            addRule(RelativeLayout.ALIGN_PARENT_TOP)
            addRule(RelativeLayout.CENTER_HORIZONTAL)
            topMargin = dpToPx(52)
        }

        val logoRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        val logoRowParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { gravity = Gravity.CENTER_HORIZONTAL }

        val logoIcon = ImageView(this).apply {
            // Explicit 32dp square.
            val size = dpToPx(32)
            layoutParams = LinearLayout.LayoutParams(size, size)
            setImageResource(R.mipmap.ic_launcher)
        }
        logoRow.addView(logoIcon)

        val logoLabel = TextView(this).apply {
            text = "ACME"
            setTextColor(Color.WHITE)
            textSize = 17f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            letterSpacing = 0.16f
            includeFontPadding = false
            // The 10 dp left padding is the gap between the icon and the label.
            setPadding(dpToPx(10), 0, 0, 0)
        }
        logoRow.addView(logoLabel)

        val subtitle = TextView(this).apply {
            text = NativeStrings.text(this@IncomingCallActivity, R.string.native_direct_call)
            setTextColor(Color.parseColor("#949BA4"))
            textSize = 12f
            gravity = Gravity.CENTER
            includeFontPadding = false
            setPadding(0, dpToPx(6), 0, 0)
        }
        val subtitleParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { gravity = Gravity.CENTER_HORIZONTAL }

        logoColumn.addView(logoRow, logoRowParams)
        logoColumn.addView(subtitle, subtitleParams)

        root.addView(logoColumn, logoColumnParams)

        // ── Caller column (center) ───────────────────────────────────────────
        val callerColumn = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        // CENTER_IN_PARENT keeps the caller block vertically centred regardless of the heights of
        // the top and bottom blocks.
        val callerColumnParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT,
        ).apply { addRule(RelativeLayout.CENTER_IN_PARENT) }

        // The same pixel size is used for the view and the monogram bitmap, so the bitmap maps 1:1
        // onto the view.
        val avatarSize = dpToPx(128)
        val avatar = ImageView(this).apply {
            layoutParams = LinearLayout.LayoutParams(avatarSize, avatarSize)
            // Monogram placeholder immediately; replaced when the avatar
            // bitmap is downloaded (see loadAvatarAsync below).
            setImageBitmap(generateMonogram(callerName, avatarSize))
        }
        avatarImageView = avatar

        // Low-alpha breathing effect so the ringing state is visibly alive.
        val anim = AlphaAnimation(0.72f, 1f).apply {
            // Fades from 0.72 to 1 over 1000 ms and back, so each full pulse lasts 2 s and repeats
            // without end.
            duration = 1000
            repeatMode = AlphaAnimation.REVERSE
            repeatCount = AlphaAnimation.INFINITE
        }
        avatarImageView?.startAnimation(anim)

        // The field was just assigned above, so the view added here is never null.
        callerColumn.addView(avatarImageView)

        val nameText = TextView(this).apply {
            text = callerName
            setTextColor(Color.WHITE)
            textSize = 25f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setPadding(dpToPx(24), dpToPx(20), dpToPx(24), dpToPx(6))
        }
        callerColumn.addView(nameText)

        val statusText = TextView(this).apply {
            // The video flag from the intent picks which status string is shown.
            text = NativeStrings.text(
                this@IncomingCallActivity,
                if (isVideo) R.string.native_incoming_video else R.string.native_incoming_voice,
            )
            setTextColor(Color.parseColor("#949BA4"))
            textSize = 15f
            gravity = Gravity.CENTER
        }
        callerColumn.addView(statusText)

        root.addView(callerColumn, callerColumnParams)

        // ── Decline + Answer buttons (bottom) ─────────────────────────────────
        val btnRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        val btnRowParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            // Pins the button row to the bottom edge, 56 dp up.
            bottomMargin = dpToPx(56)
        }

        // Left: Decline (red button + label under it).
        val declineCol = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // With 36 dp of padding on each side, the two 70 dp buttons end up 72 dp apart
            // whenever the labels are no wider than the buttons.
            setPadding(dpToPx(36), 0, dpToPx(36), 0)
        }
        val declineFab = createCircleIconButton(
            backgroundColor = Color.parseColor("#ED4245"),
            drawCheck = false,
        ).apply {
            setOnClickListener { handleDecline() }
        }
        val declineLabel = TextView(this).apply {
            text = NativeStrings.text(this@IncomingCallActivity, R.string.native_decline)
            setTextColor(Color.parseColor("#DBDEE1"))
            textSize = 13.5f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            includeFontPadding = false
            setPadding(0, dpToPx(10), 0, 0)
        }
        declineCol.addView(declineFab)
        declineCol.addView(declineLabel)
        btnRow.addView(declineCol)

        // Right: Answer (green button + label).
        val answerCol = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dpToPx(36), 0, dpToPx(36), 0)
        }
        val answerFab = createCircleIconButton(
            backgroundColor = Color.parseColor("#23A55A"),
            drawCheck = true,
        ).apply {
            setOnClickListener { handleAnswer() }
        }
        val answerLabel = TextView(this).apply {
            text = NativeStrings.text(this@IncomingCallActivity, R.string.native_answer)
            setTextColor(Color.parseColor("#DBDEE1"))
            textSize = 13.5f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            includeFontPadding = false
            setPadding(0, dpToPx(10), 0, 0)
        }
        answerCol.addView(answerFab)
        answerCol.addView(answerLabel)
        btnRow.addView(answerCol)

        root.addView(btnRow, btnRowParams)

        // Installed only after the whole tree is assembled; the avatar download starts afterwards
        // so it can target a view that is already shown.
        setContentView(root)

        // Fetch the avatar bitmap on a background thread. Failures silently
        // leave the monogram in place.
        if (!avatarUrl.isNullOrEmpty()) {
            // Creates one plain thread per layout build; the result comes back through
            // runOnUiThread inside loadAvatarAsync.
            Thread { loadAvatarAsync(avatarUrl) }.start()
        }
    }

    // Runs on the worker thread: downloads the avatar, crops it to a circle
    // and hands it to the UI thread.
    private fun loadAvatarAsync(url: String) {
        var connection: HttpURLConnection? = null
        try {
            // A URL whose connection is not HTTP fails this cast, and the catch below then keeps
            // the monogram.
            connection = URL(url).openConnection() as HttpURLConnection
            // Connect and read each get 4000 ms, so a stalled server gives up within those limits
            // instead of hanging the thread.
            connection.connectTimeout = 4000
            connection.readTimeout = 4000
            // decodeStream returns null for data that is not an image, and use closes the stream
            // either way.
            val bitmap = connection.inputStream.use { BitmapFactory.decodeStream(it) }
            if (bitmap != null) {
                // Cropping happens on the worker thread, so only the final setImageBitmap runs on
                // the UI thread.
                val circular = makeCircularBitmap(bitmap)
                runOnUiThread { setAvatarBitmap(circular) }
            }
        } catch (_: Exception) {
            // keep the monogram
        } finally {
            try {
                // The connection is released even when decoding or the HTTP request threw.
                connection?.disconnect()
            } catch (_: Exception) {
                // best-effort
            }
        }
    }

    private fun setAvatarBitmap(bitmap: Bitmap) {
        // The download can finish after the user has answered or declined, so a late result is
        // dropped.
        if (isFinishing || isDestroyed) return
        avatarImageView?.setImageBitmap(bitmap)
    }

    /**
     * Paints a filled 70 dp circle in the given colour into a bitmap, strokes a white check or
     * cross centred on it, and wraps the result in an ImageView; callers attach the click
     * listener.
     */
    private fun createCircleIconButton(
        backgroundColor: Int,
        drawCheck: Boolean,
    ): View {
        val size = dpToPx(70)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = backgroundColor
        }
        // Half the size serves as both the centre coordinate and the radius; for example, 192 px
        // gives a circle centred at (96, 96).
        val radius = size / 2f
        canvas.drawCircle(radius, radius, radius, paint)

        // Hand-drawn check or close glyph in white.
        paint.color = Color.WHITE
        paint.style = Paint.Style.STROKE
        // The width is truncated to whole pixels; at density 2.75, 3.6 dp becomes 9.9 and then 9
        // px.
        paint.strokeWidth = dpToPx(3.6f).toFloat()
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        if (drawCheck) {
            val path = Path().apply {
                // Offsets from the centre in dp are (-13,-1) then (-4,+9) then (+14,-9): a short
                // stroke down-right followed by a longer one up-right.
                moveTo(radius - dpToPx(13f), radius - dpToPx(1f))
                lineTo(radius - dpToPx(4f), radius + dpToPx(9f))
                lineTo(radius + dpToPx(14f), radius - dpToPx(9f))
            }
            canvas.drawPath(path, paint)
        } else {
            // Two diagonals reaching 10.5 dp from the centre along both axes form the cross.
            val half = dpToPx(10.5f)
            canvas.drawLine(
                radius - half,
                radius - half,
                radius + half,
                radius + half,
                paint,
            )
            canvas.drawLine(
                radius + half,
                radius - half,
                radius - half,
                radius + half,
                paint,
            )
        }

        // The view is sized to the bitmap, so the glyph is not scaled.
        return ImageView(this).apply {
            layoutParams = LinearLayout.LayoutParams(size, size)
            setImageBitmap(bitmap)
        }
    }

    /**
     * Draws a filled circle with the first character of the name uppercased, or "U" for an empty
     * name, centred in a square bitmap.
     */
    private fun generateMonogram(name: String, size: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#5865F2")
        }
        val radius = size / 2f
        canvas.drawCircle(radius, radius, radius, bgPaint)

        val initial =
            if (name.isNotEmpty()) name.substring(0, 1).uppercase() else "U"
        // The text size is 42% of the bitmap; a 384 px bitmap gives 161.28 px text.
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = size * 0.42f
            typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.CENTER
        }
        // The ascent is negative and the descent positive. Subtracting half their sum drops the
        // baseline so the glyph's vertical middle sits on the centre; with ascent -150 and descent
        // 40, the baseline is 192 + 55 = 247.
        val ascentPlusDescent = textPaint.descent() + textPaint.ascent()
        val baseline = radius - ascentPlusDescent / 2f
        canvas.drawText(initial, radius, baseline, textPaint)
        return bitmap
    }

    private fun makeCircularBitmap(source: Bitmap): Bitmap {
        // Crops a centred square: a 300×200 source gives size 200 and a source rect of (50, 0,
        // 250, 200).
        val size = minOf(source.width, source.height)
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val srcRect = Rect(
            (source.width - size) / 2,
            (source.height - size) / 2,
            (source.width - size) / 2 + size,
            (source.height - size) / 2 + size,
        )
        val dstRect = Rect(0, 0, size, size)
        // The opaque circle is drawn first so that SRC_IN keeps source pixels only inside it; the
        // corners stay transparent.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(source, srcRect, dstRect, paint)
        return output
    }

    // ─── Button handlers ───────────────────────────────────────────────────────

    private fun handleAnswer() {
        // Dismiss keyguard first if the device is locked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val km = getSystemService(Context.KEYGUARD_SERVICE)
            // The `is` check also covers a null service.
            if (km is KeyguardManager && km.isKeyguardLocked) {
                // Only success is handled. If dismissal is cancelled or fails, no broadcast is
                // sent and the ringing screen stays up.
                km.requestDismissKeyguard(
                    this,
                    object : KeyguardManager.KeyguardDismissCallback() {
                        override fun onDismissSucceeded() {
                            finishAnswered()
                        }
                    },
                )
                // Returns here so the answer is sent only after the device is unlocked.
                return
            }
        }
        // Reached on versions before O or when the keyguard is not locked.
        finishAnswered()
    }

    private fun finishAnswered() {
        // Cancelled before the broadcast goes out.
        IncomingCallManager.cancel(this)

        val broadcast = Intent(this, CallActionReceiver::class.java).apply {
            action = "com.rensalor.android.action.ANSWER_CALL"
            // Always sent as a Long extra, whichever type the launching intent used.
            putExtra("extra_caller_id", callerId)
            putExtra("extra_is_video", isVideo)
        }
        sendBroadcast(broadcast)

        // Finishing leads to onDestroy, which unregisters the back callback and clears the manager
        // reference.
        finish()
    }

    private fun handleDecline() {
        IncomingCallManager.cancel(this)

        val broadcast = Intent(this, CallActionReceiver::class.java).apply {
            // Unlike answer, the decline broadcast carries no video flag.
            action = "com.rensalor.android.action.DECLINE_CALL"
            putExtra("extra_caller_id", callerId)
        }
        sendBroadcast(broadcast)

        finish()
    }

    // ─── Helpers ───────────────────────────────────────────────────────────────

    private fun dpToPx(dp: Int): Int =
        (dp * resources.displayMetrics.density).toInt()

    /**
     * Used for fractional dp values; like the Int overload, it truncates toward zero.
     */
    private fun dpToPx(dp: Float): Int =
        (dp * resources.displayMetrics.density).toInt()
}
