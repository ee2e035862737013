/*
 * Keeps a locally stored preview image URL and rotation interval in step with the server's system
 * settings, and warms Glide's cache for the image. syncFromSettings extracts the enabled, public
 * display.preview_image entry, compares it with the stored pair, and only on a change rewrites
 * shared preferences and preloads the new image. The two getters read those stored values back for
 * callers. The setting gives the interval in seconds, while the stored value and the getter use
 * milliseconds.
 */
package com.valtanex.app.utils

import android.content.Context
import android.util.Log
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.valtanex.app.network.ServerSetting
import com.valtanex.app.network.model.SystemSettingItem
import com.google.gson.JsonObject

object PublicPreviewImageHelper {
    private const val TAG = "PublicPreviewImageHelper"
    private const val APP_PREFS_NAME = "app_prefs"
    private const val PREVIEW_IMAGE_URL_CACHE_KEY = "public_preview_image_url"
    private const val PREVIEW_IMAGE_INTERVAL_MS_CACHE_KEY = "public_preview_image_interval_ms"
    private const val DEFAULT_PREVIEW_IMAGE_INTERVAL_MS = 3000L
    const val KEY_PREVIEW_IMAGE = "display.preview_image"

    /**
     * Pass the freshly fetched settings list; a list without the entry counts as "no image" and
     * clears any stored URL.
     */
    fun syncFromSettings(context: Context, settings: List<SystemSettingItem>) {
        val previewConfig = extractPreviewConfig(settings)
        val preferences = context.getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE)
        val cachedUrl = preferences.getString(PREVIEW_IMAGE_URL_CACHE_KEY, "").orEmpty()
        // This default equals what extractPreviewConfig returns when nothing is configured, so a
        // first sync with no entry writes nothing.
        val cachedInterval = preferences.getLong(PREVIEW_IMAGE_INTERVAL_MS_CACHE_KEY, DEFAULT_PREVIEW_IMAGE_INTERVAL_MS)

        // Skips writing and repeated preloading when neither value changed.
        if (previewConfig.imageUrl == cachedUrl && previewConfig.intervalMs == cachedInterval) return

        // Removing the key makes getCachedPreviewImageUrl return ""; the interval is still stored.
        if (previewConfig.imageUrl.isBlank()) {
            preferences.edit()
                .remove(PREVIEW_IMAGE_URL_CACHE_KEY)
                .putLong(PREVIEW_IMAGE_INTERVAL_MS_CACHE_KEY, previewConfig.intervalMs)
                .apply()
            Log.d(TAG, "preview image cache cleared, interval=${previewConfig.intervalMs}")
            return
        }

        preferences.edit()
            .putString(PREVIEW_IMAGE_URL_CACHE_KEY, previewConfig.imageUrl)
            .putLong(PREVIEW_IMAGE_INTERVAL_MS_CACHE_KEY, previewConfig.intervalMs)
            .apply()
        // The application context ties the preload to the app's lifecycle instead of a caller's
        // screen.
        preloadPreviewImage(context.applicationContext, previewConfig.imageUrl)
        Log.d(TAG, "preview image cache updated: ${previewConfig.imageUrl}, interval=${previewConfig.intervalMs}")
    }

    fun getCachedPreviewImageUrl(context: Context): String {
        return context.getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE)
            .getString(PREVIEW_IMAGE_URL_CACHE_KEY, "")
            .orEmpty()
    }

    /**
     * The 1000 ms floor is the same minimum extractPreviewConfig produces.
     */
    fun getCachedPreviewImageIntervalMs(context: Context): Long {
        return context.getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE)
            .getLong(PREVIEW_IMAGE_INTERVAL_MS_CACHE_KEY, DEFAULT_PREVIEW_IMAGE_INTERVAL_MS)
            .coerceAtLeast(1000L)
    }

    private data class PreviewConfig(
        val imageUrl: String,
        val intervalMs: Long
    )

    private fun extractPreviewConfig(settings: List<SystemSettingItem>): PreviewConfig {
        /**
         * Unlike the customer-service lookup, this one also requires category "display".
         */
        val previewItem = settings.firstOrNull { item ->
            item.enabled == 1 &&
                item.isPublic == 1 &&
                item.category == "display" &&
                item.key == KEY_PREVIEW_IMAGE
        } ?: return PreviewConfig("", DEFAULT_PREVIEW_IMAGE_INTERVAL_MS)

        /**
         * A value that is not a JSON object gives the same result as a missing entry.
         */
        val valueObject = previewItem.value?.takeIf { it.isJsonObject }?.asJsonObject
            ?: return PreviewConfig("", DEFAULT_PREVIEW_IMAGE_INTERVAL_MS)

        /**
         * "image" takes precedence; otherwise the first non-blank string in "images" is used, e.g.
         * {"images":["","b.jpg"]} gives "b.jpg".
         */
        val rawImageUrl = valueObject.getString("image")
            .ifBlank { valueObject.getFirstArrayItem("images") }
        /**
         * Two spellings are accepted; a missing, non-primitive or unparsable value falls back to 3
         * seconds.
         */
        val intervalSeconds = valueObject.getLong("interval_second")
            ?: valueObject.getLong("interval_seconds")
            ?: 3L

        return PreviewConfig(
            imageUrl = resolvePublicUrl(rawImageUrl),
            intervalMs = intervalSeconds.coerceAtLeast(1L) * 1000L
        )
    }

    /**
     * DiskCacheStrategy.ALL stores both source and decoded data on disk so later loads of this URL
     * can be served from the cache.
     */
    private fun preloadPreviewImage(context: Context, imageUrl: String) {
        try {
            Glide.with(context)
                .load(imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .preload()
        } catch (throwable: Exception) {
            // A preload failure is logged only; the new URL stays stored regardless.
            Log.e(TAG, "preload preview image failed", throwable)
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
     * Yields "" for a missing key, JSON null, or a value that asString rejects.
     */
    private fun JsonObject.getString(key: String): String {
        return try {
            get(key)?.takeUnless { it.isJsonNull }?.asString.orEmpty()
        } catch (_: Exception) {
            ""
        }
    }

    // Returns the first non-blank string entry of the array, or "" if there is none.
    private fun JsonObject.getFirstArrayItem(key: String): String {
        // A key whose value is not an array yields "".
        return try {
            get(key)
                ?.takeUnless { it.isJsonNull }
                ?.takeIf { it.isJsonArray }
                ?.asJsonArray
                ?.asSequence()
                ?.mapNotNull { element ->
                    try {
                        // Elements that cannot be read as strings, such as nested objects, are
                        // skipped so that the search continues.
                        element?.takeUnless { it.isJsonNull }?.asString
                    } catch (_: Exception) {
                        null
                    }
                }
                ?.firstOrNull { it.isNotBlank() }
                .orEmpty()
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Returns null rather than a default so that callers can chain fallbacks with ?:.
     */
    private fun JsonObject.getLong(key: String): Long? {
        return try {
            get(key)?.takeUnless { it.isJsonNull }?.takeIf { it.isJsonPrimitive }?.asLong
        } catch (_: Exception) {
            null
        }
    }
}
