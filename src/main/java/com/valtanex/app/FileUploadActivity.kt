/*
 * Lets the user pick installed apps, files from a browsable folder tree, or gallery images, and
 * queue the picks for upload. All three tabs share one RecyclerView, one search box and one
 * confirm button, and currentMode decides which adapter, filter and upload routine they reach.
 * Each mode keeps a full list and a filtered list that is handed to its adapter; the document and
 * image scans run on worker threads and publish on the UI thread. Document picks are kept in
 * selectedDocFiles, apart from the listing, so they survive folder changes. Uploading reads the
 * user id from shared preferences, passes each item to UploadTaskManager and closes the screen.
 */
package com.valtanex.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valtanex.app.adapter.LocalAppInfo
import com.valtanex.app.adapter.LocalFileInfo
import com.valtanex.app.adapter.UploadAppAdapter
import com.valtanex.app.adapter.UploadDocAdapter
import com.valtanex.app.adapter.UploadImageAdapter
import com.valtanex.app.manager.AppCacheManager
import com.valtanex.app.manager.UploadTaskManager
import com.valtanex.app.manager.UploadType
import com.valtanex.app.utils.CustomToast
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.text.Collator
import java.util.Locale

class FileUploadActivity : AppCompatActivity() {

    private lateinit var ivBack: ImageView
    private lateinit var tabLayout: TabLayout
    private lateinit var etSearch: EditText
    private lateinit var recyclerView: RecyclerView
    private lateinit var btnConfirm: Button

    private lateinit var appAdapter: UploadAppAdapter
    private lateinit var docAdapter: UploadDocAdapter
    private lateinit var imageAdapter: UploadImageAdapter

    /**
     * Tab position of the visible mode: 0 apps, 1 documents, 2 images; updateBottomButton treats
     * any value other than 0 or 1 as images.
     */
    private var currentMode = 0

