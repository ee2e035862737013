/*
 * Shows the authorization records for the one order number passed in the launching Intent and,
 * when the current user granted them and at least one is active, lets the user pick devices and
 * batch-cancel or extend them. onCreate copies the Intent extras into the header fields and draws
 * the page from them. loadRecordDetails then fetches the records, keeps those of this order,
 * recomputes isManagement and redraws the header, title, bottom bar and list. The cancel and
 * extend dialogs send one request per selected authId in parallel and count the replies. After the
 * last reply, onBatchActionComplete shows a summary toast and reloads the page.
 */
package com.valtanex.app

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valtanex.app.adapter.AuthDevice
import com.valtanex.app.adapter.AuthDeviceManageAdapter
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.AuthCancelRequest
import com.valtanex.app.network.model.AuthExtendData
import com.valtanex.app.network.model.AuthExtendRequest
import com.valtanex.app.network.model.AuthRecordData
import com.valtanex.app.network.model.AuthRecordsData
import com.valtanex.app.network.model.AuthRecordsRequest
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.utils.AuthErrorMessageUtils
import com.valtanex.app.utils.CustomToast
import com.valtanex.app.utils.TimeDisplayUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AuthDeviceManageActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: AuthDeviceManageAdapter

    private lateinit var tvTitle: TextView
    private lateinit var tvAuthUserLabel: TextView
    private lateinit var tvAuthUser: TextView
    private lateinit var tvAuthType: TextView
    private lateinit var tvAuthPermission: TextView

    private lateinit var bottomBar: View
    /**
     * Starts from the Intent but is overwritten by canManageRecords once records load; every
     * action handler checks it, so the bottom-bar actions stop working if the server records show
     * this user cannot manage them.
     */
    private var isManagement = true
    /**
     * Set when a batch starts and cleared only in onBatchActionComplete; executeExtend and
     * executeCancel return at once while it is true.
     */
    private var isActionLoading = false
    /**
     * Used to pick this page's rows out of the fetched list; when blank, nothing is requested.
     */
    private var currentOrderId = ""

    // 页面头部展示数据
    private var currentAuthUser = ""
    private var currentAuthTypeLabel = "已授权"
    private var currentPermissionLabel = "仅观看"
    private var isReceivedAuth = false

    private lateinit var ivSelectAll: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth_device_manage)

        // Defaults when extras are missing: management on, not a received authorization, empty
        // order and user.
        isManagement = intent.getBooleanExtra("is_management", true)
        currentOrderId = intent.getStringExtra("order_id").orEmpty()
        currentAuthUser = intent.getStringExtra("auth_user").orEmpty()
        isReceivedAuth = intent.getBooleanExtra("is_received_auth", false)
        // isReceivedAuth must be read first, because a missing or blank label falls back to a
        // value chosen from it.
        currentAuthTypeLabel = intent.getStringExtra("auth_type_label").orEmpty()
            .ifBlank { if (isReceivedAuth) "被授权" else "已授权" }
        currentPermissionLabel = intent.getStringExtra("auth_permission_label").orEmpty()
            .ifBlank { "仅观看" }

        // Order matters: applyPageMode inside initViews needs the header views, and
        // loadRecordDetails needs the adapter built by setupRecyclerView.
        setupImmersion()
        initViews()
        setupRecyclerView()
        loadRecordDetails()
    }

    private fun setupImmersion() {
        // Content draws behind the system bars; dark status-bar icons keep them visible on the
        // white bar.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.WHITE
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true
    }

    private fun initViews() {
        findViewById<TextView>(R.id.tv_order_id).text =
            if (currentOrderId.isBlank()) "--" else currentOrderId
        tvTitle = findViewById(R.id.layout_auth_device_manage_title)
        tvAuthUserLabel = findViewById(R.id.tv_auth_user_label)
        tvAuthUser = findViewById(R.id.tv_auth_user)
        tvAuthType = findViewById(R.id.tv_auth_type)
        tvAuthPermission = findViewById(R.id.tv_auth_permission)
        bottomBar = findViewById(R.id.layout_bottom_bar)
        ivSelectAll = findViewById(R.id.iv_select_all_check)

        tvAuthUser.text = if (currentAuthUser.isBlank()) "--" else currentAuthUser
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }

        // 首屏先按传入身份摆 UI，接口返回后再用真实 records 再确认一次。
        applyPageMode()

        // Toggles: if every row is already selected it clears them all, otherwise it selects all;
        // ignored outside management mode.
        findViewById<View>(R.id.layout_select_all).setOnClickListener {
            if (!isManagement) return@setOnClickListener
            val selectAll = !adapter.isAllSelected()
            adapter.selectAll(selectAll)
            updateSelectAllUI(selectAll)
        }

        // Cancel and extend both need at least one selected row before their dialog opens.
        findViewById<View>(R.id.btn_cancel_auth).setOnClickListener {
            if (!isManagement) return@setOnClickListener
            val selected = adapter.getSelectedDevices()
            if (selected.isEmpty()) {
                CustomToast.showShort(this, "请先选择设备")
            } else {
                showCancelConfirmDialog(selected)
            }
        }

        findViewById<View>(R.id.btn_extend_auth).setOnClickListener {
            if (!isManagement) return@setOnClickListener
            val selected = adapter.getSelectedDevices()
            if (selected.isEmpty()) {
                CustomToast.showShort(this, "请先选择设备")
            } else {
                showExtendDialog(selected)
            }
        }
    }

    private fun setupRecyclerView() {
        recyclerView = findViewById(R.id.recycler_view)
        // Starts empty with the mode known at launch; later mode changes are pushed through
        // updateManagementMode. The callback keeps the select-all icon in step with
        // adapter.isAllSelected().
        adapter = AuthDeviceManageAdapter(emptyList(), isManagement) {
            if (isManagement) {
                updateSelectAllUI(adapter.isAllSelected())
            }
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun updateSelectAllUI(isSelected: Boolean) {
        // Returns early if the icon view has not been assigned yet.
        if (!::ivSelectAll.isInitialized) return
        ivSelectAll.setImageResource(if (isSelected) R.drawable.ic_auth_checked else R.drawable.ic_auth_unchecked)
    }

    private fun loadRecordDetails() {
        // Without an order number no request is made, the list is cleared and the page keeps its
        // Intent-based mode.
        if (currentOrderId.isBlank()) {
            CustomToast.showShort(this, "授权单号为空")
            adapter.updateData(emptyList())
            return
        }

        // One page of up to 500 records is requested; rows for this order are matched only within
        // that page.
        val request = AuthRecordsRequest(
            page = 1,
            pageSize = 500,
            status = 0
        )

        RetrofitManager.getApiService().getAuthRecords(request)
            .enqueue(object : Callback<BaseResponse<AuthRecordsData>> {
                override fun onResponse(
                    call: Call<BaseResponse<AuthRecordsData>>,
                    response: Response<BaseResponse<AuthRecordsData>>
                ) {
                    if (!response.isSuccessful) {
                        CustomToast.showShort(this@AuthDeviceManageActivity, "网络请求失败: ${response.code()}")
                        adapter.updateData(emptyList())
                        return
                    }

                    val body = response.body()
                    if (body == null || body.code != 200) {
                        CustomToast.showShort(this@AuthDeviceManageActivity, body?.msg ?: "获取授权详情失败")
                        adapter.updateData(emptyList())
                        return
                    }

                    // Keeps records whose auth_no equals the order id; for example, 3 returned
                    // records with 2 matching give 2 rows.
                    val filteredRecords = body.data.list.filter { it.auth_no == currentOrderId }
                    // With no match the header keeps the values taken from the Intent.
                    if (filteredRecords.isNotEmpty()) {
                        bindSummary(filteredRecords)
                    }

                    // An empty match makes management false, which hides the bottom bar. The
                    // adapter's mode is switched before its new rows are set.
                    isManagement = canManageRecords(filteredRecords)
                    adapter.updateManagementMode(isManagement)
                    applyPageMode()
                    adapter.updateData(filteredRecords.map { it.toAuthDevice() })
                    if (isManagement) {
                        updateSelectAllUI(adapter.isAllSelected())
                    }
                }

                // A transport failure clears the list but leaves the mode and header unchanged.
                override fun onFailure(call: Call<BaseResponse<AuthRecordsData>>, t: Throwable) {
                    CustomToast.showShort(this@AuthDeviceManageActivity, "网络连接失败")
                    adapter.updateData(emptyList())
                }
            })
    }

    /**
     * Sends one extend request per id and tallies the replies in local counters captured by the
     * callbacks. Retrofit on Android delivers these callbacks on the main thread, so the counters
     * are updated one at a time. The summary runs once, when finishedCount reaches authIds.size.
     * For example, 3 ids with 2 successes and 1 failure call onBatchActionComplete(2, 1, ...)
     * after the third reply.
     */
    private fun executeExtend(authIds: List<Int>, duration: Int, durationUnit: String) {
        if (isActionLoading) return
        if (authIds.isEmpty()) {
            CustomToast.showShort(this, "未找到可操作的授权记录")
            return
        }

        isActionLoading = true
        var successCount = 0
        var failCount = 0
        var finishedCount = 0
        var latestExpiredAt: String? = null
        var failureMessage: String? = null

        authIds.forEach { authId ->
            val request = AuthExtendRequest(
                auth_id = authId,
                duration = duration,
                duration_unit = durationUnit
            )

            RetrofitManager.getApiService().extendAuthorizedDevice(request)
                .enqueue(object : Callback<BaseResponse<AuthExtendData>> {
                    override fun onResponse(
                        call: Call<BaseResponse<AuthExtendData>>,
                        response: Response<BaseResponse<AuthExtendData>>
                    ) {
                        val body = response.body()
                        if (response.isSuccessful && body?.code == 200) {
                            successCount++
                            latestExpiredAt = body.data?.new_expired_at ?: latestExpiredAt
                        } else {
                            failCount++
                            if (failureMessage == null) {
                                failureMessage = AuthErrorMessageUtils.readable(
                                    body?.msg,
                                    fallback = "授权加时失败，请稍后重试",
                                    isExtend = true
                                )
                            }
                        }

                        finishedCount++
                        if (finishedCount == authIds.size) {
                            onBatchActionComplete(successCount, failCount, "加时", latestExpiredAt, failureMessage)
                        }
                    }

                    // A transport error counts as a failure and supplies a network message if none
                    // was recorded yet.
                    override fun onFailure(call: Call<BaseResponse<AuthExtendData>>, t: Throwable) {
                        failCount++
                        if (failureMessage == null) {
                            failureMessage = "授权加时失败，请检查网络后重试"
                        }
                        finishedCount++
                        if (finishedCount == authIds.size) {
                            onBatchActionComplete(successCount, failCount, "加时", latestExpiredAt, failureMessage)
                        }
                    }
                })
        }
    }

    /**
     * Same parallel counting as executeExtend but without expiry or message tracking, so a partial
     * failure shows the generic "请重试" suffix.
     */
    private fun executeCancel(authIds: List<Int>) {
        if (isActionLoading) return
        if (authIds.isEmpty()) {
            CustomToast.showShort(this, "未找到可操作的授权记录")
            return
        }

        isActionLoading = true
        var successCount = 0
        var failCount = 0
        var finishedCount = 0

        authIds.forEach { authId ->
            RetrofitManager.getApiService().cancelAuthorizedDevice(AuthCancelRequest(auth_id = authId))
                .enqueue(object : Callback<BaseResponse<Any>> {
                    override fun onResponse(
                        call: Call<BaseResponse<Any>>,
                        response: Response<BaseResponse<Any>>
                    ) {
                        val body = response.body()
                        if (response.isSuccessful && body?.code == 200) {
                            successCount++
                        } else {
                            failCount++
                        }

                        finishedCount++
                        if (finishedCount == authIds.size) {
                            onBatchActionComplete(successCount, failCount, "取消授权", null, null)
                        }
                    }

                    override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                        failCount++
                        finishedCount++
                        if (finishedCount == authIds.size) {
                            onBatchActionComplete(successCount, failCount, "取消授权", null, null)
                        }
                    }
                })
        }
    }

    /**
     * Builds the toast from the tallies. Example: 3 successes and 0 failures for 加时 with an expiry
     * gives "加时成功 3 台，新到期：…". Two successes and 1 failure give "…成功 2 台，失败 1 台：" followed by the
     * message. Zero successes show the failure message or a generic text. It then clears the
     * loading flag and reloads, so rows and mode follow the server state.
     */
    internal fun onBatchActionComplete(
        successCount: Int,
        failCount: Int,
        actionName: String,
        newExpiredAt: String?,
        failureMessage: String? = null
    ) {
        isActionLoading = false
        val message = when {
            successCount > 0 && failCount == 0 -> {
                if (actionName == "加时" && !newExpiredAt.isNullOrBlank()) {
                    "${actionName}成功 $successCount 台，新到期：$newExpiredAt"
                } else {
                    "${actionName}成功 $successCount 台"
                }
            }

            successCount > 0 -> {
                "${actionName}成功 $successCount 台，失败 $failCount 台：${failureMessage ?: "请重试"}"
            }

            else -> failureMessage ?: "${actionName}失败，请重试"
        }
        CustomToast.showShort(this, message)
        loadRecordDetails()
    }

    private fun showCancelConfirmDialog(selected: List<AuthDevice>) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_batch_confirm, null)
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        dialogView.findViewById<TextView>(R.id.tv_dialog_title).text = "取消授权"
        dialogView.findViewById<TextView>(R.id.tv_dialog_message).text =
            "确认取消 ${selected.size} 台设备的授权吗？"

        dialogView.findViewById<View>(R.id.btn_dialog_cancel).setOnClickListener {
            dialog.dismiss()
        }

        dialogView.findViewById<View>(R.id.btn_dialog_confirm).setOnClickListener {
            dialog.dismiss()
            // Ids of 0 or below are dropped; if none remain, executeCancel shows its not-found
            // toast.
            val authIds = selected.map { it.authId }.filter { it > 0 }
            executeCancel(authIds)
        }

        // A transparent window background lets the inflated layout's own background show.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
    }

    private fun showExtendDialog(selected: List<AuthDevice>) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_auth_extend, null)
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        val etDuration = dialogView.findViewById<EditText>(R.id.et_extend_duration)
        val tvHour = dialogView.findViewById<TextView>(R.id.tv_unit_hour)
        val tvDay = dialogView.findViewById<TextView>(R.id.tv_unit_day)

        // Local to this dialog and captured by the unit and confirm listeners; every opening
        // starts at "hour".
        var currentUnit = "hour"
        // The chosen unit gets one text color and background, and the other unit gets the opposite
        // pair.
        fun updateUnitUi(unit: String) {
            val isHour = unit == "hour"
            tvHour.setTextColor(if (isHour) Color.parseColor("#2D68FF") else Color.parseColor("#666666"))
            tvDay.setTextColor(if (isHour) Color.parseColor("#666666") else Color.parseColor("#2D68FF"))
            tvHour.setBackgroundResource(if (isHour) R.drawable.bg_coupon_btn_outline else R.drawable.bg_auth_input_grey)
            tvDay.setBackgroundResource(if (isHour) R.drawable.bg_auth_input_grey else R.drawable.bg_coupon_btn_outline)
        }

        tvHour.setOnClickListener {
            currentUnit = "hour"
            updateUnitUi(currentUnit)
        }
        tvDay.setOnClickListener {
            currentUnit = "day"
            updateUnitUi(currentUnit)
        }
        updateUnitUi(currentUnit)

        dialogView.findViewById<TextView>(R.id.tv_dialog_message).text =
            "已选 ${selected.size} 台设备，请输入加时时长"
        dialogView.findViewById<View>(R.id.btn_dialog_cancel).setOnClickListener {
            dialog.dismiss()
        }

        dialogView.findViewById<View>(R.id.btn_dialog_confirm).setOnClickListener {
            // Blank or non-numeric input becomes 0 and is rejected, leaving the dialog open; " 12
            // " trims to 12 and is accepted.
            val duration = etDuration.text.toString().trim().toIntOrNull() ?: 0
            if (duration <= 0) {
                CustomToast.showShort(this, "加时时长必须大于0")
                return@setOnClickListener
            }
            dialog.dismiss()
            val authIds = selected.map { it.authId }.filter { it > 0 }
            executeExtend(authIds, duration, currentUnit)
        }

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
    }

    /**
     * Falls back field by field: designation to phone_id, name to "云手机", auth time to created_at
     * or empty, expiry to "--".
     */
    private fun AuthRecordData.toAuthDevice(): AuthDevice {
        val remainingInfo = TimeDisplayUtils.formatRemainingTime(end_time)
        return AuthDevice(
            authId = id,
            id = device_designation?.takeIf { it.isNotBlank() } ?: phone_id.toString(),
            name = device_name?.takeIf { it.isNotBlank() } ?: "云手机",
            permissionLabel = resolvePermissionLabel(permission),
            startTime = start_time?.takeIf { it.isNotBlank() } ?: created_at.orEmpty(),
            remainingTime = remainingInfo.text,
            endTime = end_time?.takeIf { it.isNotBlank() } ?: "--",
            authStatus = auth_status
        )
    }

    /**
     * Direction and the other party come from the first record only; the permission label uses all
     * records, so permissions [1, 2] give "多种权限".
     */
    private fun bindSummary(records: List<AuthRecordData>) {
        val firstRecord = records.first()
        isReceivedAuth = isReceivedAuth(firstRecord)
        currentAuthTypeLabel = if (isReceivedAuth) "被授权" else "已授权"
        currentAuthUser = resolveAuthUser(firstRecord, isReceivedAuth)
        currentPermissionLabel = resolvePermissionLabel(records.map { it.permission }.distinct())

        tvAuthType.text = currentAuthTypeLabel
        // When the authorization was received, the label names the grantor side; otherwise it
        // names the grantee.
        tvAuthUserLabel.text = if (isReceivedAuth) "授权用户" else "被授权用户"
        tvAuthUser.text = if (currentAuthUser.isBlank()) "--" else currentAuthUser
        tvAuthPermission.text = currentPermissionLabel
    }

    /**
     * Called once with the Intent values and again after loading; it redraws the header, the title
     * and the bottom bar from the current fields.
     */
    private fun applyPageMode() {
        tvAuthType.text = currentAuthTypeLabel
        tvAuthUserLabel.text = if (isReceivedAuth) "授权用户" else "被授权用户"
        tvAuthUser.text = if (currentAuthUser.isBlank()) "--" else currentAuthUser
        tvAuthPermission.text = currentPermissionLabel
        tvTitle.text = when {
            isManagement -> "授权中设备管理"
            isReceivedAuth -> "被授权设备详情"
            else -> "授权设备详情"
        }
        bottomBar.visibility = if (isManagement) View.VISIBLE else View.GONE
    }

    /**
     * Management needs a non-empty list, a first record not granted to the current user, and at
     * least one record with auth_status 1.
     */
    private fun canManageRecords(records: List<AuthRecordData>): Boolean {
        if (records.isEmpty()) return false
        if (isReceivedAuth(records.first())) return false
        return records.any { it.auth_status == 1 }
    }

    /**
     * Matches the stored user_id or phone against the grantee fields; a user_id of 0 or a blank
     * phone turns that check off.
     */
    private fun isReceivedAuth(record: AuthRecordData): Boolean {
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        val currentUserId = prefs.getInt("user_id", 0)
        val currentPhone = prefs.getString("phone", "").orEmpty().trim()

        val isCurrentUserGrantee = currentUserId > 0 && record.grantee_id == currentUserId
        val isCurrentPhoneGrantee = currentPhone.isNotBlank() && record.grantee_phone == currentPhone
        return isCurrentUserGrantee || isCurrentPhoneGrantee
    }

    /**
     * Shows the other party's id: the grantor when received, otherwise the grantee; a null id
     * gives "--".
     */
    private fun resolveAuthUser(record: AuthRecordData, receivedAuth: Boolean): String {
        val targetUserId = if (receivedAuth) record.grantor_id else record.grantee_id
        if (targetUserId != null) {
            return "用户ID:$targetUserId"
        }

        return "--"
    }

    /**
     * An empty list falls back to permission 1, which gives "仅观看"; two or more distinct values
     * give "多种权限".
     */
    private fun resolvePermissionLabel(permissions: List<Int>): String {
        val distinctPermissions = permissions.distinct()
        return if (distinctPermissions.size > 1) {
            "多种权限"
        } else {
            resolvePermissionLabel(distinctPermissions.firstOrNull() ?: 1)
        }
    }

    /**
     * Only the value 2 maps to "可操控"; any other value gives "仅观看".
     */
    private fun resolvePermissionLabel(permission: Int): String {
        return if (permission == 2) "可操控" else "仅观看"
    }
}
