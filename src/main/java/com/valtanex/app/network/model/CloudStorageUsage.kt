package com.valtanex.app.network.model

/**
 * 云存储使用情况数据结构
 */
data class CloudStorageUsage(
    /** 总存储空间（字节） */
    val total_bytes: Long = 0L,
    /** 已使用空间（字节） */
    val used_bytes: Long = 0L,
    /** 剩余空间（字节） */
    val remaining_bytes: Long = 0L
)