    /**
     * Each all* list holds the last completed load; its filtered* partner is what the adapter is
     * given at construction and through updateData.
     */
    private val allApps = mutableListOf<LocalAppInfo>()
    private val filteredApps = mutableListOf<LocalAppInfo>()
    private val allDocs = mutableListOf<LocalFileInfo>()
    private val filteredDocs = mutableListOf<LocalFileInfo>()
    private val allImages = mutableListOf<LocalFileInfo>()
    private val filteredImages = mutableListOf<LocalFileInfo>()
    /**
     * Document picks keyed by absolute path, in the order they were ticked; buildDocEntries reads
     * it from the worker thread, hence the synchronized blocks around every access.
     */
    private val selectedDocFiles = linkedMapOf<String, LocalFileInfo>()
    /**
     * Folder being browsed; navigation sets it before calling loadLocalDocs, and
     * resolveDocDirectory swaps it for the storage root when it is not an existing directory.
     */
    private var currentDocDirectory = File(DOC_ROOT_PATH)
    /**
     * Tells switchToDocMode whether a listing has been applied, so it can refilter instead of
     * rescanning.
     */
    private var docDataLoaded = false
    /**
     * Bumped on each document listing so only the newest listing is applied.
     */
    private var docLoadGeneration = 0
    /**
     * Set just before opening the all-files settings screen, so that onResume rechecks document
     * access once on return.
     */
    private var waitingForManageAllFilesPermission = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_upload)
        initViews()
        setupListeners()
        // Views and adapters must exist before listeners are added or loads start, because load
        // callbacks write into the adapters.
        checkPermissionAndLoadApps()
    }

    private fun initViews() {
        ivBack = findViewById(R.id.iv_back)
        tabLayout = findViewById(R.id.tab_layout)
        etSearch = findViewById(R.id.et_search)
        recyclerView = findViewById(R.id.recycler_view)
        btnConfirm = findViewById(R.id.btn_upload_confirm)

        // App and image selections stay inside their adapters; this callback only refreshes the
        // button label.
        appAdapter = UploadAppAdapter(filteredApps) { updateBottomButton() }
        // Unlike the other adapters, selection changes here are mirrored into selectedDocFiles,
        // and item clicks drive folder navigation.
        docAdapter = UploadDocAdapter(
            filteredDocs,
            onSelectionChange = { doc -> onDocFileSelectionChanged(doc) },
            onItemClick = { doc -> onDocItemClicked(doc) }
        )
        imageAdapter = UploadImageAdapter(filteredImages) { updateBottomButton() }

        // 默认应用模式
        recyclerView.layoutManager = GridLayoutManager(this, 4)
        recyclerView.adapter = appAdapter
    }

    private fun setupListeners() {
        ivBack.setOnClickListener { finish() }

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // A null tab counts as position 0.
                currentMode = tab?.position ?: 0
                when (currentMode) {
                    0 -> switchToAppMode()
                    1 -> switchToDocMode()
                    2 -> switchToImageMode()
                }
            }
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })

        etSearch.addTextChangedListener(object : TextWatcher {
            // Only the visible mode's list is refiltered; switching tabs keeps the typed text, but
            // the new mode shows whatever its filtered list last held.
            override fun afterTextChanged(s: Editable?) {
                if (currentMode == 0) {
                    filterApps(s.toString())
                } else if (currentMode == 1) {
                    filterDocs(s.toString())
                } else if (currentMode == 2) {
                    filterImages(s.toString())
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        btnConfirm.setOnClickListener {
            when (currentMode) {
                0 -> uploadSelectedApps()
                1 -> uploadSelectedDocs()
                2 -> uploadSelectedImages()
            }
        }
    }

    // ==========================================
    // 应用扫描逻辑
    // ==========================================
    private fun checkPermissionAndLoadApps() {
        val needed = mutableListOf<String>()
        // From API 33 only READ_MEDIA_IMAGES is requested, below it READ_EXTERNAL_STORAGE, so at
        // most one permission is ever asked for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED)
                needed.add(Manifest.permission.READ_MEDIA_IMAGES)
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                needed.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        if (needed.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, needed.toTypedArray(), REQUEST_STORAGE_PERMISSION)
        } else {
            loadLocalApps()
            loadLocalImages()
            // Documents need full storage access, which on API 30+ is the all-files grant and is
            // not part of the runtime request above.
            if (hasDocumentAccess()) {
                loadLocalDocs()
            }
        }
    }

    private fun loadLocalApps() {
        // The list comes through the app cache: read from it when present (it is then rescanned in
        // the background), else scanned and saved; the callback runs on the UI thread.
        allApps.clear()
        AppCacheManager.preloadApps(this) { _, _ ->
            allApps.addAll(AppCacheManager.getCachedApps(this))
            // The filter is reset to the whole list here, regardless of any text already in the
            // search box.
            filteredApps.clear()
            filteredApps.addAll(allApps)
            appAdapter.updateData(filteredApps)
            updateBottomButton()
        }
    }

    private fun filterApps(query: String) {
        filteredApps.clear()
        // Case-insensitive substring match on the app name; an empty query shows every app.
        if (query.isEmpty()) filteredApps.addAll(allApps)
        else filteredApps.addAll(allApps.filter { it.name.contains(query, true) })
        appAdapter.updateData(filteredApps)
    }

    /**
     * Apps and images report their selections from their adapters, while documents come from
     * selectedDocFiles, so files ticked in other folders still count; zero selections disable the
     * button.
     */
    private fun updateBottomButton() {
        val selectedCount: Int
        val totalSize: Long
        when (currentMode) {
            0 -> {
                val sel = appAdapter.getSelectedApps()
                selectedCount = sel.size
                totalSize = sel.sumOf { it.size }
            }
            1 -> {
                val sel = selectedDocFiles.values.toList()
                selectedCount = sel.size
                totalSize = sel.sumOf { it.size }
            }
            else -> {
                val sel = imageAdapter.getSelectedImages()
                selectedCount = sel.size
                totalSize = sel.sumOf { it.size }
            }
        }
        btnConfirm.text = "上传文件 (${selectedCount}项, ${formatFileSize(totalSize)})"
        btnConfirm.isEnabled = selectedCount > 0
    }

    private fun formatFileSize(size: Long): String {
        if (size <= 0) return "0B"
        val units = arrayOf("B", "KB", "MB", "GB")
        // The unit is the floor of the size's base-1024 logarithm: 1572864 bytes gives 6.197 /
        // 3.010 = 2.06, truncated to 2, so 1572864 / 1024² prints "1.50MB"; 1023 bytes gives 0 and
        // "1023.00B".
        val digitGroups = (Math.log10(size.toDouble()) / Math.log10(1024.0)).toInt()
        return "%.2f%s".format(size / Math.pow(1024.0, digitGroups.toDouble()), units[digitGroups])
    }

    // ==========================================
    // 上传逻辑
    // ==========================================
    private fun uploadSelectedApps() {
        val selected = appAdapter.getSelectedApps()
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        // A stored id of 0, including an absent key, counts as not logged in; only this upload
        // path shows a toast for it.
        val userId = prefs.getInt("user_id", 0)
        if (userId == 0) {
            CustomToast.showShort(this, "未登录用户")
            return
        }
        for (app in selected) {
            val file = File(app.apkPath)
            // An APK whose file is gone is skipped without notice; the toast and finish still
            // follow even when nothing was queued.
            if (file.exists()) {
                // ".apk" is appended unless the name already ends with it in any case: "Maps"
                // becomes "Maps.apk", "tool.APK" stays.
                val safeName = if (app.name.lowercase().endsWith(".apk")) {
                    app.name
                } else {
                    "${app.name}.apk"
                }
                UploadTaskManager.startApkUpload(this, userId, Uri.fromFile(file), safeName)
            }
        }
        CustomToast.showShort(this, "已加入上传队列")
        finish()
    }

    private fun uploadSelectedDocs() {
        val selected = selectedDocFiles.values.toList()
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        val userId = prefs.getInt("user_id", 0)
        if (userId == 0) return

        for (doc in selected) {
            // A stored content URI string is used when present; otherwise a file URI is built from
            // the path.
            val uri = if (doc.uriString.isNotBlank()) Uri.parse(doc.uriString) else Uri.fromFile(File(doc.path))
            // The upload kind comes from the file extension, not the tab, so an APK found while
            // browsing documents is sent as an APK.
            val type = resolveUploadType(doc.name)
            when (type) {
                UploadType.APK -> UploadTaskManager.startApkUpload(this, userId, uri, doc.name)
                UploadType.IMAGE -> UploadTaskManager.startImageUpload(this, userId, uri, doc.name)
                UploadType.DOC -> UploadTaskManager.startDocUpload(this, userId, uri, doc.name)
            }
        }
        CustomToast.showShort(this, "文件已加入上传队列")
        finish()
    }

    // ==========================================
    // 文档扫描逻辑
    // ==========================================
    private fun loadLocalDocs() {
        docDataLoaded = false
        // The generation is captured before the thread starts: if folder A is listed and then
        // folder B, A's late result carries an old number and is dropped.
        val generation = ++docLoadGeneration
        Thread {
            // Resolving happens on the worker thread; currentDocDirectory is replaced only on the
            // UI thread, once this result is known to be the newest.
            val targetDirectory = resolveDocDirectory()
            val loadedDocs = buildDocEntries(targetDirectory)
            runOnUiThread {
                if (generation != docLoadGeneration) return@runOnUiThread
                currentDocDirectory = targetDirectory
                docDataLoaded = true
                allDocs.clear()
                allDocs.addAll(loadedDocs)
                updateDocSearchHint()
                // Applies the current search text to the fresh listing, so a query typed earlier
                // still narrows the new folder.
                filterDocs(etSearch.text?.toString().orEmpty())
                if (currentMode == 1) {
                    docAdapter.updateData(filteredDocs)
                    updateBottomButton()
                }
            }
        }.start()
    }

    private fun filterDocs(query: String) {
        filteredDocs.clear()
        if (query.isEmpty()) {
            filteredDocs.addAll(allDocs)
        } else {
            filteredDocs.addAll(
                allDocs.filter {
                    // Matching also checks the full path, case-insensitively, so a query that
                    // appears in the current folder's path matches every entry listed in it.
                    it.name.contains(query, true) || it.path.contains(query, true)
                }
            )
        }
        docAdapter.updateData(filteredDocs)
    }

    private fun switchToAppMode() {
        recyclerView.layoutManager = GridLayoutManager(this, 4)
        recyclerView.adapter = appAdapter
        // The grid modes show no dividers; document mode adds one only when none exist, so
        // switching tabs back and forth never stacks dividers.
        while (recyclerView.itemDecorationCount > 0) {
            recyclerView.removeItemDecorationAt(0)
        }
        etSearch.hint = "搜索应用"
        appAdapter.updateData(filteredApps)
        updateBottomButton()
    }

    private fun switchToDocMode() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = docAdapter
        if (recyclerView.itemDecorationCount == 0) {
            recyclerView.addItemDecoration(DividerItemDecoration(this, LinearLayoutManager.VERTICAL))
        }
        // In document mode the search hint shows the current folder path.
        updateDocSearchHint()
        // When access is missing the list is emptied so no stale folder stays visible;
        // selectedDocFiles is left as it is.
        if (ensureDocumentAccess()) {
            if (!docDataLoaded) {
                loadLocalDocs()
            } else {
                filterDocs(etSearch.text?.toString().orEmpty())
            }
        } else {
            filteredDocs.clear()
            docAdapter.updateData(filteredDocs)
        }
        updateBottomButton()
    }

    private fun uploadSelectedImages() {
        val selected = imageAdapter.getSelectedImages()
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        val userId = prefs.getInt("user_id", 0)
        if (userId == 0) return
        for (img in selected) {
            val file = File(img.path)
            if (file.exists()) UploadTaskManager.startImageUpload(this, userId, Uri.fromFile(file), img.name)
        }
        CustomToast.showShort(this, "图片已加入上传队列")
        finish()
    }

    private fun loadLocalImages() {
        allImages.clear()
        Thread {
            val loadedImages = mutableListOf<LocalFileInfo>()
            val proj = arrayOf(
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DATE_MODIFIED
            )
            // Images come newest first; a null cursor leaves the list empty.
            contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, null, null,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC"
            )?.use { cursor ->
                val pathCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                val nameCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
                val sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)
                val dateCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED)
                while (cursor.moveToNext()) {
                    val path = cursor.getString(pathCol)
                    // A missing display name falls back to the last segment of the stored path;
                    // the extension is the text after the last dot, or empty when there is no dot.
                    val name = cursor.getString(nameCol) ?: File(path).name
                    val size = cursor.getLong(sizeCol)
                    val date = cursor.getLong(dateCol)
                    loadedImages.add(LocalFileInfo(path, name, size, date, name.substringAfterLast(".", "")))
                }
            }
            // The filter is reset to all images, but the adapter is updated only when the image
            // tab is visible; switchToImageMode pushes the list later otherwise.
            runOnUiThread {
                allImages.clear()
                allImages.addAll(loadedImages)
                filteredImages.clear()
                filteredImages.addAll(allImages)
                if (currentMode == 2) {
                    imageAdapter.updateData(filteredImages)
                    updateBottomButton()
                }
            }
        }.start()
    }

    private fun filterImages(query: String) {
        filteredImages.clear()
        if (query.isEmpty()) filteredImages.addAll(allImages)
        else filteredImages.addAll(allImages.filter { it.name.contains(query, true) })
        imageAdapter.updateData(filteredImages)
    }

    private fun switchToImageMode() {
        recyclerView.layoutManager = GridLayoutManager(this, 4)
        recyclerView.adapter = imageAdapter
        while (recyclerView.itemDecorationCount > 0) {
            recyclerView.removeItemDecorationAt(0)
        }
        etSearch.hint = "搜索图片"
        imageAdapter.updateData(filteredImages)
        updateBottomButton()
    }

    override fun onResume() {
        super.onResume()
        if (waitingForManageAllFilesPermission) {
            // Cleared first so the check happens once per trip to settings, not on every later
            // resume.
            waitingForManageAllFilesPermission = false
            if (hasDocumentAccess()) {
                loadLocalDocs()
            } else if (currentMode == 1) {
                CustomToast.showShort(this, "请先授权文件访问权限，才能浏览文件夹和文件")
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, matching the single permission requested.
        if (requestCode == REQUEST_STORAGE_PERMISSION &&
            grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            loadLocalApps()
            loadLocalImages()
            if (hasDocumentAccess()) {
                loadLocalDocs()
            }
        } else {
            CustomToast.showShort(this, "需要存储权限以读取文件")
        }
    }

    private fun onDocItemClicked(item: LocalFileInfo) {
        if (item.isNavigation) {
            // The back entry moves to the parent of the current folder; a folder with no parent
            // falls back to DOC_ROOT_PATH.
            currentDocDirectory = currentDocDirectory.parentFile ?: File(DOC_ROOT_PATH)
            loadLocalDocs()
            return
        }
        // Any other clicked entry becomes the new folder; if it is not a directory,
        // resolveDocDirectory falls back to the storage root when the listing runs.
        currentDocDirectory = File(item.path)
        loadLocalDocs()
    }

    private fun onDocFileSelectionChanged(item: LocalFileInfo) {
        if (item.isSelected) {
            // The adapter has already set isSelected; the lock is shared with buildDocEntries on
            // the worker thread.
            synchronized(selectedDocFiles) { selectedDocFiles[item.path] = item }
        } else {
            synchronized(selectedDocFiles) { selectedDocFiles.remove(item.path) }
        }
        updateBottomButton()
    }

    private fun updateDocSearchHint() {
        val currentPath = currentDocDirectory.absolutePath
        // A blank path shows a generic hint in its place.
        etSearch.hint = if (currentPath.isBlank()) "路径" else currentPath
    }

    private fun resolveDocDirectory(): File {
        // Fallback chain: the platform's external storage directory if it exists, else
        // DOC_ROOT_PATH.
        val externalRoot = Environment.getExternalStorageDirectory()
            ?.takeIf(File::exists)
            ?: File(DOC_ROOT_PATH)

        return when {
            currentDocDirectory.exists() && currentDocDirectory.isDirectory -> currentDocDirectory
            else -> externalRoot
        }
    }

    private fun buildDocEntries(directory: File): List<LocalFileInfo> {
        val entries = mutableListOf<LocalFileInfo>()
        // A folder that cannot be listed yields no children, so it shows only the back entry, or
        // nothing at the root.
        val children = directory.listFiles().orEmpty()
        // Names are ordered with a Chinese-locale collator rather than by raw character codes.
        val collator = Collator.getInstance(Locale.CHINA)

        // Hidden (dot-prefixed) and unreadable entries are dropped; folders are listed before
        // files, each group sorted separately.
        val directories = children.filter {
            it.isDirectory && it.canRead() && !it.name.startsWith(".")
        }.sortedWith(Comparator { o1, o2 -> collator.compare(o1.name, o2.name) })

        val files = children.filter {
            it.isFile && it.canRead() && !it.name.startsWith(".")
        }.sortedWith(Comparator { o1, o2 -> collator.compare(o1.name, o2.name) })

        // The back entry is omitted only when the absolute path string equals DOC_ROOT_PATH
        // exactly.
        if (directory.absolutePath != DOC_ROOT_PATH) {
            entries.add(
                LocalFileInfo(
                    path = directory.parentFile?.absolutePath ?: DOC_ROOT_PATH,
                    name = "返回上一级",
                    size = 0L,
                    lastModified = 0L,
                    extension = "",
                    isDirectory = true,
                    isNavigation = true
                )
            )
        }

        directories.forEach { subDirectory ->
            entries.add(
                LocalFileInfo(
                    path = subDirectory.absolutePath,
                    name = subDirectory.name,
                    size = 0L,
                    lastModified = subDirectory.lastModified(),
                    extension = "",
                    isDirectory = true
                )
            )
        }

        files.forEach { file ->
            entries.add(
                LocalFileInfo(
                    path = file.absolutePath,
                    name = file.name,
                    size = file.length(),
                    lastModified = file.lastModified(),
                    extension = file.extension.lowercase(),
                    isSelected = synchronized(selectedDocFiles) { selectedDocFiles.containsKey(file.absolutePath) }
                )
            )
        }

        return entries
    }

    /**
     * On API 30+ this opens the app's all-files settings page, or the general list page if that
     * cannot be started, and returns false; onResume then reloads. Below API 30 it only reports
     * the current read grant without asking.
     */
    private fun ensureDocumentAccess(): Boolean {
        if (hasDocumentAccess()) return true

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            waitingForManageAllFilesPermission = true
            CustomToast.showShort(this, "请先授权文件访问权限，才能浏览文件夹和文件")
            val intent = Intent(
                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:$packageName")
            )
            try {
                startActivity(intent)
            } catch (_: Exception) {
                startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
            }
            return false
        }

        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED
    }

    private fun hasDocumentAccess(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Decided by the lower-cased text after the last dot: "photo.JPG" is IMAGE, "setup.apk" is
     * APK, and "notes" with no dot is DOC.
     */
    private fun resolveUploadType(fileName: String): UploadType {
        return when (fileName.substringAfterLast('.', "").lowercase()) {
            "apk" -> UploadType.APK
            "jpg", "jpeg", "png", "webp", "gif", "bmp", "heic" -> UploadType.IMAGE
            else -> UploadType.DOC
        }
    }

    companion object {
        private const val TAG = "FileUploadActivity"
        /**
         * Request code matched in onRequestPermissionsResult.
         */
        private const val REQUEST_STORAGE_PERMISSION = 100
        /**
         * Root of document browsing; buildDocEntries adds no back entry at this path.
         */
        private const val DOC_ROOT_PATH = "/storage/emulated/0"
    }
}
