package com.valtanex.app.network.model

// 设备列表响应
data class DeviceListResponse(
    val group: List<GroupInfo>? = null,
    val node: List<Any>? = null,
    val authorizedIDsData: List<DeviceInfo>? = null,
    val nonExpiredIDsData: List<DeviceInfo>? = null,
    val service_ip: String? = null,
    val user_isp: String? = null,
    val user_region: String? = null
)
