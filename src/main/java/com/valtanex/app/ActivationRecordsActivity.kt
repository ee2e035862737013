/*
 * Shows the signed-in user's consumption records of two payment kinds as one paged list, with
 * prev/next and numbered page buttons. Each load sends two requests that ask for up to 1000
 * records each. It merges both results and sorts them newest first, then cuts out the current page
 * on the device. A shared completion counter waits for both callbacks before touching the views.
 * Every page change saves the outer ScrollView's offset, sets currentPage, reloads both lists in
 * full and then scrolls back to the saved offset.
 */
package com.valtanex.app

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.valtanex.app.adapter.ActivationRecordAdapter
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.ConsumptionRecord
import com.valtanex.app.network.model.ConsumptionRecordRequest
import com.valtanex.app.network.model.ConsumptionRecordResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ActivationRecordsActivity : AppCompatActivity() {
    
    /**
     * Same list instance the adapter was built with, so it must be cleared and refilled in place,
     * never reassigned, or the adapter keeps showing the old list.
     */
    private val recordsList = mutableListOf<ConsumptionRecord>()
    /**
     * 1-based page index; the slice start is (currentPage - 1) * pageSize.
     */
    private var currentPage = 1
    private var pageSize = 10  // 每页条数
    private var totalItems = 0
    /**
     * Stays 0 until the first load reaches updatePagination, so the next button does nothing
     * before then.
     */
    private var totalPages = 0
    /**
     * Captured from mainScrollView right before each page change and reapplied after the new page
     * is shown.
     */
    private var savedScrollPosition = 0  // 保存滚动位置
    
    private lateinit var tvRecordCount: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmptyState: TextView
    private lateinit var recyclerView: androidx.recyclerview.widget.RecyclerView
    private lateinit var adapter: ActivationRecordAdapter
    private lateinit var paginationLayout: LinearLayout
    private lateinit var btnPrevPage: TextView
    private lateinit var btnNextPage: TextView
    private lateinit var pageNumbersLayout: LinearLayout
    private lateinit var mainScrollView: ScrollView
    
    companion object {
        private const val TAG = "ActivationRecordsActivity"
        /**
         * Largest number of page-number buttons shown at once.
         */
        private const val MAX_VISIBLE_PAGES = 5
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        
        // Layout and view ids are looked up by name at runtime; getIdentifier returns 0 when no
        // resource has that name.
        val layoutId = resources.getIdentifier("activity_activation_records", "layout", packageName)
        setContentView(layoutId)
        
        initViews()
        // initViews must run first, because loading touches the lateinit views it assigns.
        loadActivationRecords()
    }
    
    private fun initViews() {
        findViewById<ImageView>(
            resources.getIdentifier("iv_back", "id", packageName)
        ).setOnClickListener {
            finish()
        }
        
        mainScrollView = findViewById(
            resources.getIdentifier("main_scroll_view", "id", packageName)
        )
        
        tvRecordCount = findViewById(
            resources.getIdentifier("tv_record_count", "id", packageName)
        )
        progressBar = findViewById(
            resources.getIdentifier("progress_bar", "id", packageName)
        )
        tvEmptyState = findViewById(
            resources.getIdentifier("tv_empty_state", "id", packageName)
        )
        recyclerView = findViewById(
            resources.getIdentifier("rv_activation_records", "id", packageName)
        )
        
        recyclerView.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(this)
        adapter = ActivationRecordAdapter(recordsList)
        recyclerView.adapter = adapter
        
        // 启用嵌套滑动，让 RecyclerView 在被滚动时能够传递滚动事件
        recyclerView.isNestedScrollingEnabled = true
        
        // 触摸 RecyclerView 时请求父视图不拦截触摸事件
        recyclerView.setOnTouchListener { view, _ ->
            view.parent.requestDisallowInterceptTouchEvent(true)
            // Returning false keeps the RecyclerView's own touch handling; the listener only stops
            // the parent ScrollView from taking the gesture.
            false
        }
        
        paginationLayout = findViewById(
            resources.getIdentifier("pagination_layout", "id", packageName)
        )
        btnPrevPage = findViewById(
            resources.getIdentifier("btn_prev_page", "id", packageName)
        )
        btnNextPage = findViewById(
            resources.getIdentifier("btn_next_page", "id", packageName)
        )
        pageNumbersLayout = findViewById(
            resources.getIdentifier("page_numbers_layout", "id", packageName)
        )
        
        // 上一页按钮
        btnPrevPage.setOnClickListener {
            if (currentPage > 1) {
                savedScrollPosition = mainScrollView.scrollY  // 保存当前滚动位置
                currentPage--
                loadActivationRecords()
            }
        }
        
        // 下一页按钮
        btnNextPage.setOnClickListener {
            // Guards against paging past the end; totalPages comes from the last completed load.
            if (currentPage < totalPages) {
                savedScrollPosition = mainScrollView.scrollY  // 保存当前滚动位置
                currentPage++
                loadActivationRecords()
            }
        }
    }
    
    /**
     * Shows the spinner and hides the list and the empty text. The pagination row keeps its
     * current visibility while loading.
     */
    private fun loadActivationRecords() {
        // 0 when no id is stored, and the requests are still sent with it.
        val userId = getUserId()
        
        progressBar.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
        tvEmptyState.visibility = View.GONE
        
        loadActivationRecordsWithTypes(userId)
    }
    
    /**
     * Fires both requests at once. The locals below are captured by the completion lambda and by
     * both callbacks, and they only live for this one load.
     */
    private fun loadActivationRecordsWithTypes(userId: Int) {
        var activateCodeRecords: List<ConsumptionRecord>? = null
        var renewCodeRecords: List<ConsumptionRecord>? = null
        var activateCodeTotal = 0
        var renewCodeTotal = 0
        var completedCount = 0
        
        // Every success, error and failure path of both callbacks calls this once, so the merge
        // runs when completedCount reaches 2.
        val onRequestComplete = {
            completedCount++
            if (completedCount == 2) {
                val allRecords = mutableListOf<ConsumptionRecord>()
                
                activateCodeRecords?.let { allRecords.addAll(it) }
                renewCodeRecords?.let { allRecords.addAll(it) }
                
                if (allRecords.size > 1) {
                    // Interleaves the two sources by createTime, newest first, so pages read in
                    // one time order.
                    allRecords.sortByDescending { it.createTime }
                }
                
                Log.d(TAG, "合并记录完成: 总共${allRecords.size}条记录 (新增:${activateCodeRecords?.size ?: 0}, 续费:${renewCodeRecords?.size ?: 0})")
                
                // Paging and the count label use the server-reported totals, not allRecords.size.
                // A failed source adds 0, because its total is only set on code 200.
                val totalCount = activateCodeTotal + renewCodeTotal
                
                // Example: page 3 with 25 merged records gives start 20 and end min(30, 25) = 25,
                // so 5 rows. Page 4 gives start 30, which is past the end, so the page is empty.
                val startIndex = (currentPage - 1) * pageSize
                val endIndex = minOf(startIndex + pageSize, allRecords.size)
                val pageRecords = if (startIndex < allRecords.size) {
                    // subList is a view of allRecords; recordsList.addAll copies the rows out of
                    // it.
                    allRecords.subList(startIndex, endIndex)
                } else {
                    emptyList()
                }
                
                // 先清空再添加新数据
                recordsList.clear()
                recordsList.addAll(pageRecords)
                // Passes currentPage and pageSize through unchanged; this recomputes totalPages
                // and rebuilds the button row.
                updatePagination(currentPage, pageSize, totalCount)
                // A full refresh is needed because the list was mutated in place.
                adapter.notifyDataSetChanged()
                
                tvRecordCount.text = "共${totalCount}条记录"
                
                progressBar.visibility = View.GONE
                
                if (recordsList.isNotEmpty()) {
                    recyclerView.visibility = View.VISIBLE
                    tvEmptyState.visibility = View.GONE
                    paginationLayout.visibility = View.VISIBLE
                    
                    // 恢复滚动位置（在内容加载完成后）
                    restoreScrollPosition()
                    
                    // 强制 RecyclerView 重新测量和布局
                    recyclerView.post {
                        recyclerView.invalidate()
                        recyclerView.requestLayout()
                    }
                } else {
                    // If the server reports records but this page slice is empty, pagination is
                    // shown again after showEmptyState hid it, so the user can move back.
                    showEmptyState()
                    if (totalCount > 0) {
                        paginationLayout.visibility = View.VISIBLE
                    }
                }
            }
        }
        
        // Asks for page 1 with 1000 rows so that all paging can happen locally.
        val activateCodeRequest = ConsumptionRecordRequest(
            userId = userId,
            page = 1,
            pageSize = 1000,
            payWay = "activateCode"
        )
        
        RetrofitManager.apiService.getUserConsumptionRecords(activateCodeRequest).enqueue(object : Callback<ConsumptionRecordResponse> {
            override fun onResponse(
                call: Call<ConsumptionRecordResponse>,
                response: Response<ConsumptionRecordResponse>
            ) {
                if (response.isSuccessful) {
                    val recordResponse = response.body()
                    // A null body fails this check through the safe call and is treated like an
                    // error code.
                    if (recordResponse?.code == 200) {
                        // A null list becomes empty, so the merge can always add it.
                        activateCodeRecords = recordResponse.data.list ?: emptyList()
                        activateCodeTotal = recordResponse.data.total
                        Log.d(TAG, "获取到兑换码新增记录: ${activateCodeRecords?.size}条")
                    } else {
                        activateCodeRecords = emptyList()
                        Log.e(TAG, "获取兑换码新增记录失败: ${recordResponse?.msg}")
                    }
                } else {
                    activateCodeRecords = emptyList()
                    Log.e(TAG, "获取兑换码新增记录失败: ${response.code()}")
                }
                // Called on every path, so the merge is never left waiting on this request.
                onRequestComplete()
            }
            
            override fun onFailure(call: Call<ConsumptionRecordResponse>, t: Throwable) {
                activateCodeRecords = emptyList()
                Log.e(TAG, "获取兑换码新增记录失败", t)
                onRequestComplete()
            }
        })
        
        val renewCodeRequest = ConsumptionRecordRequest(
            userId = userId,
            page = 1,
            pageSize = 1000,
            payWay = "activateRenewPay"
        )
        
        RetrofitManager.apiService.getUserConsumptionRecords(renewCodeRequest).enqueue(object : Callback<ConsumptionRecordResponse> {
            // Mirrors the callback above for the renewal records.
            override fun onResponse(
                call: Call<ConsumptionRecordResponse>,
                response: Response<ConsumptionRecordResponse>
            ) {
                if (response.isSuccessful) {
                    val recordResponse = response.body()
                    if (recordResponse?.code == 200) {
                        renewCodeRecords = recordResponse.data.list ?: emptyList()
                        renewCodeTotal = recordResponse.data.total
                        Log.d(TAG, "获取到兑换码续费记录: ${renewCodeRecords?.size}条")
                    } else {
                        renewCodeRecords = emptyList()
                        Log.e(TAG, "获取兑换码续费记录失败: ${recordResponse?.msg}")
                    }
                } else {
                    renewCodeRecords = emptyList()
                    Log.e(TAG, "获取兑换码续费记录失败: ${response.code()}")
                }
                onRequestComplete()
            }
            
            override fun onFailure(call: Call<ConsumptionRecordResponse>, t: Throwable) {
                renewCodeRecords = emptyList()
                Log.e(TAG, "获取兑换码续费记录失败", t)
                onRequestComplete()
            }
        })
    }
    
    /**
     * Rounds up to whole pages. Example: total 23 and pageSize 10 give (23 + 9) / 10 = 3. A total
     * of 0 still gives one page.
     */
    private fun updatePagination(page: Int, pageSize: Int, total: Int) {
        currentPage = page
        this.pageSize = pageSize
        totalItems = total
        totalPages = if (total == 0) 1 else (total + pageSize - 1) / pageSize
        
        // Buttons at either end are disabled and dimmed to half alpha.
        btnPrevPage.isEnabled = currentPage > 1
        btnNextPage.isEnabled = currentPage < totalPages
        
        btnPrevPage.alpha = if (currentPage > 1) 1.0f else 0.5f
        btnNextPage.alpha = if (currentPage < totalPages) 1.0f else 0.5f
        
        // The number row is rebuilt on every load, so highlights follow currentPage.
        pageNumbersLayout.removeAllViews()
        
        val (startPage, endPage) = calculateVisiblePageRange(currentPage, totalPages)
        
        for (pageNum in startPage..endPage) {
            val pageButton = createPageButton(pageNum)
            pageNumbersLayout.addView(pageButton)
        }
    }
    
    /**
     * Returns an inclusive window of at most MAX_VISIBLE_PAGES pages, centred on currentPage and
     * clamped to the ends. With 10 pages: page 2 gives 1..5, page 6 gives 4..8, page 9 gives
     * 6..10. With 3 pages the range is 1..3.
     */
    private fun calculateVisiblePageRange(currentPage: Int, totalPages: Int): Pair<Int, Int> {
        if (totalPages <= MAX_VISIBLE_PAGES) {
            return Pair(1, totalPages)
        }
        
        return when {
            currentPage <= 3 -> Pair(1, MAX_VISIBLE_PAGES)
            currentPage >= totalPages - 2 -> Pair(totalPages - MAX_VISIBLE_PAGES + 1, totalPages)
            else -> Pair(currentPage - 2, currentPage + 2)
        }
    }
    
    private fun createPageButton(pageNum: Int): TextView {
        val button = TextView(this)
        
        // 固定宽度、填满高度的布局参数
        val params = LinearLayout.LayoutParams(80, LinearLayout.LayoutParams.MATCH_PARENT)
        // childCount is read before this button is added, so only buttons after the first get the
        // overlap margin.
        if (pageNumbersLayout.childCount > 0) {
            // 负的起始外边距，使相邻按钮重叠 1 像素
            params.marginStart = -1
        }
        // LayoutParams sizes are raw pixels, so the 80-pixel width varies with screen density.
        button.layoutParams = params
        
        button.text = pageNum.toString()
        // setTextSize(float) takes scaled pixels (sp).
        button.textSize = 18f
        button.gravity = Gravity.CENTER
        button.setPadding(0, 0, 0, 0)
        
        // 当前页高亮显示
        if (pageNum == currentPage) {
            button.setTextColor(android.graphics.Color.WHITE)
            button.setBackgroundColor(android.graphics.Color.parseColor("#007BFF"))
        } else {
            button.setTextColor(android.graphics.Color.parseColor("#007BFF"))
            button.setBackgroundColor(android.graphics.Color.parseColor("#F2F2F2"))
        }
        
        button.setOnClickListener {
            // Tapping the current page does not reload.
            if (pageNum != currentPage) {
                savedScrollPosition = mainScrollView.scrollY  // 保存当前滚动位置
                currentPage = pageNum
                loadActivationRecords()
            }
        }
        
        return button
    }
    
    /**
     * Hides pagination too; the caller shows it again when other pages exist.
     */
    private fun showEmptyState() {
        recyclerView.visibility = View.GONE
        tvEmptyState.visibility = View.VISIBLE
        paginationLayout.visibility = View.GONE
    }
    
    private fun getUserId(): Int {
        return getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            .getInt("user_id", 0)
    }
    
    /**
     * Posting runs the scroll after the pending layout has measured the new content. Scrolling
     * earlier could be clamped to the old content height.
     */
    private fun restoreScrollPosition() {
        // 使用 post 确保在 RecyclerView 完成布局后再恢复滚动位置
        mainScrollView.post {
            mainScrollView.scrollTo(0, savedScrollPosition)
        }
    }
}
