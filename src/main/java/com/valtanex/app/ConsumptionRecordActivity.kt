/*
 * Shows one user's consumption records one page at a time, with a pay-way filter, a text search
 * and numbered page buttons. On start it first loads the purchase package levels and converts them
 * into the VIP level list the adapter holds, then loads the first page of records whether or not
 * that call succeeded. Every filter change, search or page tap sets currentPage and calls
 * fetchConsumptionRecords. That call tags each request with a sequence number, so only the newest
 * reply updates the records, the paging fields and the page buttons. The two lists handed to the
 * adapter are only ever cleared and refilled in place, never reassigned.
 */
package com.valtanex.app

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valtanex.app.adapter.ConsumptionRecordAdapter
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.ConsumptionRecord
import com.valtanex.app.network.model.ConsumptionRecordRequest
import com.valtanex.app.network.model.ConsumptionRecordResponse
import com.valtanex.app.network.model.PurchasePackageLevel
import com.valtanex.app.network.model.SearchCondition
import com.valtanex.app.network.model.VipLevel
import com.valtanex.app.utils.CustomToast
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 消费记录页面Activity
 */
class ConsumptionRecordActivity : AppCompatActivity() {

    /**
     * MAX_VISIBLE_PAGES caps how many numbered buttons calculateVisiblePageRange returns; with 5,
     * its half is 2.
     */
    companion object {
        private const val TAG = "ConsumptionRecord"

        /**
         * Passed as the only argument of getPurchasePackageAll in fetchVipLevels.
         */
        private const val PACKAGE_SIDE_ANDROID = 1
        
        // 分页配置常量
        private const val MAX_VISIBLE_PAGES = 5 // 最多显示页数
    }

    // UI组件
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyStateView: TextView
    private lateinit var spinnerFilter: Spinner
    private lateinit var etSearch: EditText
    private lateinit var btnSearch: Button
    private lateinit var paginationLayout: LinearLayout
    private lateinit var btnPrevPage: TextView
    private lateinit var btnNextPage: TextView
    private lateinit var pageNumbersLayout: LinearLayout

    // 数据
    private lateinit var adapter: ConsumptionRecordAdapter
    /**
     * This same list object is given to the adapter in setupRecyclerView, so it is cleared and
     * refilled rather than replaced.
     */
    private var recordsList: MutableList<ConsumptionRecord> = mutableListOf()
    /**
     * Filled only by a successful level reply with code 200, so it stays empty if that call fails.
     */
    private var vipLevelsList: MutableList<VipLevel> = mutableListOf()
    
    // 分页参数
    private var currentPage = 1
    /**
     * Starts at 1, so the next-page button does nothing until the first successful reply sets the
     * real count.
     */
    private var totalPages = 1
    /**
     * Sent with each request but overwritten by the server's pageSize on every successful reply.
     */
    private var pageSize = 10
    /**
     * Each request takes the next number, and its callbacks act only if it is still the newest.
     * For example, tapping page 2 then page 3 quickly gives ids 1 and 2; a late reply for id 1 is
     * dropped.
     */
    private var consumptionRequestSeq = 0
    
    // 查询参数
    private var currentPayWay: String? = null
    /**
     * Null means no search, so the request's where field is left null.
     */
    private var currentSearchText: String? = null

