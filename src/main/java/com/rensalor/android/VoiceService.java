/*
 * Runs a call as a foreground service: a START intent records the call's state, takes a partial
 * wake lock and a high-performance wifi lock, and posts a call-style notification whose buttons
 * send toggle and disconnect actions back to this same service. The toggles flip local state,
 * redraw the notification and, except for a mute request from a user who cannot speak, run a
 * static callback that other code may register through the Companion accessors. The avatar is
 * fetched on a worker thread and applied on the main thread, where isStopped and the latest URL
 * let a stale or late result be dropped. Stopping, a disconnect, removal of the app task and
 * destruction each release the locks and cancel the notification.
 */
package com.rensalor.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Foreground service that keeps a voice call alive, holds wake/wifi locks while connected
 * and shows the call as a CallStyle notification with an academy avatar.
 */
public final class VoiceService extends Service {

    /**
     * Actions handled by onStartCommand; an intent whose action matches none of these, or a null
     * intent, changes nothing.
     */
    public static final String ACTION_START = "com.rensalor.android.action.START_VOICE";
    public static final String ACTION_UPDATE = "com.rensalor.android.action.UPDATE_VOICE";
    public static final String ACTION_STOP = "com.rensalor.android.action.STOP_VOICE";

    /**
     * These four are the actions of the PendingIntents built in buildNotification, so a tap on a
     * notification button delivers them back to onStartCommand.
     */
    public static final String ACTION_TOGGLE_MUTE = "com.rensalor.android.action.TOGGLE_MUTE";
    public static final String ACTION_TOGGLE_DEAFEN = "com.rensalor.android.action.TOGGLE_DEAFEN";
    public static final String ACTION_DISCONNECT = "com.rensalor.android.action.DISCONNECT_VOICE";
    public static final String ACTION_TOGGLE_STAGE_HAND = "com.rensalor.android.action.TOGGLE_STAGE_HAND";

    /**
     * Extras read by START and UPDATE: START falls back to a default for each absent extra, while
     * UPDATE keeps the current value for each absent extra.
     */
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_TEXT = "extra_text";
    public static final String EXTRA_SUBTITLE = "extra_subtitle";
    public static final String EXTRA_AVATAR_URL = "extra_avatar_url";
    public static final String EXTRA_IS_MUTED = "extra_is_muted";
    public static final String EXTRA_IS_DEAFENED = "extra_is_deafened";
    public static final String EXTRA_CAN_SPEAK = "extra_can_speak";
    public static final String EXTRA_CHANNEL_ID = "extra_channel_id";
    public static final String EXTRA_ACADEMY_ID = "extra_academy_id";
    public static final String EXTRA_PARTNER_ID = "extra_partner_id";
    
    /**
     * isStage picks the "stage" navigation type and, for a user who cannot speak, puts the
     * raise-hand button in place of mute.
     */
    public static final String EXTRA_IS_STAGE = "extra_is_stage";
    public static final String EXTRA_HAS_RAISED_HAND = "extra_has_raised_hand";

    public static final String TAG = "VoiceService";
    /**
     * startForeground, notify and cancel all use this one ID, so every update replaces the same
     * notification instead of adding another.
     */
    public static final int NOTIFICATION_ID = 9001;
    public static final String CHANNEL_ID = "rensalor_live_voice_calls_v3";

    /**
     * Static, so they outlive any single service instance and are shared. Each runs on the main
     * thread from onStartCommand after the notification has been redrawn, and a null value is
     * skipped.
     */
    public static Function0<Unit> onMuteToggleRequested;
    public static Function0<Unit> onDeafenToggleRequested;
    public static Function0<Unit> onDisconnectRequested;
    public static Function0<Unit> onStageRaiseHandToggleRequested;

