/*
 * Checks a remote update config, compares its first entry's version with the installed
 * versionName, and drives the update flow through a chain of dialogs. A check enqueues a Retrofit
 * call whose callback parses a JSON list from config_info and reports (hasUpdate, info) to the
 * caller, who then shows showUpdateDialog and calls startDownload on confirm. startDownload
 * enqueues a DownloadManager request; a progress dialog then polls that download every 500 ms on
 * the main looper until it succeeds, when an install prompt hands the APK to the system installer
 * through FileProvider. The only shared mutable state is hasIgnoredUpdateInSession, which is set
 * when a non-forced update is dismissed and makes checkForUpdate short-circuit until
 * resetUpdateSessionState clears it. For forced updates, the cancel buttons of the update,
 * progress and install dialogs all end the task and kill the process.
 */
package com.valtanex.app.manager

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.valtanex.app.R
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.UpdateConfigResponse
import com.valtanex.app.network.model.UpdateInfo
import com.valtanex.app.utils.CustomToast
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File

/**
 * 应用更新管理器
 * 负责检查应用版本并提供更新功能
 */
object UpdateManager {

    private const val TAG = "UpdateManager"
    /**
     * Sent as the Referer header on the APK download request.
     */
    private const val UPDATE_DOWNLOAD_REFERER = ""

    // 会话状态：记录本次会话中用户是否已忽略更新
    private var hasIgnoredUpdateInSession = false

    /**
     * 重置更新会话状态
     */
    fun resetUpdateSessionState() {
        // Clearing the flag lets the next checkForUpdate reach the network again; the flag lives
        // only in this object's memory, so a new process also starts with false.
        hasIgnoredUpdateInSession = false
    }

    /**
     * 强制检查应用更新
     * 不受更新会话状态影响，每次都会重新检查
     *
     * @param context 上下文
     * @param callback 更新检查回调
     */
    fun forceCheckForUpdate(context: Context, callback: ((hasUpdate: Boolean, updateInfo: UpdateInfo?) -> Unit)? = null) {
        // Bypasses the session flag, so a user who dismissed an update still gets a real result
        // here.
        performUpdateCheck(context, callback)
    }

    /**
     * 检查应用更新
     * 本次会话中已忽略更新时直接返回无更新
     *
     * @param context 上下文
     * @param callback 更新检查回调
     */
    fun checkForUpdate(context: Context, callback: ((hasUpdate: Boolean, updateInfo: UpdateInfo?) -> Unit)? = null) {
        // 检查内存会话状态：本次会话中用户已忽略更新
        if (hasIgnoredUpdateInSession) {
            // Here the callback runs before this method returns and without any network call,
            // unlike the enqueued path below.
            callback?.invoke(false, null)
            return
        }

        performUpdateCheck(context, callback)
    }

    /**
     * 执行更新检查的核心逻辑
     */
    private fun performUpdateCheck(context: Context, callback: ((hasUpdate: Boolean, updateInfo: UpdateInfo?) -> Unit)?) {
        val apiService = RetrofitManager.apiService
        val call = apiService.checkForUpdate()
        
        call.enqueue(object : Callback<BaseResponse<UpdateConfigResponse>> {
            override fun onResponse(call: Call<BaseResponse<UpdateConfigResponse>>, response: Response<BaseResponse<UpdateConfigResponse>>) {
                val body = response.body()?.data
                // An HTTP error status, a missing body and a missing data field all collapse into
                // (false, null), so callers cannot tell a failed check from "no update".
                if (response.isSuccessful && body != null) {
                    parseUpdateInfo(context, body, callback)
                } else {
                    callback?.invoke(false, null)
                }
            }

            override fun onFailure(call: Call<BaseResponse<UpdateConfigResponse>>, t: Throwable) {
                // Network and conversion errors are logged and reported the same way as "no
                // update".
                Log.e(TAG, "", t)
                callback?.invoke(false, null)
            }
        })
    }
    
