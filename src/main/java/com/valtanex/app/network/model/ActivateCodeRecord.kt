package com.valtanex.app.network.model

import com.google.gson.annotations.SerializedName

/** 激活码记录项（分页列表单条） */
data class ActivateCodeRecord(
    val id: Int = 0,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
    @SerializedName("package_level_id") val packageLevelId: Int = 0,
    @SerializedName("android_v") val androidVersion: String? = null,
    val uuid: String? = null,
    @SerializedName("buy_num") val buyNum: Int = 0,
    @SerializedName("user_id") val userId: Int = 0,
    @SerializedName("buy_day") val buyDay: Int = 0,
    @SerializedName("is_use") val isUse: Int = 0,
    @SerializedName("time_type") val timeType: Int = 1,
    @SerializedName("admin_gen_id") val adminGenId: Int = 0,
    @SerializedName("tag_side") val tagSide: Int = 0,
    @SerializedName("adb_type") val adbType: Boolean = false,
    @SerializedName("use_adb_type") val useAdbType: Boolean = false,
    val remarks: String? = null,
    @SerializedName("order_id") val orderId: Long? = null,
    @SerializedName("batch_no") val batchNo: String? = null,
    @SerializedName("card_type") val cardType: Int = 0,
    @SerializedName("card_status") val cardStatus: Int = 0,
    @SerializedName("device_pool") val devicePool: String? = null,
    @SerializedName("expire_at") val expireAt: String? = null,
    @SerializedName("target_device_no") val targetDeviceNo: String? = null,
    @SerializedName("activate_method") val activateMethod: Int = 0,
    @SerializedName("activated_at") val activatedAt: String? = null,
    @SerializedName("package_name") val packageName: String? = null
)
