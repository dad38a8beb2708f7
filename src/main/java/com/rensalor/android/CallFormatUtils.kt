package com.rensalor.android

import android.content.Context

/**
 * CallFormatUtils — Formats `[call...]` chat messages in the Android UI
 * as localized call descriptions.
 */
object CallFormatUtils {

    /**
     * Returns true if the message content is a call event string.
     */
    fun isCallMessage(content: String?): Boolean {
        // Null or blank content is never a call message.
        if (content.isNullOrBlank()) return false
        val text = content.trim()
        return text.contains("[call:") || text.contains("[call]")
    }

    /**
     * Format a `[call...]` event message to localized in-app text.
     *
     * Examples:
     * - `[call]` -> voice call text
     * - `[call:voice|ended|240]` -> voice call text followed by ` (4:00)`
     * - `[call:video|missed]` -> unanswered video text (if showAsUnanswered is true) or missed video text
     * - `[call:voice|declined]` -> declined call text
     * - any other status -> voice or video call text
     */
    fun format(
        context: Context,
        content: String?,
        showAsUnanswered: Boolean = false,
        showEmoji: Boolean = true
    ): String {
        if (content.isNullOrBlank()) return ""
        val text = content.trim()

        // Non-call text is returned untrimmed, exactly as given.
        if (!isCallMessage(text)) return content

        // Find where the call marker starts to split prefix text
        val callIdx = text.indexOf("[call")
        // Any text before the marker is kept verbatim in front of the formatted call.
        val prefixText = if (callIdx > 0) text.substring(0, callIdx) else ""
        val callPart = text.substring(callIdx)

        // Bare call marker without details; text after it is dropped, as after a detailed marker
        if (callPart.startsWith("[call]")) {
            val res = NativeStrings.text(context, R.string.native_voice_call)
            val prefix = if (showEmoji) "📞 " else ""
            return "$prefixText$prefix$res"
        }

        // Get inner contents, skip "[call:" (6 chars)
        val rest = if (callPart.indexOf(']') != -1) {
            // Index 6 skips "[call:". Without a closing bracket, everything to the end is used.
            callPart.substring(6, callPart.indexOf(']'))
        } else {
            callPart.substring(6)
        }

        val parts = rest.split("|")
        // Any kind starting with "video" counts as video. Everything else is voice.
        val isVideo = parts[0].startsWith("video")
        // Status matching ignores case, and a missing status is treated as "ended".
        val status = if (parts.size > 1) parts[1].lowercase() else "ended"

        val emoji = if (showEmoji) {
            if (isVideo) "📹 " else "📞 "
        } else ""

        val formatted = when (status) {
            "ended" -> {
                if (parts.size > 2) {
                    // A non-numeric duration becomes 0, shown as "0:00". For example, 65 gives 1
                    // min 5 s, shown as "1:05".
                    val duration = parts[2].toIntOrNull() ?: 0
                    val mins = duration / 60
                    val secs = duration % 60
                    val durStr = "$mins:${secs.toString().padStart(2, '0')}"
                    val call = if (isVideo) NativeStrings.text(context, R.string.native_video_call) else NativeStrings.text(context, R.string.native_voice_call)
                    "$emoji$call ($durStr)"
                } else {
                    val call = if (isVideo) NativeStrings.text(context, R.string.native_video_call) else NativeStrings.text(context, R.string.native_voice_call)
                    "$emoji$call"
                }
            }
            "missed" -> {
                // showAsUnanswered changes only the wording of missed calls.
                if (showAsUnanswered) {
                    if (isVideo) "$emoji${NativeStrings.text(context, R.string.native_unanswered_video)}" else "$emoji${NativeStrings.text(context, R.string.native_unanswered_call)}"
                } else {
                    if (isVideo) "$emoji${NativeStrings.text(context, R.string.native_missed_video)}" else "$emoji${NativeStrings.text(context, R.string.native_missed_call)}"
                }
            }
            "declined" -> {
                if (isVideo) "$emoji${NativeStrings.text(context, R.string.native_declined_video)}" else "$emoji${NativeStrings.text(context, R.string.native_declined_call)}"
            }
            else -> {
                // Unknown statuses fall back to the plain voice or video call text.
                val call = if (isVideo) NativeStrings.text(context, R.string.native_video_call) else NativeStrings.text(context, R.string.native_voice_call)
                "$emoji$call"
            }
        }

        return "$prefixText$formatted"
    }
}
