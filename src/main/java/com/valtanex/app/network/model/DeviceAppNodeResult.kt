package com.valtanex.app.network.model

/**
 * 单个节点的应用列表查询结果
 */
data class DeviceAppNodeResult(
    val node_id: Int = 0,
    val service_id: String = "",
    val service_name: String = "",
    val success: Boolean = false,
    val device_count: Int = 0,
    val error: String? = null
)
