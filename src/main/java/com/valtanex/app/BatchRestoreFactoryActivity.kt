/*
 * Lets the user pick devices and send them one batch factory-reset command. At startup one request
 * loads the groups and non-expired devices and builds a tab per group. Picking a tab refills the
 * visible list, either from the cached full list or from a per-group request. The activity and the
 * nested adapter share the visible list and the selection set, and both change them in place. The
 * confirm button checks the selection, asks twice through styled dialogs, then posts the batch
 * request and closes the screen on success.
 */
package com.valtanex.app

import android.content.pm.ActivityInfo
import android.graphics.Color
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
import com.valtanex.app.utils.DeviceStatusHelper
import com.google.android.material.tabs.TabLayout
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 批量恢复出厂页面
 */
class BatchRestoreFactoryActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "BatchRestoreFactoryActivity"
    }

    private lateinit var tabLayout: TabLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var btnConfirm: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var tvSelectedCount: TextView
    private lateinit var tvPageTitle: TextView

    private lateinit var adapter: BatchDeviceAdapter

    /**
     * Group order here matches tab order offset by one, because tab 0 is the fixed "全部" tab.
     */
    private var groupList: MutableList<GroupInfo> = mutableListOf()
    private var allDeviceList: MutableList<DeviceInfo> = mutableListOf()
    /**
     * The adapter holds this same list instance, so it is cleared and refilled rather than
     * reassigned; a new list would not reach the adapter.
     */
    private var currentGroupDevices: MutableList<DeviceInfo> = mutableListOf()
    /**
     * Shared with the adapter and kept across tab switches, so the selection can include devices
     * not in the current list.
     */
    private val selectedDevices = mutableSetOf<DeviceInfo>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_batch_restart)

        window.statusBarColor = Color.WHITE
        // Asks for dark status-bar icons so they stay visible on the white status bar set above.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        initViews()
        setupListeners()
        loadDeviceData()
    }

    private fun initViews() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        tvPageTitle = findViewById(R.id.tv_title)
        tvPageTitle.text = "批量恢复出厂"
        tabLayout = findViewById(R.id.tab_layout)
        recyclerView = findViewById(R.id.recycler_view)
        btnConfirm = findViewById(R.id.btn_confirm)
        progressBar = findViewById(R.id.progress_bar)
        tvSelectedCount = findViewById(R.id.tv_selected_count)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The callback keeps the counter and button in step with every tap in the list.
        adapter = BatchDeviceAdapter(currentGroupDevices, selectedDevices) { updateSelectedCount() }
        recyclerView.adapter = adapter
        // Sets the button to disabled with a 0/0 count before any data arrives.
        updateSelectedCount()
    }

    private fun setupListeners() {
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.let { filterDevicesByGroup(it.position) }
            }
            override fun onTabReselected(tab: TabLayout.Tab?) {}
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
        })

        btnConfirm.setOnClickListener {
            // The button is already disabled when nothing is selected (see updateSelectedCount),
            // so this mainly guards the empty case.
            if (selectedDevices.isEmpty()) {
                com.valtanex.app.utils.CustomToast.showShort(this, "请选择要恢复出厂的设备")
                return@setOnClickListener
            }
            // 状态值 4 表示设备已禁用
            if (selectedDevices.any { DeviceStatusHelper.resolveStatusValue(it) == 4 }) {
                com.valtanex.app.utils.CustomToast.showShort(this, "设备已禁用，无法恢复出厂")
                return@setOnClickListener
            }
            showRestoreConfirmDialog()
        }
    }

    private fun loadDeviceData() {
        showLoading()
        val userId = getUserId()
        // Runs asynchronously; Retrofit on Android delivers these callbacks on the main thread, so
        // the views can be updated directly.
        RetrofitManager.apiService.getAllPhones(userId = userId).enqueue(object : Callback<BaseResponse<DeviceListResponse>> {
            override fun onResponse(call: Call<BaseResponse<DeviceListResponse>>, response: Response<BaseResponse<DeviceListResponse>>) {
                hideLoading()
                if (response.isSuccessful) {
                    val body = response.body()
                    // A null body also fails this check and falls through to the default message.
                    if (body?.code == 200) {
                        handleDeviceData(body.data)
                    } else {
                        com.valtanex.app.utils.CustomToast.showShort(this@BatchRestoreFactoryActivity, body?.msg ?: "获取设备列表失败")
                    }
                } else {
                    com.valtanex.app.utils.CustomToast.showShort(this@BatchRestoreFactoryActivity, "网络请求失败: ${response.code()}")
                }
            }

            override fun onFailure(call: Call<BaseResponse<DeviceListResponse>>, t: Throwable) {
                hideLoading()
                Log.e(TAG, "获取设备列表失败", t)
                com.valtanex.app.utils.CustomToast.showShort(this@BatchRestoreFactoryActivity, "网络连接失败")
            }
        })
    }

    /**
     * Replaces any earlier data in place; a null group list yields only the "全部" tab, and a null
     * nonExpiredIDsData leaves the full list empty.
     */
    private fun handleDeviceData(data: DeviceListResponse) {
        groupList.clear()
        groupList.addAll(data.group ?: emptyList())

        allDeviceList.clear()
        // 使用 nonExpiredIDsData 过滤过期设备
        data.nonExpiredIDsData?.let { allDeviceList.addAll(it) }

        setupTabs()
        // Forces the "全部" list to show right after the tabs are rebuilt.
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
     * Tab 0 uses the cached full list; any other tab maps to groupList[tabPosition - 1], e.g. tab
     * 2 loads the group at index 1.
     */
    private fun filterDevicesByGroup(tabPosition: Int) {
        currentGroupDevices.clear()
        if (tabPosition == 0) {
            currentGroupDevices.addAll(allDeviceList)
            adapter.notifyDataSetChanged()
            updateSelectedCount()
        } else {
            // The list is shown empty while the group request is running, so rows from the
            // previous tab are never shown under the new tab.
            adapter.notifyDataSetChanged()
            updateSelectedCount()
            val group = groupList[tabPosition - 1]
            // Assumes tabs and groupList are in step, which setupTabs keeps by building one tab
            // per group in list order.
            loadGroupDevices(group.id)
        }
    }

    private fun loadGroupDevices(groupId: Int) {
        showLoading()
        val userId = getUserId()
        RetrofitManager.apiService.getGroupDevices(
            groupId = groupId,
            limit = 100,
            sort = "desc",
            userId = userId
        ).enqueue(object : Callback<BaseResponse<List<DeviceInfo>>> {
            override fun onResponse(call: Call<BaseResponse<List<DeviceInfo>>>, response: Response<BaseResponse<List<DeviceInfo>>>) {
                hideLoading()
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body?.code == 200) {
                        val selectedTab = tabLayout.selectedTabPosition
                        // Drops late responses: if the user switched from group A to group B
                        // before A answered, A's devices are not written into B's list.
                        if (selectedTab > 0 && groupList.getOrNull(selectedTab - 1)?.id == groupId) {
                            currentGroupDevices.clear()
                            currentGroupDevices.addAll(body.data ?: emptyList())
                            adapter.notifyDataSetChanged()
                            updateSelectedCount()
                        }
                    } else {
                        com.valtanex.app.utils.CustomToast.showShort(this@BatchRestoreFactoryActivity, body?.msg ?: "获取分组设备失败")
                    }
                } else {
                    com.valtanex.app.utils.CustomToast.showShort(this@BatchRestoreFactoryActivity, "网络请求失败: ${response.code()}")
                }
            }

            override fun onFailure(call: Call<BaseResponse<List<DeviceInfo>>>, t: Throwable) {
                hideLoading()
                Log.e(TAG, "获取分组设备失败", t)
                com.valtanex.app.utils.CustomToast.showShort(this@BatchRestoreFactoryActivity, "网络连接失败")
            }
        })
    }

    /**
     * Example: 3 selected while 10 are listed shows "已选中 3/10 台设备" and the button label "恢复出厂(3)".
     */
    private fun updateSelectedCount() {
        val selectedCount = selectedDevices.size
        val totalCount = currentGroupDevices.size
        tvSelectedCount.text = "已选中 $selectedCount/$totalCount 台设备"
        btnConfirm.isEnabled = selectedCount > 0
        btnConfirm.text = if (selectedCount > 0) "恢复出厂($selectedCount)" else "恢复出厂"
    }

    private fun showRestoreConfirmDialog() {
        // The count is taken once and used in both dialog messages, before either dialog is shown.
        val deviceCount = selectedDevices.size
        showStyledConfirmDialog(
            "批量恢复出厂",
            "确定要将选中的 ${deviceCount} 台设备恢复出厂设置吗？\n\n警告：此操作将清除设备上的所有数据，包括已安装的应用、用户数据等，且无法恢复！"
        ) {
            // The second dialog opens only from the first one's confirm button, so the reset needs
            // two separate confirms.
            showStyledConfirmDialog(
                "最终确认",
                "您即将清除 ${deviceCount} 台设备的所有数据，此操作不可逆！\n\n请再次确认是否继续？"
            ) {
                executeRestoreFactory()
            }
        }
    }

    /**
     * Inflated with no parent because AlertDialog sets the view's layout; cancel only closes the
     * dialog.
     */
    private fun showStyledConfirmDialog(title: String, message: String, onConfirm: () -> Unit) {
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
            // The dialog closes before the callback runs, so a dialog opened by the callback does
            // not appear on top of this one.
            dialog.dismiss()
            onConfirm()
        }

        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
    }

    private fun executeRestoreFactory() {
        // Checks the status again just before sending, using the current DeviceInfo objects in the
        // selection set.
        if (selectedDevices.any { DeviceStatusHelper.resolveStatusValue(it) == 4 }) {
            com.valtanex.app.utils.CustomToast.showShort(this, "设备已禁用，无法恢复出厂")
            return
        }

        showLoading()
        // Sends every selected device's phone_id in one request with no extra content; devices
        // from several tabs can be included.
        val request = BatchOperationRequest(
            phone_id = selectedDevices.map { it.phone_id },
            operation = "factory_reset",
            content = emptyList()
        )
        Log.d(TAG, "执行批量恢复出厂操作，设备数量: ${request.phone_id.size}")
        RetrofitManager.apiService.batchDeviceOperation(request)
            .enqueue(object : Callback<BaseResponse<Any>> {
                override fun onResponse(call: Call<BaseResponse<Any>>, response: Response<BaseResponse<Any>>) {
                    hideLoading()
                    if (response.isSuccessful) {
                        val body = response.body()
                        if (body?.code == 200) {
                            // A blank server message is replaced by the local default; on success
                            // the screen closes.
                            val message = body.msg.ifBlank { "恢复出厂操作已下发" }
                            com.valtanex.app.utils.CustomToast.showLong(this@BatchRestoreFactoryActivity, message)
                            finish()
                        } else {
                            // A null body or a non-200 code leaves the screen open and the
                            // selection unchanged, so the user can try again.
                            com.valtanex.app.utils.CustomToast.showShort(this@BatchRestoreFactoryActivity, body?.msg ?: "批量恢复出厂失败")
                        }
                    } else {
                        com.valtanex.app.utils.CustomToast.showShort(this@BatchRestoreFactoryActivity, "网络请求失败: ${response.code()}")
                    }
                }

                override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                    hideLoading()
                    Log.e(TAG, "批量恢复出厂失败", t)
                    com.valtanex.app.utils.CustomToast.showShort(this@BatchRestoreFactoryActivity, "网络连接失败")
                }
            })
    }

    /**
     * Falls back to 0 when no user_id has been stored; that value is still sent in the requests.
     */
    private fun getUserId(): Int {
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        return prefs.getInt("user_id", 0)
    }

    private fun showLoading() { progressBar.visibility = View.VISIBLE }
    private fun hideLoading() { progressBar.visibility = View.GONE }

    /**
     * Holds references to the activity's list and set, not copies, so changes on either side show
     * up on the next notify.
     */
    class BatchDeviceAdapter(
        private val devices: List<DeviceInfo>,
        private val selectedDevices: MutableSet<DeviceInfo>,
        private val onSelectionChanged: () -> Unit
    ) : RecyclerView.Adapter<BatchDeviceAdapter.ViewHolder>() {

        /**
         * Looks up the row views once per holder so rebinding does not search the view tree again.
         */
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val checkBox: CheckBox = view.findViewById(R.id.checkbox)
            val tvDeviceName: TextView = view.findViewById(R.id.tv_device_name)
            val tvDeviceInfo: TextView = view.findViewById(R.id.tv_device_info)
            val tvStatus: TextView = view.findViewById(R.id.tv_status)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_batch_restart_device, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val device = devices[position]
            // The status is resolved again on every bind, so each redraw reflects the DeviceInfo
            // as it stands.
            val statusValue = DeviceStatusHelper.resolveStatusValue(device)
            val isDisabled = statusValue == 4

            holder.tvDeviceName.text = device.nick_name
            // The device designation is shown when present; otherwise the phone_id is shown
            // instead.
            holder.tvDeviceInfo.text = "${device.vip_level} | ${device.android_version} | ${device.device_designation ?: device.phone_id}"
            // Disabled takes priority over online, which takes priority over offline, for both the
            // label and its color.
            holder.tvStatus.text = when {
                isDisabled -> "禁用"
                device.online_status -> "在线"
                else -> "离线"
            }
            holder.tvStatus.setTextColor(when {
                isDisabled -> ContextCompat.getColor(holder.itemView.context, android.R.color.darker_gray)
                device.online_status -> ContextCompat.getColor(holder.itemView.context, android.R.color.holo_green_dark)
                else -> ContextCompat.getColor(holder.itemView.context, android.R.color.holo_red_dark)
            })
            holder.checkBox.isEnabled = !isDisabled
            // A disabled row always shows unchecked, even if the device is in the selection set.
            holder.checkBox.isChecked = !isDisabled && selectedDevices.contains(device)
            // Dims disabled rows to 48% opacity as the visual cue for the toast below.
            holder.itemView.alpha = if (isDisabled) 0.48f else 1f

            holder.itemView.setOnClickListener {
                if (isDisabled) {
                    com.valtanex.app.utils.CustomToast.showShort(holder.itemView.context, "设备已禁用，无法恢复出厂")
                } else {
                    toggleSelection(device)
                }
            }
            // The CheckBox flips its own state on click; toggleSelection then rebinds every row,
            // so the shown state comes from the set.
            holder.checkBox.setOnClickListener {
                if (!isDisabled) {
                    toggleSelection(device)
                }
            }
        }

        override fun getItemCount(): Int = devices.size

        /**
         * Adds or removes the device from the shared set, redraws all rows, then lets the activity
         * refresh its counter and button.
         */
        private fun toggleSelection(device: DeviceInfo) {
            if (selectedDevices.contains(device)) {
                selectedDevices.remove(device)
            } else {
                selectedDevices.add(device)
            }
            notifyDataSetChanged()
            onSelectionChanged()
        }
    }
}