    /**
     * The order matters: views must exist before listeners attach, and the adapter must exist
     * before any reply calls notifyDataSetChanged.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 设置竖屏模式
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        
        // The layout is resolved by name at runtime; getIdentifier returns 0 when no resource has
        // that name.
        setContentView(resources.getIdentifier("activity_consumption_record", "layout", packageName))

        initViews()
        setupListeners()
        setupRecyclerView()
        fetchVipLevels() // 先获取VIP等级数据
    }

    private fun initViews() {
        // Every view is looked up by its id name, so renaming an id in the layout needs the same
        // string changed here.
        recyclerView = findViewById(resources.getIdentifier("rv_consumption_records", "id", packageName))
        emptyStateView = findViewById(resources.getIdentifier("tv_empty_state", "id", packageName))
        spinnerFilter = findViewById(resources.getIdentifier("spinner_filter", "id", packageName))
        etSearch = findViewById(resources.getIdentifier("et_search", "id", packageName))
        btnSearch = findViewById(resources.getIdentifier("btn_search", "id", packageName))
        paginationLayout = findViewById(resources.getIdentifier("pagination_layout", "id", packageName))
        btnPrevPage = findViewById(resources.getIdentifier("btn_prev_page", "id", packageName))
        btnNextPage = findViewById(resources.getIdentifier("btn_next_page", "id", packageName))
        pageNumbersLayout = findViewById(resources.getIdentifier("page_numbers_layout", "id", packageName))

        // 设置Spinner数据
        val filterOptions = resources.getStringArray(R.array.filter_options)
        // The spinner positions follow the filter_options array order, which must match the
        // position-to-payWay mapping in setupListeners.
        val spinnerAdapter = ArrayAdapter(this, R.layout.spinner_item, filterOptions)
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        spinnerFilter.adapter = spinnerAdapter

        // 返回按钮
        findViewById<ImageView>(resources.getIdentifier("iv_back", "id", packageName)).setOnClickListener {
            finish()
        }
        
        // 设置分页按钮
        btnPrevPage.setOnClickListener {
            // Keeps the page at 1 or more; currentPage changes before the fetch, so the request
            // carries the new page.
            if (currentPage > 1) {
                currentPage--
                fetchConsumptionRecords()
            }
        }
        
        btnNextPage.setOnClickListener {
            // totalPages comes from the last successful reply.
            if (currentPage < totalPages) {
                currentPage++
                fetchConsumptionRecords()
            }
        }
    }

    private fun setupListeners() {
        // Spinner选择监听
        spinnerFilter.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Positions 0 to 5 map to the payWay values sent to the server; any other position
                // is treated like position 0 and sends no filter.
                currentPayWay = when (position) {
                    0 -> null // 全部
                    1 -> "activateCode" // 激活码
                    2 -> "activateRenewPay" // 激活码续费
                    3 -> "translatePhone" // 换车续费
                    4 -> "wechat" // 微信
                    5 -> "zhifubao" // 支付宝
                    else -> null
                }
                // Goes back to page 1 because a new filter changes the total and the old page may
                // no longer exist.
                currentPage = 1
                fetchConsumptionRecords()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                // 不处理
            }
        }

        // 搜索按钮点击
        btnSearch.setOnClickListener {
            val searchText = etSearch.text.toString().trim()
            // Input made only of spaces clears the search; for example "  abc " becomes "abc".
            currentSearchText = if (searchText.isEmpty()) null else searchText
            currentPage = 1
            fetchConsumptionRecords()
        }
    }

    private fun setupRecyclerView() {
        // vipLevelsList may still be empty here; it is filled later by fetchVipLevels into the
        // same list.
        adapter = ConsumptionRecordAdapter(recordsList, vipLevelsList)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    /**
     * 第一步：获取VIP等级数据
     */
    private fun fetchVipLevels() {
        // Whatever the level reply is, each of the four callback paths calls
        // fetchConsumptionRecords exactly once, so the records always load.
        RetrofitManager.apiService.getPurchasePackageAll(PACKAGE_SIDE_ANDROID)
            .enqueue(object : Callback<BaseResponse<List<PurchasePackageLevel>>> {
                override fun onResponse(call: Call<BaseResponse<List<PurchasePackageLevel>>>, response: Response<BaseResponse<List<PurchasePackageLevel>>>) {
                    if (response.isSuccessful) {
                        val baseResponse = response.body()
                        if (baseResponse?.code == 200) {
                            // Clearing before adding keeps a repeated call from duplicating
                            // levels; the list is touched only on code 200.
                            vipLevelsList.clear()
                            // The data is read as a nullable list, and mapToVipLevels turns null
                            // into an empty list.
                            val levelsList = baseResponse.data as List<PurchasePackageLevel>?
                            val convertedList = mapToVipLevels(levelsList)
                            vipLevelsList.addAll(convertedList)
                            // 第一步成功后，执行第二步
                            fetchConsumptionRecords()
                        } else {
                            // 第一步失败，但仍然执行第二步
                            fetchConsumptionRecords()
                        }
                    } else {
                        // 第一步失败，但仍然执行第二步
                        fetchConsumptionRecords()
                    }
                }

                override fun onFailure(call: Call<BaseResponse<List<PurchasePackageLevel>>>, t: Throwable) {
                    Log.e(TAG, "获取VIP等级失败", t)
                    // 第一步失败，但仍然执行第二步
                    fetchConsumptionRecords()
                }
            })
    }

