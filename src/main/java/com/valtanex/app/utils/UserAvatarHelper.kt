/*
 * Stores the user's avatar address in app_prefs, turns relative paths into absolute URLs and loads
 * the result as a circle into an ImageView with Glide. resolveAvatarUrl prefixes any non-http path
 * with ServerSetting.baseUrl(), or with the fixed fallback when that is null. loadAvatar feeds
 * Glide either the resolved string or, when it is blank, the placeholder drawable.
 */
package com.valtanex.app.utils

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.valtanex.app.R
import com.valtanex.app.network.ServerSetting

object UserAvatarHelper {

    private const val APP_PREFS_NAME = "app_prefs"
    private const val HEAD_IMG_URL_KEY = "head_img_url"
    private const val BACKEND_BASE_URL = "https://backend.example/test/"

    fun cacheAvatarUrl(context: Context, rawUrl: String?) {
        context.getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(HEAD_IMG_URL_KEY, rawUrl.orEmpty().trim())
            .apply()
    }

    fun getCachedAvatarUrl(context: Context): String {
        return context.getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE)
            .getString(HEAD_IMG_URL_KEY, "")
            .orEmpty()
            .trim()
    }

    fun resolveAvatarUrl(rawUrl: String?): String {
        var resolved = rawUrl.orEmpty().trim()
        // Blank input short-circuits to empty, and loadAvatar treats empty as show the
        // placeholder.
        if (resolved.isBlank()) {
            return ""
        }

        if (!resolved.startsWith("http://") && !resolved.startsWith("https://")) {
            // Trailing slashes are trimmed so the join adds exactly one: with a base ending in
            // /test/, both a.png and /a.png become …/test/a.png.
            val base = (ServerSetting.baseUrl() ?: BACKEND_BASE_URL).trimEnd('/')
            resolved = if (resolved.startsWith("/")) {
                base + resolved
            } else {
                "$base/$resolved"
            }
        }
        return resolved
    }

    fun loadAvatar(
        imageView: ImageView,
        rawUrl: String?,
        placeholderResId: Int = R.drawable.profile_avatar_default
    ) {
        val resolvedUrl = resolveAvatarUrl(rawUrl)
        // A blank URL makes the placeholder resource id itself the Glide model, since load accepts
        // either a String or a resource id.
        val target: Any = resolvedUrl.ifBlank { placeholderResId }
        Glide.with(imageView)
            .load(target)
            .apply(
                RequestOptions.circleCropTransform()
                    .placeholder(placeholderResId)
                    .error(placeholderResId)
            )
            .into(imageView)
    }
}
