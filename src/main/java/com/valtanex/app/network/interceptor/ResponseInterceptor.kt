/*
 * Runs after the server replies: it peeks at small JSON bodies through NetworkInterceptorHelper,
 * queues logout or ban handling on the main thread when the business or HTTP code calls for it,
 * and swaps in the normalized body only when parsing changed it. Otherwise the original response
 * comes back untouched, so non-JSON, oversized or unparseable bodies pass straight through.
 */
package com.valtanex.app.network.interceptor

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.util.Log
import com.valtanex.app.LoginActivity
import com.valtanex.app.utils.CustomToast
import com.valtanex.app.utils.RealNameGuard
import com.valtanex.app.utils.SessionLogoutHelper
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * 业务感知响应拦截器。
 *
 * 负责：
 * 1. 将 HTTP 与业务层的 401 / 309 / 310 等认证失效统一接管。
 * 2. 识别 code 为 0 且消息包含“封禁”的业务错误，联动 RealNameGuard 冻结账号。
 * 3. 在响应体 msg 为空时用 message 补齐，并在非 200 业务码下将空数组 data 置为 null。
 */
class ResponseInterceptor(private val context: Context) : Interceptor {

    companion object {
        private const val TAG = "ResponseInterceptor"
        /**
         * Bodies declaring more than 131072 bytes are skipped; an unknown length (-1) still passes
         * and the peek caps the read.
         */
        private const val MAX_INSPECT_BODY_BYTES = 128 * 1024L
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        val payload = parseResponsePayload(response)

        // The business code takes precedence: HTTP 200 carrying code 310 uses 310, while HTTP 401
        // with no auth business code uses 401.
        val authCode = when {
            NetworkInterceptorHelper.isAuthErrorCode(payload?.businessCode) -> payload?.businessCode
            NetworkInterceptorHelper.isAuthErrorCode(response.code) -> response.code
            else -> null
        }
        if (authCode != null) {
            val message = payload?.message ?: NetworkInterceptorHelper.defaultAuthMessage(authCode)
            Log.e(TAG, "登录状态异常，code=$authCode, message=$message")
            handleAuthError(message)
        }
        // Checked independently of the auth branch; in both cases the response still goes back to
        // the caller and only the UI effects are queued.
        if (NetworkInterceptorHelper.isBanError(payload?.businessCode, payload?.message)) {
            val message = payload?.message ?: "您的账号被封禁，请联系管理员"
            Log.e(TAG, "账号封禁，message=$message")
            handleBanError(message)
        }

        if (payload == null || !payload.bodyChanged) {
            return response
        }

        // The peek left the original body unconsumed, so it is closed before being replaced,
        // keeping its content type.
        val originalBody = response.body ?: return response
        val contentType = originalBody.contentType()
        originalBody.close()
        return response.newBuilder()
            .body(payload.normalizedBody.toResponseBody(contentType))
            .build()
    }

    private fun parseResponsePayload(response: Response): NetworkInterceptorHelper.ParsedPayload? {
        val body = response.body ?: return null
        val mediaType = body.contentType()?.toString().orEmpty().lowercase()
        if (!mediaType.contains("json")) {
            return null
        }
        if (body.contentLength() > MAX_INSPECT_BODY_BYTES) {
            return null
        }
        // peekBody copies up to the cap without consuming the real body, so later readers still
        // get it.
        val bodyText = response.peekBody(MAX_INSPECT_BODY_BYTES).string()
        if (bodyText.isBlank()) {
            return null
        }
        return NetworkInterceptorHelper.parsePayload(bodyText)
    }

    private fun handleAuthError(message: String) {
        // Posted to the main looper because intercept may run off the main thread; the session is
        // cleared before LoginActivity starts as a fresh task.
        Handler(context.mainLooper).post {
            CustomToast.showLong(context, message)
            SessionLogoutHelper.clearSessionPreservingLoginMemory(context)
            val intent = Intent(context, LoginActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            context.startActivity(intent)
        }
    }

    private fun handleBanError(message: String) {
        // Also posted to the main thread; each banning response queues another call.
        Handler(context.mainLooper).post {
            RealNameGuard.markAccountBanned(context, message)
        }
    }
}
