package com.valtanex.app.network.model

/**
 * 优惠券列表请求体
 */
data class UCouponListRequest(
    val user_id: Int,
    val where: UCouponWhere? = null
)
