/*
 * Lets the user choose remote devices and apps on them, then sends one batch uninstall, start or
 * stop request, with the mode taken from the launching intent. On create it loads the user's
 * non-expired devices, preselects any ids passed in, and shows them through a group filter and
 * sort order. Each change to the device selection fetches the merged app list for the selected
 * devices, and responses for an outdated selection are dropped. The device set and the package set
 * are shared by reference with the two list adapters. updateUI recomputes counters and the confirm
 * button from those sets plus the loading and operating flags.
 */
package com.valtanex.app

import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.DeviceAppInfo
import com.valtanex.app.network.model.DeviceAppListData
import com.valtanex.app.network.model.DeviceAppListRequest
import com.valtanex.app.network.model.DeviceAppOperateData
import com.valtanex.app.network.model.DeviceAppOperateRequest
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.network.model.DeviceListResponse
import com.valtanex.app.network.model.FlexibleBaseResponse
import com.valtanex.app.network.model.GroupInfo
import com.valtanex.app.utils.CustomToast
import com.valtanex.app.utils.TimeDisplayUtils
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Both adapters read and change this activity's lists and sets directly, so any change here must
 * be followed by a notify call on the matching adapter and by updateUI.
 */
class BatchUninstallActivity : AppCompatActivity() {
    companion object {
        /**
         * The selected-ids extra is an IntArray of phone ids to preselect. A missing or unknown
         * mode string falls through the when-else branches below and is treated as uninstall.
         */
        const val EXTRA_SELECTED_DEVICE_IDS = "extra_selected_device_ids"
        const val EXTRA_OPERATION_MODE = "extra_operation_mode"
        const val MODE_UNINSTALL = "batch_uninstall"
        const val MODE_START = "batch_start"
        const val MODE_STOP = "batch_stop"
        private const val TAG = "BatchUninstallActivity"
    }

    /**
     * Display model built from DeviceAppInfo by toRemoteAppInfo. iconData may be a data URI or
     * bare base64 text, and decodeAppIcon handles both forms.
     */
    data class RemoteAppInfo(
        val packageName: String,
        val name: String,
        val version: String,
        val iconData: String?
    )

    /**
     * The sort popup uses each constant's ordinal as its menu item id and indexes values() with
     * it. The declaration order here is therefore both the menu order and the lookup key.
     */
    private enum class DeviceSortMode(val label: String) {
        DEFAULT("排序"),
        NAME_ASC("名称"),
        EXPIRE_ASC("到期近"),
        EXPIRE_DESC("到期远")
    }

    private lateinit var tvTitle: TextView
    private lateinit var tvDeviceCount: TextView
    private lateinit var tvAppCount: TextView
    private lateinit var tvFilterGroup: TextView
    private lateinit var tvFilterSort: TextView
    private lateinit var tvAppsEmpty: TextView
    private lateinit var btnConfirm: Button
    private lateinit var layoutAppsLoading: View
    private lateinit var ivSelectAllDevices: ImageView
    private lateinit var ivSelectAllApps: ImageView
    private lateinit var rvDevices: RecyclerView
    private lateinit var rvApps: RecyclerView
    private lateinit var deviceAdapter: DeviceAdapter

    lateinit var appAdapter: AppAdapter

    /**
     * Holds only the non-expired devices from the server response, in server order. This is the
     * source that every filter pass starts from.
     */
    private val allDeviceList = arrayListOf<DeviceInfo>()
    private val groupList = arrayListOf<GroupInfo>()
    /**
     * The filtered and sorted view bound to the device list. Changing the group filter never
     * touches selectedDevices, so a selection can include devices that are not shown.
     */
    private val displayDevices = arrayListOf<DeviceInfo>()
    /**
     * Insertion-ordered. Membership tests use DeviceInfo's equals, so devices are matched against
     * the objects loaded from the server.
     */
    private val selectedDevices = linkedSetOf<DeviceInfo>()

    val appList = arrayListOf<RemoteAppInfo>()
    /**
     * After each app reload this set is cut down to the packages present in the new list, so it
     * never names an app that is not shown.
     */
    val selectedAppPackages = linkedSetOf<String>()

