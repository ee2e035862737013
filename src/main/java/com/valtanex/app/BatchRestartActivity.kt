/*
 * Loads the user's devices and groups, lets the user tick devices across tabs, and sends one batch
 * reboot command for the ticked ones. onCreate builds an adapter that holds the activity's own
 * currentGroupDevices list and selectedDevices set, then fetches all phones. handleDeviceData
 * fills the group and device lists, rebuilds the tabs and shows the "all" tab. Each tab switch
 * either copies the cached full list or fetches that group's devices. The confirm button opens a
 * dialog whose confirm action posts the selected phone ids and closes the screen on success.
 */
package com.valtanex.app

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.BatchOperationRequest
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.network.model.DeviceListResponse
import com.valtanex.app.network.model.GroupInfo
import com.valtanex.app.utils.CustomToast
import com.google.android.material.tabs.TabLayout
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds the lists that the adapter reads and writes, so they must be changed in place rather than
 * reassigned.
 */
class BatchRestartActivity : AppCompatActivity() {

    private lateinit var tabLayout: TabLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var btnConfirm: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var tvSelectedCount: TextView

    // 数据列表
    private val allDeviceList = mutableListOf<DeviceInfo>()
    /**
     * Tab position i for i >= 1 maps to groupList[i - 1]; position 0 is the "all" tab.
     */
    private val groupList = mutableListOf<GroupInfo>()
    /**
     * The adapter holds this same list instance, so it is refilled with clear/addAll followed by a
     * notify call; assigning a new list would leave the adapter showing the old one.
     */
    private val currentGroupDevices = mutableListOf<DeviceInfo>()
    /**
     * Never cleared, so ticks survive tab switches; contains/remove depend on how DeviceInfo
     * defines equality.
     */
    private val selectedDevices = mutableSetOf<DeviceInfo>()

    private lateinit var adapter: BatchRestartAdapter
    /**
     * Bumped on every tab switch; group-device callbacks compare it with the value they captured
     * and drop stale replies. Example: open group tab A (seq 1), then tab B (seq 2); A's late
     * reply carries 1, which is not 2, so it is ignored.
     */
    private var groupRequestSeq = 0

    companion object {
        private const val TAG = "BatchRestartActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 强制竖屏
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        setContentView(R.layout.activity_batch_restart)

        // initViews must run first because setupListeners and the network callbacks use the
        // lateinit views and adapter it assigns.
        initViews()
        setupListeners()
        loadDeviceData()
    }

    /**
     * 初始化视图
     */
    private fun initViews() {
        // 返回按钮
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        // 标签页
        tabLayout = findViewById(R.id.tab_layout)

        // RecyclerView
        recyclerView = findViewById(R.id.recycler_view)

        // 按钮
        btnConfirm = findViewById(R.id.btn_confirm)

        // 加载指示器
        progressBar = findViewById(R.id.progress_bar)

        // 选中设备数量
        tvSelectedCount = findViewById(R.id.tv_selected_count)

        recyclerView.layoutManager = LinearLayoutManager(this)

        // 初始化适配器
        adapter = BatchRestartAdapter(currentGroupDevices, selectedDevices) {
            // Runs after every toggle so the count label and button state follow the shared set.
            updateSelectedCount()
        }
        recyclerView.adapter = adapter

        // Starts as "0/0" with the confirm button disabled.
        updateSelectedCount()
    }

