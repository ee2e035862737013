package com.valtanex.app.network.model

/**
 * 调换机记录请求参数数据类
 */
data class SwapRecordsRequest(
    val page: Int = 1,
    val pageSize: Int = 10
)
