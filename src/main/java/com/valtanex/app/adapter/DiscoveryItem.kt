package com.valtanex.app.adapter

/**
 * The list shows only title, desc, date and imageUrl. The other fields reach the click handler.
 */
data class DiscoveryItem(
    val id: Int,                // 活动ID
    val title: String,          // 标题
    val desc: String,           // 说明摘要（列表展示用）
    val date: String,           // 日期
    val imageUrl: String? = null, // 图片URL（网络加载）
    val type: Int = 0,          // 活动类型
    val activateContent: String? = null, // 活动详情内容
    val jumpUrl: String? = null // 跳转链接
)
