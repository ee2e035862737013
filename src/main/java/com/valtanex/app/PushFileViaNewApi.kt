/*
 * Posts a device id and file URL as JSON to the given endpoint, then passes the response to the
 * activity on the main thread. Any exception, including network failures, is logged and shown as a
 * failure toast on the main thread instead. execute() blocks, so the call runs on the caller's
 * dispatcher, and only the UI steps switch to Main.
 */
package com.valtanex.app

import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun pushFileViaNewApi(
    deviceId: Int,
    normalizedFileUrl: String,
    actionName: String,
    requestUrl: String,
    activity: CloudDiskActivity
) {
    try {
        // A new client is built for each call, with a 30-second limit each for connect, write and
        // read.
        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

        // Escape the URL so it stays a valid JSON string value
        val escapedFileUrl = normalizedFileUrl.replace("\\", "\\\\").replace("\"", "\\\"")
        // For example, deviceId 5 and URL a"b give {"device_id":5,"file_url":"a\"b"}.
        val json = """{"device_id":$deviceId,"file_url":"$escapedFileUrl"}"""
        Log.d("CloudDiskActivity", "新接口${actionName}请求URL: $requestUrl")
        Log.d("CloudDiskActivity", "新接口${actionName}请求体: $json")

        val requestBody = json.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
        val request = Request.Builder()
            .url(requestUrl)
            .post(requestBody)
            .build()
        // HTTP error statuses do not throw here; they reach handlePushResponse like any other
        // response.
        val response = okHttpClient.newCall(request).execute()
        // string() reads and consumes the body, and a missing body becomes "".
        val responseBody = response.body?.string() ?: ""
        Log.d("CloudDiskActivity", "新接口${actionName}响应: $responseBody")

        withContext(Dispatchers.Main) {
            // Because the body was already consumed, handlePushResponse must use responseBody
            // rather than reading response.body again.
            activity.handlePushResponse(response, responseBody, actionName)
        }
    } catch (e: Exception) {
        Log.e("CloudDiskActivity", "新接口${actionName}异常", e)
        withContext(Dispatchers.Main) {
            showPushFileFailureToast(activity, actionName)
        }
    }
}
