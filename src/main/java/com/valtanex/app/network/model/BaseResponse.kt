package com.valtanex.app.network.model

/**
 * 通用响应结构
 */
data class BaseResponse<T>(
    val code: Int,
    val data: T,
    val msg: String
)
