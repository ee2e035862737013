/*
 * Handles the reply to a combined device-list request made on behalf of DeviceListActivity. A
 * successful reply with code 200 that already holds authorized-device data is merged and handed to
 * the activity. If that data is absent, a second request for authorized devices is chained and
 * receives the first body, and the in-flight flag is left for that callback to clear. Every other
 * outcome reports the error and clears isDeviceRefreshInFlight. With showLoadingIndicator true the
 * spinner is hidden and a toast is shown; with it false, as in a silent refresh, the failure is
 * only logged.
 */
package com.valtanex.app

import android.util.Log
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.DeviceListResponse
import com.valtanex.app.utils.CustomToast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FetchCombinedDeviceDataCallback(
    private val showLoadingIndicator: Boolean,
    private val activity: DeviceListActivity
) : Callback<BaseResponse<DeviceListResponse>> {
    override fun onResponse(call: Call<BaseResponse<DeviceListResponse>>, response: Response<BaseResponse<DeviceListResponse>>) {
        if (response.isSuccessful) {
            val baseResponse = response.body()
            // A null body fails this check and falls into the error branch, where the toast falls
            // back to the default message.
            if (baseResponse?.code == 200) {
                val deviceListResponse = baseResponse.data
                // Only this success path resets isDeviceRefreshInFlight here; the chained path
                // below keeps it set while the second request runs.
                if (deviceListResponse.authorizedIDsData != null) {
                    if (showLoadingIndicator) {
                        activity.hideLoading()
                    }
                    activity.handleDeviceData(activity.mergeDeviceData(deviceListResponse, null))
                    if (!showLoadingIndicator) {
                        Log.d("DeviceListActivity", "静默刷新设备列表成功")
                    }
                    activity.isDeviceRefreshInFlight = false
                } else {
                    // Authorized devices are missing from the combined response, so fetch them separately
                    RetrofitManager.apiService.getAuthorizedDevices().enqueue(
                        AuthorizedDevicesCallback(showLoadingIndicator, activity, baseResponse)
                    )
                }
            } else {
                if (showLoadingIndicator) {
                    activity.hideLoading()
                    CustomToast.showShort(activity, baseResponse?.msg ?: "获取设备列表失败")
                } else {
                    Log.e("DeviceListActivity", "静默刷新设备列表失败: ${baseResponse?.msg}")
                }
                activity.isDeviceRefreshInFlight = false
            }
        } else {
            // An HTTP error status is reported with its numeric code, such as 500, in both the
            // toast and the log.
            if (showLoadingIndicator) {
                activity.hideLoading()
                CustomToast.showShort(activity, "网络请求失败: ${response.code()}")
            } else {
                Log.e("DeviceListActivity", "静默刷新设备列表网络请求失败: ${response.code()}")
            }
            activity.isDeviceRefreshInFlight = false
        }
    }

    /**
     * A transport failure is always logged, even when a toast is also shown, unlike the response
     * branches above.
     */
    override fun onFailure(call: Call<BaseResponse<DeviceListResponse>>, t: Throwable) {
        if (showLoadingIndicator) {
            activity.hideLoading()
            CustomToast.showShort(activity, "网络连接失败")
        }
        Log.e("DeviceListActivity", "获取设备列表失败", t)
        activity.isDeviceRefreshInFlight = false
    }
}
