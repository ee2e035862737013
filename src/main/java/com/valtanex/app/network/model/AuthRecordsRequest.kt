package com.valtanex.app.network.model

/**
 * 查询授权记录请求参数
 */
data class AuthRecordsRequest(
    val page: Int = 1,                  // 页码
    val pageSize: Int = 10,             // 每页数量
    val status: Int = 0                 // 状态筛选
)
