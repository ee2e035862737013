/*
 * Full-screen activity that shows a remote device's video stream. Callers launch it only through
 * the companion startActivity, which packs the connection, size, quality list, identity and
 * read-only flag into Intent extras. onCreate reads them back with fallback defaults, picks the
 * initial stream quality from a saved preference, and passes everything to the
 * VideoStreamingScreen composable, which does the actual streaming. The window is made full screen
 * before any content is set. Leaving needs two back presses within the interval, and exit
 * transitions are disabled.
 */
package com.valtanex.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.valtanex.app.network.model.BitrateConfig
import com.valtanex.app.ui.components.VideoStreamingScreen
import com.valtanex.app.ui.theme.WsMyAndroidTheme
import com.valtanex.app.utils.DevicePreferenceStore
import java.io.Serializable

/**
 * 投屏活动
 */
class ScrcpyActivityRefactored : ComponentActivity() {
    /**
     * The extra keys are private, so startActivity is the only place that writes them and onCreate
     * is the only place that reads them; renaming a key must change both sides together.
     */
    companion object {
        private const val TAG = "ScrcpyActivityRefactored"

        // Intent参数键名
        private const val EXTRA_WS_URL = "extra_ws_url"
        private const val EXTRA_WIDTH = "extra_width"
        private const val EXTRA_HEIGHT = "extra_height"
        private const val EXTRA_BITRATE_CONFIG = "extra_bitrate_config"
        private const val EXTRA_USER_ID = "extra_user_id"
        private const val EXTRA_PHONE_ID = "extra_phone_id"

        private const val EXTRA_PHONE_IDENTIFY = "extra_phone_identify"
        private const val EXTRA_NICK_NAME = "extra_nick_name"
        private const val EXTRA_DEVICE_DESIGNATION = "extra_device_designation"
        private const val EXTRA_DISPLAY_NAME = "extra_display_name"
        private const val EXTRA_READ_ONLY_MODE = "extra_read_only_mode"
        private const val LAST_STREAM_QUALITY_NAME_KEY = "last_stream_quality_name"

        /**
         * 启动投屏活动
         */
        fun startActivity(
            context: Context,
            wsUrl: String,
            width: Int,
            height: Int,
            bitrateConfigList: java.util.ArrayList<BitrateConfig>,
            userId: String,
            phoneId: String,
            phoneIdentify: String, // 手机设备编号
            nickName: String, // 设备昵称
            deviceDesignation: String = "",
            displayName: String = "",
            readOnlyMode: Boolean = false
        ) {
            // Every parameter goes into an extra, including the defaulted ones, so onCreate's
            // fallback values only apply when the activity is started some other way.
            val intent = Intent(context, ScrcpyActivityRefactored::class.java).apply {
                putExtra(EXTRA_WS_URL, wsUrl)
                putExtra(EXTRA_WIDTH, width)
                putExtra(EXTRA_HEIGHT, height)
                putExtra(EXTRA_BITRATE_CONFIG, bitrateConfigList as Serializable)
                putExtra(EXTRA_USER_ID, userId)
                putExtra(EXTRA_PHONE_ID, phoneId)
                putExtra(EXTRA_PHONE_IDENTIFY, phoneIdentify)
                putExtra(EXTRA_NICK_NAME, nickName)
                putExtra(EXTRA_DEVICE_DESIGNATION, deviceDesignation)
                putExtra(EXTRA_DISPLAY_NAME, displayName)
                putExtra(EXTRA_READ_ONLY_MODE, readOnlyMode)
            }
            context.startActivity(intent)
        }
    }

    // Activity生命周期管理相关变量
    private var lastBackPressTime = 0L

    /**
     * 双击返回键退出的时间间隔（毫秒）
     */
    private val BACK_PRESS_INTERVAL = 2000L

