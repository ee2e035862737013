package com.valtanex.app.network.model

// 灵活的基础响应类 - data字段可以是任意类型
data class FlexibleBaseResponse(
    val code: Int,
    val data: Any?,
    val msg: String
)
