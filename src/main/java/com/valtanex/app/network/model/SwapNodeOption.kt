package com.valtanex.app.network.model

// 换机可选节点
data class SwapNodeOption(
    val id: Int = 0,
    val service_id: String = "",
    val region: String = "",
)
