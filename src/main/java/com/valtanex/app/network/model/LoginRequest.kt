package com.valtanex.app.network.model

// 登录请求
data class LoginRequest(
    val type: String,
    val phone: String? = null,
    val code: String? = null,
    val user_login_name: String? = null,
    val password: String? = null
)
