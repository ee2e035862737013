package com.valtanex.app.network.model

import com.google.gson.annotations.SerializedName

/**
 * 设备信息查询响应 data
 */
data class ConsumptionDeviceInfo(
    /** 设备ID */
    val id: Int,
    /** 设备编号 */
    @SerializedName("device_designation")
    val deviceDesignation: String? = null,
    /** 设备电话ID */
    @SerializedName("phone_id")
    val phone_id: Int? = null
)
