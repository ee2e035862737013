/*
 * Reads a cached list of system settings from the app_prefs shared preferences, picks the enabled,
 * public customer QR-code entry and turns its JSON value into an image URL and a link URL.
 * getConfig drives the flow: loadCachedSettings parses the cached JSON with Gson, the getString
 * extension reads fields without throwing, and resolvePublicUrl makes relative image paths
 * absolute against ServerSetting's base URL. The cache key is only read here, so until a list is
 * stored under it, getConfig returns two empty strings.
 */
package com.valtanex.app.utils

import android.content.Context
import android.util.Log
import com.valtanex.app.network.ServerSetting
import com.valtanex.app.network.model.SystemSettingItem
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

object PublicCustomerServiceHelper {
    private const val TAG = "PublicCustomerService"
    private const val APP_PREFS_NAME = "app_prefs"
    private const val SETTINGS_CACHE_KEY = "public_system_settings_list"
    private const val KEY_CUSTOMER_QRCODE = "app.customer_qrcode"

    data class CustomerServiceConfig(
        val imageUrl: String,
        val linkUrl: String
    )

    fun getConfig(context: Context): CustomerServiceConfig {
        /**
         * Only the first matching item is used; an empty or unreadable cache, or no enabled public
         * entry, yields "" for both URLs.
         */
        val cachedItem = loadCachedSettings(context)
            .firstOrNull { item ->
                item.enabled == 1 && item.isPublic == 1 && item.key == KEY_CUSTOMER_QRCODE
            }
            ?: return CustomerServiceConfig("", "")

        /**
         * A missing or non-object value becomes an empty object, so every lookup below yields ""
         * instead of throwing.
         */
        val valueObject = cachedItem.value?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        /**
         * The first non-blank of four field names wins; e.g. {"file_url":"qr.png"} gives "qr.png".
         */
        val rawImageUrl = valueObject.getString("image_url")
            .ifBlank { valueObject.getString("file_url") }
            .ifBlank { valueObject.getString("file_path") }
            .ifBlank { valueObject.getString("url") }

        /**
         * linkUrl is trimmed but never resolved, so a relative link stays relative.
         */
        return CustomerServiceConfig(
            imageUrl = resolvePublicUrl(rawImageUrl),
            linkUrl = valueObject.getString("link_url")
                .ifBlank { valueObject.getString("linkURL") }
                .ifBlank { valueObject.getString("linkUrl") }
                .trim()
        )
    }

    private fun loadCachedSettings(context: Context): List<SystemSettingItem> {
        return try {
            val rawJson = context.getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE)
                .getString(SETTINGS_CACHE_KEY, null)
                .orEmpty()
            if (rawJson.isBlank()) {
                emptyList()
            } else {
                // Gson can return null for input such as "null", hence orEmpty.
                Gson().fromJson<List<SystemSettingItem>>(rawJson, object : TypeToken<List<SystemSettingItem>>() {}.type).orEmpty()
            }
        } catch (throwable: Exception) {
            // Any read or parse failure is logged and treated as no settings.
            Log.e(TAG, "load cached customer service config failed", throwable)
            emptyList()
        }
    }

    private fun resolvePublicUrl(rawUrl: String): String {
        if (rawUrl.isBlank()) return ""
        val baseUrl = (ServerSetting.baseUrl() ?: "https://cdn.example/test/").trimEnd('/')
        return when {
            rawUrl.startsWith("http://") || rawUrl.startsWith("https://") -> rawUrl
            rawUrl.startsWith("/") -> baseUrl + rawUrl
            else -> "$baseUrl/$rawUrl"
        }
    }

    /**
     * Returns "" for a missing key, JSON null, or a value asString rejects, such as an object.
     */
    private fun JsonObject.getString(key: String): String {
        return try {
            get(key)?.takeIf { !it.isJsonNull }?.asString.orEmpty()
        } catch (_: Exception) {
            ""
        }
    }
}
