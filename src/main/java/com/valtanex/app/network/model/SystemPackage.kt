package com.valtanex.app.network.model

// API响应数据类
data class SystemPackage(
    val id: Int,
    val system_version_name: String,
    val vip_level: String,
    val activate_package: List<PackageItem>,
    var configInfo: DeviceConfig? = null,
    var configText: String = "",
    var vip_id: Int = 0,
    var config_id: Int = 0
)
