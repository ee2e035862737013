/*
 * Hosts the device list screen and keeps it current with three self-rescheduling Handler loops:
 * visible-device screenshots, the single-login check and a silent device-list reload. onCreate
 * builds the views, restores settings and listeners, starts the loads and then the loops; onResume
 * restarts them, and onPause and onDestroy stop them. A back press first leaves batch selection
 * and otherwise needs a second press within two seconds to exit. isBatchMode and
 * isAnnouncementClosed live in the companion, so every instance of the screen in the same process
 * shares them.
 */
package com.valtanex.app

import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.valtanex.app.adapter.DeviceGridAdapter
import com.valtanex.app.adapter.DeviceListAdapter
import com.valtanex.app.network.model.BitrateConfig
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.network.model.GroupInfo
import com.valtanex.app.network.model.VipLevel
import com.valtanex.app.utils.CustomToast
import java.text.Collator
import java.util.Locale
import retrofit2.Call

class DeviceListActivity : AppCompatActivity() {

    /**
     * Constants here are fixed at compile time; the two private vars at the bottom are static
     * state that outlives any one activity instance.
     */
    companion object {
        private const val TAG = "DeviceListActivity"
        /**
         * Delay between runs of loginCheckRunnable, which reposts itself with this value after
         * every check.
         */
        private const val LOGIN_CHECK_INTERVAL = 5000L
        private const val GROUP_ID_AUTHORIZED = -2
        private const val PURCHASE_PACKAGE_SIDE_ANDROID = 4
        private const val PACKAGE_SIDE_ANDROID = 1
        private const val NEW_USER_FREE_TRIAL_TAG_SIDE = 2
        private const val NEW_USER_FREE_TRIAL_KEY = "marketing.new_user_free_trial"
        private const val DEFAULT_SCREENSHOT_REFRESH_INTERVAL = 5000L
        private const val DEFAULT_NOTICE_DISPLAY_INTERVAL_MS = 3000L
        private const val DEFAULT_NOTICE_SCROLL_SPEED_MS = 50L
        private const val SETTINGS_CACHE_KEY = "public_system_settings_list"
        /**
         * Delay between runs of deviceRefreshRunnable, so the list reloads silently about every 4
         * seconds while the loops run.
         */
        private const val DEVICE_REFRESH_INTERVAL = 4000L
        private const val MAX_BATCH_RENAME_LENGTH = 10
        private const val MAX_VISIBLE_SCREENSHOT_REFRESH_PER_TICK = 4
        private const val OP_REBOOT = "reboot"
        private const val OP_FACTORY_RESET = "factory_reset"
        private const val OP_CLEAN_BG = "clean_bg"
        private const val OP_RENAME = "rename"
        /**
         * 30 * 1000 = 30000 ms, written as a Long product so the arithmetic stays in Long.
         */
        private const val OPERATION_PENDING_DURATION_MS = 30L * 1000L
        private const val SCREENSHOT_REFRESH_COOLDOWN_AFTER_DEVICE_REFRESH_MS = 1500L
        private const val HOME_ROLLING_NOTICE_KEY = "home.rolling_notice"
        private const val APP_NOTICE_CONFIG_KEY = "app.notice.config"
        private const val APP_PREFS_NAME = "app_prefs"
        private const val APP_NOTICE_LAST_SHOWN_AT_KEY = "app_notice_last_shown_at"
        private const val APP_NOTICE_LAST_SIGNATURE_KEY = "app_notice_last_signature"
        private const val APP_NOTICE_SHOW_MODE_ONCE = "once"
        private const val APP_NOTICE_SHOW_MODE_DAILY = "daily"
        private const val APP_NOTICE_SHOW_MODE_EVERY = "every"
        private const val APP_NOTICE_SHOW_MODE_INTERVAL = "interval"
        private const val APP_NOTICE_TYPE_TEXT = "text"
        private const val APP_NOTICE_TYPE_IMAGE = "image"
        private const val DEFAULT_AUDIO_BITRATE = 128000
        private const val DEFAULT_WIDTH = 720
        private const val DEFAULT_HEIGHT = 1280
        private const val DEFAULT_STREAM_MAX_SIZE = 1080
        private const val DISPLAY_CLARITY_KEY = "display.clarity"
        private const val LAST_STREAM_QUALITY_NAME_KEY = "last_stream_quality_name"
        private const val ENABLE_SCREENSHOT = true
        private const val WS_BASE_URL = "ws://"
        private const val WS_PATH = "/ws/"

        /**
         * Starting value of currentGroupId, paired with the initial group name "全部设备".
         */
        private const val GROUP_ID_ALL = -1

        // 过滤状态
        private const val STATUS_FILTER_ALL = "ALL"
        private const val STATUS_FILTER_NEW = "NEW" // 新设备
        private const val STATUS_FILTER_NORMAL = "NORMAL" // 正常
        private const val STATUS_FILTER_EXPIRE = "EXPIRE" // 已过期
        private const val STATUS_FILTER_FAULT = "FAULT" // 故障
        private const val STATUS_FILTER_DISABLED = "DISABLED" // 已禁用
        private const val STATUS_FILTER_MAINTAIN = "MAINTAIN" // 维护中

        // 排序方式
        private const val SORT_CUSTOM = "CUSTOM" // 自定义（默认）
        private const val SORT_DESIGNATION = "DESIGNATION" // 机器码
        private const val SORT_REMARK = "REMARK" // 备注名称
        private const val SORT_REMAINING = "REMAINING" // 剩余时长

        // 公告显示状态
        private var isAnnouncementClosed = false // 记录公告是否被关闭

        // 批量选择模式状态
        private var isBatchMode = false
    }

