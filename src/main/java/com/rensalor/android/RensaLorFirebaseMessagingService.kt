/*
 * Handles Firebase Cloud Messaging pushes by turning each data payload into one of three outcomes:
 * an incoming-call alert, the cancellation of one, or a message notification in the system tray.
 * Pushes are filtered by the stored user id and by notification settings, both kept in the
 * "rensalor_bg_prefs" shared preferences, where onNewToken also saves the token. onMessageReceived
 * checks in a fixed order: account isolation first, then call end, then incoming call, then the
 * general tray notification. Only that last path calls showNotification, which posts the
 * notification at once and may post it again with a downloaded avatar.
 */
package com.rensalor.android

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class RensaLorFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "RensaLorFCMService"
        /**
         * Every tray notification is built against this channel id; on Android 8 and later, a
         * notification aimed at a channel that has not been created is not shown.
         */
        private const val CHANNEL_MESSAGES_ID = "rensalor_messages_v1"
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "onNewToken: $token")
        val prefs = getSharedPreferences("rensalor_bg_prefs", Context.MODE_PRIVATE)
        // apply() writes asynchronously, so a read right after this call in another process may
        // still see the old token.
        prefs.edit().putString("fcm_token", token).apply()
    }

    @SuppressLint("WakelockTimeout")
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        Log.d(TAG, "onMessageReceived from ${remoteMessage.from}, data: $data")

        val prefs = getSharedPreferences("rensalor_bg_prefs", Context.MODE_PRIVATE)
        // When no user is stored this is -1, so every "currentUserId > 0" guard below is false and
        // the account filters let the push through.
        val currentUserId = prefs.getLong("user_id", -1L)

        val incomingCallerId = data["caller_id"]?.toLongOrNull() ?: 0L
        // Falls back from sender_id to partner_id to caller_id, so a call push carrying only
        // caller_id equal to the current user is also dropped as self-initiated.
        val messageSenderId = data["sender_id"]?.toLongOrNull() ?: data["partner_id"]?.toLongOrNull() ?: incomingCallerId
        val recipientUserId = data["recipient_id"]?.toLongOrNull() ?: data["target_user_id"]?.toLongOrNull() ?: 0L

        // 1. PER-ACCOUNT ISOLATION: Ignore notification if sent by current user or intended for another account
        if (currentUserId > 0 && messageSenderId > 0 && messageSenderId == currentUserId) {
            Log.d(TAG, "Dropping push initiated by self (senderId=$messageSenderId, currentUserId=$currentUserId)")
            return
        }
        // A push with no numeric recipient_id or target_user_id resolves to 0 and passes this
        // check for any account.
        if (currentUserId > 0 && recipientUserId > 0 && recipientUserId != currentUserId) {
            Log.d(TAG, "Dropping push for another user account (recipientId=$recipientUserId, currentUserId=$currentUserId)")
            return
        }

        val type = data["type"] ?: data["event"]
        val action = data["action"]

        // Load user notification settings
        val enableAll = prefs.getBoolean("notif_enable_all", true)
        val enableCalls = prefs.getBoolean("notif_calls", true)
        val enableDms = prefs.getBoolean("notif_dms", true)
        val enableMentions = prefs.getBoolean("notif_mentions", true)
        val showPreview = prefs.getBoolean("notif_preview", true)

        val enableSound = prefs.getBoolean("notif_sound", true)
        val enableVibration = prefs.getBoolean("notif_vibrate", true)

        // 2. INCOMING CALL SIGNAL: Alert hangup status OR incoming call
        if (type == "dm_call_end" || type == "call_ended" || action == "call_end") {
            Log.d(TAG, "FCM call end event received, cancelling incoming call alert")
            IncomingCallManager.cancel(applicationContext)
            return
        }

        // Because call-end payloads have already returned above, this is true for type
        // "incoming_call" or for any payload containing caller_id. For example, a "dm" push that
        // carries caller_id goes down the call path.
        val isCallPresent = type == "incoming_call" || (data.containsKey("caller_id") && action != "call_end" && type != "dm_call_end")
        if (isCallPresent) {
            if (!(enableAll && enableCalls)) {
                Log.d(TAG, "Incoming call push suppressed by user notification preferences")
                return
            }

            val isForeground = BackgroundKeepAliveService.isAppForeground
            if (isForeground) {
                Log.d(TAG, "App is in foreground; deferring incoming call push to active Flutter engine")
                return
            }

            // A caller_id that is missing or not a number parses to 0 and is dropped here.
            if (incomingCallerId <= 0L || (currentUserId > 0 && incomingCallerId == currentUserId)) {
                Log.d(TAG, "Dropping incoming call from self or invalid caller (callerId=$incomingCallerId)")
                return
            }

            val callerName = data["caller_name"] ?: data["caller_title"] ?: "Someone"
            val callerAvatar = data["avatar_url"] ?: data["caller_avatar"]
            val isVideo = data["is_video"] == "true"

            if (incomingCallerId > 0L) {
                Log.d(TAG, "Native FCM triggered incoming call alert for callerId=$incomingCallerId ($callerName)")
                try {
                    val pm = getSystemService(Context.POWER_SERVICE) as android.os.PowerManager
                    val wakeLock = pm.newWakeLock(android.os.PowerManager.SCREEN_BRIGHT_WAKE_LOCK or android.os.PowerManager.ACQUIRE_CAUSES_WAKEUP, "RensaLor:FCMCallWakeLock")
                    // The 10000 ms timeout releases the lock automatically, since no release call
                    // is made anywhere.
                    wakeLock.acquire(10000L)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed acquiring wake lock: ${e.message}")
                }
                IncomingCallManager.show(applicationContext, incomingCallerId, callerName, callerAvatar, isVideo)
            }
            return
        }

        // 3. BACKGROUND NOTIFICATION POST: Show native Android system notification tray
        if (!enableAll) {
            Log.d(TAG, "Notification push suppressed because enableAll=false")
            return
        }

        val isForeground = BackgroundKeepAliveService.isAppForeground
        if (isForeground) {
            Log.d(TAG, "App is in foreground; skipping native FCM tray notification to prevent duplicates")
            return
        }

        // This prefers partner_id, then user_id, then sender_id, and the result also decides DM
        // versus mention below.
        val partnerId = data["partner_id"]?.toLongOrNull() ?: data["user_id"]?.toLongOrNull() ?: data["sender_id"]?.toLongOrNull() ?: 0L
        val channelId = data["channel_id"]?.toLongOrNull() ?: 0L
        val academyId = data["academy_id"]?.toLongOrNull() ?: 0L
        val messageId = data["message_id"]?.toLongOrNull() ?: data["dm_id"]?.toLongOrNull() ?: 0L
        val eventId = data["event_id"]?.toLongOrNull() ?: data["lesson_id"]?.toLongOrNull() ?: 0L
        val actionUrl = data["action_url"]

        // A reaction with a partner but no channel counts as a DM, and a reaction with a channel
        // counts as a mention. A reaction with neither is gated only by enableAll.
        val isDm = type == "dm" || (type == "reaction" && partnerId > 0L && channelId <= 0L)
        val isMention = type == "mention" || type == "reply" || (type == "reaction" && channelId > 0L)

        if (isDm && !enableDms) {
            Log.d(TAG, "DM push suppressed by allowDms=false")
            return
        }
        if (isMention && !enableMentions) {
            Log.d(TAG, "Mention/reply push suppressed by allowMentions=false")
            return
        }

        val title = remoteMessage.notification?.title ?: data["title"] ?: data["sender_name"] ?: data["author_name"] ?: "RensaLor"
        var body = remoteMessage.notification?.body ?: data["body"] ?: data["content"] ?: data["message"]

        // With previews off, the body becomes a generic localized text, except for system
        // notifications and event reminders, which keep their real text.
        if (!showPreview) {
            if (type != "system_notification" && type != "event_reminder") {
                body = NativeStrings.text(this, R.string.native_new_notification)
            }
        }

        val avatarUrl = data["avatar_url"] ?: data["sender_avatar"] ?: data["icon"]

        // An empty body posts nothing, but with previews off the generic text replaces it, so a
        // notification is still shown.
        if (!body.isNullOrEmpty()) {
            // nav_type in the payload overrides the push type for in-app routing.
            showNotification(title, body, data["nav_type"] ?: type, partnerId, channelId, academyId, messageId, eventId, actionUrl, avatarUrl, enableSound, enableVibration)
        }
    }

    private fun showNotification(
        title: String,
        body: String,
        navType: String?,
        partnerId: Long,
        channelId: Long,
        academyId: Long,
        messageId: Long,
        eventId: Long,
        actionUrl: String?,
        avatarUrl: String?,
        enableSound: Boolean,
        enableVibration: Boolean
    ) {
        // Ids and the action URL become extras only when positive or non-empty. When nav_type is
        // absent, the route defaults to "dm" if there is a partner and to "channel" otherwise.
        val intent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
            action = "com.rensalor.android.ACTION_NAVIGATE_NOTIFICATION"
            putExtra("nav_type", navType ?: (if (partnerId > 0) "dm" else "channel"))
            if (partnerId > 0) putExtra("partner_id", partnerId)
            if (channelId > 0) putExtra("channel_id", channelId)
            if (academyId > 0) putExtra("academy_id", academyId)
            if (messageId > 0) putExtra("message_id", messageId)
            if (eventId > 0) putExtra("event_id", eventId)
            if (!actionUrl.isNullOrEmpty()) putExtra("action_url", actionUrl)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        // Channel, then partner, then event id picks the route; the title's hash is used only when
        // all three are 0.
        val routeKey = when {
            channelId > 0L -> channelId
            partnerId > 0L -> partnerId
            eventId > 0L -> eventId
            else -> title.hashCode().toLong()
        }
        val notificationId = if (routeKey != 0L) {
            // The masking keeps the value non-negative, so ids fall between 40000 and 139999. For
            // example, channelId 5 and messageId 0 give 5 xor 0 = 5, which becomes id 40005. A
            // repeat push with the same route and message replaces the earlier notification.
            40000 + (((routeKey.hashCode() xor messageId.hashCode()) and 0x7FFFFFFF) % 100000)
        } else {
            40000
        }

        // Using notificationId as the request code keeps one PendingIntent per notification.
        // FLAG_UPDATE_CURRENT then refreshes its extras whenever that id is reused.
        val pendingIntent = PendingIntent.getActivity(
            this, notificationId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val localizedBody = CallFormatUtils.format(this, body)

        val largeIcon = IncomingCallManager.createInitialAvatar(title)

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Lights are always on; sound and vibration are added only when the matching setting
        // allows them.
        var defaults = NotificationCompat.DEFAULT_LIGHTS
        if (enableSound) defaults = defaults or NotificationCompat.DEFAULT_SOUND
        if (enableVibration) defaults = defaults or NotificationCompat.DEFAULT_VIBRATE

        val builder = NotificationCompat.Builder(this, CHANNEL_MESSAGES_ID)
            .setContentTitle(title)
            .setContentText(localizedBody)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setLargeIcon(largeIcon)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setDefaults(defaults)

        if (!enableSound && !enableVibration) {
            // With both sound and vibration disabled, the notification is also marked silent so it
            // makes no alert.
            builder.setSilent(true)
        }

        // This posts right away with the initial-letter avatar, so a slow avatar download never
        // delays the notification.
        manager.notify(notificationId, builder.build())

        // Load the avatar on a background thread, then refresh the posted notification
        if (!avatarUrl.isNullOrEmpty()) {
            // The thread re-posts under the same id with the same builder, replacing the icon in
            // place. If loading fails, the initial-letter avatar simply stays.
            Thread {
                try {
                    val avatarIcon = IncomingCallManager.loadAvatar(title, avatarUrl)
                    builder.setLargeIcon(avatarIcon)
                    manager.notify(notificationId, builder.build())
                } catch (e: Exception) {
                    Log.e(TAG, "Notification avatar background load failed: ${e.message}")
                }
            }.start()
        }
    }
}
