package com.valtanex.app.network.model

/**
 * 设备安装应用信息
 */
data class DeviceAppInfo(
    val package_name: String = "",
    val app_name: String = "",
    val version: String = "",
    val app_icon: String? = null
)
