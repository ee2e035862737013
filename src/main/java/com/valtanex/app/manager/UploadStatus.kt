package com.valtanex.app.manager

/**
 * 上传状态
 */
enum class UploadStatus {
    PREPARING,    // 准备中
    UPLOADING,    // 上传中
    COMPLETED,    // 完成
    FAILED,       // 失败
    /**
     * cancelTask sets this together with a "cancelling" message.
     */
    CANCELLED     // 已取消
}
