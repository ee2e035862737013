package com.valtanex.app

import android.util.Log
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.DeviceListResponse
import com.valtanex.app.utils.CustomToast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Second half of a device-list refresh whose combined response had no authorized devices:
 * ownedResponse is that response. Every branch shows the owned devices, merged with the
 * authorized ones when they arrived, and clears activity.isDeviceRefreshInFlight.
 */
class AuthorizedDevicesCallback(
    private val showLoadingIndicator: Boolean,
    private val activity: DeviceListActivity,
    private val ownedResponse: BaseResponse<DeviceListResponse>
) : Callback<BaseResponse<DeviceListResponse>> {
    override fun onResponse(call: Call<BaseResponse<DeviceListResponse>>, response: Response<BaseResponse<DeviceListResponse>>) {
        val body = response.body()
        val authData = if (response.isSuccessful && body?.code == 200) body.data else null
        if (authData == null) {
            Log.e("DeviceListActivity", "获取被授权设备失败: ${body?.msg}, code=${response.code()}")
        }
        finish(authData)
    }

    override fun onFailure(call: Call<BaseResponse<DeviceListResponse>>, t: Throwable) {
        Log.e("DeviceListActivity", "获取被授权设备失败", t)
        if (showLoadingIndicator) {
            CustomToast.showShort(activity, "网络连接失败")
        }
        finish(null)
    }

    private fun finish(authData: DeviceListResponse?) {
        if (showLoadingIndicator) {
            activity.hideLoading()
        }
        activity.handleDeviceData(activity.mergeDeviceData(ownedResponse.data, authData))
        activity.isDeviceRefreshInFlight = false
    }
}