    /**
     * Multiplies by screen density and truncates toward zero, e.g. 10 dp at density 2.75 gives
     * 27.5, returned as 27.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }

    private lateinit var recyclerView: RecyclerView

    // 预览模式指示器
    private lateinit var tvPreviewIndicator: TextView
    private lateinit var tvAnnouncement: TextView
    internal lateinit var gridAdapter: DeviceGridAdapter
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyStateView: ScrollView
    private lateinit var etSearch: EditText
    private lateinit var topBar: LinearLayout
    private lateinit var btnGroupMenu: android.widget.ImageButton
    private lateinit var filterBar: LinearLayout
    private var lastDeviceDataAppliedAt = 0L
    private lateinit var tvGroupMode: TextView
    private lateinit var tvStatusMode: TextView
    private lateinit var tvSortMode: TextView
    private lateinit var tvPreviewMode: TextView
    private var defaultBitrateConfig: BitrateConfig? = null
    private lateinit var btnRefresh: android.widget.ImageButton

    // 公告容器
    private lateinit var announcementLayout: LinearLayout
    private lateinit var btnCloseAnnouncement: android.widget.ImageView
    private lateinit var announcementScrollView: HorizontalScrollView

    // 公告自动滚动
    private var announcementScrollHandler: Handler? = null
    private var announcementScrollRunnable: Runnable? = null

    // 头部模式切换布局
    private lateinit var layoutGroupMode: LinearLayout
    private lateinit var layoutStatusMode: LinearLayout
    private lateinit var layoutSortMode: LinearLayout
    private lateinit var layoutPreviewMode: LinearLayout

    // 主背景
    private lateinit var ivMainBg: android.widget.ImageView

    // RecyclerView 分页滑动辅助类
    private var pagerSnapHelper: androidx.recyclerview.widget.PagerSnapHelper? = null

    // 上次按返回键的时间，用于双击退出
    private var lastBackPressTime = 0L

    // 弹窗引用
    private var _groupPopup: android.widget.PopupWindow? = null
    private var _statusPopup: android.widget.PopupWindow? = null
    private var _previewPopup: android.widget.PopupWindow? = null
    private var groupDeviceLoadVersion = 0
    /**
     * Lists of devices keyed by an Int group id; internal, so other classes in the module can read
     * and change it.
     */
    internal val groupDevicesById = mutableMapOf<Int, MutableList<DeviceInfo>>()

    /**
     * Keyed by an Int id, holding one PendingDeviceOperation per entry, so a second operation on
     * the same id replaces the first.
     */
    private val pendingDeviceOperations = mutableMapOf<Int, PendingDeviceOperation>()

