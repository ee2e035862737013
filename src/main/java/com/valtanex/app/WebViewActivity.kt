/*
 * Shows a page in a WebView under a header that has a back button and a title taken from
 * extra_title. The window draws edge to edge behind a transparent status bar, so the header is
 * padded by the status bar height each time insets arrive. A non-blank extra_url is loaded;
 * otherwise the extra_html_content text is rendered.
 */
package com.valtanex.app

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * 网页页面：协议链接与发现页活动。extra_url 给出链接；没有链接时显示 extra_html_content 的 HTML 内容。
 */
class WebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content go under the status bar, and asks for dark status icons so they stay
        // readable over a light header.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true

        setContentView(R.layout.activity_webview)

        val headerLayout = findViewById<View>(R.id.header_layout)
        // Returns the insets unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { _, insets ->
            headerLayout.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top, 0, 0)
            insets
        }
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_title).text = intent.getStringExtra("extra_title").orEmpty()

        val webView = findViewById<WebView>(R.id.webview)
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = true
        val url = intent.getStringExtra("extra_url")
        if (!url.isNullOrBlank()) {
            webView.loadUrl(url)
        } else {
            // A blank or missing URL falls back to here, and missing HTML shows an empty page.
            webView.loadDataWithBaseURL(null, intent.getStringExtra("extra_html_content").orEmpty(), "text/html", "utf-8", null)
        }
    }
}
