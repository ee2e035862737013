package com.valtanex.app.adapter

/**
 * Display model for one coupon card; status holds a CouponUiStatus code, while backendStatus keeps
 * the raw value and defaults to null.
 */
data class Coupon(
    val id: Int,
    // 用户优惠券记录ID
    val userCouponId: Int = 0,
    // 优惠券类型，如时长券、金额券、邀请券
    val type: String,   
    // 标题，如 "5小时"
    val title: String,
    // 有效期
    val validity: String,
    // 描述
    val desc: String,
    // 数值 (字符串显示)，如 "¥5" -> 这里我们拆分为 num 和 unit
    val valueNum: String,
    val valueUnit: String,
    // 使用条件
    val condition: String,
    // 当前页面领取状态，取值见 CouponUiStatus
    val status: Int,
    // 后端原始状态
    val backendStatus: String? = null
)
