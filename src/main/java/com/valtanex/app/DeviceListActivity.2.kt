/*
 * Shows the user's devices in one RecyclerView that switches between a list adapter and a grid
 * adapter, and lets the user filter, sort, search, batch-select, renew and open devices. Both
 * adapters are built from the same deviceList object, and a device fetch refills that list in
 * place before calling updateUIState. currentPreviewIndex decides which adapter's selection events
 * and select-all take effect. isDeviceRefreshInFlight lets only one device request run at a time,
 * and silent refreshes show no toasts or spinner. initViews must run before setupListeners,
 * because the listeners use the lateinit views it assigns.
 */
package com.valtanex.app

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.valtanex.app.adapter.DeviceGridAdapter
import com.valtanex.app.adapter.DeviceListAdapter
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.network.model.DeviceListResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeviceListActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var btnRefresh: ImageButton
    private lateinit var btnGroupMenu: ImageButton

    // Top Bar and Filter Bar Views
    private lateinit var topBar: LinearLayout
    private lateinit var filterBar: LinearLayout
    private lateinit var ivMainBg: ImageView
    private lateinit var layoutStatusMode: LinearLayout
    private lateinit var layoutGroupMode: LinearLayout
    private lateinit var layoutSortMode: LinearLayout
    private lateinit var layoutPreviewMode: LinearLayout
    private lateinit var tvStatusMode: TextView
    private lateinit var tvGroupMode: TextView
    private lateinit var tvSortMode: TextView
    private lateinit var tvPreviewMode: TextView

    private lateinit var announcementLayout: LinearLayout
    private lateinit var tvAnnouncement: TextView
    private lateinit var btnCloseAnnouncement: ImageView
    private lateinit var announcementScrollView: HorizontalScrollView
    private lateinit var emptyStateView: ScrollView

    // Search
    private lateinit var etSearch: EditText

