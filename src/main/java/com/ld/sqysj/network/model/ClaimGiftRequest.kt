package com.ld.sqysj.network.model

/**
 * 领取赠送套餐请求
 */
data class ClaimGiftRequest(
    val user_id: Int
)
