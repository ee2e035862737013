/*
 * Lets the user pick several non-expired devices that share one VIP name and one configuration,
 * then hands them to RenewPackageActivity for renewal. Loading is chained: loadDevices fetches the
 * device list, its callback calls loadVipLevels, and that callback builds the per-name
 * configuration map before processDeviceData builds the tabs, the configuration buttons and the
 * first filtered list. The tab sets currentVipLevel, a configuration button sets currentVipId, and
 * filterDevices copies the devices matching both into currentDevices, which backs the adapter.
 * selectedDevices holds DeviceInfo.id values and is cleared whenever the tab or configuration
 * changes, so a selection never mixes configurations.
 */
package com.valtanex.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.DeviceConfig
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.network.model.DeviceListResponse
import com.valtanex.app.network.model.PurchasePackageLevel
import com.valtanex.app.network.model.VipLevel
import com.valtanex.app.utils.CustomToast
import com.valtanex.app.utils.TimeDisplayUtils
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Locale

class BatchRenewActivity : AppCompatActivity() {

    companion object {
        const val TAG = "BatchRenewActivity"
        private const val PACKAGE_SIDE_ANDROID = 1
    }

    private lateinit var tabLayout: TabLayout
    private lateinit var androidVersionContainer: LinearLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var checkBoxSelectAll: CheckBox
    private lateinit var tvSelectedCount: TextView
    private lateinit var btnNext: Button

    private lateinit var adapter: DeviceAdapter
    /**
     * Every non-expired device from the server, in server order; processDeviceData writes each
     * device's configText in place.
     */
    private val allDevices = mutableListOf<DeviceInfo>()
    /**
     * The visible subset of allDevices, rebuilt by filterDevices and reordered only by the sort
     * methods; the adapter reads it directly.
     */
    private val currentDevices = mutableListOf<DeviceInfo>()
    /**
     * Holds DeviceInfo.id values, not phone_id, so it can be matched against allDevices when the
     * next screen is opened.
     */
    private val selectedDevices = mutableSetOf<Int>()

    /**
     * One entry per VIP name that at least one device maps to; mutableSetOf keeps insertion order,
     * so the tab order follows the first device seen with each name.
     */
    private val vipLevels = mutableSetOf<String>()
    /**
     * Text of the selected tab; it stays empty until tabs exist, and filterDevices compares each
     * device's mapped name against it.
     */
    private var currentVipLevel = ""
    /**
     * VipLevel id of the highlighted configuration button, compared with each device's vip_id; 0
     * means none has been picked yet.
     */
    private var currentVipId = 0

    /**
     * One entry per purchase package level, with device_json kept as a JSON string so it can be
     * parsed into DeviceConfig later.
     */
    private val vipConfigList = mutableListOf<VipLevel>()
    // 配置名称映射表：vip_name -> [配置列表]
    private val vipConfigsMap = mutableMapOf<String, MutableList<VipConfigInfo>>()
    // 存储设备ID到VIP名称的映射
    private val deviceVipNameMap = mutableMapOf<Int, String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        try {
            // Views are resolved by resource name at runtime; if inflation throws, the activity
            // shows a toast and closes before any view lookup.
            val layoutId = resources.getIdentifier("activity_batch_renew", "layout", packageName)
            setContentView(layoutId) // 动态加载资源布局
        } catch (e: Exception) {
            CustomToast.showShort(this, "无法加载布局: 与服务器连接异常")
            finish()
            return
        }

