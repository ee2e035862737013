package com.valtanex.app.network.model

// 请求体
data class SwapConfirmRequest(
    val old_phone_id: List<Int>,
    val node_id: Int,
    val reason_id: Int,
)
