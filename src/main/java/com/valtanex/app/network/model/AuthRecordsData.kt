package com.valtanex.app.network.model

/**
 * 授权记录列表数据
 */
data class AuthRecordsData(
    val list: List<AuthRecordData> = emptyList(), // 授权记录列表
    val total: Int = 0,                 // 总数量
    val page: Int = 1,                  // 当前页码
    val size: Int = 10                  // 每页数量
)
