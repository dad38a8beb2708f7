/*
 * Handles a test broadcast in one of three ways, checked in order. A true cancel_call extra
 * cancels the current incoming call and does nothing else. Call signals in the extras show the
 * incoming-call UI through IncomingCallManager. Any other broadcast posts a message notification
 * whose tap opens the launch activity with navigation extras. Ids that are zero or absent are
 * treated as missing throughout.
 */
package com.rensalor.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * Test receiver that posts a message notification or shows an incoming call
 * based on the extras of the received broadcast.
 */
public final class TestNotificationReceiver extends BroadcastReceiver {
    public static final String TAG = "TestNotifReceiver";
    public static final String ACTION_TEST_NOTIFICATION = "com.rensalor.android.TEST_NOTIFICATION";
    public static final Companion Companion = new Companion();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        Log.d(TAG, "Test notification broadcast received: " + intent.getExtras());

        // Check for cancel call flag
        if (intent.getBooleanExtra("cancel_call", false)) {
            IncomingCallManager.INSTANCE.cancel(context);
            Log.d(TAG, "Cancelled call via test broadcast");
            return;
        }

        String title = intent.getStringExtra("title");
        if (title == null) title = NativeStrings.INSTANCE.text(context, R.string.native_new_notification);

        // The body comes from "message", then "body", then the localized default text.
        String body = intent.getStringExtra("message");
        if (body == null) {
            body = intent.getStringExtra("body");
            if (body == null) body = NativeStrings.INSTANCE.text(context, R.string.native_new_notification);
        }

        String navType = intent.getStringExtra("nav_type");
        if (navType == null) navType = "dm";

        // The partner id falls back to "sender_id" and then to 0, and 0 counts as absent.
        long partnerId = intent.getLongExtra("partner_id", intent.getLongExtra("sender_id", 0L));
        long channelId = intent.getLongExtra("channel_id", 0L);
        long academyId = intent.getLongExtra("academy_id", 0L);
        long messageId = intent.getLongExtra("message_id", 0L);

        // Any one of the four signals is enough to treat the broadcast as a call.
        boolean isCall = intent.getBooleanExtra("is_call", false) ||
                         "incoming_call".equals(intent.getStringExtra("type")) ||
                         navType.equals("call") ||
                         navType.equals("incoming_call");

        if (isCall) {
            // If there is no partner id, the fixed id 9999L is used.
            long userId = partnerId > 0 ? partnerId : 9999L;
            // Title is never null here; only an empty title is replaced.
            String name = title.length() > 0 ? title : NativeStrings.INSTANCE.text(context, R.string.native_test_notification);
            boolean isVideo = intent.getBooleanExtra("is_video", false);

            // Show the incoming call UI
            IncomingCallManager.INSTANCE.show(context, userId, name, null, isVideo);
            Log.d(TAG, "Triggered test incoming call for " + name + " (" + userId + ")");
        } else {
            // Build a standard test chat/message notification
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launchIntent != null) {
                launchIntent.setAction("com.rensalor.android.ACTION_NAVIGATE_NOTIFICATION");
                launchIntent.putExtra("nav_type", navType);
                // Ids are added only when positive, so absent ids are left out instead of being
                // sent as 0.
                if (partnerId > 0) launchIntent.putExtra("partner_id", partnerId);
                if (channelId > 0) launchIntent.putExtra("channel_id", channelId);
                if (academyId > 0) launchIntent.putExtra("academy_id", academyId);
                if (messageId > 0) launchIntent.putExtra("message_id", messageId);
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // The channel id takes precedence over the partner id when choosing the chat key.
            long requestChatId = channelId > 0 ? channelId : partnerId;
            // The id falls in 50000..149999. Example: channelId 7 and messageId 0 give 7 ^ 0 = 7,
            // masked to 7, 7 % 100000 = 7, so the id is 50007. With no chat key it is 50000.
            int pendingNotificationId = 50000 + (requestChatId > 0 ? ((Long.hashCode(requestChatId) ^ Long.hashCode(messageId)) & 0x7fffffff) % 100000 : 0);

            // The notification id doubles as the request code, so different chats get separate
            // PendingIntents. FLAG_UPDATE_CURRENT replaces the extras when the code matches.
            PendingIntent pi = PendingIntent.getActivity(
                context,
                pendingNotificationId,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // The large icon is an avatar built from the title.
            Bitmap avatar = IncomingCallManager.INSTANCE.createInitialAvatar(title);

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "rensalor_messages_v1");
            builder.setContentTitle(title);
            builder.setContentText(body);
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setColor(context.getColor(R.color.notification_accent));
            builder.setLargeIcon(avatar);
            builder.setContentIntent(pi);
            // Auto-cancel removes the notification once it is tapped.
            builder.setAutoCancel(true);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setCategory(Notification.CATEGORY_MESSAGE);
            builder.setDefaults(Notification.DEFAULT_ALL);

            Notification testNotification = builder.build();
            // Posting again with the same chat and message key replaces the earlier notification
            // instead of adding a new one.
            manager.notify(pendingNotificationId, testNotification);
            Log.d(TAG, "Posted test notification id=" + pendingNotificationId + " successfully");
        }
    }

    public static final class Companion {
        private Companion() {}
    }
}
