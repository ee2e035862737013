/*
 * Receives one group's device list for the home screen and caches it in the activity's
 * groupDevicesById map. Each callback keeps the load version it was issued under and drops its
 * result once groupDeviceLoadVersion has moved on, so a reply from an older load cannot overwrite
 * newer data. Filters are re-applied, and adapters refreshed after avatar enrichment, only while
 * that group is the one currently shown.
 */
package com.valtanex.app

import android.util.Log
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.network.model.GroupInfo
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HomeGroupDevicesCallback(
    private val requestVersion: Int,
    private val activity: DeviceListActivity,
    private val group: GroupInfo
) : Callback<BaseResponse<List<DeviceInfo>>> {
    override fun onResponse(call: Call<BaseResponse<List<DeviceInfo>>>, response: Response<BaseResponse<List<DeviceInfo>>>) {
        if (requestVersion != activity.groupDeviceLoadVersion) return
        val body = response.body()
        if (response.isSuccessful && body?.code == 200) {
            // Each device is copied with group_id set to this group's id; null data stores an
            // empty list.
            val devices = body.data.orEmpty().map { it.copy(group_id = group.id) }
            activity.groupDevicesById[group.id] = devices
            if (activity.currentGroupId == group.id) {
                activity.applyAllFilters()
            }
            activity.enrichDeviceAvatarsIfChanged(devices) {
                // This is checked again because the user may switch groups before the avatar
                // callback runs.
                if (activity.currentGroupId == group.id) {
                    // The adapters are lateinit; skip any that has not been created yet
                    val listAdapter = try { activity.listAdapter } catch (e: UninitializedPropertyAccessException) { null }
                    listAdapter?.notifyDataSetChanged()
                    val gridAdapter = try { activity.gridAdapter } catch (e: UninitializedPropertyAccessException) { null }
                    gridAdapter?.notifyDataSetChanged()
                }
            }
        } else {
            Log.w("DeviceListActivity", "首页获取分组设备失败: groupId=${group.id}, msg=${body?.msg}, code=${response.code()}")
        }
    }

    override fun onFailure(call: Call<BaseResponse<List<DeviceInfo>>>, t: Throwable) {
        // Stale failures are dropped silently, like stale successes.
        if (requestVersion != activity.groupDeviceLoadVersion) return
        Log.w("DeviceListActivity", "首页获取分组设备失败: groupId=${group.id}", t)
    }
}
