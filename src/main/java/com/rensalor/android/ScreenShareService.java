/*
 * Runs a foreground service that keeps screen sharing alive while showing an ongoing, silent
 * notification with a stop button. An ACTION_START intent posts the notification, enters the
 * foreground (typed as media projection on Android Q and later) and reports success or failure to
 * an optional ResultReceiver. Sharing ends through ACTION_STOP, through the notification's stop
 * button, or when the app's task is removed. The last two first invoke the static onStopRequested
 * callback, which is shared state set through the Companion accessors.
 */
package com.rensalor.android;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ScreenShareService extends Service {
    public static final String TAG               = "ScreenShareService";
    public static final String CHANNEL_ID        = "rensalor_screenshare";
    /**
     * The same id is used by startForeground and by the cancel in onDestroy, so both act on one
     * notification.
     */
    public static final int    NOTIFICATION_ID   = 9005;

    public static final String ACTION_START                  = "com.rensalor.android.action.START_SCREENSHARE";
    public static final String ACTION_STOP                   = "com.rensalor.android.action.STOP_SCREENSHARE";
    /**
     * Kept apart from ACTION_STOP so that only stops coming from the notification run
     * onStopRequested.
     */
    public static final String ACTION_STOP_FROM_NOTIFICATION = "com.rensalor.android.action.STOP_SCREENSHARE_NOTIF";

    public static final String EXTRA_TITLE          = "extra_title";
    public static final String EXTRA_TEXT           = "extra_text";
    /**
     * Under this key a caller passes a ResultReceiver; it gets RESULT_OK or RESULT_CANCELED with a
     * null bundle.
     */
    public static final String EXTRA_READY_RECEIVER = "ready_receiver";

    // Invoked when sharing is stopped from the notification action or when the task is removed
    public static Function0<Unit> onStopRequested = null;

    /**
     * Static accessor object whose getter and setter both read and write the static
     * onStopRequested field.
     */
    public static final Companion Companion = new Companion();

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before startForeground posts a notification on it on Android O
        // and later.
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // A null intent or an intent without an action does nothing; START_NOT_STICKY means the
        // system will not recreate the service on its own after killing it.
        if (action == null) return START_NOT_STICKY;

        switch (action) {
            case ACTION_START:
                String title = intent.getStringExtra(EXTRA_TITLE);
                // Missing title or text extras fall back to the app's localized screen-sharing
                // strings.
                if (title == null) title = NativeStrings.INSTANCE.text(this, R.string.native_screen_sharing);
                String text = intent.getStringExtra(EXTRA_TEXT);
                if (text == null) text = NativeStrings.INSTANCE.text(this, R.string.native_screen_sharing_body);

                boolean started = startScreenShareForeground(title, text);
                
                ResultReceiver readyReceiver;
                // Android 13 added the type-checked getParcelableExtra; older releases only have
                // the untyped overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    readyReceiver = intent.getParcelableExtra(EXTRA_READY_RECEIVER, ResultReceiver.class);
                } else {
                    readyReceiver = intent.getParcelableExtra(EXTRA_READY_RECEIVER);
                }

                // The outcome is reported even when the foreground start failed, so the caller
                // learns which of the two happened.
                if (readyReceiver != null) {
                    readyReceiver.send(started ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                }
                
                // A failed start leaves the service running without foreground status, so it stops
                // itself.
                if (!started) {
                    stopSelf();
                }
                break;

            case ACTION_STOP_FROM_NOTIFICATION:
                Log.d(TAG, "Stop screen share requested from notification action");
                // The static field is copied to a local so that the null check and the invoke see
                // the same value.
                Function0<Unit> callback = onStopRequested;
                if (callback != null) {
                    callback.invoke();
                }
                stopScreenShareForeground();
                break;

            case ACTION_STOP:
                // A plain stop does not invoke onStopRequested.
                stopScreenShareForeground();
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // If app is swiped away from recents, stop screen sharing and the service
        Function0<Unit> callback = onStopRequested;
        if (callback != null) {
            callback.invoke();
        }
        Log.d(TAG, "onTaskRemoved: Stopping ScreenShareService on app swipe away");
        stopScreenShareForeground();
    }

    @Override
    public void onDestroy() {
        try {
            NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Exceptions are swallowed so that super.onDestroy always runs.
            mgr.cancel(NOTIFICATION_ID);
        } catch (Exception ignored) {}
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }

    private void createNotificationChannel() {
        // Notification channels exist only from Android O; on older releases NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                NativeStrings.INSTANCE.text(this, R.string.native_screen_sharing),
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription(NativeStrings.INSTANCE.text(this, R.string.native_screen_sharing_body));
            channel.setShowBadge(false);
            channel.enableVibration(false);
            // Low importance, no badge, no vibration and no sound keep the ongoing notification
            // quiet.
            channel.setSound(null, null);

            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
    }

    private boolean startScreenShareForeground(String title, String text) {
        Notification notification = buildNotification(title, text);
        // startForeground can throw if the platform refuses the start; the error is logged and
        // turned into a false result.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            Log.d(TAG, "ScreenShareService started in foreground");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to start ScreenShare foreground service: " + e.getMessage(), e);
            return false;
        }
    }

    private void stopScreenShareForeground() {
        try {
            // STOP_FOREGROUND_REMOVE also removes the notification; stopSelf still runs if this
            // throws.
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Exception e) {
            Log.e(TAG, "Error stopping screenshare foreground service: " + e.getMessage());
        }
        stopSelf();
        Log.d(TAG, "ScreenShareService stopped");
    }

    private Notification buildNotification(String title, String text) {
        // Build tap action to open Activity
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // The launch intent can be null when the package has no launcher activity, so flags are
        // set only when it exists.
        if (launchIntent != null) {
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        PendingIntent activityPi = PendingIntent.getActivity(
            this,
            0,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Setup stop screen share button intent
        Intent stopIntent = new Intent(this, ScreenShareService.class);
        stopIntent.setAction(ACTION_STOP_FROM_NOTIFICATION);
        PendingIntent stopPendingIntent = PendingIntent.getService(
            this,
            105,
            stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setColor(getColor(R.color.notification_accent));
        builder.setContentIntent(activityPi);
        builder.addAction(R.drawable.ic_action_stop_share, NativeStrings.INSTANCE.text(this, R.string.native_stop_sharing), stopPendingIntent);
        // An ongoing notification cannot be swiped away; the stop action is how the user ends
        // sharing.
        builder.setOngoing(true);
        builder.setCategory(Notification.CATEGORY_SERVICE);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);

        return builder.build();
    }

    public static final class Companion {
        public final Function0<Unit> getOnStopRequested() {
            return ScreenShareService.onStopRequested;
        }

        public final void setOnStopRequested(Function0<Unit> listener) {
            ScreenShareService.onStopRequested = listener;
        }

        private Companion() {}
    }
}
