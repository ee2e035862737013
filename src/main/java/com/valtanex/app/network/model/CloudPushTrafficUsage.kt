package com.valtanex.app.network.model

/**
 * 推送任务流量使用情况
 */
data class CloudPushTrafficUsage(
    /** 总流量额度（字节） */
    val total_bytes: Long = 0L,
    /** 已使用流量（字节） */
    val used_bytes: Long = 0L,
    /** 预占流量（字节） */
    val reserved_bytes: Long = 0L,
    /** 剩余流量（字节） */
    val remaining_bytes: Long = 0L
)
