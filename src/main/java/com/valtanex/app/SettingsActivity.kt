/*
 * Runs the settings screen. It shows the current disconnect label and two hint switches, all read
 * from StreamSettingsHelper, and opens three other screens. onCreate draws the layout edge to
 * edge, pads the header below the status bar, then finds the views and attaches listeners.
 * onResume re-reads the stored values each time the screen becomes visible. Switch changes are
 * written straight back through StreamSettingsHelper.
 */
package com.valtanex.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import com.valtanex.app.utils.StreamSettingsHelper

class SettingsActivity : AppCompatActivity() {
    // 控件变量
    private lateinit var btnDisconnectTime: View
    private lateinit var btnControlButtons: View
    private lateinit var btnAboutUs: View
    
    private lateinit var tvDisconnectTime: TextView
    private lateinit var switchTraffic: Switch
    private lateinit var switchControl: Switch
    /**
     * This row and its divider are found only so they can be set to GONE in initViews; nothing in
     * this class shows them again.
     */
    private lateinit var rowAutoSwitchInput: View
    private lateinit var dividerAutoSwitchInput: View
    
    private lateinit var ivBack: ImageView
    private lateinit var headerLayout: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 1. 开启全屏沉浸式
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        // Because content now draws under a transparent status bar, dark status icons are
        // requested so they stay visible on a light header.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true

        setContentView(R.layout.activity_settings)

        // 2. 初始化返回按钮和标题栏
        headerLayout = findViewById(R.id.header_layout)
        ivBack = findViewById(R.id.iv_back)
        ivBack.setOnClickListener { finish() }

        // 3. 处理标题栏状态栏间距
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { _, insets ->
            val statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            // The header's top padding equals the status bar height, so a 24px bar pushes the
            // header content 24px down; the insets are returned unchanged.
            headerLayout.setPadding(0, statusBarInsets.top, 0, 0)
            insets
        }

        initViews()
        // Must run after initViews, because the listeners are set on lateinit fields that would
        // throw if read before assignment.
        setupClickListeners()
    }

    private fun initViews() {
        btnDisconnectTime = findViewById(R.id.btn_disconnect_time)
        btnControlButtons = findViewById(R.id.btn_control_buttons)
        btnAboutUs = findViewById(R.id.btn_about_us)
        
        tvDisconnectTime = findViewById(R.id.tv_disconnect_time)
        switchTraffic = findViewById(R.id.switch_traffic)
        switchControl = findViewById(R.id.switch_control)
        
        rowAutoSwitchInput = findViewById(R.id.row_auto_switch_input)
        dividerAutoSwitchInput = findViewById(R.id.divider_auto_switch_input)

        // 一直隐藏自动切换输入选项
        rowAutoSwitchInput.visibility = View.GONE
        dividerAutoSwitchInput.visibility = View.GONE
    }

    /**
     * onResume always follows onCreate, so every view field is assigned before bindSettings reads
     * it.
     */
    override fun onResume() {
        super.onResume()
        // 每次回到设置页面时刷新数据，防止在其他页面修改后这里没更新
        bindSettings()
    }

    private fun setupClickListeners() {
        // 跳转到【断开连接设置】
        btnDisconnectTime.setOnClickListener {
            startActivity(Intent(this, DisconnectControlActivity::class.java))
        }

        // 跳转到【快捷控制按键】
        btnControlButtons.setOnClickListener {
            startActivity(Intent(this, ControlButtonSettingsActivity::class.java))
        }

        // 跳转到【关于我们】
        btnAboutUs.setOnClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
        }

        // 流量提示开关
        switchTraffic.setOnCheckedChangeListener { _, isChecked ->
            StreamSettingsHelper.setTrafficHintEnabled(this, isChecked)
        }

        // 控制提示开关
        switchControl.setOnCheckedChangeListener { _, isChecked ->
            StreamSettingsHelper.setControlHintEnabled(this, isChecked)
        }
    }

    /**
     * Calling setupClickListeners at the end replaces each existing listener rather than adding
     * another, so repeated resumes do not stack handlers.
     */
    private fun bindSettings() {
        // 显示当前的断开时间标签
        tvDisconnectTime.text = StreamSettingsHelper.getDisconnectLabel(this)
        
        // 恢复开关状态
        switchTraffic.setOnCheckedChangeListener(null)
        switchControl.setOnCheckedChangeListener(null)
        
        // With the listeners detached, restoring the switch state does not write the same value
        // back to storage.
        switchTraffic.isChecked = StreamSettingsHelper.isTrafficHintEnabled(this)
        switchControl.isChecked = StreamSettingsHelper.isControlHintEnabled(this)
        
        // 重新绑定监听
        setupClickListeners()
    }
}
