package com.valtanex.app.network.model

/**
 * 领取成功的返回数据
 */
data class UCouponClaimData(
    val user_id: Int = 0,
    val coupon_id: Int = 0
)