    /**
     * Built on first use only, with Chinese-locale collation rules.
     */
    private val chineseCollator: Collator by lazy {
        Collator.getInstance(Locale.CHINA)
    }

    // 页面状态标记
    private var isActivityPaused = false
    private var isDeviceRefreshInFlight = false
    private var hasHandledLoginNotice = false

    // 当前预览模式下标
    private var currentPreviewIndex = 2

    // 可见设备截图轮询的起始位置
    private var visibleScreenshotRefreshCursor = 0

    /**
     * Batch exit takes priority and consumes the press. Otherwise, with lastBackPressTime 0, a
     * press at 10000 ms shows the toast and stores 10000; a second press at 11500 ms gives 1500 ≤
     * 2000 and closes the screen, and exactly 2000 ms apart also closes it.
     */
    override fun onBackPressed() {
        if (exitBatchSelectionMode()) {
            return
        }
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastBackPressTime > 2000) {
            CustomToast.showShort(this, "再按一次退出应用")
            lastBackPressTime = currentTime
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Returns true only if there was a batch state to leave: the static flag, or a non-empty
     * selection in either adapter. The isInitialized checks let this run before the views and
     * adapters exist without throwing.
     */
    private fun exitBatchSelectionMode(): Boolean {
        if (!isBatchMode &&
            !(::listAdapter.isInitialized && listAdapter.selectedDevices.isNotEmpty()) &&
            !(::gridAdapter.isInitialized && gridAdapter.selectedDevices.isNotEmpty())
        ) {
            return false
        }

        isBatchMode = false
        if (::listAdapter.isInitialized) {
            listAdapter.clearSelection()
        }
        if (::gridAdapter.isInitialized) {
            gridAdapter.clearSelection()
        }
        // Zeroed so the press that left batch mode can't count as the first half of a double press
        // to exit.
        lastBackPressTime = 0L
        // Redraws the selection UI with a count of zero after both selections are cleared.
        updateSelectionModeUI(0)
        return true
    }

    // 筛选和排序状态
    private var currentGroupId = GROUP_ID_ALL
    private var currentGroupName = "全部设备"
    private var currentStatusFilter = STATUS_FILTER_ALL
    private var currentSortMode = SORT_CUSTOM
    private var currentSearchQuery = ""

    // 轮询定时器
    private var screenshotRefreshHandler: android.os.Handler? = null
    private var screenshotRefreshIntervalMs = DEFAULT_SCREENSHOT_REFRESH_INTERVAL
    /**
     * Screenshot requests in flight, by string key, so onPause can cancel them through
     * cancelAllScreenshotRequests.
     */
    private val activeScreenshotCalls = mutableMapOf<String, Call<*>>()
    /**
     * Callbacks waiting on a screenshot result, several per key, each taking a String.
     */
    private val pendingScreenshotCallbacks = mutableMapOf<String, MutableList<(String) -> Unit>>()
    /**
     * Refreshes the visible screenshots and then reposts itself; the safe call means the chain
     * ends once screenshotRefreshHandler is null.
     */
    private val screenshotRefreshRunnable =
        object : Runnable {
            override fun run() {
                refreshVisibleDevicesScreenshots()
                screenshotRefreshHandler?.postDelayed(this, screenshotRefreshIntervalMs)
            }
        }

    private var loginCheckHandler: android.os.Handler? = null
    /**
     * Runs checkUserSingleLogin and then reposts itself after LOGIN_CHECK_INTERVAL, stopping once
     * loginCheckHandler is null.
     */
    private val loginCheckRunnable =
        object : Runnable {
            override fun run() {
                checkUserSingleLogin()
                loginCheckHandler?.postDelayed(this, LOGIN_CHECK_INTERVAL)
            }
        }

    // 设备列表自动刷新定时器
    private var deviceRefreshHandler: android.os.Handler? = null
    /**
     * Calls loadDeviceDataSilently and reposts after DEVICE_REFRESH_INTERVAL; stops once
     * deviceRefreshHandler is null.
     */
    private val deviceRefreshRunnable =
        object : Runnable {
            override fun run() {
                loadDeviceDataSilently()
                deviceRefreshHandler?.postDelayed(this, DEVICE_REFRESH_INTERVAL)
            }
        }

    // 数据列表
    private var deviceList = mutableListOf<DeviceInfo>()
    private var sourceDeviceList = mutableListOf<DeviceInfo>()
    internal lateinit var listAdapter: DeviceListAdapter
    /**
     * Full device set, kept apart from deviceList and sourceDeviceList.
     */
    private var allDeviceList = mutableListOf<DeviceInfo>() // 原始设备列表（全部设备）
    private var groupList = mutableListOf<GroupInfo>() // 分组列表

    // 码率配置和VIP等级数据
    private var bitrateConfigList = mutableListOf<BitrateConfig>()
    /**
     * Bitrate configs grouped under their Int config id, a list per key.
     */
    private val bitrateConfigsByConfigId = mutableMapOf<Int, MutableList<BitrateConfig>>()
    private var vipLevelList = mutableListOf<VipLevel>()
    private var rollingNoticeConfig: RollingNoticeConfig? = null
    private var rollingNoticeIndex = 0
    private var appNoticeDialog: AlertDialog? = null
    private var welfarePackageInfos: List<WelfarePackageInfo> = emptyList()
    private var blockedWelfarePhones: Set<String> = emptySet()
    private var isWelfareConfigLoading = false
    private var isWelfarePackageLoading = false
    private var isWelfareClaiming = false
    private var isUserInfoLoadingForWelfare = false

    /**
     * The order matters: views must exist before settings are restored and the UI state drawn, and
     * listeners are attached before the first loads and the periodic loops start.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Locks this screen to portrait.
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_device_list)

        window.statusBarColor = android.graphics.Color.WHITE
        // The light-status-bar flag switches the status bar icons to dark so they show on the
        // white bar set above.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        initViews()
        restoreSettings()
        updateUIState()
        setupListeners()
        loadDeviceData()
        loadPublicSystemSettings(false, true)
        checkForUpdate()

        // A manual refresh through refreshAllData, apart from the timed loops.
        findViewById<View>(R.id.btn_refresh).setOnClickListener {
            refreshAllData()
        }

        // Enters batch selection mode; back press or exitBatchSelectionMode leaves it.
        findViewById<View>(R.id.btn_batch_operation).setOnClickListener { enterBatchMode() }

        startPeriodicScreenshotRefresh()
        startPeriodicLoginCheck()
        startPeriodicDeviceRefresh()
    }

    /**
     * Clears the paused flag and unpauses the grid before the reload, then restarts all three
     * loops that onPause stopped.
     */
    override fun onResume() {
        super.onResume()
        isActivityPaused = false
        if (::gridAdapter.isInitialized) {
            gridAdapter.setPaused(false)
        }
        // 页面恢复时重新加载数据并启动定时器
        loadDeviceData()
        startPeriodicScreenshotRefresh()
        startPeriodicLoginCheck()
        startPeriodicDeviceRefresh()
        Log.d(TAG, "页面恢复，重新加载数据并启动定时刷新、登录检查和设备列表刷新")
    }

    /**
     * Marks the page paused, pauses the grid and cancels in-flight screenshot calls before the
     * loops stop, so no results come back to a paused screen.
     */
    override fun onPause() {
        super.onPause()
        isActivityPaused = true
        if (::gridAdapter.isInitialized) {
            gridAdapter.setPaused(true)
        }
        cancelAllScreenshotRequests()
        // 页面暂停时停止定时器
        stopPeriodicScreenshotRefresh()
        stopPeriodicLoginCheck()
        stopPeriodicDeviceRefresh()
    }

    /**
     * Stops the loops and the announcement scroll again, and dismisses the notice dialog so it
     * isn't left attached to a destroyed window.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 确保停止定时器
        stopPeriodicScreenshotRefresh()
        stopPeriodicLoginCheck()
        stopPeriodicDeviceRefresh()
        // 停止公告滚动
        stopAnnouncementAutoScroll()
        appNoticeDialog?.dismiss()
        appNoticeDialog = null
    }

}
