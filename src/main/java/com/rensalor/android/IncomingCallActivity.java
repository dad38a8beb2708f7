/*
 * Shows a full-screen incoming-call screen that can appear over the lock screen, built entirely in
 * code with a pulsing avatar, the caller name, and decline and answer buttons. onCreate registers
 * the activity with IncomingCallManager, reads the caller id, name, video flag and avatar URL from
 * the launching intent, builds the layout, and may answer at once when the intent asks for
 * auto-answer. A background thread fetches the avatar and posts it onto avatarImageView on the UI
 * thread, replacing a drawn monogram. Answering and declining both cancel through
 * IncomingCallManager, broadcast an action carrying the caller id to CallActionReceiver, and
 * finish; onDestroy clears the manager's reference only if it still points at this instance.
 */
package com.rensalor.android;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import unnamed.BackInvokedHelper;
import unnamed.LockScreenHelper;
import unnamed.WindowHelper;

public final class IncomingCallActivity extends Activity {
    /**
     * Stays -1 when the intent carries no id in either long or int form, and is then broadcast as
     * -1.
     */
    private long callerId = -1;
    /**
     * Also used when the name extra is null, so the monogram then shows "S".
     */
    private String callerName = "Someone";
    private boolean isVideo = false;
    /**
     * Assigned on the UI thread in buildLayout and later read by setAvatarBitmap, which runs from
     * a post made by the fetch thread.
     */
    private ImageView avatarImageView;
    /**
     * Kept only so onDestroy can unregister the same callback instance that was registered.
     */
    private OnBackInvokedCallback backInvokedCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any setup, so a newer instance replaces the manager's reference and
        // onDestroy below does not clear a newer one.
        IncomingCallManager.INSTANCE.setActiveCallActivity(this);

