package com.valtanex.app.network.model

import com.google.gson.annotations.SerializedName

/**
 * 激活码处理结果数据
 */
data class ActivateCodeProcessData(
    @SerializedName("success_count") val successCount: Int = 0,
    @SerializedName("invalid_count") val invalidCount: Int = 0,
    @SerializedName("expired_count") val expiredCount: Int = 0,
    @SerializedName("used_count") val usedCount: Int = 0,
    @SerializedName("no_device_count") val noDeviceCount: Int = 0,
    @SerializedName("batch_no") val batchNo: String? = null,
    @SerializedName("batch_nos") val batchNos: List<String> = emptyList(),
    val details: List<ActivateCodeProcessDetail> = emptyList()
)
