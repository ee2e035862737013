/*
 * Shows the user's devices and groups, built from server responses. handleDeviceData takes a full
 * device payload and rebuilds the group list with a fixed authorized-devices entry (id -2) in
 * front. It merges non-expired and authorized devices into allDeviceList, starts one request per
 * real group, and then reapplies the filters. loadGroupDevices fetches a single group, and
 * handleGroupDevices puts it into sourceDeviceList and re-runs the search filter. Both paths
 * refresh the list and grid adapters only if they already exist, and updateEmptyStateVisibility
 * switches between the list and the empty view based on deviceList.
 */
package com.valtanex.app

import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.valtanex.app.adapter.DeviceGridAdapter
import com.valtanex.app.adapter.DeviceListAdapter
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.network.model.DeviceListResponse
import com.valtanex.app.network.model.GroupInfo
import com.valtanex.app.utils.CustomToast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeviceListActivity : AppCompatActivity() {

    private var allDeviceList = mutableListOf<DeviceInfo>() // 所有设备数据
    /**
     * deviceList is the list updateEmptyStateVisibility checks; when it is empty, the empty state
     * view is shown instead of the RecyclerView.
     */
    private var deviceList = mutableListOf<DeviceInfo>()
    private var sourceDeviceList = mutableListOf<DeviceInfo>() // 数据源列表（当前展示）
    private var groupList = mutableListOf<GroupInfo>() // 用于存储分组数据
    /**
     * Besides -1, the value -2 selects the synthetic authorized-devices group that
     * handleDeviceData always places first in groupList.
     */
    internal var currentGroupId = -1 // 当前选中的分组ID，-1代表全部设备
    private var currentGroupName = "全部设备" // 当前选中的分组名称

    // 筛选状态
    private var currentSortMode = "CUSTOM" // 存储当前排序状态

    private lateinit var recyclerView: RecyclerView // 设备列表视图
    private lateinit var emptyStateView: ScrollView // 空状态视图
    private lateinit var ivMainBg: ImageView // 主背景图片
    private lateinit var etSearch: EditText // 搜索输入框
    internal lateinit var listAdapter: DeviceListAdapter // 列表适配器
    internal lateinit var gridAdapter: DeviceGridAdapter // 网格适配器
    private lateinit var topBar: LinearLayout // 顶部工具栏容器
    private lateinit var filterBar: LinearLayout // 底部状态筛选栏容器
    private lateinit var layoutStatusMode: LinearLayout // 状态筛选区域
    private lateinit var layoutGroupMode: LinearLayout // 分组筛选区域
    private lateinit var layoutSortMode: LinearLayout // 排序区域
    private lateinit var layoutPreviewMode: LinearLayout // 预览模式区域

    /**
     * Wall-clock milliseconds of the last handleDeviceData call; it stays 0 until the first
     * payload arrives.
     */
    private var lastDeviceDataAppliedAt = 0L
    /**
     * Bumped at the start of every loadHomeGroupDevices call, including calls that find no groups.
     * Each request callback receives the value of its own round, so it can compare that value with
     * this field to see whether a newer round has started.
     */
    internal var groupDeviceLoadVersion = 0
    /**
     * Keyed by server group id. In this code loadHomeGroupDevices only prunes or clears it:
     * entries for groups missing from the latest groupList are dropped.
     */
    internal val groupDevicesById = mutableMapOf<Int, List<DeviceInfo>>()

    /**
     * 处理设备数据响应
     */
    internal fun handleDeviceData(data: DeviceListResponse) {
        // Recorded before any other work, so it is set even when the payload holds no devices.
        lastDeviceDataAppliedAt = System.currentTimeMillis()
        // 保存分发服务器IP
        if (!data.service_ip.isNullOrEmpty()) {
            val serviceIp = data.service_ip
            Log.d("DeviceListActivity", "保存分发服务器IP: $serviceIp")
            // The IP is written only when non-empty, so a response without service_ip keeps the
            // previously stored value.
            val sharedPreferences = getSharedPreferences("app_prefs", MODE_PRIVATE)
            sharedPreferences.edit().putString("service_ip", serviceIp).apply()
        }

        // 更新分组列表
        groupList.clear()
        // 手动添加“被授权设备”选项在第一位
        groupList.add(GroupInfo("被授权设备", -2))
        // Server groups with id -2 are filtered out so the synthetic entry is never duplicated; a
        // null group list leaves only the synthetic entry.
        groupList.addAll((data.group ?: emptyList()).filter { it.id != -2 })
        Log.d("DeviceListActivity", "分组列表数量: ${groupList.size}")

        // 遍历并打印分组列表中的每一个分组
        groupList.forEachIndexed { index, group ->
            Log.d("DeviceListActivity", "分组 ${index + 1}:")
            Log.d("DeviceListActivity", "  分组ID: ${group.id}")
            Log.d("DeviceListActivity", "  分组名称: ${group.group_name}")
            Log.d("DeviceListActivity", "----------------------------------------")
        }

        // allDeviceList is cleared and rebuilt on every payload, so nothing carries over from the
        // previous response.
        allDeviceList.clear()

        // 处理未过期设备，并检查修复异常设备名
        val nonExpired = (data.nonExpiredIDsData ?: emptyList())
            .map { it.copy(isAuthorized = false) }
            .let { checkAndFixAbnormalDeviceNames(it) }
            .map { applyPendingDeviceOperation(it) }

        // 处理被授权设备
        val rawAuthorized = (data.authorizedIDsData ?: emptyList()).map { it.copy(isAuthorized = true) }
        // Authorized devices are marked isAuthorized = true and only get the pending-operation
        // step, not the abnormal-name check applied to the non-expired list.
        val authorized = rawAuthorized.map { device ->
            applyPendingDeviceOperation(device)
        }

        // 合并所有设备到总列表
        appendUniqueDevices(allDeviceList, nonExpired)
        // Non-expired devices are appended first, so they come before authorized ones in
        // allDeviceList.
        appendUniqueDevices(allDeviceList, authorized)

        // Must run after groupList is rebuilt above, because it reads groupList to decide which
        // groups to request.
        loadHomeGroupDevices()

        // The adapters are checked with isInitialized because a payload can arrive before they are
        // created; in that case the refresh is skipped.
        enrichDeviceAvatarsIfChanged(allDeviceList) {
            if (this::listAdapter.isInitialized) {
                this.listAdapter.notifyDataSetChanged()
            }
            if (this::gridAdapter.isInitialized) {
                this.gridAdapter.notifyDataSetChanged()
            }
        }

        // 如果当前已选中某个分组，但该分组此时已不存在（被删除了），则回到“全部设备”
        if (currentGroupId != -1) {
            // The synthetic -2 group is always present, so a selected authorized group is never
            // reset here; only a server group that has disappeared falls back to all devices.
            // Example: the selection is 7 and the new groups are -2 and 3, so currentGroupId
            // becomes -1 and the settings are saved.
            val groupStillExists = groupList.any { it.id == currentGroupId }
            if (!groupStillExists) {
                currentGroupId = -1
                currentGroupName = "全部设备"
                saveSettings()
            }
        }
        // Runs last so the filters see the rebuilt lists and any reset group selection.
        applyAllFilters()
    }

    /**
     * 加载各分组设备并映射到界面显示
     */
    private fun loadHomeGroupDevices() {
        val userId = getUserId_2()
        val loadVersion = ++groupDeviceLoadVersion
        // The synthetic authorized group has no server-side group, so it is never requested; when
        // it is the only group, the map is cleared and no request is sent.
        val groupsToLoad = groupList.filter { it.id != -2 }
        if (groupsToLoad.isEmpty()) {
            groupDevicesById.clear()
            return
        }

        val validGroupIds = groupsToLoad.map { it.id }.toSet()
        // retainAll on the key view removes stale entries from the map itself.
        groupDevicesById.keys.retainAll(validGroupIds)

        // 排序字段与排序方向映射
        val sortField = when (currentSortMode) {
            "REMARK" -> "nick_name"
            "REMAINING" -> "over_time"
            "DESIGNATION" -> "device_designation"
            else -> null
        }
        // Only the three named modes sort ascending on a field; any other mode, such as the
        // default CUSTOM, sends a null sort field with "desc". Example: REMAINING gives over_time
        // with "asc".
        val sortOrder =
            if (currentSortMode == "REMARK" || currentSortMode == "REMAINING" || currentSortMode == "DESIGNATION") "asc" else "desc"

        // One request is sent per group, each asking for up to 1000 devices, and the responses can
        // arrive in any order.
        groupsToLoad.forEach { group ->
            RetrofitManager.apiService
                .getGroupDevices(group.id, 1000, sortOrder, userId, sortField)
                .enqueue(
                    LoadHomeGroupDevicesCallback(
                        loadVersion,
                        this,
                        group
                    )
                )
        }
    }

    /**
     * 更新空状态视图显示
     */
    private fun updateEmptyStateVisibility() {
        // Checks deviceList, not sourceDeviceList or allDeviceList.
        val isEmpty = deviceList.isEmpty()
        
        // Both branches set the same bar backgrounds, status bar color, flags and filter areas;
        // they differ only in which of emptyStateView and recyclerView is shown.
        if (isEmpty) {
            // 空状态：显示原生背景图，隐藏列表内容
            ivMainBg.visibility = View.VISIBLE
            emptyStateView.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
            
            // 使顶部栏和底部栏背景透明
            topBar.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            filterBar.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            
            // 设置状态栏颜色为透明
            window.statusBarColor = android.graphics.Color.TRANSPARENT
            
            // 设置状态栏为浅色背景适配模式 (沉浸式 + 状态栏深色图标)
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or 
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            )
            
            // 空状态下显示筛选与排序区域
            layoutStatusMode.visibility = View.VISIBLE
            layoutGroupMode.visibility = View.VISIBLE
            layoutSortMode.visibility = View.VISIBLE
            layoutPreviewMode.visibility = View.VISIBLE
        } else {
            // 有数据：显示原生背景图，显示列表内容
            ivMainBg.visibility = View.VISIBLE
            emptyStateView.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
            
            // 使顶部栏和底部栏背景透明
            topBar.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            filterBar.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            
            // 显示顶部和底部UI元素
            layoutStatusMode.visibility = View.VISIBLE
            layoutGroupMode.visibility = View.VISIBLE
            layoutSortMode.visibility = View.VISIBLE
            layoutPreviewMode.visibility = View.VISIBLE

            // 设置状态栏颜色为透明
            window.statusBarColor = android.graphics.Color.TRANSPARENT
            
            // 设置状态栏为浅色背景适配模式 (沉浸式 + 状态栏深色图标)
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or 
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            )
        }
    }

    /**
     * 加载指定分组的设备列表
     */
    private fun loadGroupDevices(groupId: Int) {
        // The loading indicator shown here is hidden first thing in both onResponse and onFailure,
        // so every outcome clears it.
        showLoading()
        val userId = getUserId_2()
        // Unlike loadHomeGroupDevices, this request ignores currentSortMode and always asks for
        // "desc" without a sort field.
        RetrofitManager.apiService
            .getGroupDevices(groupId, 1000, "desc", userId)
            .enqueue(object : Callback<BaseResponse<List<DeviceInfo>>> {
                override fun onResponse(
                    call: Call<BaseResponse<List<DeviceInfo>>>,
                    response: Response<BaseResponse<List<DeviceInfo>>>
                ) {
                    hideLoading()
                    if (response.isSuccessful) {
                        val data = response.body()
                        // A 2xx reply still counts as a failure unless the body's code is 200; a
                        // null body goes to the error branch with the default message.
                        if (data?.code == 200) {
                            // 处理返回的设备数据
                            val deviceList = data.data ?: emptyList<DeviceInfo>()
                            handleGroupDevices(deviceList)

                        } else {
                            val msg = data?.msg ?: "获取分组设备失败"
                            CustomToast.showShort(this@DeviceListActivity, msg)
                        }
                    } else {
                        // For a non-2xx HTTP status, the toast shows the numeric status code.
                        CustomToast.showShort(this@DeviceListActivity, "网络请求失败: ${response.code()}")
                    }
                }

                override fun onFailure(
                    call: Call<BaseResponse<List<DeviceInfo>>>,
                    t: Throwable
                ) {
                    hideLoading()
                    Log.e("DeviceListActivity", "获取分组设备失败", t)
                    CustomToast.showShort(this@DeviceListActivity, "网络连接失败")
                }
            })
    }

    /**
     * 处理分组设备列表数据
     */
    private fun handleGroupDevices(data: List<DeviceInfo>?) {
        // 清除之前的数据
        sourceDeviceList.clear()
        
        // 确保data不为null
        if (data != null && data.isNotEmpty()) {
            // 直接将API返回的设备名称用于显示
            sourceDeviceList.addAll(data)
            // Avatar enrichment runs only when the group returned devices; an empty group skips
            // it.
            enrichDeviceAvatarsIfChanged(sourceDeviceList) {
                if (this::listAdapter.isInitialized) {
                    this.listAdapter.notifyDataSetChanged()
                }
                if (this::gridAdapter.isInitialized) {
                    this.gridAdapter.notifyDataSetChanged()
                }
            }
        }

        // 应用当前的搜索过滤
        val currentSearch = etSearch.text.toString()
        // Called in every case, so the current search text is applied to the new sourceDeviceList
        // whether it is empty or not.
        filterDevices(currentSearch)

        // The toast depends on the unfiltered source list, so a group whose devices are all hidden
        // by the search does not trigger it.
        if (sourceDeviceList.isEmpty()) {
            CustomToast.showShort(this@DeviceListActivity, "该分组内暂无设备")
        }
    }

}
