package com.valtanex.app.network.model

import com.google.gson.annotations.SerializedName

/**
 * 公告列表项数据类。
 *
 * @property id 公告 ID。
 * @property announcementContent 公告内容。
 */
data class AnnouncementItem(
    @SerializedName("id")
    val id: Int,
    @SerializedName("announcement_content")
    val announcementContent: String,
)
