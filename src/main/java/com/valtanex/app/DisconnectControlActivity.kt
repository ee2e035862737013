/*
 * Lets the user pick an automatic disconnect time of 10, 20 or 30 minutes or never, stored through
 * StreamSettingsHelper with 0 meaning never. onCreate makes the window edge-to-edge, binds the
 * four option rows and their radio icons, and marks the stored value. It then wires each row to
 * save its value and close the screen.
 */
package com.valtanex.app

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.valtanex.app.utils.StreamSettingsHelper

class DisconnectControlActivity : AppCompatActivity() {

    private lateinit var headerLayout: View
    private lateinit var ivBack: ImageView

    private lateinit var btn10m: View
    private lateinit var btn20m: View
    private lateinit var btn30m: View
    private lateinit var btnNever: View

    private lateinit var iv10m: ImageView
    private lateinit var iv20m: ImageView
    private lateinit var iv30m: ImageView
    private lateinit var ivNever: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Drawing under the status bar is enabled before inflating, and the insets listener below
        // pads the header so it stays clear of the status bar.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true

        setContentView(R.layout.activity_disconnect_control)

        headerLayout = findViewById(R.id.header_layout)
        ivBack = findViewById(R.id.iv_back)

        ivBack.setOnClickListener {
            finish()
        }

        // Only the top inset is applied; the header's left, right and bottom padding are set to 0
        // on each pass.
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { _, insets ->
            val statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            headerLayout.setPadding(0, statusBarInsets.top, 0, 0)
            insets
        }

        btn10m = findViewById(R.id.btn_10m)
        btn20m = findViewById(R.id.btn_20m)
        btn30m = findViewById(R.id.btn_30m)
        btnNever = findViewById(R.id.btn_never)

        iv10m = findViewById(R.id.iv_10m)
        iv20m = findViewById(R.id.iv_20m)
        iv30m = findViewById(R.id.iv_30m)
        ivNever = findViewById(R.id.iv_never)

        // 使用 Helper
        val currentSetting = StreamSettingsHelper.getDisconnectMinutes(this)
        // The icons are bound first because updateSelectedOption uses all four lateinit icon
        // fields.
        updateSelectedOption(currentSetting)

        btn10m.setOnClickListener { saveAndFinish(10) }
        btn20m.setOnClickListener { saveAndFinish(20) }
        btn30m.setOnClickListener { saveAndFinish(30) }
        // 0 is the value stored for never.
        btnNever.setOnClickListener { saveAndFinish(0) }
    }

    /**
     * The value is written before finish(), and the icon refresh only affects the frames shown
     * while the activity closes.
     */
    private fun saveAndFinish(minutes: Int) {
        // 使用 Helper
        StreamSettingsHelper.setDisconnectMinutes(this, minutes)

        updateSelectedOption(minutes)
        finish()
    }

    /**
     * Clears all four icons and then checks exactly one; any value other than 10, 20 or 30, such
     * as 0 or an unexpected 15, marks Never.
     */
    private fun updateSelectedOption(minutes: Int) {
        iv10m.setImageResource(R.drawable.ic_radio_unchecked_gray)
        iv20m.setImageResource(R.drawable.ic_radio_unchecked_gray)
        iv30m.setImageResource(R.drawable.ic_radio_unchecked_gray)
        ivNever.setImageResource(R.drawable.ic_radio_unchecked_gray)

        when (minutes) {
            10 -> iv10m.setImageResource(R.drawable.ic_radio_checked_blue)
            20 -> iv20m.setImageResource(R.drawable.ic_radio_checked_blue)
            30 -> iv30m.setImageResource(R.drawable.ic_radio_checked_blue)
            else -> ivNever.setImageResource(R.drawable.ic_radio_checked_blue)
        }
    }
}
