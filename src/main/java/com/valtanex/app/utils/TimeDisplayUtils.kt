/*
 * Turns server timestamp strings into Date values and a remaining-time label. parseDateTime
 * normalises the text and parses it, getRemainingMillis subtracts the current clock, and
 * formatRemainingTime picks one of four results: unknown, expired, days with hours, or hours with
 * minutes. Unparseable or blank input never throws; it ends up as the unknown result.
 */
package com.valtanex.app.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max

object TimeDisplayUtils {

    private const val DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss"

    private const val MINUTE_MILLIS = 60_000L

    private const val HOUR_MILLIS = 60 * MINUTE_MILLIS

    private const val DAY_MILLIS = 24 * HOUR_MILLIS

    private const val MONTH_MILLIS = 30 * DAY_MILLIS

    fun parseDateTime(value: String?): Date? {
        if (value.isNullOrBlank()) {
            return null
        }
        // Swaps the T separator for a space and drops everything from a plus sign or Z onward. The
        // offset is lost, so the rest is read in the device's default time zone.
        val normalized = value
            .replace("T", " ")
            .substringBefore("+")
            .substringBefore("Z")
            .trim()
        return try {
            val format = SimpleDateFormat(DEFAULT_PATTERN, Locale.getDefault())
            // Parsing reads from the start and may leave trailing text unused, so fractional
            // seconds after the seconds field are ignored.
            format.parse(normalized)
        } catch (_: Exception) {
            null
        }
    }

    fun getRemainingMillis(value: String?): Long? {
        val date = parseDateTime(value) ?: return null
        // Positive while the time is still ahead, zero or negative once it has passed.
        return date.time - System.currentTimeMillis()
    }

    fun formatRemainingTime(value: String?): RemainingTimeDisplay {
        val remainingMillis = getRemainingMillis(value)
            ?: return RemainingTimeDisplay(
                text = "时间未知",
                remainingMillis = null,
                isExpired = false
            )

        if (remainingMillis <= 0L) {
            return RemainingTimeDisplay(
                text = "已过期",
                remainingMillis = remainingMillis,
                isExpired = true
            )
        }

        // Example: 90,000,000 ms is one 86,400,000 ms day plus 3,600,000 ms, giving 1天1小时.
        // Leftover minutes are dropped.
        val text = if (remainingMillis >= DAY_MILLIS) {
            val days = remainingMillis / DAY_MILLIS
            val hours = (remainingMillis % DAY_MILLIS) / HOUR_MILLIS
            "${days}天${hours}小时"
        } else {
            val hours = remainingMillis / HOUR_MILLIS
            // Clamped to at least 1, so 30,000 ms left shows 0小时1分钟 rather than zero minutes.
            val minutes = max(1L, (remainingMillis % HOUR_MILLIS) / MINUTE_MILLIS)
            "${hours}小时${minutes}分钟"
        }

        return RemainingTimeDisplay(
            text = text,
            remainingMillis = remainingMillis,
            isExpired = false
        )
    }
}