        // API 27 and up go through the helper calls; older releases get the same lock-screen
        // behaviour from window flags.
        if (Build.VERSION.SDK_INT >= 27) {
            LockScreenHelper.showWhenLocked(this);
            LockScreenHelper.turnScreenOn(this);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Applied on every version so the display stays lit while this screen is up.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // API 30 and up hide the status bar through the insets controller; older releases use the
        // system UI visibility flags instead.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowHelper.configureDecor(getWindow());
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars());
                WindowHelper.configureBarsBehavior(controller);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_FULLSCREEN
            );
        }

        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33 and up a back gesture goes to this callback and declines the call; older
            // releases reach the same handleDecline through onBackPressed.
            backInvokedCallback = () -> handleDecline();
            BackInvokedHelper.registerCallback(getOnBackInvokedDispatcher(), backInvokedCallback);
        }

        // A sender may store the id as an int; getLongExtra then yields the default, so an int 42
        // gives -1 here and the int read below recovers 42.
        long callerIdLong = getIntent().getLongExtra("extra_caller_id", -1L);
        if (callerIdLong == -1L) {
            callerIdLong = (long) getIntent().getIntExtra("extra_caller_id", -1);
        }
        callerId = callerIdLong;
        String name = getIntent().getStringExtra("extra_caller_name");
        callerName = name != null ? name : "Someone";
        isVideo = getIntent().getBooleanExtra("extra_is_video", false);

        String avatarUrl = getIntent().getStringExtra("extra_avatar_url");
        buildLayout(avatarUrl);
        // Runs after buildLayout, so the content view already exists when handleAnswer starts
        // dismissing the keyguard or finishing.
        if (getIntent().getBooleanExtra("extra_auto_answer", false)) {
            handleAnswer();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the new extras, but only the auto-answer flag
        // is acted on; callerId, callerName and isVideo keep the values read in onCreate.
        setIntent(intent);
        if (intent != null && intent.getBooleanExtra("extra_auto_answer", false)) {
            handleAnswer();
        }
    }

    /**
     * Builds a RelativeLayout with the header pinned to the top, the avatar block centred and the
     * button row pinned to the bottom, then starts the avatar fetch once the view is set.
     */
    private void buildLayout(String avatarUrl) {
        // Root — full screen dark background
        RelativeLayout root = new RelativeLayout(this);
        root.setBackgroundColor(0xff0e1015);

        // ── Top: RENSALOR header ────────────────────────────────────────────
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams headerLp =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        headerLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        headerLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // dp converts to pixels at the screen density, so these margins keep the same physical
        // size across devices.
        headerLp.topMargin = dp(52);

        // Logo row — icon + text side by side
        LinearLayout logoRow = new LinearLayout(this);
        logoRow.setOrientation(LinearLayout.HORIZONTAL);
        logoRow.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams logoRowLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        logoRowLp.gravity = Gravity.CENTER_HORIZONTAL;

        ImageView logoIcon = new ImageView(this);
        int logoSize = dp(28);
        logoIcon.setLayoutParams(new LinearLayout.LayoutParams(logoSize, logoSize));
        logoIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logoIcon.setImageResource(R.drawable.ic_rensalor_logo);
        logoRow.addView(logoIcon);

        TextView logoTitle = new TextView(this);
        logoTitle.setText("RENSALOR");
        logoTitle.setTextColor(0xffffffff);
        logoTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
        logoTitle.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        logoTitle.setLetterSpacing(0.16f);
        logoTitle.setIncludeFontPadding(false);
        logoTitle.setPadding(dp(10), 0, 0, 0);
        logoRow.addView(logoTitle);

        header.addView(logoRow, logoRowLp);

        TextView directCallLabel = new TextView(this);
        directCallLabel.setText(NativeStrings.INSTANCE.text(this, R.string.native_direct_call));
        directCallLabel.setTextColor(0xff949ba4);
        directCallLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        directCallLabel.setGravity(Gravity.CENTER);
        directCallLabel.setIncludeFontPadding(false);
        directCallLabel.setPadding(0, dp(6), 0, 0);
        LinearLayout.LayoutParams directCallLabelLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        directCallLabelLp.gravity = Gravity.CENTER_HORIZONTAL;
        header.addView(directCallLabel, directCallLabelLp);

        root.addView(header, headerLp);

        // ── Center: Avatar + Name ─────────────────────────────────────────
        LinearLayout center = new LinearLayout(this);
        center.setOrientation(LinearLayout.VERTICAL);
        center.setGravity(Gravity.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams centerLp =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        centerLp.addRule(RelativeLayout.CENTER_IN_PARENT);

        // Avatar image
        int avatarSize = dp(128);
        avatarImageView = new ImageView(this);
        LinearLayout.LayoutParams avatarLp =
                new LinearLayout.LayoutParams(avatarSize, avatarSize);
        avatarImageView.setLayoutParams(avatarLp);

        // Draw monogram placeholder immediately so the user sees something
        avatarImageView.setImageBitmap(generateMonogram(callerName, avatarSize));

        // Pulse animation
        AlphaAnimation pulse = new AlphaAnimation(0.72f, 1f);
        // Alpha runs from 0.72 to 1 over 1000 ms and back, endlessly, so one full pulse lasts 2
        // seconds.
        pulse.setDuration(1000);
        pulse.setRepeatMode(Animation.REVERSE);
        pulse.setRepeatCount(Animation.INFINITE);
        if (avatarImageView != null) avatarImageView.startAnimation(pulse);

        center.addView(avatarImageView);

        // Caller name
        TextView nameText = new TextView(this);
        nameText.setText(callerName);
        nameText.setTextColor(0xffffffff);
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25f);
        nameText.setTypeface(Typeface.DEFAULT_BOLD);
        nameText.setGravity(Gravity.CENTER);
        nameText.setPadding(dp(24), dp(20), dp(24), dp(6));
        center.addView(nameText);

        // Subtitle
        TextView subText = new TextView(this);
        // isVideo picks the video or voice subtitle string.
        subText.setText(NativeStrings.INSTANCE.text(
                this,
                isVideo ? R.string.native_incoming_video : R.string.native_incoming_voice
        ));
        subText.setTextColor(0xff949ba4);
        subText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        subText.setGravity(Gravity.CENTER);
        center.addView(subText);

        root.addView(center, centerLp);

        // ── Bottom: Decline + Answer ──────────────────────────────────────
        LinearLayout buttonRow = new LinearLayout(this);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams btnRowLp =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        btnRowLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        btnRowLp.bottomMargin = dp(56);

        // Decline
        LinearLayout declineCol = new LinearLayout(this);
        declineCol.setOrientation(LinearLayout.VERTICAL);
        declineCol.setGravity(Gravity.CENTER_HORIZONTAL);
        declineCol.setPadding(dp(36), 0, dp(36), 0);

        // false draws a cross on the button; the answer button below passes true for a check mark.
        View declineBtn = createCircleIconButton(0xffed4245, false);
        declineBtn.setOnClickListener(v -> handleDecline());
        declineCol.addView(declineBtn);

        TextView declineLbl = new TextView(this);
        declineLbl.setText(NativeStrings.INSTANCE.text(this, R.string.native_decline));
        declineLbl.setTextColor(0xffdbdee1);
        declineLbl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        declineLbl.setTypeface(Typeface.DEFAULT_BOLD);
        declineLbl.setGravity(Gravity.CENTER);
        declineLbl.setIncludeFontPadding(false);
        declineLbl.setPadding(0, dp(10), 0, 0);
        declineCol.addView(declineLbl);

        buttonRow.addView(declineCol);

        // Answer
        LinearLayout answerCol = new LinearLayout(this);
        answerCol.setOrientation(LinearLayout.VERTICAL);
        answerCol.setGravity(Gravity.CENTER_HORIZONTAL);
        answerCol.setPadding(dp(36), 0, dp(36), 0);

        View answerBtn = createCircleIconButton(0xff23a55a, true);
        answerBtn.setOnClickListener(v -> handleAnswer());
        answerCol.addView(answerBtn);

        TextView answerLbl = new TextView(this);
        answerLbl.setText(NativeStrings.INSTANCE.text(this, R.string.native_answer));
        answerLbl.setTextColor(0xffdbdee1);
        answerLbl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        answerLbl.setTypeface(Typeface.DEFAULT_BOLD);
        answerLbl.setGravity(Gravity.CENTER);
        answerLbl.setIncludeFontPadding(false);
        answerLbl.setPadding(0, dp(10), 0, 0);
        answerCol.addView(answerLbl);

        buttonRow.addView(answerCol);

        root.addView(buttonRow, btnRowLp);

        // Set only after the whole tree is built, so the first frame shows the complete screen.
        setContentView(root);

        // ── Load avatar from URL async ────────────────────────────────────
        if (avatarUrl != null && !avatarUrl.isEmpty()) {
            // The network read runs off the UI thread; passing this lets the static fetch post
            // back to the activity. A null or empty URL keeps the monogram.
            new Thread(() -> fetchAvatar(avatarUrl, this)).start();
        }
    }

    // ── Avatar loading ────────────────────────────────────────────────────

    private static final void fetchAvatar(String urlString, IncomingCallActivity activity) {
        // Declared outside the try so the finally block can disconnect whatever was opened.
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlString);
            URLConnection conn = url.openConnection();
            // A URL that does not open an HTTP connection makes this cast throw, which lands in
            // the catch below and leaves the monogram in place.
            urlConnection = (HttpURLConnection) conn;
            // Connect and read are each limited to 4000 ms, so a stalled server ends in the catch
            // rather than leaving this thread waiting with no limit.
            urlConnection.setConnectTimeout(4000);
            urlConnection.setReadTimeout(4000);
            
            try (InputStream in = urlConnection.getInputStream()) {
                // decodeStream returns null for data it cannot decode; in that case nothing is
                // posted and the monogram stays.
                Bitmap raw = BitmapFactory.decodeStream(in);
                if (raw != null) {
                    // The crop is done on this background thread; only the final setImageBitmap is
                    // posted to the UI thread.
                    Bitmap circular = activity.makeCircularBitmap(raw);
                    activity.runOnUiThread(() -> setAvatarBitmap(activity, circular));
                }
            }
        } catch (Exception e) {
            // Monogram already set as default; silently ignore
        } finally {
            if (urlConnection != null) {
                // Runs on success and failure alike; errors from disconnect itself are swallowed.
                try { urlConnection.disconnect(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Runs on the UI thread via runOnUiThread, possibly after the user has already answered or
     * declined.
     */
    private static final void setAvatarBitmap(IncomingCallActivity activity, Bitmap bitmap) {
        // The fetch can finish after the activity has closed, so the bitmap is dropped instead of
        // being set on a dead view.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            if (activity.avatarImageView != null) {
                activity.avatarImageView.setImageBitmap(bitmap);
            }
        }
    }

    private Bitmap makeCircularBitmap(Bitmap src) {
        // Crops to the largest centred square, then masks it to a circle.
        int size = Math.min(src.getWidth(), src.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // For a 200x120 source, size is 120, left is 40 and top is 0, so columns 40 to 160 are
        // kept.
        int left = (src.getWidth() - size) / 2;
        int top = (src.getHeight() - size) / 2;
        android.graphics.Rect srcRect = new android.graphics.Rect(left, top, left + size, top + size);
        android.graphics.Rect dstRect = new android.graphics.Rect(0, 0, size, size);
        float r = size / 2f;
        // The opaque circle is drawn first; SRC_IN then keeps source pixels only where that circle
        // is, leaving the corners transparent.
        canvas.drawCircle(r, r, r, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, srcRect, dstRect, paint);
        return out;
    }

    // ── Monogram generation ───────────────────────────────────────────────

    private Bitmap generateMonogram(String name, int size) {
        // Draws a filled circle of diameter size with the first letter of the name centred on it.
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        // Circle background
        Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(0xff5865f2);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, circlePaint);

        // Letter
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(0xffffffff);
        textPaint.setTextSize(size * 0.42f);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // An empty name falls back to "U"; Locale.ROOT keeps the upper-casing the same whatever
        // the device locale.
        String letter = name.length() > 0 ? name.substring(0, 1).toUpperCase(Locale.ROOT) : "U";
        // ascent is negative and descent positive, so this shifts the baseline down to centre the
        // glyph; with ascent -40 and descent 10 the baseline sits 15 px below the middle.
        float yPos = canvas.getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(letter, size / 2f, yPos, textPaint);

        return bmp;
    }

    // ── Button actions ────────────────────────────────────────────────────

    private final void handleAnswer() {
        // Answering goes through this function so it can be run directly or handed to the
        // keyguard-dismiss callback.
        Function0<Unit> onUnlocked = this::answerCallAndFinish;

        if (Build.VERSION.SDK_INT >= 26) {
            Object service = getSystemService(Context.KEYGUARD_SERVICE);
            KeyguardManager km = service instanceof KeyguardManager ? (KeyguardManager) service : null;
            // On API 26 and up a locked keyguard is first asked to dismiss; the answer step is
            // handed to the callback built from onUnlocked instead of running here.
            if (km != null && km.isKeyguardLocked()) {
                km.requestDismissKeyguard(this, new IncomingCallActivity$handleAnswer$1(onUnlocked));
                return;
            }
        }
        // Reached below API 26, when no KeyguardManager is found, or when the keyguard is not
        // locked.
        onUnlocked.invoke();
    }

    /**
     * Cancels through the manager, broadcasts the decline with the caller id, then closes the
     * screen; used by the decline button, back press and the API 33 back callback.
     */
    private final void handleDecline() {
        IncomingCallManager.INSTANCE.cancel(this);
        Intent intent = new Intent(this, CallActionReceiver.class);
        intent.setAction("com.rensalor.android.action.DECLINE_CALL");
        intent.putExtra("extra_caller_id", callerId);
        sendBroadcast(intent);
        finish();
    }

    /**
     * Returns Unit so it can be used as a Function0 by handleAnswer; the broadcast also carries
     * isVideo, which the decline broadcast does not.
     */
    private final Unit answerCallAndFinish() {
        IncomingCallManager.INSTANCE.cancel(this);
        Intent intent = new Intent(this, CallActionReceiver.class);
        intent.setAction("com.rensalor.android.action.ANSWER_CALL");
        intent.putExtra("extra_caller_id", callerId);
        intent.putExtra("extra_is_video", isVideo);
        sendBroadcast(intent);
        finish();
        return Unit.INSTANCE;
    }

    @Override
    public void onBackPressed() {
        // Back press declines rather than simply closing the screen.
        handleDecline();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // These keys only silence the ringtone through the manager; the call screen stays up, and
        // returning true consumes the event.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_POWER:
                IncomingCallManager.INSTANCE.stopRingtoneOnly();
                return true;
        }
        // Any other key gets the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= 33) {
            OnBackInvokedCallback cb = backInvokedCallback;
            if (cb != null) {
                try {
                    // Any failure while unregistering is ignored so onDestroy still reaches the
                    // manager cleanup and super.onDestroy.
                    getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(cb);
                } catch (Exception ignored) {}
            }
            backInvokedCallback = null;
        }
        IncomingCallManager mgr = IncomingCallManager.INSTANCE;
        // Another IncomingCallActivity may have registered since this one was created; clearing
        // only when it is still this one keeps that newer reference.
        if (Objects.equals(mgr.getActiveCallActivity(), this)) {
            mgr.setActiveCallActivity(null);
        }
        super.onDestroy();
    }

    // ── View factories ────────────────────────────────────────────────────

    private View createCircleIconButton(int bgColor, boolean isAnswer) {
        // Renders a 70 dp circle with a white stroked icon into a bitmap; at density 2, s is 140
        // and cx and cy are both 70.
        int s = dp(70);
        Bitmap bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);

        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setColor(bgColor);
        c.drawCircle(s / 2f, s / 2f, s / 2f, bg);

        Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        iconPaint.setColor(0xffffffff);
        iconPaint.setStyle(Paint.Style.STROKE);
        iconPaint.setStrokeWidth(dp(3.6f));
        iconPaint.setStrokeCap(Paint.Cap.ROUND);
        iconPaint.setStrokeJoin(Paint.Join.ROUND);

        float cx = s / 2f;
        float cy = s / 2f;
        if (isAnswer) {
            Path p = new Path();
            // Three points make a check mark: down-right from the left arm to the bottom vertex,
            // then up to the upper right.
            p.moveTo(cx - dp(13), cy - dp(1));
            p.lineTo(cx - dp(4), cy + dp(9));
            p.lineTo(cx + dp(14), cy - dp(9));
            c.drawPath(p, iconPaint);
        } else {
            // Two diagonals through the centre with arms of d; at density 2, d is 21, so the cross
            // runs from (49,49) to (91,91).
            float d = dp(10.5f);
            c.drawLine(cx - d, cy - d, cx + d, cy + d, iconPaint);
            c.drawLine(cx + d, cy - d, cx - d, cy + d, iconPaint);
        }

        ImageView iv = new ImageView(this);
        iv.setLayoutParams(new LinearLayout.LayoutParams(s, s));
        iv.setImageBitmap(bmp);
        return iv;
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private int dp(int raw) {
        // The cast truncates, so dp(13) at density 2.75 gives 35, not 36.
        return (int) (raw * getResources().getDisplayMetrics().density);
    }

    /**
     * The float overload lets fractional values such as 3.6 or 10.5 be scaled before the same
     * truncation.
     */
    private int dp(float raw) {
        return (int) (raw * getResources().getDisplayMetrics().density);
    }
}
