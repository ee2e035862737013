/*
 * Lets the user pick devices to receive an already-uploaded file, then sends the push request.
 * onCreate reads the file id from the launching intent, builds the views and loads the user's
 * devices. That load fills the group list and a deduplicated device list, rebuilds the tabs and
 * shows the "all" tab. Choosing a tab either shows the cached full list or fetches that group's
 * devices, and both paths refill the same currentGroupDevices list that the adapter displays. The
 * confirm button checks the selection and the login, runs the push in an IO coroutine and reports
 * the result on the main thread.
 */
package com.valtanex.app

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valtanex.app.adapter.FilePushSelectAdapter
import com.valtanex.app.network.CloudStoreApi
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.network.model.DeviceListResponse
import com.valtanex.app.network.model.GroupInfo
import com.valtanex.app.utils.CustomToast
import com.valtanex.app.utils.DeviceStatusHelper
import com.google.android.material.tabs.TabLayout

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FilePushSelectActivity : AppCompatActivity() {

    private lateinit var ivBack: ImageView
    private lateinit var tabLayout: TabLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: FilePushSelectAdapter
    private lateinit var tvSelectedCount: TextView
    private lateinit var btnConfirm: Button
    private lateinit var progressBar: ProgressBar

    /**
     * Holds the deduplicated owned and shared devices from the last full load and backs the first
     * ("all") tab.
     */
    private val allDevices = mutableListOf<DeviceInfo>()
    /**
     * This is the list instance handed to the adapter. It is cleared and refilled in place and
     * never reassigned, so notifyDataSetChanged always refers to the same object.
     */
    private val currentGroupDevices = mutableListOf<DeviceInfo>()
    /**
     * Groups in server order. Tab i (i ≥ 1) maps to groupList[i - 1], because tab 0 is the extra
     * "all" tab.
     */
    private val groupList = mutableListOf<GroupInfo>()

    private var fileId: Int = 0
    private var groupRequestSeq = 0
    private val pushScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var fileName: String = ""
    private var filePath: String = ""

    companion object {
        private const val TAG = "FilePushSelectActivity"
        const val EXTRA_FILE_ID = "file_id"
        const val EXTRA_FILE_NAME = "file_name"
        const val EXTRA_FILE_PATH = "file_path"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_batch_restart)

        // getIntExtra defaults to 0, so a missing extra falls into the check below.
        fileId = intent.getIntExtra(EXTRA_FILE_ID, 0)
        fileName = intent.getStringExtra(EXTRA_FILE_NAME) ?: ""
        filePath = intent.getStringExtra(EXTRA_FILE_PATH) ?: ""

        // Finishing before initViews means none of the lateinit views are touched on an invalid
        // launch.
        if (fileId == 0) {
            CustomToast.showShort(this, "文件信息无效")
            finish()
            return
        }

        // The order matters. Views and the adapter must exist before listeners attach and before
        // the loadDevices callback writes to the progress bar, tabs and list.
        initViews()
        setupListeners()
        loadDevices()
    }

    private fun initViews() {
        ivBack = findViewById(R.id.iv_back)
        tabLayout = findViewById(R.id.tab_layout)
        recyclerView = findViewById(R.id.recycler_view)
        tvSelectedCount = findViewById(R.id.tv_selected_count)
        btnConfirm = findViewById(R.id.btn_confirm)
        progressBar = findViewById(R.id.progress_bar)

        btnConfirm.text = "确认推送"

        // The adapter calls this whenever the selection changes, which keeps the counter and the
        // button state current.
        adapter = FilePushSelectAdapter(currentGroupDevices) {
            updateSelectedCount()
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun setupListeners() {
        ivBack.setOnClickListener {
            finish()
        }

        btnConfirm.setOnClickListener {
            pushFileToDevices()
        }

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.let { filterDevicesByGroup(it.position) }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })
    }

    /**
     * Returns 0 when no user id is stored. Only pushFileToDevices treats 0 as not logged in; the
     * load calls send it as it is.
     */
    private fun getUserId(): Int {
        return getSharedPreferences("app_prefs", MODE_PRIVATE).getInt("user_id", 0)
    }

    private fun loadDevices() {
        progressBar.visibility = View.VISIBLE
        val userId = getUserId()

        // Retrofit's enqueue delivers callbacks on the Android main thread, so the callbacks
        // update views directly.
        RetrofitManager.apiService.getAllPhones(userId)
            .enqueue(object : Callback<BaseResponse<DeviceListResponse>> {
                override fun onResponse(
                    call: Call<BaseResponse<DeviceListResponse>>,
                    response: Response<BaseResponse<DeviceListResponse>>
                ) {
                    // The spinner is hidden in every outcome before the result is examined.
                    progressBar.visibility = View.GONE

                    if (response.isSuccessful) {
                        val baseResponse = response.body()
                        // Only code 200 in the body counts as success. A successful HTTP response
                        // with a null body or any other code shows the server's msg, or a fallback
                        // text.
                        if (baseResponse?.code == 200) {
                            handleDeviceData(baseResponse.data)
                            Log.d(TAG, "加载到 ${allDevices.size} 台设备，${groupList.size} 个分组")
                        } else {
                            val errorMsg = baseResponse?.msg ?: "获取设备列表失败"
                            CustomToast.showShort(this@FilePushSelectActivity, errorMsg)
                        }
                    } else {
                        CustomToast.showShort(this@FilePushSelectActivity, "网络请求失败: ${response.code()}")
                    }
                }

                override fun onFailure(call: Call<BaseResponse<DeviceListResponse>>, t: Throwable) {
                    progressBar.visibility = View.GONE
                    Log.e(TAG, "获取设备列表失败", t)
                    CustomToast.showShort(this@FilePushSelectActivity, "网络连接失败")
                }
            })
    }

    private fun handleDeviceData(data: DeviceListResponse) {
        // Both lists are cleared first, so a repeated load replaces the data instead of appending
        // to it.
        groupList.clear()
        groupList.addAll(data.group ?: emptyList())

        allDevices.clear()
        // Keys by phone_id while keeping insertion order. The result lists owned devices first in
        // server order, then any shared devices not already present.
        val uniqueDevices = linkedMapOf<Int, DeviceInfo>()
        data.nonExpiredIDsData?.forEach {
            if (it.phone_id > 0) {
                // Entries with a non-positive phone_id are dropped. For owned ids [5, 5, 0], one
                // entry remains for 5; the later duplicate overwrites the value but keeps the
                // original position.
                uniqueDevices[it.phone_id] = it.copy(isAuthorizedDevice = false)
            }
        }
        // Shared devices only count with permission 2 and never replace owned ones
        data.authorizedIDsData?.forEach {
            // Example: shared entries (5, permission 2), (7, permission 1) and (9, permission 2)
            // with owned {5} add only 9, which is marked authorized.
            if (it.phone_id <= 0 || it.permission != 2) return@forEach
            if (!uniqueDevices.containsKey(it.phone_id)) {
                uniqueDevices[it.phone_id] = it.copy(isAuthorizedDevice = true)
            }
        }
        allDevices.addAll(uniqueDevices.values)

        // Tabs are rebuilt before tab 0 is shown, so tab positions line up with groupList indexes.
        setupTabs()
        filterDevicesByGroup(0)
    }

    private fun setupTabs() {
        tabLayout.removeAllTabs()

        tabLayout.addTab(tabLayout.newTab().setText("全部"))

        groupList.forEach { group ->
            tabLayout.addTab(tabLayout.newTab().setText(group.group_name))
        }
    }

    /**
     * Position 0 is served from the local cache right away. Any other position clears the shared
     * list and refills it only when the group request succeeds.
     */
    private fun filterDevicesByGroup(tabPosition: Int) {
        groupRequestSeq++
        currentGroupDevices.clear()

        if (tabPosition == 0) {
            progressBar.visibility = View.GONE
            currentGroupDevices.addAll(allDevices)
            adapter.notifyDataSetChanged()
            updateSelectedCount()
        } else {
            // With groups [A, B], tab 2 maps to groupList[1], which is B.
            val group = groupList[tabPosition - 1]
            loadGroupDevices(group.id)
        }
    }

    private fun loadGroupDevices(groupId: Int) {
        progressBar.visibility = View.VISIBLE
        val userId = getUserId()
        val requestSeq = groupRequestSeq

        RetrofitManager.apiService.getGroupDevices(groupId, 100, "desc", userId)
            .enqueue(object : Callback<BaseResponse<List<DeviceInfo>>> {
                override fun onResponse(
                    call: Call<BaseResponse<List<DeviceInfo>>>,
                    response: Response<BaseResponse<List<DeviceInfo>>>
                ) {
                    if (requestSeq != groupRequestSeq) return
                    progressBar.visibility = View.GONE

                    if (response.isSuccessful) {
                        val baseResponse = response.body()
                        if (baseResponse?.code == 200) {
                            // Cleared again so the response fully replaces whatever the list holds
                            // when it arrives.
                            currentGroupDevices.clear()
                            // A null data field shows an empty group instead of an error.
                            val devices = baseResponse.data ?: emptyList()
                            currentGroupDevices.addAll(devices)
                            adapter.notifyDataSetChanged()
                            updateSelectedCount()
                        } else {
                            val errorMsg = baseResponse?.msg ?: "获取分组设备失败"
                            CustomToast.showShort(this@FilePushSelectActivity, errorMsg)
                        }
                    } else {
                        CustomToast.showShort(this@FilePushSelectActivity, "网络请求失败: ${response.code()}")
                    }
                }

                override fun onFailure(call: Call<BaseResponse<List<DeviceInfo>>>, t: Throwable) {
                    if (requestSeq != groupRequestSeq) return
                    progressBar.visibility = View.GONE
                    Log.e(TAG, "获取分组设备失败", t)
                    CustomToast.showShort(this@FilePushSelectActivity, "网络连接失败")
                }
            })
    }

    /**
     * Counts the selected devices against the devices in the current tab, so 3 of 10 shows "3/10".
     * Confirm is enabled only when at least one device is selected.
     */
    private fun updateSelectedCount() {
        val selectedDevices = adapter.selectedDevices
        val totalCount = currentGroupDevices.size
        tvSelectedCount.text = "已选中 ${selectedDevices.size}/$totalCount 台设备"
        btnConfirm.isEnabled = selectedDevices.isNotEmpty()
    }

    private fun pushFileToDevices() {
        // The guards run in order: empty selection, any disabled device, then login. The first one
        // that fails shows a toast and stops before any request is sent.
        val selectedDevices = adapter.selectedDevices
        if (selectedDevices.isEmpty()) {
            CustomToast.showShort(this, "请先选择要推送的设备")
            return
        }

        // Status value 4 marks a disabled device
        val disabledDevice = selectedDevices.firstOrNull {
            DeviceStatusHelper.resolveStatusValue(it) == 4
        }
        if (disabledDevice != null) {
            CustomToast.showShort(this, "设备已禁用，无法推送文件")
            return
        }

        val userId = getUserId()
        if (userId == 0) {
            CustomToast.showShort(this, "推送失败：用户未登录")
            return
        }

        // Only the phone ids are sent, in selection order.
        val deviceIds = selectedDevices.map { it.phone_id }

        Log.d(TAG, "========== 文件推送请求 ==========")
        Log.d(TAG, "📁 文件ID: $fileId")
        Log.d(TAG, "📄 文件名: $fileName")
        Log.d(TAG, "👤 用户ID: $userId")
        Log.d(TAG, "📱 设备ID列表: $deviceIds")
        Log.d(TAG, "===================================")

        progressBar.visibility = View.VISIBLE
        // Disabling the button while the request is in flight prevents a second tap. Every outcome
        // below enables it again.
        btnConfirm.isEnabled = false

        // The API call runs off the main thread. All view changes switch back to Dispatchers.Main.
        pushScope.launch {
            try {
                val result = CloudStoreApi.pushFileToDevices(
                    this@FilePushSelectActivity,
                    userId,
                    fileId,
                    deviceIds
                )

                Log.d(TAG, "✅ 推送响应: $result")

                // A missing code reads as -1 and falls to the failure branch. A missing msg
                // becomes the default text.
                val code = result.optInt("code", -1)
                val msg = result.optString("msg", "推送完成")

                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    btnConfirm.isEnabled = true

                    // Both 200 and 207 close the screen; 200 shows a message with the device
                    // count, and 207 shows the server's msg. Any other code keeps the screen open
                    // so the user can try again.
                    when (code) {
                        200 -> {
                            CustomToast.showLong(
                                this@FilePushSelectActivity,
                                "推送成功：${deviceIds.size} 台设备已处理完成"
                            )
                            finish()
                        }
                        207 -> {
                            CustomToast.showLong(this@FilePushSelectActivity, msg)
                            finish()
                        }
                        else -> {
                            CustomToast.showShort(this@FilePushSelectActivity, "推送失败：$msg")
                        }
                    }
                }

            } catch (e: Exception) {
                // Any exception from the push call or from reading its result lands here. The
                // handler restores the spinner and button and shows the exception message.
                Log.e(TAG, "推送文件异常", e)
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    btnConfirm.isEnabled = true
                    CustomToast.showShort(this@FilePushSelectActivity, "推送失败：${e.message}")
                }
            }
        }
    }

    override fun onDestroy() {
        pushScope.cancel()
        super.onDestroy()
    }

    /**
     * Returns everything before the first "/upload" in the path. For example, "abc/upload/x" gives
     * "abc".
     */
    private fun extractBaseUrl(filePath: String): String {
        return try {
            val uploadIndex = filePath.indexOf("/upload")
            // A match at index 0 returns an empty string as well, because nothing comes before it;
            // a path without "/upload" also gives an empty string.
            if (uploadIndex > 0) {
                filePath.substring(0, uploadIndex)
            } else {
                ""
            }
        } catch (e: Exception) {
            Log.e(TAG, "提取基础URL失败: $filePath", e)
            ""
        }
    }
}
