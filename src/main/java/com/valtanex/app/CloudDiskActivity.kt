/*
 * Lists the user's cloud files in one of three categories, chosen by tabs and reloaded on every
 * resume and tab switch, and offers delete on each row. The category string is both the path sent
 * to getCloudFiles and the key for which list field of the reply is shown; replies for a category
 * no longer selected are ignored. When the screen is started with target phone ids, each row also
 * offers install (apps) or push (other files) to those devices through CloudStoreApi on an IO
 * coroutine. Results are shown as toasts after switching to the main thread.
 */
package com.valtanex.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.valtanex.app.network.CloudStoreApi
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.CloudFile
import com.valtanex.app.network.model.CloudFileListData
import com.valtanex.app.utils.CustomToast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Response as HttpResponse

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 云盘：按应用/图片/文档浏览已上传的文件，可删除；从设备（批量选择或设备详情）进入时带目标设备，
 * 应用可安装、文件可推送到这些设备。
 */
class CloudDiskActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "CloudDiskActivity"
        const val EXTRA_ENTRY_MODE = "extra_entry_mode"
        const val EXTRA_TARGET_USER_ID = "extra_target_user_id"
        const val EXTRA_TARGET_PHONE_IDS = "extra_target_phone_ids"
        const val ENTRY_MODE_SCRCPY = "scrcpy"

        private const val TYPE_APP = "apk"
        private const val TYPE_IMAGE = "img"
        private const val TYPE_DOC = "doc"

        /**
         * A phoneId that is not an integer adds no target ids, so the screen opens without install
         * or push buttons; e.g. "42" gives [42].
         */
        fun startActivityFromScrcpy(context: Context, userId: String, phoneId: String) {
            val intent = Intent(context, CloudDiskActivity::class.java).apply {
                putExtra(EXTRA_ENTRY_MODE, ENTRY_MODE_SCRCPY)
                putExtra(EXTRA_TARGET_USER_ID, userId)
                phoneId.toIntOrNull()?.let { putExtra(EXTRA_TARGET_PHONE_IDS, intArrayOf(it)) }
            }
            context.startActivity(intent)
        }
    }

    /**
     * Read-only from outside; set once in onCreate and sent with every list, delete, install and
     * push request.
     */
    var userId: Int = 0
        private set

    /**
     * Only set in the scrcpy entry mode; without it the rows offer no install or push.
     */
    private var targetPhoneIds: IntArray? = null
    /**
     * The current tab as the path segment apk, img or doc; it also chooses the reply field, the
     * row icon and whether sending installs or pushes.
     */
    private var currentFileType = TYPE_APP
    /**
     * Backing list of the adapter; replaced in full on each successful load.
     */
    private val cloudFiles = mutableListOf<CloudFile>()
    private lateinit var adapter: CloudFileAdapter
    private lateinit var tvEmpty: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cloud_disk)

        val savedUserId = getSharedPreferences("app_prefs", MODE_PRIVATE).getInt("user_id", 0)
        // A target user id that is missing or not an integer, e.g. "abc", falls back to the saved
        // user_id, which defaults to 0.
        userId = intent.getStringExtra(EXTRA_TARGET_USER_ID)?.toIntOrNull() ?: savedUserId
        if (intent.getStringExtra(EXTRA_ENTRY_MODE) == ENTRY_MODE_SCRCPY) {
            // Targets are read only in the scrcpy mode, and an empty array counts as none.
            targetPhoneIds = intent.getIntArrayExtra(EXTRA_TARGET_PHONE_IDS)?.takeIf { it.isNotEmpty() }
        }

        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_upload).setOnClickListener {
            startActivity(Intent(this, FileUploadActivity::class.java))
        }
        tvEmpty = findViewById(R.id.tv_empty)
        adapter = CloudFileAdapter()
        findViewById<RecyclerView>(R.id.rv_files).apply {
            layoutManager = LinearLayoutManager(this@CloudDiskActivity)
            adapter = this@CloudDiskActivity.adapter
        }
        // Each tab sets the category, recolors the tabs and reloads the list.
        listOf(R.id.tab_app to TYPE_APP, R.id.tab_image to TYPE_IMAGE, R.id.tab_doc to TYPE_DOC).forEach { (tabId, type) ->
            findViewById<View>(tabId).setOnClickListener {
                currentFileType = type
                updateTabs()
                loadStorageInfo()
            }
        }
        updateTabs()
    }

    override fun onResume() {
        super.onResume()
        // Also runs on the first start and after returning from the upload screen.
        loadStorageInfo()
    }

    private fun updateTabs() {
        listOf(R.id.tab_app to TYPE_APP, R.id.tab_image to TYPE_IMAGE, R.id.tab_doc to TYPE_DOC).forEach { (tabId, type) ->
            findViewById<TextView>(tabId).setTextColor(
                if (type == currentFileType) getColor(R.color.colorPrimary) else getColor(R.color.colorTextSecondary)
            )
        }
    }

    // 读取云盘当前分类的文件
    private fun loadStorageInfo() {
        // A user id of 0 means neither the intent nor the prefs supplied one, so no request is
        // sent.
        if (userId == 0) {
            CustomToast.showShort(this, "用户ID无效")
            return
        }
        // Captured at call time so the reply can be matched against the tab shown when it arrives.
        val typePath = currentFileType
        RetrofitManager.apiService.getCloudFiles(userId, typePath).enqueue(object : Callback<BaseResponse<CloudFileListData>> {
            override fun onResponse(
                call: Call<BaseResponse<CloudFileListData>>,
                response: Response<BaseResponse<CloudFileListData>>
            ) {
                val body = response.body()
                if (!response.isSuccessful || body?.code != 200) {
                    CustomToast.showShort(this@CloudDiskActivity, body?.msg ?: "获取云盘文件失败")
                    return
                }
                // A reply for a tab that is no longer shown is dropped.
                if (typePath != currentFileType) return
                val data: CloudFileListData? = body.data
                // Takes the category's own list, else the generic list, else nothing; e.g. an img
                // reply with image_files null but list set shows list.
                val files = when (typePath) {
                    TYPE_APP -> data?.application_files
                    TYPE_IMAGE -> data?.image_files
                    else -> data?.document_files
                } ?: data?.list ?: emptyList()
                cloudFiles.clear()
                cloudFiles.addAll(files)
                // A full refresh, since the whole list is replaced.
                adapter.notifyDataSetChanged()
                // The empty hint appears only when the chosen list has no files.
                tvEmpty.visibility = if (files.isEmpty()) View.VISIBLE else View.GONE
            }

            override fun onFailure(call: Call<BaseResponse<CloudFileListData>>, t: Throwable) {
                Log.e(TAG, "获取云盘文件失败", t)
                CustomToast.showShort(this@CloudDiskActivity, "网络连接失败")
            }
        })
    }

    private fun confirmSendToTargets(file: CloudFile) {
        // Returns at once when no target ids were given.
        val deviceIds = targetPhoneIds ?: return
        // Install versus push is decided by the tab shown when the button is pressed.
        val isApp = currentFileType == TYPE_APP
        val action = if (isApp) "安装应用" else "推送文件"
        showConfirmDialog(action, "确定要${action}\"${file.file_name}\"到选中的 ${deviceIds.size} 台设备吗？") {
            CustomToast.showShort(this, "正在向 ${deviceIds.size} 台设备下发...")
            // Each send gets its own IO-dispatcher scope; the result toast is posted from inside
            // installToTarget or pushFileToTarget.
            CoroutineScope(Dispatchers.IO).launch {
                if (isApp) {
                    installToTarget(file.id, userId, deviceIds)
                } else {
                    pushFileToTarget(file.id, userId, deviceIds)
                }
            }
        }
    }

    /**
     * Delete needs no targets and is offered on every row.
     */
    private fun confirmDelete(file: CloudFile) {
        showConfirmDialog("删除文件", "确定要删除\"${file.file_name}\"吗？") {
            CoroutineScope(Dispatchers.IO).launch {
                // runCatching turns any exception from the delete call into a failure result,
                // which is handled on the main thread below.
                val result = runCatching { CloudStoreApi.deleteFile(this@CloudDiskActivity, userId, file.id) }
                withContext(Dispatchers.Main) {
                    result.onSuccess {
                        CustomToast.showShort(this@CloudDiskActivity, "删除成功")
                        // After a delete, the current tab is reloaded from the server.
                        loadStorageInfo()
                    }.onFailure {
                        Log.e(TAG, "删除云盘文件失败", it)
                        CustomToast.showShort(this@CloudDiskActivity, "删除失败: ${it.message.orEmpty()}")
                    }
                }
            }
        }
    }

    /**
     * Shared confirm dialog for delete and send; the action runs only after the confirm button
     * dismisses the dialog.
     */
    private fun showConfirmDialog(title: String, message: String, onConfirm: () -> Unit) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_batch_confirm, null)
        val dialog = AlertDialog.Builder(this).setView(dialogView).create()
        // A transparent window background lets the inflated layout supply its own shape.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialogView.findViewById<TextView>(R.id.tv_dialog_title).text = title
        dialogView.findViewById<TextView>(R.id.tv_dialog_message).text = message
        // Cancel only dismisses; nothing is sent.
        dialogView.findViewById<View>(R.id.btn_dialog_cancel).setOnClickListener { dialog.dismiss() }
        dialogView.findViewById<View>(R.id.btn_dialog_confirm).setOnClickListener {
            dialog.dismiss()
            onConfirm()
        }
        dialog.show()
    }

    private fun formatFileSize(size: Long): String {
        if (size <= 0) return "0B"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        // The unit index is the floor of log base 1024 of size; e.g. 1536 gives 1.058, so 1, and
        // prints 1536 / 1024 as 1.50KB, while 500 gives 0 and prints 500.00B.
        val digitGroups = (Math.log10(size.toDouble()) / Math.log10(1024.0)).toInt()
        return String.format("%.2f%s", size / Math.pow(1024.0, digitGroups.toDouble()), units[digitGroups])
    }

    /**
     * Binds rows from cloudFiles and reads currentFileType from the activity, so both must be
     * updated before notifyDataSetChanged.
     */
    private inner class CloudFileAdapter : RecyclerView.Adapter<CloudFileAdapter.ViewHolder>() {

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val ivIcon: ImageView = view.findViewById(R.id.iv_file_icon)
            val tvName: TextView = view.findViewById(R.id.tv_file_name)
            val tvInfo: TextView = view.findViewById(R.id.tv_file_info)
            val btnPush: Button = view.findViewById(R.id.btn_push)
            val btnDelete: View = view.findViewById(R.id.btn_delete)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_cloud_file, parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val file = cloudFiles[position]
            holder.tvName.text = file.file_name ?: "未知文件"
            // Shows the formatted size, followed by " | " and created_at only when that value is
            // non-blank; a null size formats as 0B.
            holder.tvInfo.text = listOfNotNull(formatFileSize(file.file_size ?: 0L), file.created_at?.takeIf { it.isNotBlank() })
                .joinToString(" | ")
            // Apps use their icon URL, images their own file path, and documents always the
            // placeholder.
            val (iconUrl, placeholder) = when (currentFileType) {
                TYPE_APP -> file.app_icon_url to R.drawable.ic_cloud_app_default
                TYPE_IMAGE -> file.file_path to R.drawable.ic_cloud_image_default
                else -> null to R.drawable.ic_cloud_other_default
            }
            if (iconUrl.isNullOrEmpty()) {
                holder.ivIcon.setImageResource(placeholder)
            } else {
                // The placeholder also covers a failed load, so a broken URL still shows the
                // category icon.
                Glide.with(this@CloudDiskActivity).load(iconUrl).placeholder(placeholder).error(placeholder).into(holder.ivIcon)
            }
            // Send is offered only when target phone ids came with the intent.
            holder.btnPush.visibility = if (targetPhoneIds != null) View.VISIBLE else View.GONE
            holder.btnPush.text = if (currentFileType == TYPE_APP) "安装" else "推送"
            // Listeners are set on every bind so that a recycled row acts on the file it now
            // shows.
            holder.btnPush.setOnClickListener { confirmSendToTargets(file) }
            holder.btnDelete.setOnClickListener { confirmDelete(file) }
        }

        override fun getItemCount(): Int = cloudFiles.size
    }

    /**
     * Maps a JSON reply to a toast: 200 reports the number of target devices and reloads the list,
     * and any code other than 200 or 207 shows msg after a failure prefix.
     */
    private fun showFilePushResult(response: JSONObject, deviceIds: IntArray) {
        val code = response.optInt("code", -1)
        val msg = response.optString("msg", "未知错误")
        
        if (code == 200) {
            CustomToast.showLong(this, "文件已推送到 ${deviceIds.size} 台设备！")
            // Only the 200 case reloads the current tab.
            loadStorageInfo()
        } else if (code == 207) {
            // For 207 the server message is shown as is, and storage info is not reloaded.
            CustomToast.showLong(this, msg)
        } else {
            CustomToast.showShort(this, "推送失败: $msg")
        }
    }

    // 安装应用到目标设备
    private suspend fun installToTarget(fileId: Int, userId: Int, deviceIds: IntArray) {
        try {
            // device_id is sent as an array of the target ids; the map is logged before sending.
            val requestMap = mapOf("file_id" to fileId, "user_id" to userId, "device_id" to deviceIds.toTypedArray())
            Log.d("CloudDiskActivity", "目标设备安装请求参数: $requestMap")
            // Runs on the caller's IO dispatcher; an exception here skips to the catch block
            // below.
            val jsonResponse = CloudStoreApi.installAppToDevice(this, requestMap)
            // Switch to the main thread before showing any toast.
            withContext(Dispatchers.Main) {
                // A missing code defaults to -1, which is reported as an install failure.
                val code = jsonResponse.optInt("code", -1)
                val msg = jsonResponse.optString("msg", "未知错误")
                when (code) {
                    // The success text counts the requested devices, not a number from the reply.
                    200 -> CustomToast.showLong(this@CloudDiskActivity, "应用推送成功：${deviceIds.size} 台设备已处理完成")
                    // For 207, the server's own message is shown unchanged.
                    207 -> CustomToast.showLong(this@CloudDiskActivity, msg)
                    else -> CustomToast.showShort(this@CloudDiskActivity, "安装失败: $msg")
                }
            }
        } catch (e: Exception) {
            Log.e("CloudDiskActivity", "目标设备安装应用异常", e)
            // Any exception from the request is reported to the user as a connection error.
            withContext(Dispatchers.Main) { CustomToast.showShort(this@CloudDiskActivity, "安装失败：服务器连接异常") }
        }
    }

    private fun showInstallationResult(response: JSONObject, deviceIds: IntArray) {
        // A missing code reads as -1 and is reported as failure; only 200 reloads storage.
        val code = response.optInt("code", -1)
        val msg = response.optString("msg", "未知错误")
        
        if (code == 200) {
            // As in installToTarget, success counts the requested devices rather than a value from
            // the reply.
            CustomToast.showLong(this, "应用推送成功：${deviceIds.size} 台设备已处理完成")
            loadStorageInfo()
        } else if (code == 207) {
            CustomToast.showLong(this, msg)
        } else {
            CustomToast.showShort(this, "安装失败: $msg")
        }
    }

    // 推送文件到目标设备
    private suspend fun pushFileToTarget(fileId: Int, userId: Int, deviceIds: IntArray) {
        try {
            val requestMap = mapOf("file_id" to fileId, "user_id" to userId, "device_id" to deviceIds.toTypedArray())
            Log.d("CloudDiskActivity", "目标设备推送请求参数: $requestMap")
            // The reply is a JSONObject read with the same code and msg handling as
            // installToTarget.
            val jsonResponse = CloudStoreApi.installAppToDevice(this, requestMap)
            // Toasts must run on the main thread, so they are switched there after the API call
            // returns.
            withContext(Dispatchers.Main) {
                // A missing or non-numeric code reads as -1 and lands in the failure branch.
                val code = jsonResponse.optInt("code", -1)
                val msg = jsonResponse.optString("msg", "未知错误")
                when (code) {
                    200 -> CustomToast.showLong(this@CloudDiskActivity, "文件已推送到 ${deviceIds.size} 台设备！")
                    // For 207, the server message is shown as-is, with no failure prefix.
                    207 -> CustomToast.showLong(this@CloudDiskActivity, msg)
                    else -> CustomToast.showShort(this@CloudDiskActivity, "推送失败: $msg")
                }
            }
        } catch (e: Exception) {
            Log.e("CloudDiskActivity", "目标设备推送文件异常", e)
            // Any exception from the request shows the same connection-error toast.
            withContext(Dispatchers.Main) { CustomToast.showShort(this@CloudDiskActivity, "推送失败: 服务器连接异常") }
        }
    }

    // 文件推送接口响应处理
    internal fun handlePushResponse(response: HttpResponse, responseBody: String, actionName: String) {
        // A non-2xx status skips body parsing and shows the HTTP code instead.
        if (response.isSuccessful) {
            try {
                // A body that is not JSON throws here and is reported as a format error.
                val json = JSONObject(responseBody)
                val code = json.optInt("code", -1)
                val msg = json.optString("msg", "未知错误")
                // Only code 200 counts as success; a missing code reads as -1.
                if (code == 200) {
                    // Code 200 shows a toast saying the action succeeded and is still being
                    // processed in the background.
                    CustomToast.showLong(this, "${actionName}成功，后台正在处理，请耐心等待")
                } else {
                    CustomToast.showShort(this, "${actionName}失败: $msg")
                }
            } catch (e: Exception) {
                Log.e("CloudDiskActivity", "解析${actionName}响应失败", e)
                CustomToast.showShort(this, "${actionName}失败: 响应格式错误")
            }
        } else {
            // For example, a 500 status shows actionName followed by the failure text and HTTP
            // 500.
            CustomToast.showShort(this, "${actionName}失败: HTTP ${response.code}")
        }
    }
}
