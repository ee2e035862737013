/*
 * Plain string constants naming the four coupon status values.
 */
package com.valtanex.app.network.model

/**
 * 优惠券 status 字段常量。
 */
object UCouponStatus {
    const val UNUSED = "UNUSED"
    const val USED = "USED"
    const val EXPIRED = "EXPIRED"
    const val UNCLAIMED = "UNCLAIMED"
}
