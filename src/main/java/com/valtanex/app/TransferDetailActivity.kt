/*
 * Shows one transfer's details from intent extras: an order number, a receiver and a JSON list of
 * devices. onCreate turns on edge-to-edge drawing with a transparent status bar, then finds views,
 * installs an insets listener, and loads data, in that order. initViews must come first because
 * the other two steps use its lateinit fields. The device JSON is parsed with Gson into
 * TransferDeviceDetail items and passed to an adapter that starts out empty.
 */
package com.valtanex.app

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valtanex.app.adapter.TransferDetailAdapter
import com.valtanex.app.adapter.TransferDeviceDetail
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class TransferDetailActivity : AppCompatActivity() {

    private lateinit var headerLayout: View
    private lateinit var ivBack: ImageView
    private lateinit var tvOrderNo: TextView
    private lateinit var tvReceiver: TextView
    private lateinit var rvDevices: RecyclerView
    private lateinit var adapter: TransferDetailAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With decor fitting off, content draws under the status bar, so the header padding set in
        // setupImmersion is what keeps it clear.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        // Light status bar appearance gives dark status bar icons, which stay readable over a
        // light header.
        insetsController.isAppearanceLightStatusBars = true
        setContentView(R.layout.activity_transfer_detail)
        initViews()
        setupImmersion()
        loadData()
    }

    private fun setupImmersion() {
        val decorView = window.decorView
        ViewCompat.setOnApplyWindowInsetsListener(decorView) { _, insets ->
            val statusInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            // The listener may run more than once. setPadding replaces the top padding rather than
            // adding to it, so the padding does not grow.
            headerLayout.setPadding(0, statusInsets.top, 0, 0)
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
    }

    private fun initViews() {
        headerLayout = findViewById(R.id.header_layout)
        ivBack = findViewById(R.id.iv_back)
        tvOrderNo = findViewById(R.id.tv_order_no)
        tvReceiver = findViewById(R.id.tv_receiver)
        rvDevices = findViewById(R.id.rv_transfer_detail_devices)

        ivBack.setOnClickListener { finish() }
        // The RecyclerView gets an adapter straight away, and loadData later replaces its empty
        // list.
        adapter = TransferDetailAdapter(emptyList())
        rvDevices.layoutManager = LinearLayoutManager(this)
        rvDevices.adapter = adapter
    }

    private fun loadData() {
        // A missing order number or receiver is shown as "--".
        val orderNo = intent.getStringExtra("order_no") ?: "--"
        val receiver = intent.getStringExtra("receiver") ?: "--"
        // A missing detail_json becomes "", which parseDetailDevices turns into an empty list.
        val detailJson = intent.getStringExtra("detail_json").orEmpty()
        tvOrderNo.text = "单号 $orderNo"
        tvReceiver.text = "对方账号 $receiver"
        val detailDevices = parseDetailDevices(detailJson)
        adapter.updateData(detailDevices)
    }

    private fun parseDetailDevices(json: String): List<TransferDeviceDetail> {
        if (json.isBlank()) return emptyList()
        return try {
            // The anonymous TypeToken subclass keeps the generic List<TransferDeviceDetail> type
            // at runtime for Gson.
            val type = object : TypeToken<List<TransferDeviceDetail>>() {}.type
            // A null result from fromJson, such as for the literal "null", is mapped to an empty
            // list.
            Gson().fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            // Malformed JSON produces an empty list, so the screen shows no devices.
            emptyList()
        }
    }
}
