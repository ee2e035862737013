package com.valtanex.app.network.model

/**
 * 续费请求
 */
data class RenewRequest(
    val id_list: List<Int>,
    val user_id: Int,
    val renew_way: Boolean,
    val total_price: Double,
    val buy_day: Int,
    val package_id: Int,
    val tag_sides: Int,
    val vip_level: Int,
    val android_version: String,
    val pay_channel: String,
    val pay_scene: String = "app",
    val discount_price: Double? = null, // 折扣价
    val coupon_id: Int? = null,         // 优惠券ID
    val time_type: String? = null,
    val seller_id: Int? = null,
    val activate_name: String? = null,
    val actually_package_id: Long? = null
)
