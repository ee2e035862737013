package com.valtanex.app.network.model

// 文件验证请求
data class FileValidationRequest(
    val user_id: Int,
    val file_size: Long,
    val hash_file: String
)