    /**
     * 设置监听器
     */
    private fun setupListeners() {
        // 标签页切换
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.let { filterDevicesByGroup(it.position) }
            }
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })

        // 确认按钮
        btnConfirm.setOnClickListener {
            // The button is disabled while nothing is ticked, so this check only guards a click
            // that gets past that state.
            if (selectedDevices.isEmpty()) {
                CustomToast.showShort(this, "请选择要重启的设备")
                return@setOnClickListener
            }
            showRestartConfirmDialog()
        }
    }

    /**
     * 加载设备数据
     */
    private fun loadDeviceData() {
        showLoading()
        val userId = getUserId()
        // getUserId yields 0 when no id is stored, and the request is still sent with that value.
        RetrofitManager.apiService.getAllPhones(userId)
            .enqueue(object : Callback<BaseResponse<DeviceListResponse>> {
                override fun onResponse(
                    call: Call<BaseResponse<DeviceListResponse>>,
                    response: Response<BaseResponse<DeviceListResponse>>
                ) {
                    // The spinner is hidden on every outcome before the result is examined.
                    hideLoading()
                    if (response.isSuccessful) {
                        val body = response.body()
                        // Success needs both an HTTP 2xx status and a body code of 200; a 2xx with
                        // another code shows the server's msg or a default text.
                        if (body != null && body.code == 200) {
                            handleDeviceData(body.data)
                        } else {
                            CustomToast.showShort(this@BatchRestartActivity, body?.msg ?: "获取设备列表失败")
                        }
                    } else {
                        CustomToast.showShort(this@BatchRestartActivity, "网络请求失败: ${response.code()}")
                    }
                }

                override fun onFailure(call: Call<BaseResponse<DeviceListResponse>>, t: Throwable) {
                    hideLoading()
                    Log.e(TAG, "获取设备列表失败", t)
                    CustomToast.showShort(this@BatchRestartActivity, "网络连接失败")
                }
            })
    }

    /**
     * 处理设备数据
     */
    private fun handleDeviceData(data: DeviceListResponse) {
        // Replacing rather than appending keeps tabs and devices from doubling if data is loaded
        // again.
        groupList.clear()
        // A null group list leaves only the "all" tab.
        groupList.addAll(data.group ?: emptyList())

        allDeviceList.clear()
        data.nonExpiredIDsData?.let { allDeviceList.addAll(it) }

        setupTabs()
        // Shows the "all" devices as soon as the tabs are rebuilt.
        filterDevicesByGroup(0)
    }

    /**
     * 设置标签页
     */
    private fun setupTabs() {
        // Clears the old tabs so tab positions line up with the new groupList.
        tabLayout.removeAllTabs()
        tabLayout.addTab(tabLayout.newTab().setText("全部"))
        // Tabs are added in groupList order, which the position - 1 lookup relies on.
        groupList.forEach { tabLayout.addTab(tabLayout.newTab().setText(it.group_name)) }
    }

    /**
     * 按分组过滤设备
     */
    private fun filterDevicesByGroup(tabPosition: Int) {
        // The list is emptied and the sequence bumped before branching, so any group request still
        // in flight is invalidated even when switching to "all".
        currentGroupDevices.clear()
        groupRequestSeq++
        if (tabPosition == 0) {
            // 全部标签
            currentGroupDevices.addAll(allDeviceList)
            adapter.notifyDataSetChanged()
            updateSelectedCount()
            // Hides a spinner left by a group request whose reply will now be discarded.
            hideLoading()
        } else {
            // 特定分组
            val groupId = groupList[tabPosition - 1].id
            // Shows an empty list (count/0) while the group's devices load.
            adapter.notifyDataSetChanged()
            updateSelectedCount()
            loadGroupDevices(groupId)
        }
    }

    /**
     * 加载分组设备
     */
    private fun loadGroupDevices(groupId: Int) {
        showLoading()
        // Captures the sequence value this request belongs to.
        val requestSeq = groupRequestSeq
        RetrofitManager.apiService.getGroupDevices(groupId, 100, "desc", getUserId())
            .enqueue(object : Callback<BaseResponse<List<DeviceInfo>>> {
                override fun onResponse(
                    call: Call<BaseResponse<List<DeviceInfo>>>,
                    response: Response<BaseResponse<List<DeviceInfo>>>
                ) {
                    // The stale check comes before hideLoading so a newer request keeps its
                    // spinner visible.
                    if (requestSeq != groupRequestSeq) return
                    hideLoading()
                    if (response.isSuccessful) {
                        val body = response.body()
                        if (body != null && body.code == 200) {
                            currentGroupDevices.clear()
                            // A null data field shows the group as empty.
                            val devices = body.data ?: emptyList()
                            currentGroupDevices.addAll(devices)
                            adapter.notifyDataSetChanged()
                            updateSelectedCount()
                        } else {
                            CustomToast.showShort(this@BatchRestartActivity, body?.msg ?: "获取分组设备失败")
                        }
                    } else {
                        CustomToast.showShort(this@BatchRestartActivity, "网络请求失败: ${response.code()}")
                    }
                }

                override fun onFailure(call: Call<BaseResponse<List<DeviceInfo>>>, t: Throwable) {
                    if (requestSeq != groupRequestSeq) return
                    hideLoading()
                    Log.e(TAG, "获取分组设备失败", t)
                    CustomToast.showShort(this@BatchRestartActivity, "网络连接失败")
                }
            })
    }

    /**
     * 更新选中设备数量显示
     */
    private fun updateSelectedCount() {
        // count includes ticks made on other tabs, so with 2 ticked elsewhere and 3 rows shown the
        // label reads "2/3".
        val count = selectedDevices.size
        val total = currentGroupDevices.size
        tvSelectedCount.text = "已选中 $count/$total 台设备"
        // The button is enabled only when at least one device is ticked.
        btnConfirm.isEnabled = count > 0
        btnConfirm.text = if (count > 0) "重启设备($count)" else "重启设备"
    }

    /**
     * 显示重启确认对话框
     */
    private fun showRestartConfirmDialog() {
        showStyledConfirmDialog(
            title = "重启设备",
            message = "重启设备能够完全关闭后台进程，释放内存和CPU占用，恢复手机运行速度\n\n确定要重启选中的 ${selectedDevices.size} 台设备吗？",
            onConfirm = { executeRestart() }
        )
    }

    /**
     * 显示风格统一的确认对话框
     */
    private fun showStyledConfirmDialog(
        title: String,
        message: String,
        onConfirm: () -> Unit
    ) {
        // Inflated without a parent because the dialog supplies its own container through setView.
        val dialogView = layoutInflater.inflate(R.layout.dialog_batch_confirm, null)
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        dialogView.findViewById<TextView>(R.id.tv_dialog_title).text = title
        dialogView.findViewById<TextView>(R.id.tv_dialog_message).text = message

        dialogView.findViewById<View>(R.id.btn_dialog_cancel).setOnClickListener {
            dialog.dismiss()
        }

        dialogView.findViewById<View>(R.id.btn_dialog_confirm).setOnClickListener {
            // The dialog is dismissed before the action runs, so the spinner and toasts appear
            // over the screen and not the dialog.
            dialog.dismiss()
            onConfirm()
        }

        // A transparent window background leaves only the inflated layout's own drawing visible.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
    }

    /**
     * 执行重启操作
     */
    private fun executeRestart() {
        showLoading()
        // Ids come from the whole selection, including devices on tabs not currently shown.
        val phoneIds = selectedDevices.map { it.phone_id }
        val params = emptyList<String>()
        // The reboot command is sent with an empty parameter list.
        val request = BatchOperationRequest(phoneIds, "reboot", params)

        Log.d(TAG, "执行重启操作，设备数量: ${request.phone_id.size}")

        RetrofitManager.apiService.batchDeviceOperation(request)
            .enqueue(object : Callback<BaseResponse<Any>> {
                override fun onResponse(call: Call<BaseResponse<Any>>, response: Response<BaseResponse<Any>>) {
                    hideLoading()
                    if (response.isSuccessful) {
                        val body = response.body()
                        if (body != null && body.code == 200) {
                            // A blank server message falls back to a default text, and the screen
                            // closes only on success; on failure it stays open with the selection
                            // intact so the user can try again.
                            CustomToast.showLong(this@BatchRestartActivity, if (body.msg.isBlank()) "重启操作已下发" else body.msg)
                            finish()
                        } else {
                            CustomToast.showShort(this@BatchRestartActivity, body?.msg ?: "重启设备失败")
                        }
                    } else {
                        CustomToast.showShort(this@BatchRestartActivity, "网络请求失败: ${response.code()}")
                    }
                }

                override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                    hideLoading()
                    Log.e(TAG, "重启设备失败", t)
                    CustomToast.showShort(this@BatchRestartActivity, "网络连接失败")
                }
            })
    }

    private fun getUserId(): Int {
        // Returns 0 when no user id has been saved.
        return getSharedPreferences("app_prefs", MODE_PRIVATE).getInt("user_id", 0)
    }

    private fun showLoading() {
        progressBar.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        progressBar.visibility = View.GONE
    }

    /**
     * 批量重启设备适配器
     */
    class BatchRestartAdapter(
        private val devices: List<DeviceInfo>,
        private val selectedDevices: MutableSet<DeviceInfo>,
        private val onSelectionChanged: () -> Unit
    ) : RecyclerView.Adapter<BatchRestartAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_batch_restart_device, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // devices is the activity's currentGroupDevices, read live at each bind.
            val device = devices[position]
            holder.tvDeviceName.text = device.nick_name
            // Uses phone_id when device_designation is null.
            holder.tvDeviceInfo.text = "${device.vip_level} | ${device.android_version} | ${device.device_designation ?: device.phone_id}"
            holder.tvStatus.text = if (device.online_status) "在线" else "离线"
            holder.tvStatus.setTextColor(
                if (device.online_status) ContextCompat.getColor(holder.itemView.context, android.R.color.holo_green_dark)
                else ContextCompat.getColor(holder.itemView.context, android.R.color.holo_red_dark)
            )

            // 设置选中状态
            holder.checkBox.isChecked = selectedDevices.contains(device)

            // 点击事件
            holder.itemView.setOnClickListener {
                // Tapping the row and tapping the checkbox both go through the same toggle.
                toggleSelection(device)
            }

            holder.checkBox.setOnClickListener {
                // The checkbox flips itself on click, and the rebind in toggleSelection then sets
                // it from the set again.
                toggleSelection(device)
            }
        }

        override fun getItemCount() = devices.size

        private fun toggleSelection(device: DeviceInfo) {
            // Toggles membership: a device already in the set is removed, otherwise added.
            if (selectedDevices.contains(device)) {
                selectedDevices.remove(device)
            } else {
                selectedDevices.add(device)
            }
            // Rebinds every row so all check boxes match the set, then tells the activity to
            // refresh its count.
            notifyDataSetChanged()
            onSelectionChanged()
        }

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val checkBox: CheckBox = view.findViewById(R.id.checkbox)
            val tvDeviceName: TextView = view.findViewById(R.id.tv_device_name)
            val tvDeviceInfo: TextView = view.findViewById(R.id.tv_device_info)
            val tvStatus: TextView = view.findViewById(R.id.tv_status)
        }
    }
}
