/*
 * Builds the Retrofit callback that applies a device-list reply to shared Compose state. On a
 * successful code-200 reply it merges pool and authorized devices and picks the service address.
 * It then filters devices by the current group, sets read-only mode from the current device, ends
 * the stream if that device is unavailable, and rebuilds the groups with their device counts. Both
 * the success and failure paths first clear the fetching flag and mark the initial load as done.
 */
package com.valtanex.app.ui.components

import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.valtanex.app.AudioDecoder
import com.valtanex.app.decoder.H264Decoder
import com.valtanex.app.manager.TouchEventHandler
import com.valtanex.app.network.WebSocketManager
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.network.model.DeviceListResponse
import com.valtanex.app.network.model.GroupInfo
import com.valtanex.app.utils.DeviceStatusHelper
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal fun fetchDevicesCallback(
    appPrefs: SharedPreferences,
    isFetchingDeviceListState: MutableState<Boolean>,
    hasLoadedInitialDeviceListState: MutableState<Boolean>,
    allDevicesState: MutableState<List<DeviceInfo>>,
    defaultServiceIpState: MutableState<String?>,
    currentGroupIdState: MutableState<Int>,
    deviceListState: MutableState<List<DeviceInfo>>,
    currentPhoneIdState: MutableState<String>,
    currentReadOnlyModeState: MutableState<Boolean>,
    streamTerminationTypeState: MutableState<StreamTerminationType?>,
    webSocketManager: WebSocketManager,
    decoderRef: MutableState<H264Decoder?>,
    audioDecoderRef: MutableState<AudioDecoder?>,
    videoRecoveryJob: AtomicReference<Job?>,
    firstFrameWatchdogJob: AtomicReference<Job?>,
    streamTerminationMessageState: MutableState<String?>,
    isInactivityOverlayVisibleState: MutableState<Boolean>,
    touchEventHandlerState: MutableState<TouchEventHandler?>,
    isConnectedState: MutableState<Boolean>,
    isVideoReadyState: MutableState<Boolean>,
    isLoadingState: MutableState<Boolean>,
    groupListState: MutableState<List<GroupInfo>>,
    groupDeviceCountsState: MutableState<Map<Int, Int>>
): Callback<BaseResponse<DeviceListResponse>> {
    // Delegated properties read and write through the passed MutableState objects on every access,
    // so currentGroupId and currentPhoneId are read when the response arrives, not when the
    // callback is built.
    var isFetchingDeviceList by isFetchingDeviceListState
    var hasLoadedInitialDeviceList by hasLoadedInitialDeviceListState
    var allDevices by allDevicesState
    var defaultServiceIp by defaultServiceIpState
    val currentGroupId by currentGroupIdState
    var deviceList by deviceListState
    val currentPhoneId by currentPhoneIdState
    var currentReadOnlyMode by currentReadOnlyModeState
    val streamTerminationType by streamTerminationTypeState
    var groupList by groupListState
    var groupDeviceCounts by groupDeviceCountsState

    return object : Callback<BaseResponse<DeviceListResponse>> {
        override fun onResponse(
            call: Call<BaseResponse<DeviceListResponse>>,
            response: Response<BaseResponse<DeviceListResponse>>
        ) {
            isFetchingDeviceList = false
            hasLoadedInitialDeviceList = true
            // Non-2xx HTTP replies, and bodies whose code is not 200, return without touching
            // device or group state, so the previous lists stay.
            if (!response.isSuccessful) return
            val deviceListData = if (response.body()?.code == 200) {
                response.body()?.data
            } else {
                return
            }

            // 合并 nonexpired_ids_data 和 authorized_ids_data 两个字段
            val fromPool = (deviceListData?.nonExpiredIDsData ?: emptyList()).map {
                it.copy(isAuthorizedDevice = false)
            }
            val authorized = (deviceListData?.authorizedIDsData ?: emptyList()).map {
                it.copy(isAuthorizedDevice = true)
            }
            
            val mergedDevices = mutableListOf<DeviceInfo>()
            mergedDevices.addAll(fromPool)
            // An authorized device is appended only if no entry already has the same
            // device_designation and phone_id, so a device in both lists keeps its pool copy with
            // isAuthorizedDevice false.
            for (device in authorized) {
                // 检查是否已存在相同的设备（按 device_designation 和 phone_id）
                val exists = mergedDevices.any { 
                    it.device_designation == device.device_designation && it.phone_id == device.phone_id 
                }
                if (!exists) {
                    mergedDevices.add(device)
                }
            }
            
            allDevices = mergedDevices.toList()
            // A blank or missing service_ip in the response falls back to the stored "service_ip"
            // preference, which may itself be null.
            defaultServiceIp = deviceListData?.service_ip?.takeIf { it.isNotBlank() }
                ?: appPrefs.getString("service_ip", null)
            deviceList = filterDevicesByGroup(allDevices, currentGroupId)

            // phone_id is compared as text against currentPhoneId. With no match, currentDevice is
            // null, which turns read-only mode off and skips termination.
            val currentDevice = allDevices.find { it.phone_id.toString() == currentPhoneId }
            // 根据当前设备的 permission 来设置只读模式
            currentReadOnlyMode = currentDevice?.permission == 1
            // The null check on streamTerminationType stops a stream that has already ended from
            // being terminated again on later refreshes.
            if (
                currentDevice != null &&
                !DeviceStatusHelper.isDeviceAvailable(currentDevice) &&
                streamTerminationType == null
            ) {
                terminateStream(
                    webSocketManager,
                    decoderRef,
                    audioDecoderRef,
                    videoRecoveryJob,
                    firstFrameWatchdogJob,
                    streamTerminationTypeState,
                    streamTerminationMessageState,
                    isInactivityOverlayVisibleState,
                    touchEventHandlerState,
                    isConnectedState,
                    isVideoReadyState,
                    isLoadingState,
                    terminationType = StreamTerminationType.UNAVAILABLE,
                    message = "${DeviceStatusHelper.buildOverlayTitle(currentDevice)}\n${DeviceStatusHelper.buildOverlayDescription(currentDevice)}"
                )
            }

            val groups = deviceListData?.group ?: emptyList()
            // The authorized-devices group with id -2 is always placed first, and any server group
            // with id -2 is dropped so it cannot appear twice.
            groupList = listOf(GroupInfo("被授权设备", -2)) + groups.filter { it.id != -2 }
            
            // 计算每个分组的机台数
            val counts = mutableMapOf<Int, Int>()
            // Group -2 counts every authorized device, while other groups count only pool devices
            // with a matching group_id. For example, two pool devices in group 5 and one
            // authorized device give 5→2 and -2→1.
            for (group in groupList) {
                if (group.id == -2) {
                    counts[group.id] = allDevices.count { it.isAuthorizedDevice }
                } else {
                    counts[group.id] = allDevices.count { !it.isAuthorizedDevice && it.group_id == group.id }
                }
            }
            groupDeviceCounts = counts
            
            Log.d("VideoStreamingScreen", "Device list updated: ${allDevices.size} devices, ${groupList.size} groups")
            return
        }

        /**
         * On a network or parsing failure the device and group lists keep their previous values,
         * and only the loading flags change.
         */
        override fun onFailure(call: Call<BaseResponse<DeviceListResponse>>, t: Throwable) {
            isFetchingDeviceList = false
            hasLoadedInitialDeviceList = true
            Log.e("VideoStreamingScreen", "Failed to load devices", t)
        }
    }
}
