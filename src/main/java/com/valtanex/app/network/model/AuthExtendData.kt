package com.valtanex.app.network.model

/**
 * 授权延长结果。
 */
data class AuthExtendData(
    val new_expired_at: String? = null,
)
