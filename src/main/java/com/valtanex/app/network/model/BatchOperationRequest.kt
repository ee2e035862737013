package com.valtanex.app.network.model

/**
 * 批量操作请求参数
 */
data class BatchOperationRequest(
    val phone_id: List<Int>,        // 设备ID列表
    val operation: String,          // 操作类型
    val content: List<String> = emptyList()  // 操作内容
)
