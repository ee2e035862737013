/*
 * Shows the device swap history in a list. onCreate inflates the layout, makes the window
 * edge-to-edge, attaches an empty adapter and then requests the records. The Retrofit callback
 * either fills the adapter with items built by toUiItem or, on every failure path, shows a toast
 * and resets the list to empty.
 */
package com.valtanex.app

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valtanex.app.adapter.DeviceReplaceRecordAdapter
import com.valtanex.app.adapter.DeviceReplaceRecordItem
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.SwapRecordData
import com.valtanex.app.network.model.SwapRecordsData
import com.valtanex.app.network.model.SwapRecordsRequest
import com.valtanex.app.utils.CustomToast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeviceReplaceRecordActivity : AppCompatActivity() {

    /**
     * Assigned in initViews and written by the network callback, so initViews must run before
     * loadSwapRecords.
     */
    private lateinit var adapter: DeviceReplaceRecordAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_replace_record)
        // Both helpers look up views by id, so they must come after setContentView.
        setupImmersion()
        initViews()
        loadSwapRecords()
    }

    private fun setupImmersion() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }

        val root = findViewById<View>(R.id.header_layout)
        val list = findViewById<RecyclerView>(R.id.rv_replace_record)
        // The header gets the status bar height as top padding, and the list gets the navigation
        // bar height plus 12 as bottom padding while its other sides are kept; because the bottom
        // value is replaced rather than added, repeated inset passes do not pile up.
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { _, insets ->
            val statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            val navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            root.setPadding(0, statusBars.top, 0, 0)
            list.setPadding(list.paddingLeft, list.paddingTop, list.paddingRight, navigationBars.bottom + 12)
            insets
        }
    }

    private fun initViews() {
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }

        val rv = findViewById<RecyclerView>(R.id.rv_replace_record)
        rv.layoutManager = LinearLayoutManager(this)
        // Starts empty so the list can lay out before the request returns.
        adapter = DeviceReplaceRecordAdapter(emptyList())
        rv.adapter = adapter
    }

    private fun loadSwapRecords() {
        // The request is enqueued asynchronously, and Retrofit on Android delivers the callbacks
        // on the main thread, which is why they touch the adapter and show toasts directly.
        RetrofitManager.apiService.getSwapRecords(SwapRecordsRequest(1, 100))
            .enqueue(object : Callback<BaseResponse<SwapRecordsData>> {
                override fun onResponse(call: Call<BaseResponse<SwapRecordsData>>, response: Response<BaseResponse<SwapRecordsData>>) {
                    if (!response.isSuccessful) {
                        CustomToast.showShort(this@DeviceReplaceRecordActivity, "网络请求失败: ${response.code()}")
                        adapter.updateData(emptyList())
                        return
                    }
                    val body = response.body()
                    // A successful HTTP response can still carry an application error: any body
                    // code other than 200 counts as failure, and the toast shows the server
                    // message when one is present.
                    if (body == null || body.code != 200) {
                        CustomToast.showShort(this@DeviceReplaceRecordActivity, body?.msg ?: "获取更换记录失败")
                        adapter.updateData(emptyList())
                        return
                    }

                    // Each record is converted through toUiItem, and server order is kept.
                    val list = body.data.list.map { it.toUiItem() }
                    adapter.updateData(list)
                }

                override fun onFailure(call: Call<BaseResponse<SwapRecordsData>>, t: Throwable) {
                    CustomToast.showShort(this@DeviceReplaceRecordActivity, "网络连接失败")
                    adapter.updateData(emptyList())
                }
            })
    }

    /**
     * Blank strings count as missing in every fallback below, the same as null.
     */
    private fun SwapRecordData.toUiItem(): DeviceReplaceRecordItem {
        // Prefers created_at, then updated_at, else "--"; for example, created_at "" with
        // updated_at null gives "--".
        val dateText = created_at?.takeIf { it.isNotBlank() } ?: updated_at?.takeIf { it.isNotBlank() } ?: "--"
        val oldName = old_device_name?.takeIf { it.isNotBlank() } ?: "云手机"
        // Ids fall back to the numeric phone id as text; for example, a blank new_cloud_id with
        // new_phone_id 42 gives "42".
        val newId = new_cloud_id?.takeIf { it.isNotBlank() } ?: new_phone_id.toString()
        val oldId = old_cloud_id?.takeIf { it.isNotBlank() } ?: old_phone_id.toString()
        // The new id is passed before the old id here.
        return DeviceReplaceRecordItem(
            dateText,
            oldName,
            newId,
            oldId
        )
    }
}
