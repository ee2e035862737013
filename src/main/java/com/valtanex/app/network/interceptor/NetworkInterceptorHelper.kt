/*
 * Shared parsing and classification for both interceptors. parsePayload cuts the outer brace span
 * out of a body or exception message, reads its code and message, and normalizes it by
 * back-filling msg and nulling an empty data array on non-200 codes, reporting whether anything
 * changed. The other functions classify a code as an auth failure or a ban and supply fallback and
 * exception texts.
 */
package com.valtanex.app.network.interceptor

import org.json.JSONArray
import org.json.JSONObject

object NetworkInterceptorHelper {
    private const val BAN_KEYWORD = "封禁"
    private val authErrorCodes = setOf(309, 310, 401)

    data class ParsedPayload(
        val businessCode: Int?,
        val message: String?,
        val normalizedBody: String,
        val bodyChanged: Boolean
    )

    /**
     * Returns null when no brace span exists or it is not valid JSON; e.g. {"code":500,"message":"
     * x ","data":[]} gives code 500, message "x", and a rewritten body with msg "x" and data null.
     */
    fun parsePayload(rawBody: String?): ParsedPayload? {
        val payloadText = extractJsonObject(rawBody) ?: return null
        return try {
            val json = JSONObject(payloadText)
            val code = json.optIntOrNull("code")
            // msg wins over message; both are trimmed and JSON null counts as empty, so an
            // all-blank pair gives null.
            val message = firstNotBlank(
                (if (json.isNull("msg")) "" else json.optString("msg")).trim(),
                (if (json.isNull("message")) "" else json.optString("message")).trim()
            )

            var changed = false
            if ((json.isNull("msg") || json.optString("msg").isBlank()) && !message.isNullOrBlank()) {
                json.put("msg", message)
                changed = true
            }

            val data = json.opt("data")
            if (code != null && code != 200 && data is JSONArray && data.length() == 0) {
                json.put("data", JSONObject.NULL)
                changed = true
            }

            ParsedPayload(
                businessCode = code,
                message = message,
                normalizedBody = if (changed) json.toString() else payloadText,
                bodyChanged = changed
            )
        } catch (_: Exception) {
            null
        }
    }

    fun extractServiceMessage(rawMessage: String?): String? {
        return parsePayload(rawMessage)?.message
    }

    fun toThrowablePayload(message: String): String {
        return JSONObject()
            .put("msg", message)
            .put("message", message)
            .toString()
    }

    fun isAuthErrorCode(code: Int?): Boolean = code != null && authErrorCodes.contains(code)

    fun isBanError(code: Int?, message: String?): Boolean {
        // A ban is signalled only by business code 0 plus the keyword in the message.
        return code == 0 && !message.isNullOrBlank() && message.contains(BAN_KEYWORD)
    }

    fun defaultAuthMessage(code: Int?): String {
        return when (code) {
            309 -> "Token已过期，请重新登录"
            310 -> "账户已在其他设备登录"
            401 -> "未授权，请重新登录"
            else -> "登录状态异常，请重新登录"
        }
    }

    private fun extractJsonObject(raw: String?): String? {
        val text = raw?.trim().orEmpty()
        if (text.isBlank()) {
            return null
        }
        // First '{' to last '}', so nested objects stay whole; "}{" or text without braces gives
        // null.
        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        return if (start >= 0 && end > start) {
            text.substring(start, end + 1)
        } else {
            null
        }
    }

    private fun JSONObject.optIntOrNull(name: String): Int? {
        val raw = opt(name) ?: return null
        return when (raw) {
            is Number -> raw.toInt()
            is String -> raw.toIntOrNull()
            else -> null
        }
    }

    private fun firstNotBlank(vararg values: String?): String? {
        return values.firstOrNull { !it.isNullOrBlank() }
    }
}
