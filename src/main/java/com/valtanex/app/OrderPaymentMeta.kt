package com.valtanex.app

/**
 * Every field defaults to null, so keys absent from the JSON stay null.
 */
data class OrderPaymentMeta(
    val payment_required: Boolean? = null,
    val paid: Boolean? = null,
    val pay_amount: Double? = null,
    val discount_amount: Double? = null,
    val coupon_id: Int? = null,
    val orderNum: String? = null
)
