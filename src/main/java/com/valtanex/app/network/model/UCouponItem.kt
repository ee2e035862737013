package com.valtanex.app.network.model

/**
 * 优惠券列表接口的单条优惠券数据。
 * 关键字段：user_coupon_id、coupon_id、status、discount_value、min_order_amount。
 */
data class UCouponItem(
    // 用户优惠券ID
    val user_coupon_id: Int = 0,
    // 优惠券模板ID
    val coupon_id: Int = 0,
    // 优惠券代码
    val coupon_code: String? = null,
    // 优惠券名称
    val coupon_name: String? = null,
    // 描述
    val description: String? = null,
    // 优惠券类型
    val coupon_type: String? = null,
    // 折扣值
    val discount_value: Double = 0.0,
    // 最低订单金额
    val min_order_amount: Double = 0.0,
    // 有效开始日期
    val start_date: String? = null,
    // 有效结束日期
    val end_date: String? = null,
    // 状态：UNUSED / USED / EXPIRED / UNCLAIMED
    val status: String? = null,
    // 是否有效
    val is_active: Boolean = false,
    // 是否已过期
    val is_expired: Boolean = false,
    // 是否已领取
    val is_claimed: Boolean = false,
    // 获得时间
    val obtained_at: String? = null,
    // 使用时间
    val used_at: String? = null
)
