package com.valtanex.app.network.model

import com.google.gson.annotations.SerializedName

/**
 * 公告配置响应数据类。
 *
 * @property id 公告 ID。
 * @property configInfo 配置信息。
 */
data class AnnouncementConfigResponse(
    @SerializedName("id")
    val id: Int,
    @SerializedName("config_info")
    val configInfo: String,
)
