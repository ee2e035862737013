package com.valtanex.app.network.model

// ==================== 设备应用列表查询 ====================

/**
 * 查询设备应用列表请求
 */
data class DeviceAppListRequest(
    val device_ids: List<Int>
)