//  预览模式指示器
    private lateinit var tvPreviewIndicator: TextView

    /**
     * Both adapters get this same deviceList at construction, and fetchCombinedDeviceData only
     * uses clear and addAll on it, never a new assignment, so the object handed to them stays the
     * same.
     */
    internal lateinit var listAdapter: DeviceListAdapter
    internal lateinit var gridAdapter: DeviceGridAdapter
    private var deviceList: MutableList<DeviceInfo> = mutableListOf()

    /**
     * 0 makes the list adapter the active one for selection and select-all; any other value,
     * including the default 2, routes to the grid adapter, which is also the adapter first
     * attached in initViews.
     */
    private var currentPreviewIndex = 2
    /**
     * "CUSTOM" matches no branch in the sort mappings, so the request sends null sort_by and order
     * and the server's own order applies.
     */
    private var currentSortMode = "CUSTOM"

    /**
     * Set true just before a device request is enqueued and cleared at the start of both Retrofit
     * callbacks, so any later fetch is dropped while one is pending.
     */
    internal var isDeviceRefreshInFlight = false

    /**
     * Assigns every lateinit view and builds both adapters, so it has to finish before
     * setupListeners or any fetch touches those fields, or they throw
     * UninitializedPropertyAccessException.
     */
    private fun initViews() {
        layoutStatusMode = findViewById(R.id.layout_status_mode)
        layoutGroupMode = findViewById(R.id.layout_group_mode)
        layoutSortMode = findViewById(R.id.layout_sort_mode)
        layoutPreviewMode = findViewById(R.id.layout_preview_mode)
        tvStatusMode = findViewById(R.id.tv_status_mode)
        tvGroupMode = findViewById(R.id.tv_group_mode)
        tvSortMode = findViewById(R.id.tv_sort_mode)
        tvPreviewMode = findViewById(R.id.tv_preview_mode)
        recyclerView = findViewById(R.id.recycler_view)
        ivMainBg = findViewById(R.id.iv_main_bg)

        topBar = findViewById(R.id.top_bar)
        filterBar = findViewById(R.id.filter_bar)

        btnRefresh = findViewById(R.id.btn_refresh)
        btnGroupMenu = findViewById(R.id.btn_group_menu)
        progressBar = findViewById(R.id.progress_bar)
        announcementLayout = findViewById(R.id.announcement_layout)
        tvAnnouncement = findViewById(R.id.tv_announcement)
        btnCloseAnnouncement = findViewById(R.id.btn_close_announcement)
        announcementScrollView = findViewById(R.id.scroll_view_announcement)
        emptyStateView = findViewById(R.id.empty_state_view)
        etSearch = findViewById(R.id.et_search)
        tvPreviewIndicator = findViewById(R.id.tv_preview_indicator)

        // --- 事件监听 ---
        findViewById<View>(R.id.btn_experience).setOnClickListener {
            handleExperienceClick()
        }

        findViewById<View>(R.id.btn_shopping_cart).setOnClickListener {
            startActivity(Intent(this, PurchaseActivity::class.java))
        }

        // 底部导航 (点击后切换到其他页面)
        findViewById<View>(R.id.nav_discovery).setOnClickListener {
            val intent = Intent(this, DiscoveryActivity::class.java)
            // 以新任务启动并清空原有任务栈
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
            overridePendingTransition(0, 0) // 禁用切换动画
            finish()
        }

        findViewById<View>(R.id.nav_profile).setOnClickListener {
            val intent = Intent(this, ProfileActivity::class.java)
            // 同上
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
            overridePendingTransition(0, 0) // 禁用切换动画
            finish()
        }

        // Each adapter's onSelectionChanged is gated on currentPreviewIndex, so only the adapter
        // matching the current preview mode updates the selection bar; the grid reacts for any
        // index other than 0.
        gridAdapter = DeviceGridAdapter(
            deviceList = deviceList,
            onItemClick = { deviceInfo -> connectToDevice(deviceInfo) },
            onMoreClick = { deviceInfo -> showDeviceDetailDialog(deviceInfo) },
            onGetScreenshot = { deviceInfo, callback -> fetchDeviceScreenshot(deviceInfo, callback) },
            onSelectionChanged = { count ->
                if (currentPreviewIndex != 0) {
                    updateSelectionModeUI(count)
                }
            }
        )

        listAdapter = DeviceListAdapter(
            deviceList = deviceList,
            onItemClick = { deviceInfo -> connectToDevice(deviceInfo) },
            onMoreClick = { deviceInfo -> showDeviceDetailDialog(deviceInfo) },
            onRenewClick = { device ->
                val selectedList = listOf(device)
                val intent = Intent(this, RenewPackageActivity::class.java).apply {
                    // The renew screen gets a one-element list, the matching one-element id array
                    // and the device's vip_id, so a single-row renew looks the same as a batch of
                    // one.
                    putExtra("selectedDevices", ArrayList(selectedList)) // 传递设备列表
                    putExtra("selectedDeviceIds", intArrayOf(device.phone_id)) // 传递ID数组
                    putExtra("vipId", device.vip_id) // 传递VIP ID
                    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                startActivity(intent)
            },
            onSelectionChanged = { count ->
                if (currentPreviewIndex == 0) {
                    updateSelectionModeUI(count)
                }
            }
        )

        findViewById<View>(R.id.btn_selection_cancel).setOnClickListener {
            exitBatchSelectionMode()
        }

        findViewById<View>(R.id.btn_select_all).setOnClickListener {
            // Follows the same index rule as the selection callbacks: 0 selects all in the list
            // adapter, anything else in the grid adapter.
            when (currentPreviewIndex) {
                0 -> listAdapter.selectAll()
                else -> gridAdapter.selectAll()
            }
        }

        recyclerView.adapter = gridAdapter
        // 禁用 change 动画，避免刷新单项时整行"闪一下"
        (recyclerView.itemAnimator as? SimpleItemAnimator)
            ?.supportsChangeAnimations = false
        updateUIState()
    }

    /**
     * Wires the filter bar, refresh, group and announcement buttons, and live search; every view
     * it uses must already be assigned by initViews.
     */
    private fun setupListeners() {
        btnRefresh.setOnClickListener { loadDeviceData() }

        layoutStatusMode.setOnClickListener { showStatusModePopup(it) }
        layoutGroupMode.setOnClickListener { showGroupModePopup(it) }
        layoutSortMode.setOnClickListener { showSortModePopup(it) }
        layoutPreviewMode.setOnClickListener { showPreviewModePopup(it) }

        btnGroupMenu.setOnClickListener {
            // 跳转到分组管理页面
            startActivity(Intent(this, GroupManageActivity::class.java))
        }

        // 关闭公告按钮的点击事件
        btnCloseAnnouncement.setOnClickListener {
            // 停止公告滚动
            stopAnnouncementAutoScroll()
            // 隐藏公告布局
            announcementLayout.visibility = View.GONE
            // 设置标志位，表示用户已关闭
            isAnnouncementClosed = true
        }

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Runs after every edit, including the one that clears the box, so the filter always
            // follows the current text.
            override fun afterTextChanged(s: Editable?) {
                filterDevices(s.toString())
            }
        })
    }

    /**
     * A visible refresh: the loading indicator is shown, the bitrate, announcement and VIP-level
     * loads start, then the device fetch runs with toasts and hideLoading enabled.
     */
    internal fun loadDeviceData() {
        showLoading()
        loadBitrateConfig()
        loadAnnouncement()
        loadVipLevelList() // 在加载设备列表时，同时获取VIP等级
        fetchCombinedDeviceData(showLoadingIndicator = true)
    }

    /**
     * 静默刷新设备列表
     */
    private fun loadDeviceDataSilently() {
        // The same check is repeated inside fetchCombinedDeviceData; here it just logs a separate
        // reason for a skipped silent refresh.
        if (isDeviceRefreshInFlight) {
            Log.d("DeviceListActivity", "跳过静默刷新：上一轮设备列表刷新尚未完成")
            return
        }
        fetchCombinedDeviceData(showLoadingIndicator = false)
    }

    /**
     * showLoadingIndicator controls only the user feedback (toasts and hideLoading); the list
     * update and the service IP, ISP and region updates happen either way.
     */
    private fun fetchCombinedDeviceData(showLoadingIndicator: Boolean) {
        if (isDeviceRefreshInFlight) {
            Log.d("DeviceListActivity", "跳过设备列表刷新：已有请求进行中")
            return
        }

        isDeviceRefreshInFlight = true
        val userId = getUserId_2()

        // 排序参数: sort_by 传列名, order 传 asc
        val apiSortBy = when (currentSortMode) {
            "DESIGNATION" -> "device_designation"
            "REMAINING" -> "over_time"
            "REMARK" -> "nick_name"
            else -> null
        }

        val apiOrder = when (currentSortMode) {
            "DESIGNATION", "REMAINING", "REMARK" -> "asc"
            else -> null
        }

        RetrofitManager.apiService.getAllPhones(userId, apiSortBy, apiOrder).enqueue(object : Callback<DeviceListResponse> {
            override fun onResponse(
                call: Call<DeviceListResponse>,
                response: Response<DeviceListResponse>
            ) {
                // Cleared before any branch, so success, error code, empty body and HTTP error all
                // allow the next refresh.
                isDeviceRefreshInFlight = false

                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null) {
                        if (body.code == 0) {
                            // The list is replaced only when code is 0; on every other outcome the
                            // devices already shown stay as they were.
                            deviceList.clear()
                            // 使用 getCombinedDeviceList() 获取合并后的列表
                            deviceList.addAll(body.getCombinedDeviceList())

                            // 解析 service_ip
                            val serviceIp = body.service_ip
                            // A null or blank value leaves the previous currentServiceIp in place;
                            // the ISP and region checks below follow the same rule.
                            if (!serviceIp.isNullOrBlank()) {
                                currentServiceIp = serviceIp
                            }

                            // 更新 ISP 和 地区 信息
                            val isp = body.user_isp
                            if (!isp.isNullOrBlank()) {
                                currentUserIsp = isp
                            }
                            val region = body.user_region
                            if (!region.isNullOrBlank()) {
                                currentUserRegion = region
                            }

                            updateUIState()
                        } else {
                            // A non-zero code shows the server message, or a default text, only on
                            // a visible refresh; silent refreshes fail without notice.
                            if (showLoadingIndicator) {
                                Toast.makeText(
                                    this@DeviceListActivity,
                                    body.message ?: "刷新失败",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    } else {
                        if (showLoadingIndicator) {
                            Toast.makeText(this@DeviceListActivity, "服务器返回空数据", Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    if (showLoadingIndicator) {
                        Toast.makeText(this@DeviceListActivity, "网络错误: ${response.code()}", Toast.LENGTH_SHORT).show()
                    }
                }
                // hideLoading runs only for the request that showed the indicator, on every
                // onResponse path.
                if (showLoadingIndicator) {
                    hideLoading()
                }
            }

            override fun onFailure(call: Call<DeviceListResponse>, t: Throwable) {
                isDeviceRefreshInFlight = false

                // The failure is always logged, even on silent refreshes, which skip the toast and
                // hideLoading.
                Log.e("DeviceListActivity", "Network Error: ${t.message}", t)
                if (showLoadingIndicator) {
                    Toast.makeText(this@DeviceListActivity, "网络连接失败", Toast.LENGTH_SHORT).show()
                    hideLoading()
                }
            }
        })
    }

    /**
     * 合并用户拥有的设备列表与共享给用户的设备列表
     * 使用设备标识统一去重，避免同一设备既出现在"我的"也出现在"共享给我"时重复展示
     */
    internal fun mergeDeviceData(ownedData: DeviceListResponse, authData: DeviceListResponse?): DeviceListResponse {
        val mergedDevices = mutableListOf<DeviceInfo>()

        appendUniqueDevices(mergedDevices, ownedData.authorizedIDsData ?: emptyList())
        appendUniqueDevices(mergedDevices, authData?.nonExpiredIDsData ?: emptyList())

        return ownedData.copy(
            authorizedIDsData = mergedDevices,
            service_ip = ownedData.service_ip?.takeIf { it.isNotBlank() } ?: authData?.service_ip,
            user_isp = ownedData.user_isp?.takeIf { it.isNotBlank() } ?: authData?.user_isp,
            user_region = ownedData.user_region?.takeIf { it.isNotBlank() } ?: authData?.user_region
        )
    }

    private fun appendUniqueDevices(target: MutableList<DeviceInfo>, source: List<DeviceInfo>) {
        // Keys are taken from target before the loop, so duplicates against earlier calls and
        // duplicates within source are both dropped, the first occurrence wins, and order is kept.
        val existingKeys = target.mapTo(mutableSetOf()) { buildDeviceUniqueKey(it) }
        source.forEach { device ->
            if (existingKeys.add(buildDeviceUniqueKey(device))) {
                target.add(device)
            }
        }
    }

    /**
     * Uses device_designation when it is non-blank, otherwise phone_id and id joined with an
     * underscore, e.g. phone_id 12 and id 5 give "12_5". Two records with the same designation
     * count as one even if their ids differ.
     */
    private fun buildDeviceUniqueKey(device: DeviceInfo): String {
        return device.device_designation?.takeIf { it.isNotBlank() }
            ?: "${device.phone_id}_${device.id}"
    }

    companion object {
        /**
         * Stored on the class, not the instance, so the closed state survives this activity being
         * finished and recreated within the same process.
         */
        private var isAnnouncementClosed = false
    }

}
