package com.valtanex.app.network.model

// 分组设备响应
data class GroupDeviceResponse(
    val Rent: DeviceInfo,
    val device_designation: String
)
