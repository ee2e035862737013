/*
 * Holds the order-submission body that Gson turns into JSON, with each property bound to its
 * snake_case key through @SerializedName. The five leading fields have no default and must always
 * be given. The string fields with defaults are always sent, while the nullable ones stay null
 * unless set, and a default Gson instance leaves null fields out.
 */
package com.valtanex.app.network.model

import com.google.gson.annotations.SerializedName

/**
 * For example, OrderSubmitRequest(3, 10, 29.9, 1, 30) still sends tag_sides 4, vip_level 1,
 * pay_channel "wechat" and pay_scene "app".
 */
data class OrderSubmitRequest(
    @SerializedName("package_id") val package_id: Int,
    @SerializedName("user_id") val user_id: Int,
    @SerializedName("total_price") val total_price: Double,
    @SerializedName("buy_number") val buy_number: Int,
    @SerializedName("buy_day") val buy_day: Int,
    @SerializedName("tag_sides") val tag_sides: Int = 4,
    @SerializedName("vip_level") val vip_level: Int = 1,
    @SerializedName("android_version") val android_version: String = "",
    @SerializedName("pay_channel") val pay_channel: String = "wechat",
    @SerializedName("pay_scene") val pay_scene: String = "app",
    @SerializedName("discount_price") val discount_price: Double? = null,
    @SerializedName("coupon_id") val coupon_id: Int? = null,
    @SerializedName("actually_package_id") val actually_package_id: Long? = null,
    @SerializedName("activate_name") val activate_name: String? = null,
    @SerializedName("origin_price") val origin_price: Double? = null,
    @SerializedName("origin_package") val origin_package: String? = null,
    @SerializedName("time_type") val time_type: String? = null,
    @SerializedName("seller_id") val seller_id: Int? = null,
    @SerializedName("group_id") val group_id: Int? = null,
    @SerializedName("rent_id") val rent_id: Int? = null
)
