/*
 * Holds one coupon as offered on an order, with its display text, discount, availability and
 * minimum order amount, and builds labels from them.
 */
package com.valtanex.app

data class OrderCouponOption(
    val couponId: Int,
    val userCouponId: Int,
    val title: String,
    val typeLabel: String,
    val displayValue: String,
    val validityText: String,
    val conditionText: String,
    val discountAmount: Double,
    val available: Boolean,
    val reasonText: String,
    val minOrderAmount: Double
) {
    fun buildSummaryText(): String {
        // Falls back to displayValue when the title is blank; buildDetailText appends the
        // formatted discount after "-¥".
        val primary = title.ifBlank { displayValue }
        return primary
    }

    fun buildDetailText(): String {
        return "${buildSummaryText()} -¥${OrderCouponSupport.formatAmount(discountAmount)}"
    }
}
