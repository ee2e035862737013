package com.valtanex.app.network.model

/**
 * 取消授权请求。
 */
data class AuthCancelRequest(
    val auth_id: Int,
)
