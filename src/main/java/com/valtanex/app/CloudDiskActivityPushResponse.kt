package com.valtanex.app

import android.util.Log

import com.valtanex.app.utils.CustomToast

import okhttp3.Response

import org.json.JSONObject

// 文件推送接口响应处理
private fun CloudDiskActivity.handlePushResponse(response: Response, responseBody: String, actionName: String) {
    // A non-2xx status skips body parsing and shows the HTTP code instead.
    if (response.isSuccessful) {
        try {
            // A body that is not JSON throws here and is reported as a format error.
            val json = JSONObject(responseBody)
            val code = json.optInt("code", -1)
            val msg = json.optString("msg", "未知错误")
            // Only code 200 counts as success; a missing code reads as -1.
            if (code == 200) {
                CustomToast.showLong(this, "${actionName}成功，后台正在处理，请耐心等待")
            } else {
                CustomToast.showShort(this, "${actionName}失败: $msg")
            }
        } catch (e: Exception) {
            Log.e("CloudDiskActivity", "解析${actionName}响应失败", e)
            CustomToast.showShort(this, "${actionName}失败: 响应格式错误")
        }
    } else {
        CustomToast.showShort(this, "${actionName}失败: HTTP ${response.code}")
    }
}