    /**
     * 第二步：获取消费记录数据
     */
    private fun fetchConsumptionRecords() {
        // Falls back to 0 when no user id is stored.
        val userId = getUserId()
        // Pre-increment makes this request's id equal the counter right after the call; any later
        // fetch moves the counter past it.
        val requestId = ++consumptionRequestSeq
        
        val searchCondition = currentSearchText?.let { SearchCondition(it) }
        
        val request = ConsumptionRecordRequest(
            userId = userId,
            page = currentPage,
            pageSize = pageSize,
            payWay = currentPayWay,
            where = searchCondition
        )

        // showLoading and hideLoading have empty bodies, so these calls change nothing on screen.
        showLoading()

        RetrofitManager.apiService.getUserConsumptionRecords(request)
            .enqueue(object : Callback<ConsumptionRecordResponse> {
                override fun onResponse(call: Call<ConsumptionRecordResponse>, response: Response<ConsumptionRecordResponse>) {
                    // A reply to an older request returns before touching any state or views.
                    if (requestId != consumptionRequestSeq) return
                    // Loading is hidden on every path of the latest response, and in onFailure as well.
                    hideLoading()
                    
                    if (response.isSuccessful) {
                        val consumptionResponse = response.body()
                        if (consumptionResponse?.code == 200) {
                            recordsList.clear()
                            // A null list leaves recordsList empty, which leads to the empty state
                            // below.
                            consumptionResponse.data.list?.let { list ->
                                recordsList.addAll(list)
                            }
                            adapter.notifyDataSetChanged()
                            
                            // 获取分页信息
                            currentPage = consumptionResponse.data.page
                            // The server's page and page size replace the local values, so the
                            // next request uses what the server returned.
                            pageSize = consumptionResponse.data.pageSize
                            val total = consumptionResponse.data.total
                            // Rounds up: a total of 23 with pageSize 10 gives (23 + 9) / 10 = 3
                            // pages; a total of 0 still counts as 1 page.
                            totalPages = if (total == 0) 1 else (total + pageSize - 1) / pageSize
                            
                            // 设置分页UI
                            setupPagination(currentPage, totalPages)
                            
                            // 显示/隐藏空状态
                            if (recordsList.isEmpty()) {
                                // With no rows the pagination bar is hidden, even if the current
                                // page is greater than 1.
                                showEmptyState()
                                paginationLayout.visibility = android.view.View.GONE
                            } else {
                                hideEmptyState()
                                paginationLayout.visibility = android.view.View.VISIBLE
                            }
                        } else {
                            // recordsList and the adapter keep the previous page's rows here; they
                            // are only hidden by showEmptyState.
                            Log.e(TAG, "获取消费记录失败: ${consumptionResponse?.msg}")
                            CustomToast.showShort(this@ConsumptionRecordActivity, "获取消费记录失败")
                            showEmptyState()
                            paginationLayout.visibility = android.view.View.GONE
                        }
                    } else {
                        Log.e(TAG, "获取消费记录失败: ${response.code()}")
                        CustomToast.showShort(this@ConsumptionRecordActivity, "获取消费记录失败")
                        showEmptyState()
                        paginationLayout.visibility = android.view.View.GONE
                    }
                }

                override fun onFailure(call: Call<ConsumptionRecordResponse>, t: Throwable) {
                    // A stale failure is ignored in the same way as a stale response.
                    if (requestId != consumptionRequestSeq) return
                    hideLoading()
                    Log.e(TAG, "获取消费记录失败", t)
                    CustomToast.showShort(this@ConsumptionRecordActivity, "网络错误，请重试")
                    showEmptyState()
                    paginationLayout.visibility = android.view.View.GONE
                }
            })
    }

    /**
     * 将接口返回的数据转换为VipLevel列表
     */
    private fun mapToVipLevels(levels: List<PurchasePackageLevel>?): List<VipLevel> {
        // Each level's device_json map is turned into a JSON string; a null map becomes an empty
        // JSON object, "{}".
        return (levels ?: emptyList()).map { level ->
            VipLevel(
                id = level.id,
                vip_name = level.vip_name,
                level = level.level,
                device_json = Gson().toJson(level.device_json ?: emptyMap<String, Any>())
            )
        }
    }
    
