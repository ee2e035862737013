package com.valtanex.app.network.model

import com.google.gson.annotations.SerializedName

/**
 * 激活码处理结果详情
 */
data class ActivateCodeProcessDetail(
    @SerializedName("activate_code") val activateCode: String? = null,
    @SerializedName("phone_id") val phoneId: Int? = null,
    @SerializedName("batch_no") val batchNo: String? = null,
    val result: String? = null,
    val message: String? = null,
    @SerializedName("target_device_no") val targetDeviceNo: String? = null
)
