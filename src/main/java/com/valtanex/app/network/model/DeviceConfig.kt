package com.valtanex.app.network.model

/**
 * 设备配置信息
 */
data class DeviceConfig(
    val memory: String = "",
    val core: String = "",
    val storage: String = ""
)
