package com.valtanex.app.network.model

import com.google.gson.annotations.SerializedName

/**
 * 套餐变更 - 确认变更请求
 */
data class PackageChangeConfirmRequest(
    @SerializedName("phone_id")
    val phoneId: Int,

    @SerializedName("target_package_id")
    val targetPackageId: Int,

    @SerializedName("tag_side")
    val tagSide: Int = 4,

    @SerializedName("change_mode")
    val changeMode: Int,

    @SerializedName("pay_channel")
    val payChannel: String? = null,

    @SerializedName("type_pay")
    val typePay: String? = null,

    @SerializedName("pay_scene")
    val payScene: String? = null
)