    /**
     * 设置分页UI
     */
    private fun setupPagination(currentPage: Int, totalPages: Int) {
        // Stores the values in the fields before the buttons are built, because createPageButton
        // compares each button's page with the field currentPage.
        this.currentPage = currentPage
        this.totalPages = totalPages
        
        // 更新按钮状态
        btnPrevPage.isEnabled = currentPage > 1
        // The enabled check and the alpha check below are the same condition written two ways: <
        // here, >= there.
        btnNextPage.isEnabled = currentPage < totalPages
        
        // 更新按钮文字颜色（禁用状态时更浅）
        btnPrevPage.alpha = if (currentPage > 1) 1.0f else 0.5f
        btnNextPage.alpha = if (currentPage >= totalPages) 0.5f else 1.0f
        
        // 动态创建页码按钮
        pageNumbersLayout.removeAllViews()
        // The range is inclusive on both ends, and one button is created for each page in it.
        val (startPage, endPage) = calculateVisiblePageRange(currentPage, totalPages)
        
        for (i in startPage..endPage) {
            val pageButton = createPageButton(i)
            pageNumbersLayout.addView(pageButton)
        }
    }
    
    /**
     * 创建页码按钮
     */
    private fun createPageButton(pageNum: Int): TextView {
        // The width of 80 is in pixels, because LayoutParams takes pixel sizes.
        val textView = TextView(this)
        val layoutParams = LinearLayout.LayoutParams(
            80, // 按钮宽度
            LinearLayout.LayoutParams.MATCH_PARENT // 占满高度
        )
        // Pages from the range start at 1, so every button gets a start margin of -1 and overlaps
        // its neighbour by one pixel.
        layoutParams.marginStart = if (pageNum > 0) -1 else 0 // 添加边框间距
        textView.layoutParams = layoutParams
        textView.text = pageNum.toString()
        textView.textSize = 18f
        textView.gravity = android.view.Gravity.CENTER
        textView.setPadding(0, 0, 0, 0)
        
        // 设置样式
        if (pageNum == currentPage) {
            // 当前页样式
            textView.setTextColor(Color.WHITE)
            // The current page is drawn with inverted colours: white text on the blue used for the
            // other buttons' text.
            textView.setBackgroundColor(Color.parseColor("#007BFF"))
        } else {
            // 普通页码样式
            textView.setTextColor(Color.parseColor("#007BFF"))
            textView.setBackgroundColor(Color.parseColor("#F2F2F2"))
        }
        
        // 设置点击事件
        textView.setOnClickListener {
            // Tapping the page already shown sends no request.
            if (pageNum != currentPage) {
                currentPage = pageNum
                fetchConsumptionRecords()
            }
        }
        
        return textView
    }
    
    /**
     * 计算可见的页码范围
     */
    private fun calculateVisiblePageRange(currentPage: Int, totalPages: Int): Pair<Int, Int> {
        // Integer division: 5 / 2 = 2 pages on each side of the current page.
        val half = MAX_VISIBLE_PAGES / 2
        
        // Worked cases with 5 as the limit: 3 pages gives 1..3; with 10 pages, page 2 gives 1..5,
        // page 9 gives 6..10, and page 6 gives 4..8.
        return when {
            // 如果总页数小于等于最大显示页数，显示所有页码
            totalPages <= MAX_VISIBLE_PAGES -> Pair(1, totalPages)
            
            // 如果当前页在前半部分，从第1页开始
            currentPage <= half + 1 -> Pair(1, MAX_VISIBLE_PAGES)
            
            // 如果当前页在后半部分，到最后一页结束
            currentPage >= totalPages - half -> Pair(totalPages - MAX_VISIBLE_PAGES + 1, totalPages)
            
            // 如果当前页在中间部分，以当前页为中心显示
            else -> Pair(currentPage - half, currentPage + half)
        }
    }

    /**
     * Reads user_id from the private "app_prefs" preferences, returning 0 when it is missing.
     */
    private fun getUserId(): Int {
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        return prefs.getInt("user_id", 0)
    }

    private fun showLoading() {
        // 可以在这里添加加载动画
    }

    private fun hideLoading() {
        // 隐藏加载动画
    }

    /**
     * The empty message and the list are shown one at a time; this shows the message and hides the
     * list.
     */
    private fun showEmptyState() {
        emptyStateView.visibility = android.view.View.VISIBLE
        recyclerView.visibility = android.view.View.GONE
    }

    /**
     * Undoes showEmptyState, showing the list and hiding the message.
     */
    private fun hideEmptyState() {
        emptyStateView.visibility = android.view.View.GONE
        recyclerView.visibility = android.view.View.VISIBLE
    }
}
