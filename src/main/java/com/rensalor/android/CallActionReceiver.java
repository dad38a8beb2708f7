/*
 * Handles the broadcast actions behind an incoming-call notification: answer, silence and decline.
 * Answer and decline first dismiss the ringing call through IncomingCallManager. Answer then opens
 * IncomingCallActivity when the keyguard is locked. Otherwise it relaunches the app's launcher
 * activity and posts an onCallAnswerRequested message over MainActivity's method channel. Decline
 * tells BackgroundKeepAliveService to end the call and posts onCallDeclineRequested over the same
 * channel. Silence only stops the ringtone.
 */
package com.rensalor.android;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class CallActionReceiver extends BroadcastReceiver {

    public static final String TAG = "CallActionReceiver";

    public static final String ACTION_ANSWER = "com.rensalor.android.action.ANSWER_CALL";
    public static final String ACTION_DECLINE = "com.rensalor.android.action.DECLINE_CALL";
    public static final String ACTION_SILENCE = "com.rensalor.android.action.SILENCE_CALL";
    public static final String ACTION_OPEN_CHAT = "com.rensalor.android.action.OPEN_CHAT";
    public static final String ACTION_FULLSCREEN_CALL = "com.rensalor.android.action.FULLSCREEN_CALL";

    public static final String EXTRA_CALLER_ID = "extra_caller_id";
    public static final String EXTRA_CALLER_NAME = "extra_caller_name";
    public static final String EXTRA_IS_VIDEO = "extra_is_video";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The caller id may have been stored as a long or an int. For an int extra, getLongExtra
        // returns the -1 default, so the id is read again as an int; for example, an int 42 yields
        // 42. With no extra at all, the id stays -1.
        long callerId = intent.getLongExtra(EXTRA_CALLER_ID, -1L);
        if (callerId == -1L) callerId = intent.getIntExtra(EXTRA_CALLER_ID, -1);
        boolean isVideo = intent.getBooleanExtra(EXTRA_IS_VIDEO, false);
        Log.d(TAG, "onReceive action=" + action + " callerId=" + callerId + " isVideo=" + isVideo);

        // A null action is logged above and then dropped.
        if (action == null) return;
        switch (action) {
            case ACTION_ANSWER:
                IncomingCallManager.INSTANCE.cancel(context);

                // When the keyguard is showing, answer through the full-screen call activity
                Object keyguardService = context.getSystemService(Context.KEYGUARD_SERVICE);
                KeyguardManager km = keyguardService instanceof KeyguardManager
                    ? (KeyguardManager) keyguardService : null;
                // If the service is not a KeyguardManager, km is null and the device is treated as
                // unlocked.
                if (km != null && km.isKeyguardLocked()) {
                    Intent activity = new Intent(context, IncomingCallActivity.class);
                    activity.putExtra(EXTRA_CALLER_ID, callerId);
                    String callerName = intent.getStringExtra(EXTRA_CALLER_NAME);
                    // A missing caller name falls back to "Caller".
                    activity.putExtra(EXTRA_CALLER_NAME, callerName != null ? callerName : "Caller");
                    activity.putExtra(EXTRA_IS_VIDEO, isVideo);
                    activity.putExtra("extra_auto_answer", true);
                    // NEW_TASK is required to start an activity from a receiver context. CLEAR_TOP
                    // with SINGLE_TOP reuses an existing instance instead of stacking a new one.
                    activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(activity);
                    // The locked path returns here, so no answer message is sent over the method
                    // channel.
                    return;
                }

                // When unlocked, bring up the launcher activity with the answer action
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                // With no launcher activity this is null; the channel message below is still
                // posted.
                if (launchIntent != null) {
                    launchIntent.setAction(ACTION_ANSWER);
                    launchIntent.putExtra(EXTRA_CALLER_ID, callerId);
                    launchIntent.putExtra(EXTRA_IS_VIDEO, isVideo);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(launchIntent);
                }
                try {
                    // callerId is reassigned above, so the lambda needs this effectively final
                    // copy.
                    final long answeredId = callerId;
                    // Flutter method channel calls must run on the main thread. If no channel is
                    // attached, the answer request is dropped.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        MethodChannel channel = MainActivity.Companion.getMethodChannel();
                        if (channel != null) {
                            channel.invokeMethod(
                                "onCallAnswerRequested",
                                MapsKt.mapOf(
                                    new Pair<>("callerId", answeredId),
                                    new Pair<>("isVideo", isVideo)
                                ),
                                null
                            );
                        }
                    });
                } catch (Exception e) {
                    // Ignored
                }
                break;

            case ACTION_SILENCE:
                Log.d(TAG, "ACTION_SILENCE: muting incoming call ringer");
                // Only the ringtone is stopped; the call is not cancelled.
                IncomingCallManager.INSTANCE.stopRingtoneOnly();
                break;

            case ACTION_DECLINE:
                IncomingCallManager.INSTANCE.cancel(context);

                // The end is sent even when the id is -1.
                BackgroundKeepAliveService.Companion.sendCallEnd(context, callerId);

                try {
                    final long declinedId = callerId;
                    // The decline message is posted to the main thread for the same reason as the
                    // answer message.
                    new Handler(Looper.getMainLooper()).post(() -> notifyCallDeclined(declinedId));
                } catch (Exception e) {
                    // Ignored
                }
                break;
        }
    }

    // Forwards the decline request over the method channel, if one is attached.
    private static void notifyCallDeclined(long callerId) {
        MethodChannel channel = MainActivity.Companion.getMethodChannel();
        if (channel != null) {
            channel.invokeMethod("onCallDeclineRequested",
                Collections.singletonMap("callerId", callerId), null);
        }
    }

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }
    }
}
