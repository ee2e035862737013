/*
 * Shows the signed-in user's authorization records, loaded from the server and filtered locally by
 * keyword. onResume and each tab selection call fetchAuthRecords, which cancels any pending
 * request and asks for records with the tab's status. A successful reply is grouped into one row
 * per authorization number by groupToUiRecords and stored in currentRecords, and any failure
 * empties that list. updateList then filters currentRecords by the search text and hands the
 * result to the adapter, so typing never triggers a request.
 */
package com.valtanex.app

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valtanex.app.adapter.AuthRecord
import com.valtanex.app.adapter.AuthRecordAdapter
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.AuthRecordData
import com.valtanex.app.network.model.AuthRecordsData
import com.valtanex.app.network.model.AuthRecordsRequest
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.utils.CustomToast
import com.valtanex.app.utils.TimeDisplayUtils
import com.google.android.material.tabs.TabLayout
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AuthRecordActivity : AppCompatActivity() {

    private lateinit var adapter: AuthRecordAdapter
    
    /**
     * Grouped, unfiltered rows from the latest accepted reply. Every reply path clears or replaces
     * it before updateList reads it.
     */
    private val currentRecords = mutableListOf<AuthRecord>()
    /**
     * Status sent with each request. It starts at 0 and changes only on tab selection.
     */
    private var currentStatus = 0
    /**
     * The most recently enqueued call. Callbacks compare against it, so replies from replaced
     * calls are dropped.
     */
    private var authRecordsCall: Call<BaseResponse<AuthRecordsData>>? = null

    // Tab 下标对应的查询状态：0=全部，1=授权中，2=已归还/过期，3=已取消
    private val tabStatusMap = listOf(0, 1, 2, 3)

    private lateinit var etSearch: EditText
    private lateinit var tabLayout: TabLayout
    private lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth_record)

        setupImmersion()
        initViews()
    }

    override fun onResume() {
        super.onResume()
        // Fetching on every resume refreshes the list after returning to this screen. It also
        // performs the first load, because tab selection during setup fires no listener.
        fetchAuthRecords()
    }

    private fun setupImmersion() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.WHITE
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true
    }

    private fun initViews() {
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        etSearch = findViewById(R.id.et_search)
        tabLayout = findViewById(R.id.tab_layout)
        recyclerView = findViewById(R.id.recycler_view)

        adapter = AuthRecordAdapter(emptyList())
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        // Tabs are added before the selection listener is attached, so selecting tab 0 here does
        // not start a fetch.
        setupTabs()
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Filtering only reuses currentRecords and makes no request.
                updateList()
            }
        })

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // A null tab or a position outside tabStatusMap falls back to status 0.
                currentStatus = tabStatusMap.getOrElse(tab?.position ?: 0) { 0 }
                fetchAuthRecords()
            }
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })
    }

    private fun setupTabs() {
        tabLayout.removeAllTabs()
        // The titles follow the order of tabStatusMap. Only index 0 is passed true, so the first
        // tab starts selected.
        listOf("全部", "授权中", "已归还/过期", "已取消").forEachIndexed { index, title ->
            tabLayout.addTab(tabLayout.newTab().setText(title), index == 0)
        }
    }

    private fun updateList() {
        val keyword = etSearch.text.toString().trim()

        // The keyword is trimmed first, so input of only spaces shows every record.
        val filteredList = if (keyword.isBlank()) {
            currentRecords
        } else {
            // This is a case-insensitive substring match on the precomputed searchText, not on the
            // visible fields.
            currentRecords.filter { it.searchText.contains(keyword, ignoreCase = true) }
        }

        adapter.updateData(filteredList)
    }

    // 从服务器拉取授权记录
    private fun fetchAuthRecords() {
        // Only page 1 with up to 200 records is requested, and no further pages are fetched here.
        val request = AuthRecordsRequest(page = 1, pageSize = 200, status = currentStatus)

        // In Retrofit a cancelled call still reports to onFailure. The identity check in the
        // callbacks ignores it because authRecordsCall already points to newCall.
        authRecordsCall?.cancel()
        val newCall = RetrofitManager.apiService.getAuthRecords(request)
        authRecordsCall = newCall
        newCall.enqueue(object : Callback<BaseResponse<AuthRecordsData>> {
            override fun onResponse(call: Call<BaseResponse<AuthRecordsData>>, response: Response<BaseResponse<AuthRecordsData>>) {
                // The reference comparison keeps a slow earlier reply from overwriting the results
                // for a newer tab.
                if (call !== authRecordsCall) return
                if (response.isSuccessful) {
                    val body = response.body()
                    // Success needs both an HTTP success and a body code of 200. Otherwise the
                    // server's msg, or a default text, is shown and the list is emptied.
                    if (body != null && body.code == 200) {
                        currentRecords.clear()
                        currentRecords.addAll(groupToUiRecords(body.data.list))
                        updateList()
                    } else {
                        val msg = body?.msg ?: "获取授权记录失败"
                        CustomToast.showShort(this@AuthRecordActivity, msg)
                        currentRecords.clear()
                        updateList()
                    }
                } else {
                    CustomToast.showShort(this@AuthRecordActivity, "网络请求失败: ${response.code()}")
                    currentRecords.clear()
                    updateList()
                }
            }

            override fun onFailure(call: Call<BaseResponse<AuthRecordsData>>, t: Throwable) {
                if (call !== authRecordsCall) return
                CustomToast.showShort(this@AuthRecordActivity, "网络连接失败")
                currentRecords.clear()
                updateList()
            }
        })
    }

    private fun groupToUiRecords(records: List<AuthRecordData>): List<AuthRecord> {
        if (records.isEmpty()) return emptyList()
        
        // 按授权单号分组，无单号时按记录 id 单独成组
        val groups = linkedMapOf<String, MutableList<AuthRecordData>>()
        records.forEach { record ->
            val authNo = record.auth_no?.takeIf { it.isNotBlank() } ?: "auth_${record.id}"
            groups.getOrPut(authNo) { mutableListOf() }.add(record)
        }

        return groups.values.map { group ->
            val first = group.first()
            val statusValue = resolveGroupStatus(group)
            val authNo = first.auth_no?.takeIf { it.isNotBlank() } ?: "--"
            val isReceivedAuth = isReceivedAuth(first)
            val authUser = resolveAuthUser(first, isReceivedAuth)
            // Start time falls back to created_at, then to "--".
            val startTime = first.start_time?.takeIf { it.isNotBlank() }
                ?: first.created_at?.takeIf { it.isNotBlank() }
                ?: "--"
            val endTime = first.end_time?.takeIf { it.isNotBlank() } ?: "--"
            // 使用统一的剩余时间计算逻辑
            val finalRemaining = TimeDisplayUtils.formatRemainingTime(first.end_time).text

            val isSingle = group.size == 1
            // A single record shows its designation, or phone_id if the designation is blank. A
            // group of 3 shows "3台设备".
            val deviceFlag = if (isSingle) {
                first.device_designation?.takeIf { it.isNotBlank() } ?: first.phone_id.toString()
            } else {
                "${group.size}台设备"
            }
            val permission = resolvePermissionLabel(group)
            val userLabel = if (isReceivedAuth) "授权用户" else "被授权用户"
            val roleLabel = if (isReceivedAuth) "被授权" else "已授权"
            // Joins the shown fields with every device's name, designation, phone id and both
            // party ids. A search therefore matches a group through any of its devices.
            val searchText = buildString {
                append(authNo).append(' ').append(roleLabel).append(' ').append(authUser).append(' ')
                append(startTime).append(' ').append(endTime).append(' ').append(finalRemaining).append(' ')
                append(permission).append(' ')
                group.forEach { item ->
                    append(item.device_name.orEmpty()).append(' ')
                    append(item.device_designation.orEmpty()).append(' ')
                    append(item.phone_id).append(' ')
                    append(item.grantor_id ?: "").append(' ')
                    append(item.grantee_id ?: "").append(' ')
                }
            }

            AuthRecord(
                orderId = authNo,
                authUser = authUser,
                authUserLabel = userLabel,
                startTime = startTime,
                endTime = endTime,
                remainingTime = finalRemaining,
                typeLabel = roleLabel,
                permissionLabel = permission,
                deviceLabel = if (isSingle) "设备ID" else "设备数量",
                deviceValue = deviceFlag,
                deviceCount = group.size,
                authStatus = statusValue,
                isReceivedAuth = isReceivedAuth,
                searchText = searchText
            )
        }.sortedByDescending { it.startTime }
    }

    private fun resolveGroupStatus(records: List<AuthRecordData>): Int {
        // 组内任一记录 auth_status=1 时优先为 1，其次任一为 3 时为 3，否则为 2
        return when {
            // Priority order: [2,3] gives 3, [3,1] gives 1, and [2,2] or any other values such as
            // 0 give 2.
            records.any { it.auth_status == 1 } -> 1
            records.any { it.auth_status == 3 } -> 3
            else -> 2
        }
    }

    private fun isReceivedAuth(record: AuthRecordData): Boolean {
        // Preferences are read again for each group, because this is called once per group.
        val pref = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        val currentUserId = pref.getInt("user_id", 0)
        val currentPhone = pref.getString("phone", "")?.trim().orEmpty()
        // The record counts as received when the current user is the grantee, matched by id or by
        // phone. An id of 0 or a blank phone disables that check.
        val matchedByUserId = currentUserId > 0 && record.grantee_id == currentUserId
        val matchedByPhone = currentPhone.isNotBlank() && record.grantee_phone == currentPhone
        return matchedByUserId || matchedByPhone
    }

    private fun resolveAuthUser(record: AuthRecordData, isReceivedAuth: Boolean): String {
        // Shows the other party: the grantor for received records and the grantee otherwise. A
        // null id shows "--".
        val userId = if (isReceivedAuth) record.grantor_id else record.grantee_id
        return userId?.let { "用户ID:$it" } ?: "--"
    }

    private fun resolvePermissionLabel(records: List<AuthRecordData>): String {
        val permissions = records.map { it.permission }.distinct()
        // Several distinct permission values give "多种权限". An empty list would fall back to 1,
        // which shows view-only.
        return if (permissions.size > 1) "多种权限" else resolvePermissionLabel(permissions.firstOrNull() ?: 1)
    }

    private fun resolvePermissionLabel(permission: Int): String {
        // Only 2 means control. Every other value, including unknown ones, is shown as view-only.
        return if (permission == 2) "可操控" else "仅观看"
    }
}
