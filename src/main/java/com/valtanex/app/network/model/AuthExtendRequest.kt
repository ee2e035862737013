package com.valtanex.app.network.model

/**
 * 授权延期请求。
 */
data class AuthExtendRequest(
    val auth_id: Int,
    val duration: Int,
    val duration_unit: String,
)
