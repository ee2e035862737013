/*
 * Shows the details of one order, which arrives as a Gson JSON string in the launching intent.
 * onCreate lets the window draw behind the status bar and pads the header by the status bar
 * height. It then decodes the extra. If the extra is missing or cannot be parsed, it shows a toast
 * and finishes. Otherwise bindOrder fills the text views from OrderRecordItem's display helpers,
 * hides the device and activation code sections when they are empty, and wires a button that
 * copies the order number.
 */
package com.valtanex.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.valtanex.app.network.model.OrderRecordItem
import com.valtanex.app.utils.CustomToast
import com.google.gson.Gson

class OrderDetailActivity : AppCompatActivity() {

    companion object {
        /**
         * OrderListActivity puts the order under this key, encoded with its own default Gson, so
         * both sides must keep the same JSON mapping.
         */
        const val EXTRA_ORDER_JSON = "extra_order_json"
    }

    private val gson = Gson()

    /**
     * Assigned in onCreate before the insets listener is installed, because that listener reads
     * it.
     */
    private lateinit var headerLayout: android.view.View
    private lateinit var ivBack: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With this off, content runs under the status bar, so the insets listener below has to
        // push the header down.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        // Light status bar appearance gives dark status bar icons, for a light header behind a
        // transparent bar.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true
        setContentView(R.layout.activity_order_detail)

        headerLayout = findViewById(R.id.header_layout)
        ivBack = findViewById(R.id.iv_back)
        ivBack.setOnClickListener { finish() }

        // Returns the insets unconsumed so child views still receive them, and sets left, right
        // and bottom padding to 0, which replaces any padding the layout gave the header.
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { _, insets ->
            val statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            headerLayout.setPadding(0, statusBarInsets.top, 0, 0)
            insets
        }

        val order = parseOrderFromIntent()
        if (order == null) {
            CustomToast.showShort(this, "订单信息不存在")
            // The return is needed because finish() does not stop onCreate, and bindOrder must
            // never run without an order.
            finish()
            return
        }

        bindOrder(order)
    }

    private fun parseOrderFromIntent(): OrderRecordItem? {
        // A missing extra becomes "", so blank input and unparseable JSON both return null;
        // runCatching turns any Gson exception into null.
        val orderStr = intent.getStringExtra(EXTRA_ORDER_JSON) ?: ""
        if (orderStr.isBlank()) return null
        return runCatching {
            gson.fromJson(orderStr, OrderRecordItem::class.java)
        }.getOrNull()
    }

    private fun bindOrder(order: OrderRecordItem) {
        val tvOrderNo = findViewById<TextView>(R.id.tv_detail_order_no)
        val tvPackage = findViewById<TextView>(R.id.tv_detail_package)
        val tvPriceBig = findViewById<TextView>(R.id.tv_detail_price_big)
        val tvRealPrice = findViewById<TextView>(R.id.tv_detail_real_price)
        val tvStatus = findViewById<TextView>(R.id.tv_detail_status)
        val tvTime = findViewById<TextView>(R.id.tv_detail_time)
        val tvType = findViewById<TextView>(R.id.tv_detail_type)
        val tvPayMethod = findViewById<TextView>(R.id.tv_detail_pay_method)
        val tvAmount = findViewById<TextView>(R.id.tv_detail_amount)
        val tvDevices = findViewById<TextView>(R.id.tv_detail_devices)
        val tvActivateCodes = findViewById<TextView>(R.id.tv_detail_activate_codes)
        val layoutDevices = findViewById<android.view.View>(R.id.layout_detail_devices)
        val layoutCodes = findViewById<android.view.View>(R.id.layout_detail_activate_codes)

        // Blank fields show "--". Price, status, pay method and quantity show whatever their
        // helpers return.
        tvOrderNo.text = order.orderNum.ifBlank { "--" }
        tvPackage.text = order.displayPackageName().ifBlank { "--" }
        tvPriceBig.text = order.normalizedPayAmount()
        tvRealPrice.text = "${order.displayPrice()}元"
        tvStatus.text = order.displayStatus()
        tvTime.text = order.createdAt.ifBlank { "--" }
        tvType.text = order.displayOrderType().ifBlank { "--" }
        tvPayMethod.text = order.displayPayWay()
        tvAmount.text = order.displayQuantity()

        // An empty list joins to "", and blank entries such as ["", " "] join to "\n ", which is
        // also blank, so the section is hidden in both cases.
        val devices = order.resolvedDeviceDesignations().joinToString("\n")
        if (devices.isBlank()) {
            layoutDevices.visibility = android.view.View.GONE
        } else {
            layoutDevices.visibility = android.view.View.VISIBLE
            tvDevices.text = devices
        }

        val activateCodes = order.resolvedActivateCodes().joinToString("\n")
        if (activateCodes.isBlank()) {
            layoutCodes.visibility = android.view.View.GONE
        } else {
            layoutCodes.visibility = android.view.View.VISIBLE
            tvActivateCodes.text = activateCodes
        }

        findViewById<TextView>(R.id.btn_copy_order_no).setOnClickListener {
            // Copies the raw orderNum, not the "--" placeholder, so a blank number reaches the
            // guard in copyToClipboard.
            copyToClipboard(order.orderNum)
        }
    }

    private fun copyToClipboard(orderNumber: String) {
        if (orderNumber.isBlank()) {
            CustomToast.showShort(this, "订单号为空")
            return
        }
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // "order_number" is only the clip's descriptive label. The clipboard receives just
        // orderNumber as plain text.
        clipboard.setPrimaryClip(ClipData.newPlainText("order_number", orderNumber))
        CustomToast.showShort(this, "订单号已复制")
    }
}
