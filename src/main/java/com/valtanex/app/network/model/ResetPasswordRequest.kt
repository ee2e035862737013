package com.valtanex.app.network.model

/**
 * 重置密码请求
 */
data class ResetPasswordRequest(
    val phone: String,
    val password: String
)