    /**
     * null means all groups. Otherwise devices are kept only when their group_id equals this
     * value.
     */
    private var currentGroupId: Int? = null
    private var currentSortMode = DeviceSortMode.DEFAULT
    private var initialDeviceIds: IntArray? = null
    private var operationMode: String = MODE_UNINSTALL
    private val appIconCache = hashMapOf<String, android.graphics.Bitmap?>()
    /**
     * The sorted id list of the last app request sent. It is compared with the current selection
     * to skip repeat requests.
     */
    private var latestAppRequestIds: List<Int> = emptyList()
    /**
     * Together with isOperating, this blocks the confirm button, and it also blocks the
     * select-all-apps toggle.
     */
    private var isAppsLoading = false
    private var isOperating = false

    /**
     * The extras are read before initViews because the page title depends on operationMode.
     * loadDeviceData runs last because its callback updates the views created here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_batch_uninstall)
        initialDeviceIds = intent.getIntArrayExtra(EXTRA_SELECTED_DEVICE_IDS)
        operationMode = intent.getStringExtra(EXTRA_OPERATION_MODE) ?: MODE_UNINSTALL
        initViews()
        setupListeners()
        loadDeviceData()
    }

    private fun initViews() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        tvTitle = findViewById(R.id.tv_title)
        tvDeviceCount = findViewById(R.id.tv_device_count)
        tvAppCount = findViewById(R.id.tv_app_count)
        tvFilterGroup = findViewById(R.id.tv_filter_group)
        tvFilterSort = findViewById(R.id.tv_filter_sort)
        tvAppsEmpty = findViewById(R.id.tv_apps_empty)
        btnConfirm = findViewById(R.id.btn_confirm)
        layoutAppsLoading = findViewById(R.id.layout_apps_loading)
        ivSelectAllDevices = findViewById(R.id.iv_select_all_devices)
        ivSelectAllApps = findViewById(R.id.iv_select_all_apps)

        rvDevices = findViewById(R.id.rv_devices)
        rvDevices.layoutManager = LinearLayoutManager(this)
        // Selection changes inside the adapter come back through onDeviceSelectionChanged, which
        // can start an app reload.
        deviceAdapter = DeviceAdapter(displayDevices, selectedDevices) { onDeviceSelectionChanged() }
        rvDevices.adapter = deviceAdapter

        rvApps = findViewById(R.id.rv_apps)
        rvApps.layoutManager = GridLayoutManager(this, 4)
        appAdapter = AppAdapter(appList, selectedAppPackages) { updateUI() }
        rvApps.adapter = appAdapter

        // Runs before any data arrives, so the page starts with zero counts and a disabled confirm
        // button.
        tvTitle.text = getPageTitle()
        updateGroupLabel()
        tvFilterSort.text = currentSortMode.label
        updateUI()
        updateAppsEmptyState("请选择设备后加载应用")
    }

    private fun setupListeners() {
        findViewById<View>(R.id.ll_filter_group).setOnClickListener { showGroupPopup(it) }
        findViewById<View>(R.id.ll_filter_sort).setOnClickListener { showSortPopup(it) }
        // Acts only on the visible devices. For example, if 2 of 3 visible devices are selected, a
        // tap selects all 3, and the next tap unselects those 3. Selected devices hidden by the
        // group filter stay selected either way.
        findViewById<View>(R.id.ll_select_all_devices).setOnClickListener {
            if (displayDevices.isEmpty()) return@setOnClickListener
            if (displayDevices.any { it !in selectedDevices }) {
                selectedDevices.addAll(displayDevices)
            } else {
                selectedDevices.removeAll(displayDevices.toSet())
            }
            deviceAdapter.notifyDataSetChanged()
            onDeviceSelectionChanged()
        }
        // Ignored while apps are loading, so a tap cannot select a list that is about to be
        // replaced.
        findViewById<View>(R.id.ll_select_all_apps).setOnClickListener {
            if (appList.isEmpty() || isAppsLoading) return@setOnClickListener
            if (appList.any { it.packageName !in selectedAppPackages }) {
                selectedAppPackages.addAll(appList.map { it.packageName })
            } else {
                selectedAppPackages.removeAll(appList.map { it.packageName }.toSet())
            }
            appAdapter.notifyDataSetChanged()
            updateUI()
        }
        // Repeats the checks behind the button's enabled state, but shows a toast that says which
        // selection is missing.
        btnConfirm.setOnClickListener {
            if (selectedDevices.isEmpty()) {
                CustomToast.showShort(this, "请选择至少一台设备")
                return@setOnClickListener
            }
            if (selectedAppPackages.isEmpty()) {
                CustomToast.showShort(this, "请选择要${getActionVerb()}的应用")
                return@setOnClickListener
            }
            showConfirmDialog()
        }
    }

    /**
     * Uses the user id from preferences. A new load replaces groups and devices and rebuilds the
     * selection only from the intent's ids.
     */
    private fun loadDeviceData() {
        RetrofitManager.apiService.getAllPhones(getUserId()).enqueue(object : Callback<BaseResponse<DeviceListResponse>> {
            override fun onResponse(call: Call<BaseResponse<DeviceListResponse>>, response: Response<BaseResponse<DeviceListResponse>>) {
                if (!response.isSuccessful) {
                    CustomToast.showShort(this@BatchUninstallActivity, "加载设备失败")
                    return
                }
                val body = response.body()
                // A null body also fails this test, and after it the compiler treats body as
                // non-null.
                if (body?.code != 200) {
                    CustomToast.showShort(this@BatchUninstallActivity, body?.msg ?: "加载设备失败")
                    return
                }
                groupList.clear()
                groupList.addAll(body.data.group.orEmpty())
                allDeviceList.clear()
                allDeviceList.addAll(body.data.nonExpiredIDsData.orEmpty())
                selectedDevices.clear()
                // Ids from the intent that match no loaded device are dropped without notice.
                initialDeviceIds?.toSet()?.let { ids ->
                    selectedDevices.addAll(allDeviceList.filter { it.phone_id in ids })
                }
                applyDeviceFilters()
                // Forced, so apps are fetched even when the selected id list equals the last one
                // requested.
                requestAppsForSelection(forceRefresh = true)
            }

            override fun onFailure(call: Call<BaseResponse<DeviceListResponse>>, t: Throwable) {
                Log.e(TAG, "加载设备失败", t)
                CustomToast.showShort(this@BatchUninstallActivity, "加载设备失败")
            }
        })
    }

