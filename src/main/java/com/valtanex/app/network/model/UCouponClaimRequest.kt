package com.valtanex.app.network.model

/**
 * 领取优惠券请求体
 */
data class UCouponClaimRequest(
    val user_id: Int,
    val coupon_id: Int
)
