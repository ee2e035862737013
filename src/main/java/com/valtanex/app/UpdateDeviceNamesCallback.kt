/*
 * Ends one device nickname request. The request succeeds only when HTTP succeeds and the body code
 * is 200; then onSuccess runs before the optional list reload. showLoading decides whether the
 * dialog is closed and a toast is shown, so a silent request only logs.
 */
package com.valtanex.app

import android.util.Log
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.UpdateDeviceNickNameItem
import com.valtanex.app.utils.CustomToast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Ends one nickname update. showLoading also decides whether the outcome is toasted; a silent
 * update (the automatic name repair) only logs. refresh reloads the device list after a success.
 */
class UpdateDeviceNamesCallback(
    private val showLoading: Boolean,
    private val activity: DeviceListActivity,
    private val items: List<UpdateDeviceNickNameItem>,
    private val refresh: Boolean,
    private val onSuccess: (() -> Unit)?,
    private val successMessage: String
) : Callback<BaseResponse<Any>> {
    override fun onResponse(call: Call<BaseResponse<Any>>, response: Response<BaseResponse<Any>>) {
        // Closed on both success and failure, so the dialog never outlives the request.
        if (showLoading) {
            activity.hideLoading()
        }
        val body = response.body()
        if (response.isSuccessful && body?.code == 200) {
            Log.d("DeviceListActivity", "修改设备名称成功: ${items.size}台")
            if (showLoading) {
                CustomToast.showShort(activity, successMessage)
            }
            onSuccess?.invoke()
            if (refresh) {
                activity.loadDeviceData()
            }
        } else {
            // A non-blank server msg wins. HTTP 500 with no body gives "网络请求失败: 500". HTTP 200
            // with code 400 and a blank msg gives the fixed failure text.
            val message = body?.msg?.takeIf { it.isNotBlank() }
                ?: if (response.isSuccessful) "修改设备名称失败" else "网络请求失败: ${response.code()}"
            Log.e("DeviceListActivity", "修改设备名称失败: $message")
            if (showLoading) {
                CustomToast.showShort(activity, message)
            }
        }
    }

    /**
     * Reached when no response arrived at all. Here the dialog is closed and the toast shown in
     * one step.
     */
    override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
        Log.e("DeviceListActivity", "修改设备名称失败", t)
        if (showLoading) {
            activity.hideLoading()
            CustomToast.showShort(activity, "网络连接失败")
        }
    }
}
