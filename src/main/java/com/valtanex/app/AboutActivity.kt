/*
 * Builds an about screen that draws edge to edge under a transparent status bar, shows the current
 * version, and sends taps to an update check or to agreement pages. onCreate sets the window flags
 * before setContentView, then binds the views, pads the header by the status-bar inset, and wires
 * each row's click handler. The update row forces a check. When the result carries update info, it
 * shows a dialog whose confirm action starts the download; otherwise it shows a short toast.
 */
package com.valtanex.app

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.valtanex.app.manager.UpdateManager
import com.valtanex.app.utils.CustomToast
import com.valtanex.app.utils.PublicAgreementHelper

/**
 * 关于页
 */
class AboutActivity : AppCompatActivity() {

    private lateinit var headerLayout: View
    private lateinit var ivBack: ImageView
    private lateinit var tvVersion: TextView
    private lateinit var rowCheckUpdate: View
    private lateinit var rowDisclaimer: View
    private lateinit var rowUserAgreement: View
    private lateinit var rowPrivacyPolicy: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the content extend under the system bars; the header's top padding from the insets
        // listener below keeps it clear of the status bar.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        @Suppress("DEPRECATION")
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        // Asks for dark status-bar icons, since the bar itself is transparent.
        insetsController.isAppearanceLightStatusBars = true

        setContentView(R.layout.activity_about)

        headerLayout = findViewById(R.id.header_layout)
        ivBack = findViewById(R.id.iv_back)
        tvVersion = findViewById(R.id.tv_version)
        rowCheckUpdate = findViewById(R.id.row_check_update)
        rowDisclaimer = findViewById(R.id.row_disclaimer)
        rowUserAgreement = findViewById(R.id.row_user_agreement)
        rowPrivacyPolicy = findViewById(R.id.row_privacy_policy)

        ivBack.setOnClickListener { finish() }

        // Only the top status-bar inset is used, and the insets are returned unconsumed so child
        // views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            headerLayout.setPadding(0, systemBars.top, 0, 0)
            insets
        }

        val versionName = UpdateManager.getCurrentVersion(this)
        tvVersion.text = "版本号 $versionName"

        rowCheckUpdate.setOnClickListener {
            UpdateManager.forceCheckForUpdate(this) { hasUpdate, updateInfo ->
                if (hasUpdate && updateInfo != null) {
                    UpdateManager.showUpdateDialog(this, updateInfo) {
                        UpdateManager.startDownload(this, updateInfo)
                    }
                } else {
                    CustomToast.showShort(this, "当前已是最新版本")
                }
            }
        }

        rowDisclaimer.setOnClickListener {
            // All three agreement rows call the same helper, each with its own key and display
            // title.
            PublicAgreementHelper.openAgreement(this, "agreement.disclaimer", "免责声明")
        }
        rowUserAgreement.setOnClickListener {
            PublicAgreementHelper.openAgreement(this, "agreement.user", "用户协议")
        }
        rowPrivacyPolicy.setOnClickListener {
            PublicAgreementHelper.openAgreement(this, "agreement.privacy", "隐私政策")
        }
    }
}
