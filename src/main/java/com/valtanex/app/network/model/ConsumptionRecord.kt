/*
 * Holds one consumption record decoded by Gson. Each SerializedName maps a snake_case JSON key
 * onto a camelCase property, and properties without the annotation match a JSON key of the same
 * name.
 */
package com.valtanex.app.network.model

import com.google.gson.annotations.SerializedName

/**
 * Only id, createTime and payWay have no default, so Kotlin code building a record must pass just
 * those three. Device data appears as a single deviceDesignation, a list of deviceDesignations,
 * and deviceIdList held as one String.
 */
data class ConsumptionRecord(
    val id: Int,
    val title: String? = null,
    @SerializedName("created_at")
    val createTime: String,
    val content: String? = null,

    @SerializedName("device_designation")
    val deviceDesignation: String? = null,
    @SerializedName("device_designations")
    val deviceDesignations: List<String>? = null,

    @SerializedName("device_id")
    val deviceId: Int? = null,

    val duration: String? = null,

    @SerializedName("pay_way")
    val payWay: String,

    @SerializedName("total_price")
    val totalPrice: Double = 0.0,

    @SerializedName("buy_day")
    val buyDay: Int = 0,

    @SerializedName("buy_num")
    val buyNum: Int = 1,

    @SerializedName("is_renew")
    val isRenew: Int = 0,

    val vip: Int = 0,

    @SerializedName("order_num")
    val orderNum: String = "",

    @SerializedName("activate_codes")
    val activateCodes: List<ActivationCode>? = emptyList(),

    val devices: List<ConsumptionDeviceInfo>? = emptyList(),

    @SerializedName("device_id_list")
    val deviceIdList: String? = null,

    @SerializedName("target_translate_id")
    val targetTranslateId: Long? = null,

    @SerializedName("time_type")
    val timeType: Int? = null,

    val status: Int = 0,
    val uuid: String? = null
)
