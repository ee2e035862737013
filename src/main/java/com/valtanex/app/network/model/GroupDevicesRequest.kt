package com.valtanex.app.network.model

// 分组设备获取
data class GroupDevicesRequest(
    val group_id: Int,
    val limit: Int = 16,
    val sort: String = "desc"
)
