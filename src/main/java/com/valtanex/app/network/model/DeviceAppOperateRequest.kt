package com.valtanex.app.network.model

// ==================== 批量应用操作 ====================

data class DeviceAppOperateRequest(
    val device_ids: List<Int>,
    val packages: List<String>,
    val operation: String
)
