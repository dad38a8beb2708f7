/*
 * Reacts to boot, quick-boot power-on and own-package replacement broadcasts by reading a
 * keep-alive flag and an access token from private preferences, and starts the background
 * keep-alive service only when both are set.
 */
package com.rensalor.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log

/**
 * BootReceiver — Automatically starts [BackgroundKeepAliveService]
 * after the device boots up or the app is updated, if keep-alive
 * is enabled and an access token is stored.
 */
class BootReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "BootReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        Log.d(TAG, "Received broadcast action: $action")

        // Any other action falls through the when and is only logged.
        when (action) {
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                val prefs: SharedPreferences = context.getSharedPreferences("rensalor_bg_prefs", Context.MODE_PRIVATE)
                // A missing flag reads as false, so keep-alive stays off until it is stored.
                val keepAliveEnabled = prefs.getBoolean("keep_alive_enabled", false)
                val token = prefs.getString("access_token", null)

                // A null or empty token both count as absent.
                if (keepAliveEnabled && !token.isNullOrEmpty()) {
                    Log.d(TAG, "Auto-starting BackgroundKeepAliveService after system boot/update")
                    BackgroundKeepAliveService.start(context)
                }
            }
        }
    }
}
