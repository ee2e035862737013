/*
 * Lets the user pick devices to add to one existing group, whose id and name arrive as intent
 * extras. onCreate starts two independent requests. One loads the group's current members into
 * existingGroupDevices. The other loads all non-expired devices into the shared deviceList and
 * builds a tab for every other group. Tapping a tab sets currentTabId and reloads deviceList for
 * that group, and list callbacks whose tab no longer matches currentTabId are dropped. Confirm
 * merges the current members with the adapter's selection and sends the full map in one update
 * call, finishing with RESULT_OK when the server returns code 200.
 */
package com.valtanex.app

import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.network.model.DeviceListResponse
import com.valtanex.app.network.model.GroupInfo
import com.valtanex.app.network.model.UpdateGroupRequest
import com.valtanex.app.utils.CustomToast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddGroupDeviceActivity : AppCompatActivity() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyView: LinearLayout
    private lateinit var btnConfirm: Button
    private lateinit var tabContainer: LinearLayout
    private lateinit var adapter: SelectableGroupDeviceAdapter
    private var userId: Int = 0

    /**
     * Handed to the adapter at construction and only ever cleared and refilled in place, each time
     * followed by notifyDataSetChanged.
     */
    private val deviceList = ArrayList<DeviceInfo>()
    private val groupList = ArrayList<GroupInfo>()
    /**
     * -1 stands for the "全部" tab. The load callbacks compare against this value to discard
     * responses for a tab the user has already left.
     */
    private var currentTabId = -1
    private var groupId: Int = -1
    private var groupName: String = ""
    /**
     * Maps phone_id to over_time for devices already in the group; used as the base of the merged
     * map in updateGroup.
     */
    private val existingGroupDevices = mutableMapOf<Int, String>() // 分组现有设备
    /**
     * Becomes true only after a code-200 response for the existing members; updateGroup refuses to
     * submit until then.
     */
    private var existingGroupDevicesLoaded = false
    
    companion object {
        const val EXTRA_GROUP_ID = "group_id"
        const val EXTRA_GROUP_NAME = "group_name"
        private const val TAG = "AddGroupDeviceActivity"
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_group_device)

        // -1 is the default when the extra is absent, which the check below treats as invalid.
        groupId = intent.getIntExtra(EXTRA_GROUP_ID, -1)
        groupName = intent.getStringExtra(EXTRA_GROUP_NAME) ?: "未知分组"
        // 0 when no user id has been stored; see getUserId.
        userId = getUserId()
        
        // The return after finish keeps the views from being initialised and keeps the requests
        // from being sent for an invalid group.
        if (groupId == -1) {
            CustomToast.showShort(this, "分组ID无效")
            finish()
            return
        }
        
        // initViews must run before the two loads, because their code uses progressBar, adapter
        // and emptyView, which are lateinit and only assigned there.
        initViews()
        setupListeners()
        
        // 加载分组现有设备
        loadExistingGroupDevices()
        
        // 加载全部设备
        loadAllPhones()
    }
    
    private fun initViews() {
        recyclerView = findViewById(R.id.recycler_view)
        progressBar = findViewById(R.id.progress_bar)
        emptyView = findViewById(R.id.empty_view)
        btnConfirm = findViewById(R.id.btn_confirm)
        tabContainer = findViewById(R.id.tab_container)
        
        // 设置标题
        findViewById<TextView>(R.id.title_text).text = "添加设备到 ${groupName}"
        
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Both lambda arguments are ignored; the button state is recomputed from the adapter's
        // whole selection count.
        adapter = SelectableGroupDeviceAdapter(deviceList) { phoneId, selected ->
            // 选中状态改变时更新确认按钮状态
            updateConfirmButtonState()
        }
        recyclerView.adapter = adapter
        
        // 默认选中"全部"标签
        setCurrentTab(findViewById<TextView>(R.id.tab_all), -1)
    }
    
    private fun setupListeners() {
        findViewById<View>(R.id.btn_back).setOnClickListener {
            finish()
        }
        
        btnConfirm.setOnClickListener {
            // updateGroup repeats this check, so it also holds if updateGroup is reached another
            // way.
            if (adapter.getSelectedCount() == 0) {
                CustomToast.showShort(this, "请至少选择一个设备")
                return@setOnClickListener
            }
            updateGroup()
        }

        findViewById<TextView>(R.id.tab_all).setOnClickListener {
            setCurrentTab(it as TextView, -1)
            loadGroupDevices(-1) // 加载全部手机号数据到adapter中
        }
    }
    
    /**
     * 加载全部手机号数据
     */
    private fun loadAllPhones() {
        // The list is emptied and the empty view shown before the request, so rows from the
        // previous tab never stay visible while loading.
        showLoading(true)
        deviceList.clear()
        adapter.notifyDataSetChanged()
        showEmptyView(true)
        
        RetrofitManager.getApiService().getAllPhones(userId).enqueue(object : Callback<BaseResponse<DeviceListResponse>> {
            override fun onResponse(call: Call<BaseResponse<DeviceListResponse>>, response: Response<BaseResponse<DeviceListResponse>>) {
                // If a group tab was chosen before this response arrived, the whole response is
                // ignored, including its group list.
                if (currentTabId != -1) return
                if (response.isSuccessful) {
                    val body: BaseResponse<DeviceListResponse>? = response.body()
                    if (body?.code == 200) {
                        val deviceListResponse = body.data
                        val list = deviceListResponse.nonExpiredIDsData
                        // groupList is rebuilt from each successful response, so the tabs always
                        // reflect the latest group data.
                        groupList.clear()
                        deviceList.clear()
                        if (!list.isNullOrEmpty()) {
                            deviceList.addAll(list)
                            adapter.notifyDataSetChanged()
                            showEmptyView(false)
                        } else {
                            adapter.notifyDataSetChanged()
                            showEmptyView(true)
                        }

                        if (deviceListResponse.group?.isNotEmpty() == true) {
                            groupList.addAll(deviceListResponse.group)
                            createGroupTabs()
                        }
                    } else {
                        val msg = body?.msg ?: "获取设备列表失败"
                        CustomToast.showShort(this@AddGroupDeviceActivity, msg)
                        showEmptyView(true)
                    }
                } else {
                    CustomToast.showShort(this@AddGroupDeviceActivity, "网络请求失败: ${response.code()}")
                    showEmptyView(true)
                }
                showLoading(false)
            }
            
            override fun onFailure(call: Call<BaseResponse<DeviceListResponse>>, t: Throwable) {
                Log.e(TAG, "获取设备列表失败", t)
                CustomToast.showShort(this@AddGroupDeviceActivity, "网络连接失败")
                showLoading(false)
                showEmptyView(true)
            }
        })
    }
    
    /**
     * 加载某一种分组的手机号数据
     */
    private fun loadGroupDevices(tabId: Int) {
        if (tabId == -1){
            loadAllPhones()
            return
        }
        showLoading(true)
        deviceList.clear()  // 清空适配器使用的数据集
        adapter.notifyDataSetChanged()
        showEmptyView(true)
        // The tab id is sent as the group id, so the list shows that group's members, requested
        // with a limit of 100 in "desc" order.
        RetrofitManager.getApiService().getGroupDevices(tabId, 100,"desc",getUserId()).enqueue(object : Callback<BaseResponse<List<DeviceInfo>>> {
            override fun onResponse(call: Call<BaseResponse<List<DeviceInfo>>>, response: Response<BaseResponse<List<DeviceInfo>>>) {
                // tabId is captured per request. A response for a tab that is no longer current is
                // dropped, so the list always matches the selected tab.
                if (tabId != currentTabId) return
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body?.code == 200) {
                        // This local deviceList shadows the field; null data is turned into an
                        // empty list, which filterDevicesByTab then shows as the empty view.
                        val deviceList = body.data as List<DeviceInfo>? ?: emptyList()
                        filterDevicesByTab(tabId, deviceList)
                    } else {
                        val msg = body?.msg ?: "获取分组设备失败"
                        CustomToast.showShort(this@AddGroupDeviceActivity, msg)
                        showEmptyView(true)
                    }
                } else {
                    CustomToast.showShort(this@AddGroupDeviceActivity, "网络请求失败: ${response.code()}")
                    showEmptyView(true)
                }
                showLoading(false)
            }

            override fun onFailure(call: Call<BaseResponse<List<DeviceInfo>>>, t: Throwable) {
                Log.e(TAG, "获取分组设备失败", t)
                CustomToast.showShort(this@AddGroupDeviceActivity, "网络连接失败")
                showLoading(false)
                showEmptyView(true)
            }
        })
    }
    
    private fun loadExistingGroupDevices() {
        // 加载分组现有设备，提交时与新选择的设备合并
        showLoading(true)
        
        // Uses this activity's own groupId with a limit of 1000, so the merge in updateGroup
        // starts from the group's full membership as the server returns it.
        RetrofitManager.getApiService().getGroupDevices(groupId, 1000,"desc",getUserId()).enqueue(object : Callback<BaseResponse<List<DeviceInfo>>> {
            override fun onResponse(call: Call<BaseResponse<List<DeviceInfo>>>, response: Response<BaseResponse<List<DeviceInfo>>>) {
                // A non-200 or unsuccessful response leaves existingGroupDevicesLoaded false
                // without a toast; the user only learns of it when confirming.
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body?.code == 200) {
                        val devices = body.data as List<DeviceInfo>? ?: emptyList()
                        existingGroupDevices.clear()
                        for (device in devices) {
                            existingGroupDevices[device.phone_id] = device.over_time
                        }
                        existingGroupDevicesLoaded = true
                        Log.d(TAG, "已加载分组现有设备: ${existingGroupDevices.size}个")
                    }
                }
                showLoading(false)
            }

            override fun onFailure(call: Call<BaseResponse<List<DeviceInfo>>>, t: Throwable) {
                Log.e(TAG, "获取分组现有设备失败", t)
                showLoading(false)
            }
        })
    }
    
    private fun updateGroup() {
        // The result is put into a HashMap<Int, String> below, so it maps phone id to a time
        // string, like existingGroupDevices.
        val selectedDevices = adapter.getSelectedDevices()
        if (selectedDevices.isEmpty()) {
            CustomToast.showShort(this, "请至少选择一个设备")
            return
        }
        // The load is started again here, and the user has to tap confirm again once it succeeds.
        if (!existingGroupDevicesLoaded) {
            CustomToast.showShort(this, "正在加载分组现有设备，请稍后重试")
            loadExistingGroupDevices()
            return
        }
        
        showLoading(true)
        
        // 合并现有设备和新选择设备（去重）
        val mergedDevices = HashMap<Int, String>()
        // Example: existing {5:"A", 7:"B"} and selected {7:"C", 9:"D"} merge to {5:"A", 7:"C",
        // 9:"D"}, so the log shows 2, 2 and 3.
        mergedDevices.putAll(existingGroupDevices)  // 添加原有设备
        mergedDevices.putAll(selectedDevices)        // 合并新选择的设备（会覆盖重复的phone_id，使用新的时间）
        
        Log.d(TAG, "原有设备: ${existingGroupDevices.size}个, 新选择设备: ${selectedDevices.size}个, 合并后: ${mergedDevices.size}个")
        
        // The request carries the whole merged map as group_phone rather than only the new picks.
        val request = UpdateGroupRequest(
            id = groupId,
            group_phone = mergedDevices,  // 发送合并后的设备列表
            group_name = groupName,
            user_id = userId  // 使用登录用户的id
        )
        
        RetrofitManager.getApiService().updateGroup(request).enqueue(object : Callback<BaseResponse<Any>> {
            override fun onResponse(call: Call<BaseResponse<Any>>, response: Response<BaseResponse<Any>>) {
                // The spinner is hidden on every response before the result is checked, so it also
                // clears on server errors.
                showLoading(false)
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body?.code == 200) {
                        CustomToast.showShort(this@AddGroupDeviceActivity, "添加设备成功")
                        // Reports success to the launching screen before closing. On any error the
                        // screen stays open with the selection intact, so the user can retry.
                        setResult(RESULT_OK)
                        finish()
                    } else {
                        val msg = body?.msg ?: "添加设备失败"
                        CustomToast.showShort(this@AddGroupDeviceActivity, msg)
                    }
                } else {
                    CustomToast.showShort(this@AddGroupDeviceActivity, "网络请求失败: ${response.code()}")
                }
            }
            
            override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                Log.e(TAG, "更新分组失败", t)
                CustomToast.showShort(this@AddGroupDeviceActivity, "网络连接失败")
                showLoading(false)
            }
        })
    }
    
    private fun createGroupTabs() {
        // 清除除"全部"外的其他标签
        for (i in tabContainer.childCount-1 downTo 0) {
            val view = tabContainer.getChildAt(i)
            if (view.id != R.id.tab_all) {
                tabContainer.removeView(view)
            }
        }
        
        // 创建分组标签
        for (group in groupList) {
            // 排除当前分组
            if (group.id == groupId) continue
            
            // One tab is built for each group in groupList except the group being edited.
            val tab = TextView(this)
            tab.text = group.group_name
            tab.setPadding(dpToPx(20), 0, dpToPx(20), 0)
            tab.gravity = Gravity.CENTER
            tab.textSize = 14f
            tab.setTextColor(ContextCompat.getColor(tab.context,R.color.colorTextSecondary))
            tab.background = ContextCompat.getDrawable(tab.context,R.drawable.tab_indicator)
            tab.isSelected = false
            
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            tab.layoutParams = params
            
            // group.id is captured per tab, so each click loads that tab's own group.
            tab.setOnClickListener {
                setCurrentTab(tab, group.id)
                loadGroupDevices(group.id) // 更新数据
            }
            
            tabContainer.addView(tab)
        }
    }
    
    /**
     * With tabId -1 it only redraws the current deviceList. With another id, a non-null list
     * replaces deviceList's contents. A null list with a group id leaves everything unchanged.
     */
    private fun filterDevicesByTab(tabId: Int,groupDevices:List<DeviceInfo>? = null) {
        if (tabId == -1) {
            // 显示全部设备
            adapter.notifyDataSetChanged()
            showEmptyView(deviceList.isEmpty())
        } else {
            // 显示指定分组的设备
            if (groupDevices != null) {
                deviceList.clear()
                deviceList.addAll(groupDevices)
                adapter.notifyDataSetChanged()
                showEmptyView(deviceList.isEmpty())
            }
        }
    }
    
    private fun setCurrentTab(tab: TextView, tabId: Int) {
        // 更新标签选中状态
        for (i in 0 until tabContainer.childCount) {
            val view = tabContainer.getChildAt(i)
            if (view is TextView) {
                view.isSelected = false
                view.setTextColor(ContextCompat.getColor(this, R.color.colorTextSecondary))
            }
        }
        
        tab.isSelected = true
        tab.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
        // This is the value the load callbacks compare against, so it must be set before the
        // matching load starts, as both click handlers do.
        currentTabId = tabId
    }

    private fun updateConfirmButtonState() {
        // Example: 3 devices selected gives an enabled button labelled "确认 (3)" with the blue
        // background; 0 gives "确认", gray and disabled.
        btnConfirm.isEnabled = adapter.getSelectedCount() > 0
        if (btnConfirm.isEnabled) {
            btnConfirm.text = "确认 (${adapter.getSelectedCount()})"
            btnConfirm.setBackgroundResource(R.drawable.bg_blue_button)
        } else {
            btnConfirm.text = "确认"
            btnConfirm.setBackgroundResource(R.drawable.bg_gray_button)
        }
    }
    
    private fun showLoading(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }
    
    /**
     * The empty view and the list are never visible together.
     */
    private fun showEmptyView(show: Boolean) {
        emptyView.visibility = if (show) View.VISIBLE else View.GONE
        recyclerView.visibility = if (show) View.GONE else View.VISIBLE
    }
    
    /**
     * Reads the same "app_prefs" file on every call, and returns 0 when "user_id" has never been
     * saved.
     */
    private fun getUserId(): Int {
        val sharedPref = getSharedPreferences("app_prefs", MODE_PRIVATE)
        return sharedPref.getInt("user_id", 0)
    }
    
    private fun dpToPx(dp: Int): Int {
        // Example: 20 dp at density 2.75 gives 55 px; any fraction is dropped by toInt.
        return (dp * resources.displayMetrics.density).toInt()
    }
}
