/*
 * Callbacks that UploadTaskManager invokes when a task is stored, changed or removed.
 */
package com.valtanex.app.manager

/**
 * 上传任务监听器
 */
interface UploadTaskListener {
    fun onTaskAdded(task: UploadTask)
    fun onTaskUpdated(task: UploadTask)
    fun onTaskRemoved(task: UploadTask)
}
