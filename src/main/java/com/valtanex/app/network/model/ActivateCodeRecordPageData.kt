package com.valtanex.app.network.model

import com.google.gson.annotations.SerializedName

/** 激活码记录分页数据 */
data class ActivateCodeRecordPageData(
    val list: List<ActivateCodeRecord> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    @SerializedName("page_size") val pageSize: Int = 30,
    @SerializedName("has_more") val hasMore: Boolean = false
)