    /**
     * Filters by group first and then sorts. sortedBy is stable, and DEFAULT keeps the filtered
     * list unchanged, so server order survives within equal keys.
     */
    private fun applyDeviceFilters() {
        val filtered = allDeviceList.filter { currentGroupId == null || it.group_id == currentGroupId }
        val sorted = when (currentSortMode) {
            // Sort key is the nickname when not blank, else the designation, else phone_identify.
            DeviceSortMode.NAME_ASC -> filtered.sortedBy { it.nick_name?.takeIf { name -> name.isNotBlank() } ?: it.device_designation ?: it.phone_identify }
            // Dates that fail to parse become Long.MAX_VALUE. They therefore sort last in
            // ascending order and first in descending order.
            DeviceSortMode.EXPIRE_ASC -> filtered.sortedBy { parseExpireTime(it.over_time) }
            DeviceSortMode.EXPIRE_DESC -> filtered.sortedByDescending { parseExpireTime(it.over_time) }
            else -> filtered
        }
        displayDevices.clear()
        displayDevices.addAll(sorted)
        deviceAdapter.notifyDataSetChanged()
        updateGroupLabel()
        tvFilterSort.text = currentSortMode.label
        updateUI()
    }

    private fun onDeviceSelectionChanged() {
        updateUI()
        requestAppsForSelection()
    }

