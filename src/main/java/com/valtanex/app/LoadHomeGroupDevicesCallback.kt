/*
 * Handles the reply to a request for one group's devices on the device list screen. A reply whose
 * requestVersion no longer matches the activity's groupDeviceLoadVersion is dropped, so older
 * loads cannot overwrite newer ones. A successful result is cached in groupDevicesById under the
 * group id. If that group is on screen, the filters are reapplied, and the list and grid adapters
 * are refreshed after avatar enrichment.
 */
package com.valtanex.app

import android.util.Log
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.network.model.GroupInfo
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoadHomeGroupDevicesCallback(private val requestVersion: Int, private val activity: DeviceListActivity, private val group: GroupInfo) : Callback<BaseResponse<List<DeviceInfo>>> {
    override fun onResponse(call: Call<BaseResponse<List<DeviceInfo>>>, response: Response<BaseResponse<List<DeviceInfo>>>) {
        // The version is compared when the reply arrives; a newer load started since then makes
        // this reply stale.
        if (requestVersion != activity.groupDeviceLoadVersion) {
            return
        }
        val body = response.body()
        // Covers a non-2xx HTTP status, a missing body and an API code other than 200; each case
        // only logs and leaves the cache unchanged.
        if (!response.isSuccessful || body == null || body.code != 200) {
            Log.w("DeviceListActivity", "首页获取分组设备失败: groupId=" + group.id + ", msg=" + body?.msg + ", code=" + response.code())
            return
        }
        // Null data is stored as an empty list. Each device is tagged with this group before
        // pending operations are applied.
        val devices = (body.data ?: emptyList()).map { device ->
            activity.applyPendingDeviceOperation(device.copy(group_id = group.id))
        }
        activity.groupDevicesById[group.id] = devices
        // The cache is written for any group, but the visible list is refiltered only for the
        // group currently shown.
        if (activity.currentGroupId == group.id) {
            activity.applyAllFilters()
        }
        activity.enrichDeviceAvatarsIfChanged(devices) {
            if (activity.currentGroupId == group.id) {
                // The adapters are lateinit and may not be set up yet; skip them in that case
                try {
                    activity.listAdapter.notifyDataSetChanged()
                } catch (e: UninitializedPropertyAccessException) {
                }
                try {
                    activity.gridAdapter.notifyDataSetChanged()
                } catch (e: UninitializedPropertyAccessException) {
                }
            }
        }
    }

    /**
     * Stale failures are ignored in the same way, and a failure only logs without touching cached
     * devices.
     */
    override fun onFailure(call: Call<BaseResponse<List<DeviceInfo>>>, t: Throwable) {
        if (requestVersion != activity.groupDeviceLoadVersion) {
            return
        }
        Log.w("DeviceListActivity", "首页获取分组设备失败: groupId=" + group.id, t)
    }
}
