package com.valtanex.app

import android.util.Log

import com.valtanex.app.network.CloudStoreApi
import com.valtanex.app.utils.CustomToast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 安装应用到目标设备
private suspend fun CloudDiskActivity.installToTarget(fileId: Int, userId: Int, deviceIds: IntArray) {
    try {
        val requestMap = mapOf("file_id" to fileId, "user_id" to userId, "device_id" to deviceIds.toTypedArray())
        Log.d("CloudDiskActivity", "目标设备安装请求参数: $requestMap")
        val jsonResponse = CloudStoreApi.installAppToDevice(this, requestMap)
        // Switch to the main thread before showing any toast.
        withContext(Dispatchers.Main) {
            // A missing code defaults to -1, which is reported as an install failure.
            val code = jsonResponse.optInt("code", -1)
            val msg = jsonResponse.optString("msg", "未知错误")
            when (code) {
                200 -> CustomToast.showLong(this@installToTarget, "应用推送成功：${deviceIds.size} 台设备已处理完成")
                // For 207, the server's own message is shown unchanged.
                207 -> CustomToast.showLong(this@installToTarget, msg)
                else -> CustomToast.showShort(this@installToTarget, "安装失败: $msg")
            }
        }
    } catch (e: Exception) {
        Log.e("CloudDiskActivity", "目标设备安装应用异常", e)
        // Any exception from the request is reported to the user as a connection error.
        withContext(Dispatchers.Main) { CustomToast.showShort(this@installToTarget, "安装失败：服务器连接异常") }
    }
}