    /**
     * The request key is the sorted, distinct id list, so selection order does not matter. Picking
     * device 5 then 3 gives [3, 5], the same as picking 3 then 5. An empty selection clears the
     * apps without a network call.
     */
    private fun requestAppsForSelection(forceRefresh: Boolean = false) {
        val deviceIds = getSelectedDeviceIds()
        if (deviceIds.isEmpty()) {
            latestAppRequestIds = emptyList()
            appList.clear()
            selectedAppPackages.clear()
            appAdapter.notifyDataSetChanged()
            setAppsLoading(false)
            updateAppsEmptyState("请选择设备后加载应用")
            updateUI()
            return
        }
        if (!forceRefresh && deviceIds == latestAppRequestIds) return

        // Recorded before the call is sent, so toggling back to the same selection while the call
        // is in flight does not send it again.
        latestAppRequestIds = deviceIds
        setAppsLoading(true)
        RetrofitManager.apiService.getDeviceApps(DeviceAppListRequest(deviceIds))
            .enqueue(object : Callback<FlexibleBaseResponse> {
                override fun onResponse(call: Call<FlexibleBaseResponse>, response: Response<FlexibleBaseResponse>) {
                    // Ignore responses for a device selection that is no longer current
                    if (deviceIds != getSelectedDeviceIds()) return
                    // All three failure branches below clear the apps and the app selection, which
                    // keeps the confirm button disabled until a good load.
                    val body = response.body()
                    if (!response.isSuccessful || body == null) {
                        setAppsLoading(false)
                        appList.clear()
                        selectedAppPackages.clear()
                        appAdapter.notifyDataSetChanged()
                        updateAppsEmptyState("应用加载失败")
                        updateUI()
                        CustomToast.showShort(this@BatchUninstallActivity, "加载应用失败")
                        return
                    }
                    if (body.code != 200) {
                        setAppsLoading(false)
                        appList.clear()
                        selectedAppPackages.clear()
                        appAdapter.notifyDataSetChanged()
                        // The server message is shown as both the empty text and the toast, with
                        // separate fallbacks when it is blank.
                        updateAppsEmptyState(body.msg.ifBlank { "暂无应用" })
                        updateUI()
                        CustomToast.showShort(this@BatchUninstallActivity, body.msg.ifBlank { "加载应用失败" })
                        return
                    }

                    // body.data arrives untyped, so it is written back to JSON and read again as
                    // DeviceAppListData. Any exception in that step gives null and leads to the
                    // parse-failure branch.
                    val data = runCatching {
                        Gson().fromJson(Gson().toJson(body.data), DeviceAppListData::class.java)
                    }.getOrNull()

                    if (data == null) {
                        setAppsLoading(false)
                        appList.clear()
                        selectedAppPackages.clear()
                        appAdapter.notifyDataSetChanged()
                        updateAppsEmptyState("应用解析失败")
                        updateUI()
                        CustomToast.showShort(this@BatchUninstallActivity, "应用解析失败")
                        return
                    }

                    // Keeps earlier picks that still exist. For example, an old selection {a, b}
                    // with a new list [b, c] leaves {b}.
                    val oldSelection = selectedAppPackages.toSet()
                    appList.clear()
                    // Keeps the first entry for each package across devices. It then sorts by app
                    // name, falling back to the package name when the name is blank.
                    appList.addAll(
                        data.apps
                            .distinctBy { it.package_name }
                            .sortedBy { it.app_name.takeIf { name -> name.isNotBlank() } ?: it.package_name }
                            .map { it.toRemoteAppInfo() }
                    )
                    selectedAppPackages.clear()
                    selectedAppPackages.addAll(appList.map { it.packageName }.filter { it in oldSelection })
                    appAdapter.notifyDataSetChanged()
                    // Must come before updateAppsEmptyState, because that method shows the empty
                    // text only when isAppsLoading is false.
                    setAppsLoading(false)
                    updateAppsEmptyState(if (appList.isEmpty()) "暂无可操作应用" else "")
                    updateUI()
                    // A partial node failure still shows the apps that did load, with only a
                    // warning toast.
                    if (data.node_results.any { !it.success }) {
                        CustomToast.showLong(this@BatchUninstallActivity, "部分节点应用加载失败")
                    }
                }

                override fun onFailure(call: Call<FlexibleBaseResponse>, t: Throwable) {
                    // The same stale-selection check as onResponse, so a late failure cannot clear
                    // the apps of a newer selection.
                    if (deviceIds != getSelectedDeviceIds()) return
                    Log.e(TAG, "加载应用失败", t)
                    setAppsLoading(false)
                    appList.clear()
                    selectedAppPackages.clear()
                    appAdapter.notifyDataSetChanged()
                    updateAppsEmptyState("应用加载失败")
                    updateUI()
                    CustomToast.showShort(this@BatchUninstallActivity, "加载应用失败")
                }
            })
    }

