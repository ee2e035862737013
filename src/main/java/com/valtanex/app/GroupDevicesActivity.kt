/*
 * Shows the devices of one group, chosen by the id and name passed as intent extras, and lets the
 * user rename or delete that group, add devices through AddGroupDeviceActivity, or move a single
 * device into another group. On start it requests this group's devices into deviceList and
 * groupDevicesMap, and separately requests every group into allGroupsList for the move picker.
 * Rename and move both send an UpdateGroupRequest carrying a whole phone_id to over_time map. So
 * rename waits until this group's devices have loaded, and a move first reads the target group's
 * devices and merges the moved device into them. Each network call is an enqueued Retrofit
 * callback that hides the shared progress bar when it finishes.
 */
package com.valtanex.app

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.network.model.DeviceListResponse
import com.valtanex.app.network.model.GroupInfo
import com.valtanex.app.network.model.UpdateGroupRequest
import com.valtanex.app.utils.CustomToast
import com.google.android.material.bottomsheet.BottomSheetDialog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GroupDevicesActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "GroupDevicesActivity"
        const val EXTRA_GROUP_ID = "group_id"
        const val EXTRA_GROUP_NAME = "group_name"
        /**
         * Request code for AddGroupDeviceActivity; onActivityResult reloads the list only when
         * this code comes back with RESULT_OK.
         */
        private const val REQUEST_ADD_DEVICE = 1001
    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyView: LinearLayout
    private lateinit var titleText: TextView
    private lateinit var btnAddDevice: Button
    private lateinit var adapter: GroupDeviceAdapter
    private val deviceList = mutableListOf<DeviceInfo>()
    /**
     * -1 means the id extra was missing; onCreate closes the screen in that case before any view
     * or request is set up.
     */
    private var groupId: Int = -1
    private var groupName: String = ""
    /**
     * Kept in step with deviceList and sent unchanged as group_phone when renaming; if two devices
     * share a phone_id, the later one's over_time wins.
     */
    private val groupDevicesMap = mutableMapOf<Int, String>() // 用于存储分组设备映射（phone_id -> over_time）
    /**
     * Set true by the first code-200 device response, even an empty one, and never cleared;
     * renameGroup refuses to send until it is true, so a rename never goes out with a group_phone
     * built before any list arrived.
     */
    private var groupDevicesLoaded = false

    // 所有分组列表，用于转移设备
    private val allGroupsList = mutableListOf<GroupInfo>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_devices)

        // 获取传递的参数
        groupId = intent.getIntExtra(EXTRA_GROUP_ID, -1)
        // Falls back to a fixed label when no name extra is given; the title and dialogs show it.
        groupName = intent.getStringExtra(EXTRA_GROUP_NAME) ?: "未知分组"

        // The return is needed because finish() does not stop onCreate; without it the views would
        // be bound and both loads would be sent for group -1.
        if (groupId == -1) {
            CustomToast.showShort(this, "分组ID无效")
            finish()
            return
        }

        initViews()
        setupListeners()
        // The two loads are independent and their callbacks may arrive in either order; neither
        // depends on the other.
        loadGroupDevices()
        loadAllGroups()
    }

    private fun initViews() {
        recyclerView = findViewById(R.id.recycler_view)
        progressBar = findViewById(R.id.progress_bar)
        emptyView = findViewById(R.id.empty_view)
        titleText = findViewById(R.id.title_text)
        btnAddDevice = findViewById(R.id.btn_add_device)

        // The title always has the form name(count); it starts at 0 and each load, rename or move
        // rewrites it from deviceList.size.
        titleText.text = "${groupName}(0)"

        recyclerView.layoutManager = LinearLayoutManager(this)

        // 设置适配器，传入两个点击回调（第一个不做处理）
        adapter = GroupDeviceAdapter(
            devices = deviceList,
            onItemClick = { device ->
            },
            onChangeGroupClick = { device ->
                showChangeGroupDialog(device)
            }
        )
        // deviceList is handed to the adapter as devices; the callbacks below mutate deviceList
        // and then call notifyDataSetChanged instead of giving the adapter a new list.
        recyclerView.adapter = adapter
    }

    private fun setupListeners() {
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_edit).setOnClickListener { showEditBottomSheet() }

        btnAddDevice.setOnClickListener {
            val intent = Intent(this, AddGroupDeviceActivity::class.java)
            intent.putExtra(EXTRA_GROUP_ID, groupId)
            intent.putExtra(EXTRA_GROUP_NAME, groupName)
            // Passes the same two extra keys this screen reads, and uses REQUEST_ADD_DEVICE so the
            // return can be told apart in onActivityResult.
            startActivityForResult(intent, REQUEST_ADD_DEVICE)
        }
    }

    /**
     * Each option dismisses the sheet before it opens its own dialog, so the two are never shown
     * together.
     */
    private fun showEditBottomSheet() {
        // 创建底部弹窗
        val bottomSheet = BottomSheetDialog(this)
        val view = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_group_edit, null)

        val tvRename = view.findViewById<TextView>(R.id.tv_rename_group)
        val tvDelete = view.findViewById<TextView>(R.id.tv_delete_group)
        val tvCancel = view.findViewById<TextView>(R.id.tv_cancel)

        tvRename.setOnClickListener {
            bottomSheet.dismiss()
            showRenameDialog()
        }

        tvDelete.setOnClickListener {
            bottomSheet.dismiss()
            showDeleteConfirmDialog()
        }

        tvCancel.setOnClickListener {
            bottomSheet.dismiss()
        }

        bottomSheet.setContentView(view)
        bottomSheet.show()
    }

    private fun showRenameDialog() {
        val editText = EditText(this)
        editText.setText(groupName)
        editText.inputType = android.text.InputType.TYPE_CLASS_TEXT
        editText.setPadding(50, 30, 50, 30)
        // Selecting the old name lets the first keystroke replace it.
        editText.selectAll()

        AlertDialog.Builder(this)
            .setTitle("修改分组名称")
            .setView(editText)
            .setPositiveButton("确定") { _, _ ->
                val newGroupName = editText.text.toString().trim()
                // The name is trimmed first, so a name of spaces only counts as blank; the dialog
                // closes in both cases and the user must reopen it after the toast.
                if (newGroupName.isNotBlank()) {
                    renameGroup(newGroupName)
                } else {
                    CustomToast.showShort(this, "分组名称不能为空")
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun showDeleteConfirmDialog() {
        AlertDialog.Builder(this)
            .setTitle("删除分组")
            .setMessage("确定要删除分组\"$groupName\"吗？删除后无法恢复。")
            .setPositiveButton("确定") { _, _ ->
                deleteGroup()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Keeps the group's devices and changes only the name, by sending groupDevicesMap as it is. If
     * no list has loaded yet, it starts a reload and returns, and the user must rename again. On
     * success the new name is stored, the title is redrawn and RESULT_OK is set, but the screen
     * stays open.
     */
    private fun renameGroup(newGroupName: String) {
        if (!groupDevicesLoaded) {
            CustomToast.showShort(this, "设备列表未加载，请稍后再试")
            loadGroupDevices()
            return
        }
        showLoading(true)

        // 构建请求：保持原有设备列表，只修改名称
        val request = UpdateGroupRequest(
            id = groupId,
            group_phone = groupDevicesMap,
            group_name = newGroupName,
            user_id = getUserId()
        )

        RetrofitManager.apiService.updateGroup(request).enqueue(object : Callback<BaseResponse<Any>> {
            override fun onResponse(call: Call<BaseResponse<Any>>, response: Response<BaseResponse<Any>>) {
                showLoading(false)
                if (response.isSuccessful) {
                    val body = response.body()
                    // Success needs both an HTTP success and code 200 in the body; a null body
                    // fails this check and falls through to the message branch.
                    if (body?.code == 200) {
                        CustomToast.showShort(this@GroupDevicesActivity, "修改分组名称成功")
                        groupName = newGroupName
                        titleText.text = "${groupName}(${deviceList.size})"
                        setResult(RESULT_OK)
                    } else {
                        CustomToast.showShort(this@GroupDevicesActivity, body?.msg ?: "修改分组名称失败")
                    }
                } else {
                    CustomToast.showShort(this@GroupDevicesActivity, "网络请求失败: ${response.code()}")
                }
            }

            override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                Log.e(TAG, "修改分组名称失败", t)
                CustomToast.showShort(this@GroupDevicesActivity, "网络连接失败")
                showLoading(false)
            }
        })
    }

    /**
     * On a code-200 reply the screen sets RESULT_OK and closes so the caller can refresh; every
     * other outcome only shows a toast and keeps the screen open.
     */
    private fun deleteGroup() {
        showLoading(true)

        // This endpoint takes the user and group ids as strings, so both ints are converted here.
        RetrofitManager.apiService.deleteGroup(getUserId().toString(), groupId.toString()).enqueue(object : Callback<BaseResponse<Any>> {
            override fun onResponse(call: Call<BaseResponse<Any>>, response: Response<BaseResponse<Any>>) {
                showLoading(false)
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body?.code == 200) {
                        CustomToast.showShort(this@GroupDevicesActivity, "删除分组成功")
                        setResult(RESULT_OK)
                        finish()
                    } else {
                        CustomToast.showShort(this@GroupDevicesActivity, body?.msg ?: "删除分组失败")
                    }
                } else {
                    CustomToast.showShort(this@GroupDevicesActivity, "网络请求失败: ${response.code()}")
                }
            }

            override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                Log.e(TAG, "删除分组失败", t)
                CustomToast.showShort(this@GroupDevicesActivity, "网络连接失败")
                showLoading(false)
            }
        })
    }

    /**
     * Every request takes the user id from app_prefs; when none is stored, 0 is sent.
     */
    private fun getUserId(): Int {
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        return prefs.getInt("user_id", 0)
    }

    /**
     * A cancelled or failed add returns without RESULT_OK and leaves the current list untouched.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_ADD_DEVICE && resultCode == RESULT_OK) {
            loadGroupDevices()
        }
    }

    /**
     * Replaces deviceList and groupDevicesMap with the server's list for this group. It runs on
     * start, after a successful add, and when a rename finds nothing loaded yet.
     */
    private fun loadGroupDevices() {
        showLoading(true)

        RetrofitManager.apiService
            .getGroupDevices(groupId, 1000, "desc", getUserId())
            .enqueue(object : Callback<BaseResponse<List<DeviceInfo>>> {
                override fun onResponse(
                    call: Call<BaseResponse<List<DeviceInfo>>>,
                    response: Response<BaseResponse<List<DeviceInfo>>>
                ) {
                    if (response.isSuccessful) {
                        val body = response.body()
                        if (body?.code == 200) {
                            val devices = body.data
                            // The old entries are cleared only on a code-200 reply; on any failure
                            // deviceList keeps its earlier rows while the empty view covers them.
                            deviceList.clear()
                            groupDevicesMap.clear() // 清空旧的映射
                            groupDevicesLoaded = true
                            // For example, a reload that returns no devices after three were shown
                            // clears both collections, sets the title to name(0) and shows the
                            // empty view without notifying the adapter, since the list is hidden.
                            if (devices != null && devices.isNotEmpty()) {
                                deviceList.addAll(devices)
                                // 存储分组设备映射，供修改分组使用
                                devices.forEach { device ->
                                    groupDevicesMap[device.phone_id] = device.over_time
                                }
                                titleText.text = "${groupName}(${deviceList.size})"
                                adapter.notifyDataSetChanged()
                                showEmptyView(false)
                            } else {
                                titleText.text = "${groupName}(0)"
                                showEmptyView(true)
                            }
                        } else {
                            val msg = body?.msg ?: "获取设备列表失败"
                            CustomToast.showShort(this@GroupDevicesActivity, msg)
                            showEmptyView(true)
                        }
                    } else {
                        CustomToast.showShort(this@GroupDevicesActivity, "网络请求失败: ${response.code()}")
                        showEmptyView(true)
                    }
                    // The spinner is hidden here, after the branches above, so every onResponse
                    // path ends with it gone; onFailure hides it on its own.
                    showLoading(false)
                }

                override fun onFailure(
                    call: Call<BaseResponse<List<DeviceInfo>>>,
                    t: Throwable
                ) {
                    Log.e(TAG, "获取设备列表失败", t)
                    CustomToast.showShort(this@GroupDevicesActivity, "网络连接失败")
                    showLoading(false)
                    showEmptyView(true)
                }
            })
    }

    private fun showLoading(isLoading: Boolean) {
        progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    /**
     * The empty view and the list are always shown as opposites, never both at once.
     */
    private fun showEmptyView(isEmpty: Boolean) {
        emptyView.visibility = if (isEmpty) View.VISIBLE else View.GONE
        recyclerView.visibility = if (isEmpty) View.GONE else View.VISIBLE
    }

    /**
     * Fills allGroupsList from the group field of the all-phones reply, which is used only by the
     * move picker. It shows no spinner, and its failures are only logged, leaving the list empty
     * so that showChangeGroupDialog asks again.
     */
    private fun loadAllGroups() {
        val userId = getUserId()
        RetrofitManager.apiService.getAllPhones(userId).enqueue(object : Callback<BaseResponse<DeviceListResponse>> {
            override fun onResponse(call: Call<BaseResponse<DeviceListResponse>>, response: Response<BaseResponse<DeviceListResponse>>) {
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body?.code == 200) {
                        val data = body.data
                        allGroupsList.clear()
                        val group = data.group
                        if (group != null && group.isNotEmpty()) {
                            allGroupsList.addAll(group)
                            Log.d(TAG, "加载到 ${allGroupsList.size} 个分组")
                        }
                    } else {
                        Log.e(TAG, "获取分组列表失败: ${body?.msg}")
                    }
                } else {
                    Log.e(TAG, "获取分组列表失败: ${response.code()}")
                }
            }

            override fun onFailure(call: Call<BaseResponse<DeviceListResponse>>, t: Throwable) {
                Log.e(TAG, "获取分组列表失败", t)
            }
        })
    }

    /**
     * An empty allGroupsList means the groups have not loaded or the load failed, so this starts a
     * new load and returns. The user has to tap again once it arrives.
     */
    private fun showChangeGroupDialog(device: DeviceInfo) {
        if (allGroupsList.isEmpty()) {
            CustomToast.showShort(this, "正在加载分组列表，请稍后再试")
            loadAllGroups()
            return
        }

        // 过滤掉当前分组（避免移到自己）
        val availableGroups = allGroupsList.filter { it.id != groupId }
        // Happens when the current group is the only one the account has.
        if (availableGroups.isEmpty()) {
            CustomToast.showShort(this, "没有其他分组可以转移")
            return
        }

        // The index given by the item list points into availableGroups, not allGroupsList. For
        // example, with groups 3, 5 and 8 while viewing 5, the choices are 3 and 8, and which = 1
        // picks group 8.
        val groupNames = availableGroups.map { it.group_name }.toTypedArray()

        AlertDialog.Builder(this)
            .setTitle("将 ${device.nick_name} 转移到")
            .setItems(groupNames) { _, which ->
                val targetGroup = availableGroups[which]
                transferDeviceToGroup(device, targetGroup)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * The spinner shown here stays up across two requests, the read of the target group and then
     * its update; it is hidden only by a failure in getTargetGroupDevices or by the
     * executeTransfer callback.
     */
    private fun transferDeviceToGroup(device: DeviceInfo, targetGroup: GroupInfo) {
        showLoading(true)

        // 获取目标分组的当前设备列表
        getTargetGroupDevices(targetGroup, device)
    }

    /**
     * Rebuilds the target group's full phone_id to over_time map, because the update sends the
     * whole map, and then adds the moved device with its own over_time. If the target holds phones
     * 11 and 12 and phone 20 is moved, the map has three entries. If the phone is already there,
     * its entry is overwritten and the count stays the same.
     */
    private fun getTargetGroupDevices(targetGroup: GroupInfo, deviceToTransfer: DeviceInfo) {
        // 获取目标分组的当前设备列表
        RetrofitManager.apiService.getGroupDevices(targetGroup.id, 1000, "desc", getUserId()).enqueue(object : Callback<BaseResponse<List<DeviceInfo>>> {
            override fun onResponse(
                call: Call<BaseResponse<List<DeviceInfo>>>,
                response: Response<BaseResponse<List<DeviceInfo>>>
            ) {
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body?.code == 200) {
                        val existingDevices = body.data ?: emptyList()
                        // 构建目标分组的设备映射
                        val updatedGroupDevicesMap = mutableMapOf<Int, String>()

                        // 添加已有设备
                        existingDevices.forEach { device ->
                            updatedGroupDevicesMap[device.phone_id] = device.over_time
                        }

                        // 添加要转移的设备（使用相同的到期时间）
                        updatedGroupDevicesMap[deviceToTransfer.phone_id] = deviceToTransfer.over_time

                        Log.d(TAG, "目标分组 ${targetGroup.group_name} 原有设备: ${existingDevices.size} 个")
                        Log.d(TAG, "转移后总设备数: ${updatedGroupDevicesMap.size} 个")

                        // 执行转移操作
                        executeTransfer(deviceToTransfer, targetGroup, updatedGroupDevicesMap)
                    } else {
                        // Each failure path here hides the spinner itself, since executeTransfer
                        // will not run to do it.
                        showLoading(false)
                        CustomToast.showShort(this@GroupDevicesActivity, "获取目标分组设备失败: ${body?.msg}")
                    }
                } else {
                    showLoading(false)
                    CustomToast.showShort(this@GroupDevicesActivity, "获取目标分组设备失败: ${response.code()}")
                }
            }

            override fun onFailure(call: Call<BaseResponse<List<DeviceInfo>>>, t: Throwable) {
                Log.e(TAG, "获取目标分组设备失败", t)
                showLoading(false)
                CustomToast.showShort(this@GroupDevicesActivity, "网络连接失败")
            }
        })    }

    // 使用传入的更新后的设备映射执行转移
    private fun executeTransfer(
        device: DeviceInfo,
        targetGroup: GroupInfo,
        updatedGroupDevicesMap: Map<Int, String>
    ) {
        // 构建更新请求
        val request = UpdateGroupRequest(
            id = targetGroup.id,
            group_phone = updatedGroupDevicesMap,
            group_name = targetGroup.group_name,
            user_id = getUserId()
        )

        // Only the target group is sent to the server; on success the moved device is removed from
        // this screen's own lists.
        RetrofitManager.apiService.updateGroup(request).enqueue(object : Callback<BaseResponse<Any>> {
            override fun onResponse(call: Call<BaseResponse<Any>>, response: Response<BaseResponse<Any>>) {
                showLoading(false)
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body?.code == 200) {
                        CustomToast.showShort(this@GroupDevicesActivity, "设备已转移到 ${targetGroup.group_name}")
                        // 刷新当前分组
                        deviceList.remove(device)
                        // Removing the phone_id keeps groupDevicesMap in step with deviceList, so
                        // a later rename of this group does not include the moved device in its
                        // group_phone.
                        groupDevicesMap.remove(device.phone_id)
                        titleText.text = "${groupName}(${deviceList.size})"
                        adapter.notifyDataSetChanged()
                        // The empty view only needs turning on here; the list had at least the
                        // moved device before, so it was visible.
                        if (deviceList.isEmpty()) {
                            showEmptyView(true)
                        }
                    } else {
                        CustomToast.showShort(this@GroupDevicesActivity, body?.msg ?: "转移设备失败")
                    }
                } else {
                    CustomToast.showShort(this@GroupDevicesActivity, "网络请求失败: ${response.code()}")
                }
            }

            override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                Log.e(TAG, "转移设备失败", t)
                CustomToast.showShort(this@GroupDevicesActivity, "网络连接失败")
                showLoading(false)
            }
        })
    }
}
