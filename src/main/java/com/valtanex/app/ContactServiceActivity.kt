/*
 * Shows a customer-service screen with an optional QR image and an optional contact link, reading
 * both from PublicCustomerServiceHelper when the activity is created. onCreate styles the status
 * bar, binds the views, wires the clicks, then renders the config. The config is stored in a
 * field, and the button's click handler reads that same stored link, trims it and normalizes it
 * before opening it with an ACTION_VIEW intent. Failures are reported with toasts instead of
 * crashing.
 */
package com.valtanex.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.bumptech.glide.Glide
import com.valtanex.app.utils.CustomToast
import com.valtanex.app.utils.PublicCustomerServiceHelper

/**
 * 联系客服页面。
 *
 * 用于展示配置的客服二维码和客服链接。
 */
class ContactServiceActivity : AppCompatActivity() {

    private lateinit var cardQrContainer: CardView
    private lateinit var qrCodeView: ImageView
    private lateinit var contactButton: Button
    private lateinit var contactHintView: TextView
    private lateinit var emptyStateView: TextView

    /**
     * Blank defaults hold until renderCustomerService replaces them; with a blank link,
     * openCustomerServiceLink only shows a toast.
     */
    private var customerServiceConfig: PublicCustomerServiceHelper.CustomerServiceConfig =
        PublicCustomerServiceHelper.CustomerServiceConfig(imageUrl = "", linkUrl = "")

    companion object {
        private const val TAG = "ContactServiceActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = android.graphics.Color.WHITE
        // Assigning instead of OR-ing replaces any other system UI flags, leaving only dark
        // status-bar icons on the white bar.
        window.decorView.systemUiVisibility = (
            android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            )

        setContentView(R.layout.activity_contact_service)

        // Order matters: the lateinit views must be bound before setupViews or
        // renderCustomerService touch them, or Kotlin throws UninitializedPropertyAccessException.
        initViews()
        setupViews()
        renderCustomerService()
    }

    private fun initViews() {
        cardQrContainer = findViewById(R.id.card_qr_container)
        qrCodeView = findViewById(R.id.iv_qr_code)
        contactButton = findViewById(R.id.btn_save_and_open_wechat)
        contactHintView = findViewById(R.id.tv_contact_hint)
        emptyStateView = findViewById(R.id.tv_empty_state)
    }

    private fun setupViews() {
        val btnBack: ImageView = findViewById(R.id.iv_back)
        btnBack.setOnClickListener {
            finish()
        }

        contactButton.setOnClickListener {
            openCustomerServiceLink()
        }
    }

    private fun renderCustomerService() {
        customerServiceConfig = PublicCustomerServiceHelper.getConfig(this)

        val hasImage = customerServiceConfig.imageUrl.isNotBlank()
        val hasLink = customerServiceConfig.linkUrl.isNotBlank()

        cardQrContainer.visibility = if (hasImage) View.VISIBLE else View.GONE
        contactButton.visibility = if (hasLink) View.VISIBLE else View.GONE
        contactHintView.visibility = if (hasLink) View.VISIBLE else View.GONE
        // The empty state appears only when both values are blank; with a blank image and a set
        // link, the card hides but the button and hint show.
        emptyStateView.visibility = if (hasImage || hasLink) View.GONE else View.VISIBLE

        if (hasImage) {
            Glide.with(this)
                .load(customerServiceConfig.imageUrl)
                .into(qrCodeView)
        } else {
            // Clears any earlier image so no stale QR stays in the hidden view.
            qrCodeView.setImageDrawable(null)
        }
    }

    private fun openCustomerServiceLink() {
        // Trimming makes a whitespace-only link count as unconfigured.
        val rawUrl = customerServiceConfig.linkUrl.trim()
        if (rawUrl.isBlank()) {
            CustomToast.showShort(this, "客服链接暂未配置")
            return
        }

        val normalizedUrl = normalizeBrowserUrl(rawUrl)
        try {
            Log.d(TAG, "open customer service link: $normalizedUrl")
            val intent = Intent(Intent.ACTION_VIEW).apply {
                // BROWSABLE limits matches to activities that accept links opened from a
                // browser-like context.
                addCategory(Intent.CATEGORY_BROWSABLE)
                data = Uri.parse(normalizedUrl)
            }
            // Checking first avoids ActivityNotFoundException; the catch still covers other
            // failures from parsing or starting.
            if (intent.resolveActivity(packageManager) == null) {
                Log.e(TAG, "no activity can handle customer service link: $normalizedUrl")
                CustomToast.showShort(this, "未找到可打开客服链接的应用")
                return
            }
            startActivity(intent)
        } catch (error: Exception) {
            Log.e(TAG, "open customer service link failed: $normalizedUrl", error)
            CustomToast.showShort(this, "打开客服链接失败")
        }
    }

    // 链接缺少协议头时默认补全为 https
    private fun normalizeBrowserUrl(rawUrl: String): String {
        return if (rawUrl.contains("://")) {
            rawUrl
        } else {
            "https://$rawUrl"
        }
    }
}