    /**
     * Derives every label and state from current data, so it is safe to call after any change. The
     * select-all device icon reflects only the visible devices.
     */
    fun updateUI() {
        tvDeviceCount.text = "已选择设备(${selectedDevices.size})"
        tvAppCount.text = "已选择应用(${selectedAppPackages.size})"
        btnConfirm.text = if (isOperating) "处理中..." else "确认(${selectedAppPackages.size})"
        btnConfirm.isEnabled = selectedDevices.isNotEmpty() && selectedAppPackages.isNotEmpty() && !isAppsLoading && !isOperating
        // Dims the button to show its disabled state.
        btnConfirm.alpha = if (btnConfirm.isEnabled) 1f else 0.65f

        val allDevicesSelected = displayDevices.isNotEmpty() && displayDevices.all { it in selectedDevices }
        ivSelectAllDevices.setImageResource(if (allDevicesSelected) R.drawable.liebiao_selected else R.drawable.liebiao_select)
        val allAppsSelected = appList.isNotEmpty() && appList.all { it.packageName in selectedAppPackages }
        ivSelectAllApps.setImageResource(if (allAppsSelected) R.drawable.liebiao_selected else R.drawable.liebiao_select)
    }

    /**
     * Turning loading on hides the empty text. Turning it off leaves that text to the following
     * updateAppsEmptyState call.
     */
    fun setAppsLoading(loading: Boolean) {
        isAppsLoading = loading
        layoutAppsLoading.visibility = if (loading) View.VISIBLE else View.GONE
        if (loading) {
            tvAppsEmpty.visibility = View.GONE
        }
        updateUI()
    }

    /**
     * The message is always stored, but it is shown only when loading is done and the list is
     * empty. Callers pass an empty string when apps exist.
     */
    fun updateAppsEmptyState(message: String) {
        val isEmpty = !isAppsLoading && appList.isEmpty()
        tvAppsEmpty.text = message
        tvAppsEmpty.visibility = if (isEmpty) View.VISIBLE else View.GONE
    }

    private fun showGroupPopup(anchor: View) {
        val popup = PopupMenu(this, anchor)
        // Item id -1 stands for all groups. Each real group uses its own id, so the click handler
        // can map the id straight back to currentGroupId.
        popup.menu.add(0, -1, 0, "全部")
        groupList.forEachIndexed { index, group -> popup.menu.add(0, group.id, index + 1, group.group_name) }
        popup.setOnMenuItemClickListener {
            currentGroupId = if (it.itemId == -1) null else it.itemId
            applyDeviceFilters()
            true
        }
        popup.show()
    }

    private fun showSortPopup(anchor: View) {
        val popup = PopupMenu(this, anchor)
        DeviceSortMode.values().forEachIndexed { index, mode -> popup.menu.add(0, index, index, mode.label) }
        popup.setOnMenuItemClickListener {
            // The item id is the ordinal assigned above, so it indexes values() directly.
            currentSortMode = DeviceSortMode.values()[it.itemId]
            applyDeviceFilters()
            true
        }
        popup.show()
    }

    private fun updateGroupLabel() {
        // Shows the default label when no group is chosen or the chosen id is no longer in
        // groupList.
        tvFilterGroup.text = groupList.firstOrNull { it.id == currentGroupId }?.group_name ?: "分组"
    }

    private fun showConfirmDialog() {
        showStyledConfirmDialog(
            "操作确认",
            "确认批量${getActionVerb()} ${selectedAppPackages.size} 个应用吗？"
        ) {
            executeOperation()
        }
    }

    /**
     * Dismisses before running the callback. The transparent window background lets the custom
     * layout's own shape show.
     */
    private fun showStyledConfirmDialog(title: String, message: String, onConfirm: () -> Unit) {
        val view = layoutInflater.inflate(R.layout.dialog_batch_confirm, null)
        val dialog = AlertDialog.Builder(this).setView(view).create()
        view.findViewById<TextView>(R.id.tv_dialog_title).text = title
        view.findViewById<TextView>(R.id.tv_dialog_message).text = message
        view.findViewById<View>(R.id.btn_dialog_cancel).setOnClickListener { dialog.dismiss() }
        view.findViewById<View>(R.id.btn_dialog_confirm).setOnClickListener {
            dialog.dismiss()
            onConfirm()
        }
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
    }

