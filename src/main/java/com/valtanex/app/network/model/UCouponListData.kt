package com.valtanex.app.network.model

/**
 * 优惠券列表接口返回的 data 对象：total + list。
 */
data class UCouponListData(
    val total: Int = 0,
    val list: List<UCouponItem> = emptyList()
)
