package com.valtanex.app.network.model

import com.google.gson.annotations.SerializedName

/**
 * 套餐变更 - 通道变更模式检测返回
 */
data class PackageChangeModeData(
    @SerializedName("supported")
    val supported: Boolean = false,

    @SerializedName("pay_amount")
    val payAmount: Double = 0.0,

    @SerializedName("target_duration_hours")
    val targetDurationHours: Double = 0.0,

    @SerializedName("target_duration_days")
    val targetDurationDays: Double = 0.0,

    @SerializedName("target_over_time")
    val targetOverTime: String = ""
)
