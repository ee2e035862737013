/*
 * Runs file uploads in a started service, one at a time in arrival order on a single worker
 * thread. startUpload lists the task with UploadTaskManager and sends its details in the intent.
 * upload changes the shared UploadTask object and pushes each change to UploadTaskManager, which
 * shows progress and the final state. Cancellation is seen before the transfer starts, at each
 * progress report, or as an InterruptedException.
 */
package com.valtanex.app.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import android.util.Log
import com.valtanex.app.manager.UploadStatus
import com.valtanex.app.manager.UploadTask
import com.valtanex.app.manager.UploadTaskManager
import com.valtanex.app.manager.UploadType
import com.valtanex.app.network.CloudStoreApi
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 上传服务：按加入顺序逐个上传，进度和结果通过 UploadTaskManager 通知界面。
 */
class UploadService : Service() {

    companion object {
        private const val TAG = "UploadService"
        private const val EXTRA_TASK_ID = "task_id"
        private const val EXTRA_USER_ID = "user_id"
        private const val EXTRA_FILE_URI = "file_uri"
        private const val EXTRA_FILE_NAME = "file_name"
        private const val EXTRA_UPLOAD_TYPE = "upload_type"

        fun startUpload(
            context: Context,
            taskId: String,
            userId: Int,
            fileUri: Uri,
            fileName: String,
            uploadType: UploadType
        ) {
            // The task is listed at once as preparing; the service picks it up in queue order.
            UploadTaskManager.addTask(
                UploadTask(taskId, fileName, fileUri, uploadType, UploadStatus.PREPARING, 0, "")
            )
            // The URI goes as a Parcelable and the type by enum name; onStartCommand reads them
            // back with getParcelableExtra and valueOf.
            val intent = Intent(context, UploadService::class.java).apply {
                putExtra(EXTRA_TASK_ID, taskId)
                putExtra(EXTRA_USER_ID, userId)
                putExtra(EXTRA_FILE_URI, fileUri)
                putExtra(EXTRA_FILE_NAME, fileName)
                putExtra(EXTRA_UPLOAD_TYPE, uploadType.name)
            }
            context.startService(intent)
        }
    }

    /**
     * A single thread keeps uploads in queue order. Each upload holds the thread until
     * CloudStoreApi.uploadFile returns.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val taskId = intent?.getStringExtra(EXTRA_TASK_ID)
        @Suppress("DEPRECATION")
        val fileUri = intent?.getParcelableExtra<Uri>(EXTRA_FILE_URI)
        // A request without a task id or URI is dropped, and its startId counts as handled.
        if (taskId == null || fileUri == null) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        val userId = intent.getIntExtra(EXTRA_USER_ID, 0)
        val fileName = intent.getStringExtra(EXTRA_FILE_NAME).orEmpty()
        // A missing type defaults to DOC; an unknown name makes valueOf throw
        // IllegalArgumentException.
        val uploadType = UploadType.valueOf(intent.getStringExtra(EXTRA_UPLOAD_TYPE) ?: UploadType.DOC.name)
        executor.execute {
            upload(taskId, userId, fileUri, fileName, uploadType)
            // Stops only once the latest start request has been handled.
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    private fun upload(taskId: String, userId: Int, fileUri: Uri, fileName: String, uploadType: UploadType) {
        // Uses a new task object when the manager no longer has one, so the upload still runs.
        val task = UploadTaskManager.getTask(taskId)
            ?: UploadTask(taskId, fileName, fileUri, uploadType, UploadStatus.PREPARING, 0, "")
        // A task cancelled while it waited in the queue is never sent; only its message is
        // updated.
        if (task.status == UploadStatus.CANCELLED) {
            task.message = "已取消"
            UploadTaskManager.updateTask(task)
            return
        }
        try {
            // Blocks this worker thread until the transfer ends; the lambda runs once per progress
            // report.
            CloudStoreApi.uploadFile(
                context = applicationContext,
                userId = userId,
                fileUri = fileUri,
                fileName = fileName,
                typeFile = uploadType.cloudTypeValue(),
                taskId = taskId
            ) { progress, message ->
                // A task cancelled through UploadTaskManager stops its running request.
                if (task.status == UploadStatus.CANCELLED) {
                    // Cancellation is checked here during the transfer, so it takes effect at the
                    // next progress report. No update is pushed here.
                    CloudStoreApi.cancelUpload(taskId)
                } else {
                    task.status = UploadStatus.UPLOADING
                    task.progress = progress
                    task.message = message
                    UploadTaskManager.updateTask(task)
                }
            }
            // Reached only when uploadFile returns normally; the single updateTask below then
            // publishes the result.
            task.status = UploadStatus.COMPLETED
            task.progress = 100
            task.message = "上传完成"
        } catch (e: InterruptedException) {
            // An interrupted upload is recorded as cancelled, not as failed.
            task.status = UploadStatus.CANCELLED
            task.message = "已取消"
        } catch (e: Exception) {
            Log.e(TAG, "上传失败: $fileName", e)
            task.status = UploadStatus.FAILED
            // A null or blank exception message falls back to the generic failure text.
            task.message = e.message?.takeIf { it.isNotBlank() } ?: "上传失败"
        }
        // Publishes the final state once, for every outcome except the early return for a
        // cancelled task.
        UploadTaskManager.updateTask(task)
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdown stops new work from being accepted; uploads already queued still run to the
        // end.
        executor.shutdown()
    }
}
