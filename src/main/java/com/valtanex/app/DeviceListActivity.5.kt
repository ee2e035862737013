/*
 * Turns the full device list into what the screen shows and keeps the display in step with it, and
 * also handles group creation and the check that runs before a new-user welfare claim. Filtering
 * runs in stages: allDeviceList is narrowed by group into sourceDeviceList, then by status and
 * search, then sorted. The result is compared with deviceList using per-device render snapshots,
 * and only on a difference are deviceList's contents replaced and both adapters refreshed. Network
 * calls go through RetrofitManager callbacks that toast the outcome, and a flag blocks a second
 * user-info request while one is in flight.
 */
package com.valtanex.app

import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.valtanex.app.adapter.DeviceGridAdapter
import com.valtanex.app.adapter.DeviceListAdapter
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.network.model.GroupInfo
import com.valtanex.app.network.model.PurchasePackageUiMapper
import com.valtanex.app.network.model.UserInfo
import com.valtanex.app.utils.CustomToast
import com.valtanex.app.utils.DeviceAvatarHelper
import com.valtanex.app.utils.DeviceStatusHelper
import com.valtanex.app.utils.RealNameGuard
import com.valtanex.app.utils.TimeDisplayUtils
import java.util.Date
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// This file shows one part of DeviceListActivity: the filtering, sorting, diffing,
// avatar enrichment, group and welfare handling, and related helpers.
// Members used here but declared elsewhere in the class:
//   fun loadDeviceData()
//   private fun updateEmptyStateVisibility()
//   private fun openWelfareClaimEntry()
//   private fun getUserId_2(): Int
//   fun hideLoading()
//   private fun applySort(input: List<DeviceInfo>): List<DeviceInfo>
//   private class DeviceListRenderSnapshot
class DeviceListActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "DeviceListActivity"
        /**
         * One day in milliseconds (24 × 60 × 60 × 1000). It is the window for both the "new" check
         * and the one-day expiry check.
         */
        private const val DAY_MILLIS = 86400_000L
    }

    private lateinit var progressBar: ProgressBar

    /**
     * The list the adapters render. Its contents are cleared and refilled in place; the property
     * is never reassigned here.
     */
    private var deviceList = mutableListOf<DeviceInfo>()
    /**
     * The group-filtered devices, captured before the status and search filters narrow them.
     */
    private var sourceDeviceList = mutableListOf<DeviceInfo>()
    /**
     * The unfiltered device set that every group view is built from.
     */
    private var allDeviceList = mutableListOf<DeviceInfo>()
    /**
     * Per-group lists that take priority over filtering allDeviceList by group_id.
     */
    val groupDevicesById = mutableMapOf<Int, List<DeviceInfo>>()
    private var currentSearchQuery: String = ""
    /**
     * Any value not matched in applyAllFilters falls through to the else branch, so every device
     * passes the status check.
     */
    private var currentStatusFilter: String = "ALL" // ALL, NEW, NORMAL, EXPIRE, MAINTAIN, FAULT, DISABLED

    var currentGroupId = -1 // -1=全部, -2=授权设备, >0=具体分组

    lateinit var listAdapter: DeviceListAdapter
    lateinit var gridAdapter: DeviceGridAdapter

    private var currentPreviewIndex: Int = 2

    private var isUserInfoLoadingForWelfare: Boolean = false

    /**
     * Rebuilds the visible list from scratch on each call, so it must run again whenever the
     * group, status filter, search query or underlying data changes.
     */
    fun applyAllFilters() {
        val groupFilteredDevices = getGroupFilteredDevices()
        sourceDeviceList.clear()
        sourceDeviceList.addAll(groupFilteredDevices)

        val query = currentSearchQuery.trim()
        val beforeApply = deviceList.toList()
        Log.d(
            TAG,
            "applyAllFilters start: query='$query', previewIndex=$currentPreviewIndex, all=${allDeviceList.size}, groupFiltered=${groupFilteredDevices.size}, sourceBeforeFilter=${sourceDeviceList.size}, currentDeviceList=${beforeApply.size}"
        )
        // EXPIRE matches devices with 0 to 1 day left, and NEW matches devices created in the last
        // day. The other statuses compare DeviceStatusHelper's value: 1 normal, 2 maintain, 3
        // fault, 4 disabled.
        val filtered = sourceDeviceList.filter { device ->
            val matchesStatus = when (currentStatusFilter) {
                "NEW" -> isNewDevice(device)
                "NORMAL" -> DeviceStatusHelper.resolveStatusValue(device) == 1
                "EXPIRE" -> isExpiringWithinDays(device, 1)
                "MAINTAIN" -> DeviceStatusHelper.resolveStatusValue(device) == 2
                "FAULT" -> DeviceStatusHelper.resolveStatusValue(device) == 3
                "DISABLED" -> DeviceStatusHelper.resolveStatusValue(device) == 4
                else -> true
            }
            matchesStatus && matchesSearchQuery(device, query)
        }
        val filteredAndSorted = applySort(filtered)
        // Skipping the replace-and-notify step when nothing visible changed avoids needless full
        // redraws of both adapters.
        val changed = hasDeviceListChanged(deviceList, filteredAndSorted)
        Log.d(
            TAG,
            "applyAllFilters result: query='$query', filtered=${filtered.size}, sorted=${filteredAndSorted.size}, changed=$changed, currentBeforeApply=${beforeApply.size}, firstResult=${filteredAndSorted.firstOrNull()?.let { buildDebugDeviceLabel(it) } ?: "none"}"
        )

        if (changed) {
            deviceList.clear()
            deviceList.addAll(filteredAndSorted)
            Log.d(
                TAG,
                "applyAllFilters dispatch: previous=${beforeApply.size}, current=${filteredAndSorted.size}, deviceListAfterApply=${deviceList.size}, previewIndex=$currentPreviewIndex"
            )
            dispatchDeviceListUpdates(beforeApply, filteredAndSorted)
        }
        // Runs even when the list is unchanged, so the empty state also reflects the current
        // filter after the first load.
        updateEmptyStateVisibility()
    }

    private fun dispatchDeviceListUpdates(previous: List<DeviceInfo>, current: List<DeviceInfo>) {
        Log.d(
            TAG,
            "dispatchDeviceListUpdates: previewIndex=$currentPreviewIndex, previous=${previous.size}, current=${current.size}, adapterDeviceList=${deviceList.size}, previousFirst=${previous.firstOrNull()?.let { buildDebugDeviceLabel(it) } ?: "none"}, currentFirst=${current.firstOrNull()?.let { buildDebugDeviceLabel(it) } ?: "none"}"
        )
        // Both adapters get a full refresh. The previous and current lists are only logged, not
        // used for item-level diffs.
        gridAdapter.notifyDataSetChanged()
        listAdapter.notifyDataSetChanged()
    }

    private fun buildDebugDeviceLabel(device: DeviceInfo): String {
        return "id=${device.id},phoneId=${device.phone_id},designation=${device.device_designation},identify=${device.phone_identify},name=${device.nick_name}"
    }

    /**
     * Compares sizes first, then position by position. A pure reordering of the same devices
     * therefore counts as a change.
     */
    private fun hasDeviceListChanged(current: List<DeviceInfo>, updated: List<DeviceInfo>): Boolean {
        if (current.size != updated.size) return true
        return current.indices.any { index ->
            buildDeviceListRenderSnapshot(current[index]) != buildDeviceListRenderSnapshot(updated[index])
        }
    }

    /**
     * Only these fields decide whether a refresh happens. A change to a field left out of the
     * snapshot, such as created_at, does not trigger a redraw by itself.
     */
    private fun buildDeviceListRenderSnapshot(device: DeviceInfo): DeviceListRenderSnapshot {
        return DeviceListRenderSnapshot(
            device.id,
            device.phone_id,
            device.phone_identify,
            device.nick_name,
            device.device_designation,
            device.vip_level,
            device.vip_id,
            device.android_version,
            device.over_time,
            device.online_status,
            device.offline_hint,
            device.permission,
            device.group_id,
            device.status,
            device.status_mode,
            device.status_name,
            device.rent_created_at,
            device.isAuthorizedDevice,
            device.configImageUrl
        )
    }

    /**
     * Calls onChanged only when enrichment actually altered at least one configImageUrl, so
     * callers can re-render without looping on identical data.
     */
    fun enrichDeviceAvatarsIfChanged(devices: Iterable<DeviceInfo>, onChanged: () -> Unit) {
        val targetDevices = devices.toList()
        if (targetDevices.isEmpty()) return
        // Devices that share an identity key collapse to one entry, and associate keeps the last
        // one's URL.
        val previousAvatarMap = targetDevices.associate { device ->
            buildAvatarIdentityKey(device) to device.configImageUrl
        }
        // The comparison runs inside the completion callback, after DeviceAvatarHelper has filled
        // in the URLs.
        DeviceAvatarHelper.enrichDevices(targetDevices) {
            val changed = targetDevices.any { device ->
                previousAvatarMap[buildAvatarIdentityKey(device)] != device.configImageUrl
            }
            if (changed) {
                onChanged()
            }
        }
    }

    /**
     * Picks the most specific identifier available. For example, phone_id 0 with a blank
     * designation and id 12 gives "rent_id:12". If nothing qualifies, the object's hashCode is
     * used.
     */
    private fun buildAvatarIdentityKey(device: DeviceInfo): String {
        return when {
            device.phone_id > 0 -> "phone_id:${device.phone_id}"
            !device.device_designation.isNullOrBlank() -> "designation:${device.device_designation}"
            device.id > 0 -> "rent_id:${device.id}"
            device.phone_identify.isNotBlank() -> "identify:${device.phone_identify}"
            else -> "fallback:${device.hashCode()}"
        }
    }

    private fun filterDevices(query: String) {
        currentSearchQuery = query
        applyAllFilters()
    }

    /**
     * A blank query matches every device. Numeric ids are compared as text, so the query "12"
     * matches id 3124.
     */
    private fun matchesSearchQuery(device: DeviceInfo, query: String): Boolean {
        if (query.isBlank()) return true

        // A null designation is treated as empty text, so it never matches a non-empty query.
        return device.nick_name.contains(query, ignoreCase = true)
                || (device.device_designation ?: "").contains(query, ignoreCase = true)
                || device.phone_identify.contains(query, ignoreCase = true)
                || device.phone_id.toString().contains(query, ignoreCase = true)
                || device.id.toString().contains(query, ignoreCase = true)
    }

    /**
     * -1 returns a copy of everything, -2 returns only authorized devices, and any other id is
     * treated as a normal group.
     */
    private fun getGroupFilteredDevices(): List<DeviceInfo> {
        return when {
            currentGroupId == -1 -> allDeviceList.toList()
            currentGroupId == -2 -> allDeviceList.filter { it.isAuthorizedDevice }
            else -> getNormalGroupDevices(currentGroupId)
        }
    }

    /**
     * A cached group list is used as-is. The fallback excludes authorized devices even when their
     * group_id matches.
     */
    private fun getNormalGroupDevices(groupId: Int): List<DeviceInfo> {
        return groupDevicesById[groupId] ?: allDeviceList.filter { device ->
            !device.isAuthorizedDevice && device.group_id == groupId
        }
    }

    /**
     * Uses the same selection as the group filter, so the counts shown agree with the filtered
     * results.
     */
    private fun getGroupDeviceCount(group: GroupInfo): Int {
        return if (group.id == -2) {
            allDeviceList.count { it.isAuthorizedDevice }
        } else {
            getNormalGroupDevices(group.id).size
        }
    }

    private fun parseDateTime(value: String?): Date? {
        return TimeDisplayUtils.parseDateTime(value)
    }

    private fun getRemainingMillis(device: DeviceInfo): Long? {
        return TimeDisplayUtils.getRemainingMillis(device.over_time)
    }

    /**
     * Returns false when there is no remaining time or it is already negative. With days = 1, only
     * remaining values from 0 to 86,400,000 ms qualify.
     */
    private fun isExpiringWithinDays(device: DeviceInfo, days: Int): Boolean {
        val remaining = getRemainingMillis(device) ?: return false
        return remaining in 0..(days * DAY_MILLIS)
    }

    private fun isNewDevice(device: DeviceInfo): Boolean {
        // Uses rent_created_at unless it is null or blank, and otherwise falls back to created_at.
        // An unparsable date means the device is not new.
        val createdAt = parseDateTime(device.rent_created_at?.takeIf { it.isNotBlank() } ?: device.created_at)
            ?: return false
        // A creation time in the future gives a negative age, so the device is not counted as new.
        return (System.currentTimeMillis() - createdAt.time) in 0..DAY_MILLIS
    }

    private fun getSortModeLabel(mode: String): String {
        return when (mode) {
            "REMARK" -> "备注"
            "DESIGNATION" -> "云号"
            "REMAINING" -> "剩余时间"
            else -> "自定义"
        }
    }

    /**
     * Rejects a blank name before any network call. On a response with code 200 it reloads the
     * whole device list so the new group appears.
     */
    private fun addGroup(groupName: String) {
        if (groupName.isBlank()) {
            CustomToast.showShort(this@DeviceListActivity, "分组名称不能为空")
            return
        }
        // Every path through the callbacks below calls hideLoading, so the spinner is cleared on
        // success, server error and failure alike.
        showLoading()
        RetrofitManager.apiService.addGroup(groupName, getUserId_2().toString())
            .enqueue(object : Callback<BaseResponse<Any>> {
                override fun onResponse(call: Call<BaseResponse<Any>>, response: Response<BaseResponse<Any>>) {
                    hideLoading()
                    if (response.isSuccessful) {
                        val res = response.body()
                        if (res?.code == 200) {
                            CustomToast.showShort(this@DeviceListActivity, "添加分组成功")
                            loadDeviceData()
                        } else {
                            CustomToast.showShort(this@DeviceListActivity, res?.msg ?: "添加分组失败")
                        }
                    } else {
                        CustomToast.showShort(this@DeviceListActivity, "网络请求失败: ${response.code()}")
                    }
                }
                override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                    hideLoading()
                    Log.e(TAG, "添加分组失败", t)
                    CustomToast.showShort(this@DeviceListActivity, "网络连接失败")
                }
            })
    }

    private fun showLoading() { progressBar.visibility = View.VISIBLE }

    /**
     * Requires a positive user id and no user-info request already running before the new-user
     * check starts.
     */
    private fun handleExperienceClick() {
        val userId = getUserId_2()
        if (userId <= 0) {
            CustomToast.showShort(this, "请先登录后再领取新人福利")
            return
        }

        if (isUserInfoLoadingForWelfare) {
            CustomToast.showShort(this, "用户信息加载中，请稍后")
            return
        }

        checkNewUserBeforeExperience(userId)
    }

    private fun checkNewUserBeforeExperience(userId: Int) {
        // Set before the request and cleared in both callbacks, so repeated taps during the
        // request only show the "loading" toast.
        isUserInfoLoadingForWelfare = true
        RetrofitManager.apiService.getUserInfo(userId)
            .enqueue(object : Callback<BaseResponse<UserInfo>> {
                override fun onResponse(
                    call: Call<BaseResponse<UserInfo>>,
                    response: Response<BaseResponse<UserInfo>>
                ) {
                    isUserInfoLoadingForWelfare = false
                    val body = response.body()
                    // Success is decided by PurchasePackageUiMapper.isSuccess on the body code
                    // rather than a fixed 200. A missing body or an HTTP error shows the server
                    // message or a default one.
                    if (!response.isSuccessful || body == null || !PurchasePackageUiMapper.isSuccess(body.code)) {
                        CustomToast.showShort(this@DeviceListActivity, body?.msg ?: "用户信息获取失败")
                        return
                    }
                    // The user state is saved before the welfare entry opens, so that entry can
                    // read the updated information.
                    RealNameGuard.persistUserInfoState(this@DeviceListActivity, body.data)
                    openWelfareClaimEntry()
                }

                override fun onFailure(call: Call<BaseResponse<UserInfo>>, t: Throwable) {
                    isUserInfoLoadingForWelfare = false
                    Log.e(TAG, "checkNewUserBeforeExperience failed", t)
                    CustomToast.showShort(this@DeviceListActivity, "网络连接失败")
                }
            })
    }

    private fun openPurchasePage() {
        startActivity(Intent(this, PurchaseActivity::class.java))
    }
}