    /**
     * 解析更新信息
     *
     * @param context 上下文
     * @param updateConfig 更新配置响应
     * @param callback 更新检查回调
     */
    private fun parseUpdateInfo(
        context: Context,
        updateConfig: UpdateConfigResponse,
        callback: ((hasUpdate: Boolean, updateInfo: UpdateInfo?) -> Unit)?
    ) {
        // Any exception here, including malformed JSON in config_info, ends in (false, null)
        // through the catch below.
        try {
            // 使用Gson解析JSON字符串
            val gson = Gson()
            val type = object : TypeToken<List<UpdateInfo>>() {}.type
            // config_info carries a JSON array of UpdateInfo objects as a string, so it is parsed
            // a second time after Retrofit's own conversion.
            val updateInfoList: List<UpdateInfo> = gson.fromJson(updateConfig.config_info, type)
            
            // Only the first entry is used; an empty array counts as no update.
            val updateInfo = updateInfoList.firstOrNull()
            if (updateInfo == null) {
                callback?.invoke(false, null)
                return
            }
            
            // 获取当前版本号
            val currentVersion = getCurrentVersion(context)
            
            // 检查是否需要更新
            if (isNewerVersion(currentVersion, updateInfo.version_num)) {
                // Only a strictly higher remote version reports true; an equal or lower one yields
                // (false, null).
                callback?.invoke(true, updateInfo)
            } else {
                callback?.invoke(false, null)
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "", e)
            callback?.invoke(false, null)
        }
    }
    
