/*
 * Sends one summary of a session's traffic to the server and runs onComplete exactly once per
 * saveTrafficStats call. Invalid input and synchronous exceptions complete at once. Otherwise the
 * request is enqueued, and a main-looper timer races the Retrofit callback, with a shared
 * AtomicBoolean deciding which one completes. The average rate is derived locally as total KB
 * divided by seconds.
 */
package com.valtanex.app.manager

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.valtanex.app.network.ApiService
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.TrafficStatsRequest
import com.valtanex.app.network.service.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 流量统计管理器
 * 负责保存流量统计数据到远程服务器
 */
class TrafficStatsManager(
    private val userId: Int,
    private val deviceId: Int,
    private val deviceOnlyCode: String,
    private val onComplete: () -> Unit
) {

    companion object {
        private const val TAG = "TrafficStatsManager"
        /**
         * This bounds only when onComplete fires. The enqueued call is never cancelled, so a
         * response that arrives after 3000 ms is still logged but triggers nothing.
         */
        private const val SAVE_TIMEOUT_MS = 3000L // 保存请求超时时间
    }

    /**
     * 保存流量统计数据
     * @param totalTimeSeconds 总时长（秒）
     * @param totalTrafficKB 总流量（KB）- 累计流量
     * @param totalReceivedBytes 总接收字节
     */
    fun saveTrafficStats(
        totalTimeSeconds: Long,
        totalTrafficKB: Long,
        totalReceivedBytes: Long
    ) {
        try {
            // 检查参数
            if (totalTimeSeconds <= 0 || userId == 0 || deviceId == 0 || deviceOnlyCode.isEmpty()) {
                Log.w(TAG, "统计参数无效，跳过保存")
                onComplete()
                return
            }

            // 计算平均流量（KB/s）
            val averageTraffic = if (totalTimeSeconds > 0) {
                // Example: 3000 KB over 60 seconds gives 50.0 KB/s, kept as an unrounded Double.
                totalTrafficKB.toDouble() / totalTimeSeconds.toDouble()
            } else {
                0.0
            }

            Log.d(TAG, "保存流量统计: 总时长=${totalTimeSeconds}秒, 总流量=${totalTrafficKB}KB, 平均=${averageTraffic}KB/s")
            Log.d(TAG, "参数详情: userId=$userId, deviceId=$deviceId, deviceOnlyCode=$deviceOnlyCode")

            // 构建请求
            val request = TrafficStatsRequest(
                userId = userId,
                deviceId = deviceId,
                deviceOnlyCode = deviceOnlyCode,
                totalTraffic = totalTrafficKB,
                averageTraffic = averageTraffic,
                totalTime = totalTimeSeconds
            )

            Log.d(TAG, "完整请求体: userId=${request.userId}, deviceId=${request.deviceId}, deviceOnlyCode=${request.deviceOnlyCode}, totalTraffic=${request.totalTraffic}, averageTraffic=${request.averageTraffic}, totalTime=${request.totalTime}")

            // 创建API服务并调用
            val apiService = RetrofitClient.getInstance().create(ApiService::class.java)

            // 记录请求信息
            Log.d(TAG, "RetrofitClient baseUrl: ${RetrofitClient.getInstance().baseUrl()}")

            // 保证 onComplete 只回调一次（响应与超时先到者生效）
            val completed = AtomicBoolean(false)

            apiService.saveTrafficStats(request).enqueue(object : Callback<BaseResponse<Any>> {
                override fun onResponse(
                    call: Call<BaseResponse<Any>>,
                    response: Response<BaseResponse<Any>>
                ) {
                    // Any 2xx status counts as saved; the body's own code and msg are only logged,
                    // not checked.
                    if (response.isSuccessful) {
                        val responseBody = response.body()
                        Log.d(TAG, "流量统计保存成功: code=${responseBody?.code}, msg=${responseBody?.msg}")
                    } else {
                        // 尝试获取错误详情
                        try {
                            // Reading the error body can throw, so it is caught here to keep the
                            // completion step below reachable.
                            val errorBody = response.errorBody()?.string() ?: "未知错误"
                            Log.e(TAG, "流量统计保存失败: HTTP ${response.code()}, 错误信息: $errorBody")
                        } catch (e: Exception) {
                            Log.e(TAG, "解析错误响应失败", e)
                        }
                    }
                    // This is reached for both success and HTTP error. If the timeout fired first,
                    // the flag is already true and nothing more happens.
                    if (completed.compareAndSet(false, true)) onComplete()
                }

                override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                    Log.e(TAG, "流量统计保存失败", t)
                    Log.e(TAG, "错误详情: ${t.message}")
                    if (completed.compareAndSet(false, true)) onComplete()
                }
            })

            // 设置超时
            Handler(Looper.getMainLooper()).postDelayed({
                // This runs on the main thread 3000 ms after enqueue and does nothing if a
                // callback has already set the flag.
                if (completed.compareAndSet(false, true)) {
                    Log.w(TAG, "流量统计保存请求超时")
                    onComplete()
                }
            }, SAVE_TIMEOUT_MS)

        } catch (e: Exception) {
            // Failures while building the request or the service end up here, so the caller still
            // receives its completion.
            Log.e(TAG, "保存流量统计失败", e)
            onComplete()
        }
    }
}
