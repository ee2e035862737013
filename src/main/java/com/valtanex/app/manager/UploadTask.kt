package com.valtanex.app.manager

import android.net.Uri

/**
 * 上传任务数据类
 */
data class UploadTask(
    val id: String,
    val fileName: String,
    val fileUri: Uri,
    val type: UploadType,
    var status: UploadStatus,
    var progress: Int,
    var message: String,
    val startTime: Long = System.currentTimeMillis()
)
