package com.valtanex.app.network.model

/**
 * 授权数据结构。
 */
data class AuthAuthorizeData(
    val auth_count: Int = 0,
    val expired_at: String? = null,
)
