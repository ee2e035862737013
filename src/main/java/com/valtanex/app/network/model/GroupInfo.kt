package com.valtanex.app.network.model

// 分组信息
data class GroupInfo(
    val group_name: String,
    val id: Int
)
