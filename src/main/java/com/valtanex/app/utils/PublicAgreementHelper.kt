/*
 * Keeps a local cache of public system settings and turns its agreement entries into titles and
 * web links. fetchAndCachePublicSettings pulls the settings list from the server, merges it into
 * the JSON list stored in shared preferences, and passes the merged list to the preview-image
 * sync. getAgreementTitle and openAgreement read only that cache, through getAgreementConfig,
 * which picks an enabled, public agreement entry by key and builds a full URL from its value
 * object. When no usable URL is cached, openAgreement starts a fetch and retries once in its
 * completion callback.
 */
package com.valtanex.app.utils

import android.content.Context
import android.content.Intent
import android.util.Log
import com.valtanex.app.WebViewActivity
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.ServerSetting
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.PurchasePackageUiMapper
import com.valtanex.app.network.model.SystemSettingItem
import com.valtanex.app.network.model.SystemSettingListData
import com.valtanex.app.network.model.SystemSettingListRequest
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.util.LinkedHashMap
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object PublicAgreementHelper {

    /**
     * Values compared with SystemSettingItem.key for entries whose category is "agreement".
     */
    const val KEY_USER = "agreement.user"
    const val KEY_AUTH_SERVICE = "agreement.auth_service"
    const val KEY_PRIVACY = "agreement.privacy"
    const val KEY_DISCLAIMER = "agreement.disclaimer"
    const val KEY_TRANSFER_SERVICE = "agreement.transfer_service"

    private const val TAG = "PublicAgreementHelper"
    private const val APP_PREFS_NAME = "app_prefs"
    /**
     * The whole cached list is stored as one Gson JSON string under this key in the app_prefs
     * file.
     */
    private const val SETTINGS_CACHE_KEY = "public_system_settings_list"

    /**
     * Titles for the three agreements shown together; each falls back to a built-in title when the
     * cache has none.
     */
    data class AgreementLabels(
        val userTitle: String,
        val privacyTitle: String,
        val disclaimerTitle: String
    )

    /**
     * When built by getAgreementConfig, url is never blank and is either absolute or prefixed with
     * the server base.
     */
    data class AgreementConfig(
        val key: String,
        val title: String,
        val url: String
    )

    /**
     * Requests only the first page, of up to 200 settings. onComplete runs after success, an error
     * code or a network failure alike, so callers can re-read the cache afterwards.
     */
    fun fetchAndCachePublicSettings(
        context: Context,
        onComplete: (() -> Unit)? = null
    ) {
        val request = SystemSettingListRequest(
            page = 1,
            pageSize = 200
        )

        RetrofitManager.apiService.getSystemSettingList(request)
            .enqueue(object : Callback<BaseResponse<SystemSettingListData>> {
                override fun onResponse(
                    call: Call<BaseResponse<SystemSettingListData>>,
                    response: Response<BaseResponse<SystemSettingListData>>
                ) {
                    if (response.isSuccessful) {
                        val body = response.body()
                        // Caching needs both an HTTP 2xx and an app-level code accepted by
                        // PurchasePackageUiMapper.isSuccess; otherwise the stored list stays as it
                        // was.
                        if (body != null && PurchasePackageUiMapper.isSuccess(body.code)) {
                            cacheSystemSettings(context, body.data.list)
                        } else {
                            Log.w(TAG, "fetch public settings failed: ${body?.msg}")
                        }
                    } else {
                        Log.w(TAG, "fetch public settings http failed: ${response.code()}")
                    }
                    onComplete?.invoke()
                }

                override fun onFailure(
                    call: Call<BaseResponse<SystemSettingListData>>,
                    t: Throwable
                ) {
                    Log.e(TAG, "fetch public settings failed", t)
                    onComplete?.invoke()
                }
            })
    }

    fun getAgreementLabels(context: Context): AgreementLabels {
        return AgreementLabels(
            userTitle = getAgreementTitle(context, KEY_USER, "用户使用协议"),
            privacyTitle = getAgreementTitle(context, KEY_PRIVACY, "隐私政策"),
            disclaimerTitle = getAgreementTitle(context, KEY_DISCLAIMER, "免责声明")
        )
    }

    /**
     * The auth-service key always gets its fixed title, ignoring both the cache and defaultTitle;
     * other keys use the cached title when non-blank, else defaultTitle.
     */
    fun getAgreementTitle(context: Context, key: String, defaultTitle: String): String {
        if (key == KEY_AUTH_SERVICE) {
            return "云帆科技用户使用许可协议"
        }
        return getAgreementConfig(context, key)?.title?.takeIf { it.isNotBlank() } ?: defaultTitle
    }

    /**
     * For example, a title T becomes 《T》.
     */
    fun getWrappedAgreementTitle(context: Context, key: String, defaultTitle: String): String {
        return "《${getAgreementTitle(context, key, defaultTitle)}》"
    }

    /**
     * Returns true only when a cached URL was opened at once. False means a refresh was started:
     * the page may still open later from the callback, or a toast says the link is not configured.
     * The page title passed on is the default title, fixed for the auth-service key, not the
     * configured one.
     */
    fun openAgreement(context: Context, key: String, defaultTitle: String): Boolean {
        val normalizedDefaultTitle = if (key == KEY_AUTH_SERVICE) {
            "云帆科技用户使用许可协议"
        } else {
            defaultTitle
        }
        val config = getAgreementConfig(context, key)
        if (config != null && config.url.isNotBlank()) {
            openWebPage(context, config.url, normalizedDefaultTitle)
            return true
        }

        // The callback re-reads the cache after cacheSystemSettings has merged the new list, so a
        // URL delivered by this fetch is found; if the fetch fails, the cache is unchanged and the
        // toast shows.
        fetchAndCachePublicSettings(context) {
            val refreshedConfig = getAgreementConfig(context, key)
            if (refreshedConfig != null && refreshedConfig.url.isNotBlank()) {
                openWebPage(context, refreshedConfig.url, normalizedDefaultTitle)
            } else {
                CustomToast.showShort(context, "协议链接暂未配置")
            }
        }
        return false
    }

    /**
     * Returns null when no entry meets all four conditions or when no URL can be built. The title
     * falls back from value.title to the item name to the per-key default; the URL prefers
     * file_url, then url, then url_path.
     */
    fun getAgreementConfig(context: Context, key: String): AgreementConfig? {
        val item = loadCachedSettings(context).firstOrNull {
            it.enabled == 1 &&
                it.isPublic == 1 &&
                it.category == "agreement" &&
                it.key == key
        } ?: return null

        // A missing or non-object value acts as an empty object, so every field lookup yields ""
        // instead of throwing.
        val valueObject = item.value?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        val title = getString(valueObject, "title").ifBlank { item.name }.ifBlank { defaultTitleForKey(key) }
        val rawUrl = getString(valueObject, "file_url")
            .ifBlank { getString(valueObject, "url") }
            .ifBlank { getString(valueObject, "url_path") }
        val url = resolveAgreementUrl(rawUrl)
        if (url.isBlank()) return null

        return AgreementConfig(
            key = key,
            title = title,
            url = url
        )
    }

    /**
     * Merges rather than replaces, so entries absent from the new list stay cached. Exceptions are
     * logged, not rethrown.
     */
    internal fun cacheSystemSettings(
        context: Context,
        settings: List<SystemSettingItem>
    ) {
        try {
            val mergedSettings = mergeSettings(loadCachedSettings(context), settings)
            context.getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(SETTINGS_CACHE_KEY, Gson().toJson(mergedSettings))
                .apply()
            // Gets the merged list, so cached entries not in this response are included.
            PublicPreviewImageHelper.syncFromSettings(context, mergedSettings)
        } catch (e: Exception) {
            Log.e(TAG, "cache public settings failed", e)
        }
    }

    /**
     * A missing key, blank text, a JSON null or unparsable JSON all yield an empty list.
     */
    private fun loadCachedSettings(context: Context): List<SystemSettingItem> {
        return try {
            val raw = context.getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE)
                .getString(SETTINGS_CACHE_KEY, null)
                .orEmpty()
            if (raw.isBlank()) {
                emptyList()
            } else {
                val type = object : TypeToken<List<SystemSettingItem>>() {}.type
                Gson().fromJson<List<SystemSettingItem>>(raw, type).orEmpty()
            }
        } catch (e: Exception) {
            Log.e(TAG, "load cached public settings failed", e)
            emptyList()
        }
    }

    /**
     * Blank input gives "", which getAgreementConfig treats as having no URL. The scheme check is
     * case-sensitive.
     */
    private fun resolveAgreementUrl(rawUrl: String): String {
        if (rawUrl.isBlank()) return ""
        if (rawUrl.startsWith("http://") || rawUrl.startsWith("https://")) {
            return rawUrl
        }
        // Relative paths are resolved against the agreement base address
        val baseUrl = (ServerSetting.baseUrl() ?: "https://portal.example/test/").trimEnd('/')
        return if (rawUrl.startsWith("/")) "$baseUrl$rawUrl" else "$baseUrl/$rawUrl"
    }

    /**
     * LinkedHashMap keeps first-insertion order, and a replaced entry keeps its old position:
     * existing [a::x, a::y] plus new [a::y2, b::z] gives [a::x, a::y2, b::z].
     */
    private fun mergeSettings(
        existingSettings: List<SystemSettingItem>,
        newSettings: List<SystemSettingItem>
    ): List<SystemSettingItem> {
        val mergedSettings = LinkedHashMap<String, SystemSettingItem>()
        existingSettings.forEach { setting ->
            mergedSettings[buildSettingMergeKey(setting)] = setting
        }
        newSettings.forEach { setting ->
            // 相同 category 和 key 的配置，用新数据覆盖旧数据
            mergedSettings[buildSettingMergeKey(setting)] = setting
        }
        return mergedSettings.values.toList()
    }

    /**
     * Joining category and key keeps equal keys in different categories apart, e.g.
     * "agreement::agreement.user".
     */
    private fun buildSettingMergeKey(setting: SystemSettingItem): String {
        return "${setting.category}::${setting.key}"
    }

    /**
     * Any exception from building or starting the intent is logged and reported with a toast
     * instead of propagating.
     */
    private fun openWebPage(context: Context, url: String, title: String) {
        try {
            val intent = Intent(context, WebViewActivity::class.java).apply {
                putExtra("extra_url", url)
                putExtra("extra_title", title)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "open agreement failed", e)
            CustomToast.showShort(context, "打开协议页面失败")
        }
    }

    /**
     * Returns "" for an absent key, a JSON null, or an element that asString rejects, such as an
     * object or an array.
     */
    private fun getString(json: JsonObject, key: String): String {
        return try {
            val element = json.get(key)
            if (element == null || element.isJsonNull) "" else element.asString.orEmpty()
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Reached only when both the configured title and the item name are blank; unknown keys get a
     * generic title.
     */
    private fun defaultTitleForKey(key: String): String {
        return when (key) {
            KEY_USER -> "用户使用协议"
            KEY_AUTH_SERVICE -> "云帆科技用户使用许可协议"
            KEY_PRIVACY -> "隐私政策"
            KEY_DISCLAIMER -> "免责声明"
            KEY_TRANSFER_SERVICE -> "转移功能服务协议"
            else -> "协议"
        }
    }
}
