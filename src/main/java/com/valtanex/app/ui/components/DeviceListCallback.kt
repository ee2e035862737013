/*
 * Turns the device-list reply into Compose state: it merges non-expired and authorized devices,
 * picks the service IP, sets the read-only flag for the current phone, and builds the group list
 * with per-group counts. onResponse writes all of this only when the call succeeds and the body
 * code is 200. Otherwise it, like onFailure, only marks the initial load as done and leaves
 * earlier state as it was.
 */
package com.valtanex.app.ui.components

import android.util.Log
import androidx.compose.runtime.MutableState
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.network.model.GroupInfo
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

private class DeviceListCallback(
        private val appPrefs: android.content.SharedPreferences,
        private val hasLoadedInitialDeviceList: MutableState<Boolean>,
        private val allDevices: MutableState<List<DeviceInfo>>,
        private val defaultServiceIp: MutableState<String?>,
        private val currentGroupId: MutableState<Int>,
        private val deviceList: MutableState<List<DeviceInfo>>,
        private val currentPhoneId: MutableState<String?>,
        private val currentReadOnlyMode: MutableState<Boolean>,
        private val groupList: MutableState<List<GroupInfo>>,
        private val groupDeviceCounts: MutableState<Map<Int, Int>>
) : Callback<BaseResponse<com.valtanex.app.network.model.DeviceListResponse>> {
    override fun onResponse(
            call: Call<BaseResponse<com.valtanex.app.network.model.DeviceListResponse>>,
            response: Response<BaseResponse<com.valtanex.app.network.model.DeviceListResponse>>
    ) {
        // Set first so the initial-load flag flips on every response, including non-200 bodies
        // that update nothing else.
        hasLoadedInitialDeviceList.value = true
        if (response.isSuccessful) {
            val body = response.body()
            if (body?.code == 200) {
                val data = body.data
                // 合并非过期设备和授权设备
                val nonExpired =
                        (data?.nonExpiredIDsData ?: emptyList<DeviceInfo>()).map {
                            it.copy(isAuthorizedDevice = false)
                        }
                val authorized =
                        (data?.authorizedIDsData ?: emptyList<DeviceInfo>()).map {
                            it.copy(isAuthorizedDevice = true)
                        }
                val mergedDevices =
                        nonExpired.toMutableList().apply {
                            for (authDevice in authorized) {
                                // An authorized entry is dropped when a non-expired device already
                                // has the same designation and phone_id, so that device stays
                                // non-authorized; e.g. non-expired [x/1] and authorized [x/1, y/2]
                                // merge to [x/1 non-authorized, y/2 authorized].
                                if (none {
                                    it.device_designation    ==    authDevice.device_designation &&
                                            it.phone_id == authDevice.phone_id
                                }) {
                                    add(authDevice)
                                }
                            }
                        }
                allDevices.value = mergedDevices
                // A null or blank service_ip from the server falls back to the stored preference,
                // which may itself be null.
                defaultServiceIp.value =
                        data?.service_ip?.takeIf { it.isNotBlank() }
                                ?: appPrefs.getString("service_ip", null)
                deviceList.value = filterDevicesByGroup(mergedDevices, currentGroupId.value)
                // 检查当前设备权限
                val currentDevice =
                        mergedDevices.firstOrNull { it.phone_id.toString() == currentPhoneId.value }
                // With no matching phone, or a null currentPhoneId, this is false and read-only
                // mode is off.
                currentReadOnlyMode.value = currentDevice?.permission == 1
                // 加载分组信息，将"被授权设备"作为第一个分组
                val apiGroups = data?.group ?: emptyList()
                val groups =
                        mutableListOf(GroupInfo("被授权设备", -2)).apply {
                            // Server groups with id -2 are dropped, so the authorized group added
                            // above appears once and always first.
                            addAll(apiGroups.filter { it.id != -2 })
                        }
                groupList.value = groups
                groupDeviceCounts.value =
                        groups.associate { group ->
                            group.id to
                                    if (group.id == -2) {
                                        // The -2 group counts only authorized devices, while every
                                        // other group counts non-authorized devices with its
                                        // group_id; in the example above -2 gets 1 and y/2 is
                                        // counted nowhere else.
                                        mergedDevices.count { it.isAuthorizedDevice }
                                    } else {
                                        mergedDevices.count {
                                            !it.isAuthorizedDevice && it.group_id == group.id
                                        }
                                    }
                        }
                Log.d(
                        "VideoStreamingScreen",
                        "Device list updated: ${mergedDevices.size} devices, ${groups.size} groups"
                )
            }
        }
    }

    override fun onFailure(
            call: Call<BaseResponse<com.valtanex.app.network.model.DeviceListResponse>>,
            t: Throwable
    ) {
        // A failed call still ends the initial load; device and group state keep their earlier
        // values.
        hasLoadedInitialDeviceList.value = true
        Log.e("VideoStreamingScreen", "Failed to load devices", t)
    }
}
