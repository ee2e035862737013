package com.valtanex.app

import android.util.Log

import com.valtanex.app.network.CloudStoreApi
import com.valtanex.app.utils.CustomToast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 推送文件到目标设备
private suspend fun CloudDiskActivity.pushFileToTarget(fileId: Int, userId: Int, deviceIds: IntArray) {
    try {
        val requestMap = mapOf("file_id" to fileId, "user_id" to userId, "device_id" to deviceIds.toTypedArray())
        Log.d("CloudDiskActivity", "目标设备推送请求参数: $requestMap")
        val jsonResponse = CloudStoreApi.installAppToDevice(this, requestMap)
        // Toasts must run on the main thread, so they are switched there after the API call
        // returns.
        withContext(Dispatchers.Main) {
            // A missing or non-numeric code reads as -1 and lands in the failure branch.
            val code = jsonResponse.optInt("code", -1)
            val msg = jsonResponse.optString("msg", "未知错误")
            when (code) {
                200 -> CustomToast.showLong(this@pushFileToTarget, "文件已推送到 ${deviceIds.size} 台设备！")
                // For 207, the server message is shown as-is, with no failure prefix.
                207 -> CustomToast.showLong(this@pushFileToTarget, msg)
                else -> CustomToast.showShort(this@pushFileToTarget, "推送失败: $msg")
            }
        }
    } catch (e: Exception) {
        Log.e("CloudDiskActivity", "目标设备推送文件异常", e)
        withContext(Dispatchers.Main) { CustomToast.showShort(this@pushFileToTarget, "推送失败: 服务器连接异常") }
    }
}
