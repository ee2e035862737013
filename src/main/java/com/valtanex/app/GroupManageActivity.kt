/*
 * Loads the user's device groups and each group's devices, shows them as cards, and lets the user
 * add, rename and delete groups and move selected devices into another group. loadGroups fetches
 * the group list and sends one device request per group. A background thread waits on a
 * CountDownLatch for all of them, then refreshAdapterData rebuilds allGroupData in the server's
 * order on the UI thread. Every successful add, rename, delete or transfer calls loadGroups again,
 * so the screen is rebuilt from the server instead of being patched locally. One progress bar
 * serves all requests; in the transfer flow, executeTransfer hides the indicator that
 * transferDevicesToGroup turned on.
 */
package com.valtanex.app

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valtanex.app.adapter.GroupCardAdapter
import com.valtanex.app.adapter.GroupData
import com.valtanex.app.adapter.MoveGroupAdapter
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.network.model.DeviceListResponse
import com.valtanex.app.network.model.GroupInfo
import com.valtanex.app.network.model.UpdateGroupRequest
import com.valtanex.app.utils.CustomToast
import com.valtanex.app.utils.DeviceAvatarHelper
import java.util.LinkedHashMap
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Its view fields are lateinit and are assigned in initViews, so none of them can be touched
 * before onCreate has run it.
 */
class GroupManageActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView
    private lateinit var adapter: GroupCardAdapter

    private lateinit var tvTotalSelected: TextView
    private lateinit var btnMove: TextView

    /**
     * The same instance is passed to adapter.setData and to MoveGroupAdapter. refreshAdapterData
     * and the empty branch of loadGroups clear and refill it in place rather than replacing it.
     */
    private val allGroupData = mutableListOf<GroupData>()

    companion object {
        private const val TAG = "GroupManageActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_group_manage)
        // initViews must run first, because setupListeners and loadGroups use the views and the
        // adapter it assigns, and reading an unassigned lateinit field throws.
        initViews()
        setupListeners()
        loadGroups()
    }

    private fun initViews() {
        recyclerView = findViewById(R.id.recycler_view)
        progressBar = findViewById(R.id.progress_bar)
        tvEmpty = findViewById(R.id.tv_empty)
        tvTotalSelected = findViewById(R.id.tv_total_selected)
        btnMove = findViewById(R.id.btn_move)
        // tvEditGroups and bottomActionBar are declared further down the class, but they are
        // assigned here with the other views.
        tvEditGroups = findViewById(R.id.tv_edit_groups)
        bottomActionBar = findViewById(R.id.bottom_action_bar)

        recyclerView.layoutManager = LinearLayoutManager(this)
        // The first callback recounts the selected devices in the bottom bar. The second and third
        // open the rename and delete dialogs for the GroupData the adapter passes in.
        adapter = GroupCardAdapter({
            updateBottomSelectionBar()
        }, { group ->
            showRenameGroupDialog(group)
        }, { group ->
            showDeleteGroupConfirmDialog(group)
        })
        recyclerView.adapter = adapter
    }

    private fun setupListeners() {
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }

        findViewById<ImageView>(R.id.tv_add_group).setOnClickListener { showAddGroupDialog() }

        tvEditGroups.setOnClickListener {
            // The new state is derived from isEditMode, so each tap flips the flag, the label and
            // the bar together through setEditMode.
            setEditMode(!isEditMode)
        }

        btnMove.setOnClickListener {
            // The selection is held by the adapter rather than by this activity, so it is read
            // fresh when the button is clicked.
            val selectedDevices = adapter.getSelectedDevices()
            // With nothing selected, a toast asks the user to pick devices first and no dialog
            // opens.
            if (selectedDevices.isEmpty()) {
                CustomToast.showShort(this, "请先选择要移动的设备")
                return@setOnClickListener
            }

            val validPhoneIds = selectedDevices.joinToString(",") { it.id.toString() }
            // Passes on the selected DeviceInfo objects themselves; the destination group is
            // chosen later in the move dialog.
            showMoveGroupDialog(selectedDevices)
        }
    }

    private lateinit var tvEditGroups: TextView
    private lateinit var bottomActionBar: View
    /**
     * Only setEditMode writes this flag, and the edit button's click handler is its only caller.
     */
    private var isEditMode = false

    private fun setEditMode(enabled: Boolean) {
        isEditMode = enabled
        tvEditGroups.text = if (isEditMode) "完成" else "编辑"
        // The bar that holds the move button is hidden while editing, so devices can't be moved
        // while groups are being edited.
        bottomActionBar.visibility = if (isEditMode) View.GONE else View.VISIBLE
        // The adapter receives the same flag; how the cards change in edit mode is up to
        // GroupCardAdapter.
        adapter.setEditMode(enabled)
    }

    /**
     * Fetches the group list first. For a non-empty list, the per-group device requests and the
     * latch take over, and the method returns before the shared cleanup at the end, so the loading
     * indicator stays on until every group has answered.
     */
    private fun loadGroups() {
        showLoading(true)
        val apiService = RetrofitManager.apiService
        val userId = getUserId()
        // On Android, Retrofit delivers these callbacks on the main thread, so the views can be
        // changed directly inside them.
        apiService.getAllPhones(userId)
            .enqueue(object : Callback<BaseResponse<DeviceListResponse>> {

                override fun onResponse(
                    call: Call<BaseResponse<DeviceListResponse>>,
                    response: Response<BaseResponse<DeviceListResponse>>
                ) {
                    if (response.isSuccessful) {
                        val result = response.body()
                        // With ?. a null body yields null, which never equals 200, so a missing
                        // body falls to the same error branch as a non-200 code.
                        if (result?.code == 200) {
                            val groups = result.data.group
                            if (!groups.isNullOrEmpty()) {
                                // The latch counts one per group. loadGroupDevicesAndSync counts
                                // it down exactly once on every response and failure path, so
                                // await returns only after all groups have reported; three groups,
                                // for example, need three countDown calls.
                                val latch = java.util.concurrent.CountDownLatch(groups.size)

                                // Per-group results are appended here in whatever order their
                                // responses arrive, and every write is wrapped in synchronized on
                                // this list.
                                val tempDataWrapper = mutableListOf<GroupData>()

                                for (group in groups) {
                                    loadGroupDevicesAndSync(group, tempDataWrapper, latch)
                                }

                                // await blocks, so it runs on a plain worker thread. The main
                                // thread has to stay free to deliver the very callbacks that count
                                // the latch down.
                                Thread {
                                    latch.await()
                                    // Views and the adapter may only be changed on the UI thread,
                                    // so the rebuild is posted back there.
                                    runOnUiThread {
                                        refreshAdapterData(groups, tempDataWrapper)
                                        showEmpty(false)
                                        showLoading(false)
                                    }
                                }.start()
                                // 加载状态在所有分组设备加载完成后再关闭
                                return
                            } else {
                                // An empty or null group list still clears the old cards and
                                // resets the selection count before the empty message is shown.
                                allGroupData.clear()
                                adapter.setData(allGroupData)
                                updateBottomSelectionBar()
                                showEmpty(true)
                            }
                        } else {
                            // Falls back to a generic failure text when the server sends no
                            // message.
                            val msg = result?.msg ?: "获取分组列表失败"
                            CustomToast.showShort(this@GroupManageActivity, msg)
                            showEmpty(true)
                        }
                    } else {
                        CustomToast.showShort(
                            this@GroupManageActivity,
                            "网络请求失败: ${response.code()}"
                        )
                        showEmpty(true)
                    }
                    // Reached by every branch except the non-empty path, which returned above.
                    showLoading(false)
                }

                override fun onFailure(
                    call: Call<BaseResponse<DeviceListResponse>>,
                    t: Throwable
                ) {
                    // Only transport-level failures arrive here; HTTP error statuses come through
                    // onResponse instead.
                    Log.e(TAG, "获取分组列表失败", t)
                    CustomToast.showShort(this@GroupManageActivity, "网络连接失败")
                    showLoading(false)
                    showEmpty(true)
                }
            })
    }

    /**
     * Fetches one group's devices and adds exactly one GroupData for that group. When the request
     * fails or the code isn't 200, the entry has an empty device list, so refreshAdapterData finds
     * an entry for each group and the latch drops by one per group.
     */
    private fun loadGroupDevicesAndSync(
        group: com.valtanex.app.network.model.GroupInfo,
        tempDataWrapper: MutableList<GroupData>,
        latch: java.util.concurrent.CountDownLatch
    ) {
        val apiService = RetrofitManager.apiService
        // Only this single page of up to 100 devices, sorted descending, is requested; no further
        // pages are fetched for the cards.
        val perPage = 100
        val sort = "desc"
        val userId = getUserId()

        apiService.getGroupDevices(group.id, perPage, sort, userId)
            .enqueue(object : Callback<BaseResponse<List<DeviceInfo>>> {
                override fun onResponse(
                    call: Call<BaseResponse<List<DeviceInfo>>>,
                    response: Response<BaseResponse<List<DeviceInfo>>>
                ) {
                    if (response.isSuccessful) {
                        val result = response.body()
                        if (result?.code == 200) {
                            // A null data field is treated as a group with no devices.
                            val devices = result.data ?: emptyList()
                            synchronized(tempDataWrapper) {
                                tempDataWrapper.add(com.valtanex.app.adapter.GroupData(group, devices))
                            }
                        } else {
                            synchronized(tempDataWrapper) {
                                tempDataWrapper.add(
                                    com.valtanex.app.adapter.GroupData(
                                        group,
                                        emptyList()
                                    )
                                )
                            }
                        }
                    } else {
                        synchronized(tempDataWrapper) {
                            tempDataWrapper.add(
                                com.valtanex.app.adapter.GroupData(
                                    group,
                                    emptyList()
                                )
                            )
                        }
                    }
                    // countDown comes after the add in every branch, so the waiting thread can't
                    // see the count reach zero before this group's entry is in the list.
                    latch.countDown()
                }

                override fun onFailure(
                    call: Call<BaseResponse<List<DeviceInfo>>>,
                    t: Throwable
                ) {
                    // A transport failure still records the group, with no devices, so its card is
                    // shown rather than dropped.
                    synchronized(tempDataWrapper) {
                        tempDataWrapper.add(com.valtanex.app.adapter.GroupData(group, emptyList()))
                    }
                    latch.countDown()
                }
            })
    }

    /**
     * Rebuilds allGroupData in the order of the server's group list, because tempDataWrapper holds
     * responses in arrival order. If groups A, B and C answer as C, A, B, the cards still read A,
     * B, C.
     */
    private fun refreshAdapterData(
        groups: List<com.valtanex.app.network.model.GroupInfo>,
        tempDataWrapper: List<com.valtanex.app.adapter.GroupData>
    ) {
        allGroupData.clear()
        for (group in groups) {
            // find returns the first entry with a matching id, so if the same id appeared twice,
            // both cards would show that first entry.
            val data = tempDataWrapper.find { it.group.id == group.id }
            // loadGroupDevicesAndSync adds an entry for each group on every path, so this check
            // passes for each group in the list.
            if (data != null) {
                allGroupData.add(data)
            }
        }

        adapter.setData(allGroupData)

        // The devices of all groups go into one flat list, so a single enrichDevices call covers
        // every card.
        val tempDevices = allGroupData.flatMap { it.devices }
        // The callback redraws the whole list with notifyDataSetChanged once enrichDevices reports
        // back.
        DeviceAvatarHelper.enrichDevices(tempDevices) {
            adapter.notifyDataSetChanged()
        }

        // Recounts the selection after the data has been swapped in.
        updateBottomSelectionBar()
    }

    private fun updateBottomSelectionBar() {
        // The count is the size of the adapter's selected-device list; with nothing selected it
        // reads zero.
        val totalCount = adapter.getSelectedDevices().size
        tvTotalSelected.text = "已选择${totalCount}台设备"
    }

    /**
     * Checks the name itself as well as the dialog does, so a blank name from any caller is
     * rejected before a request is sent.
     */
    private fun addGroup(groupName: String) {
        if (groupName.isBlank()) {
            CustomToast.showShort(this, "分组名称不能为空")
            return
        }
        showLoading(true)
        // The user id is sent as a string here, while updateGroup and getGroupDevices take it as
        // an Int.
        val userId = getUserId().toString()
        val apiService = RetrofitManager.apiService
        apiService.addGroup(groupName, userId)
            .enqueue(object : Callback<BaseResponse<Any>> {
                override fun onResponse(
                    call: Call<BaseResponse<Any>>,
                    response: Response<BaseResponse<Any>>
                ) {
                    // Hidden first, so every outcome below, whether success or error, clears the
                    // indicator.
                    showLoading(false)
                    if (response.isSuccessful) {
                        val body = response.body()
                        if (body?.code == 200) {
                            CustomToast.showShort(this@GroupManageActivity, "添加分组成功")
                            // On success the whole screen reloads, so the new group's card comes
                            // from the server.
                            loadGroups()
                        } else {
                            val msg = body?.msg ?: "添加分组失败"
                            CustomToast.showShort(this@GroupManageActivity, msg)
                        }
                    } else {
                        CustomToast.showShort(
                            this@GroupManageActivity,
                            "网络请求失败: ${response.code()}"
                        )
                    }
                }

                override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                    showLoading(false)
                    Log.e(TAG, "添加分组失败", t)
                    CustomToast.showShort(this@GroupManageActivity, "网络连接失败")
                }
            })
    }

    /**
     * Builds a centered dialog from dialog_add_group; the rename dialog reuses the same layout
     * with a different title.
     */
    private fun showAddGroupDialog() {
        val dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar)
        dialog.setContentView(R.layout.dialog_add_group)
        val window = dialog.window
        window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.5f)
            setGravity(android.view.Gravity.CENTER)
            val params = attributes
            // The width is 80% of the screen width, so a 1080 px wide screen gives 864 px; the
            // height fits the content.
            params.width = (resources.displayMetrics.widthPixels * 0.8).toInt()
            params.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT
            attributes = params
        }
        val etGroupName = dialog.findViewById<EditText>(R.id.et_group_name)
        val tvTitle = dialog.findViewById<TextView>(R.id.tv_dialog_title)
        tvTitle.text = "添加分组"
        val btnCancel = dialog.findViewById<TextView>(R.id.btn_cancel)
        val btnConfirm = dialog.findViewById<TextView>(R.id.btn_confirm)
        btnCancel.setOnClickListener { dialog.dismiss() }
        btnConfirm.setOnClickListener {
            // The name is trimmed, so a name of only spaces becomes empty and is refused.
            val groupName = etGroupName.text.toString().trim()
            if (groupName.isBlank()) {
                CustomToast.showShort(this, "请输入分组名称")
                return@setOnClickListener
            }
            // The dialog closes before the request starts, and the result is then reported by
            // toast.
            dialog.dismiss()
            addGroup(groupName)
        }
        dialog.show()
        // Requesting focus together with the always-visible soft input mode brings up the keyboard
        // on the name field as the dialog opens.
        etGroupName.requestFocus()
        window?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    // === 重命名分组 ===
    private fun showRenameGroupDialog(groupData: GroupData) {
        // Uses the same window setup as the add dialog: transparent, dimmed behind at half
        // strength, centered and 80% of the screen width.
        val dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar)
        dialog.setContentView(R.layout.dialog_add_group)
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.5f)
            setGravity(android.view.Gravity.CENTER)
            val params = attributes
            params.width = (resources.displayMetrics.widthPixels * 0.8).toInt()
            params.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT
            attributes = params
        }

        dialog.findViewById<TextView>(R.id.tv_dialog_title).text = "重命名分组"
        val etGroupName = dialog.findViewById<EditText>(R.id.et_group_name)
        // Prefilled with the current name and the cursor placed at its end, so the user can edit
        // the name rather than retype it.
        etGroupName.setText(groupData.group.group_name)
        etGroupName.setSelection(etGroupName.text.length)

        dialog.findViewById<TextView>(R.id.btn_cancel).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<TextView>(R.id.btn_confirm).setOnClickListener {
            val newName = etGroupName.text.toString().trim()
            if (newName.isBlank()) {
                CustomToast.showShort(this, "请输入分组名称")
                return@setOnClickListener
            }
            // An unchanged name closes the dialog with no request and no reload.
            if (newName == groupData.group.group_name) {
                dialog.dismiss()
                return@setOnClickListener
            }
            dialog.dismiss()
            renameGroup(groupData, newName)
        }
        dialog.show()
        etGroupName.requestFocus()
        dialog.window?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    /**
     * group_phone is left at its default in UpdateGroupRequest here; only executeTransfer fills
     * it.
     */
    private fun renameGroup(groupData: GroupData, newName: String) {
        // 使用 UpdateGroupRequest 模型
        val request = UpdateGroupRequest(
            id = groupData.group.id,
            group_name = newName,
            user_id = getUserId()
        )
        showLoading(true)
        RetrofitManager.apiService.updateGroup(request)
            .enqueue(object : Callback<BaseResponse<Any>> {
                override fun onResponse(
                    call: Call<BaseResponse<Any>>,
                    response: Response<BaseResponse<Any>>
                ) {
                    showLoading(false)
                    val result = response.body()
                    // A non-2xx response and a body code other than 200 share one error branch.
                    // For non-2xx responses body() is null, so the toast then falls back to the
                    // generic text.
                    if (response.isSuccessful && result?.code == 200) {
                        CustomToast.showShort(this@GroupManageActivity, "分组重命名成功")
                        loadGroups()
                    } else {
                        CustomToast.showShort(
                            this@GroupManageActivity,
                            result?.msg ?: "分组重命名失败"
                        )
                    }
                }

                override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                    showLoading(false)
                    Log.e(TAG, "分组重命名失败", t)
                    CustomToast.showShort(this@GroupManageActivity, "网络连接失败")
                }
            })
    }

    private fun showDeleteGroupConfirmDialog(groupData: GroupData) {
        // An empty group gets only the note that deletion can't be undone. Otherwise the message
        // gives the device count and says the devices become ungrouped rather than deleted.
        val tip = if (groupData.devices.isEmpty()) {
            "删除后无法恢复。"
        } else {
            "该分组包含${groupData.devices.size}台设备，删除后设备将变为未分组，不会删除或回收设备。"
        }

        // Cancel has no listener and only closes the dialog; the delete button calls deleteGroup.
        AlertDialog.Builder(this)
            .setTitle("删除分组")
            .setMessage("确定删除分组\"${groupData.group.group_name}\"吗？$tip")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ -> deleteGroup(groupData) }
            .show()
    }

    private fun deleteGroup(groupData: GroupData) {
        showLoading(true)
        // Both the user id and the group id are converted to strings for this call.
        RetrofitManager.apiService.deleteGroup(getUserId().toString(), groupData.group.id.toString())
            .enqueue(object : Callback<BaseResponse<Any>> {
                override fun onResponse(
                    call: Call<BaseResponse<Any>>,
                    response: Response<BaseResponse<Any>>
                ) {
                    showLoading(false)
                    val result = response.body()
                    // Uses the same combined check as renameGroup; on success the list reloads
                    // from the server.
                    if (response.isSuccessful && result?.code == 200) {
                        CustomToast.showShort(this@GroupManageActivity, "分组删除成功")
                        loadGroups()
                    } else {
                        CustomToast.showShort(
                            this@GroupManageActivity,
                            result?.msg ?: "分组删除失败"
                        )
                    }
                }

                override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                    showLoading(false)
                    Log.e(TAG, "分组删除失败", t)
                    CustomToast.showShort(this@GroupManageActivity, "网络连接失败")
                }
            })
    }

    fun showLoading(isLoading: Boolean) {
        progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    private fun showEmpty(isEmpty: Boolean) {
        tvEmpty.visibility = if (isEmpty) View.VISIBLE else View.GONE
    }

    /**
     * Reads the Int stored under user_id in app_prefs. When nothing is stored it returns 0, and
     * every request on this screen then sends 0.
     */
    private fun getUserId(): Int {
        val sp = getSharedPreferences("app_prefs", MODE_PRIVATE)
        return sp.getInt("user_id", 0)
    }

    // === Dialog 显式指定 Theme 并处理状态栏 ===
    private fun showMoveGroupDialog(selectedDevices: List<DeviceInfo>) {
        // Opens a side panel that lists the loaded groups. Confirming passes the selected devices
        // and the chosen group to transferDevicesToGroup.
        val context = this

        // 显式指定全屏主题
        val dialog = Dialog(context, android.R.style.Theme_Translucent_NoTitleBar)
        dialog.setContentView(R.layout.dialog_move_group)

        val window = dialog.window
        window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.5f)
            decorView.setPadding(0, 0, 0, 0)
            // END gravity, together with the full height set below, pins the panel to the end edge
            // of the screen.
            setGravity(android.view.Gravity.END)

            // 关键：针对全面屏的处理，内容延伸到状态栏和导航栏
            decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    )
            // 状态栏使用深色图标
            decorView.systemUiVisibility = decorView.systemUiVisibility or
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = Color.TRANSPARENT
            navigationBarColor = Color.TRANSPARENT

            // 设置宽度为屏幕的 80%
            val params = attributes
            // Uses the same 80% width as the other dialogs, but the height is MATCH_PARENT, so the
            // panel spans the full screen height.
            params.width = (resources.displayMetrics.widthPixels * 0.8).toInt()
            params.height = android.view.WindowManager.LayoutParams.MATCH_PARENT
            attributes = params
        }

        val recycler = dialog.findViewById<RecyclerView>(R.id.recycler_groups)
        val btnConfirm = dialog.findViewById<TextView>(R.id.btn_confirm_move)

        recycler.layoutManager = LinearLayoutManager(context)

        // === 关键：创建 Adapter 并保存引用 ===
        val moveAdapter = MoveGroupAdapter(allGroupData) {
            // 选中状态改变时的回调（可选）
        }
        // The adapter is given allGroupData itself, so it lists the groups from the last completed
        // load.
        recycler.adapter = moveAdapter

        btnConfirm.setOnClickListener {
            // === 关键：使用 moveAdapter 获取选中分组 ===
            val selectedGroupData = moveAdapter.getSelectedGroup()

            // Confirming with no group picked shows a toast and keeps the dialog open.
            if (selectedGroupData == null) {
                CustomToast.showShort(this, "请选择目标分组")
                return@setOnClickListener
            }

            dialog.dismiss()
            // Only the chosen group's GroupInfo is passed on; transferDevicesToGroup fetches that
            // group's devices again.
            transferDevicesToGroup(selectedDevices, selectedGroupData.group)
        }

        dialog.show()
    }

    /**
     * Moves devices in two steps: it reads the target group's current devices and merges in the
     * selected ones, then executeTransfer writes the merged map back. The loading indicator stays
     * on across both requests.
     */
    private fun transferDevicesToGroup(devices: List<DeviceInfo>, targetGroup: GroupInfo) {
        showLoading(true)
        val apiService = RetrofitManager.apiService
        // The limit is 1000 here, against 100 when the cards are built, so the merge starts from a
        // larger page of the target group's devices.
        apiService.getGroupDevices(
            groupId = targetGroup.id,
            limit = 1000,
            sort = "desc",
            userId = getUserId()
        ).enqueue(object : Callback<BaseResponse<List<DeviceInfo>>> {
            override fun onResponse(
                call: Call<BaseResponse<List<DeviceInfo>>>,
                response: Response<BaseResponse<List<DeviceInfo>>>
            ) {
                if (response.isSuccessful) {
                    val result = response.body()
                    if (result?.code == 200) {
                        // A null list is treated as an empty target group.
                        val existingDevices = result.data ?: emptyList<DeviceInfo>()
                        // 目标分组已有设备与待转移设备合并：phone_id -> over_time
                        val updatedGroupDevicesMap = LinkedHashMap<Int, String>()
                        // Existing devices go in first, then the moved ones. A phone_id already in
                        // the group keeps its position but takes the moved device's over_time:
                        // existing {5: a, 7: b} plus moved {7: c, 9: d} gives {5: a, 7: c, 9: d}.
                        for (device in existingDevices) {
                            updatedGroupDevicesMap[device.phone_id] = device.over_time
                        }
                        for (device in devices) {
                            updatedGroupDevicesMap[device.phone_id] = device.over_time
                        }
                        // The indicator is left on; executeTransfer hides it when the update
                        // finishes.
                        executeTransfer(targetGroup, updatedGroupDevicesMap)
                    } else {
                        // Each failure path here hides the indicator itself, because
                        // executeTransfer is never reached.
                        showLoading(false)
                        CustomToast.showShort(
                            this@GroupManageActivity,
                            "获取目标分组设备失败: ${result?.msg}"
                        )
                    }
                } else {
                    showLoading(false)
                    CustomToast.showShort(
                        this@GroupManageActivity,
                        "获取目标分组设备失败: ${response.code()}"
                    )
                }
            }

            override fun onFailure(
                call: Call<BaseResponse<List<DeviceInfo>>>,
                t: Throwable
            ) {
                showLoading(false)
                CustomToast.showShort(this@GroupManageActivity, "网络连接失败")
            }
        })
    }

    /**
     * Sends the target group's full phone_id-to-over_time map in one updateGroup call, along with
     * its current name and the user id. Callers pass the merged map with the existing devices
     * included, as transferDevicesToGroup does.
     */
    fun executeTransfer(targetGroup: GroupInfo, updatedGroupDevicesMap: Map<Int, String>) {
        // 构造新的请求参数
        val request = UpdateGroupRequest(
            id = targetGroup.id,
            group_phone = updatedGroupDevicesMap,
            group_name = targetGroup.group_name,
            user_id = getUserId()
        )

        val apiService = RetrofitManager.apiService
        apiService.updateGroup(request).enqueue(object : Callback<BaseResponse<Any>> {
            override fun onResponse(
                call: Call<BaseResponse<Any>>,
                response: Response<BaseResponse<Any>>
            ) {
                // Hides the indicator that transferDevicesToGroup turned on.
                showLoading(false)
                if (response.isSuccessful) {
                    val result = response.body()
                    if (result?.code == 200) {
                        CustomToast.showShort(
                            this@GroupManageActivity,
                            "设备已转移到 ${targetGroup.group_name}"
                        )
                        // Reloads, so the cards are rebuilt from the server's updated groups.
                        loadGroups()
                    } else {
                        CustomToast.showShort(
                            this@GroupManageActivity,
                            result?.msg ?: "转移设备失败"
                        )
                    }
                } else {
                    CustomToast.showShort(
                        this@GroupManageActivity,
                        "网络请求失败: ${response.code()}"
                    )
                }
            }

            override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                CustomToast.showShort(this@GroupManageActivity, "网络连接失败")
                showLoading(false)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Reloads each time the screen comes back to the foreground; on first start this runs
        // right after the load started in onCreate.
        loadGroups()
    }
}