    /**
     * The request captures device ids and packages at this moment, so later selection changes do
     * not alter a call already sent.
     */
    private fun executeOperation() {
        val request = DeviceAppOperateRequest(
            getSelectedDeviceIds(),
            selectedAppPackages.toList(),
            getBackendOperation()
        )
        isOperating = true
        // Set directly here because updateUI is not called in this method. isOperating keeps later
        // updateUI calls from enabling the button again.
        btnConfirm.isEnabled = false
        btnConfirm.text = "处理中..."
        RetrofitManager.apiService.operateDeviceApps(request).enqueue(object : Callback<FlexibleBaseResponse> {
            override fun onResponse(call: Call<FlexibleBaseResponse>, response: Response<FlexibleBaseResponse>) {
                val body = response.body()
                if (!response.isSuccessful || body == null) {
                    restoreConfirmButton()
                    CustomToast.showShort(this@BatchUninstallActivity, "${getActionVerb()}失败")
                    return
                }
                if (body.code != 200) {
                    restoreConfirmButton()
                    CustomToast.showShort(this@BatchUninstallActivity, body.msg.ifBlank { "${getActionVerb()}失败" })
                    return
                }
                // restoreConfirmButton runs before the null check, so the button recovers whether
                // or not parsing succeeds.
                val data = runCatching {
                    Gson().fromJson(Gson().toJson(body.data), DeviceAppOperateData::class.java)
                }.getOrNull()
                restoreConfirmButton()
                if (data == null) {
                    CustomToast.showShort(this@BatchUninstallActivity, "${getActionVerb()}结果解析失败")
                    return
                }
                CustomToast.showLong(this@BatchUninstallActivity, "${getActionVerb()}完成，成功${data.success_count}，失败${data.fail_count}")
                // After an uninstall the device ids are unchanged, so a forced reload is needed to
                // show the remaining apps. Start and stop stay on the page if anything failed, and
                // close it otherwise.
                if (operationMode == MODE_UNINSTALL) {
                    requestAppsForSelection(forceRefresh = true)
                } else if (data.fail_count > 0 || data.node_results.any { !it.success }) {
                    return
                } else {
                    finish()
                }
            }

            override fun onFailure(call: Call<FlexibleBaseResponse>, t: Throwable) {
                Log.e(TAG, "${getActionVerb()}失败", t)
                restoreConfirmButton()
                CustomToast.showShort(this@BatchUninstallActivity, "网络连接失败")
            }
        })
    }

    /**
     * Clears isOperating before updateUI, so updateUI can enable the button again when the
     * selections allow it.
     */
    private fun restoreConfirmButton() {
        isOperating = false
        btnConfirm.text = "确认(${selectedAppPackages.size})"
        updateUI()
    }

    /**
     * distinct and sorted give a stable key, used both for the duplicate check and the
     * stale-response check.
     */
    fun getSelectedDeviceIds(): List<Int> = selectedDevices.map { it.phone_id }.distinct().sorted()

    /**
     * This method and the two below map the mode string to a title, a verb and a backend
     * operation. An unknown mode gets the uninstall value in each.
     */
    private fun getPageTitle(): String {
        return when (operationMode) {
            MODE_START -> "应用启动"
            MODE_STOP -> "应用停止"
            else -> "应用卸载"
        }
    }

    private fun getActionVerb(): String {
        return when (operationMode) {
            MODE_START -> "启动"
            MODE_STOP -> "停止"
            else -> "卸载"
        }
    }

    private fun getBackendOperation(): String {
        return when (operationMode) {
            MODE_START -> "start"
            MODE_STOP -> "stop"
            else -> "uninstall"
        }
    }

    /**
     * Returns 0 when no user id is stored.
     */
    private fun getUserId(): Int = getSharedPreferences("app_prefs", MODE_PRIVATE).getInt("user_id", 0)

