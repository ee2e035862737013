/*
 * Lets the user pick a VIP tier, a system version and a package, then choose devices and open
 * RenewBottomSheetDialog with those choices. On start it reads pre-selected devices and a VIP id
 * from the intent, then fires two independent requests: the device list and the package catalogue.
 * Because either request may finish first, both callbacks end in applyFilters. applyFilters trims
 * the shared selection set to devices whose vip_id matches the current version's config id, and
 * rebuilds the visible list. The adapter reads displayDevices and selectedRenewDevices by
 * reference, so those collections are changed in place and followed by a notify call.
 */
package com.valtanex.app

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.network.model.DeviceListResponse
import com.valtanex.app.network.model.GroupInfo
import com.valtanex.app.network.model.PackageItem
import com.valtanex.app.network.model.PurchaseDisplayTab
import com.valtanex.app.network.model.PurchaseDisplayVersion
import com.valtanex.app.network.model.PurchasePackageLevel
import com.valtanex.app.network.model.PurchasePackageResponse
import com.valtanex.app.network.model.PurchasePackageUiMapper
import com.valtanex.app.network.model.PurchasePhonePackage
import com.valtanex.app.network.model.SystemPackage
import com.valtanex.app.utils.CustomToast
import com.valtanex.app.utils.DeviceAvatarHelper
import com.google.android.material.bottomsheet.BottomSheetDialog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RenewPackageActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "RenewPackageActivity"
        /**
         * Passed as the only argument to getPurchasePackageDisplayAll in loadVipLevels.
         */
        private const val PACKAGE_SIDE_ANDROID = 4
    }

    private lateinit var vipLevelContainer: LinearLayout
    private lateinit var systemVersionContainer: LinearLayout
    private lateinit var packageContainer: LinearLayout
    private lateinit var btnConfirm: Button
    private lateinit var tvConfigSystem: TextView
    private lateinit var tvConfigMemory: TextView
    private lateinit var tvConfigStorage: TextView
    private lateinit var tvConfigCore: TextView

    private lateinit var rvDevices: RecyclerView
    private lateinit var tvDeviceCount: TextView
    private lateinit var ivSelectAllDevices: ImageView
    private lateinit var deviceAdapter: RenewDeviceAdapter

    /**
     * Every non-expired device returned by the server, in the requested sort order;
     * loadGroupDevices later replaces entries with copies carrying a group_id.
     */
    private val allDevices = mutableListOf<DeviceInfo>()
    /**
     * The same list instance the adapter reads, so it is cleared and refilled rather than
     * reassigned.
     */
    private val displayDevices = mutableListOf<DeviceInfo>()
    /**
     * Ids of devices chosen for renewal, shared with the adapter; it can hold ids hidden by the
     * group filter, and those are still renewed.
     */
    private val selectedRenewDevices = mutableSetOf<Int>()
    /**
     * Filled from the intent and re-added to the selection on every device-list load, before
     * incompatible ids are dropped again.
     */
    private val preSelectedDeviceIds = mutableListOf<Int>() // 初始选中的设备ID

    private val groupList = mutableListOf<GroupInfo>()
    /**
     * -1 stands for the "all devices" entry; any other value is a GroupInfo id.
     */
    private var currentGroupId: Int = -1
    /**
     * Only 0 (sort by over_time) and 1 (sort by nick_name) are ever assigned, by the sort sheet's
     * row index.
     */
    private var currentSortMode = 0

    private var selectedCardView: View? = null

    /**
     * Starts as an empty string rather than null, so the first selectVipName call with a real name
     * is not skipped by its equality check.
     */
    private var currentVipName: String? = ""
    private var selectedPackage: PackageItem? = null
    private var selectedSystemPackage: SystemPackage? = null

    /**
     * Used only to collect the Android version strings of the devices passed in the intent.
     */
    private val selectedDevices = mutableListOf<DeviceInfo>()
    /**
     * Matched by substring against each catalogue version in handleSystemPackages to pick the
     * initial version.
     */
    private val androidVersions = mutableSetOf<String>()
    /**
     * VIP id from the intent; 0 means none was passed, and the first tab is chosen instead.
     */
    private var vipId = 0

    private val displayTabs = mutableListOf<PurchaseDisplayTab>()
    /**
     * Raw package data keyed by package id; it is merged into each displayed card by
     * buildPackageItem.
     */
    private val rawPackageMap = mutableMapOf<Int, PurchasePhonePackage>()
    private var rawVipLevels: List<PurchasePackageLevel> = emptyList()
    private var currentVipId = -1
    private var currentVersion: PurchaseDisplayVersion? = null
    private var currentVipTab: PurchaseDisplayTab? = null
    private var currentAndroidVersion = ""

    /**
     * Holds the open group popup so its row click handlers can dismiss it.
     */
    private var _groupPopup: PopupWindow? = null

    /**
     * The order of calls matters. Views must exist before any callback touches them, and
     * getIntentData must run before both requests. The device callback reads preSelectedDeviceIds,
     * and handlePackageResponse reads vipId and androidVersions.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 强制锁定竖屏
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        
        // 1. 开启全屏/沉浸式模式
        val window = window
        // Clearing the translucent flag and asking to draw system bar backgrounds is what lets the
        // transparent statusBarColor below take effect.
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        
        // 2. 布局延伸到状态栏区域
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN // 布局显示在状态栏下方，不预留空间
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE // 保持布局稳定
        )
        
        setContentView(R.layout.activity_renew_package)

        initViews()
        getIntentData()
        setupListeners()
        loadAllDevices() // 加载设备列表并自动选中
        loadVipLevels()
    }

    private fun initViews() {
        vipLevelContainer = findViewById(R.id.vip_level_container)
        systemVersionContainer = findViewById(R.id.system_version_container)
        packageContainer = findViewById(R.id.package_container)
        btnConfirm = findViewById(R.id.btn_confirm)
        tvConfigSystem = findViewById(R.id.tv_config_system)
        tvConfigMemory = findViewById(R.id.tv_config_memory)
        tvConfigStorage = findViewById(R.id.tv_config_storage)
        tvConfigCore = findViewById(R.id.tv_config_core)

        rvDevices = findViewById(R.id.rv_renew_devices)
        tvDeviceCount = findViewById(R.id.tv_device_count)
        ivSelectAllDevices = findViewById(R.id.iv_select_all_devices)
        
        rvDevices.layoutManager = LinearLayoutManager(this)
        // The adapter's callback only refreshes the counters and the select-all icon; the adapter
        // redraws its own row.
        deviceAdapter = RenewDeviceAdapter(displayDevices, selectedRenewDevices) {
            updateDeviceUI()
        }
        rvDevices.adapter = deviceAdapter
    }

    /**
     * Both the device list and the VIP id are optional. Without devices, nothing is pre-selected
     * and no version match is attempted.
     */
    private fun getIntentData() {
        val selectedDeviceIds = intent.getIntArrayExtra("selectedDeviceIds")
        // On API 33 and above the typed overload is used; older releases only have the untyped
        // one.
        val devices = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayListExtra("selectedDevices", DeviceInfo::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableArrayListExtra("selectedDevices")
        }
        vipId = intent.getIntExtra("vipId", 0)

        if (devices != null) {
            selectedDevices.addAll(devices)
            // Ids are kept apart from the DeviceInfo objects because the server's list replaces
            // these objects later.
            preSelectedDeviceIds.addAll(devices.map { it.id })
            for (device in selectedDevices) {
                androidVersions.add(device.android_version)
            }
            Log.d(TAG, "设备安卓版本: $androidVersions, VIP ID: $vipId")
        } else {
            Log.e(TAG, "没有传递设备信息")
        }
    }

    private fun setupListeners() {
        // 返回
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }

        // 确定
        btnConfirm.setOnClickListener { handleRenew() }

        // 分组筛选
        findViewById<View>(R.id.ll_filter_group).setOnClickListener { showGroupModePopup(it) }

        // 排序筛选
        findViewById<View>(R.id.ll_filter_sort).setOnClickListener { showSortModePopup(it) }

        // 全选设备
        findViewById<View>(R.id.ll_select_all_devices).setOnClickListener {
            // Acts only on the rows currently shown. If every visible row is already selected it
            // deselects them, otherwise it selects them all. Selections in other groups are left
            // alone, and an empty list is a no-op.
            val visibleIds = displayDevices.map { it.id }
            val isAllVisibleSelected = visibleIds.isNotEmpty() && visibleIds.all { selectedRenewDevices.contains(it) }
            if (!isAllVisibleSelected) {
                selectedRenewDevices.addAll(visibleIds)
            } else {
                visibleIds.forEach { selectedRenewDevices.remove(it) }
            }
            updateDeviceUI()
            deviceAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Both the package and the system package must be set. displayPackagesForVersion clears them,
     * so a version without packages blocks renewal here.
     */
    private fun handleRenew() {
        if (selectedPackage == null || selectedSystemPackage == null) {
            CustomToast.showShort(this, "请先选择套餐")
            return
        }
        if (selectedRenewDevices.isEmpty()) {
            CustomToast.showShort(this, "请选择续费设备")
            return
        }
        // Passes the whole selection, including devices hidden by the current group filter.
        showRenewBottomSheet(selectedRenewDevices.toList())
    }

    /**
     * The count covers the whole selection, while the select-all icon reflects only visible rows.
     * For example, with 3 selected and a group showing 2 of them, the icon is checked and the
     * count reads 3.
     */
    private fun updateDeviceUI() {
        tvDeviceCount.text = "选择续费设备(${selectedRenewDevices.size})"
        val visibleIds = displayDevices.map { it.id }
        val isAllSelected = visibleIds.isNotEmpty() && visibleIds.all { selectedRenewDevices.contains(it) }
        ivSelectAllDevices.setImageResource(
            if (isAllSelected) R.drawable.liebiao_selected else R.drawable.liebiao_select
        )
        btnConfirm.text = "确定(${selectedRenewDevices.size})"
    }

    /**
     * Returns silently when no user id is stored. On a failed request, a non-200 code or missing
     * data, the current list and selection stay as they were.
     */
    private fun loadAllDevices() {
        val sharedPref = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        val userId = sharedPref.getInt("user_id", 0)
        if (userId == 0) return

        // The else branch is never reached, because only 0 and 1 are assigned to currentSortMode.
        val sortType = when (currentSortMode) {
            0 -> "over_time"
            1 -> "nick_name"
            else -> null
        }

        RetrofitManager.apiService.getAllPhones(userId, sortType, "asc").enqueue(object : Callback<BaseResponse<DeviceListResponse>> {
            override fun onResponse(call: Call<BaseResponse<DeviceListResponse>>, response: Response<BaseResponse<DeviceListResponse>>) {
                if (response.isSuccessful) {
                    val body = response.body()
                    val data = body?.data
                    if (body != null && body.code == 200 && data != null) {
                        allDevices.clear()
                        // A null list from the server is treated as empty, which clears the
                        // display.
                        allDevices.addAll(data.nonExpiredIDsData ?: emptyList())
                        groupList.clear()
                        data.group?.let { groupList.addAll(it) }

                        // 拉取全量列表后补齐设备信息用于头像显示
                        DeviceAvatarHelper.enrichDevices(allDevices) {
                            deviceAdapter.notifyDataSetChanged()
                        }
                        // Pre-selected ids are restored on every load, including reloads after a
                        // sort change. applyFilters then removes the ones not matching the current
                        // version.
                        selectedRenewDevices.addAll(preSelectedDeviceIds)
                        applyFilters()

                        // Needs groupList, which is filled just above, so it must come after it.
                        loadGroupDevices()
                    }
                }
            }
            override fun onFailure(call: Call<BaseResponse<DeviceListResponse>>, t: Throwable) {
                Log.e(TAG, "加载设备列表失败", t)
            }
        })
    }

    /**
     * retainAll runs before the group filter. The selection therefore never keeps a device of
     * another VIP config, but switching groups never drops selected devices. Devices removed here
     * only come back when the list is reloaded.
     */
    private fun applyFilters() {
        val compatibleDevices = resolveCompatibleRenewDevices()
        val compatibleIds = compatibleDevices.map { it.id }.toSet()
        selectedRenewDevices.retainAll(compatibleIds)

        displayDevices.clear()
        // Devices without a matching group_id drop out of any specific group; the group_id is
        // patched in by loadGroupDevices.
        val filtered = compatibleDevices.filter { d -> currentGroupId == -1 || d.group_id == currentGroupId }
        displayDevices.addAll(filtered)
        deviceAdapter.notifyDataSetChanged()
        updateDeviceUI()
    }

    /**
     * The version's config_id wins, then the tab's default_config_id; zero or negative values are
     * skipped. For example, a version config_id of 0 and a tab default of 12 keeps devices with
     * vip_id 12. When neither is positive, or no version is chosen yet, every device counts. The
     * local vipId shadows the field of the same name.
     */
    private fun resolveCompatibleRenewDevices(): List<DeviceInfo> {
        val vipId = currentVersion?.config_id?.takeIf { it > 0 }
            ?: currentVipTab?.default_config_id?.takeIf { it > 0 }
            ?: return allDevices
        return allDevices.filter { it.vip_id == vipId }
    }

    /**
     * Builds the dropdown in code on each tap, so the counts reflect the compatible devices at the
     * moment it opens.
     */
    private fun showGroupModePopup(anchorView: View) {
        val density = resources.displayMetrics.density

        // 容器
        val container = android.widget.FrameLayout(this)

        // 列表
        val list = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            background = android.graphics.drawable.GradientDrawable().apply {
                cornerRadius = 12f * density
                setColor(android.graphics.Color.WHITE)
                // The border is kept at least one pixel wide on low-density screens, where 1dp
                // could round to 0.
                setStroke((1f * density).toInt().coerceAtLeast(1), android.graphics.Color.parseColor("#EBEBEB"))
            }
            val pad = (2 * density).toInt()
            setPadding(0, pad, 0, pad)
        }

        // 数据：全部设备 + 各分组
        data class GroupItem(val id: Int, val name: String, val count: Int)
        val items = mutableListOf<GroupItem>()
        val compatibleDevices = resolveCompatibleRenewDevices()
        // The first row uses -1, which applyFilters reads as no group filter; its count is the
        // total of compatible devices.
        items.add(GroupItem(-1, "全部设备", compatibleDevices.size))
        groupList.forEach { g ->
            val cnt = compatibleDevices.count { it.group_id == g.id }
            items.add(GroupItem(g.id, g.group_name, cnt))
        }

        // 每一行
        items.forEachIndexed { index, item ->
            val row = android.widget.LinearLayout(this).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER
                val hpad = (8 * density).toInt()
                setPadding(hpad, 0, hpad, 0)
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT, (28 * density).toInt()
                )
                isClickable = true
                isFocusable = true
                val outVal = android.util.TypedValue()
                theme.resolveAttribute(android.R.attr.selectableItemBackground, outVal, true)
                background = getDrawable(outVal.resourceId)
            }
            val title = android.widget.TextView(this).apply {
                text = "${item.name}(${item.count})"
                textSize = 14f
                setTextColor(android.graphics.Color.parseColor("#333333"))
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                )
                gravity = android.view.Gravity.CENTER
                maxLines = 1
                ellipsize = android.text.TextUtils.TruncateAt.END
            }
            row.addView(title)
            list.addView(row)

            row.setOnClickListener {
                currentGroupId = item.id
                // The bar shows only the group name, without the count.
                findViewById<TextView>(R.id.ll_filter_group_text)?.text = item.name
                applyFilters()
                _groupPopup?.dismiss()
            }
        }

        val listLp = android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
            android.widget.FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = (7 * density).toInt() }
        container.addView(list, listLp)

        // 小三角（宽16、高8）
        val arrowWidth = 16f * density
        val arrowHeight = 8f * density
        val triView = android.view.View(this).apply {
            background = object : android.graphics.drawable.Drawable() {
                private val paintFill = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                    color = android.graphics.Color.WHITE
                    style = android.graphics.Paint.Style.FILL
                }
                private val paintStroke = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                    color = android.graphics.Color.parseColor("#EBEBEB")
                    style = android.graphics.Paint.Style.STROKE
                    strokeWidth = 1f * density
                }
                private val path = android.graphics.Path()
                // The apex and base corners are inset by half the stroke width, so the edge lines
                // are not clipped at the view bounds.
                override fun draw(canvas: android.graphics.Canvas) {
                    val w = bounds.width().toFloat()
                    val h = bounds.height().toFloat()
                    val sw = paintStroke.strokeWidth / 2f
                    // 三角形：顶点在上，底边在下
                    path.reset()
                    path.moveTo(w / 2f, sw)  // 顶点
                    path.lineTo(sw, h)       // 左下角
                    path.lineTo(w - sw, h)   // 右下角
                    path.close()
                    canvas.drawPath(path, paintFill)
                    // 只绘制两条边线，不绘制底边
                    canvas.drawLine(w / 2f, sw, sw, h, paintStroke)
                    canvas.drawLine(w / 2f, sw, w - sw, h, paintStroke)
                }
                // Alpha and color filters are ignored; the paints keep fixed colors.
                override fun setAlpha(alpha: Int) {}
                override fun setColorFilter(colorFilter: android.graphics.ColorFilter?) {}
                @Suppress("DEPRECATION")
                override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT
            }
        }
        val triLp = android.widget.FrameLayout.LayoutParams(arrowWidth.toInt(), arrowHeight.toInt()).apply {
            // Offsets the arrow 24dp from the popup's left edge.
            leftMargin = (24 * density).toInt()
        }
        container.addView(triView, triLp)

        // 弹窗宽度110dp
        _groupPopup = PopupWindow(container, (110 * density).toInt(), android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, true).apply {
            setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
            elevation = 20f
        }
        // Drops the popup 4dp below the tapped filter bar.
        _groupPopup?.showAsDropDown(anchorView, 0, (4 * density).toInt())
    }

    private fun showSortModePopup(anchorView: View) {
        val dialog = BottomSheetDialog(this, R.style.BottomSheetDialogTheme)
        val density = resources.displayMetrics.density
        val layout = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(android.graphics.Color.WHITE)
                // Only the two top corners are rounded, as the sheet sits against the bottom of
                // the screen.
                cornerRadii = floatArrayOf(
                    24f * density, 24f * density,
                    24f * density, 24f * density,
                    0f, 0f,
                    0f, 0f
                )
            }
            setPadding(0, (12 * density).toInt(), 0, (24 * density).toInt())
        }
        val dragHandle = android.view.View(this).apply {
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(0xFFE0E0E0.toInt())
                cornerRadius = 2f * density
            }
            layoutParams = android.widget.LinearLayout.LayoutParams(
                (40 * density).toInt(), (4 * density).toInt()
            ).apply {
                gravity = android.view.Gravity.CENTER_HORIZONTAL
                bottomMargin = (16 * density).toInt()
            }
        }
        layout.addView(dragHandle)
        // The row index becomes currentSortMode, matching the mapping in loadAllDevices.
        listOf("按剩余时间", "按名称").forEachIndexed { index, name ->
            val tv = android.widget.TextView(this).apply {
                text = name
                textSize = 16f
                setTextColor(0xFF333333.toInt())
                setPadding((32 * density).toInt(), (16 * density).toInt(), (32 * density).toInt(), (16 * density).toInt())
                gravity = android.view.Gravity.CENTER
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                )
                val outValue = android.util.TypedValue()
                theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
                setBackgroundResource(outValue.resourceId)
                isClickable = true
                setOnClickListener {
                    currentSortMode = index
                    // 更新排序栏文本
                    findViewById<TextView>(R.id.ll_filter_sort_text)?.text = name
                    // Sorting is done by the server. The list is refetched, which also restores
                    // the pre-selected devices.
                    loadAllDevices() // 重新从后端拉取并排序
                    dialog.dismiss()
                }
            }
            layout.addView(tv)
        }
        dialog.setContentView(layout)
        dialog.show()
    }

    /**
     * Used by the adapter for each row's remaining-time label.
     */
    private fun calculateRemainingTime(expireDateStr: String): String = 
        com.valtanex.app.utils.TimeDisplayUtils.formatRemainingTime(expireDateStr).text

    /**
     * Failures show a toast and leave the tier, version and package areas empty, so handleRenew
     * keeps blocking.
     */
    private fun loadVipLevels() {
        RetrofitManager.apiService.getPurchasePackageDisplayAll(PACKAGE_SIDE_ANDROID)
            .enqueue(object : Callback<BaseResponse<PurchasePackageResponse>> {
                override fun onResponse(
                    call: Call<BaseResponse<PurchasePackageResponse>>,
                    response: Response<BaseResponse<PurchasePackageResponse>>
                ) {
                    if (response.isSuccessful) {
                        val body = response.body()
                        // Success is decided by PurchasePackageUiMapper.isSuccess, not by
                        // comparing with 200 as the device requests do.
                        if (body != null && PurchasePackageUiMapper.isSuccess(body.code)) {
                            handlePackageResponse(body.data)
                        } else {
                            CustomToast.showShort(this@RenewPackageActivity, body?.msg ?: "获取VIP等级失败")
                        }
                    } else {
                        CustomToast.showShort(this@RenewPackageActivity, "网络请求失败: ${response.code()}")
                    }
                }
                override fun onFailure(call: Call<BaseResponse<PurchasePackageResponse>>, t: Throwable) {
                    Log.e(TAG, "获取VIP等级失败", t)
                    CustomToast.showShort(this@RenewPackageActivity, "网络连接失败")
                }
            })
    }

    /**
     * rawPackageMap is filled before the tabs are built, because buildDisplayTabs takes it as
     * input. On an empty result the method returns before touching displayTabs or the tier views.
     */
    private fun handlePackageResponse(data: PurchasePackageResponse?) {
        rawPackageMap.clear()
        val levels = data?.list ?: emptyList()
        rawPackageMap.putAll(PurchasePackageUiMapper.buildRawPackageMap(levels))
        rawVipLevels = levels

        val tabs = PurchasePackageUiMapper.buildDisplayTabs(data, rawPackageMap)
        if (tabs.isEmpty()) {
            CustomToast.showShort(this, "暂无VIP等级数据")
            return
        }

        displayTabs.clear()
        displayTabs.addAll(tabs)
        vipLevelContainer.removeAllViews()

        var selectedVipName: String? = null
        if (vipId > 0) {
            // The tier from the intent is found by vip_id; if no tab has it, the first tab is
            // used.
            selectedVipName = displayTabs.firstOrNull { it.vip_id == vipId }?.vip_name
        }
        var hasSelected = false

        for ((index, tab) in displayTabs.withIndex()) {
            val itemView = LayoutInflater.from(this).inflate(R.layout.item_vip_level, vipLevelContainer, false)
            itemView.findViewById<TextView>(R.id.tv_vip_name).text = tab.vip_name
            itemView.setOnClickListener { selectVipName(tab.vip_name) }
            vipLevelContainer.addView(itemView)

            if (selectedVipName != null && tab.vip_name == selectedVipName) {
                selectVipName(tab.vip_name)
                hasSelected = true
            } else if (selectedVipName == null && index == 0) {
                selectVipName(tab.vip_name)
                hasSelected = true
            }
        }

        if (!hasSelected && displayTabs.isNotEmpty()) {
            selectVipName(displayTabs.first().vip_name)
        }
    }

    /**
     * Tapping the already selected tier does nothing. Tabs are restyled by comparing each row's
     * text with the name, so two tiers with the same name would both look selected.
     */
    private fun selectVipName(vipName: String?) {
        if (currentVipName == vipName) return

        for (i in 0 until vipLevelContainer.childCount) {
            val itemView = vipLevelContainer.getChildAt(i)
            val tvName = itemView.findViewById<TextView>(R.id.tv_vip_name)
            val ivIndicator = itemView.findViewById<ImageView>(R.id.iv_indicator)
            val isSelected = tvName.text.toString() == vipName
            tvName.setTextColor(if (isSelected) Color.parseColor("#333333") else Color.parseColor("#999999"))
            ivIndicator.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
        }

        currentVipName = vipName
        // Saved for resolveCompatibleRenewDevices, which falls back to the tab's default config
        // id.
        currentVipTab = displayTabs.firstOrNull { it.vip_name == vipName }
        fetchAllPackagesForVipGroup(vipName)
    }

    /**
     * Only looks up the tab by name in displayTabs and makes no request. It does nothing when no
     * tab has that name.
     */
    private fun fetchAllPackagesForVipGroup(vipName: String?) {
        val tab = displayTabs.firstOrNull { it.vip_name == vipName } ?: return
        handleSystemPackages(tab)
    }

    /**
     * Rebuilds the version rows for the tab and picks one. The last version matching a
     * pre-selected device wins; otherwise the tab's default_system is used, then the first
     * version. A tab with no versions selects nothing.
     */
    private fun handleSystemPackages(tab: PurchaseDisplayTab) {
        systemVersionContainer.removeAllViews()

        val matchedIndex = run {
            var index = -1
            for (i in tab.versions.indices) {
                val version = tab.versions[i]
                val versionItemView = LayoutInflater.from(this).inflate(R.layout.item_system_version, systemVersionContainer, false)
                val tvVersion = versionItemView.findViewById<TextView>(R.id.tv_system_version)
                tvVersion.text = PurchasePackageUiMapper.buildVersionLabel(version)

                versionItemView.setOnClickListener { selectSystemVersion(version, tab) }
                systemVersionContainer.addView(versionItemView)

                // The match is by substring. For example, system_version 12 matches a device whose
                // android_version is "Android 12". The version name counts too, unless it is
                // blank.
                if (androidVersions.any { it.contains(version.system_version.toString()) || (version.version_name.isNotBlank() && it.contains(version.version_name)) }) {
                    index = i
                }
            }
            index
        }

        if (matchedIndex != -1) {
            selectSystemVersion(tab.versions[matchedIndex], tab)
        } else if (tab.versions.isNotEmpty()) {
            val def = tab.versions.find { it.system_version == tab.default_system } ?: tab.versions.first()
            selectSystemVersion(def, tab)
        }
    }

    /**
     * currentVersion is set first, because applyFilters below reads it to decide which devices are
     * compatible.
     */
    private fun selectSystemVersion(version: PurchaseDisplayVersion, tab: PurchaseDisplayTab) {
        currentVersion = version
        for (i in 0 until systemVersionContainer.childCount) {
            val itemView = systemVersionContainer.getChildAt(i)
            val tvVersion = itemView.findViewById<TextView>(R.id.tv_system_version)
            val ivIndicator = itemView.findViewById<ImageView>(R.id.iv_indicator)
            // Rows are matched by their label text, the same label handleSystemPackages wrote.
            val isSelected = tvVersion.text.toString() == PurchasePackageUiMapper.buildVersionLabel(version)
            tvVersion.setTextColor(if (isSelected) Color.parseColor("#333333") else Color.parseColor("#999999"))
            ivIndicator.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
        }

        currentVipId = tab.vip_id
        currentAndroidVersion = version.system_version.toString()

        // device_json comes from the raw level with the same vip_name, so its values are the same
        // for every version of the tier.
        val rawLevel = rawVipLevels.firstOrNull { it.vip_name == tab.vip_name }
        val deviceJson = rawLevel?.device_json
        // For each field, a non-blank device_json value comes first, then the mapper's value. For
        // the system text, the mapper's compare value is used, then the version name or a built
        // name. The word for "system" is appended when that name does not already contain it.
        val systemText = deviceJson?.get("system")?.toString()?.takeIf { it.isNotBlank() }
            ?: PurchasePackageUiMapper.readCompareValue(tab, version, "系统").ifBlank {
                val base = if (version.version_name.isNotBlank()) version.version_name else PurchasePackageUiMapper.buildSystemVersionName(version.system_version)
                if (base.contains("系统")) base else "${base}系统"
            }

        val config = PurchasePackageUiMapper.buildDeviceConfig(tab, version)
        val memoryText = deviceJson?.get("memory")?.toString()?.takeIf { it.isNotBlank() }
            ?: PurchasePackageUiMapper.formatConfigWithUnit(config.memory, "G", "8G")
        val storageText = deviceJson?.get("storage")?.toString()?.takeIf { it.isNotBlank() }
            ?: PurchasePackageUiMapper.formatConfigWithUnit(config.storage, "G", "64G")
        val coreText = deviceJson?.get("core")?.toString()?.takeIf { it.isNotBlank() }
            ?: PurchasePackageUiMapper.formatProcessor(config.core)

        tvConfigSystem.text = systemText
        tvConfigMemory.text = memoryText
        tvConfigStorage.text = storageText
        tvConfigCore.text = coreText

        // The device filter is updated before the cards are built. Selecting the default card then
        // calls applyFilters again.
        applyFilters()
        displayPackagesForVersion(tab, version)
    }

    /**
     * The previous package choice is cleared first, so a version with no packages leaves nothing
     * selected. Every card shares the one SystemPackage built from this tab and version.
     */
    private fun displayPackagesForVersion(tab: PurchaseDisplayTab, version: PurchaseDisplayVersion) {
        packageContainer.removeAllViews()
        selectedCardView = null
        selectedPackage = null
        selectedSystemPackage = null

        val systemPackage = PurchasePackageUiMapper.buildSystemPackage(tab, version)
        val packageItems = version.packages.map { packageDisplay ->
            val rawPackage = rawPackageMap[packageDisplay.package_id]
            val item = PurchasePackageUiMapper.buildPackageItem(packageDisplay, rawPackage)
            item to systemPackage
        }

        packageItems.forEachIndexed { _, (packageItem, pkg) ->
            val cardView = LayoutInflater.from(this).inflate(R.layout.item_package_card, packageContainer, false)
            val tvPackageName = cardView.findViewById<TextView>(R.id.tv_package_name)
            val tvPrice = cardView.findViewById<TextView>(R.id.tv_price)
            val tvDailyPrice = cardView.findViewById<TextView>(R.id.tv_daily_price)
            val tvNewUserTag = cardView.findViewById<TextView>(R.id.tv_new_user_tag)
            val tvLimitTag = cardView.findViewById<TextView>(R.id.tv_limit_tag)
            val tvRecommendTag = cardView.findViewById<TextView>(R.id.tv_recommend_tag)

            val unitLabel = PurchasePackageUiMapper.getDurationUnitLabel(packageItem.duration_unit)
            // The duration is kept at 1 or more, so the per-unit price below never divides by
            // zero.
            val durationDays = packageItem.day.coerceAtLeast(1)
            tvPackageName.text = if (packageItem.title.isNotBlank()) {
                packageItem.title
            } else {
                "${durationDays}${unitLabel}"
            }

            // A positive active price wins; otherwise the lowest value in the price map is used,
            // or 0.0 when the map is empty.
            val displayPrice = if (packageItem.price_active > 0) {
                packageItem.price_active
            } else {
                packageItem.price.values.minOrNull() ?: 0.0
            }
            tvPrice.text = "¥${String.format("%.2f", displayPrice)}"

            // For example, a price of 30.00 over 30 units shows as ¥1.00 per unit. The unit comes
            // from duration_unit, so it is not always days.
            val dailyPriceValue = displayPrice / durationDays
            tvDailyPrice.text = "¥${String.format("%.2f", dailyPriceValue)}/${unitLabel}"

            if (packageItem.is_new_user_only) {
                tvNewUserTag.visibility = View.VISIBLE
            } else {
                tvNewUserTag.visibility = View.GONE
            }

            tvLimitTag.visibility = if (packageItem.limit_quantity > 0) View.VISIBLE else View.GONE
            // The text is set even when the tag is hidden.
            tvLimitTag.text = "限${packageItem.limit_quantity}次"
            val lp = tvLimitTag.layoutParams as? LinearLayout.LayoutParams
            if (lp != null) {
                // The 4dp gap is only needed when the new-user tag is also showing to its left.
                lp.marginStart = if (packageItem.is_new_user_only && packageItem.limit_quantity > 0) {
                    (resources.displayMetrics.density * 4).toInt()
                } else {
                    0
                }
                tvLimitTag.layoutParams = lp
            }
            tvRecommendTag.visibility = if (packageItem.is_recommend) View.VISIBLE else View.GONE

            cardView.findViewById<View>(R.id.package_card_container).setOnClickListener {
                // Tapping the card that is already selected is ignored.
                if (selectedCardView != cardView) {
                    selectPackageCard(cardView, packageItem, pkg)
                }
            }

            packageContainer.addView(cardView)
        }

        // The default card is the version's default_package_id, then the first recommended
        // package, then the first card. packageItems and the child views are built one-to-one, in
        // the order of version.packages, so the same index works for all three.
        if (packageItems.isNotEmpty() && packageContainer.childCount > 0) {
            val defaultIndex = version.packages.indexOfFirst { it.package_id == version.default_package_id }
                .takeIf { it >= 0 }
                ?: version.packages.indexOfFirst { it.is_recommend }.takeIf { it >= 0 }
                ?: 0
            val (packageItem, pkg) = packageItems[defaultIndex]
            selectPackageCard(packageContainer.getChildAt(defaultIndex), packageItem, pkg)
        }
    }

    /**
     * Only one card is styled as selected at a time; the previous card is set back to the normal
     * look before the new one is highlighted.
     */
    private fun selectPackageCard(cardView: View, packageItem: PackageItem, systemPackage: SystemPackage) {
        // 移除之前选中的卡片样式
        selectedCardView?.let { lastView ->
            lastView.findViewById<View>(R.id.layout_package_top)?.setBackgroundResource(R.drawable.bg_package_card_normal)
            lastView.findViewById<TextView>(R.id.tv_daily_price)?.setBackgroundResource(R.drawable.bg_package_card_bottom_normal)
            lastView.findViewById<TextView>(R.id.tv_daily_price)?.setTextColor(Color.parseColor("#999999"))
            lastView.findViewById<TextView>(R.id.tv_price)?.setTextColor(Color.parseColor("#16438c"))
        }

        // 设置新选中的卡片样式
        cardView.findViewById<View>(R.id.layout_package_top)?.setBackgroundResource(R.drawable.bg_package_card_selected)
        cardView.findViewById<TextView>(R.id.tv_daily_price)?.setBackgroundResource(R.drawable.bg_package_card_bottom_selected)
        cardView.findViewById<TextView>(R.id.tv_daily_price)?.setTextColor(Color.WHITE)
        cardView.findViewById<TextView>(R.id.tv_price)?.setTextColor(Color.parseColor("#FF6B35"))

        selectedCardView = cardView
        selectedPackage = packageItem
        selectedSystemPackage = systemPackage
        // The device filter depends on the version, not the package, so this call only refreshes
        // the list and counters.
        applyFilters()
    }

    /**
     * handleRenew is the only caller, and it returns early when either selection is null.
     */
    private fun showRenewBottomSheet(deviceIds: List<Int>) {
        val renewSheet = RenewBottomSheetDialog(
            selectedSystemPackage!!,
            selectedPackage!!,
            deviceIds
        )
        renewSheet.show(supportFragmentManager, "RenewBottomSheet")
    }

    /**
     * Sends one request per group and tags matching devices with that group's id. Responses can
     * arrive in any order, and each one re-runs applyFilters. If a device appears in several
     * groups, the last response decides its group_id.
     */
    private fun loadGroupDevices() {
        val sharedPref = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        val userId = sharedPref.getInt("user_id", 0)
        if (userId == 0) return
        // Works on a copy, so a reload that clears groupList while requests are pending does not
        // affect this loop.
        val groups = groupList.toList()
        if (groups.isEmpty()) return

        val sortType = when (currentSortMode) {
            0 -> "over_time"
            1 -> "nick_name"
            else -> null
        }

        for (group in groups) {
            RetrofitManager.apiService.getGroupDevices(group.id, 1000, "asc", userId, sortType).enqueue(object : Callback<BaseResponse<List<DeviceInfo>>> {
                override fun onResponse(call: Call<BaseResponse<List<DeviceInfo>>>, response: Response<BaseResponse<List<DeviceInfo>>>) {
                    val body = response.body()
                    if (response.isSuccessful && body != null && body.code == 200) {
                        val deviceIds = body.data?.map { it.id }?.toSet() ?: emptySet()
                        // Entries are replaced by copies, since the group_id field is changed
                        // through copy rather than set directly.
                        for (i in allDevices.indices) {
                            val device = allDevices[i]
                            if (device.id in deviceIds) {
                                allDevices[i] = device.copy(group_id = group.id)
                            }
                        }
                        applyFilters()
                    }
                }
                override fun onFailure(call: Call<BaseResponse<List<DeviceInfo>>>, t: Throwable) {
                    Log.e(TAG, "加载分组设备失败: groupId=${group.id}", t)
                }
            })
        }
    }

    /**
     * Reads the activity's list and set by reference. The set is changed directly on tap, so the
     * activity sees the change without a callback value.
     */
    inner class RenewDeviceAdapter(
        private val devices: List<DeviceInfo>,
        private val selected: MutableSet<Int>,
        private val onSelectionChanged: () -> Unit
    ) : RecyclerView.Adapter<RenewDeviceAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // 复用 item_uninstall_device.xml
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_uninstall_device, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val device = devices[position]
            holder.tvName.text = device.nick_name
            // Shows device_designation, or phone_identify when that is null.
            holder.tvId.text = "ID: ${device.device_designation ?: device.phone_identify}"
            holder.tvTime.text = "剩余: ${calculateRemainingTime(device.over_time)}"
            DeviceAvatarHelper.bindDeviceAvatar(holder.ivDeviceIcon, device)

            if (selected.contains(device.id)) {
                holder.ivStatus.setImageResource(R.drawable.liebiao_selected)
            } else {
                holder.ivStatus.setImageResource(R.drawable.liebiao_select)
            }

            holder.itemView.setOnClickListener {
                if (selected.contains(device.id)) {
                    selected.remove(device.id)
                } else {
                    selected.add(device.id)
                }
                // Only the tapped row is redrawn; onSelectionChanged then updates the counter and
                // the select-all icon.
                notifyItemChanged(position)
                onSelectionChanged()
            }
        }

        override fun getItemCount() = devices.size

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvName: TextView = view.findViewById(R.id.tv_device_name)
            val tvId: TextView = view.findViewById(R.id.tv_device_id)
            val tvTime: TextView = view.findViewById(R.id.tv_remaining_time)
            val ivDeviceIcon: ImageView = view.findViewById(R.id.iv_device_icon)
            val ivStatus: ImageView = view.findViewById(R.id.iv_select_status)
        }
    }
}
