/*
 * Shows the user's exchange-code records as a paged, searchable list and copies a code the adapter
 * hands back to the clipboard. onCreate wires the views, adapter and listeners, then starts two
 * independent requests: one for the user's non-expired devices, which go to the adapter, and one
 * for the first page of records. loadRecords handles both a fresh search and the next page. It
 * shares allRecords, currentPage, hasMore, isLoading, currentKeyword and loadGeneration with its
 * callbacks, which append each page and redraw through updateUI. A generation counter lets a newer
 * reset load replace a page that is still in flight.
 */
package com.valtanex.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valtanex.app.adapter.ExchangeRecordAdapter
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.ActivateCodeRecord
import com.valtanex.app.network.model.ActivateCodeRecordPageData
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.DeviceListResponse
import com.valtanex.app.utils.CustomToast
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ExchangeRecordActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var tvRecordCount: TextView
    private lateinit var tvClearAll: TextView
    private lateinit var etSearch: EditText
    private lateinit var emptyState: View
    private lateinit var progressBar: View
    private lateinit var adapter: ExchangeRecordAdapter

    /**
     * Holds every page loaded since the last reset and is handed to the adapter on each redraw.
     */
    private val allRecords = mutableListOf<ActivateCodeRecord>()
    /**
     * Set to the page number the server reports plus one, and set back to 1 on reset.
     */
    private var currentPage = 1
    private val pageSize = 30
    /**
     * While false, scroll-triggered loads are dropped.
     */
    private var hasMore = true
    /**
     * Blocks overlapping page loads; only the callbacks of the current generation clear it.
     */
    private var isLoading = false
    // 当前已提交的搜索关键字，翻页时沿用
    private var currentKeyword = ""
    // 每次请求递增，用于忽略过期的响应
    private var loadGeneration = 0

    // 总记录数（从 API 的 total 字段获取）
    private var totalRecordCount = 0

    companion object {
        private const val TAG = "ExchangeRecordActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exchange_record)
        initViews()
        setupRecyclerView()
        setupListeners()
        // A stored id of 0, which is also the default when no id is saved, skips the device
        // request; the records request goes out regardless.
        val userId = getUserId()
        if (userId > 0) {
            loadUserDevices(userId)
        }
        loadRecords()
    }

    private fun getUserId(): Int {
        return getSharedPreferences("app_prefs", MODE_PRIVATE).getInt("user_id", 0)
    }

    private fun loadUserDevices(userId: Int) {
        // Only a successful response with a non-empty nonExpiredIDsData list reaches the adapter;
        // anything else leaves the adapter's devices as they were, and a failure is only logged.
        RetrofitManager.apiService.getAllPhones(userId).enqueue(object : Callback<BaseResponse<DeviceListResponse>> {
            override fun onResponse(call: Call<BaseResponse<DeviceListResponse>>, response: Response<BaseResponse<DeviceListResponse>>) {
                if (response.isSuccessful) {
                    val deviceList = response.body()?.data?.nonExpiredIDsData
                    if (!deviceList.isNullOrEmpty()) {
                        adapter.updateUserDevices(deviceList)
                    }
                }
            }
            override fun onFailure(call: Call<BaseResponse<DeviceListResponse>>, t: Throwable) {
                Log.e(TAG, "loadUserDevices failed", t)
            }
        })
    }

    private fun initViews() {
        recyclerView = findViewById(R.id.recycler_view)
        tvRecordCount = findViewById(R.id.tv_record_count)
        tvClearAll = findViewById(R.id.tv_clear_all)
        etSearch = findViewById(R.id.et_search)
        emptyState = findViewById(R.id.empty_state)
        progressBar = findViewById(R.id.progress_bar)
    }

    private fun setupRecyclerView() {
        // The click callback receives an exchange code and copies it.
        adapter = ExchangeRecordAdapter(ArrayList()) { exchangeCode ->
            copyToClipboard(exchangeCode)
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // dy > 0 limits this to downward scrolls, and canScrollVertically(1) being false
                // means the list is at its bottom, so reaching the end asks for the next page;
                // loadRecords drops the call while a page is loading or when no more pages exist.
                if (dy > 0 && !recyclerView.canScrollVertically(1)) loadRecords(false)
            }
        })
    }

    private fun setupListeners() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        tvClearAll.setOnClickListener { showClearConfirmDialog() }
        // Only the keyboard's search action is consumed and starts a fresh load; other actions
        // return false so default handling continues.
        etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) { performSearch(); true } else false
        }
    }

    private fun showClearConfirmDialog() {
        AlertDialog.Builder(this).setTitle("确认清空").setMessage("确定要清空所有兑换记录吗？此操作不可恢复。")
            .setPositiveButton("确定") { _, _ ->
                Toast.makeText(this, "清空功能开发中", Toast.LENGTH_SHORT).show()
            }.setNegativeButton("取消", null).show()
    }

    private fun performSearch() { loadRecords(reset = true) }

    private fun loadRecords(reset: Boolean = true) {
        // A search goes ahead even while a page is still loading, and the older response is then
        // ignored. Only reset loads get past hasMore being false.
        if (!reset && (isLoading || !hasMore)) return
        isLoading = true
        // Each request captures its own generation, and a later call bumps the counter, so
        // callbacks from older requests return early without touching any state.
        val generation = ++loadGeneration
        if (reset) {
            // Reset clears the list and the count and shows the spinner before sending the
            // request, so old results never mix with the new search.
            currentKeyword = etSearch.text.toString().trim()
            currentPage = 1
            hasMore = true
            totalRecordCount = 0
            allRecords.clear()
            adapter.updateData(emptyList())
            progressBar.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
            emptyState.visibility = View.GONE
        }

        // The keyword is the one captured at the last reset load, so later pages keep using the
        // submitted search even if the field has been edited since.
        val request = mapOf("page" to currentPage, "page_size" to pageSize, "keyword" to currentKeyword)
        RetrofitManager.apiService.getActivateCodeRecordPage(request)
            .enqueue(object : Callback<BaseResponse<ActivateCodeRecordPageData>> {
                override fun onResponse(call: Call<BaseResponse<ActivateCodeRecordPageData>>, response: Response<BaseResponse<ActivateCodeRecordPageData>>) {
                    // A stale response returns here and leaves isLoading as the newer request set
                    // it.
                    if (generation != loadGeneration) return
                    isLoading = false
                    if (reset) progressBar.visibility = View.GONE
                    if (!response.isSuccessful) {
                        val msg = parseErrorMsg(response) ?: "获取兑换记录失败(${response.code()})"
                        CustomToast.showShort(this@ExchangeRecordActivity, msg)
                        // On any error the list redraws with what was already loaded; currentPage
                        // and hasMore stay unchanged, so the next scroll to the bottom requests
                        // the same page again.
                        updateUI(allRecords)
                        return
                    }
                    val body = response.body()
                    if (body == null) {
                        CustomToast.showShort(this@ExchangeRecordActivity, "兑换记录为空")
                        updateUI(allRecords)
                        return
                    }
                    // A successful HTTP status can still carry a non-200 code in the body; its msg
                    // is shown, or a generic text when msg is blank.
                    if (body.code != 200) {
                        CustomToast.showShort(this@ExchangeRecordActivity, body.msg.ifBlank { "获取兑换记录失败" })
                        updateUI(allRecords)
                        return
                    }

                    val data = body.data
                    // Sorts newest first, comparing activatedAt, then createdAt, as text; records
                    // with neither go last. The sort covers only this page, because earlier pages
                    // already sit in allRecords.
                    val records = data.list.sortedByDescending { it.activatedAt ?: it.createdAt ?: "" }
                    allRecords.addAll(records)
                    // 使用 API 返回的 total 字段
                    totalRecordCount = data.total
                    // Follows the page the server reports rather than the page that was requested.
                    currentPage = data.page + 1
                    // 判断是否还有更多
                    hasMore = data.hasMore || (allRecords.size < totalRecordCount)
                    updateUI(allRecords)
                }

                override fun onFailure(call: Call<BaseResponse<ActivateCodeRecordPageData>>, t: Throwable) {
                    if (generation != loadGeneration) return
                    isLoading = false
                    if (reset) progressBar.visibility = View.GONE
                    Log.e(TAG, "getActivateCodeRecordList failed", t)
                    val msg = parseThrowableMessage(t, "获取兑换记录失败，请稍后重试")
                    CustomToast.showShort(this@ExchangeRecordActivity, msg)
                    updateUI(allRecords)
                }
            })
    }

    /**
     * Shows the server total rather than the number of loaded rows, so after one page of a
     * 75-record result it reads 75 while 30 rows show; an empty list swaps the RecyclerView for
     * the empty state.
     */
    private fun updateUI(records: List<ActivateCodeRecord>) {
        adapter.updateData(records)
        // 使用 API 返回的总数据条数
        tvRecordCount.text = "共 $totalRecordCount 条记录"
        if (records.isEmpty()) { recyclerView.visibility = View.GONE; emptyState.visibility = View.VISIBLE }
        else { recyclerView.visibility = View.VISIBLE; emptyState.visibility = View.GONE }
    }

    private fun copyToClipboard(text: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("兑换码", text))
        Toast.makeText(this, "已复制到剪贴板", Toast.LENGTH_SHORT).show()
    }

    /**
     * Reading or parsing the error body can throw. Any exception yields null, so the caller falls
     * back to a message that carries the HTTP code.
     */
    private fun parseErrorMsg(response: Response<*>): String? = try { parseJsonMessage(response.errorBody()?.string().orEmpty()) } catch (_: Exception) { null }
    /**
     * A null or non-JSON message, or one without msg or message, gives the fallback text.
     */
    private fun parseThrowableMessage(throwable: Throwable, fallback: String): String = parseJsonMessage(throwable.message).orEmpty().ifBlank { fallback }
    // 从原始文本中截取第一个 '{' 起的 JSON，优先取 msg，其次取 message
    private fun parseJsonMessage(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        // For example, text like HTTP 500 {"msg":"busy"} is cut at the first brace and yields
        // busy. A blank msg falls through to message, and if both are blank it returns null. Text
        // with no brace is parsed whole, and any parse exception returns null.
        return try { val j = raw.indexOf('{').let { if (it >= 0) raw.substring(it) else raw }; JSONObject(j).optString("msg").ifBlank { JSONObject(j).optString("message").takeIf { it.isNotBlank() } } } catch (_: Exception) { null }
    }
}