    /**
     * 活动创建时调用
     * 
     * @param savedInstanceState 之前保存的状态
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 保持屏幕常亮，并隐藏导航栏以实现全屏体验

        setupFullScreen()

        // 从Intent中获取参数
        val wsUrl = intent.getStringExtra(EXTRA_WS_URL) ?: ""
        // A missing size falls back to 1920 by 1080, a missing nickname falls back to a fixed
        // placeholder name, and the other missing strings become empty.
        val width = intent.getIntExtra(EXTRA_WIDTH, 1920)
        val height = intent.getIntExtra(EXTRA_HEIGHT, 1080)
        val userId = intent.getStringExtra(EXTRA_USER_ID) ?: ""
        val phoneId = intent.getStringExtra(EXTRA_PHONE_ID) ?: ""

        val phoneIdentify = intent.getStringExtra(EXTRA_PHONE_IDENTIFY) ?: ""
        val nickName = intent.getStringExtra(EXTRA_NICK_NAME) ?: "设备"
        val deviceDesignation = intent.getStringExtra(EXTRA_DEVICE_DESIGNATION) ?: ""
        val displayName = intent.getStringExtra(EXTRA_DISPLAY_NAME) ?: ""

        // 获取只读模式参数
        val readOnlyMode = intent.getBooleanExtra(EXTRA_READ_ONLY_MODE, false)

        // 获取画质配置列表
        val bitrateConfigList = intent.getParcelableArrayListExtra<BitrateConfig>(EXTRA_BITRATE_CONFIG)?.toList()
            ?: emptyList() // 空判断处理，若未传入则返回空列表
        // The quality name stored in device preferences is read and trimmed; if nothing was saved,
        // the result is an empty string.
        val lastStreamQualityName =
            DevicePreferenceStore.preferences(this)
                .getString(LAST_STREAM_QUALITY_NAME_KEY, "")
                .orEmpty()
                .trim()
        // This finds the position of the saved name in the list. For example, with the names [A,
        // B] and a saved B, the index is 1. With a saved C or an empty value, indexOfFirst returns
        // -1, takeIf turns that into null, and the index falls back to 0.
        val defaultBitrateIndex = bitrateConfigList.indexOfFirst { it.name == lastStreamQualityName }.takeIf { it >= 0 } ?: 0
        // A non-blank saved name is kept even when no entry in the list matches it, so the name
        // shown can differ from the entry at index 0. Only a blank saved name falls back to the
        // first entry's name, or to a fixed label when the list is empty.
        val initialStreamQualityName = lastStreamQualityName.ifBlank {
            bitrateConfigList.firstOrNull()?.name ?: "画质"
        }

        // 调试日志，验证参数是否正确接收
        Log.d(TAG, "接收到的PhoneId: $phoneId")
        Log.d(TAG, "接收到的UserId: $userId")
        Log.d(TAG, "接收到的PhoneIdentify: $phoneIdentify")
        Log.d(TAG, "接收到的NickName: $nickName")
        Log.d(TAG, "接收到的DeviceDesignation: $deviceDesignation")
        Log.d(TAG, "只读模式: $readOnlyMode")

        // 伴随日志，便于排查
        Log.d(
            TAG,
            "画质配置数量: ${bitrateConfigList.size}, 默认索引: $defaultBitrateIndex, 初始画质: $initialStreamQualityName"
        )

        // The whole screen, including the quality picker, is driven by these values; the activity
        // keeps no stream state of its own.
        setContent {
            WsMyAndroidTheme {
                VideoStreamingScreen(
                    wsUrl = wsUrl,
                    nickName = nickName,
                    deviceDesignation = deviceDesignation,
                    displayName = displayName,
                    userId = userId,
                    phoneId = phoneId,
                    phoneIdentify = phoneIdentify,
                    readOnlyMode = readOnlyMode,
                    bitrateConfigList = bitrateConfigList, // 传入画质配置列表
                    defaultBitrateConfigIndex = defaultBitrateIndex, // 传入默认画质索引
                    initialStreamQualityName = initialStreamQualityName
                )
            }
        }
    }

    /**
     * 活动销毁时调用，清理资源
     */
    override fun onDestroy() {
        Log.d(TAG, "ScrcpyActivity正在销毁，开始清理资源")

        // Any exception during cleanup is logged and swallowed, so super.onDestroy below still
        // runs.
        try {
            // 清空界面内容
            runOnUiThread {
                setContent { }
            }

            // 清理转场动画
            overridePendingTransition(0, 0)

            // 请求垃圾回收
            System.gc()

            Log.d(TAG, "ScrcpyActivity资源清理完成")
        } catch (e: Exception) {
            Log.e(TAG, "清理资源时出现异常", e)
        }

        super.onDestroy()
    }

    /**
     * 活动暂停时调用
     */
    override fun onPause() {
        Log.d(TAG, "ScrcpyActivity暂停")
        super.onPause()
    }

    /**
     * 活动恢复时调用
     */
    override fun onResume() {
        Log.d(TAG, "ScrcpyActivity恢复")
        super.onResume()
    }

    /**
     * 处理返回键按下事件
     */
    override fun onBackPressed() {
        // lastBackPressTime starts at 0, so the first press is always far beyond the interval and
        // only shows the toast. For example, a press at 10000 ms followed by one at 11500 ms gives
        // a gap of 1500, which is not above 2000, so the activity exits. A second press at 12500
        // ms gives a gap of 2500, which shows the toast again and restarts the window.
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastBackPressTime > BACK_PRESS_INTERVAL) {
            lastBackPressTime = currentTime
            Toast.makeText(this, "再按一次返回键退出操作", Toast.LENGTH_SHORT).show()
        } else {
            Log.d(TAG, "用户确认退出")
            super.onBackPressed()
        }
    }

    /**
     * 重写finish方法，取消转场动画
     */
    override fun finish() {
        Log.d(TAG, "ScrcpyActivity正在结束")
        // Passing zero for both animation resources turns off the exit transition, and it is
        // called just before super.finish so it applies to this finish.
        overridePendingTransition(0, 0)
        super.finish()
    }

    /**
     * 设置全屏模式
     */
    private fun setupFullScreen() {
        // 设置全屏模式
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // With decor fitting turned off, content draws edge to edge behind the system bars. The
        // status bar stays visible in black, and with light appearance off its icons are drawn in
        // a light color.
        window.statusBarColor = Color.BLACK
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.isAppearanceLightStatusBars = false
        // 隐藏导航栏，保持顶部状态栏显示（颜色为黑色）
        windowInsetsController.hide(WindowInsetsCompat.Type.navigationBars())
        // Because the navigation bar is hidden, a swipe from the edge shows it only temporarily,
        // and it hides again on its own.
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // 保持屏幕常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // 软键盘弹出时不调整布局
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
    }
}
