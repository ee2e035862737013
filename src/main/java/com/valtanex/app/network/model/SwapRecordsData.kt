package com.valtanex.app.network.model

/**
 * 调换机记录列表数据类
 */
data class SwapRecordsData(
    val list: List<SwapRecordData> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    val size: Int = 10
)
