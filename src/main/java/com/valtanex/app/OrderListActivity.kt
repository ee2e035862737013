/*
 * Fetches the user's order records over Retrofit and shows them in a RecyclerView; tapping a row
 * opens OrderDetailActivity. onCreate wires the views and the adapter before calling loadOrders.
 * loadOrders shows the progress bar, then its callback hides it and shows either the list or the
 * empty view with a message. showLoading and showEmptyState both change the visibility of the
 * list, the progress bar and the empty view, so each result path has to set the final state after
 * showLoading(false).
 */
package com.valtanex.app

import android.os.Bundle
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valtanex.app.adapter.OrderListAdapter
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.OrderRecordItem
import com.valtanex.app.utils.CustomToast
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OrderListActivity : AppCompatActivity() {

    /**
     * Serializes a tapped order into the detail intent, where a separate default Gson decodes it.
     */
    private val gson = Gson()
    private lateinit var headerLayout: android.view.View
    private lateinit var ivBack: ImageView
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyView: TextView
    /**
     * Must be assigned before loadOrders, because onResponse calls updateData on it.
     */
    private lateinit var adapter: OrderListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true
        setContentView(R.layout.activity_order_list)

        headerLayout = findViewById(R.id.header_layout)
        ivBack = findViewById(R.id.iv_back)
        recyclerView = findViewById(R.id.recycler_view_orders)
        progressBar = findViewById(R.id.progress_bar)
        emptyView = findViewById(R.id.tv_empty_state)

        ivBack.setOnClickListener { finish() }

        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { _, insets ->
            val statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            headerLayout.setPadding(0, statusBarInsets.top, 0, 0)
            insets
        }

        recyclerView.layoutManager = LinearLayoutManager(this)
        // Passes the whole order as JSON rather than an id, so the detail screen shows this
        // fetch's data without a new request.
        adapter = OrderListAdapter { order ->
            val intent = android.content.Intent(this, OrderDetailActivity::class.java).apply {
                putExtra(OrderDetailActivity.EXTRA_ORDER_JSON, gson.toJson(order))
            }
            startActivity(intent)
        }
        recyclerView.adapter = adapter

        // Called last so every view and the adapter exist before any callback touches them.
        loadOrders()
    }

    private fun loadOrders() {
        showLoading(true)
        // enqueue is asynchronous, and Retrofit on Android delivers callbacks on the main thread,
        // so the callbacks update views directly.
        RetrofitManager.getApiService().getOrderRecords().enqueue(object : Callback<BaseResponse<List<OrderRecordItem>>> {
            override fun onResponse(
                call: Call<BaseResponse<List<OrderRecordItem>>>,
                response: Response<BaseResponse<List<OrderRecordItem>>>
            ) {
                showLoading(false)
                val body = response.body()
                // Covers HTTP status codes outside 2xx and a successful response with no body.
                if (!response.isSuccessful || body == null) {
                    showEmptyState("订单记录加载失败")
                    CustomToast.showShort(this@OrderListActivity, "订单记录加载失败")
                    return
                }

                // code is the application-level status inside the body. For example, HTTP 200 with
                // code 500 shows the empty message, and the toast shows msg or a fallback when msg
                // is blank.
                if (body.code != 200) {
                    showEmptyState("暂无订单记录")
                    CustomToast.showShort(this@OrderListActivity, body.msg.ifBlank { "订单记录加载失败" })
                    return
                }

                val records = body.data
                // Runs even for an empty list, so the adapter always holds exactly this response's
                // records.
                adapter.updateData(records)
                recyclerView.visibility = if (records.isEmpty()) android.view.View.GONE else android.view.View.VISIBLE
                emptyView.visibility = if (records.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE
                emptyView.text = "暂无订单记录"
            }

            override fun onFailure(call: Call<BaseResponse<List<OrderRecordItem>>>, t: Throwable) {
                showLoading(false)
                showEmptyState("订单记录加载失败")
                // The fallback covers both a null message and a blank one.
                CustomToast.showShort(this@OrderListActivity, t.message?.ifBlank { "网络连接失败" } ?: "网络连接失败")
            }
        })
    }

    /**
     * Passing false only hides the progress bar and leaves the list and the empty view hidden, so
     * callers must show one of them afterwards.
     */
    private fun showLoading(loading: Boolean) {
        progressBar.visibility = if (loading) android.view.View.VISIBLE else android.view.View.GONE
        if (loading) {
            recyclerView.visibility = android.view.View.GONE
            emptyView.visibility = android.view.View.GONE
        }
    }

    /**
     * Shared by the failure path and the nonzero-code path, and it always hides the list.
     */
    private fun showEmptyState(message: String) {
        recyclerView.visibility = android.view.View.GONE
        emptyView.visibility = android.view.View.VISIBLE
        emptyView.text = message
    }
}
