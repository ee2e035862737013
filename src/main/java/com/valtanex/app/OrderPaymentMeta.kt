/*
 * Holds an order's payment state and amounts; every field is nullable and defaults to null.
 */
package com.valtanex.app

data class OrderPaymentMeta(
    val payment_required: Boolean? = null,
    val paid: Boolean? = null,
    val pay_amount: Double? = null,
    val discount_amount: Double? = null,
    val coupon_id: Int? = null,
    val orderNum: String? = null,
    // 以下两项由 OrderResponse.resolvePayment 填写：支付类型与支付参数
    @Transient val type: String? = null,
    @Transient val resolvedPayParams: Map<String, String>? = null
)
