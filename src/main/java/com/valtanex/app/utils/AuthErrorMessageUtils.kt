/*
 * Turns an authorization error message into text for the user, or returns the fallback.
 */
package com.valtanex.app.utils

object AuthErrorMessageUtils {
    private val technicalErrorPattern = Regex("network error|timeout|failed to fetch|status code", RegexOption.IGNORE_CASE)
    private val durationErrorPattern = Regex("^设备[（(](.+?)[）)]授权时间不得超过设备剩余时间$")

    fun readable(message: String?, fallback: String, isExtend: Boolean = false): String {
        // For example, "创建授权失败: 设备(A)授权时间不得超过设备剩余时间" loses its prefix and then matches the
        // duration pattern with device name "A".
        val text = message
            ?.trim()
            ?.replace(Regex("^(创建授权失败|授权加时失败)\\s*[:：]\\s*"), "")
            .orEmpty()
        // Null, blank or network-style messages are replaced by the caller's fallback.
        if (text.isBlank() || technicalErrorPattern.containsMatchIn(text)) return fallback
        val match = durationErrorPattern.matchEntire(text)
        if (match != null) {
            val deviceName = match.groupValues[1]
            val durationText = if (isExtend) "您设置的加时时长" else "您授权的时长"
            return "${durationText}超过设备“${deviceName}”的剩余时长，请调整"
        }
        return text
    }
}