    /**
     * Last shown title and text. The toggle actions and the avatar loader rebuild the notification
     * from these, so updateVoiceNotification stores each new pair here.
     */
    private String currentTitle = "";
    private String currentText = "";
    private String currentSubtitle = "RensaLor";
    /**
     * URL of the newest avatar request; a background load whose URL no longer matches it is
     * discarded.
     */
    private String currentAvatarUrl;
    /**
     * When null, buildNotification draws a fresh initial avatar from the title on each build.
     */
    private Bitmap academyBitmap;
    
    private boolean isMuted;
    private boolean isDeafened;
    /**
     * When false, mute is held on and the mute button is dropped from the notification.
     */
    private boolean canSpeak = true;
    
    /**
     * Zero means not set: buildNotification omits the matching extra, and disconnect acts only on
     * positive IDs.
     */
    private long channelId;
    private long academyId;
    private long partnerId;
    /**
     * An elapsedRealtime value, so wall-clock changes do not shift it; buildNotification turns it
     * into a wall time for the chronometer.
     */
    private long callStartTime;
    
    private boolean isStage;
    private boolean hasRaisedHand;
    // Set once the call's notification is removed, so a late avatar load does not post it again.
    private boolean isStopped;
    
    // Locks held while a call is active
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    /**
     * Defaults are set before any intent arrives, so a notification built for an UPDATE or a
     * toggle still has a title, text and start time. The channel must exist before the first
     * notification is posted on API 26 and later.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        currentTitle = NativeStrings.INSTANCE.text(this, R.string.native_voice_channel);
        currentText = NativeStrings.INSTANCE.text(this, R.string.native_connected);
        callStartTime = SystemClock.elapsedRealtime();
        createNotificationChannel();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; returning null refuses binding.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent yields a null action and falls through to the return without touching any
        // state.
        String action = intent != null ? intent.getAction() : null;

        if (action != null) {
            switch (action) {
                // START replaces the whole call state: absent booleans and IDs reset to their
                // defaults instead of keeping values from an earlier call, and the chronometer
                // restarts.
                case ACTION_START:
                    String title = intent.getStringExtra(EXTRA_TITLE);
                    if (title == null) {
                        title = NativeStrings.INSTANCE.text(this, R.string.native_voice_channel);
                    }
                    String text = intent.getStringExtra(EXTRA_TEXT);
                    if (text == null) {
                        text = NativeStrings.INSTANCE.text(this, R.string.native_connected);
                    }
                    String subtitle = intent.getStringExtra(EXTRA_SUBTITLE);
                    if (subtitle == null) {
                        subtitle = "RensaLor";
                    }
                    String avatarUrl = intent.getStringExtra(EXTRA_AVATAR_URL);
                    
                    isMuted = intent.getBooleanExtra(EXTRA_IS_MUTED, false);
                    isDeafened = intent.getBooleanExtra(EXTRA_IS_DEAFENED, false);
                    canSpeak = intent.getBooleanExtra(EXTRA_CAN_SPEAK, true);
                    channelId = intent.getLongExtra(EXTRA_CHANNEL_ID, 0);
                    academyId = intent.getLongExtra(EXTRA_ACADEMY_ID, 0);
                    partnerId = intent.getLongExtra(EXTRA_PARTNER_ID, 0);
                    isStage = intent.getBooleanExtra(EXTRA_IS_STAGE, false);
                    hasRaisedHand = intent.getBooleanExtra(EXTRA_HAS_RAISED_HAND, false);
                    callStartTime = SystemClock.elapsedRealtime();
                    currentTitle = title;
                    currentText = text;
                    currentSubtitle = subtitle;

                    // The avatar request goes out before the service enters the foreground. With
                    // no URL it posts a notification at once with an initial avatar. With a URL
                    // the worker's result is posted to the main looper, so it runs only after this
                    // method returns, by which time startVoiceForeground has cleared isStopped.
                    loadAvatarBitmap(avatarUrl);
                    startVoiceForeground(title, text);
                    break;

                case ACTION_UPDATE:
                    String updateTitle = intent.getStringExtra(EXTRA_TITLE);
                    if (updateTitle == null) {
                        updateTitle = currentTitle;
                    }
                    String updateText = intent.getStringExtra(EXTRA_TEXT);
                    if (updateText == null) {
                        updateText = currentText;
                    }
                    // hasExtra lets a caller send false or 0 explicitly. A subtitle extra that is
                    // present but null keeps the current subtitle. Example: an UPDATE carrying
                    // only EXTRA_IS_MUTED=false unmutes and leaves every other field as it was.
                    if (intent.hasExtra(EXTRA_SUBTITLE)) {
                        String updatedSubtitle = intent.getStringExtra(EXTRA_SUBTITLE);
                        currentSubtitle = updatedSubtitle == null ? currentSubtitle : updatedSubtitle;
                    }
                    if (intent.hasExtra(EXTRA_IS_MUTED)) {
                        isMuted = intent.getBooleanExtra(EXTRA_IS_MUTED, isMuted);
                    }
                    if (intent.hasExtra(EXTRA_IS_DEAFENED)) {
                        isDeafened = intent.getBooleanExtra(EXTRA_IS_DEAFENED, isDeafened);
                    }
                    if (intent.hasExtra(EXTRA_CAN_SPEAK)) {
                        canSpeak = intent.getBooleanExtra(EXTRA_CAN_SPEAK, canSpeak);
                    }
                    if (intent.hasExtra(EXTRA_CHANNEL_ID)) {
                        channelId = intent.getLongExtra(EXTRA_CHANNEL_ID, channelId);
                    }
                    if (intent.hasExtra(EXTRA_ACADEMY_ID)) {
                        academyId = intent.getLongExtra(EXTRA_ACADEMY_ID, academyId);
                    }
                    if (intent.hasExtra(EXTRA_PARTNER_ID)) {
                        partnerId = intent.getLongExtra(EXTRA_PARTNER_ID, partnerId);
                    }
                    if (intent.hasExtra(EXTRA_IS_STAGE)) {
                        isStage = intent.getBooleanExtra(EXTRA_IS_STAGE, isStage);
                    }
                    if (intent.hasExtra(EXTRA_HAS_RAISED_HAND)) {
                        hasRaisedHand = intent.getBooleanExtra(EXTRA_HAS_RAISED_HAND, hasRaisedHand);
                    }

                    String newAvatarUrl = intent.getStringExtra(EXTRA_AVATAR_URL);
                    // The avatar is reloaded only for a non-null URL that differs from the current
                    // one. The load path refreshes the notification itself, using
                    // currentTitle/currentText, so updateTitle/updateText are stored there first.
                    if (newAvatarUrl != null && !newAvatarUrl.equals(currentAvatarUrl)) {
                        currentTitle = updateTitle;
                        currentText = updateText;
                        loadAvatarBitmap(newAvatarUrl);
                    } else {
                        updateVoiceNotification(updateTitle, updateText);
                    }
                    break;

                case ACTION_TOGGLE_MUTE:
                    Log.d(TAG, "Notification action: toggle mute");
                    String muteStatus = NativeStrings.INSTANCE.text(this, R.string.native_connected);
                    // A user who cannot speak stays muted. This branch breaks before the callback,
                    // so the mute callback does not run for them.
                    if (!canSpeak) {
                        isMuted = true;
                        String stateLabel = NativeStrings.INSTANCE.text(this, R.string.native_mute);
                        updateVoiceNotification(currentTitle, muteStatus + " • " + stateLabel);
                        break;
                    } else {
                        // Pressing mute while deafened clears both flags. Trace: muted and
                        // deafened gives both false and the unmute label; muted only gives
                        // unmuted; unmuted gives muted and the mute label.
                        if (isMuted && isDeafened) {
                            isDeafened = false;
                            isMuted = false;
                        } else {
                            isMuted = !isMuted;
                        }
                        // The status label shows the resulting state, and deafened takes
                        // precedence over muted. The new text also becomes currentText through
                        // updateVoiceNotification.
                        String stateLabel = isDeafened ? NativeStrings.INSTANCE.text(this, R.string.native_deafen) : 
                                (isMuted ? NativeStrings.INSTANCE.text(this, R.string.native_mute) : NativeStrings.INSTANCE.text(this, R.string.native_unmute));
                        updateVoiceNotification(currentTitle, muteStatus + " • " + stateLabel);
                    }
                    if (onMuteToggleRequested != null) {
                        onMuteToggleRequested.invoke();
                    }
                    break;

                case ACTION_TOGGLE_DEAFEN:
                    Log.d(TAG, "Notification action: toggle deafen");
                    String deafenStatus = NativeStrings.INSTANCE.text(this, R.string.native_connected);
                    // Deafening forces mute; undeafening leaves mute on only for a user who cannot
                    // speak. Trace: with canSpeak false, undeafening gives muted true and the mute
                    // label; with canSpeak true it gives muted false and the undeafen label.
                    isDeafened = !isDeafened;
                    if (isDeafened) {
                        isMuted = true;
                    } else {
                        isMuted = !canSpeak;
                    }
                    String stateLabel = isDeafened ? NativeStrings.INSTANCE.text(this, R.string.native_deafen) : 
                            (isMuted ? NativeStrings.INSTANCE.text(this, R.string.native_mute) : NativeStrings.INSTANCE.text(this, R.string.native_undeafen));
                    updateVoiceNotification(currentTitle, deafenStatus + " • " + stateLabel);
                    if (onDeafenToggleRequested != null) {
                        onDeafenToggleRequested.invoke();
                    }
                    break;

                case ACTION_TOGGLE_STAGE_HAND:
                    Log.d(TAG, "Notification action: toggle stage hand");
                    // After the flip, the status shows the raise-hand label when the hand is now
                    // up and the lower-hand label when it is down.
                    hasRaisedHand = !hasRaisedHand;
                    String handStatusText = NativeStrings.INSTANCE.text(this, R.string.native_connected);
                    String handOptionText = hasRaisedHand ? NativeStrings.INSTANCE.text(this, R.string.native_raise_hand) : 
                            NativeStrings.INSTANCE.text(this, R.string.native_lower_hand);
                    updateVoiceNotification(currentTitle, handStatusText + " • " + handOptionText);
                    if (onStageRaiseHandToggleRequested != null) {
                        onStageRaiseHandToggleRequested.invoke();
                    }
                    break;

                case ACTION_DISCONNECT:
                    Log.d(TAG, "Notification action: disconnect call");
                    // A positive channel ID is used before a partner ID. When both are 0 no
                    // message is sent, but the callback and the stop still run.
                    if (channelId > 0) {
                        BackgroundKeepAliveService.Companion.sendLeaveVoice(getApplicationContext(), channelId);
                    } else if (partnerId > 0) {
                        BackgroundKeepAliveService.Companion.sendCallEnd(getApplicationContext(), partnerId);
                    }

                    if (onDisconnectRequested != null) {
                        onDisconnectRequested.invoke();
                    }
                    // The stop comes after the callback, so the callback runs while the service is
                    // still alive.
                    stopVoiceForeground();
                    break;

                case ACTION_STOP:
                    stopVoiceForeground();
                    break;
            }
        }

        // NOT_STICKY: if the system kills the service, it is not restarted just to receive a null
        // intent.
        return Service.START_NOT_STICKY;
    }

    /**
     * Each lock is created once and kept in its field, so repeated START intents do not stack
     * locks. A lock that is not reference-counted is freed by a single release however many
     * acquires came before. A failure is logged and the call goes on without that lock.
     */
    private void acquireLocks() {
        try {
            if (wakeLock == null) {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RensaLor:VoiceWakeLock");
                lock.setReferenceCounted(false);
                // 6 × 60 × 60 × 1000 = 21,600,000 ms; after that the wake lock lapses on its own
                // even if releaseLocks is never reached.
                lock.acquire(6 * 60 * 60 * 1000L); // 6 hour timeout limit
                wakeLock = lock;
            }
            if (wifiLock == null) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "RensaLor:VoiceWifiLock");
                lock.setReferenceCounted(false);
                lock.acquire();
                wifiLock = lock;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error acquiring wake/wifi locks: " + e.getMessage());
        }
    }

    private void releaseLocks() {
        try {
            // isHeld skips a lock that is no longer held, such as a wake lock past its timeout.
            // The fields are nulled either way, so the next acquireLocks creates fresh locks.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
            wifiLock = null;
        } catch (Exception e) {
            Log.e(TAG, "Error releasing wake/wifi locks: " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        // This also runs after stopSelf. With isStopped set, any avatar result still queued on the
        // main looper returns without posting the notification again. An error from cancel is
        // ignored.
        releaseLocks();
        isStopped = true;
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFICATION_ID);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Stop the call when the app is swiped away from the recents list
        Log.d(TAG, "onTaskRemoved: Stopping VoiceService on app swipe away");
        // Unlike ACTION_DISCONNECT, this sends no leave or call-end message and runs no callback.
        stopVoiceForeground();
    }

    private void startVoiceForeground(String title, String text) {
        // The notification is built before the locks are taken. Each failed startForeground
        // attempt falls back to a plainer form. The last attempt swallows its error, so a service
        // that cannot reach the foreground only logs.
        isStopped = false;
        this.currentTitle = title;
        this.currentText = text;
        Notification notification = buildNotification(title, text);
        acquireLocks();
        try {
            // From API 34 a declared foreground type needs its runtime permission. So the
            // microphone type is added only when RECORD_AUDIO is granted, and a SecurityException
            // retries with media playback alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Only declare the microphone type when the permission is granted
                boolean hasMic = ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
                int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
                if (hasMic) {
                    type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
                }

                try {
                    startForeground(NOTIFICATION_ID, notification, type);
                } catch (SecurityException e) {
                    Log.w(TAG, "Microphone FGS type rejected, falling back to mediaPlayback: " + e.getMessage());
                    startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    // The MANIFEST type requests every type declared for the service in the
                    // manifest; if the platform rejects it, the untyped call is tried.
                    startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
                } catch (SecurityException e) {
                    startForeground(NOTIFICATION_ID, notification);
                }
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            Log.d(TAG, "VoiceService successfully started in foreground with CallStyle");
        } catch (Exception e) {
            Log.e(TAG, "Failed to start VoiceService in foreground: " + e.getMessage(), e);
            try {
                startForeground(NOTIFICATION_ID, notification);
            } catch (Exception ignored) {
            }
        }
    }

    private void stopVoiceForeground() {
        releaseLocks();
        // isStopped is set before removal so that a queued avatar result cannot repost the
        // notification. The explicit cancel removes the notification even when the service never
        // reached the foreground. stopSelf then ends the service, which leads to onDestroy.
        isStopped = true;
        try {
            stopForeground(STOP_FOREGROUND_REMOVE);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFICATION_ID);
        } catch (Exception e) {
            Log.e(TAG, "Error stopping voice foreground service: " + e.getMessage());
        }
        stopSelf();
        Log.d(TAG, "VoiceService stopped");
    }

    private void updateVoiceNotification(String title, String text) {
        // The pair is stored first so that later rebuilds reuse it. notify with the shared ID
        // replaces the posted notification, and a failure is only logged.
        this.currentTitle = title;
        this.currentText = text;
        try {
            Notification notification = buildNotification(title, text);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, notification);
        } catch (Exception e) {
            Log.e(TAG, "Failed to update voice notification: " + e.getMessage());
        }
    }

    private void createNotificationChannel() {
        // Default importance with no sound and no vibration keeps each redraw of the call
        // notification silent. This runs on every onCreate; creating a channel whose ID already
        // exists does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    NativeStrings.INSTANCE.text(this, R.string.native_voice_video),
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription(NativeStrings.INSTANCE.text(this, R.string.native_connected));
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableVibration(false);
            channel.setSound(null, null);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
    }

    private Notification buildNotification(String title, String text) {
        // Rebuilt in full from the current fields on each call: the tap intent, three or four
        // action buttons, the avatar and the chronometer base. Button labels name what a press
        // does, so they read opposite to the state: a muted user sees unmute.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            launchIntent.setAction("com.rensalor.android.ACTION_NAVIGATE_NOTIFICATION");
            // Stage takes precedence over a direct call: isStage true with partnerId 7 still gives
            // stage, isStage false with partnerId 7 gives dm, and anything else gives voice.
            String navType = "voice";
            if (isStage) {
                navType = "stage";
            } else if (partnerId > 0) {
                navType = "dm";
            }
            launchIntent.putExtra("nav_type", navType);
            if (channelId > 0) {
                launchIntent.putExtra("channel_id", channelId);
            }
            if (academyId > 0) {
                launchIntent.putExtra("academy_id", academyId);
            }
            if (partnerId > 0) {
                launchIntent.putExtra("partner_id", partnerId);
            }
            // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing instance of the launch
            // activity instead of stacking a new copy.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        
        // Immutable, so the receiver cannot alter the extras set above. UPDATE_CURRENT replaces
        // the extras of the earlier PendingIntent with request code 0, so a tap carries the latest
        // IDs.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Build Intent for CallStyle Notification's primary action inside the shade
        Intent muteIntent = new Intent(this, VoiceService.class);
        muteIntent.setAction(ACTION_TOGGLE_MUTE);
        // Request codes 101 to 104 are distinct, one per button, and each PendingIntent targets
        // this service with its own action.
        PendingIntent mutePi = PendingIntent.getService(
                this, 101, muteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        String muteLabel = isMuted ? NativeStrings.INSTANCE.text(this, R.string.native_unmute) : 
                NativeStrings.INSTANCE.text(this, R.string.native_mute);
        int muteIcon = isMuted ? R.drawable.ic_action_mic_off : R.drawable.ic_action_mic_on;

        Intent deafenIntent = new Intent(this, VoiceService.class);
        deafenIntent.setAction(ACTION_TOGGLE_DEAFEN);
        PendingIntent deafenPi = PendingIntent.getService(
                this, 102, deafenIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        String deafenLabel = isDeafened ? NativeStrings.INSTANCE.text(this, R.string.native_undeafen) : 
                NativeStrings.INSTANCE.text(this, R.string.native_deafen);
        int deafenIcon = isDeafened ? R.drawable.ic_action_deafen_on : R.drawable.ic_action_deafen_off;

        Intent disconnectIntent = new Intent(this, VoiceService.class);
        disconnectIntent.setAction(ACTION_DISCONNECT);
        PendingIntent disconnectPi = PendingIntent.getService(
                this, 103, disconnectIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // The same bitmap serves as the caller's icon and the large icon.
        Bitmap displayBitmap = academyBitmap != null ? academyBitmap : createInitialAvatar(title);
        IconCompat iconCompat = IconCompat.createWithBitmap(displayBitmap);
        Person caller = new Person.Builder()
                .setName(title)
                .setIcon(iconCompat)
                .setImportant(true)
                .build();

        // forOngoingCall needs a non-null hang-up intent; this check fails early with a named
        // message.
        Objects.requireNonNull(disconnectPi, "hangUpIntent is required");
        // Ongoing call style with the disconnect intent as hang-up
        NotificationCompat.CallStyle callStyle = NotificationCompat.CallStyle.forOngoingCall(caller, disconnectPi);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setSubText(currentSubtitle);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setColor(getColor(R.color.notification_accent));
        builder.setLargeIcon(displayBitmap);
        builder.setContentIntent(pendingIntent);
        builder.setOngoing(true); // makes it unswipeable
        builder.setAutoCancel(false);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setCategory(NotificationCompat.CATEGORY_CALL);
        // When a Service has a foreground notification, some Android versions ignore a builder
        // priority below PRIORITY_HIGH, so the top of the range is used here.
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setStyle(callStyle);
        builder.setUsesChronometer(true);
        // Example: a call that started 90 s ago gives when = now − 90,000 ms, so the chronometer
        // reads 1:30 and keeps counting.
        builder.setWhen(System.currentTimeMillis() - (SystemClock.elapsedRealtime() - callStartTime));

        // The first slot holds mute for a speaker, the raise-hand toggle for a stage listener, and
        // nothing for any other listener; deafen and disconnect are added in every case. Example:
        // canSpeak false and isStage true give hand, deafen, disconnect.
        if (canSpeak) {
            builder.addAction(muteIcon, muteLabel, mutePi);
        } else if (isStage) {
            Intent handIntent = new Intent(this, VoiceService.class);
            handIntent.setAction(ACTION_TOGGLE_STAGE_HAND);
            PendingIntent handPi = PendingIntent.getService(
                    this, 104, handIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            String handLabel = hasRaisedHand ? NativeStrings.INSTANCE.text(this, R.string.native_lower_hand) : 
                    NativeStrings.INSTANCE.text(this, R.string.native_raise_hand);
            int handIcon = hasRaisedHand ? R.drawable.ic_action_lower_hand : R.drawable.ic_action_raise_hand;
            builder.addAction(handIcon, handLabel, handPi);
        }
        
        builder.addAction(deafenIcon, deafenLabel, deafenPi);
        builder.addAction(R.drawable.ic_action_call_end, NativeStrings.INSTANCE.text(this, R.string.native_disconnect), disconnectPi);

        Notification notification = builder.build();
        // Keep the notification pinned while the call runs
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;
        return notification;
    }

    private void loadAvatarBitmap(String avatarUrl) {
        // The URL is recorded before the thread starts, so the loader's final check compares
        // against this request or a newer one. A null or empty URL draws an initial avatar on this
        // thread and redraws at once. Each URL gets its own thread; earlier threads are not
        // cancelled, and only their results are ignored.
        this.currentAvatarUrl = avatarUrl;
        if (avatarUrl != null && !avatarUrl.isEmpty()) {
            new Thread(() -> loadAvatarBitmapInBackground(avatarUrl, this)).start();
        } else {
            academyBitmap = createInitialAvatar(currentTitle);
            updateVoiceNotification(currentTitle, currentText);
        }
    }

    private Bitmap getCircularBitmap(Bitmap bitmap) {
        // Crops the centred square and masks it to a circle: the opaque circle is drawn first,
        // then SRC_IN keeps bitmap pixels only where it lies. Example: a 300×200 bitmap gives size
        // 200, left 50 and top 0, so the source square runs from (50,0) to (250,200).
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, size, size);
        
        // A fully transparent fill leaves the area outside the circle transparent.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(size / 2.0f, size / 2.0f, size / 2.0f, paint);
        
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        Rect src = new Rect(left, top, left + size, top + size);
        
        canvas.drawBitmap(bitmap, src, rect, paint);
        
        return output;
    }

    private Bitmap createInitialAvatar(String displayTitle) {
        // A 192 px square holding a filled circle in a fixed colour with one bold white letter;
        // the text size is 0.45 × 192 = 86.4 px.
        int size = 192;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        
        int bgColor = 0xFF5865F2;
        paint.setColor(bgColor);
        canvas.drawCircle(size / 2.0f, size / 2.0f, size / 2.0f, paint);
        
        paint.setColor(Color.WHITE);
        paint.setTextSize(size * 0.45f);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        
        // Example: "Voice: #general" becomes "general" and gives G; a title that is empty after
        // stripping gives V.
        String cleaned = displayTitle.replace("Voice: #", "").replace("Stage: ", "").replace("In Call: ", "").trim();
        String initial = "V";
        if (cleaned.length() > 0) {
            initial = cleaned.substring(0, 1).toUpperCase(Locale.ROOT);
        }
        
        Rect bounds = new Rect();
        paint.getTextBounds(initial, 0, initial.length(), bounds);
        float x = size / 2.0f;
        // Text bounds are measured from the baseline, so this centres the glyph's box. Example:
        // bounds with top −62 and bottom 0 give y = 96 + 31 − 0 = 127.
        float y = (size / 2.0f) + (bounds.height() / 2.0f) - bounds.bottom;

        canvas.drawText(initial, x, y, paint);
        return bitmap;
    }

    /** Loads the avatar from a URL or file path, then refreshes the notification. */
    public static void loadAvatarBitmapInBackground(String avatarUrl, VoiceService service) {
        HttpURLConnection connection = null;
        Bitmap bitmap = null;
        Bitmap avatar;
        try {
            if (avatarUrl.startsWith("http://") || avatarUrl.startsWith("https://")) {
                connection = (HttpURLConnection) new URL(avatarUrl).openConnection();
                // Limits of 3000 ms for connect and for read bound how long a slow host holds this
                // thread; a timeout lands in the catch and yields the initial avatar.
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(3000);
                connection.setDoInput(true);
                connection.connect();
                
                try (InputStream is = connection.getInputStream()) {
                    // decodeStream returns null for data it cannot decode, which the null check
                    // below turns into the initial avatar.
                    bitmap = BitmapFactory.decodeStream(is);
                }
            } else {
                File file = new File(avatarUrl);
                // A missing file leaves the bitmap null, so the initial avatar is used.
                if (file.exists()) {
                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                }
            }
            
            if (bitmap != null) {
                // Drawing the avatar only creates new bitmaps, so it is done here, off the main
                // thread.
                avatar = service.getCircularBitmap(bitmap);
            } else {
                avatar = service.createInitialAvatar(service.currentTitle);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed loading academy icon from " + avatarUrl + ": " + e.getMessage());
            avatar = service.createInitialAvatar(service.currentTitle);
        } finally {
            if (connection != null) {
                // This runs on success and failure alike, so a connection opened here is always
                // disconnected.
                connection.disconnect();
            }
        }
        
        // The notification is refreshed after a load attempt, whether or not the load succeeded,
        // on the main thread: not once the service has stopped, nor for a URL that a newer one
        // replaced.
        Bitmap loaded = avatar;
        // Both checked fields are written on the main thread by onStartCommand and onDestroy, so
        // reading them in this posted task sees them in call order.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (service.isStopped || !avatarUrl.equals(service.currentAvatarUrl)) return;
            service.academyBitmap = loaded;
            service.updateVoiceNotification(service.currentTitle, service.currentText);
        });
    }

    /**
     * The single static instance; its accessors read and write the four static callbacks, so
     * setting one affects every service instance, and setting null turns it off.
     */
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public final Function0<Unit> getOnDeafenToggleRequested() {
            return onDeafenToggleRequested;
        }

        public final Function0<Unit> getOnDisconnectRequested() {
            return onDisconnectRequested;
        }

        public final Function0<Unit> getOnMuteToggleRequested() {
            return onMuteToggleRequested;
        }

        public final Function0<Unit> getOnStageRaiseHandToggleRequested() {
            return onStageRaiseHandToggleRequested;
        }

        public final void setOnDeafenToggleRequested(Function0<Unit> value) {
            onDeafenToggleRequested = value;
        }

        public final void setOnDisconnectRequested(Function0<Unit> value) {
            onDisconnectRequested = value;
        }

        public final void setOnMuteToggleRequested(Function0<Unit> value) {
            onMuteToggleRequested = value;
        }

        public final void setOnStageRaiseHandToggleRequested(Function0<Unit> value) {
            onStageRaiseHandToggleRequested = value;
        }

        /**
         * The private constructor leaves the field above as the only instance.
         */
        private Companion() {
        }
    }
}
