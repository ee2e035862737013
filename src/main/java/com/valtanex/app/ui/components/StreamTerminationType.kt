package com.valtanex.app.ui.components

/**
 * 串流终止类型
 * 用于区分不同的串流中断原因，以显示相应的提示消息
 */
enum class StreamTerminationType {
    /**
     * Reordering these constants changes their ordinal values.
     */
    EXPIRED,                    // 设备使用时间已到
    RECLAIMED,                  // 设备被回收
    UNAVAILABLE                 // 设备不可用
}
