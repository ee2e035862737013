/*
 * Keeps an in-memory concurrent map of upload tasks by id and fans every change out to registered
 * listeners. The start methods only create a random id and pass the work to UploadService. A task
 * appears in the map only once addTask is called with it, and it then changes through updateTask,
 * cancelTask and removeTask. Listener callbacks run synchronously on whichever thread made the
 * change.
 */
package com.valtanex.app.manager

import android.content.Context
import android.net.Uri
import android.util.Log
import com.valtanex.app.service.UploadService
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

/**
 * 上传任务管理器 - 统一管理所有上传任务
 */
object UploadTaskManager {
    private const val TAG = "UploadTaskManager"

    // 所有上传任务
    private val uploadTasks = ConcurrentHashMap<String, UploadTask>()

    // 监听器列表
    private val listeners = CopyOnWriteArraySet<UploadTaskListener>()

    /**
     * 添加监听器
     */
    fun addListener(listener: UploadTaskListener) {
        listeners.add(listener)
    }

    /**
     * 移除监听器
     */
    fun removeListener(listener: UploadTaskListener) {
        listeners.remove(listener)
    }

    /**
     * 开始APK上传
     */
    fun startApkUpload(
        context: Context,
        userId: Int,
        fileUri: Uri,
        fileName: String
    ): String {
        return startUpload(context, userId, fileUri, fileName, UploadType.APK)
    }

    /**
     * 开始文档上传
     */
    fun startDocUpload(
        context: Context,
        userId: Int,
        fileUri: Uri,
        fileName: String
    ): String {
        return startUpload(context, userId, fileUri, fileName, UploadType.DOC)
    }

    /**
     * 开始图片上传
     */
    fun startImageUpload(
        context: Context,
        userId: Int,
        fileUri: Uri,
        fileName: String
    ): String {
        return startUpload(context, userId, fileUri, fileName, UploadType.IMAGE)
    }

    /**
     * 开始小文件上传（按文档上传处理）
     */
    fun startSmallFileUpload(
        context: Context,
        userId: Int,
        fileUri: Uri,
        fileName: String
    ): String {
        // Small files take the DOC path, so their type string is "doc".
        return startDocUpload(context, userId, fileUri, fileName)
    }

    /**
     * 开始上传任务
     */
    private fun startUpload(
        context: Context,
        userId: Int,
        fileUri: Uri,
        fileName: String,
        uploadType: UploadType
    ): String {
        // The id is returned before any task is stored, so getTask with it yields null until
        // addTask is called.
        val taskId = UUID.randomUUID().toString()

        UploadService.startUpload(
            context = context,
            taskId = taskId,
            userId = userId,
            fileUri = fileUri,
            fileName = fileName,
            uploadType = uploadType
        )

        return taskId
    }

    /**
     * 取消任务
     */
    fun cancelTask(taskId: String) {
        // Marks the shared task object in place and notifies listeners. No UploadService call is
        // made here, and an unknown id does nothing.
        val task = uploadTasks[taskId]
        task?.let {
            it.status = UploadStatus.CANCELLED
            it.message = "正在取消..."
            notifyTaskUpdated(it)
        }
    }

    /**
     * 移除任务
     */
    fun removeTask(taskId: String) {
        // remove returns null for an absent id, so a second removal sends no notification.
        val task = uploadTasks.remove(taskId)
        task?.let {
            notifyTaskRemoved(it)
        }
    }

    /**
     * 获取所有任务
     */
    fun getAllTasks(): List<UploadTask> {
        // Returns a copied list, but the UploadTask objects inside are the same mutable instances
        // held in the map.
        return uploadTasks.values.toList()
    }

    /**
     * 获取指定任务
     */
    fun getTask(taskId: String): UploadTask? {
        return uploadTasks[taskId]
    }

    /**
     * 添加任务（内部使用）
     */
    fun addTask(task: UploadTask) {
        // An existing entry with the same id is replaced, yet listeners still receive onTaskAdded.
        uploadTasks[task.id] = task
        notifyTaskAdded(task)
    }

    /**
     * 更新任务（内部使用）
     */
    fun updateTask(task: UploadTask) {
        // This also inserts a task that was never added, reporting it only through onTaskUpdated.
        uploadTasks[task.id] = task
        notifyTaskUpdated(task)
    }

    private fun notifyTaskAdded(task: UploadTask) {
        // Each listener is wrapped in try/catch so one throwing listener cannot block the rest;
        // the two notifiers below follow the same pattern.
        listeners.forEach { listener ->
            try {
                listener.onTaskAdded(task)
            } catch (e: Exception) {
                Log.e(TAG, "Error notifying task added", e)
            }
        }
    }

    private fun notifyTaskUpdated(task: UploadTask) {
        listeners.forEach { listener ->
            try {
                listener.onTaskUpdated(task)
            } catch (e: Exception) {
                Log.e(TAG, "Error notifying task updated", e)
            }
        }
    }

    private fun notifyTaskRemoved(task: UploadTask) {
        listeners.forEach { listener ->
            try {
                listener.onTaskRemoved(task)
            } catch (e: Exception) {
                Log.e(TAG, "Error notifying task removed", e)
            }
        }
    }
}
