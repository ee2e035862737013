package com.valtanex.app.network.model

/**
 * 优惠券列表查询条件
 */
data class UCouponWhere(
    val status: String? = null
)