        // initViews must run first because the listeners and network callbacks use the lateinit
        // views it assigns.
        initViews()
        setupListeners()
        loadDevices()
    }

    private fun initViews() {
        // Every view in this screen is found through getIdentifier by name, so renaming a layout
        // id breaks the lookup at runtime.
        tabLayout = findViewById(resources.getIdentifier("tab_layout", "id", packageName))
        androidVersionContainer = findViewById(resources.getIdentifier("android_version_container", "id", packageName))
        recyclerView = findViewById(resources.getIdentifier("rv_devices", "id", packageName))
        checkBoxSelectAll = findViewById(resources.getIdentifier("cb_select_all", "id", packageName))
        tvSelectedCount = findViewById(resources.getIdentifier("tv_selected_count", "id", packageName))
        btnNext = findViewById(resources.getIdentifier("btn_next", "id", packageName))

        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = DeviceAdapter()
        recyclerView.adapter = adapter

        // Tab切换监听
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Changing level drops the old selection; setting the box to false also fires the
                // select-all listener, which finds nothing to clear.
                selectedDevices.clear()
                checkBoxSelectAll.isChecked = false
                // currentVipLevel must be set before updateDeviceConfigButtons, which may reset
                // currentVipId to the new level's first configuration that filterDevices then
                // uses.
                currentVipLevel = tab.text.toString()
                updateDeviceConfigButtons()
                filterDevices()
            }

            override fun onTabReselected(tab: TabLayout.Tab) {}
            override fun onTabUnselected(tab: TabLayout.Tab) {}
        })

        // 返回按钮
        findViewById<View>(resources.getIdentifier("btn_back", "id", packageName)).setOnClickListener {
            finish()
        }

        // 排序按钮
        findViewById<View>(resources.getIdentifier("btn_sort", "id", packageName)).setOnClickListener {
            showSortOptionsDialog()
        }
    }

    private fun setupListeners() {
        // This listener also runs when code assigns isChecked and the value actually changes. A
        // change to false clears the whole selection, not only the devices in currentDevices,
        // but only while every visible row is still selected.
        checkBoxSelectAll.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Only visible ids are added; the set ignores ids that are already selected.
                currentDevices.forEach { selectedDevices.add(it.id) }
            } else if (currentDevices.isNotEmpty() && currentDevices.all { selectedDevices.contains(it.id) }) {
                selectedDevices.clear()
            }
            // Rebinding every row makes each row checkbox show the new state of selectedDevices.
            adapter.notifyDataSetChanged()
            updateSelectedCount()
        }

        btnNext.setOnClickListener {
            if (selectedDevices.isEmpty()) {
                CustomToast.showShort(this, "请选择至少一个设备")
                return@setOnClickListener
            }

            val intent = Intent(this, RenewPackageActivity::class.java)

            // 转换选中的设备列表
            val selectedDeviceList = allDevices.filter { selectedDevices.contains(it.id) }
                .map { device ->
                    // 从维护的映射表获取VIP名称
                    val vipName = deviceVipNameMap[device.id] ?: device.vip_level
                    // Example: mapped name "SVIP" and configText "4+64G" give "SVIP 4+64G", which
                    // the next screen receives in vip_level; devices without a mapping fall back
                    // to their own vip_level.
                    val configText = "$vipName ${device.configText}"

                    // 只保留续费所需的字段创建新的DeviceInfo
                    DeviceInfo(
                        id = device.id,
                        phone_id = device.phone_id,
                        nick_name = device.nick_name,
                        over_time = device.over_time,
                        android_version = device.android_version,
                        vip_level = configText,
                        vip_id = device.vip_id,
                        configText = device.configText
                    )
                }

            // putParcelableArrayListExtra requires DeviceInfo to be Parcelable.
            intent.putParcelableArrayListExtra("selectedDevices", ArrayList(selectedDeviceList))
            // Since the selection is cleared on every tab or configuration change, all selected
            // devices were picked while this id was current.
            intent.putExtra("vipId", currentVipId)
            // SINGLE_TOP reuses RenewPackageActivity if it is already at the top of the task
            // instead of stacking a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivity(intent)
        }
    }

    private fun loadDevices() {
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        // 0 is the default when no id was stored and is treated as not logged in.
        val userId = prefs.getInt("user_id", 0)

        if (userId == 0) {
            CustomToast.showShort(this, "用户未登录")
            finish()
            return
        }

        // 获取设备列表
        RetrofitManager.apiService.getAllPhones(userId).enqueue(object : Callback<BaseResponse<DeviceListResponse>> {
            override fun onResponse(
                call: Call<BaseResponse<DeviceListResponse>>,
                response: Response<BaseResponse<DeviceListResponse>>
            ) {
                // A successful response with a null body or null data changes nothing and shows no
                // message.
                if (response.isSuccessful) {
                    val data = response.body()?.data
                    if (data != null) {
                        allDevices.clear()
                        // A null device list leaves allDevices empty but still loads the VIP
                        // levels, so the tabs are rebuilt anyway.
                        data.nonExpiredIDsData?.let { allDevices.addAll(it) }

                        // 获取VIP配置信息
                        loadVipLevels()
                    }
                } else {
                    CustomToast.showShort(this@BatchRenewActivity, "获取设备失败: ${response.message()}")
                }
            }

            override fun onFailure(call: Call<BaseResponse<DeviceListResponse>>, t: Throwable) {
                CustomToast.showShort(this@BatchRenewActivity, "网络连接失败")
            }
        })
    }

    private fun loadVipLevels() {
        // 使用安卓端类型参数
        RetrofitManager.apiService.getPurchasePackageAll(PACKAGE_SIDE_ANDROID)
            .enqueue(object : Callback<BaseResponse<List<PurchasePackageLevel>>> {
                override fun onResponse(
                    call: Call<BaseResponse<List<PurchasePackageLevel>>>,
                    response: Response<BaseResponse<List<PurchasePackageLevel>>>
                ) {
                    if (response.isSuccessful) {
                        val responseBody = response.body()
                        // Besides the HTTP status, the body's own code must be 200 before the
                        // configuration is used.
                        if (responseBody != null && responseBody.code == 200) {
                            vipConfigList.clear()
                            vipConfigList.addAll(mapToVipLevels(responseBody.data))
                            // processVipConfigData must run first: processDeviceData ends in
                            // updateDeviceConfigButtons, which reads the vipConfigsMap built here.
                            processVipConfigData()
                            processDeviceData()
                        } else {
                            Log.e(TAG, "获取VIP等级失败: ${responseBody?.msg}")
                            CustomToast.showShort(this@BatchRenewActivity, "获取VIP等级信息失败")
                        }
                    } else {
                        Log.e(TAG, "获取VIP等级失败: ${response.code()}")
                        CustomToast.showShort(this@BatchRenewActivity, "获取VIP等级信息失败")
                    }
                }

                override fun onFailure(call: Call<BaseResponse<List<PurchasePackageLevel>>>, t: Throwable) {
                    Log.e(TAG, "获取VIP等级失败", t)
                    CustomToast.showShort(this@BatchRenewActivity, "网络错误，无法获取VIP等级信息")
                }
            })
    }

    // 转换数据结构的辅助函数
    private fun mapToVipLevels(levels: List<PurchasePackageLevel>?): List<VipLevel> {
        // A null list yields no levels, and a null device_json is stored as the JSON of an empty
        // map so later parsing gets an object.
        return levels?.map { level ->
            VipLevel(
                id = level.id,
                vip_name = level.vip_name,
                level = level.level,
                device_json = Gson().toJson(level.device_json ?: emptyMap<String, Any>()) // 将结构体转换为JSON字符串
            )
        } ?: emptyList()
    }

    /**
     * Groups configurations by vip_name; several package levels with the same name become several
     * buttons under one tab, e.g. two "VIP" levels with ids 3 and 4 give vipConfigsMap["VIP"] two
     * entries.
     */
    private fun processVipConfigData() {
        vipConfigsMap.clear()

        // 处理VIP配置，将每个VIP的所有配置都添加进去
        vipConfigList.forEach { vipLevel ->
            try {
                val gson = Gson()
                // 解析为DeviceConfig对象
                val config = gson.fromJson(vipLevel.device_json, DeviceConfig::class.java)
                // Example: memory "4" and storage "64" give the label "4+64G".
                val configText = "${config.memory}+${config.storage}G"
                // 创建配置信息对象
                val configInfo = VipConfigInfo(
                    vipLevel.id,
                    configText,
                    config.memory,
                    config.storage
                )

                // 将配置添加到对应的VIP名称
                vipConfigsMap.getOrPut(vipLevel.vip_name) { mutableListOf() }.add(configInfo)

                // 调试日志
                Log.d(TAG, "VIP配置: ${vipLevel.vip_name}, ID: ${vipLevel.id}, 配置: $configText")
            } catch (e: Exception) {
                // A level whose JSON fails to parse is only logged, so it gets no configuration
                // button.
                Log.e(TAG, "解析VIP配置失败: ${vipLevel.device_json}", e)
            }
        }
    }

    /**
     * Links each device to its package level by vip_id, records the level's name in
     * deviceVipNameMap, and sets the device's configuration label, then rebuilds the tabs and
     * shows the first one.
     */
    private fun processDeviceData() {
        vipLevels.clear()
        deviceVipNameMap.clear() // 清空映射表

        // 处理设备数据，找到每个设备对应的VIP配置
        allDevices.forEach { device ->
            // 查找匹配的VIP配置
            val vipConfig = vipConfigList.firstOrNull { it.id == device.vip_id }

            // Devices with no matching level get no name mapping, so filterDevices sees an empty
            // name for them.
            if (vipConfig != null) {
                // 维护设备ID到VIP名称的映射
                deviceVipNameMap[device.id] = vipConfig.vip_name

                try {
                    // 解析设备配置
                    val gson = Gson()
                    val deviceConfig = gson.fromJson(vipConfig.device_json, DeviceConfig::class.java)
                    device.configText = "${deviceConfig.memory}+${deviceConfig.storage}G"
                } catch (e: Exception) {
                    device.configText = "未知配置"
                    Log.e(TAG, "解析设备配置失败: ${vipConfig.device_json}", e)
                }

                // The name is recorded even when the JSON parse failed, so the device still gets a
                // tab.
                vipLevels.add(vipConfig.vip_name)
            } else {
                device.configText = "未知配置"
                Log.e(TAG, "未找到匹配的VIP配置: vipId = ${device.vip_id}")
            }
        }

        // 创建Tab
        tabLayout.removeAllTabs()
        vipLevels.forEach { vipName ->
            tabLayout.addTab(tabLayout.newTab().setText(vipName))
        }

        // 选择第一个Tab
        if (vipLevels.isNotEmpty()) {
            currentVipLevel = vipLevels.first()
            tabLayout.getTabAt(0)?.select()
        }

        // 更新设备配置按钮
        updateDeviceConfigButtons()

        // 过滤设备列表
        filterDevices()
    }

    /**
     * Rebuilds the configuration buttons for currentVipLevel; when that level has no
     * configurations the container is left empty and currentVipId keeps its old value.
     */
    private fun updateDeviceConfigButtons() {
        androidVersionContainer.removeAllViews()
        // 直接从映射表获取配置列表
        val configs = vipConfigsMap[currentVipLevel] ?: return

        if (configs.isEmpty()) return

        // 当前配置不属于该VIP等级时自动选择第一个配置
        if (configs.none { it.id == currentVipId }) {
            // Example: currentVipId is 0 on first load and the level's configurations have ids 3
            // and 4, so 3 becomes current.
            currentVipId = configs.firstOrNull()?.id ?: 0
        }

        configs.forEach { configInfo ->
            val button = Button(this).apply {
                text = configInfo.configText
                textSize = 14f
                setPadding(dip2px(16), 0, dip2px(16), 0)

                val layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    dip2px(40)
                )
                layoutParams.marginEnd = dip2px(8)
                this.layoutParams = layoutParams

                // 根据选中状态设置样式
                if (configInfo.id == currentVipId) {
                    // 选中状态
                    background = getDrawable(resources.getIdentifier("bg_button_primary", "drawable", packageName))
                    setTextColor(getColor(android.R.color.white))
                } else {
                    // 未选中状态
                    background = getDrawable(resources.getIdentifier("bg_button_outline", "drawable", packageName))
                    setTextColor(getColor(android.R.color.darker_gray))
                }

                // 设置点击事件
                setOnClickListener {
                    // 选择了新配置则清空选择
                    if (currentVipId != configInfo.id) {
                        selectedDevices.clear()
                        checkBoxSelectAll.isChecked = false
                    }
                    // 更新当前选中的配置ID
                    currentVipId = configInfo.id
                    // 更新所有按钮的状态
                    updateDeviceConfigButtons()
                    // 过滤设备列表
                    filterDevices()
                }
            }

            androidVersionContainer.addView(button)
        }
    }

    /**
     * Example: with tab "SVIP" and currentVipId 3, a device mapped to "SVIP" with vip_id 4 is
     * hidden, and one mapped to "VIP" with vip_id 3 is hidden too.
     */
    private fun filterDevices() {
        currentDevices.clear()
        allDevices.forEach { device ->
            val vipName = deviceVipNameMap[device.id] ?: ""
            // 同时满足条件：1.VIP等级匹配 2.配置ID匹配
            if (vipName == currentVipLevel && device.vip_id == currentVipId) {
                currentDevices.add(device)
            }
        }
        adapter.notifyDataSetChanged()
        updateSelectedCount()
        // Keeps the select-all box in step with the rows; the assignment fires the select-all
        // listener when the value changes.
        checkBoxSelectAll.isChecked = currentDevices.isNotEmpty() && currentDevices.all { selectedDevices.contains(it.id) }
    }

    private fun updateSelectedCount() {
        val count = selectedDevices.size
        // Shows the size of the whole selection, labelled with the current tab name.
        tvSelectedCount.text = "(${count}台${currentVipLevel}设备)"
    }

    private fun dip2px(dp: Int): Int {
        val density = resources.displayMetrics.density
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 2.625 is
        // 7.875, which becomes 8 rather than 7.
        return (dp * density + 0.5f).toInt()
    }

    // 显示排序选项对话框
    private fun showSortOptionsDialog() {
        // The array index is the which value matched by the when below, so the order of options
        // and branches must stay the same.
        val options = arrayOf("到期时间升序", "到期时间降序", "设备ID升序", "设备ID降序")

        AlertDialog.Builder(this)
            .setTitle("选择排序方式")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> sortDevicesByExpirationAsc()
                    1 -> sortDevicesByExpirationDesc()
                    2 -> sortDevicesByIdAsc()
                    3 -> sortDevicesByIdDesc()
                }
            }
            .show()
    }

    // 升序按到期时间排列
    private fun sortDevicesByExpirationAsc() {
        // 无法解析的时间按0处理
        if (currentDevices.size > 1) {
            // Only currentDevices is reordered, so the next filterDevices call rebuilds it in
            // server order; times that fail to parse count as 0 and sort first here and last in
            // the descending sort.
            currentDevices.sortBy {
                try {
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                        .parse(it.over_time)?.time ?: 0L
                } catch (e: Exception) {
                    0L
                }
            }
        }
        adapter.notifyDataSetChanged()
        CustomToast.showShort(this, "已按到期时间升序排列")
    }

    // 降序按到期时间排列
    private fun sortDevicesByExpirationDesc() {
        if (currentDevices.size > 1) {
            // Uses the same parsing and the 0 fallback as the ascending sort, with the order
            // reversed.
            currentDevices.sortByDescending {
                try {
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                        .parse(it.over_time)?.time ?: 0L
                } catch (e: Exception) {
                    0L
                }
            }
        }
        adapter.notifyDataSetChanged()
        CustomToast.showShort(this, "已按到期时间降序排列")
    }

    // 升序按设备ID排列
    private fun sortDevicesByIdAsc() {
        // 使用 DeviceInfo 的 phone_id 属性排序
        if (currentDevices.size > 1) {
            // Orders by the natural ordering of phone_id, the id shown on each row, not by the
            // internal id kept in selectedDevices.
            currentDevices.sortBy { it.phone_id }
        }
        adapter.notifyDataSetChanged()
        CustomToast.showShort(this, "已按设备ID升序排列")
    }

    // 降序按设备ID排列
    private fun sortDevicesByIdDesc() {
        // 使用 DeviceInfo 的 phone_id 属性排序
        if (currentDevices.size > 1) {
            currentDevices.sortByDescending { it.phone_id }
        }
        adapter.notifyDataSetChanged()
        CustomToast.showShort(this, "已按设备ID降序排列")
    }

    /**
     * Binds rows straight from currentDevices and writes row selections into selectedDevices.
     */
    inner class DeviceAdapter : RecyclerView.Adapter<DeviceAdapter.ViewHolder>() {

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * Child views are resolved by resource name once per holder and reused when the row is
             * recycled.
             */
            val cbSelect: CheckBox = itemView.findViewById(
                itemView.resources.getIdentifier("cb_select", "id", itemView.context.packageName)
            )
            val tvVipLevel: TextView = itemView.findViewById(
                itemView.resources.getIdentifier("tv_vip_level", "id", itemView.context.packageName)
            )
            val tvDeviceName: TextView = itemView.findViewById(
                itemView.resources.getIdentifier("tv_device_name", "id", itemView.context.packageName)
            )
            val tvDeviceId: TextView = itemView.findViewById(
                itemView.resources.getIdentifier("tv_device_id", "id", itemView.context.packageName)
            )
            val tvRemainingTime: TextView = itemView.findViewById(
                itemView.resources.getIdentifier("tv_remaining_time", "id", itemView.context.packageName)
            )
            val tvAndroidVersion: TextView = itemView.findViewById(
                itemView.resources.getIdentifier("tv_android_version", "id", itemView.context.packageName)
            )
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val layoutId = parent.resources.getIdentifier(
                "item_device_renew", "layout", parent.context.packageName
            )
            val view = LayoutInflater.from(parent.context)
                .inflate(layoutId, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val device = currentDevices[position]

            // 获取VIP名称
            val vipName = deviceVipNameMap[device.id] ?: device.vip_level
            holder.tvVipLevel.text = "$vipName ${device.configText}"

            // The name is lowercased, so "SVIP" and "svip" both get the purple colour; unknown
            // names use the light blue branch.
            when (vipName.lowercase(Locale.ROOT)) {
                "vip" -> holder.tvVipLevel.setTextColor(
                    this@BatchRenewActivity.resources.getColor(android.R.color.holo_orange_light)
                )
                "gvip" -> holder.tvVipLevel.setTextColor(
                    this@BatchRenewActivity.resources.getColor(android.R.color.holo_green_light)
                )
                "svip" -> holder.tvVipLevel.setTextColor(
                    this@BatchRenewActivity.resources.getColor(android.R.color.holo_purple)
                )
                "xvip" -> holder.tvVipLevel.setTextColor(
                    this@BatchRenewActivity.resources.getColor(android.R.color.holo_blue_bright)
                )
                else -> holder.tvVipLevel.setTextColor(
                    this@BatchRenewActivity.resources.getColor(android.R.color.holo_blue_light)
                )
            }

            holder.tvDeviceName.text = device.nick_name
            holder.tvDeviceId.text = "ID ${device.phone_id}"
            holder.tvAndroidVersion.text = "安卓${device.android_version}"
            holder.tvRemainingTime.text = TimeDisplayUtils.formatRemainingTime(device.over_time).text

            // The checked state is set with a click listener instead of a change listener, so
            // restoring state on a recycled row never changes selectedDevices.
            holder.cbSelect.isChecked = selectedDevices.contains(device.id)
            // By the time this runs the click has already toggled the box, so isChecked is the new
            // state.
            holder.cbSelect.setOnClickListener {
                if (holder.cbSelect.isChecked) {
                    selectedDevices.add(device.id)
                } else {
                    selectedDevices.remove(device.id)
                }
                updateSelectedCount()
                // Unchecking one row while all were selected sets the box to false without
                // clearing the selection, because not every visible row is still selected.
                checkBoxSelectAll.isChecked = currentDevices.isNotEmpty() && currentDevices.all { selectedDevices.contains(it.id) }
            }

            holder.itemView.setOnClickListener {
                // Tapping anywhere on the row goes through the checkbox click path, so both stay
                // in step.
                holder.cbSelect.performClick()
            }
        }

        override fun getItemCount(): Int = currentDevices.size
    }

    // VIP配置信息数据类
    data class VipConfigInfo(
        val id: Int,
        val configText: String,
        val memory: String,
        val storage: String
    )
}