    /**
     * 获取当前应用版本号
     * 
     * @param context 上下文
     * @return 版本号字符串
     */
    fun getCurrentVersion(context: Context): String {
        // Falls back to "1.0.0" when versionName is null or the package lookup fails, so the
        // comparison always gets a string.
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName ?: "1.0.0"
        } catch (_: PackageManager.NameNotFoundException) {
            "1.0.0"
        }
    }
    
    /**
     * 比较版本号，判断是否有新版本
     * 使用语义化版本（MAJOR.MINOR.PATCH）比较策略
     * 
     * @param currentVersion 当前版本号（格式：x.y.z，如1.0.0）
     * @param newVersion 新版本号（格式：x.y.z，如1.0.1）
     * @return true 如果新版本比当前版本新，false 否则
     */
    private fun isNewerVersion(currentVersion: String, newVersion: String): Boolean {
        return try {
            val cleanCurrentVersion = currentVersion.trimStart(*charArrayOf())
            val cleanNewVersion = newVersion.trimStart(*charArrayOf())
            
            // 解析版本号部分
            val currentParts = cleanCurrentVersion.split(".").map { it.toIntOrNull() ?: 0 }
            // Each dot-separated part becomes an Int, and non-numeric parts count as 0; for
            // example "1.2.beta" parses as [1, 2, 0].
            val newParts = cleanNewVersion.split(".").map { it.toIntOrNull() ?: 0 }
            
            // 取两者中较长的版本号进行比较
            val maxLength = maxOf(currentParts.size, newParts.size)
            
            // 逐段比较版本号
            for (i in 0 until maxLength) {
                // Missing trailing parts count as 0, so "1.2" equals "1.2.0", while "1.2" against
                // "1.2.1" returns true at index 2.
                val currentPart = currentParts.getOrElse(i) { 0 }
                val newPart = newParts.getOrElse(i) { 0 }
                
                when {
                    // The first differing part decides, numerically rather than lexically: current
                    // "1.10.0" against new "1.9.5" returns false at index 1 because 9 < 10.
                    newPart > currentPart -> return true
                    newPart < currentPart -> return false
                    // 相等时继续比较下一个版本段
                }
            }
            
            false // 版本号完全相同，不需要更新
        } catch (e: Exception) {
            Log.e(TAG, "版本号比较失败", e)
            // A comparison failure is treated as "no update".
            false
        }
    }
    
    /**
     * 显示更新对话框
     * 
     * @param context 上下文
     * @param updateInfo 更新信息
     * @param onUpdateClick 更新按钮点击回调
     */
    fun showUpdateDialog(
        context: Context,
        updateInfo: UpdateInfo,
        onUpdateClick: () -> Unit
    ) {
        // 检查上下文是否可用
        val activity = context as? AppCompatActivity ?: return
        // Returns silently when the context is not an AppCompatActivity or the activity is going
        // away, so onUpdateClick never runs in that case.
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }

        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_app_update, null)
        // Non-cancelable means back presses and outside taps do nothing; only the two buttons
        // close this dialog.
        val dialog = AlertDialog.Builder(activity)
            .setView(dialogView)
            .setCancelable(false)
            .create()

        dialogView.findViewById<TextView>(R.id.tv_update_version).text = "${updateInfo.version_num}"
        dialogView.findViewById<TextView>(R.id.tv_update_current_version).text = "${getCurrentVersion(activity)}"
        dialogView.findViewById<TextView>(R.id.tv_update_content).text = buildUpdateContent(updateInfo)
        // The force hint is visible only for forced updates.
        dialogView.findViewById<TextView>(R.id.tv_update_force_hint).visibility = if (updateInfo.force_update) View.VISIBLE else View.GONE
        dialogView.findViewById<TextView>(R.id.btn_update_cancel).text = if (updateInfo.force_update) "" else ""

        dialogView.findViewById<View>(R.id.btn_update_cancel).setOnClickListener {
            // For a forced update, cancel exits the app; otherwise the ignore flag makes later
            // checkForUpdate calls report no update until reset or process death.
            dialog.dismiss()
            if (updateInfo.force_update) {
                finishApp(activity)
            } else {
                hasIgnoredUpdateInSession = true
            }
        }
        dialogView.findViewById<View>(R.id.btn_update_confirm).setOnClickListener {
            dialog.dismiss()
            // Dismisses before running the callback, so a dialog opened by the callback, such as
            // the download progress dialog, does not stack on top of this one.
            onUpdateClick()
        }

        dialog.show()
        // The window is sized after show(); the width is 90% of the screen, e.g. 1080 px gives 972
        // px.
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            val width = (activity.resources.displayMetrics.widthPixels * 0.9f).toInt()
            setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }
    
    /**
     * 开始下载APK
     * 
     * @param context 上下文
     * @param updateInfo 更新信息
     */
    fun startDownload(context: Context, updateInfo: UpdateInfo) {
        val activity = context as? AppCompatActivity ?: return
        if (activity.isFinishing || activity.isDestroyed) return

        try {
            // Putting the version into the name gives each version its own file in the
            // app-specific external Downloads directory; resolveDownloadedFile rebuilds this same
            // path as a fallback.
            val fileName = "cyhl_update_${updateInfo.version_num}.apk"
            
            // 使用系统下载管理器
            val downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            
            // 创建下载请求
            val request = DownloadManager.Request(Uri.parse(updateInfo.download_link))
                .addRequestHeader("Referer", UPDATE_DOWNLOAD_REFERER)
                .setTitle("")
                .setDescription("正在下载版本 ${updateInfo.version_num}")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
                .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, fileName)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true)
            
            // 开始下载
            val downloadId = downloadManager.enqueue(request)
            
            // 显示下载进度对话框
            showDownloadProgressDialog(activity, updateInfo, downloadManager, downloadId, fileName)
        } catch (e: Exception) {
            // Catches failures while building or enqueuing the request, for example a link that
            // DownloadManager.Request rejects for its scheme.
            Log.e(TAG, "开始下载失败", e)
            CustomToast.showShort(activity, "开始下载失败，请稍后重试")
        }
    }

    /**
     * 显示下载进度对话框
     * 
     * @param activity Activity实例
     * @param updateInfo 更新信息
     * @param downloadManager 下载管理器
     * @param downloadId 下载ID
     * @param fileName 文件名
     */
    private fun showDownloadProgressDialog(
        activity: AppCompatActivity,
        updateInfo: UpdateInfo,
        downloadManager: DownloadManager,
        downloadId: Long,
        fileName: String
    ) {
        // The download is already enqueued at this point, so returning here leaves it running
        // without a dialog or polling.
        if (activity.isFinishing || activity.isDestroyed) return
        
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_download_progress, null)
        val tvDialogTitle = dialogView.findViewById<TextView>(R.id.tv_dialog_title)
        val tvStatus = dialogView.findViewById<TextView>(R.id.tv_status)
        val progressBar = dialogView.findViewById<ProgressBar>(R.id.progress_bar)
        val tvProgress = dialogView.findViewById<TextView>(R.id.tv_progress)
        val btnDialogCancel = dialogView.findViewById<TextView>(R.id.btn_dialog_cancel)
        
        // 设置初始状态
        tvDialogTitle.text = "${updateInfo.version_num}"
        tvStatus.text = ""
        // The bar runs from 0 to 100 to match the percentage computed while polling.
        progressBar.max = 100
        tvProgress.text = "0%"
        btnDialogCancel.text = if (updateInfo.force_update) "" else ""
        
        val dialog = AlertDialog.Builder(activity)
            .setView(dialogView)
            .setCancelable(false) // 始终禁止点击外部取消
            .create()
        
        // 设置取消按钮点击事件
        btnDialogCancel.setOnClickListener {
            // DownloadManager.remove cancels the download and deletes any partial file; a failure
            // is only logged and the dialog still closes.
            try {
                // 取消下载
                downloadManager.remove(downloadId)
            } catch (e: Exception) {
                Log.e(TAG, "取消下载失败", e)
            }
            
            // Dismissing also ends polling, because the next tick sees the dialog no longer
            // showing and does not repost.
            dialog.dismiss()
            
            // For a non-forced update, cancel just returns to the app without setting the session
            // flag, so the next checkForUpdate can offer the update again.
            if (updateInfo.force_update) {
                // 强制更新：直接退出应用
                finishApp(activity)
            }
        }
        
        // 设置背景透明以显示自定义圆角
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        
        // The dialog must be showing before polling starts, because each tick stops as soon as
        // isShowing is false.
        dialog.show()
        
        // 开始监控下载进度
        startProgressMonitoring(activity, updateInfo, dialog, downloadManager, downloadId, fileName, progressBar, tvProgress, tvStatus)
    }

    /**
     * 监控下载进度
     * 
     * @param activity Activity实例
     * @param updateInfo 更新信息
     * @param dialog 进度对话框
     * @param downloadManager 下载管理器
     * @param downloadId 下载ID
     * @param fileName 文件名
     * @param progressBar 进度条
     * @param tvProgress 进度文本
     * @param tvStatus 状态文本
     */
    private fun startProgressMonitoring(
        activity: AppCompatActivity,
        updateInfo: UpdateInfo,
        dialog: AlertDialog,
        downloadManager: DownloadManager,
        downloadId: Long,
        fileName: String,
        progressBar: ProgressBar,
        tvProgress: TextView,
        tvStatus: TextView
    ) {
        // A main-looper handler lets the runnable touch the views directly; each tick reposts
        // itself, so one chain of ticks runs per download.
        val mainHandler = Handler(Looper.getMainLooper())
        val progressRunnable = object : Runnable {
            override fun run() {
                // Ends the chain without reposting once the activity is ending or the dialog is
                // gone, so no updates reach dead views.
                if (activity.isFinishing || activity.isDestroyed || !dialog.isShowing) return

                // 查询下载状态，完成时提示安装，否则更新进度并继续轮询
                val query = DownloadManager.Query().setFilterById(downloadId)
                // use closes the cursor on every tick; a null cursor or no row for this id skips
                // to the repost, so polling continues.
                downloadManager.query(query)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        when (cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))) {
                            // Success dismisses the progress dialog and returns before the repost,
                            // which ends polling; the local URI may be null and is resolved later.
                            DownloadManager.STATUS_SUCCESSFUL -> {
                                val localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))
                                dialog.dismiss()
                                showInstallReadyDialog(activity, updateInfo, localUri, fileName)
                                return
                            }
                            DownloadManager.STATUS_FAILED -> {
                                // Failure changes the status text and stops polling; the dialog
                                // stays open and its cancel button is the only way out.
                                tvStatus.text = "下载失败"
                                return
                            }
                            else -> {
                                val downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                                val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                                // Skips the update while the total size is not a positive number,
                                // which also avoids dividing by zero.
                                if (total > 0) {
                                    // Multiplying before dividing keeps integer precision:
                                    // 3,500,000 of 10,000,000 bytes gives 350,000,000 / 10,000,000
                                    // = 35.
                                    val progress = (downloaded * 100 / total).toInt()
                                    progressBar.progress = progress
                                    tvProgress.text = "$progress%"
                                }
                            }
                        }
                    }
                }

                // Polls again after 500 ms unless a branch above returned first.
                mainHandler.postDelayed(this, 500)
            }
        }
        
        // The first tick runs on a later pass of the main loop, not inside this call.
        mainHandler.post(progressRunnable)
    }

    /**
     * 显示安装提示对话框
     * 
     * @param activity Activity实例
     * @param updateInfo 更新信息
     * @param localUri 本地URI
     * @param fileName 文件名
     */
    private fun showInstallReadyDialog(
        activity: AppCompatActivity,
        updateInfo: UpdateInfo,
        localUri: String?,
        fileName: String
    ) {
        if (activity.isFinishing || activity.isDestroyed) return

        // For a forced update, cancel exits the app; otherwise cancel only closes the dialog and
        // the downloaded file stays on disk.
        showStyledDialog(
            activity = activity,
            title = "",
            message = "${updateInfo.version_num} 已下载完成，是否立即安装？",
            cancelText = if (updateInfo.force_update) "" else "",
            confirmText = "",
            cancelable = false,
            onCancel = {
                if (updateInfo.force_update) {
                    finishApp(activity)
                }
            },
            onConfirm = {
                installApk(activity, localUri, fileName)
            }
        )
    }
    
    /**
     * 安装APK
     * 
     * @param activity Activity实例
     * @param localUri 本地URI
     * @param fileName 文件名
     */
    private fun installApk(activity: AppCompatActivity, localUri: String?, fileName: String) {
        try {
            val apkFile = resolveDownloadedFile(activity, localUri, fileName)
            // Covers both an unavailable external files directory and a file that no longer
            // exists, e.g. one removed by a cancel.
            if (apkFile == null || !apkFile.exists()) {
                CustomToast.showShort(activity, "安装包不存在")
                return
            }

            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                // NEW_TASK lets the installer start as its own task, separate from this app's
                // activities that are finished below.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // getUriForFile needs a provider declared with the authority
                // packageName.fileprovider and a path that covers the Downloads files directory;
                // otherwise it throws and the catch below shows a toast.
                setDataAndType(
                    FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", apkFile),
                    "application/vnd.android.package-archive"
                )
                // Grants the installer read access to the content URI, which it cannot open
                // without this flag.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // After launching the installer the app's activities are finished, but unlike
            // finishApp the process is not killed.
            activity.startActivity(installIntent)

            // 关闭当前App所有界面，确保后台无残留页面
            activity.finishAffinity()

        } catch (e: Exception) {
            Log.e(TAG, "", e)
            CustomToast.showShort(activity, "")
        }
    }

    /**
     * Prefers the path DownloadManager reported when it is a file URI; any other scheme or a blank
     * value falls back to the directory and file name that startDownload used.
     */
    private fun resolveDownloadedFile(context: Context, localUri: String?, fileName: String): File? {
        if (!localUri.isNullOrBlank()) {
            val parsedUri = Uri.parse(localUri)
            if (parsedUri.scheme == "file") {
                return parsedUri.path?.let(::File)
            }
        }

        // Returns null when external storage is unavailable, which installApk treats as a missing
        // package.
        val downloadsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return null
        return File(downloadsDir, fileName)
    }

    /**
     * After the replace, the text is split on semicolons and newlines, each piece is trimmed,
     * blank pieces are dropped, and the rest are joined one per line.
     */
    private fun buildUpdateContent(updateInfo: UpdateInfo): String {
        val normalizedContent = updateInfo.up_date_content
            .replace("", ";")
            .split(";", "\n")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString("\n")

        // ifBlank supplies a fallback when nothing survives the filtering.
        return normalizedContent.ifBlank { "" }
    }

    /**
     * A generic two-button dialog in which each button dismisses first and then runs its callback;
     * when cancelable is true, back or outside dismissal runs neither callback.
     */
    private fun showStyledDialog(
        activity: AppCompatActivity,
        title: String,
        message: String,
        cancelText: String,
        confirmText: String,
        cancelable: Boolean,
        onCancel: () -> Unit,
        onConfirm: () -> Unit
    ) {
        if (activity.isFinishing || activity.isDestroyed) return

        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_batch_confirm, null)
        val dialog = AlertDialog.Builder(activity)
            .setView(dialogView)
            .setCancelable(cancelable)
            .create()

        dialogView.findViewById<TextView>(R.id.tv_dialog_title).text = title
        dialogView.findViewById<TextView>(R.id.tv_dialog_message).text = message
        dialogView.findViewById<TextView>(R.id.btn_dialog_cancel).text = cancelText
        dialogView.findViewById<TextView>(R.id.btn_dialog_confirm).text = confirmText
        // Colors only the confirm button, so the two actions look different.
        dialogView.findViewById<TextView>(R.id.btn_dialog_confirm)
            .setTextColor(ContextCompat.getColor(activity, android.R.color.holo_blue_dark))

        dialogView.findViewById<View>(R.id.btn_dialog_cancel).setOnClickListener {
            dialog.dismiss()
            onCancel()
        }
        dialogView.findViewById<View>(R.id.btn_dialog_confirm).setOnClickListener {
            dialog.dismiss()
            onConfirm()
        }

        // The transparent window background lets the layout's own shape show instead of the
        // default dialog frame.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
    }
    
    /**
     * 结束应用
     * 
     * @param activity Activity实例
     */
    private fun finishApp(activity: AppCompatActivity) {
        // finishAffinity() 会关闭当前任务栈中的所有Activity，确保应用退出干净
        activity.finishAffinity()
        // Kills this process right after finishing the task, so all in-memory state, including the
        // session flag, is lost and no code after this call runs.
        android.os.Process.killProcess(android.os.Process.myPid())
    }
}
