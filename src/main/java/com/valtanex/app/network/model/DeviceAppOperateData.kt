package com.valtanex.app.network.model

/**
 * 批量应用操作结果汇总
 */
data class DeviceAppOperateData(
    val operation: String = "",
    val success_count: Int = 0,
    val fail_count: Int = 0,
    val node_results: List<DeviceAppOperateNodeResult> = emptyList()
)
