/*
 * Rebuilds each outgoing request with JSON Content-Type and Accept headers, a fixed User-Agent
 * and, when one is stored, a Bearer token, then passes it down the chain. I/O failures are
 * reshaped with NetworkInterceptorHelper so callers see one JSON message format.
 */
package com.valtanex.app.network.interceptor

import android.content.Context
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

/**
 * 请求头拦截器
 * 用于添加认证Token和其他公共请求头
 */
class HeaderInterceptor(private val context: Context) : Interceptor {
    
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        
        // 从SharedPreferences获取Token
        val sharedPreferences = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        // Read on every request, so a token saved or cleared between calls applies to the next
        // one; null leaves Authorization out.
        val token = sharedPreferences.getString("token", null)
        
        // 构建新的请求，添加公共请求头
        val newRequest = originalRequest.newBuilder()
            .header("Content-Type", "application/json; charset=UTF-8")
            .header("Accept", "application/json")
            .header("User-Agent", "AndroidApp")
            .apply {
                // 如果Token存在，添加到Authorization头
                token?.let {
                    header("Authorization", "Bearer $it")
                }
            }
            .build()

        return try {
            chain.proceed(newRequest)
        } catch (e: IOException) {
            // Only a message holding a parseable JSON object with a non-blank msg or message is
            // rewrapped, e.g. 'x {"message":"busy"}' becomes {"msg":"busy","message":"busy"}.
            val serviceMessage = NetworkInterceptorHelper.extractServiceMessage(e.message)
            if (!serviceMessage.isNullOrBlank()) {
                throw IOException(NetworkInterceptorHelper.toThrowablePayload(serviceMessage), e)
            }
            throw e
        }
    }
}
