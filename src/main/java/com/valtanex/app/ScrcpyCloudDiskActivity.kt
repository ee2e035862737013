/*
 * Lists a user's cloud-disk files in three categories (apps, images, documents) and lets each row
 * install an app or push a file to the phones passed in through the intent. onCreate reads the
 * user id and phone id array, builds the views, then loadCloudFiles fetches the current category
 * over Retrofit and replaces the shared cloudFiles list that the inner adapter renders. A row
 * button checks the phone ids and user id, opens a confirm dialog, and on confirm starts an IO
 * coroutine that posts the request and shows the result as a toast on the main thread.
 * currentFileType is shared state: tab clicks set it, loadCloudFiles drops responses that no
 * longer match it, and the adapter reads it to choose each row's layout.
 */
package com.valtanex.app

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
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

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ScrcpyCloudDiskActivity : AppCompatActivity() {
    
    /**
     * Intent keys and category codes; a TYPE_* value is both the type path sent to getCloudFiles
     * and the value kept in currentFileType.
     */
    companion object {
        private const val TAG = "ScrcpyCloudDiskActivity"
        const val EXTRA_USER_ID = "extra_user_id"
        const val EXTRA_PHONE_IDS = "extra_phone_ids"
        
        private const val TYPE_APP = "apk"
        private const val TYPE_IMAGE = "img"
        private const val TYPE_DOC = "doc"
        
        // 文件选择请求码
        private const val REQUEST_FILE_PICKER = 100
        
        /**
         * The user id goes in as a string, but the phone id must parse as an Int: "12" becomes the
         * array [12], while a non-numeric id adds no EXTRA_PHONE_IDS at all, so phoneIds is null
         * and every install or push stops with the invalid-device toast.
         */
        fun startActivity(context: Context, userId: String, phoneId: String) {
            val intent = Intent(context, ScrcpyCloudDiskActivity::class.java).apply {
                putExtra(EXTRA_USER_ID, userId)
                phoneId.toIntOrNull()?.let { putExtra(EXTRA_PHONE_IDS, intArrayOf(it)) }
            }
            context.startActivity(intent)
        }
    }
    
    private lateinit var tvTitle: TextView
    private lateinit var rvFiles: RecyclerView
    private lateinit var adapter: ScrcpyCloudFileAdapter
    
    /**
     * The same list instance is handed to the adapter, so it must only be changed in place (see
     * updateFileList) and never reassigned, or the adapter would keep rendering the old list.
     */
    private val cloudFiles = mutableListOf<CloudFile>()
    /**
     * Kept as the raw intent string; each request converts it with toIntOrNull and treats a
     * non-numeric value or 0 as invalid.
     */
    private var userId: String = ""
    private var phoneIds: IntArray? = null
    /**
     * Starts on the app tab; switched by the tab listeners, compared in onResponse and read by
     * getItemViewType.
     */
    private var currentFileType = TYPE_APP
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 锁定竖屏
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_scrcpy_cloud_disk)
        
        // A missing extra becomes "", so the first load shows the invalid-user toast instead of
        // sending a request.
        userId = intent.getStringExtra(EXTRA_USER_ID) ?: ""
        phoneIds = intent.getIntArrayExtra(EXTRA_PHONE_IDS)
        
        Log.d(TAG, "接收到参数 - UserId: $userId, PhoneIds count: ${phoneIds?.size ?: 0}")
        
        // Views and the adapter must exist before loadCloudFiles, because its callback writes into
        // cloudFiles and calls adapter.notifyDataSetChanged.
        initViews()
        setupListeners()
        loadCloudFiles(currentFileType)
    }
    
    private fun initViews() {
        tvTitle = findViewById(R.id.tv_title)
        tvTitle.text = "云盘应用"
        
        rvFiles = findViewById(R.id.rv_files)
        rvFiles.layoutManager = LinearLayoutManager(this)
        
        adapter = ScrcpyCloudFileAdapter(cloudFiles)
        rvFiles.adapter = adapter
    }
    
    private fun setupListeners() {
        findViewById<View>(R.id.btn_back).setOnClickListener {
            finish()
        }
        
        // 上传按钮
        findViewById<View>(R.id.btn_upload).setOnClickListener {
            openFilePicker()
        }
        
        // 分类切换
        findViewById<View>(R.id.tab_app)?.setOnClickListener {
            switchTab(it as TextView)
            currentFileType = TYPE_APP
            loadCloudFiles(TYPE_APP)
        }
        
        findViewById<View>(R.id.tab_image)?.setOnClickListener {
            switchTab(it as TextView)
            currentFileType = TYPE_IMAGE
            loadCloudFiles(TYPE_IMAGE)
        }
        
        findViewById<View>(R.id.tab_doc)?.setOnClickListener {
            switchTab(it as TextView)
            currentFileType = TYPE_DOC
            loadCloudFiles(TYPE_DOC)
        }
    }
    
    /**
     * Colours the clicked tab blue and the others grey by comparing each found TextView with the
     * clicked one; tabs missing from the layout are skipped by filterNotNull.
     */
    private fun switchTab(selectedTab: TextView) {
        listOf(
            findViewById<TextView>(R.id.tab_app),
            findViewById<TextView>(R.id.tab_image),
            findViewById<TextView>(R.id.tab_doc)
        ).filterNotNull().forEach { tab ->
            tab.setTextColor(resources.getColor(
                if (tab == selectedTab) android.R.color.holo_blue_light
                else android.R.color.darker_gray,
                null
            ))
        }
    }
    
    /**
     * Fetches one category asynchronously; nothing is sent when the user id is not a
     * positive-looking number, and the current list stays on screen until a reply replaces it.
     */
    private fun loadCloudFiles(typePath: String) {
        val userIdInt = userId.toIntOrNull() ?: 0
        if (userIdInt == 0) {
            CustomToast.showShort(this, "用户ID无效")
            return
        }
        
        // 调用云盘 API
        RetrofitManager.apiService.getCloudFiles(userIdInt, typePath).enqueue(object : Callback<BaseResponse<CloudFileListData>> {
            override fun onResponse(
                call: Call<BaseResponse<CloudFileListData>>,
                response: Response<BaseResponse<CloudFileListData>>
            ) {
                // Drops replies for a tab the user has already left: tapping images and then
                // documents quickly means the "img" reply arrives while currentFileType is "doc"
                // and is ignored, so it cannot overwrite the document list.
                if (typePath != currentFileType) return
                if (response.isSuccessful) {
                    val body = response.body()
                    // An HTTP success alone is not enough; the body must also carry the business
                    // code 200, otherwise its msg (or a default text) is shown and the list stays
                    // unchanged.
                    if (body != null && body.code == 200) {
                        val files = resolveFilesForType(body.data, typePath)
                        updateFileList(files)
                    } else {
                        CustomToast.showShort(this@ScrcpyCloudDiskActivity, body?.msg ?: "获取云盘文件失败")
                    }
                } else {
                    CustomToast.showShort(this@ScrcpyCloudDiskActivity, "网络请求失败: ${response.code()}")
                }
            }
            
            override fun onFailure(call: Call<BaseResponse<CloudFileListData>>, t: Throwable) {
                Log.e(TAG, "获取云盘文件失败", t)
                CustomToast.showShort(this@ScrcpyCloudDiskActivity, parseCloudErrorMessage(t))
            }
        })
    }

    /**
     * Picks the list field for the category, accepting both the short codes and longer names
     * ("img" or "image"). When that field is null it falls back to data.list, then to an empty
     * list; a non-null but empty category list is kept as is and does not fall back.
     */
    private fun resolveFilesForType(data: CloudFileListData?, typePath: String): List<CloudFile> {
        if (data == null) {
            return emptyList()
        }

        val byType = when (typePath) {
            TYPE_APP, "application" -> data.application_files
            TYPE_IMAGE, "image" -> data.image_files
            TYPE_DOC, "document", "other" -> data.document_files
            else -> data.list
        }

        return byType ?: data.list ?: emptyList()
    }

    /**
     * Classifies a failure only by substrings of the exception message: any message containing
     * "Json" or the listed converter texts counts as a parse error, and everything else, including
     * a null message, is reported as a connection failure.
     */
    private fun parseCloudErrorMessage(t: Throwable): String {
        val details = t.message.orEmpty()
        val isConvertError =
            details.contains("Expected BEGIN_ARRAY") ||
                details.contains("Expected a JSON array") ||
                details.contains("Unable to create converter") ||
                details.contains("Json")

        return if (isConvertError) {
            "云盘数据解析失败"
        } else {
            "网络连接失败"
        }
    }
    
    /**
     * Refills the shared list in place and redraws every row, because the view type may have
     * changed with the tab.
     */
    private fun updateFileList(files: List<CloudFile>) {
        cloudFiles.clear()
        cloudFiles.addAll(files)
        adapter.notifyDataSetChanged()
    }
    
    // 打开文件选择器（打开自定义选择页）
    private fun openFilePicker() {
        // Opens the upload screen with no extras and no result handling, so this list is not
        // reloaded when the user comes back.
        val intent = Intent(this, FileUploadActivity::class.java)
        startActivity(intent)
    }

    // ========== 安装应用相关 ==========
    private fun installApkToDevice(file: CloudFile) {
        // Copies the field into a local so the null and empty checks stay valid for the dialog and
        // the confirm callback.
        val deviceIds = phoneIds
        if (deviceIds == null || deviceIds.isEmpty()) {
            CustomToast.showShort(this, "设备ID无效")
            return
        }
        val userIdInt = userId.toIntOrNull() ?: 0
        if (userIdInt == 0) {
            CustomToast.showShort(this, "用户ID无效")
            return
        }

        // The install runs only from the dialog's confirm button; a null file name becomes a
        // fallback label for logging only.
        showBatchConfirmDialog(
            "安装应用",
            "确定要安装应用\"${file.file_name}\"到选中的 ${deviceIds.size} 台设备吗？"
        ) {
            performInstallation(file.id, userIdInt, deviceIds, file.file_name ?: "未知应用")
        }
    }
    
    private fun performInstallation(
        fileId: Int, 
        userId: Int, 
        deviceIds: IntArray, 
        fileName: String
    ) {
        Log.d(TAG, "开始安装应用 - fileId: $fileId, userId: $userId, deviceIds count: ${deviceIds.size}, fileName: $fileName")
        
        CustomToast.showShort(this, "正在向 ${deviceIds.size} 台设备下发安装...")
        
        // 在IO协程中调用安装接口
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // device_id is sent as an Array<Int> built from the phone ids, e.g. [3, 7] for two
                // phones, together with the file and user ids.
                val requestData = mapOf(
                    "file_id" to fileId,
                    "user_id" to userId,
                    "device_id" to deviceIds.toTypedArray()
                )
                Log.d(TAG, "安装请求参数: $requestData")
                val response = CloudStoreApi.installAppToDevice(this@ScrcpyCloudDiskActivity, requestData)
                
                withContext(Dispatchers.Main) {
                    // A reply without code reads as -1 and falls to the failure branch; 200 shows
                    // a success count, 207 shows the server's own msg as a long toast, and any
                    // other code shows msg after a failure prefix.
                    val code = response.optInt("code", -1)
                    val message = response.optString("msg", "未知错误")
                    if (code == 200) {
                        CustomToast.showShort(this@ScrcpyCloudDiskActivity, 
                            "应用推送成功：${deviceIds.size} 台设备已处理完成")
                    } else if (code == 207) {
                        CustomToast.showLong(this@ScrcpyCloudDiskActivity, message)
                    } else {
                        CustomToast.showShort(this@ScrcpyCloudDiskActivity, "安装失败: $message")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "安装应用异常", e)
                withContext(Dispatchers.Main) {
                    CustomToast.showShort(this@ScrcpyCloudDiskActivity, "安装失败:服务器连接失败")
                }
            }
        }
    }
    
    /**
     * Builds the same request map and calls the same CloudStoreApi.installAppToDevice as
     * performInstallation; only the logging and toast texts differ.
     */
    private fun performFilePush(
        fileId: Int, 
        userId: Int, 
        deviceIds: IntArray, 
        fileName: String
    ) {
        Log.d(TAG, "开始推送文件 - fileId: $fileId, userId: $userId, deviceIds count: ${deviceIds.size}, fileName: $fileName")
        
        CustomToast.showShort(this, "正在向 ${deviceIds.size} 台设备推送文件...")
        
        // 在IO协程中调用推送接口
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val requestData = mapOf(
                    "file_id" to fileId,
                    "user_id" to userId,
                    "device_id" to deviceIds.toTypedArray()
                )
                Log.d(TAG, "推送请求参数: $requestData")
                Log.d(TAG, "开始发送推送请求...")
                val response = CloudStoreApi.installAppToDevice(this@ScrcpyCloudDiskActivity, requestData)
                Log.d(TAG, "推送API响应: $response")
                
                withContext(Dispatchers.Main) {
                    val code = response.optInt("code", -1)
                    val message = response.optString("msg", "未知错误")
                    Log.d(TAG, "解析响应 - code: $code, msg: $message")
                    
                    if (code == 200) {
                        CustomToast.showShort(this@ScrcpyCloudDiskActivity, "文件推送成功！")
                    } else if (code == 207) {
                        CustomToast.showLong(this@ScrcpyCloudDiskActivity, message)
                    } else {
                        CustomToast.showShort(this@ScrcpyCloudDiskActivity, "推送失败: $message")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "推送文件异常", e)
                withContext(Dispatchers.Main) {
                    CustomToast.showShort(this@ScrcpyCloudDiskActivity, "推送失败: 与服务器连接异常")
                }
            }
        }
    }
    
    // 格式化文件大小
    private fun formatFileSize(size: Long): String {
        // Picks the unit from the base-1024 logarithm and scales by that power: 1536 gives log1024
        // ≈ 1.06, truncated to 1, so 1536 / 1024 prints "1.50KB"; 0 and negative sizes print "0B".
        if (size <= 0) return "0B"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        val digitGroups = (Math.log10(size.toDouble()) / Math.log10(1024.0)).toInt()
        return String.format("%.2f%s", size / Math.pow(1024.0, digitGroups.toDouble()), units[digitGroups])
    }
    
    /**
     * Placeholder zero dates and empty values show as blank. Valid input is ISO-8601 with an
     * offset such as +08:00, and it is printed in the device's default time zone without seconds;
     * text that fails to parse is shown as it came in.
     */
    private fun formatDate(dateString: String?): String {
        // 处理空字符串、0001-01-01 或无效日期
        if (dateString.isNullOrEmpty() || dateString.startsWith("0001-01-01") || dateString.startsWith("0000-00-00")) {
            return ""
        }
        
        return try {
            val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.getDefault())
            val outputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
            val date = inputFormat.parse(dateString)
            outputFormat.format(date ?: Date())
        } catch (e: Exception) {
            Log.e(TAG, "日期格式化失败", e)
            dateString
        }
    }
    
    // 云盘文件适配器
    inner class ScrcpyCloudFileAdapter(
        private val files: List<CloudFile>
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        
        /**
         * Row layout codes returned by getItemViewType and matched in onCreateViewHolder.
         */
        private val VIEW_TYPE_APP = 1
        private val VIEW_TYPE_IMAGE = 2
        private val VIEW_TYPE_DOC = 3
        
        /**
         * The type depends only on the current tab, not on the file at this position, so every row
         * in a tab uses the same layout.
         */
        override fun getItemViewType(position: Int): Int {
            return when (currentFileType) {
                TYPE_APP -> VIEW_TYPE_APP
                TYPE_IMAGE -> VIEW_TYPE_IMAGE
                else -> VIEW_TYPE_DOC
            }
        }
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                VIEW_TYPE_APP -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_scrcpy_cloud_app, parent, false)
                    AppViewHolder(view)
                }
                VIEW_TYPE_IMAGE -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_scrcpy_cloud_image, parent, false)
                    ImageViewHolder(view)
                }
                else -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_scrcpy_cloud_doc, parent, false)
                    DocViewHolder(view)
                }
            }
        }
        
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // files is the activity's cloudFiles list, so positions follow the last updateFileList
            // call.
            val file = files[position]
            when (holder) {
                is AppViewHolder -> bindAppViewHolder(holder, file)
                is ImageViewHolder -> bindImageViewHolder(holder, file)
                is DocViewHolder -> bindDocViewHolder(holder, file)
            }
        }

        private fun bindAppViewHolder(holder: AppViewHolder, file: CloudFile) {
            holder.tvAppName.text = file.file_name
            val fileSize = formatFileSize(file.file_size ?: 0L)
            // A non-empty version "1.2" becomes "V1.2" and the info reads "1.50KB | V1.2"; a null
            // or empty version leaves only the size.
            val version = file.version_name?.let { if (it.isNotEmpty()) "V$it" else "" } ?: ""
            holder.tvAppInfo.text = if (version.isNotEmpty()) "$fileSize | $version" else fileSize
            holder.tvAppDate.text = formatDate(file.created_at)
            
            // 加载应用图标
            if (!file.app_icon_url.isNullOrEmpty()) {
                // Glide is bound to the activity, so loads stop with its lifecycle; the default
                // icon shows while loading and on error.
                Glide.with(this@ScrcpyCloudDiskActivity)
                    .load(file.app_icon_url)
                    .placeholder(R.drawable.ic_cloud_app_default)
                    .error(R.drawable.ic_cloud_app_default)
                    .into(holder.ivAppIcon)
            } else {
                holder.ivAppIcon.setImageResource(R.drawable.ic_cloud_app_default)
            }
            
            // Set on every bind so a recycled holder installs the file now at its position, not
            // the one it showed before.
            holder.btnInstall.setOnClickListener {
                // 确认后向选中设备安装应用
                installApkToDevice(file)
            }
        }

        private fun bindImageViewHolder(holder: ImageViewHolder, file: CloudFile) {
            holder.tvImageName.text = file.file_name
            holder.tvImageSize.text = formatFileSize(file.file_size ?: 0L)
            holder.tvImageDate.text = formatDate(file.created_at)
            
            // 加载缩略图
            if (!file.file_path.isNullOrEmpty()) {
                // file_path is loaded directly as the thumbnail source and cropped to fill the
                // view.
                Glide.with(this@ScrcpyCloudDiskActivity)
                        .load(file.file_path)
                        .placeholder(R.drawable.ic_cloud_image_default)
                        .error(R.drawable.ic_cloud_image_default)
                        .centerCrop()
                        .into(holder.ivImageThumb)
            } else {
                holder.ivImageThumb.setImageResource(R.drawable.ic_cloud_image_default)
            }
            
            holder.btnDownload.setOnClickListener {
                // 确认后向选中设备推送文件
                pushFileToDevice(file)
            }
        }

        private fun bindDocViewHolder(holder: DocViewHolder, file: CloudFile) {
            holder.tvDocName.text = file.file_name
            holder.tvDocSize.text = formatFileSize(file.file_size ?: 0L)
            holder.tvDocDate.text = formatDate(file.created_at)
            
            // 根据文件类型设置对应图标
            val fileName = file.file_name ?: ""
            // The text after the last dot, lowercased, picks the icon: "Report.PDF" gives "pdf",
            // and a name with no dot gives "" and the generic icon.
            val extension = fileName.substringAfterLast('.', "").lowercase()
            val iconResId = when (extension) {
                "pdf" -> R.drawable.ic_file_pdf
                "doc", "docx" -> R.drawable.ic_file_doc
                "ppt", "pptx" -> R.drawable.ic_file_ppt
                "txt" -> R.drawable.ic_file_txt
                "xls", "xlsx" -> R.drawable.ic_file_xls
                else -> R.drawable.ic_cloud_other_default
            }
            holder.ivDocIcon.setImageResource(iconResId)
            
            holder.btnDownload.setOnClickListener {
                // 确认后向选中设备推送文件
                pushFileToDevice(file)
            }
        }
        
        override fun getItemCount(): Int = files.size
        
        // 应用项 ViewHolder
        inner class AppViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * Views are looked up once per holder; these ids must exist in item_scrcpy_cloud_app
             * or inflation-time lookups fail.
             */
            val ivAppIcon: ImageView = view.findViewById(R.id.iv_app_icon)
            val tvAppName: TextView = view.findViewById(R.id.tv_app_name)
            val tvAppInfo: TextView = view.findViewById(R.id.tv_app_info)
            val tvAppDate: TextView = view.findViewById(R.id.tv_app_date)
            val btnInstall: Button = view.findViewById(R.id.btn_install)
        }
        
        // 图片项 ViewHolder
        inner class ImageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * Ids expected in item_scrcpy_cloud_image.
             */
            val ivImageThumb: ImageView = view.findViewById(R.id.iv_image_thumb)
            val tvImageName: TextView = view.findViewById(R.id.tv_image_name)
            val tvImageSize: TextView = view.findViewById(R.id.tv_image_size)
            val tvImageDate: TextView = view.findViewById(R.id.tv_image_date)
            val btnDownload: Button = view.findViewById(R.id.btn_download)
        }
        
        // 文档项 ViewHolder
        inner class DocViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * Ids expected in item_scrcpy_cloud_doc; the button shares its id name with the image
             * row.
             */
            val ivDocIcon: ImageView = view.findViewById(R.id.iv_doc_icon)
            val tvDocName: TextView = view.findViewById(R.id.tv_doc_name)
            val tvDocSize: TextView = view.findViewById(R.id.tv_doc_size)
            val tvDocDate: TextView = view.findViewById(R.id.tv_doc_date)
            val btnDownload: Button = view.findViewById(R.id.btn_download)
        }
        
        // 推送文件到设备的通用方法
        private fun pushFileToDevice(file: CloudFile) {
            // 检查是否有设备ID
            val deviceIds = phoneIds
            // Same checks as installApkToDevice: pushing needs at least one phone id and a user id
            // that parses to a non-zero Int.
            if (deviceIds == null || deviceIds.isEmpty()) {
                CustomToast.showShort(this@ScrcpyCloudDiskActivity, "设备ID无效")
                return
            }
            
            // Qualified to read the activity's string user id field from inside the adapter.
            val userIdInt = this@ScrcpyCloudDiskActivity.userId.toIntOrNull() ?: 0
            if (userIdInt == 0) {
                CustomToast.showShort(this@ScrcpyCloudDiskActivity, "用户ID无效")
                return
            }
            
            showBatchConfirmDialog(
                "推送文件",
                "确定要推送文件\"${file.file_name}\"到选中的 ${deviceIds.size} 台设备吗？"
            ) {
                // Runs only after confirmation, with the phone ids captured when the button was
                // tapped.
                performFilePush(file.id, userIdInt, deviceIds, file.file_name ?: "未知文件")
            }
        }
    }

    /**
     * Builds a custom dialog from dialog_batch_confirm; the window background is made transparent
     * so the layout's own background and shape show instead of the default dialog frame.
     */
    private fun showBatchConfirmDialog(title: String, message: String, onConfirm: () -> Unit) {
        // Inflated without a parent because the dialog window becomes its parent when shown.
        val dialogView = layoutInflater.inflate(R.layout.dialog_batch_confirm, null)
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val tvTitle = dialogView.findViewById<TextView>(R.id.tv_dialog_title)
        val tvMessage = dialogView.findViewById<TextView>(R.id.tv_dialog_message)
        val btnCancel = dialogView.findViewById<View>(R.id.btn_dialog_cancel)
        val btnConfirm = dialogView.findViewById<TextView>(R.id.btn_dialog_confirm)

        tvTitle.text = title
        tvMessage.text = message
        btnConfirm.text = "确定"

        btnCancel.setOnClickListener { dialog.dismiss() }
        // The dialog is dismissed before onConfirm runs, so the request starts with the dialog
        // already closed and a second tap cannot reach this listener.
        btnConfirm.setOnClickListener {
            dialog.dismiss()
            onConfirm()
        }

        dialog.show()
    }
}