    /**
     * substringAfter returns the whole string when the marker is missing. So
     * "data:image/png;base64,XXXX" yields "XXXX", and bare base64 passes through unchanged. Bad
     * base64 throws, and runCatching turns that into null.
     */
    private fun decodeAppIcon(appIcon: String?): android.graphics.Bitmap? {
        if (appIcon.isNullOrBlank()) return null
        // getOrPut treats a stored null as absent, so icons that failed to decode are decoded
        // again on each bind.
        return appIconCache.getOrPut(appIcon) {
            runCatching {
                val base64 = appIcon.substringAfter("base64,", appIcon)
                val bytes = Base64.decode(base64, Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }.getOrNull()
        }
    }

    private fun calculateRemainingTime(expireDateStr: String): String = TimeDisplayUtils.formatRemainingTime(expireDateStr).text

    /**
     * Uses a new formatter on every call with the fixed pattern. A parse failure or null result
     * becomes Long.MAX_VALUE.
     */
    private fun parseExpireTime(expireDateStr: String): Long = runCatching {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(expireDateStr)?.time ?: Long.MAX_VALUE
    }.getOrDefault(Long.MAX_VALUE)

    /**
     * Blank app names fall back to the package name, so every row has a label.
     */
    fun DeviceAppInfo.toRemoteAppInfo(): RemoteAppInfo = RemoteAppInfo(
        packageName = package_name,
        name = app_name.ifBlank { package_name },
        version = version,
        iconData = app_icon
    )

    /**
     * Declared as an inner class so it can reach calculateRemainingTime. It reads the activity's
     * displayDevices and selectedDevices through its constructor.
     */
    inner class DeviceAdapter(
        private val devices: List<DeviceInfo>,
        private val selected: MutableSet<DeviceInfo>,
        private val onUpdate: () -> Unit
    ) : RecyclerView.Adapter<DeviceAdapter.ViewHolder>() {
        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val tvName: TextView = v.findViewById(R.id.tv_device_name)
            val tvId: TextView = v.findViewById(R.id.tv_device_id)
            val tvTime: TextView = v.findViewById(R.id.tv_remaining_time)
            val ivStatus: ImageView = v.findViewById(R.id.iv_select_status)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_uninstall_device, parent, false)
        )

        override fun getItemCount() = devices.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val device = devices[position]
            // The name falls back from a non-blank nickname, to the designation, to a label built
            // from phone_id.
            holder.tvName.text = device.nick_name?.takeIf { it.isNotBlank() } ?: device.device_designation ?: "设备${device.phone_id}"
            holder.tvId.text = "ID: ${device.device_designation ?: device.phone_identify}"
            holder.tvTime.text = "剩余: ${calculateRemainingTime(device.over_time)}"
            holder.ivStatus.setImageResource(if (device in selected) R.drawable.liebiao_selected else R.drawable.liebiao_select)
            // Toggles the device in the shared set and redraws the row. onUpdate then leads to
            // onDeviceSelectionChanged, which may start an app reload.
            holder.itemView.setOnClickListener {
                if (device in selected) selected.remove(device) else selected.add(device)
                notifyItemChanged(position)
                onUpdate()
            }
        }
    }

    /**
     * Declared as an inner class so binding can call decodeAppIcon and use the activity's
     * resources.
     */
    inner class AppAdapter(
        private val apps: List<RemoteAppInfo>,
        private val selectedPackages: MutableSet<String>,
        private val onUpdate: () -> Unit
    ) : RecyclerView.Adapter<AppAdapter.ViewHolder>() {
        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val ivIcon: ImageView = v.findViewById(R.id.iv_app_icon)
            val tvName: TextView = v.findViewById(R.id.tv_app_name)
            val tvInfo: TextView = v.findViewById(R.id.tv_app_version)
            val tvPackage: TextView = v.findViewById(R.id.tv_app_size)
            val ivStatus: ImageView = v.findViewById(R.id.iv_select_status)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_uninstall_app, parent, false)
        )

        override fun getItemCount() = apps.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val app = apps[position]
            holder.tvName.text = app.name
            // Strips one leading V before adding one, so "V1.2" and "1.2" both show as V1.2.
            holder.tvInfo.text = if (app.version.isBlank()) "未知版本" else "V${app.version.removePrefix("V")}"
            holder.tvPackage.text = app.packageName
            holder.ivStatus.setImageResource(if (app.packageName in selectedPackages) R.drawable.liebiao_selected else R.drawable.liebiao_select)
            val bitmap = decodeAppIcon(app.iconData)
            // When there is no usable icon, the default drawable is decoded from resources on each
            // bind.
            holder.ivIcon.setImageBitmap(bitmap ?: BitmapFactory.decodeResource(resources, R.drawable.bg_device_default))
            // Toggles the package in the shared set. onUpdate only refreshes counters and does not
            // reload anything.
            holder.itemView.setOnClickListener {
                if (app.packageName in selectedPackages) selectedPackages.remove(app.packageName) else selectedPackages.add(app.packageName)
                notifyItemChanged(position)
                onUpdate()
            }
        }
    }
}
