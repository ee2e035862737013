/*
 * Drives the new-user welfare flow: it fetches public system settings, pulls the welfare config
 * out of them, and then resolves the gift packages that the claim dialog shows. Settings come from
 * the network first and are merged into a SharedPreferences JSON cache, which is replayed when the
 * request fails or returns a non-200 code. Package info comes from the free-trial endpoint first
 * and falls back to the full package list, looked up by the first configured gift id. Two loading
 * flags stop duplicate requests, and each flag is cleared only on the last callback of its chain.
 */
package com.valtanex.app

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.NewUserFreeTrialInfoData
import com.valtanex.app.network.model.PurchasePackageResponse
import com.valtanex.app.network.model.PurchasePackageUiMapper
import com.valtanex.app.network.model.SystemSettingItem
import com.valtanex.app.network.model.SystemSettingListData
import com.valtanex.app.network.model.SystemSettingListRequest
import com.valtanex.app.utils.CustomToast
import com.valtanex.app.utils.PublicPreviewImageHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeviceListActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "DeviceListActivity"
        private const val SYSTEM_SETTINGS_LIST_CACHE_KEY = "public_system_settings_list"
        private const val NEW_USER_MARKETING_CATEGORY = "marketing"
    }

    /**
     * Filled from the trimmed entries of the config's allowed_phone_segments array and matched
     * exactly, not by prefix, in isBlockedFromNewUserWelfare.
     */
    private var blockedWelfarePhones: Set<String> = emptySet()
    /**
     * Cached result of the package lookup; while it is non-empty, openWelfareClaimEntry shows the
     * dialog without any request.
     */
    private var welfarePackageInfos: List<WelfarePackageInfo> = emptyList()
    /**
     * Makes sure maybeShowLoginNotice runs at most once per activity instance, even when settings
     * are handled twice, for example from the network and then from the cache.
     */
    private var hasHandledLoginNotice = false
    private var isWelfareConfigLoading = false
    /**
     * Stays true across the free-trial request and its package-list fallback, so a second load
     * cannot start until the whole chain finishes.
     */
    private var isWelfarePackageLoading = false

    /**
     * Order matters: a cached result wins, then a running load only gets a toast. With no gift ids
     * to pass, a fresh load's fallback looks up package id 0.
     */
    private fun openWelfareClaimEntry() {
        if (welfarePackageInfos.isNotEmpty()) {
            showWelfarePackageSelectionDialog(welfarePackageInfos)
            return
        }
        if (isWelfarePackageLoading) {
            CustomToast.showShort(this, "新人福利加载中，请稍后")
            return
        }
        loadWelfarePackageInfo(emptyList(), openAfterLoad = true)
    }

    /**
     * Passing openAfterLoad decides whether failures end in a user-visible toast or fail silently;
     * triggerLoginNotice is forwarded unchanged to handleSystemSettings.
     */
    private fun loadPublicSystemSettings(openAfterLoad: Boolean, triggerLoginNotice: Boolean) {
        if (isWelfareConfigLoading) return
        isWelfareConfigLoading = true
        RetrofitManager.getApiService()
            .getSystemSettingList(
                SystemSettingListRequest(
                    page = 1,
                    size = 200
                )
            )
            .enqueue(object : Callback<BaseResponse<SystemSettingListData>> {
                override fun onResponse(
                    call: Call<BaseResponse<SystemSettingListData>>,
                    response: Response<BaseResponse<SystemSettingListData>>
                ) {
                    // Cleared before any branch so that a cache replay or a later call can start a
                    // new request.
                    isWelfareConfigLoading = false
                    if (!response.isSuccessful) {
                        // A usable cache replaces the error toast entirely; the toast appears only
                        // when the cache is missing, empty or unreadable.
                        if (loadSettingsFromCache(openAfterLoad, triggerLoginNotice)) return
                        if (openAfterLoad) {
                            CustomToast.showShort(this@DeviceListActivity, "新人福利配置加载失败")
                        }
                        return
                    }
                    val body = response.body()
                    if (body != null && body.code == 200) {
                        val list = body.data.list
                        // Caching runs before handling, so the merged cache already holds this
                        // response if a later request fails.
                        cacheSystemSettings(list)
                        handleSystemSettings(list, openAfterLoad, triggerLoginNotice)
                    } else {
                        if (loadSettingsFromCache(openAfterLoad, triggerLoginNotice)) return
                        if (openAfterLoad) {
                            CustomToast.showShort(this@DeviceListActivity, body?.msg ?: "新人福利配置加载失败")
                        }
                    }
                }

                override fun onFailure(call: Call<BaseResponse<SystemSettingListData>>, t: Throwable) {
                    isWelfareConfigLoading = false
                    Log.e(TAG, "loadPublicSystemSettings failed", t)
                    // Same fallback order as a bad HTTP status: the cache first, then a
                    // network-error toast only if the user asked to open the entry.
                    if (loadSettingsFromCache(openAfterLoad, triggerLoginNotice)) return
                    if (openAfterLoad) {
                        CustomToast.showShort(this@DeviceListActivity, "网络连接失败")
                    }
                }
            })
    }

    /**
     * Shared by the network and cache paths, so both apply the same login-notice guard and
     * welfare-config handling.
     */
    private fun handleSystemSettings(
        settings: List<SystemSettingItem>,
        openAfterLoad: Boolean,
        triggerLoginNotice: Boolean
    ) {
        if (triggerLoginNotice && !hasHandledLoginNotice) {
            hasHandledLoginNotice = true
            maybeShowLoginNotice(settings)
        }

        val welfareConfig = extractWelfareConfig(settings)
        // Replaced on every call, so an empty config from a parse failure also clears the previous
        // phone set.
        blockedWelfarePhones = welfareConfig.blockedPhones
        val giftPackageIds = welfareConfig.giftPackageIds
        // No gift ids means welfare is treated as closed: the cached packages are dropped and no
        // package request is sent.
        if (giftPackageIds.isEmpty()) {
            welfarePackageInfos = emptyList()
            if (openAfterLoad) {
                CustomToast.showShort(this, "新人福利暂未开放")
            }
            return
        }
        loadWelfarePackageInfo(giftPackageIds, openAfterLoad)
    }

    /**
     * Merges instead of overwriting, so settings missing from a response stay cached. Example:
     * cached a::x and a::y plus new a::x gives a::x (new) and a::y. Any exception, including bad
     * cached JSON, is logged and the cache stays unchanged.
     */
    private fun cacheSystemSettings(settings: List<SystemSettingItem>) {
        try {
            val type = object : TypeToken<List<SystemSettingItem>>() {}.type
            val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
            val cached = prefs.getString(SYSTEM_SETTINGS_LIST_CACHE_KEY, null)
                ?.takeIf { it.isNotBlank() }
                ?.let { Gson().fromJson<List<SystemSettingItem>>(it, type) }
                ?: emptyList()
            // Newer settings overwrite cached ones with the same category and key
            val merged = linkedMapOf<String, SystemSettingItem>()
            // Cached items go in first so that new items with the same category::key replace them;
            // a LinkedHashMap keeps the key's original position when its value is replaced.
            cached.forEach { item ->
                merged["${item.category}::${item.key}"] = item
            }
            settings.forEach { item ->
                merged["${item.category}::${item.key}"] = item
            }
            prefs.edit()
                .putString(SYSTEM_SETTINGS_LIST_CACHE_KEY, Gson().toJson(merged.values.toList()))
                .apply()

            // Gets the merged list, not just the fresh response, so it also sees settings the
            // current response lacked.
            PublicPreviewImageHelper.syncFromSettings(this, merged.values.toList())
        } catch (e: Exception) {
            Log.e(TAG, "cacheSystemSettings failed", e)
        }
    }

    /**
     * Returns true only when a non-empty cached list was found and handed to handleSystemSettings.
     * Callers use false to decide whether to show their own error toast.
     */
    private fun loadSettingsFromCache(
        openAfterLoad: Boolean,
        triggerLoginNotice: Boolean
    ): Boolean {
        return try {
            val type = object : TypeToken<List<SystemSettingItem>>() {}.type
            val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
            // The default is an empty string rather than null, so a missing key and a blank value
            // are both rejected by the isNullOrBlank check.
            val cached = prefs.getString(SYSTEM_SETTINGS_LIST_CACHE_KEY, "")
                .takeIf { !it.isNullOrBlank() }
                ?.let { Gson().fromJson<List<SystemSettingItem>>(it, type) }
                ?: emptyList()
            return if (cached.isNotEmpty()) {
                handleSystemSettings(cached, openAfterLoad, triggerLoginNotice)
                true
            } else {
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "loadSettingsFromCache failed", e)
            false
        }
    }

    /**
     * Only the first enabled, public setting counts. It matches either the exact key or a
     * marketing-category key that contains new_user_free_trial; later matches are ignored.
     */
    private fun extractWelfareConfig(settings: List<SystemSettingItem>): WelfareConfig {
        val welfareSetting = settings.firstOrNull {
            it.enabled == 1 &&
                it.isPublic == 1 &&
                (it.key == "marketing.new_user_free_trial" ||
                    (it.category == NEW_USER_MARKETING_CATEGORY && it.key.contains("new_user_free_trial")))
        } ?: return WelfareConfig(emptyList(), emptySet())

        return try {
            val obj = welfareSetting.value?.takeIf { it.isJsonObject }?.asJsonObject
            // Bad entries are dropped one by one. Example: [3, "x", 0, 3, 5] gives 3, then "x"
            // fails asInt and is skipped, 0 is filtered out, leaving [3, 5] after distinct.
            val ids = obj?.getAsJsonArray("gift_package_ids")
                ?.mapNotNull { runCatching { it.asInt }.getOrNull() }
                ?.filter { it > 0 }
                ?.distinct()
                ?: emptyList()
            val resolvedIds = if (ids.isNotEmpty()) {
                ids
            } else {
                // The single-id field is read only when the array gives nothing. Unlike array
                // entries, a value here that cannot be read as an int throws, and the outer catch
                // then returns an empty config.
                listOfNotNull(obj?.get("gift_package_id")?.asInt?.takeIf { it > 0 })
            }
            val phones = obj?.getAsJsonArray("allowed_phone_segments")
                ?.mapNotNull { runCatching { it.asString.trim() }.getOrNull() }
                ?.filter { it.isNotBlank() }
                ?.toSet()
                ?: emptySet()
            WelfareConfig(resolvedIds, phones)
        } catch (e: Exception) {
            Log.e(TAG, "extractWelfareConfig failed", e)
            WelfareConfig(emptyList(), emptySet())
        }
    }

    /**
     * A null or blank phone is never blocked; other phones are trimmed and must equal a stored
     * entry exactly.
     */
    private fun isBlockedFromNewUserWelfare(phone: String?): Boolean {
        val p = phone.orEmpty().trim()
        if (p.isBlank()) return false
        return blockedWelfarePhones.contains(p)
    }

    /**
     * The packageIds argument is used only by the fallback, and only its first element; an empty
     * list falls back with id 0.
     */
    private fun loadWelfarePackageInfo(packageIds: List<Int>, openAfterLoad: Boolean) {
        if (isWelfarePackageLoading) return
        isWelfarePackageLoading = true
        RetrofitManager.getApiService()
            .getNewUserFreeTrialInfo()
            .enqueue(object : Callback<BaseResponse<NewUserFreeTrialInfoData>> {
                override fun onResponse(
                    call: Call<BaseResponse<NewUserFreeTrialInfoData>>,
                    response: Response<BaseResponse<NewUserFreeTrialInfoData>>
                ) {
                    if (!response.isSuccessful) {
                        // The loading flag is left set here; the package-list callback clears it.
                        loadWelfarePackageInfoFromPackageList(packageIds.firstOrNull() ?: 0, openAfterLoad)
                        return
                    }
                    val body = response.body()
                    if (body != null && PurchasePackageUiMapper.isSuccess(body.code)) {
                        val info = body.data
                        // A non-empty giftPackages list wins; otherwise the single giftPackage is
                        // used, and a missing one gives an empty list.
                        val packages = info?.giftPackages
                            ?.takeIf { it.isNotEmpty() }
                            ?: listOfNotNull(info?.giftPackage)
                        // Packages for which buildWelfarePackageInfo returns null are dropped. If
                        // none remain, control falls through to the package-list fallback below.
                        welfarePackageInfos = packages.mapNotNull { buildWelfarePackageInfo(it.id, it) }
                        if (welfarePackageInfos.isNotEmpty()) {
                            // This is the only success exit of the first request, so the flag is
                            // cleared only here; every other exit passes it on to the fallback.
                            isWelfarePackageLoading = false
                            if (openAfterLoad) {
                                showWelfarePackageSelectionDialog(welfarePackageInfos)
                            }
                            return
                        }
                    }
                    // Fall back to the full package list when no gift package is available
                    loadWelfarePackageInfoFromPackageList(packageIds.firstOrNull() ?: 0, openAfterLoad)
                }

                override fun onFailure(call: Call<BaseResponse<NewUserFreeTrialInfoData>>, t: Throwable) {
                    Log.e(TAG, "loadWelfarePackageInfo failed", t)
                    loadWelfarePackageInfoFromPackageList(packageIds.firstOrNull() ?: 0, openAfterLoad)
                }
            })
    }

    /**
     * Finishes the chain started by loadWelfarePackageInfo, so every callback clears
     * isWelfarePackageLoading. The result holds at most one package, the one
     * findWelfarePackageInfo matches for packageId.
     */
    private fun loadWelfarePackageInfoFromPackageList(packageId: Int, openAfterLoad: Boolean) {
        RetrofitManager.getApiService()
            .getPurchasePackageDisplayAll(4)
            .enqueue(object : Callback<BaseResponse<PurchasePackageResponse>> {
                override fun onResponse(
                    call: Call<BaseResponse<PurchasePackageResponse>>,
                    response: Response<BaseResponse<PurchasePackageResponse>>
                ) {
                    isWelfarePackageLoading = false
                    if (!response.isSuccessful) {
                        if (openAfterLoad) {
                            CustomToast.showShort(this@DeviceListActivity, "福利套餐加载失败")
                        }
                        return
                    }
                    val body = response.body()
                    if (body != null && PurchasePackageUiMapper.isSuccess(body.code)) {
                        // A successful response with no match still replaces the cache with an
                        // empty list, so the next open starts a fresh load.
                        welfarePackageInfos = listOfNotNull(findWelfarePackageInfo(body.data, packageId))
                        if (openAfterLoad) {
                            if (welfarePackageInfos.isNotEmpty()) {
                                showWelfarePackageSelectionDialog(welfarePackageInfos)
                            } else {
                                CustomToast.showShort(this@DeviceListActivity, "福利套餐暂不可用")
                            }
                        }
                        return
                    }
                    if (openAfterLoad) {
                        CustomToast.showShort(this@DeviceListActivity, body?.msg ?: "福利套餐加载失败")
                    }
                }

                // Clears the flag before the toast so that the user can retry at once.
                override fun onFailure(call: Call<BaseResponse<PurchasePackageResponse>>, t: Throwable) {
                    isWelfarePackageLoading = false
                    Log.e(TAG, "loadWelfarePackageInfoFromPackageList failed", t)
                    if (openAfterLoad) {
                        CustomToast.showShort(this@DeviceListActivity, "网络连接失败")
                    }
                }
            })
    }

}
