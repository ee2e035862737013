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
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.valtanex.app.adapter.DeviceGridAdapter
import com.valtanex.app.adapter.DeviceListAdapter
import com.valtanex.app.manager.UpdateManager
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.BatchOperationRequest
import com.valtanex.app.network.model.BitrateConfig
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.network.model.DeviceListResponse
import com.valtanex.app.network.model.GroupInfo
import com.valtanex.app.network.model.NewUserFreeTrialClaimData
import com.valtanex.app.network.model.NewUserFreeTrialClaimRequest
import com.valtanex.app.network.model.NewUserFreeTrialInfoData
import com.valtanex.app.network.model.PurchasePackageLevel
import com.valtanex.app.network.model.PurchasePackageResponse
import com.valtanex.app.network.model.PurchasePackageUiMapper
import com.valtanex.app.network.model.PurchasePhonePackage
import com.valtanex.app.network.model.SystemSettingItem
import com.valtanex.app.network.model.SystemSettingListData
import com.valtanex.app.network.model.SystemSettingListRequest
import com.valtanex.app.network.model.UpdateDeviceNickNameItem
import com.valtanex.app.network.model.UpdateDeviceNickNameRequest
import com.valtanex.app.network.model.UserInfo
import com.valtanex.app.network.model.VipLevel
import com.valtanex.app.utils.AppNoticeSessionHelper
import com.valtanex.app.utils.CustomToast
import com.valtanex.app.utils.DeviceAvatarHelper
import com.valtanex.app.utils.DevicePreferenceStore
import com.valtanex.app.utils.DeviceStatusHelper
import com.valtanex.app.utils.PublicAgreementHelper
import com.valtanex.app.utils.PublicPreviewImageHelper
import com.valtanex.app.utils.RealNameGuard
import com.valtanex.app.utils.StreamSettingsHelper
import com.valtanex.app.utils.TimeDisplayUtils
import java.io.Serializable
import java.text.Collator
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import org.json.JSONArray
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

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
        /**
         * Stored on the class, not the instance, so the closed state survives this activity being
         * finished and recreated within the same process.
         *
         * Lives in the companion object, so it is shared by every instance of this activity in the
         * process. Once it is true, new instances skip both the notice request and its rendering.
         *
         * Held in the companion object, so every instance of the activity shares it; while it is
         * true, hideAnnouncement returns without doing anything.
         */
        private var isAnnouncementClosed = false // 记录公告是否被关闭

        // 批量选择模式状态
        /**
         * 是否处于批量选择模式
         */
        private var isBatchMode = false
        /**
         * One day in milliseconds (24 × 60 × 60 × 1000). It is the window for both the "new" check
         * and the one-day expiry check.
         */
        private const val DAY_MILLIS = 86400_000L
        private const val SYSTEM_SETTINGS_LIST_CACHE_KEY = "public_system_settings_list"
        private const val NEW_USER_MARKETING_CATEGORY = "marketing"
        private const val PREFS_NAME = "app_prefs"
        private const val PREF_LAST_STREAM_QUALITY_NAME = "last_stream_quality_name"
        /**
         * Multiplied by 1000 wherever used to get milliseconds.
         */
        private const val DEFAULT_SCREENSHOT_REFRESH_INTERVAL_SECONDS = 5L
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
    /**
     * Shared by preview mode and every grid mode; only its column count and landscape flag change
     * between them.
     *
     * Both adapters are lateinit and onBatchRenameConfirm checks each with isInitialized, so code
     * here must not assume either one has been assigned.
     */
    internal lateinit var gridAdapter: DeviceGridAdapter
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyStateView: ScrollView
    private lateinit var etSearch: EditText
    private lateinit var topBar: LinearLayout
    private lateinit var btnGroupMenu: android.widget.ImageButton
    private lateinit var filterBar: LinearLayout
    /**
     * Wall-clock milliseconds of the last handleDeviceData call; it stays 0 until the first
     * payload arrives.
     *
     * Read against the current time to hold off partial screenshot refreshes for 1500 ms after a
     * device-list update.
     */
    private var lastDeviceDataAppliedAt = 0L
    private lateinit var tvGroupMode: TextView
    /**
     * Shows the label of the chosen status filter and is rewritten by each popup row tap.
     */
    private lateinit var tvStatusMode: TextView
    private lateinit var tvSortMode: TextView
    private lateinit var tvPreviewMode: TextView
    /**
     * Set to the entry whose name matches the saved quality name, otherwise the first entry. It
     * stays null until a non-empty list has been handled.
     *
     * Rewritten by resolvePreferredBitrateConfig on each pick and by applyFallbackBitrateConfig,
     * so it holds the last quality chosen rather than a fixed default.
     */
    private var defaultBitrateConfig: BitrateConfig? = null
    private lateinit var btnRefresh: android.widget.ImageButton

    // 公告容器
    private lateinit var announcementLayout: LinearLayout
    private lateinit var btnCloseAnnouncement: android.widget.ImageView
    /**
     * Its scrollX is advanced in small steps while tvAnnouncement is wider than this view.
     */
    private lateinit var announcementScrollView: HorizontalScrollView

    // 公告自动滚动
    /**
     * The handler and runnable belong to the current scroll loop; stopAnnouncementAutoScroll sets
     * both back to null.
     */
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
    /**
     * Created the first time preview mode is entered and kept afterwards; other modes only detach
     * it.
     */
    private var pagerSnapHelper: androidx.recyclerview.widget.PagerSnapHelper? = null

    // 上次按返回键的时间，用于双击退出
    private var lastBackPressTime = 0L

    // 弹窗引用
    /**
     * 群组切换 Popup 窗口
     */
    private var _groupPopup: android.widget.PopupWindow? = null
    private var _statusPopup: android.widget.PopupWindow? = null
    /**
     * Holds the most recently shown preview dropdown so its row click listeners can dismiss it;
     * each call to showPreviewModePopup overwrites it.
     */
    private var _previewPopup: android.widget.PopupWindow? = null
    /**
     * Bumped at the start of every loadHomeGroupDevices call, including calls that find no groups.
     * Each request callback receives the value of its own round, so it can compare that value with
     * this field to see whether a newer round has started.
     */
    internal var groupDeviceLoadVersion = 0
    /**
     * Keyed by server group id. In this code loadHomeGroupDevices only prunes or clears it:
     * entries for groups missing from the latest groupList are dropped.
     *
     * Lists of devices keyed by an Int group id; internal, so other classes in the module can read
     * and change it.
     *
     * Per-group lists that take priority over filtering allDeviceList by group_id.
     *
     * Per-group device lists, keyed by group id; rewritten with pending overlays whenever an
     * operation succeeds.
     */
    internal val groupDevicesById = mutableMapOf<Int, List<DeviceInfo>>()

    /**
     * Keyed by an Int id, holding one PendingDeviceOperation per entry, so a second operation on
     * the same id replaces the first.
     *
     * Keyed by phone_id; an entry lives until it expires or the server itself reports the device
     * offline with the matching hint.
     */
    private val pendingDeviceOperations = mutableMapOf<Int, PendingDeviceOperation>()

    /**
     * Built on first use only, with Chinese-locale collation rules.
     */
    private val chineseCollator: Collator by lazy {
        Collator.getInstance(Locale.CHINA)
    }

    // 页面状态标记
    /**
     * When true, fetchDeviceScreenshot answers null at once, and responses that arrive are passed
     * to waiting callbacks as null.
     *
     * Set to true right before the streaming screen is launched, together with pausing the grid
     * adapter.
     */
    private var isActivityPaused = false

    /**
     * Set true just before a device request is enqueued and cleared at the start of both Retrofit
     * callbacks, so any later fetch is dropped while one is pending.
     */
    internal var isDeviceRefreshInFlight = false
    /**
     * Makes sure maybeShowLoginNotice runs at most once per activity instance, even when settings
     * are handled twice, for example from the network and then from the cache.
     */
    private var hasHandledLoginNotice = false

    // 当前预览模式下标
    /**
     * 0 makes the list adapter the active one for selection and select-all; any other value,
     * including the default 2, routes to the grid adapter, which is also the adapter first
     * attached in initViews.
     *
     * Only 0 is tested here: 0 routes selection reads to listAdapter, and any other value,
     * including the starting 2, routes them to gridAdapter.
     *
     * Index into the mode labels in updatePreviewModeUI; the default 2 selects the single-column
     * grid.
     *
     * The starting value 2 only holds until restoreSettings runs, and that method's own default is
     * 3 when no column_count or preview_index is stored.
     *
     * Value 0 reads selections from the list adapter; any other value, including the default 2,
     * reads from the grid adapter.
     *
     * In showBatchMoreDialog, 0 selects the list adapter; any other value, including the starting
     * 2, selects the grid adapter.
     */
    private var currentPreviewIndex = 2

    // 可见设备截图轮询的起始位置
    /**
     * Index into the current list of visible positions, not an adapter position. It wraps modulo
     * the list size, so each tick continues from where the last batch stopped.
     */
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
            !(::listAdapter.isInitialized && listAdapter.getSelectedDevices().isNotEmpty()) &&
            !(::gridAdapter.isInitialized && gridAdapter.getSelectedDevices().isNotEmpty())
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
    /**
     * Besides -1, the value -2 selects the synthetic authorized-devices group that
     * handleDeviceData always places first in groupList.
     *
     * The -1 id and the all-devices name are the defaults restoreSettings falls back to together,
     * so the two should be changed as a pair.
     */
    internal var currentGroupId = GROUP_ID_ALL
    private var currentGroupName = "全部设备"
    /**
     * Any value not matched in applyAllFilters falls through to the else branch, so every device
     * passes the status check.
     *
     * The string keys here must match the when branches in updateUIState, or the label falls back
     * to the all label.
     */
    private var currentStatusFilter = STATUS_FILTER_ALL
    /**
     * "CUSTOM" matches no branch in the sort mappings, so the request sends null sort_by and order
     * and the server's own order applies.
     *
     * Set from the sort bottom sheet by matching the clicked title, and any title without a match
     * falls back to CUSTOM.
     */
    private var currentSortMode = SORT_CUSTOM
    private var currentSearchQuery = ""

    // 轮询定时器
    private var screenshotRefreshHandler: android.os.Handler? = null
    /**
     * Starts at the 5 second default, 5000 ms, and refreshScreenshotRefreshInterval replaces it
     * whenever periodic refresh starts.
     */
    private var screenshotRefreshIntervalMs = DEFAULT_SCREENSHOT_REFRESH_INTERVAL
    /**
     * Screenshot requests in flight, by string key, so onPause can cancel them through
     * cancelAllScreenshotRequests.
     *
     * Holds one in-flight call per device key; the stored object's identity is how
     * dispatchScreenshotCallbacks spots stale responses.
     */
    private val activeScreenshotCalls = mutableMapOf<String, Call<*>>()
    /**
     * Every callback waiting on one device key; all of them receive the same result from a single
     * request.
     *
     * Callbacks waiting on a screenshot result, several per key, each taking a String.
     */
    private val pendingScreenshotCallbacks = mutableMapOf<String, MutableList<(String?) -> Unit>>()

    /**
     * Each run refreshes all visible screenshots, then reposts itself with the current interval,
     * continuing until removeCallbacks stops it.
     *
     * Refreshes the visible screenshots and then reposts itself; the safe call means the chain
     * ends once screenshotRefreshHandler is null.
     */
    private val screenshotRefreshRunnable = object : Runnable {
        override fun run() {
            refreshVisibleDevicesScreenshots(refreshAllVisible = true)
            screenshotRefreshHandler?.postDelayed(this, screenshotRefreshIntervalMs)
        }
    }

    private var loginCheckHandler: android.os.Handler? = null
    /**
     * Runs checkUserSingleLogin and then reposts itself after LOGIN_CHECK_INTERVAL, stopping once
     * loginCheckHandler is null.
     *
     * Reposts itself after every check, so the 5000 ms cycle continues until
     * stopPeriodicLoginCheck removes it. The check is enqueued asynchronously, so the next tick
     * never waits for the previous response.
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
    /**
     * deviceList is the list updateEmptyStateVisibility checks; when it is empty, the empty state
     * view is shown instead of the RecyclerView.
     *
     * The list the adapters render. Its contents are cleared and refilled in place; the property
     * is never reassigned here.
     */
    private var deviceList = mutableListOf<DeviceInfo>()
    /**
     * The group-filtered devices, captured before the status and search filters narrow them.
     */
    private var sourceDeviceList = mutableListOf<DeviceInfo>()
    /**
     * Both adapters get this same deviceList at construction, and the filters only use clear and
     * addAll on it, never a new assignment, so the object handed to them stays the same.
     *
     * Holds the selection whenever currentPreviewIndex is 0; gridAdapter holds it for every other
     * index.
     *
     * Both adapters are lateinit, and the preview menu checks isInitialized before touching them,
     * so a mode switch can happen before either exists.
     *
     * Both adapters are lateinit, so code that can run before they are assigned, such as the batch
     * success callback, checks isInitialized first.
     */
    internal lateinit var listAdapter: DeviceListAdapter
    /**
     * Full device set, kept apart from deviceList and sourceDeviceList.
     *
     * The unfiltered device set that every group view is built from.
     *
     * Its size is the count shown on the "all devices" entry of the group popup.
     *
     * Replaced with a new list, not edited in place, whenever pending overlays are reapplied.
     */
    private var allDeviceList = mutableListOf<DeviceInfo>() // 原始设备列表（全部设备）
    private var groupList = mutableListOf<GroupInfo>() // 分组列表

    // 码率配置和VIP等级数据
    /**
     * Flat list of clarity options. handleBitrateConfig refills it in place, so the list instance
     * itself never changes.
     */
    private var bitrateConfigList = mutableListOf<BitrateConfig>()
    /**
     * Bitrate configs grouped under their Int config id, a list per key.
     *
     * Option lists keyed by a profile's positive config_id. The map is rebuilt on each parse and
     * emptied when parsing throws.
     *
     * Quality lists keyed by config id; resolveBitrateConfigs uses an entry only when it is
     * non-empty and otherwise falls back to bitrateConfigList.
     */
    private val bitrateConfigsByConfigId = mutableMapOf<Int, MutableList<BitrateConfig>>()
    /**
     * Replaced wholesale by handleVipLevelData and then handed to listAdapter.
     */
    private var vipLevelList = mutableListOf<VipLevel>()
    private var rollingNoticeConfig: RollingNoticeConfig? = null
    /**
     * Index into the current config's notices; it wraps with modulo, so it stays in range as long
     * as the list is not empty.
     */
    private var rollingNoticeIndex = 0
    /**
     * Non-null only while a notice dialog exists; the dismiss listener clears it, and
     * showAppNoticeDialog refuses to open a second dialog while this one is showing.
     */
    private var appNoticeDialog: AlertDialog? = null
    /**
     * Cached result of the package lookup; while it is non-empty, openWelfareClaimEntry shows the
     * dialog without any request.
     */
    private var welfarePackageInfos: List<WelfarePackageInfo> = emptyList()
    /**
     * Filled from the trimmed entries of the config's allowed_phone_segments array and matched
     * exactly, not by prefix, in isBlockedFromNewUserWelfare.
     */
    private var blockedWelfarePhones: Set<String> = emptySet()
    private var isWelfareConfigLoading = false
    /**
     * Stays true across the free-trial request and its package-list fallback, so a second load
     * cannot start until the whole chain finishes.
     */
    private var isWelfarePackageLoading = false
    /**
     * Stops a second claim request while one is pending; it is set before enqueue and cleared in
     * both Retrofit callbacks.
     */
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

    /*
     * Shows the user's devices in one RecyclerView that switches between a list adapter and a grid
     * adapter, and lets the user filter, sort, search, batch-select, renew and open devices. Both
     * adapters are built from the same deviceList object, and a device fetch refills that list in
     * place through handleDeviceData and the filters. currentPreviewIndex decides which adapter's selection events
     * and select-all take effect. isDeviceRefreshInFlight lets only one device request run at a time,
     * and silent refreshes show no toasts or spinner. initViews must run before setupListeners,
     * because the listeners use the lateinit views it assigns.
     */

    /**
     * Assigns every lateinit view and builds both adapters, so it has to finish before
     * setupListeners or any fetch touches those fields, or they throw
     * UninitializedPropertyAccessException.
     */
    private fun initViews() {
        layoutStatusMode = findViewById(R.id.layout_status_mode)
        layoutGroupMode = findViewById(R.id.layout_group_mode)
        layoutSortMode = findViewById(R.id.layout_sort_mode)
        layoutPreviewMode = findViewById(R.id.layout_preview_mode)
        tvStatusMode = findViewById(R.id.tv_status_mode)
        tvGroupMode = findViewById(R.id.tv_group_mode)
        tvSortMode = findViewById(R.id.tv_sort_mode)
        tvPreviewMode = findViewById(R.id.tv_preview_mode)
        recyclerView = findViewById(R.id.recycler_view)
        ivMainBg = findViewById(R.id.iv_main_bg)

        topBar = findViewById(R.id.top_bar)
        filterBar = findViewById(R.id.filter_bar)

        btnRefresh = findViewById(R.id.btn_refresh)
        btnGroupMenu = findViewById(R.id.btn_group_menu)
        progressBar = findViewById(R.id.progress_bar)
        announcementLayout = findViewById(R.id.announcement_layout)
        tvAnnouncement = findViewById(R.id.tv_announcement)
        btnCloseAnnouncement = findViewById(R.id.btn_close_announcement)
        announcementScrollView = findViewById(R.id.scroll_view_announcement)
        emptyStateView = findViewById(R.id.empty_state_view)
        etSearch = findViewById(R.id.et_search)
        tvPreviewIndicator = findViewById(R.id.tv_preview_indicator)

        // --- 事件监听 ---
        findViewById<View>(R.id.btn_experience).setOnClickListener {
            handleExperienceClick()
        }

        findViewById<View>(R.id.btn_shopping_cart).setOnClickListener {
            startActivity(Intent(this, PurchaseActivity::class.java))
        }

        // 底部导航 (点击后切换到其他页面)
        findViewById<View>(R.id.nav_discovery).setOnClickListener {
            val intent = Intent(this, DiscoveryActivity::class.java)
            // 以新任务启动并清空原有任务栈
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
            overridePendingTransition(0, 0) // 禁用切换动画
            finish()
        }

        findViewById<View>(R.id.nav_profile).setOnClickListener {
            val intent = Intent(this, ProfileActivity::class.java)
            // 同上
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
            overridePendingTransition(0, 0) // 禁用切换动画
            finish()
        }

        // Each adapter's onSelectionChanged is gated on currentPreviewIndex, so only the adapter
        // matching the current preview mode updates the selection bar; the grid reacts for any
        // index other than 0.
        gridAdapter = DeviceGridAdapter(
            devices = deviceList,
            onItemClick = { deviceInfo -> connectToDevice(deviceInfo) },
            onSettingsClick = { deviceInfo -> showDeviceDetailDialog(deviceInfo) },
            onLoadScreenshot = { deviceInfo, callback -> fetchDeviceScreenshot(deviceInfo, callback) },
            onSelectionChanged = { count ->
                if (currentPreviewIndex != 0) {
                    updateSelectionModeUI(count)
                }
            }
        )

        listAdapter = DeviceListAdapter(
            devices = deviceList,
            onItemClick = { deviceInfo -> connectToDevice(deviceInfo) },
            onSettingsClick = { deviceInfo -> showDeviceDetailDialog(deviceInfo) },
            onRenewClick = { device ->
                val selectedList = listOf(device)
                val intent = Intent(this, RenewPackageActivity::class.java).apply {
                    // The renew screen gets a one-element list, the matching one-element id array
                    // and the device's vip_id, so a single-row renew looks the same as a batch of
                    // one.
                    putExtra("selectedDevices", ArrayList(selectedList)) // 传递设备列表
                    putExtra("selectedDeviceIds", intArrayOf(device.phone_id)) // 传递ID数组
                    putExtra("vipId", device.vip_id) // 传递VIP ID
                    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                startActivity(intent)
            },
            onSelectionChanged = { count ->
                if (currentPreviewIndex == 0) {
                    updateSelectionModeUI(count)
                }
            }
        )

        findViewById<View>(R.id.btn_selection_cancel).setOnClickListener {
            exitBatchSelectionMode()
        }

        findViewById<View>(R.id.btn_select_all).setOnClickListener {
            // Follows the same index rule as the selection callbacks: 0 selects all in the list
            // adapter, anything else in the grid adapter.
            when (currentPreviewIndex) {
                0 -> listAdapter.selectAll()
                else -> gridAdapter.selectAll()
            }
        }

        recyclerView.adapter = gridAdapter
        // 禁用 change 动画，避免刷新单项时整行"闪一下"
        (recyclerView.itemAnimator as? SimpleItemAnimator)
            ?.supportsChangeAnimations = false
        updateUIState()
    }

    /**
     * Wires the filter bar, refresh, group and announcement buttons, and live search; every view
     * it uses must already be assigned by initViews.
     */
    private fun setupListeners() {
        btnRefresh.setOnClickListener { loadDeviceData() }

        layoutStatusMode.setOnClickListener { showStatusModePopup(it) }
        layoutGroupMode.setOnClickListener { showGroupModePopup(it) }
        layoutSortMode.setOnClickListener { showSortModePopup(it) }
        layoutPreviewMode.setOnClickListener { showPreviewModePopup(it) }

        btnGroupMenu.setOnClickListener {
            // 分组菜单：新建分组 / 分组管理
            showGroupMenuPopup(it)
        }

        // 关闭公告按钮的点击事件
        btnCloseAnnouncement.setOnClickListener {
            // 停止公告滚动
            stopAnnouncementAutoScroll()
            // 隐藏公告布局
            announcementLayout.visibility = View.GONE
            // 设置标志位，表示用户已关闭
            isAnnouncementClosed = true
        }

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Runs after every edit, including the one that clears the box, so the filter always
            // follows the current text.
            override fun afterTextChanged(s: Editable?) {
                filterDevices(s.toString())
            }
        })
    }

    /**
     * A visible refresh: the loading indicator is shown, the bitrate, announcement and VIP-level
     * loads start, then the device fetch runs with toasts and hideLoading enabled.
     */
    internal fun loadDeviceData() {
        showLoading()
        loadBitrateConfig()
        loadAnnouncement()
        loadVipLevelList() // 在加载设备列表时，同时获取VIP等级
        fetchCombinedDeviceData(showLoadingIndicator = true)
    }

    /**
     * 静默刷新设备列表
     */
    private fun loadDeviceDataSilently() {
        // The same check is repeated inside fetchCombinedDeviceData; here it just logs a separate
        // reason for a skipped silent refresh.
        if (isDeviceRefreshInFlight) {
            Log.d("DeviceListActivity", "跳过静默刷新：上一轮设备列表刷新尚未完成")
            return
        }
        fetchCombinedDeviceData(showLoadingIndicator = false)
    }

    /**
     * showLoadingIndicator controls only the user feedback (toasts and hideLoading); the list
     * update and the service IP, ISP and region updates happen either way.
     */
    private fun fetchCombinedDeviceData(showLoadingIndicator: Boolean) {
        if (isDeviceRefreshInFlight) {
            Log.d("DeviceListActivity", "跳过设备列表刷新：已有请求进行中")
            return
        }

        isDeviceRefreshInFlight = true
        val userId = getUserId()

        // 排序参数: sort_by 传列名, order 传 asc
        val apiSortBy = when (currentSortMode) {
            "DESIGNATION" -> "device_designation"
            "REMAINING" -> "over_time"
            "REMARK" -> "nick_name"
            else -> null
        }

        val apiOrder = when (currentSortMode) {
            "DESIGNATION", "REMAINING", "REMARK" -> "asc"
            else -> null
        }

        RetrofitManager.apiService.getAllPhones(userId, apiSortBy, apiOrder)
            .enqueue(FetchCombinedDeviceDataCallback(showLoadingIndicator, this))
    }

    /**
     * 合并用户拥有的设备列表与共享给用户的设备列表
     * 使用设备标识统一去重，避免同一设备既出现在"我的"也出现在"共享给我"时重复展示
     */
    internal fun mergeDeviceData(ownedData: DeviceListResponse, authData: DeviceListResponse?): DeviceListResponse {
        val mergedDevices = mutableListOf<DeviceInfo>()

        appendUniqueDevices(mergedDevices, ownedData.authorizedIDsData ?: emptyList())
        appendUniqueDevices(mergedDevices, authData?.nonExpiredIDsData ?: emptyList())

        return ownedData.copy(
            authorizedIDsData = mergedDevices,
            service_ip = ownedData.service_ip?.takeIf { it.isNotBlank() } ?: authData?.service_ip,
            user_isp = ownedData.user_isp?.takeIf { it.isNotBlank() } ?: authData?.user_isp,
            user_region = ownedData.user_region?.takeIf { it.isNotBlank() } ?: authData?.user_region
        )
    }

    private fun appendUniqueDevices(target: MutableList<DeviceInfo>, source: List<DeviceInfo>) {
        // Keys are taken from target before the loop, so duplicates against earlier calls and
        // duplicates within source are both dropped, the first occurrence wins, and order is kept.
        val existingKeys = target.mapTo(mutableSetOf()) { buildDeviceUniqueKey(it) }
        source.forEach { device ->
            if (existingKeys.add(buildDeviceUniqueKey(device))) {
                target.add(device)
            }
        }
    }

    /**
     * Uses device_designation when it is non-blank, otherwise phone_id and id joined with an
     * underscore, e.g. phone_id 12 and id 5 give "12_5". Two records with the same designation
     * count as one even if their ids differ.
     */
    private fun buildDeviceUniqueKey(device: DeviceInfo): String {
        return device.device_designation?.takeIf { it.isNotBlank() }
            ?: "${device.phone_id}_${device.id}"
    }

    /*
     * Shows the user's devices and groups, built from server responses. handleDeviceData takes a full
     * device payload and rebuilds the group list with a fixed authorized-devices entry (id -2) in
     * front. It merges non-expired and authorized devices into allDeviceList, starts one request per
     * real group, and then reapplies the filters. loadGroupDevices fetches a single group, and
     * handleGroupDevices puts it into sourceDeviceList and re-runs the search filter. Both paths
     * refresh the list and grid adapters only if they already exist, and updateEmptyStateVisibility
     * switches between the list and the empty view based on deviceList.
     */

    /**
     * 处理设备数据响应
     */
    internal fun handleDeviceData(data: DeviceListResponse) {
        // Recorded before any other work, so it is set even when the payload holds no devices.
        lastDeviceDataAppliedAt = System.currentTimeMillis()
        // 保存分发服务器IP
        if (!data.service_ip.isNullOrEmpty()) {
            val serviceIp = data.service_ip
            Log.d("DeviceListActivity", "保存分发服务器IP: $serviceIp")
            // The IP is written only when non-empty, so a response without service_ip keeps the
            // previously stored value.
            val sharedPreferences = getSharedPreferences("app_prefs", MODE_PRIVATE)
            sharedPreferences.edit().putString("service_ip", serviceIp).apply()
        }

        // 更新分组列表
        groupList.clear()
        // 手动添加“被授权设备”选项在第一位
        groupList.add(GroupInfo("被授权设备", -2))
        // Server groups with id -2 are filtered out so the synthetic entry is never duplicated; a
        // null group list leaves only the synthetic entry.
        groupList.addAll((data.group ?: emptyList()).filter { it.id != -2 })
        Log.d("DeviceListActivity", "分组列表数量: ${groupList.size}")

        // 遍历并打印分组列表中的每一个分组
        groupList.forEachIndexed { index, group ->
            Log.d("DeviceListActivity", "分组 ${index + 1}:")
            Log.d("DeviceListActivity", "  分组ID: ${group.id}")
            Log.d("DeviceListActivity", "  分组名称: ${group.group_name}")
            Log.d("DeviceListActivity", "----------------------------------------")
        }

        // allDeviceList is cleared and rebuilt on every payload, so nothing carries over from the
        // previous response.
        allDeviceList.clear()

        // 处理未过期设备，并检查修复异常设备名
        val nonExpired = (data.nonExpiredIDsData ?: emptyList())
            .map { it.copy(isAuthorizedDevice = false) }
            .let { checkAndFixAbnormalDeviceNames(it) }
            .map { applyPendingDeviceOperation(it) }

        // 处理被授权设备
        val rawAuthorized = (data.authorizedIDsData ?: emptyList()).map { it.copy(isAuthorizedDevice = true) }
        // Authorized devices are marked isAuthorizedDevice = true and only get the pending-operation
        // step, not the abnormal-name check applied to the non-expired list.
        val authorized = rawAuthorized.map { device ->
            applyPendingDeviceOperation(device)
        }

        // 合并所有设备到总列表
        appendUniqueDevices(allDeviceList, nonExpired)
        // Non-expired devices are appended first, so they come before authorized ones in
        // allDeviceList.
        appendUniqueDevices(allDeviceList, authorized)

        // Must run after groupList is rebuilt above, because it reads groupList to decide which
        // groups to request.
        loadHomeGroupDevices()

        // The adapters are checked with isInitialized because a payload can arrive before they are
        // created; in that case the refresh is skipped.
        enrichDeviceAvatarsIfChanged(allDeviceList) {
            if (this::listAdapter.isInitialized) {
                this.listAdapter.notifyDataSetChanged()
            }
            if (this::gridAdapter.isInitialized) {
                this.gridAdapter.notifyDataSetChanged()
            }
        }

        // 如果当前已选中某个分组，但该分组此时已不存在（被删除了），则回到“全部设备”
        if (currentGroupId != -1) {
            // The synthetic -2 group is always present, so a selected authorized group is never
            // reset here; only a server group that has disappeared falls back to all devices.
            // Example: the selection is 7 and the new groups are -2 and 3, so currentGroupId
            // becomes -1 and the settings are saved.
            val groupStillExists = groupList.any { it.id == currentGroupId }
            if (!groupStillExists) {
                currentGroupId = -1
                currentGroupName = "全部设备"
                saveSettings()
            }
        }
        // Runs last so the filters see the rebuilt lists and any reset group selection.
        applyAllFilters()
    }

    /**
     * 加载各分组设备并映射到界面显示
     */
    private fun loadHomeGroupDevices() {
        val userId = getUserId()
        val loadVersion = ++groupDeviceLoadVersion
        // The synthetic authorized group has no server-side group, so it is never requested; when
        // it is the only group, the map is cleared and no request is sent.
        val groupsToLoad = groupList.filter { it.id != -2 }
        if (groupsToLoad.isEmpty()) {
            groupDevicesById.clear()
            return
        }

        val validGroupIds = groupsToLoad.map { it.id }.toSet()
        // retainAll on the key view removes stale entries from the map itself.
        groupDevicesById.keys.retainAll(validGroupIds)

        // 排序字段与排序方向映射
        val sortField = when (currentSortMode) {
            "REMARK" -> "nick_name"
            "REMAINING" -> "over_time"
            "DESIGNATION" -> "device_designation"
            else -> null
        }
        // Only the three named modes sort ascending on a field; any other mode, such as the
        // default CUSTOM, sends a null sort field with "desc". Example: REMAINING gives over_time
        // with "asc".
        val sortOrder =
            if (currentSortMode == "REMARK" || currentSortMode == "REMAINING" || currentSortMode == "DESIGNATION") "asc" else "desc"

        // One request is sent per group, each asking for up to 1000 devices, and the responses can
        // arrive in any order.
        groupsToLoad.forEach { group ->
            RetrofitManager.apiService
                .getGroupDevices(group.id, 1000, sortOrder, userId, sortField)
                .enqueue(
                    LoadHomeGroupDevicesCallback(
                        loadVersion,
                        this,
                        group
                    )
                )
        }
    }

    /**
     * 更新空状态视图显示
     */
    private fun updateEmptyStateVisibility() {
        // Checks deviceList, not sourceDeviceList or allDeviceList.
        val isEmpty = deviceList.isEmpty()
        
        // Both branches set the same bar backgrounds, status bar color, flags and filter areas;
        // they differ only in which of emptyStateView and recyclerView is shown.
        if (isEmpty) {
            // 空状态：显示原生背景图，隐藏列表内容
            ivMainBg.visibility = View.VISIBLE
            emptyStateView.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
            
            // 使顶部栏和底部栏背景透明
            topBar.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            filterBar.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            
            // 设置状态栏颜色为透明
            window.statusBarColor = android.graphics.Color.TRANSPARENT
            
            // 设置状态栏为浅色背景适配模式 (沉浸式 + 状态栏深色图标)
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or 
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            )
            
            // 空状态下显示筛选与排序区域
            layoutStatusMode.visibility = View.VISIBLE
            layoutGroupMode.visibility = View.VISIBLE
            layoutSortMode.visibility = View.VISIBLE
            layoutPreviewMode.visibility = View.VISIBLE
        } else {
            // 有数据：显示原生背景图，显示列表内容
            ivMainBg.visibility = View.VISIBLE
            emptyStateView.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
            
            // 使顶部栏和底部栏背景透明
            topBar.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            filterBar.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            
            // 显示顶部和底部UI元素
            layoutStatusMode.visibility = View.VISIBLE
            layoutGroupMode.visibility = View.VISIBLE
            layoutSortMode.visibility = View.VISIBLE
            layoutPreviewMode.visibility = View.VISIBLE

            // 设置状态栏颜色为透明
            window.statusBarColor = android.graphics.Color.TRANSPARENT
            
            // 设置状态栏为浅色背景适配模式 (沉浸式 + 状态栏深色图标)
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or 
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            )
        }
    }

    /**
     * 加载指定分组的设备列表
     */
    private fun loadGroupDevices(groupId: Int) {
        // The loading indicator shown here is hidden first thing in both onResponse and onFailure,
        // so every outcome clears it.
        showLoading()
        val userId = getUserId()
        // Unlike loadHomeGroupDevices, this request ignores currentSortMode and always asks for
        // "desc" without a sort field.
        RetrofitManager.apiService
            .getGroupDevices(groupId, 1000, "desc", userId)
            .enqueue(object : Callback<BaseResponse<List<DeviceInfo>>> {
                override fun onResponse(
                    call: Call<BaseResponse<List<DeviceInfo>>>,
                    response: Response<BaseResponse<List<DeviceInfo>>>
                ) {
                    hideLoading()
                    if (response.isSuccessful) {
                        val data = response.body()
                        // A 2xx reply still counts as a failure unless the body's code is 200; a
                        // null body goes to the error branch with the default message.
                        if (data?.code == 200) {
                            // 处理返回的设备数据
                            val deviceList = data.data ?: emptyList<DeviceInfo>()
                            handleGroupDevices(deviceList)

                        } else {
                            val msg = data?.msg ?: "获取分组设备失败"
                            CustomToast.showShort(this@DeviceListActivity, msg)
                        }
                    } else {
                        // For a non-2xx HTTP status, the toast shows the numeric status code.
                        CustomToast.showShort(this@DeviceListActivity, "网络请求失败: ${response.code()}")
                    }
                }

                override fun onFailure(
                    call: Call<BaseResponse<List<DeviceInfo>>>,
                    t: Throwable
                ) {
                    hideLoading()
                    Log.e("DeviceListActivity", "获取分组设备失败", t)
                    CustomToast.showShort(this@DeviceListActivity, "网络连接失败")
                }
            })
    }

    /**
     * 处理分组设备列表数据
     */
    private fun handleGroupDevices(data: List<DeviceInfo>?) {
        // 清除之前的数据
        sourceDeviceList.clear()
        
        // 确保data不为null
        if (data != null && data.isNotEmpty()) {
            // 直接将API返回的设备名称用于显示
            sourceDeviceList.addAll(data)
            // Avatar enrichment runs only when the group returned devices; an empty group skips
            // it.
            enrichDeviceAvatarsIfChanged(sourceDeviceList) {
                if (this::listAdapter.isInitialized) {
                    this.listAdapter.notifyDataSetChanged()
                }
                if (this::gridAdapter.isInitialized) {
                    this.gridAdapter.notifyDataSetChanged()
                }
            }
        }

        // 应用当前的搜索过滤
        val currentSearch = etSearch.text.toString()
        // Called in every case, so the current search text is applied to the new sourceDeviceList
        // whether it is empty or not.
        filterDevices(currentSearch)

        // The toast depends on the unfiltered source list, so a group whose devices are all hidden
        // by the search does not trigger it.
        if (sourceDeviceList.isEmpty()) {
            CustomToast.showShort(this@DeviceListActivity, "该分组内暂无设备")
        }
    }

    /*
     * Shows the device list screen's multi-select toolbar and the status-filter dropdown.
     * updateSelectionModeUI swaps the search bar and bottom navigation for a selection bar, then wires
     * the upload, restart, factory-reset, more and renew buttons. Each button reads the current
     * selection from the list adapter or the grid adapter, depending on currentPreviewIndex.
     * enterBatchMode sets the shared batch flag, moves the selection onto the list adapter and then
     * refreshes that bar. showStatusModePopup counts devices per status, builds a popup in code, and
     * on a row tap stores the filter key, saves settings and reapplies filters.
     */

    /**
     * 更新多选模式UI
     * 根据已选设备数量切换操作栏和搜索栏的显示
     */
    /**
     * 统一的多选模式 UI 更新
     * 当选中设备 > 0 或手动触发批量模式时进入多选模式
     */
    private fun updateSelectionModeUI(selectedCount: Int) {
        // Views are looked up again on every call, and each of these ids must exist in the content
        // view, because their properties are set without a null check.
        val searchBar = findViewById<android.view.View>(R.id.layout_search_bar)
        val btnBatch = findViewById<android.view.View>(R.id.btn_batch_operation)
        val btnCancel = findViewById<android.view.View>(R.id.btn_selection_cancel)
        val selectionCount = findViewById<TextView>(R.id.tv_selection_count)
        val btnSelectAll = findViewById<android.view.View>(R.id.btn_select_all)
        val bottomNav = findViewById<android.view.View>(R.id.bottom_nav_container)
        val selectionBottomBar = findViewById<android.view.View>(R.id.selection_bottom_bar)

        // Normal mode needs both an empty selection and the batch flag off. With 0 selected and
        // isBatchMode true, the multi-select bar still shows "已选中0台设备". The flag lives in the
        // companion object, so every instance of this activity shares it and it outlives activity
        // recreation within the process.
        if (selectedCount <= 0 && !isBatchMode) {
            // 正常模式
            searchBar.visibility = android.view.View.VISIBLE
            btnBatch.visibility = android.view.View.VISIBLE
            btnCancel.visibility = android.view.View.GONE
            selectionCount.visibility = android.view.View.GONE
            btnSelectAll.visibility = android.view.View.GONE
            // 底部导航栏显示
            bottomNav.visibility = android.view.View.VISIBLE
            selectionBottomBar.visibility = android.view.View.GONE
        } else {
            // 多选模式：搜索栏替换为操作栏
            searchBar.visibility = android.view.View.GONE
            btnBatch.visibility = android.view.View.GONE
            btnCancel.visibility = android.view.View.VISIBLE
            selectionCount.visibility = android.view.View.VISIBLE
            selectionCount.text = "已选中${selectedCount}台设备"
            btnSelectAll.visibility = android.view.View.VISIBLE
            // 隐藏底部导航栏，显示多选底部操作栏
            bottomNav.visibility = android.view.View.GONE
            selectionBottomBar.visibility = android.view.View.VISIBLE

            // 设置底部操作栏按钮点击事件
            val activity = this@DeviceListActivity

            // 推送按钮
            findViewById<android.view.View>(R.id.btn_action_upload).setOnClickListener {
                val selected = if (activity.currentPreviewIndex == 0) {
                    activity.listAdapter.getSelectedDevices()
                } else {
                    activity.gridAdapter.getSelectedDevices()
                }
                if (selected.isEmpty()) {
                    CustomToast.showShort(activity, "请至少选择一台设备")
                    return@setOnClickListener
                }
                // 检查选中设备中是否有禁用状态的
                val hasDisabled = selected.any { com.valtanex.app.utils.DeviceStatusHelper.resolveStatusValue(it) == 4 }
                if (hasDisabled) {
                    CustomToast.showShort(activity, "设备已禁用，无法推送文件")
                    return@setOnClickListener
                }
                // Upload targets phone_id values sent as an IntArray, while the user id is passed
                // as a String extra.
                val deviceIds = selected.map { it.phone_id }.toIntArray()
                val userId = activity.getUserId()
                val intent = android.content.Intent(activity, CloudDiskActivity::class.java).apply {
                    putExtra("extra_entry_mode", "scrcpy")
                    putExtra("extra_target_user_id", userId.toString())
                    putExtra("extra_target_phone_ids", deviceIds)
                }
                activity.startActivity(intent)
            }

            // 重启按钮
            findViewById<android.view.View>(R.id.btn_action_restart).setOnClickListener {
                val selected = if (activity.currentPreviewIndex == 0) {
                    activity.listAdapter.getSelectedDevices()
                } else {
                    activity.gridAdapter.getSelectedDevices()
                }
                if (selected.isEmpty()) {
                    CustomToast.showShort(activity, "请至少选择一台设备")
                    return@setOnClickListener
                }
                val hasDisabled = selected.any { com.valtanex.app.utils.DeviceStatusHelper.resolveStatusValue(it) == 4 }
                if (hasDisabled) {
                    CustomToast.showShort(activity, "设备已禁用，无法重启")
                    return@setOnClickListener
                }
                // The selection captured before the dialog is what the confirm callback sends,
                // even if the selection changes while the dialog is open.
                activity.showOperationConfirmDialog("重启", isBatch = true) {
                    val deviceIds = selected.map { it.phone_id }
                    activity.executeBatchDeviceOperation(deviceIds, "reboot", "重启")
                }
            }

            // 恢复出厂按钮
            findViewById<android.view.View>(R.id.btn_action_factory_reset).setOnClickListener {
                val selected = if (activity.currentPreviewIndex == 0) {
                    activity.listAdapter.getSelectedDevices()
                } else {
                    activity.gridAdapter.getSelectedDevices()
                }
                if (selected.isEmpty()) {
                    CustomToast.showShort(activity, "请至少选择一台设备")
                    return@setOnClickListener
                }
                val hasDisabled = selected.any { com.valtanex.app.utils.DeviceStatusHelper.resolveStatusValue(it) == 4 }
                if (hasDisabled) {
                    CustomToast.showShort(activity, "设备已禁用，无法恢复出厂")
                    return@setOnClickListener
                }
                activity.showOperationConfirmDialog("恢复出厂", isBatch = true) {
                    val deviceIds = selected.map { it.phone_id }
                    activity.executeBatchDeviceOperation(deviceIds, "factory_reset", "恢复出厂")
                }
            }

            // 更多按钮
            findViewById<android.view.View>(R.id.btn_action_more).setOnClickListener {
                // This button does not check for an empty selection itself.
                activity.showBatchMoreDialog()
            }

            // 续费按钮
            findViewById<android.view.View>(R.id.btn_action_renew).setOnClickListener {
                val selected = if (activity.currentPreviewIndex == 0) {
                    activity.listAdapter.getSelectedDevices()
                } else {
                    activity.gridAdapter.getSelectedDevices()
                }
                if (selected.isEmpty()) {
                    CustomToast.showShort(activity, "请至少选择一台设备")
                    return@setOnClickListener
                }
                // 跳转到续费套餐页面
                val intent = android.content.Intent(activity, RenewPackageActivity::class.java).apply {
                    // Renew passes the full device objects as a parcelable list plus their id
                    // values, not their phone_id values. vipId is taken from the first selected
                    // device only, and SINGLE_TOP reuses an existing renew screen at the top of
                    // the stack.
                    putParcelableArrayListExtra("selectedDevices", ArrayList(selected))
                    putExtra("selectedDeviceIds", selected.map { it.id }.toIntArray())
                    putExtra("vipId", selected[0].vip_id)
                    addFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                activity.startActivity(intent)
            }
        }
    }

    /**
     * 进入批量模式
     * 自动切换到列表模式，确保批量选择时列表已展开
     */
    private fun enterBatchMode() {
        // The flag is set first so that the refresh at the end stays in multi-select mode even
        // when nothing is selected yet.
        isBatchMode = true
        // 自动切换到列表模式，复用已有的选中状态
        if (currentPreviewIndex != 0) {
            // 传递已选中的 key 给新适配器
            if (::gridAdapter.isInitialized && ::listAdapter.isInitialized) {
                // Keys are copied only when both adapters exist; otherwise the list keeps whatever
                // selection it already had.
                listAdapter.selectedKeys = gridAdapter.getSelectedKeys()
            }
            currentPreviewIndex = 0
            saveSettings()
            // The index is changed and saved before updatePreviewModeUI runs, so that call sees
            // the list mode.
            updatePreviewModeUI()
        }
        // listAdapter is read here without an initialization check, so it must be set up before
        // batch mode is entered.
        updateSelectionModeUI(listAdapter.getSelectedCount())
    }

    private fun showStatusModePopup(anchor: android.view.View) {
        // Counts are taken once when the popup opens and are not refreshed while it stays open.
        val filteredDevices = getGroupFilteredDevices()
        // The total of the group-filtered devices feeds the "全部" row.
        val normalCount = filteredDevices.size

        val maintainCount = filteredDevices.count {
            com.valtanex.app.utils.DeviceStatusHelper.resolveStatusValue(it) == 1 // NORMAL
        }
        val faultCount = filteredDevices.count {
            com.valtanex.app.utils.DeviceStatusHelper.resolveStatusValue(it) == 2 // MAINTAIN
        }
        val disabledCount = filteredDevices.count {
            com.valtanex.app.utils.DeviceStatusHelper.resolveStatusValue(it) == 3 // FAULT
        }
        val specialCount = filteredDevices.count {
            com.valtanex.app.utils.DeviceStatusHelper.resolveStatusValue(it) == 4 // DISABLED
        }
        // The new and expiring counts overlap the status counts, so the rows need not add up to
        // the total. Expiry is checked with a window of 1 day.
        val newCount = filteredDevices.count { isNewDevice(it) }
        val expiringCount = filteredDevices.count { isExpiringWithinDays(it, 1) }

        // Each row shows a label and a count, and its key becomes currentStatusFilter when tapped.
        data class Item(val label: String, val count: Int, val key: String)
        val items = listOf(
            Item("全部", normalCount, "ALL"),
            Item("正常", maintainCount, "NORMAL"),
            Item("维护", faultCount, "MAINTAIN"),
            Item("故障", disabledCount, "FAULT"),
            Item("禁用", specialCount, "DISABLED"),
            Item("新增", newCount, "NEW"),
            Item("到期", expiringCount, "EXPIRE")
        )

        // Converts dp to pixels. At density 3.0, 16dp becomes 48 px.
        val dp = resources.displayMetrics.density

        val root = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
        }

        // 箭头视图，距起始边 24dp
        val arrowView = android.view.View(this).apply {
            // At density 2.0 the arrow is 32×16 px and sits 48 px from the start edge.
            val arrowWidth = (16 * dp).toInt()
            val arrowHeight = (8 * dp).toInt()
            layoutParams = android.widget.LinearLayout.LayoutParams(arrowWidth, arrowHeight).apply {
                marginStart = (24 * dp).toInt()
            }
            // 绘制一个向上的箭头
            background = object : android.graphics.drawable.Drawable() {
                private val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                    color = 0xFFFFFFFF.toInt()
                    style = android.graphics.Paint.Style.FILL
                }

                override fun draw(canvas: android.graphics.Canvas) {
                    val b = bounds
                    val path = android.graphics.Path().apply {
                        // The tip is at the top centre and the base runs along the bottom edge, so
                        // the triangle points up toward the anchor.
                        moveTo(b.exactCenterX(), b.top.toFloat())
                        lineTo(b.right.toFloat(), b.bottom.toFloat())
                        lineTo(b.left.toFloat(), b.bottom.toFloat())
                        close()
                    }
                    canvas.drawPath(path, paint)
                }

                override fun setAlpha(alpha: Int) {
                    paint.alpha = alpha
                }

                override fun setColorFilter(colorFilter: android.graphics.ColorFilter?) {
                    paint.colorFilter = colorFilter
                }

                // Reports translucent because the area outside the triangle is left undrawn.
                @Deprecated("Deprecated in Java")
                override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT
            }
        }
        root.addView(arrowView)

        // 内容区域
        val contentLayout = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            background = android.graphics.drawable.GradientDrawable().apply {
                // Rounds the white content box below the arrow; the radius is in pixels, derived
                // from 12dp.
                cornerRadius = 12 * dp
                setColor(0xFFFFFFFF.toInt())
            }
            val p = (2 * dp).toInt()
            setPadding(0, p, 0, p)
        }

        // Rows are added in list order, so "全部" is always first and "到期" last.
        items.forEach { item ->
            val row = android.widget.LinearLayout(this).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER
                val pad = (8 * dp).toInt()
                setPadding(pad, 0, pad, 0)
                // 行高 24dp
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    (24 * dp).toInt()
                )
                // Clickable and focusable let the themed selectableItemBackground show press
                // feedback.
                isClickable = true
                isFocusable = true
                val typedValue = android.util.TypedValue()
                // Resolves the theme attribute to a resource id, which getDrawable then loads for
                // the row background.
                theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
                background = getDrawable(typedValue.resourceId)
            }

            // 文字
            val textLayout = android.widget.LinearLayout(this).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }

            val tv1 = android.widget.TextView(this).apply {
                text = item.label
                textSize = 14f
                setTextColor(0xFF666666.toInt())
                gravity = android.view.Gravity.CENTER
            }
            textLayout.addView(tv1)

            val tv2 = android.widget.TextView(this).apply {
                text = item.count.toString()
                textSize = 14f
                setTypeface(null, android.graphics.Typeface.BOLD)
                setTextColor(0xFF333333.toInt())
            }
            textLayout.addView(tv2)

            val tv3 = android.widget.TextView(this).apply {
                text = " 台"
                textSize = 14f
                setTextColor(0xFF666666.toInt())
            }
            textLayout.addView(tv3)

            row.addView(textLayout)

            contentLayout.addView(row)

            // A tap stores the key, updates the header label, persists the choice and re-filters,
            // in that order.
            row.setOnClickListener {
                currentStatusFilter = item.key
                tvStatusMode.text = item.label
                saveSettings()
                applyAllFilters()
                // Reads the field at tap time; it is assigned further down, before the popup is
                // shown, so it is already set by the time any row can be tapped.
                _statusPopup?.dismiss()
            }
        }

        root.addView(contentLayout)

        // The width is fixed at 104dp; the height wraps the arrow plus seven 24dp rows and 4dp of
        // padding.
        val w = (104 * dp).toInt()
        // The last argument makes the popup focusable, so a touch outside it or the back key
        // closes it.
        val popup = android.widget.PopupWindow(
            root,
            w,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        )
        // 设置背景为透明，这样可以显示根布局的箭头
        popup.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(0))
        // Elevation is given in raw pixels, not dp.
        popup.elevation = 20f
        _statusPopup = popup

        val xoff = 0
        val yoff = (4 * dp).toInt()
        // Drops the popup 4dp below the anchor, aligned with its start edge.
        popup.showAsDropDown(anchor, xoff, yoff)
    }

    /*
     * Turns the full device list into what the screen shows and keeps the display in step with it, and
     * also handles group creation and the check that runs before a new-user welfare claim. Filtering
     * runs in stages: allDeviceList is narrowed by group into sourceDeviceList, then by status and
     * search, then sorted. The result is compared with deviceList using per-device render snapshots,
     * and only on a difference are deviceList's contents replaced and both adapters refreshed. Network
     * calls go through RetrofitManager callbacks that toast the outcome, and a flag blocks a second
     * user-info request while one is in flight.
     */

    /**
     * Rebuilds the visible list from scratch on each call, so it must run again whenever the
     * group, status filter, search query or underlying data changes.
     */
    fun applyAllFilters() {
        val groupFilteredDevices = getGroupFilteredDevices()
        sourceDeviceList.clear()
        sourceDeviceList.addAll(groupFilteredDevices)

        val query = currentSearchQuery.trim()
        val beforeApply = deviceList.toList()
        Log.d(
            TAG,
            "applyAllFilters start: query='$query', previewIndex=$currentPreviewIndex, all=${allDeviceList.size}, groupFiltered=${groupFilteredDevices.size}, sourceBeforeFilter=${sourceDeviceList.size}, currentDeviceList=${beforeApply.size}"
        )
        // EXPIRE matches devices with 0 to 1 day left, and NEW matches devices created in the last
        // day. The other statuses compare DeviceStatusHelper's value: 1 normal, 2 maintain, 3
        // fault, 4 disabled.
        val filtered = sourceDeviceList.filter { device ->
            val matchesStatus = when (currentStatusFilter) {
                "NEW" -> isNewDevice(device)
                "NORMAL" -> DeviceStatusHelper.resolveStatusValue(device) == 1
                "EXPIRE" -> isExpiringWithinDays(device, 1)
                "MAINTAIN" -> DeviceStatusHelper.resolveStatusValue(device) == 2
                "FAULT" -> DeviceStatusHelper.resolveStatusValue(device) == 3
                "DISABLED" -> DeviceStatusHelper.resolveStatusValue(device) == 4
                else -> true
            }
            matchesStatus && matchesSearchQuery(device, query)
        }
        val filteredAndSorted = applySort(filtered)
        // Skipping the replace-and-notify step when nothing visible changed avoids needless full
        // redraws of both adapters.
        val changed = hasDeviceListChanged(deviceList, filteredAndSorted)
        Log.d(
            TAG,
            "applyAllFilters result: query='$query', filtered=${filtered.size}, sorted=${filteredAndSorted.size}, changed=$changed, currentBeforeApply=${beforeApply.size}, firstResult=${filteredAndSorted.firstOrNull()?.let { buildDebugDeviceLabel(it) } ?: "none"}"
        )

        if (changed) {
            deviceList.clear()
            deviceList.addAll(filteredAndSorted)
            Log.d(
                TAG,
                "applyAllFilters dispatch: previous=${beforeApply.size}, current=${filteredAndSorted.size}, deviceListAfterApply=${deviceList.size}, previewIndex=$currentPreviewIndex"
            )
            dispatchDeviceListUpdates(beforeApply, filteredAndSorted)
        }
        // Runs even when the list is unchanged, so the empty state also reflects the current
        // filter after the first load.
        updateEmptyStateVisibility()
    }

    private fun dispatchDeviceListUpdates(previous: List<DeviceInfo>, current: List<DeviceInfo>) {
        Log.d(
            TAG,
            "dispatchDeviceListUpdates: previewIndex=$currentPreviewIndex, previous=${previous.size}, current=${current.size}, adapterDeviceList=${deviceList.size}, previousFirst=${previous.firstOrNull()?.let { buildDebugDeviceLabel(it) } ?: "none"}, currentFirst=${current.firstOrNull()?.let { buildDebugDeviceLabel(it) } ?: "none"}"
        )
        // Both adapters get a full refresh. The previous and current lists are only logged, not
        // used for item-level diffs.
        gridAdapter.notifyDataSetChanged()
        listAdapter.notifyDataSetChanged()
    }

    private fun buildDebugDeviceLabel(device: DeviceInfo): String {
        return "id=${device.id},phoneId=${device.phone_id},designation=${device.device_designation},identify=${device.phone_identify},name=${device.nick_name}"
    }

    /**
     * Compares sizes first, then position by position. A pure reordering of the same devices
     * therefore counts as a change.
     */
    private fun hasDeviceListChanged(current: List<DeviceInfo>, updated: List<DeviceInfo>): Boolean {
        if (current.size != updated.size) return true
        return current.indices.any { index ->
            buildDeviceListRenderSnapshot(current[index]) != buildDeviceListRenderSnapshot(updated[index])
        }
    }

    /**
     * Only these fields decide whether a refresh happens. A change to a field left out of the
     * snapshot, such as created_at, does not trigger a redraw by itself.
     */
    private fun buildDeviceListRenderSnapshot(device: DeviceInfo): DeviceListRenderSnapshot {
        return DeviceListRenderSnapshot(
            device.id,
            device.phone_id,
            device.phone_identify,
            device.nick_name,
            device.device_designation,
            device.vip_level,
            device.vip_id,
            device.android_version,
            device.over_time,
            device.online_status,
            device.offline_hint,
            device.permission,
            device.group_id,
            device.status,
            device.status_mode,
            device.status_name,
            device.rent_created_at,
            device.isAuthorizedDevice,
            device.configImageUrl
        )
    }

    /**
     * Calls onChanged only when enrichment actually altered at least one configImageUrl, so
     * callers can re-render without looping on identical data.
     */
    fun enrichDeviceAvatarsIfChanged(devices: Iterable<DeviceInfo>, onChanged: () -> Unit) {
        val targetDevices = devices.toList()
        if (targetDevices.isEmpty()) return
        // Devices that share an identity key collapse to one entry, and associate keeps the last
        // one's URL.
        val previousAvatarMap = targetDevices.associate { device ->
            buildAvatarIdentityKey(device) to device.configImageUrl
        }
        // The comparison runs inside the completion callback, after DeviceAvatarHelper has filled
        // in the URLs.
        DeviceAvatarHelper.enrichDevices(targetDevices) {
            val changed = targetDevices.any { device ->
                previousAvatarMap[buildAvatarIdentityKey(device)] != device.configImageUrl
            }
            if (changed) {
                onChanged()
            }
        }
    }

    /**
     * Picks the most specific identifier available. For example, phone_id 0 with a blank
     * designation and id 12 gives "rent_id:12". If nothing qualifies, the object's hashCode is
     * used.
     */
    private fun buildAvatarIdentityKey(device: DeviceInfo): String {
        return when {
            device.phone_id > 0 -> "phone_id:${device.phone_id}"
            !device.device_designation.isNullOrBlank() -> "designation:${device.device_designation}"
            device.id > 0 -> "rent_id:${device.id}"
            device.phone_identify.isNotBlank() -> "identify:${device.phone_identify}"
            else -> "fallback:${device.hashCode()}"
        }
    }

    private fun filterDevices(query: String) {
        currentSearchQuery = query
        applyAllFilters()
    }

    /**
     * A blank query matches every device. Numeric ids are compared as text, so the query "12"
     * matches id 3124.
     */
    private fun matchesSearchQuery(device: DeviceInfo, query: String): Boolean {
        if (query.isBlank()) return true

        // A null designation is treated as empty text, so it never matches a non-empty query.
        return device.nick_name.contains(query, ignoreCase = true)
                || (device.device_designation ?: "").contains(query, ignoreCase = true)
                || device.phone_identify.contains(query, ignoreCase = true)
                || device.phone_id.toString().contains(query, ignoreCase = true)
                || device.id.toString().contains(query, ignoreCase = true)
    }

    /**
     * -1 returns a copy of everything, -2 returns only authorized devices, and any other id is
     * treated as a normal group.
     */
    private fun getGroupFilteredDevices(): List<DeviceInfo> {
        return when {
            currentGroupId == -1 -> allDeviceList.toList()
            currentGroupId == -2 -> allDeviceList.filter { it.isAuthorizedDevice }
            else -> getNormalGroupDevices(currentGroupId)
        }
    }

    /**
     * A cached group list is used as-is. The fallback excludes authorized devices even when their
     * group_id matches.
     */
    private fun getNormalGroupDevices(groupId: Int): List<DeviceInfo> {
        return groupDevicesById[groupId] ?: allDeviceList.filter { device ->
            !device.isAuthorizedDevice && device.group_id == groupId
        }
    }

    /**
     * Uses the same selection as the group filter, so the counts shown agree with the filtered
     * results.
     */
    private fun getGroupDeviceCount(group: GroupInfo): Int {
        return if (group.id == -2) {
            allDeviceList.count { it.isAuthorizedDevice }
        } else {
            getNormalGroupDevices(group.id).size
        }
    }

    private fun parseDateTime(value: String?): Date? {
        return TimeDisplayUtils.parseDateTime(value)
    }

    private fun getRemainingMillis(device: DeviceInfo): Long? {
        return TimeDisplayUtils.getRemainingMillis(device.over_time)
    }

    /**
     * Returns false when there is no remaining time or it is already negative. With days = 1, only
     * remaining values from 0 to 86,400,000 ms qualify.
     */
    private fun isExpiringWithinDays(device: DeviceInfo, days: Int): Boolean {
        val remaining = getRemainingMillis(device) ?: return false
        return remaining in 0..(days * DAY_MILLIS)
    }

    private fun isNewDevice(device: DeviceInfo): Boolean {
        // Uses rent_created_at unless it is null or blank, and otherwise falls back to created_at.
        // An unparsable date means the device is not new.
        val createdAt = parseDateTime(device.rent_created_at?.takeIf { it.isNotBlank() } ?: device.created_at)
            ?: return false
        // A creation time in the future gives a negative age, so the device is not counted as new.
        return (System.currentTimeMillis() - createdAt.time) in 0..DAY_MILLIS
    }

    private fun getSortModeLabel(mode: String): String {
        return when (mode) {
            "REMARK" -> "备注"
            "DESIGNATION" -> "云号"
            "REMAINING" -> "剩余时间"
            else -> "自定义"
        }
    }

    /**
     * Rejects a blank name before any network call. On a response with code 200 it reloads the
     * whole device list so the new group appears.
     */
    private fun addGroup(groupName: String) {
        if (groupName.isBlank()) {
            CustomToast.showShort(this@DeviceListActivity, "分组名称不能为空")
            return
        }
        // Every path through the callbacks below calls hideLoading, so the spinner is cleared on
        // success, server error and failure alike.
        showLoading()
        RetrofitManager.apiService.addGroup(groupName, getUserId().toString())
            .enqueue(object : Callback<BaseResponse<Any>> {
                override fun onResponse(call: Call<BaseResponse<Any>>, response: Response<BaseResponse<Any>>) {
                    hideLoading()
                    if (response.isSuccessful) {
                        val res = response.body()
                        if (res?.code == 200) {
                            CustomToast.showShort(this@DeviceListActivity, "添加分组成功")
                            loadDeviceData()
                        } else {
                            CustomToast.showShort(this@DeviceListActivity, res?.msg ?: "添加分组失败")
                        }
                    } else {
                        CustomToast.showShort(this@DeviceListActivity, "网络请求失败: ${response.code()}")
                    }
                }
                override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                    hideLoading()
                    Log.e(TAG, "添加分组失败", t)
                    CustomToast.showShort(this@DeviceListActivity, "网络连接失败")
                }
            })
    }

    private fun showLoading() { progressBar.visibility = View.VISIBLE }

    /**
     * Requires a positive user id and no user-info request already running before the new-user
     * check starts.
     */
    private fun handleExperienceClick() {
        val userId = getUserId()
        if (userId <= 0) {
            CustomToast.showShort(this, "请先登录后再领取新人福利")
            return
        }

        if (isUserInfoLoadingForWelfare) {
            CustomToast.showShort(this, "用户信息加载中，请稍后")
            return
        }

        checkNewUserBeforeExperience(userId)
    }

    private fun checkNewUserBeforeExperience(userId: Int) {
        // Set before the request and cleared in both callbacks, so repeated taps during the
        // request only show the "loading" toast.
        isUserInfoLoadingForWelfare = true
        RetrofitManager.apiService.getUserInfo(userId)
            .enqueue(object : Callback<BaseResponse<UserInfo>> {
                override fun onResponse(
                    call: Call<BaseResponse<UserInfo>>,
                    response: Response<BaseResponse<UserInfo>>
                ) {
                    isUserInfoLoadingForWelfare = false
                    val body = response.body()
                    // Success is decided by PurchasePackageUiMapper.isSuccess on the body code
                    // rather than a fixed 200. A missing body or an HTTP error shows the server
                    // message or a default one.
                    if (!response.isSuccessful || body == null || !PurchasePackageUiMapper.isSuccess(body.code)) {
                        CustomToast.showShort(this@DeviceListActivity, body?.msg ?: "用户信息获取失败")
                        return
                    }
                    // The user state is saved before the welfare entry opens, so that entry can
                    // read the updated information.
                    RealNameGuard.persistUserInfoState(this@DeviceListActivity, body.data)
                    openWelfareClaimEntry()
                }

                override fun onFailure(call: Call<BaseResponse<UserInfo>>, t: Throwable) {
                    isUserInfoLoadingForWelfare = false
                    Log.e(TAG, "checkNewUserBeforeExperience failed", t)
                    CustomToast.showShort(this@DeviceListActivity, "网络连接失败")
                }
            })
    }

    private fun openPurchasePage() {
        startActivity(Intent(this, PurchaseActivity::class.java))
    }

    /*
     * Drives the new-user welfare flow: it fetches public system settings, pulls the welfare config
     * out of them, and then resolves the gift packages that the claim dialog shows. Settings come from
     * the network first and are merged into a SharedPreferences JSON cache, which is replayed when the
     * request fails or returns a non-200 code. Package info comes from the free-trial endpoint first
     * and falls back to the full package list, looked up by the first configured gift id. Two loading
     * flags stop duplicate requests, and each flag is cleared only on the last callback of its chain.
     */

    /**
     * Order matters: a cached result wins, then a running load only gets a toast. With no gift ids
     * to pass, a fresh load's fallback looks up package id 0.
     */
    private fun openWelfareClaimEntry() {
        if (welfarePackageInfos.isNotEmpty()) {
            showWelfarePackageSelectionDialog(welfarePackageInfos)
            return
        }
        if (isWelfarePackageLoading) {
            CustomToast.showShort(this, "新人福利加载中，请稍后")
            return
        }
        loadWelfarePackageInfo(emptyList(), openAfterLoad = true)
    }

    /**
     * Passing openAfterLoad decides whether failures end in a user-visible toast or fail silently;
     * triggerLoginNotice is forwarded unchanged to handleSystemSettings.
     */
    private fun loadPublicSystemSettings(openAfterLoad: Boolean, triggerLoginNotice: Boolean) {
        if (isWelfareConfigLoading) return
        isWelfareConfigLoading = true
        RetrofitManager.getApiService()
            .getSystemSettingList(
                SystemSettingListRequest(
                    page = 1,
                    pageSize = 200
                )
            )
            .enqueue(object : Callback<BaseResponse<SystemSettingListData>> {
                override fun onResponse(
                    call: Call<BaseResponse<SystemSettingListData>>,
                    response: Response<BaseResponse<SystemSettingListData>>
                ) {
                    // Cleared before any branch so that a cache replay or a later call can start a
                    // new request.
                    isWelfareConfigLoading = false
                    if (!response.isSuccessful) {
                        // A usable cache replaces the error toast entirely; the toast appears only
                        // when the cache is missing, empty or unreadable.
                        if (loadSettingsFromCache(openAfterLoad, triggerLoginNotice)) return
                        if (openAfterLoad) {
                            CustomToast.showShort(this@DeviceListActivity, "新人福利配置加载失败")
                        }
                        return
                    }
                    val body = response.body()
                    if (body != null && body.code == 200) {
                        val list = body.data.list
                        // Caching runs before handling, so the merged cache already holds this
                        // response if a later request fails.
                        cacheSystemSettings(list)
                        handleSystemSettings(list, openAfterLoad, triggerLoginNotice)
                    } else {
                        if (loadSettingsFromCache(openAfterLoad, triggerLoginNotice)) return
                        if (openAfterLoad) {
                            CustomToast.showShort(this@DeviceListActivity, body?.msg ?: "新人福利配置加载失败")
                        }
                    }
                }

                override fun onFailure(call: Call<BaseResponse<SystemSettingListData>>, t: Throwable) {
                    isWelfareConfigLoading = false
                    Log.e(TAG, "loadPublicSystemSettings failed", t)
                    // Same fallback order as a bad HTTP status: the cache first, then a
                    // network-error toast only if the user asked to open the entry.
                    if (loadSettingsFromCache(openAfterLoad, triggerLoginNotice)) return
                    if (openAfterLoad) {
                        CustomToast.showShort(this@DeviceListActivity, "网络连接失败")
                    }
                }
            })
    }

    /**
     * Shared by the network and cache paths, so both apply the same login-notice guard and
     * welfare-config handling.
     */
    private fun handleSystemSettings(
        settings: List<SystemSettingItem>,
        openAfterLoad: Boolean,
        triggerLoginNotice: Boolean
    ) {
        if (triggerLoginNotice && !hasHandledLoginNotice) {
            hasHandledLoginNotice = true
            maybeShowLoginNotice(settings)
        }

        val welfareConfig = extractWelfareConfig(settings)
        // Replaced on every call, so an empty config from a parse failure also clears the previous
        // phone set.
        blockedWelfarePhones = welfareConfig.blockedPhones
        val giftPackageIds = welfareConfig.giftPackageIds
        // No gift ids means welfare is treated as closed: the cached packages are dropped and no
        // package request is sent.
        if (giftPackageIds.isEmpty()) {
            welfarePackageInfos = emptyList()
            if (openAfterLoad) {
                CustomToast.showShort(this, "新人福利暂未开放")
            }
            return
        }
        loadWelfarePackageInfo(giftPackageIds, openAfterLoad)
    }

    /**
     * Merges instead of overwriting, so settings missing from a response stay cached. Example:
     * cached a::x and a::y plus new a::x gives a::x (new) and a::y. Any exception, including bad
     * cached JSON, is logged and the cache stays unchanged.
     */
    private fun cacheSystemSettings(settings: List<SystemSettingItem>) {
        try {
            val type = object : TypeToken<List<SystemSettingItem>>() {}.type
            val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
            val cached = prefs.getString(SYSTEM_SETTINGS_LIST_CACHE_KEY, null)
                ?.takeIf { it.isNotBlank() }
                ?.let { Gson().fromJson<List<SystemSettingItem>>(it, type) }
                ?: emptyList()
            // Newer settings overwrite cached ones with the same category and key
            val merged = linkedMapOf<String, SystemSettingItem>()
            // Cached items go in first so that new items with the same category::key replace them;
            // a LinkedHashMap keeps the key's original position when its value is replaced.
            cached.forEach { item ->
                merged["${item.category}::${item.key}"] = item
            }
            settings.forEach { item ->
                merged["${item.category}::${item.key}"] = item
            }
            prefs.edit()
                .putString(SYSTEM_SETTINGS_LIST_CACHE_KEY, Gson().toJson(merged.values.toList()))
                .apply()

            // Gets the merged list, not just the fresh response, so it also sees settings the
            // current response lacked.
            PublicPreviewImageHelper.syncFromSettings(this, merged.values.toList())
        } catch (e: Exception) {
            Log.e(TAG, "cacheSystemSettings failed", e)
        }
    }

    /**
     * Returns true only when a non-empty cached list was found and handed to handleSystemSettings.
     * Callers use false to decide whether to show their own error toast.
     */
    private fun loadSettingsFromCache(
        openAfterLoad: Boolean,
        triggerLoginNotice: Boolean
    ): Boolean {
        return try {
            val type = object : TypeToken<List<SystemSettingItem>>() {}.type
            val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
            // The default is an empty string rather than null, so a missing key and a blank value
            // are both rejected by the isNullOrBlank check.
            val cached = prefs.getString(SYSTEM_SETTINGS_LIST_CACHE_KEY, "")
                .takeIf { !it.isNullOrBlank() }
                ?.let { Gson().fromJson<List<SystemSettingItem>>(it, type) }
                ?: emptyList()
            return if (cached.isNotEmpty()) {
                handleSystemSettings(cached, openAfterLoad, triggerLoginNotice)
                true
            } else {
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "loadSettingsFromCache failed", e)
            false
        }
    }

    /**
     * Only the first enabled, public setting counts. It matches either the exact key or a
     * marketing-category key that contains new_user_free_trial; later matches are ignored.
     */
    private fun extractWelfareConfig(settings: List<SystemSettingItem>): WelfareConfig {
        val welfareSetting = settings.firstOrNull {
            it.enabled == 1 &&
                it.isPublic == 1 &&
                (it.key == "marketing.new_user_free_trial" ||
                    (it.category == NEW_USER_MARKETING_CATEGORY && it.key.contains("new_user_free_trial")))
        } ?: return WelfareConfig(emptyList(), emptySet())

        return try {
            val obj = welfareSetting.value?.takeIf { it.isJsonObject }?.asJsonObject
            // Bad entries are dropped one by one. Example: [3, "x", 0, 3, 5] gives 3, then "x"
            // fails asInt and is skipped, 0 is filtered out, leaving [3, 5] after distinct.
            val ids = obj?.getAsJsonArray("gift_package_ids")
                ?.mapNotNull { runCatching { it.asInt }.getOrNull() }
                ?.filter { it > 0 }
                ?.distinct()
                ?: emptyList()
            val resolvedIds = if (ids.isNotEmpty()) {
                ids
            } else {
                // The single-id field is read only when the array gives nothing. Unlike array
                // entries, a value here that cannot be read as an int throws, and the outer catch
                // then returns an empty config.
                listOfNotNull(obj?.get("gift_package_id")?.asInt?.takeIf { it > 0 })
            }
            val phones = obj?.getAsJsonArray("allowed_phone_segments")
                ?.mapNotNull { runCatching { it.asString.trim() }.getOrNull() }
                ?.filter { it.isNotBlank() }
                ?.toSet()
                ?: emptySet()
            WelfareConfig(resolvedIds, phones)
        } catch (e: Exception) {
            Log.e(TAG, "extractWelfareConfig failed", e)
            WelfareConfig(emptyList(), emptySet())
        }
    }

    /**
     * A null or blank phone is never blocked; other phones are trimmed and must equal a stored
     * entry exactly.
     */
    private fun isBlockedFromNewUserWelfare(phone: String?): Boolean {
        val p = phone.orEmpty().trim()
        if (p.isBlank()) return false
        return blockedWelfarePhones.contains(p)
    }

    /**
     * The packageIds argument is used only by the fallback, and only its first element; an empty
     * list falls back with id 0.
     */
    private fun loadWelfarePackageInfo(packageIds: List<Int>, openAfterLoad: Boolean) {
        if (isWelfarePackageLoading) return
        isWelfarePackageLoading = true
        RetrofitManager.getApiService()
            .getNewUserFreeTrialInfo()
            .enqueue(object : Callback<BaseResponse<NewUserFreeTrialInfoData>> {
                override fun onResponse(
                    call: Call<BaseResponse<NewUserFreeTrialInfoData>>,
                    response: Response<BaseResponse<NewUserFreeTrialInfoData>>
                ) {
                    if (!response.isSuccessful) {
                        // The loading flag is left set here; the package-list callback clears it.
                        loadWelfarePackageInfoFromPackageList(packageIds.firstOrNull() ?: 0, openAfterLoad)
                        return
                    }
                    val body = response.body()
                    if (body != null && PurchasePackageUiMapper.isSuccess(body.code)) {
                        val info = body.data
                        // A non-empty giftPackages list wins; otherwise the single giftPackage is
                        // used, and a missing one gives an empty list.
                        val packages = info?.giftPackages
                            ?.takeIf { it.isNotEmpty() }
                            ?: listOfNotNull(info?.giftPackage)
                        // Packages for which buildWelfarePackageInfo returns null are dropped. If
                        // none remain, control falls through to the package-list fallback below.
                        welfarePackageInfos = packages.mapNotNull { buildWelfarePackageInfo(it.id, it) }
                        if (welfarePackageInfos.isNotEmpty()) {
                            // This is the only success exit of the first request, so the flag is
                            // cleared only here; every other exit passes it on to the fallback.
                            isWelfarePackageLoading = false
                            if (openAfterLoad) {
                                showWelfarePackageSelectionDialog(welfarePackageInfos)
                            }
                            return
                        }
                    }
                    // Fall back to the full package list when no gift package is available
                    loadWelfarePackageInfoFromPackageList(packageIds.firstOrNull() ?: 0, openAfterLoad)
                }

                override fun onFailure(call: Call<BaseResponse<NewUserFreeTrialInfoData>>, t: Throwable) {
                    Log.e(TAG, "loadWelfarePackageInfo failed", t)
                    loadWelfarePackageInfoFromPackageList(packageIds.firstOrNull() ?: 0, openAfterLoad)
                }
            })
    }

    /**
     * Finishes the chain started by loadWelfarePackageInfo, so every callback clears
     * isWelfarePackageLoading. The result holds at most one package, the one
     * findWelfarePackageInfo matches for packageId.
     */
    private fun loadWelfarePackageInfoFromPackageList(packageId: Int, openAfterLoad: Boolean) {
        RetrofitManager.getApiService()
            .getPurchasePackageDisplayAll(4)
            .enqueue(object : Callback<BaseResponse<PurchasePackageResponse>> {
                override fun onResponse(
                    call: Call<BaseResponse<PurchasePackageResponse>>,
                    response: Response<BaseResponse<PurchasePackageResponse>>
                ) {
                    isWelfarePackageLoading = false
                    if (!response.isSuccessful) {
                        if (openAfterLoad) {
                            CustomToast.showShort(this@DeviceListActivity, "福利套餐加载失败")
                        }
                        return
                    }
                    val body = response.body()
                    if (body != null && PurchasePackageUiMapper.isSuccess(body.code)) {
                        // A successful response with no match still replaces the cache with an
                        // empty list, so the next open starts a fresh load.
                        welfarePackageInfos = listOfNotNull(findWelfarePackageInfo(body.data, packageId))
                        if (openAfterLoad) {
                            if (welfarePackageInfos.isNotEmpty()) {
                                showWelfarePackageSelectionDialog(welfarePackageInfos)
                            } else {
                                CustomToast.showShort(this@DeviceListActivity, "福利套餐暂不可用")
                            }
                        }
                        return
                    }
                    if (openAfterLoad) {
                        CustomToast.showShort(this@DeviceListActivity, body?.msg ?: "福利套餐加载失败")
                    }
                }

                // Clears the flag before the toast so that the user can retry at once.
                override fun onFailure(call: Call<BaseResponse<PurchasePackageResponse>>, t: Throwable) {
                    isWelfarePackageLoading = false
                    Log.e(TAG, "loadWelfarePackageInfoFromPackageList failed", t)
                    if (openAfterLoad) {
                        CustomToast.showShort(this@DeviceListActivity, "网络连接失败")
                    }
                }
            })
    }

    /*
     * Builds the new-user free trial package choices and lets the user pick one to claim. A package
     * comes either from a gift package or from a package id looked up in a purchase response. Both
     * builders produce WelfarePackageInfo and share buildWelfareConfigurationName for the card title.
     * showWelfarePackageSelectionDialog turns a list of these into selectable cards in a bottom sheet.
     * A local selected index is shared by the card clicks and the confirm button, and only a claimable
     * choice reaches claimNewUserFreeTrial.
     */

    /**
     * Returns null only when there is neither a positive packageId nor a gift package. Otherwise
     * any missing gift field falls back to a default, so a bare id still yields a complete entry.
     */
    private fun buildWelfarePackageInfo(
        packageId: Int,
        giftPackage: PurchasePhonePackage?
    ): WelfarePackageInfo? {
        if (packageId <= 0 && giftPackage == null) return null
        // The gift's own id wins only if it is positive. For example, gift id 0 with packageId 7
        // gives 7, and gift id 12 gives 12.
        val resolvedPackageId = giftPackage?.id?.takeIf { it > 0 } ?: packageId
        val productName = when {
            !giftPackage?.name_user.isNullOrBlank() -> giftPackage?.name_user.orEmpty()
            !giftPackage?.name_backend.isNullOrBlank() -> giftPackage?.name_backend.orEmpty()
            else -> "新用户免费体验"
        }
        // A missing duration becomes 1. coerceAtLeast below also shows 0 or a negative duration as
        // 1.
        val durationValue = giftPackage?.duration ?: 1
        val durationUnit = PurchasePackageUiMapper.normalizeDurationUnit(giftPackage?.duration_unit ?: 1)
        val durationText = "${durationValue.coerceAtLeast(1)}${PurchasePackageUiMapper.getDurationUnitLabel(durationUnit)}"
        val welfareVipLevelName = giftPackage?.vip_level_name.orEmpty()
        val welfareConfigName = giftPackage?.config_name.orEmpty()
        val welfareAndroidVersionName = giftPackage?.android_version_name.orEmpty()
        // A systemVersion of 0 makes buildWelfareConfigurationName fall back to the Android
        // version name.
        val welfareSystemVersion = giftPackage?.system_version ?: 0
        val packageName = buildWelfareConfigurationName(
            welfareVipLevelName,
            welfareConfigName,
            welfareAndroidVersionName,
            welfareSystemVersion,
            productName
        )
        // With no gift package, both counts are 0 and canClaim is true, so the card can be
        // selected and claimed. The empty disabledReason keeps the reason view hidden.
        return WelfarePackageInfo(
            packageId = resolvedPackageId,
            configurationName = packageName,
            packageName = productName,
            durationText = durationText,
            claimedCount = giftPackage?.claimed_count ?: 0,
            remainingCount = giftPackage?.remaining_count ?: 0,
            canClaim = giftPackage?.can_claim ?: true,
            disabledReason = giftPackage?.disabled_reason.orEmpty()
        )
    }

    /**
     * Merges two views of one package id: the raw package map plus the VIP level that lists it,
     * and the display tab/version/package tree. For each field the display values take priority
     * and raw values fill the gaps.
     */
    private fun findWelfarePackageInfo(
        data: PurchasePackageResponse?,
        packageId: Int
    ): WelfarePackageInfo? {
        val rawPackage = PurchasePackageUiMapper
            .buildRawPackageMap(data?.list.orEmpty())[packageId]
        val vipLevel = data?.list.orEmpty()
            .find { level -> level.phone_package.any { it.id == packageId } }
        // The lazy sequence stops at the first display package with a matching id. The Triple
        // keeps its tab and version so their names can be used below.
        val displayMatch = data?.display?.tabs.orEmpty()
            .asSequence()
            .flatMap { tab ->
                tab.versions.asSequence().flatMap { version ->
                    version.packages.asSequence().map { displayPackage -> Triple(tab, version, displayPackage) }
                }
            }
            .find { (_, _, displayPackage) -> displayPackage.package_id == packageId }
        val tab = displayMatch?.first
        val version = displayMatch?.second
        val displayPackage = displayMatch?.third
        // Returns null only when the id is in neither source. A package present in just one source
        // still produces an entry.
        if (rawPackage == null && displayPackage == null) return null

        val productName = when {
            !displayPackage?.title.isNullOrBlank() -> displayPackage?.title.orEmpty()
            !rawPackage?.name_user.isNullOrBlank() -> rawPackage?.name_user.orEmpty()
            !rawPackage?.name_backend.isNullOrBlank() -> rawPackage?.name_backend.orEmpty()
            else -> "新用户免费体验"
        }
        // Duration and unit each fall back from the display package to the raw package and then to
        // 1.
        val durationValue = displayPackage?.duration ?: rawPackage?.duration ?: 1
        val durationUnit = PurchasePackageUiMapper.normalizeDurationUnit(
            displayPackage?.duration_unit ?: rawPackage?.duration_unit ?: 1
        )
        val durationText = "${durationValue.coerceAtLeast(1)}${PurchasePackageUiMapper.getDurationUnitLabel(durationUnit)}"
        val vipLevelName = when {
            !tab?.vip_name.isNullOrBlank() -> tab?.vip_name.orEmpty()
            !vipLevel?.vip_name.isNullOrBlank() -> vipLevel?.vip_name.orEmpty()
            else -> rawPackage?.vip_level_name.orEmpty()
        }
        val configName = when {
            !version?.config_name.isNullOrBlank() -> version?.config_name.orEmpty()
            else -> rawPackage?.config_name.orEmpty()
        }
        val androidVersionName = when {
            !version?.version_name.isNullOrBlank() -> version?.version_name.orEmpty()
            else -> rawPackage?.android_version_name.orEmpty()
        }
        val systemVersion = version?.system_version ?: rawPackage?.system_version ?: 0
        val packageName = buildWelfareConfigurationName(
            vipLevelName,
            configName,
            androidVersionName,
            systemVersion,
            productName
        )
        // Only these four fields are set, so the claim counts, canClaim and disabledReason keep
        // the constructor's defaults.
        return WelfarePackageInfo(
            packageId = packageId,
            configurationName = packageName,
            packageName = productName,
            durationText = durationText
        )
    }

    /**
     * Joins the VIP level, config and version into a title such as "VIP1 · 8G · 安卓12". If all
     * three are blank, the product name is used instead.
     */
    private fun buildWelfareConfigurationName(
        vipLevelName: String,
        configName: String,
        androidVersionName: String,
        systemVersion: Int,
        packageName: String
    ): String {
        // A positive systemVersion always beats androidVersionName.
        val displayVersion = when {
            systemVersion > 0 -> systemVersion.toString()
            androidVersionName.isNotBlank() -> androidVersionName.trim()
            else -> ""
        }.let { version ->
            when {
                version.isBlank() -> ""
                version.startsWith("安卓") -> version
                // Purely numeric versions such as "12" or "12.1" get the "安卓" prefix. Text already
                // starting with it, or any other text, is kept unchanged.
                version.matches(Regex("^\\d+(?:\\.\\d+)*$")) -> "安卓$version"
                else -> version
            }
        }
        // Blank parts are dropped and equal parts appear once. For example, an identical VIP and
        // config name gives a single segment.
        return listOf(
            vipLevelName.trim(),
            configName.trim(),
            displayVersion
        )
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(" · ")
            .ifBlank { packageName }
    }

    private fun showWelfarePackageSelectionDialog(packageInfos: List<WelfarePackageInfo>) {
        // An empty list shows a toast instead of opening the dialog.
        if (packageInfos.isEmpty()) {
            CustomToast.showShort(this, "暂无可领取的新人福利")
            return
        }

        val dialog = BottomSheetDialog(this, R.style.BottomSheetDialogTheme)
        val inflater = LayoutInflater.from(this)
        val dialogView = inflater.inflate(R.layout.dialog_welfare_package_selection, null)
        val scrollView = dialogView.findViewById<NestedScrollView>(R.id.welfare_package_scroll)
        scrollView.isNestedScrollingEnabled = true
        val container = dialogView.findViewById<LinearLayout>(R.id.welfare_package_container)
        val cancelButton = dialogView.findViewById<TextView>(R.id.btn_welfare_cancel)
        val confirmButton = dialogView.findViewById<TextView>(R.id.btn_welfare_confirm)
        val packageCards = mutableListOf<View>()
        // Preselects the first claimable package. When none is claimable, index 0 is still
        // selected, and confirming shows its reason.
        var selectedIndex = packageInfos.indexOfFirst { it.canClaim }.takeIf { it >= 0 } ?: 0

        // Captures selectedIndex and packageCards, whose indices match packageInfos. It repaints
        // every card on each call.
        fun updatePackageSelection() {
            packageCards.forEachIndexed { index, cardView ->
                cardView.setBackgroundResource(
                    if (index == selectedIndex) R.drawable.bg_welfare_package_selected
                    else R.drawable.bg_welfare_package_normal
                )
                // Unclaimable cards are dimmed but stay clickable and selectable. The block
                // happens in the confirm handler.
                cardView.alpha = if (packageInfos[index].canClaim) 1f else 0.68f
            }
        }

        packageInfos.forEachIndexed { index, packageInfo ->
            val cardView = LayoutInflater.from(this)
                .inflate(R.layout.item_welfare_package_option, container, false)
            cardView.findViewById<TextView>(R.id.tv_welfare_configuration_name)
                .text = packageInfo.configurationName
            cardView.findViewById<TextView>(R.id.tv_welfare_package_detail)
                .text = "${packageInfo.packageName} · ${packageInfo.durationText}"
            cardView.findViewById<TextView>(R.id.tv_welfare_claim_count)
                .text = "已领取 ${packageInfo.claimedCount} 次，剩余 ${packageInfo.remainingCount} 次"
            cardView.findViewById<TextView>(R.id.tv_welfare_disabled_reason).let { reasonView ->
                reasonView.text = packageInfo.disabledReason
                reasonView.visibility = if (packageInfo.disabledReason.isNotBlank()) View.VISIBLE else View.GONE
            }
            cardView.setOnClickListener {
                selectedIndex = index
                updatePackageSelection()
            }
            packageCards.add(cardView)
            container.addView(cardView)
        }
        // This first pass is needed because freshly inflated cards carry no selection background
        // yet.
        updatePackageSelection()

        cancelButton.setOnClickListener {
            dialog.dismiss()
        }
        // selectedIndex is always a valid index here, because it starts in range and clicks only
        // set card indices.
        confirmButton.setOnClickListener {
            val packageInfo = packageInfos[selectedIndex]
            if (!packageInfo.canClaim) {
                // An empty reason from the data is replaced by a generic message.
                val reason = packageInfo.disabledReason.ifBlank { "该套餐暂不可领取" }
                CustomToast.showShort(this, reason)
                return@setOnClickListener
            }
            dialog.dismiss()
            claimNewUserFreeTrial(packageInfo)
        }

        // Limit the list height to a share of the screen height
        val maxContentHeight = (resources.displayMetrics.heightPixels * 0.56f).toInt()
        // Measures the list before the dialog is shown. The width is exact (screen width minus
        // 36dp, at least 1px) and the height is unspecified, which gives the full content height.
        // On a 2000px-tall screen, for example, the list is capped at 1120px and scrolls beyond
        // that.
        val childWidth = (resources.displayMetrics.widthPixels - dpToPx(36)).coerceAtLeast(1)
        scrollView.measure(
            View.MeasureSpec.makeMeasureSpec(childWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        scrollView.layoutParams = scrollView.layoutParams.apply {
            height = scrollView.measuredHeight.coerceAtMost(maxContentHeight)
        }

        dialog.setContentView(dialogView)
        // Sheet settings are applied once the dialog is showing, when the sheet view can be found.
        dialog.setOnShowListener {
            val bottomSheet = dialog.findViewById<View>(
                com.google.android.material.R.id.design_bottom_sheet
            )
            // If the sheet view is not found, the dialog keeps its default behavior.
            bottomSheet?.let { sheet ->
                BottomSheetBehavior.from(sheet).apply {
                    // The sheet opens fully expanded with no collapsed step. The user cannot drag
                    // or swipe it away, so the buttons are the intended way to close it.
                    isFitToContents = true
                    skipCollapsed = true
                    isDraggable = false
                    isHideable = false
                    state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        }
        dialog.show()
    }

    /*
     * Handles a new-user free-trial claim and two code-built menus for the device list screen. A claim
     * runs claimNewUserFreeTrial, which checks the isWelfareClaiming guard and the stored user id,
     * then sends an async request. On success it calls showWelfareClaimSuccess, which uses
     * formatWelfareOverTime and showWelfareDialog, and then reloads device data. The sort bottom sheet
     * writes currentSortMode, and the preview dropdown writes currentPreviewIndex. After changing its
     * value, each menu saves settings and refreshes the screen. The preview dropdown also copies the
     * selected keys between listAdapter and gridAdapter when switching into or out of list mode.
     */

    private fun claimNewUserFreeTrial(packageInfo: WelfarePackageInfo) {
        if (isWelfareClaiming) return

        // An id of 0 is the default when none is stored, so any value of 0 or below is treated as
        // not logged in and no request is sent.
        val userId = getUserId()
        if (userId <= 0) {
            CustomToast.showShort(this, "请先登录后再领取新人福利")
            return
        }

        // Set before the request goes out, so repeated taps return at the top guard until a
        // callback clears it.
        isWelfareClaiming = true
        CustomToast.showShort(this, "新人福利领取中...")
        RetrofitManager.apiService.claimNewUserFreeTrial(
            NewUserFreeTrialClaimRequest(2, packageInfo.packageId)
        ).enqueue(object : Callback<BaseResponse<NewUserFreeTrialClaimData>> {
            override fun onResponse(
                call: Call<BaseResponse<NewUserFreeTrialClaimData>>,
                response: Response<BaseResponse<NewUserFreeTrialClaimData>>
            ) {
                // Cleared first so that every return path below releases the guard, including the
                // HTTP-error early return.
                isWelfareClaiming = false
                // A non-2xx status shows its code in the toast, e.g. status 500 produces
                // "领取失败(500)".
                if (!response.isSuccessful) {
                    CustomToast.showShort(this@DeviceListActivity, "领取失败(${response.code()})")
                    return
                }

                val body = response.body()
                // A null body or any business code other than 200 goes to the else branch; the
                // safe call keeps a null body from throwing there.
                if (body?.code == 200) {
                    // A blank server message is replaced with the default success text.
                    CustomToast.showShort(this@DeviceListActivity, body.msg.ifBlank { "领取成功" })
                    showWelfareClaimSuccess(packageInfo, body.data)
                    // Reloads the list after the dialog is shown so the newly assigned devices
                    // appear.
                    loadDeviceData()
                } else {
                    CustomToast.showShort(this@DeviceListActivity, body?.msg ?: "领取失败")
                }
            }

            override fun onFailure(
                call: Call<BaseResponse<NewUserFreeTrialClaimData>>,
                t: Throwable
            ) {
                isWelfareClaiming = false
                Log.e("DeviceListActivity", "claimNewUserFreeTrial failed", t)
                CustomToast.showShort(this@DeviceListActivity, "网络连接失败")
            }
        })
    }

    private fun showWelfareClaimSuccess(
        packageInfo: WelfarePackageInfo,
        claimData: NewUserFreeTrialClaimData
    ) {
        val assignedCount = claimData.phoneIds.size
        // The message depends on how many phone ids were returned: 3 ids name 3 assigned devices,
        // and an empty list tells the user to check the device list.
        val message = if (assignedCount > 0) {
            "新人福利已到账，已为你分配${assignedCount}台设备"
        } else {
            "新人福利已到账，请在设备列表查看"
        }
        // The label depends only on whether the raw overTime is non-blank. An unparseable but
        // non-blank value still comes back non-blank from formatWelfareOverTime, so the label and
        // text stay consistent.
        val durationLabel = if (claimData.overTime.isNotBlank()) "到期时间" else "体验时长"
        // When overTime is blank, the formatter returns an empty string and the package's
        // durationText is shown instead.
        val overTimeText = formatWelfareOverTime(claimData.overTime).ifBlank { packageInfo.durationText }

        showWelfareDialog(
            title = "领取成功",
            message = message,
            packageName = packageInfo.configurationName,
            durationLabel = durationLabel,
            durationText = overTimeText,
            confirmText = "我知道了",
            showCancel = false,
            onConfirm = null
        )
    }

    /**
     * 将服务端返回的到期时间转换为北京时间 yyyy-MM-dd HH:mm:ss，无法解析时原样返回
     */
    private fun formatWelfareOverTime(rawTime: String): String {
        val trimmed = rawTime.trim()
        if (trimmed.isBlank()) return ""

        // 小数秒截断为三位，以便 SimpleDateFormat 解析
        val normalized = Regex("\\.(\\d{3})\\d+(?=Z|[+-]\\d{2}:?\\d{2}$)").replace(trimmed, ".$1")
        val shanghaiZone = TimeZone.getTimeZone("Asia/Shanghai")
        // The order matters. Patterns with milliseconds are tried before those without, and XXX
        // (offset with a colon, or Z) before XX. The last pattern, without T or a zone, handles
        // plain local timestamps.
        val patterns = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXX",
            "yyyy-MM-dd'T'HH:mm:ssXX",
            "yyyy-MM-dd HH:mm:ss"
        )
        for (pattern in patterns) {
            try {
                val parser = SimpleDateFormat(pattern, Locale.CHINA)
                // 不带时区的格式按北京时间解析
                if (!pattern.contains("X")) {
                    parser.timeZone = shanghaiZone
                }
                // A failed parse throws ParseException, which the catch below swallows, so the
                // loop simply moves to the next pattern.
                val date: Date = parser.parse(normalized) ?: continue
                val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                formatter.timeZone = shanghaiZone
                // Output is always rendered in Shanghai time, so an input ending "T00:00:00Z"
                // prints as 08:00:00 on the same day.
                return formatter.format(date)
            } catch (e: Exception) {
                // 尝试下一种格式
            }
        }
        // If no pattern matches, the trimmed original is returned unchanged, never an empty
        // string.
        return trimmed
    }

    /**
     * Fills the shared welfare layout with the given texts; when showCancel is false, only the
     * confirm button is visible.
     */
    private fun showWelfareDialog(
        title: String,
        message: String,
        packageName: String,
        durationLabel: String,
        durationText: String,
        confirmText: String,
        showCancel: Boolean,
        onConfirm: (() -> Unit)?
    ) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_welfare_claim, null)
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        dialogView.findViewById<TextView>(R.id.tv_dialog_title).text = title
        dialogView.findViewById<TextView>(R.id.tv_dialog_message).text = message
        dialogView.findViewById<TextView>(R.id.tv_welfare_package_name).text = packageName
        dialogView.findViewById<TextView>(R.id.tv_welfare_duration_label).text = durationLabel
        dialogView.findViewById<TextView>(R.id.tv_welfare_duration).text = durationText

        val btnCancel = dialogView.findViewById<TextView>(R.id.btn_dialog_cancel)
        val btnConfirm = dialogView.findViewById<TextView>(R.id.btn_dialog_confirm)
        val buttonDivider = dialogView.findViewById<View>(R.id.view_button_divider)

        btnConfirm.text = confirmText
        // The cancel button and its divider are shown or hidden together, so a single confirm
        // button has no stray separator.
        btnCancel.visibility = if (showCancel) View.VISIBLE else View.GONE
        buttonDivider.visibility = if (showCancel) View.VISIBLE else View.GONE

        btnCancel.setOnClickListener {
            dialog.dismiss()
        }
        btnConfirm.setOnClickListener {
            // The dialog is dismissed before onConfirm runs, so the callback never sees it on
            // screen.
            dialog.dismiss()
            onConfirm?.invoke()
        }

        dialog.show()
        // The window exists only after show(), so its default frame background is made transparent
        // here so the layout's own background shows.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    private fun getUserId(): Int {
        return getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            .getInt("user_id", 0)
    }

    private fun showAddGroupDialog() {
        val input = EditText(this).apply {
            hint = "请输入分组名称"
            inputType = android.text.InputType.TYPE_CLASS_TEXT
            setPadding(50, 30, 50, 30)
        }
        AlertDialog.Builder(this)
            .setTitle("添加分组")
            .setView(input)
            .setPositiveButton("确定") { _, _ ->
                val groupName = input.text.toString().trim()
                // The trimmed name is passed as is, so an all-space input reaches addGroup as an
                // empty string.
                addGroup(groupName)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * 弹出排序模式选择列表
     */
    private fun showSortModePopup(anchorView: View) {
        val bottomSheetDialog = BottomSheetDialog(this, R.style.BottomSheetDialogTheme)
        val density = resources.displayMetrics.density
        
        // 动态根布局构造
        val rootLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(Color.WHITE)
                val cr = 24f * density
                // The radii come in x/y pairs starting top-left and going clockwise, so only the
                // two top corners get the 24dp rounding.
                cornerRadii = floatArrayOf(cr, cr, cr, cr, 0f, 0f, 0f, 0f)
            }
            // dp values are turned into pixels with the density: at density 3, the top padding is
            // 36px and the bottom padding is 72px.
            setPadding(0, (12 * density).toInt(), 0, (24 * density).toInt())
        }

        // 顶部拖拽条
        val handleView = View(this).apply {
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(0xFFE0E0E0.toInt())
                cornerRadius = 2f * density
            }
            layoutParams = LinearLayout.LayoutParams(
                (40 * density).toInt(),
                (4 * density).toInt()
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                bottomMargin = (16 * density).toInt()
            }
        }
        rootLayout.addView(handleView)

        // The click listener maps these exact titles to mode keys, so renaming a title without
        // updating the when below would silently select CUSTOM.
        val sortModes = listOf("自定义排序", "按剩余时间排序", "按备注排序", "按云号排序")
        sortModes.forEach { title ->
            val modeBtn = TextView(this).apply {
                text = title
                textSize = 16f
                setTextColor(0xFF333333.toInt())
                setPadding((32 * density).toInt(), (16 * density).toInt(), (32 * density).toInt(), (16 * density).toInt())
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                val outValue = android.util.TypedValue()
                theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
                setBackgroundResource(outValue.resourceId)
                isClickable = true
                
                setOnClickListener {
                    val mode = when (title) {
                        "按剩余时间排序" -> "REMAINING"
                        "按备注排序" -> "REMARK"
                        "按云号排序" -> "DESIGNATION"
                        else -> "CUSTOM"
                    }
                    // The order is: store the mode, update the label, persist, refetch, and only
                    // then close the sheet.
                    currentSortMode = mode
                    tvSortMode.text = getSortModeLabel(currentSortMode)
                    saveSettings()
                    fetchCombinedDeviceData(true)
                    bottomSheetDialog.dismiss()
                }
            }
            rootLayout.addView(modeBtn)
        }

        bottomSheetDialog.setContentView(rootLayout)
        bottomSheetDialog.show()
    }

    /**
     * 弹出首页预览模式三角形选卡下拉菜单
     */
    private fun showPreviewModePopup(anchorView: View) {
        val density = resources.displayMetrics.density
        
        val context = this@DeviceListActivity
        val rootLayout = android.widget.LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }

        // 1. 上方三角形小箭头 (16x8 dp)
        val arrowView = android.view.View(context).apply {
            layoutParams = android.widget.LinearLayout.LayoutParams(
                (16 * density).toInt(),
                (8 * density).toInt()
            ).apply {
                // Shifts the arrow 24dp from the popup's start edge so it points at the anchor.
                marginStart = (24 * density).toInt()
            }
            // Draw a triangle shape
            background = object : Drawable() {
                private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
                private val path = Path()

                override fun draw(canvas: Canvas) {
                    val area = bounds
                    path.reset()
                    path.moveTo(area.exactCenterX(), area.top.toFloat())
                    path.lineTo(area.right.toFloat(), area.bottom.toFloat())
                    path.lineTo(area.left.toFloat(), area.bottom.toFloat())
                    path.close()
                    canvas.drawPath(path, paint)
                }

                override fun setAlpha(alpha: Int) {
                    paint.alpha = alpha
                }

                override fun setColorFilter(colorFilter: ColorFilter?) {
                    paint.colorFilter = colorFilter
                }

                // Reported as translucent because the area outside the triangle stays transparent.
                override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
            }
        }
        rootLayout.addView(arrowView)

        // 2. 中间圆角白面板
        val menuBoxView = android.widget.LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = android.graphics.drawable.GradientDrawable().apply {
                cornerRadius = 12f * density
                setColor(0xFFFFFFFF.toInt())
            }
            setPadding(0, (2 * density).toInt(), 0, (2 * density).toInt())
        }

        val previewItems = listOf("列表", "预览", "单列", "双列", "三列", "四列")
        previewItems.forEachIndexed { index, title ->
            val itemRow = android.widget.LinearLayout(context).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER
                setPadding((8 * density).toInt(), 0, (8 * density).toInt(), 0)
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (24 * density).toInt()
                )
                isClickable = true
                isFocusable = true
                val outValue = android.util.TypedValue()
                theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
                background = getDrawable(outValue.resourceId)

                // 纯文字
                val titleView = android.widget.TextView(context).apply {
                    text = title
                    textSize = 14f
                    setTextColor(0xFF333333.toInt())
                    layoutParams = android.widget.LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    gravity = android.view.Gravity.CENTER
                    maxLines = 1
                    ellipsize = android.text.TextUtils.TruncateAt.END
                }
                addView(titleView)
                
                setOnClickListener {
                    // Selected keys are copied only when crossing the list/non-list boundary.
                    // Going from 0 to 3 copies the list selection into the grid, while going from
                    // 2 to 4 copies nothing.
                    val oldIsList = currentPreviewIndex == 0
                    val newIsList = index == 0
                    
                    if (oldIsList && !newIsList) {
                        if (::gridAdapter.isInitialized && ::listAdapter.isInitialized) {
                            gridAdapter.setSelectedKeys(listAdapter.selectedKeys)
                        }
                    } else if (!oldIsList && newIsList) {
                        if (::listAdapter.isInitialized && ::gridAdapter.isInitialized) {
                            listAdapter.selectedKeys = gridAdapter.getSelectedKeys()
                        }
                    }

                    // Assigned after the copy step because oldIsList is read from the previous
                    // value.
                    currentPreviewIndex = index
                    saveSettings()
                    updatePreviewModeUI()
                    _previewPopup?.dismiss()
                }
            }
            menuBoxView.addView(itemRow)
        }

        rootLayout.addView(menuBoxView)

        // The width is fixed at 48dp, so the popup must hold both the arrow and the item text.
        // Passing true for focusable lets a touch outside the popup close it.
        val popup = android.widget.PopupWindow(
            rootLayout,
            (48 * density).toInt(), // 弹窗宽度设为 48dp
            LinearLayout.LayoutParams.WRAP_CONTENT,
            true
        ).apply {
            // A transparent background keeps the arrow and the rounded panel as the only visible
            // parts.
            setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
            elevation = 20f
        }
        // Stored before showing so that the row listeners, which read _previewPopup, dismiss this
        // instance.
        _previewPopup = popup

        // Placed below the anchor with a 4dp gap; the start margin puts the arrow 24dp in from the
        // popup's start edge.
        popup.showAsDropDown(anchorView, 0, (4 * density).toInt())
    }

    /*
     * Shows the device list in one of six view modes and lets the user switch device groups through a
     * popup. updatePreviewModeUI maps currentPreviewIndex to a layout manager, adapter, padding and
     * snap behaviour on the shared recyclerView: index 0 is a vertical list, 1 is a horizontal paged
     * preview, and 2 and up are grids. showGroupModePopup builds one row per group from allDeviceList
     * and groupList. Picking a row updates currentGroupId and currentGroupName, then calls
     * saveSettings and applyAllFilters. The views and both adapters must be assigned before
     * updatePreviewModeUI runs.
     *
     * 设备列表界面，支持多种视图模式和群组切换。
     */

    private fun updatePreviewModeUI() {
        val modes = listOf("列表","预览","单列","双列","三列","四列")
        val count = modes.size
        
        // 更新预览模式文本
        if (currentPreviewIndex in 0 until count) {
            tvPreviewMode.text = modes[currentPreviewIndex]
        } else {
            tvPreviewMode.text = "预览"
        }

        // A negative index matches no branch, so only the label falls back and the current layout
        // stays as it was.
        when (currentPreviewIndex) {
            0 -> { // 列表模式
                // Detaching the snap helper lets the vertical list scroll freely instead of
                // stopping on single items.
                pagerSnapHelper?.attachToRecyclerView(null)
                tvPreviewIndicator.visibility = android.view.View.GONE
                // 列表模式底部留出额外padding
                val paddingPx = dpToPx(100)
                recyclerView.setPadding(0, 0, 0, paddingPx)
                // With clipping off, items scroll through the 100dp bottom padding rather than
                // being cut off at it.
                recyclerView.clipToPadding = false
                recyclerView.layoutManager = LinearLayoutManager(this)
                listAdapter.setShowFooter(true)
                recyclerView.adapter = listAdapter
            }
            1 -> { // 预览模式（横向滑动）
                // Reused on later entries into preview mode so only one snap helper is ever
                // attached.
                if (pagerSnapHelper == null) pagerSnapHelper = PagerSnapHelper()

                // 横向 LinearLayoutManager，布局和滑动时按子项与中心的距离缩放
                val layoutManager = object : androidx.recyclerview.widget.LinearLayoutManager(
                    this, androidx.recyclerview.widget.LinearLayoutManager.HORIZONTAL, false
                ) {
                    override fun onLayoutChildren(recycler: androidx.recyclerview.widget.RecyclerView.Recycler, state: androidx.recyclerview.widget.RecyclerView.State) {
                        super.onLayoutChildren(recycler, state)
                        // Scaling right after layout means the first frame already shows the
                        // centre item enlarged.
                        scaleChildren()
                    }

                    override fun scrollHorizontallyBy(dx: Int, recycler: androidx.recyclerview.widget.RecyclerView.Recycler, state: androidx.recyclerview.widget.RecyclerView.State): Int {
                        // Rescales on every scroll step, so sizes track the finger continuously.
                        val scrolled = super.scrollHorizontallyBy(dx, recycler, state)
                        scaleChildren()
                        return scrolled
                    }

                    private fun scaleChildren() {
                        val parentCenterX = width / 2f
                        for (i in 0 until childCount) {
                            val child = getChildAt(i) ?: continue
                            val childCenterX = (getDecoratedLeft(child) + getDecoratedRight(child)) / 2f
                            val distance = abs(parentCenterX - childCenterX)
                            val dim = parentCenterX
                            // Scale runs linearly from 1.05 at the centre down to 0.9 at one
                            // half-width away, then stays at 0.9. Example: width 1000 gives a
                            // centre of 500. A child centred at 750 is 250 away, so the scale is
                            // 1.05 − 0.5 × 0.15 = 0.975.
                            val scale = max(0.9f, 1.05f - (distance / dim) * (1.05f - 0.9f))
                            child.scaleX = scale
                            child.scaleY = scale
                        }
                        // The indicator follows whichever child the snap helper would settle on,
                        // shown as 1-based position over total.
                        val snapView = pagerSnapHelper?.findSnapView(this)
                        if (snapView != null) {
                            val pos = getPosition(snapView)
                            val total = itemCount
                            // Posting defers the text change until after the current layout or
                            // scroll pass instead of running inside it.
                            tvPreviewIndicator.post {
                                tvPreviewIndicator.text = "${pos + 1}/${total}"
                            }
                        }
                    }
                }

                recyclerView.layoutManager = layoutManager
                recyclerView.adapter = gridAdapter
                // 左右各留40dp，底部留出额外空间
                val sidePx = dpToPx(40)
                // The 40dp side padding, together with clipToPadding off, lets the neighbouring
                // cards show at the edges of the centred one.
                recyclerView.setPadding(sidePx, dpToPx(8), sidePx, dpToPx(100))
                recyclerView.clipToPadding = false

                // Attached only after the horizontal layout manager is set, because the snap
                // helper finds its targets through it.
                pagerSnapHelper?.attachToRecyclerView(recyclerView)
                // 预览模式始终显示预览指示器
                tvPreviewIndicator.visibility = android.view.View.VISIBLE
                val itemCount = gridAdapter.itemCount
                // Starting text is 1/N, or 0/0 when there are no devices, until scaleChildren
                // replaces it.
                val currentIndex = if (itemCount > 0) 1 else 0
                tvPreviewIndicator.text = "${currentIndex}/${itemCount}"
                if (::gridAdapter.isInitialized) {
                    // 预览模式：只显示1个设备
                    gridAdapter.setColumnCount(1)
                    gridAdapter.setForceLandscape(false)
                }
            }
            in 2..Int.MAX_VALUE -> { // 网格模式：按列数使用 GridLayoutManager
                pagerSnapHelper?.attachToRecyclerView(null)
                tvPreviewIndicator.visibility = android.view.View.GONE
                recyclerView.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(100))
                recyclerView.clipToPadding = false
                // Labels from index 2 are one, two, three and four columns, so the column count is
                // index − 1; for example, index 4 gives 3 columns.
                val columns = currentPreviewIndex - 1
                recyclerView.layoutManager = GridLayoutManager(this, columns)
                recyclerView.adapter = gridAdapter
                if (::gridAdapter.isInitialized) {
                    gridAdapter.setColumnCount(columns)
                    // 单列强制横屏
                    gridAdapter.setForceLandscape(columns == 1)
                }
            }
        }
    }

    /**
     * 显示群组切换悬浮窗：三角形箭头 + 白色圆角卡片 + 居中选项。
     */
    private fun showGroupModePopup(anchorView: View) {
        val density = resources.displayMetrics.density

        // 构建列表项
        data class GroupItem(val id: Int, val name: String, val count: Int) {
            val label: String
                get() = "$name($count)"
        }
        val items = mutableListOf<GroupItem>()
        // Id −1 is the "all devices" entry and matches the value that currentGroupId uses for it.
        items.add(GroupItem(-1, "全部设备", allDeviceList.size))
        groupList.forEach { group ->
            items.add(GroupItem(group.id, group.group_name, getGroupDeviceCount(group)))
        }

        // 计算弹窗宽度
        val popupWidth = calculateGroupPopupWidth(items.map { it.label }, density)

        // 定位：以 anchorView 为参考居中对齐
        val metrics = resources.displayMetrics
        val padPx = (8 * density).toInt()

        // 锚点在屏幕中的位置
        val anchorLoc = IntArray(2)
        anchorView.getLocationOnScreen(anchorLoc)
        val anchorWidth = anchorView.width
        // Centres the popup under the anchor. Example: anchor at x = 300 with width 100 and a
        // popup width of 300 gives rawX = 300 + (100 − 300) / 2 = 200.
        val rawX = anchorLoc[0] + (anchorWidth - popupWidth) / 2
        // The upper bound is raised to padPx so the range never inverts, which coerceIn would
        // reject, when the popup is nearly as wide as the screen.
        val popupX = rawX.coerceIn(padPx, (metrics.widthPixels - popupWidth - padPx).coerceAtLeast(padPx))
        // showAsDropDown 的 xoff 是相对于 anchor 左上角的偏移
        val xoff = popupX - anchorLoc[0]

        val itemHeight = (24 * density).toInt()
        val arrowWidth = (16 * density).toInt()
        val arrowHeight = (4 * density).toInt()
        val visibleFrame = Rect().also { anchorView.getWindowVisibleDisplayFrame(it) }
        // Height is capped at 360dp and at two thirds of the visible window, but never below one
        // row.
        val maxPopupHeightPx = minOf((360 * density).toInt(), (visibleFrame.height() * 2 / 3).coerceAtLeast(itemHeight))
        // Rows have a fixed height, so content height is known without measuring.
        val listContentHeight = items.size * itemHeight + arrowHeight
        val listHeight = listContentHeight.coerceAtMost(maxPopupHeightPx)

        // 箭头水平位置：让箭头中心尽量对齐 anchorView 中心，再换算到弹窗局部坐标。
        val anchorCenterX = anchorLoc[0] + anchorWidth / 2
        // Example at density 3: anchor centre 350, popupX 200 and arrow width 48 give 350 − 200 −
        // 24 = 126px from the popup's left edge, clamped so the arrow stays inside the card.
        val arrowLeft = (anchorCenterX - popupX - arrowWidth / 2)
            .coerceIn(0, (popupWidth - arrowWidth).coerceAtLeast(0))

        // 整体容器：箭头 + 选项面板
        val outerLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }

        // 箭头：白色三角形 Drawable（底边在下、尖端朝上）
        val arrowView = View(this).also { av ->
            val lp = LinearLayout.LayoutParams(arrowWidth, padPx).apply {
                marginStart = arrowLeft
            }
            av.layoutParams = lp
            av.background = object : Drawable() {
                private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

                override fun draw(canvas: Canvas) {
                    val b = bounds
                    val path = Path().apply {
                        moveTo(b.left.toFloat(), b.bottom.toFloat())
                        lineTo(b.exactCenterX(), b.top.toFloat())
                        lineTo(b.right.toFloat(), b.bottom.toFloat())
                        close()
                    }
                    canvas.drawPath(path, paint)
                }

                override fun setAlpha(alpha: Int) {
                    paint.alpha = alpha
                }

                override fun setColorFilter(colorFilter: ColorFilter?) {
                    paint.colorFilter = colorFilter
                }

                // Translucent, because the areas beside the triangle are left undrawn.
                override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
            }
        }
        outerLayout.addView(arrowView)

        // 选项面板（白色圆角，上下留内边距）
        val listLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                cornerRadius = 12f * density
                setColor(Color.WHITE)
            }
            setPadding(0, (2 * density).toInt(), 0, (2 * density).toInt())
        }

        // 逐项渲染
        items.forEach { item ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                setPadding(padPx, 0, padPx, 0)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, itemHeight
                )
                isClickable = true
                isFocusable = true

                val value = TypedValue()
                // Resolves the theme's selectable-item background so rows show touch feedback.
                theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)
                background = getDrawable(value.resourceId)
            }

            row.addView(TextView(this).apply {
                text = item.label
                textSize = 14f
                setTextColor(0xFF333333.toInt())
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                gravity = Gravity.CENTER
                maxLines = 1
            })

            row.setOnClickListener {
                // The stored name for −1 is the fixed label rather than the one in the row, which
                // also carries a count.
                if (item.id == -1) {
                    currentGroupId = -1
                    currentGroupName = "全部设备"
                } else {
                    currentGroupId = item.id
                    currentGroupName = item.name
                }
                tvGroupMode.text = currentGroupName
                // The new id and name are assigned first, so saveSettings and applyAllFilters both
                // run after the fields hold the selection.
                saveSettings()
                applyAllFilters()
                _groupPopup?.dismiss()
            }
            listLayout.addView(row)
        }

        val scrollView = ScrollView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                listHeight
            )
            // The scrollbar is enabled only when rows are cut off by the height cap.
            isVerticalScrollBarEnabled = listContentHeight > listHeight
            isScrollbarFadingEnabled = false
        }
        scrollView.addView(
            listLayout,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )

        outerLayout.addView(scrollView)

        // Focusable, so the popup takes touches and closes on an outside tap. The transparent
        // background keeps the card's own rounded shape and the arrow visible.
        _groupPopup = PopupWindow(outerLayout, popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            elevation = 20f
        }

        // The vertical offset of arrowHeight opens a small gap between the anchor and the arrow
        // tip.
        _groupPopup!!.showAsDropDown(anchorView, xoff, arrowHeight)
    }

    /** 计算群组弹窗宽度 */
    private fun calculateGroupPopupWidth(labels: List<String>, density: Float): Int {
        // Text is measured at 14sp to match the 14sp row labels, so the width follows the user's
        // font scale.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 14f * resources.displayMetrics.scaledDensity
        }
        val maxTextWidth = labels.maxOfOrNull { paint.measureText(it).toInt() } ?: 0
        val minWidth = (112 * density).toInt()
        val maxWidth = resources.displayMetrics.widthPixels - (16 * density).toInt()
        val horizontalPadding = (24 * density).toInt()
        val desired = maxTextWidth + horizontalPadding
        // Text width plus 24dp, kept between 112dp and the screen width minus 16dp. If the screen
        // is narrower than that minimum, the result is 112dp. Example at density 2: a 150px label
        // gives 198px, which is raised to 224px.
        return desired.coerceIn(minWidth, maxWidth.coerceAtLeast(minWidth))
    }

    /** 群组管理菜单浮出窗口（新建群组、群组管理） */
    private fun showGroupMenuPopup(anchorView: View) {
        // No parent is given, so the root's layout params from the XML are not applied; the window
        // sizes are set below instead.
        val popupView = LayoutInflater.from(this).inflate(R.layout.popup_group_menu, null)
        val popupWindow = PopupWindow(
            popupView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        )
        popupWindow.setBackgroundDrawable(null)
        popupWindow.elevation = 10f

        popupView.findViewById<android.widget.LinearLayout>(R.id.layout_new_group)
            .setOnClickListener {
                showAddGroupDialog()
                popupWindow.dismiss()
            }
        popupView.findViewById<android.widget.LinearLayout>(R.id.layout_manage_group)
            .setOnClickListener {
                startActivity(Intent(this, GroupManageActivity::class.java))
                popupWindow.dismiss()
            }

        // Measuring ahead of showing gives the popup's width, which is needed to compute the
        // offset.
        popupView.measure(
            View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED
        )
        // The offset lines up the popup's right edge with the anchor's right edge.
        val xOff = anchorView.width - popupView.measuredWidth
        popupWindow.showAsDropDown(anchorView, xOff, 0)
    }

    /*
     * Shows the device list screen's settings and its per-device detail sheet, and sends device
     * operations from it. The preview, group, status-filter and sort-mode fields are the shared view
     * state: restoreSettings loads them from DevicePreferenceStore, saveSettings writes them back
     * under the same keys, and updateUIState copies them into the header labels. The detail dialog
     * reads the permission, the authorization flag and the resolved status of one DeviceInfo to decide
     * which buttons act, which show a toast, and which are faded. Restart and factory reset go through
     * a confirmation dialog, then executeSingleDeviceOperation, then the shared executeDeviceOperation
     * path.
     */

    /**
     * 更新UI状态显示
     */
    private fun updateUIState() {

        // 更新预览模式显示
        updatePreviewModeUI()



        // 更新分组模式显示
        tvGroupMode.text = currentGroupName



        // 更新排序模式显示
        tvSortMode.text = getSortModeLabel(currentSortMode)



        // 更新状态模式显示
        val statusLabel = when (currentStatusFilter) {

            "ALL" -> "全部"

            "NORMAL" -> "正常"

            "NEW" -> "新增"

            "FAULT" -> "故障"

            "MAINTAIN" -> "维护"

            "DISABLED" -> "禁用"

            "EXPIRE" -> "到期"

            else -> "全部"

        }

        // An unrecognised filter only changes the label shown; currentStatusFilter keeps its
        // value, so saveSettings still stores it.
        tvStatusMode.text = statusLabel

    }

    /**
     * 保存用户设置到 SharedPreferences
     */
    private fun saveSettings() {

        // The key names written here are the ones restoreSettings reads; renaming one side alone
        // silently resets that setting to its default.
        val editor = DevicePreferenceStore.preferences(this).edit()

        editor.putInt("preview_index", currentPreviewIndex)

        editor.putInt("group_id", currentGroupId)

        editor.putString("group_name", currentGroupName)

        editor.putString("status_filter", currentStatusFilter)

        editor.putString("sort_mode", currentSortMode)

        // apply writes asynchronously, and column_count is never written here, so restoreSettings
        // only reads it when another part of the program stored it.
        editor.apply()

    }

    /**
     * 从 SharedPreferences 恢复用户设置
     */
    private fun restoreSettings() {

        val prefs = DevicePreferenceStore.preferences(this)

        // 未保存预览索引时，默认值由 column_count 推算
        val columnCount = prefs.getInt("column_count", 2)

        // The default is derived only when preview_index is missing. For example, column_count 2
        // (or none stored) gives 3, column_count 4 gives 5, and column_count 0 or negative gives
        // 3.
        currentPreviewIndex = prefs.getInt("preview_index", if (columnCount >= 1) columnCount + 1 else 3)

        currentGroupId = prefs.getInt("group_id", -1)

        // getString can return null for a stored null, so the elvis repeats the default to keep
        // the field non-null.
        currentGroupName = prefs.getString("group_name", "全部设备") ?: "全部设备"

        currentStatusFilter = prefs.getString("status_filter", "ALL") ?: "ALL"

        currentSortMode = prefs.getString("sort_mode", "CUSTOM") ?: "CUSTOM"

    }

    private fun isAuthorizedDevice(deviceInfo: DeviceInfo): Boolean {

        return deviceInfo.isAuthorizedDevice

    }

    /**
     * Only permission value 1 counts as view-only; every other value, including 0, is treated as
     * full control.
     */
    private fun isViewOnlyDevice(deviceInfo: DeviceInfo): Boolean {

        return deviceInfo.permission == 1

    }

    /**
     * Batch selection is refused exactly for view-only devices and depends on nothing else, such
     * as authorization.
     */
    private fun canSelectInBatch(deviceInfo: DeviceInfo): Boolean {

        return !isViewOnlyDevice(deviceInfo)

    }

    private fun getPermissionLabel(deviceInfo: DeviceInfo): String {

        return if (deviceInfo.permission == 1) "仅观看" else "观看及操控"

    }

    private fun showViewOnlyDeviceToast() {

        CustomToast.showShort(this, "当前设备为仅观看权限，仅支持查看")

    }

    /**
     * Builds a full-width bottom sheet for one device and wires every action button. Each button
     * checks its own conditions when clicked, and the fading near the end only changes how the
     * buttons look.
     */
    private fun showDeviceDetailDialog(deviceInfo: DeviceInfo) {

        val dialogView = LayoutInflater.from(this)

            .inflate(R.layout.dialog_device_detail, null)



        // 创建BottomSheetDialog风格的Dialog

        val dialog = Dialog(this, R.style.BottomDialogStyle)

        dialog.setContentView(dialogView)

        // The sheet closes on back press and on a tap outside it.
        dialog.setCancelable(true)

        dialog.setCanceledOnTouchOutside(true)



        // 设置Dialog出现在底部，横向满屏

        dialog.window?.apply {

            setGravity(Gravity.BOTTOM)

            val screenWidth = resources.displayMetrics.widthPixels

            // The width is set both here and through params.width below, so the sheet spans the
            // screen even if the style adds margins.
            setLayout(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT)



            // 去除margin

            val params = attributes

            params.horizontalMargin = 0f

            params.verticalMargin = 0f

            params.dimAmount = 0.5f

            params.width = screenWidth

            // Writing the attributes back is what makes the window apply the margin, dim and width
            // changes made on params.
            attributes = params



            // 去除视图的padding以实现真正的横向满屏

            decorView.setPadding(0, 0, 0, 0)

            // ADJUST_RESIZE lets the window shrink when the keyboard opens, rather than being
            // covered by it.
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        }



        // 获取视图元素

        val tvDeviceName = dialogView.findViewById<TextView>(R.id.tv_device_name)

        val tvDeviceStatus = dialogView.findViewById<TextView>(R.id.tv_device_level)

        val tvDeviceId = dialogView.findViewById<TextView>(R.id.tv_device_id)

        val tvRemainingTime = dialogView.findViewById<TextView>(R.id.tv_remaining_time)

        val imgDeviceAvatar = dialogView.findViewById<ImageView>(R.id.img_device_avatar)

        val viewOnly = isViewOnlyDevice(deviceInfo)

        val permissionLabel = getPermissionLabel(deviceInfo)

        // The avatar is bound at once from the data already held, then bound again after
        // enrichDevices fills in more data for this device.
        DeviceAvatarHelper.bindDeviceAvatar(imgDeviceAvatar, deviceInfo)

        DeviceAvatarHelper.enrichDevices(listOf(deviceInfo)) {

            runOnUiThread {

                // The callback can arrive after the activity is closing, so it binds only while
                // the activity is alive, and runOnUiThread keeps the view update on the main
                // thread.
                if (!isFinishing && !isDestroyed) {

                    DeviceAvatarHelper.bindDeviceAvatar(imgDeviceAvatar, deviceInfo)

                }

            }

        }



        // 设置设备信息

        tvDeviceName.text = deviceInfo.nick_name

        // The shown ID falls back to phone_id when device_designation is null; the copy button
        // uses the same rule so both always match.
        tvDeviceId.text = deviceInfo.device_designation ?: deviceInfo.phone_id.toString()



        // 对于被授权设备，显示不同的文案

        if (isAuthorizedDevice(deviceInfo)) {

            // Both branches start with vip_level, or an unknown-configuration label when it is
            // blank. The authorized branch only adds an extra segment, for example "X | 被授权设备 |
            // 仅观看".
            tvDeviceStatus.text = buildString {

                append(if (deviceInfo.vip_level.isBlank()) "设备配置未知" else deviceInfo.vip_level)

                append(" | 被授权设备")

                append(" | $permissionLabel")

            }

            tvDeviceStatus.setTextColor(resources.getColor(R.color.colorTextSecondary))

        } else {

            tvDeviceStatus.text = buildString {

                append(if (deviceInfo.vip_level.isBlank()) "设备配置未知" else deviceInfo.vip_level)

                append(" | $permissionLabel")

            }

            tvDeviceStatus.setTextColor(resources.getColor(R.color.colorTextSecondary))

        }



        // 计算并显示剩余时间

        tvRemainingTime.text = TimeDisplayUtils.formatRemainingTime(deviceInfo.over_time).text



        // 关闭按钮点击事件

        dialogView.findViewById<View>(R.id.btn_close).setOnClickListener {

            dialog.dismiss()

        }



        // 提醒续费按钮点击事件

        dialogView.findViewById<View>(R.id.btn_renew_warning).setOnClickListener {

            // Every operating button starts with this same view-only check, so a faded button
            // still answers a tap with a toast instead of doing nothing.
            if (viewOnly) {

                showViewOnlyDeviceToast()

                return@setOnClickListener

            }

            // 直接跳转到续费页面，不进行额外检查

            val selectedDevices = arrayListOf(deviceInfo)

            val intent = Intent(this, RenewPackageActivity::class.java).apply {

                // The cast picks the Serializable overload of putExtra, and the one-element id
                // array and the vipId describe the same single device.
                putExtra("selectedDevices", selectedDevices as Serializable)

                putExtra("selectedDeviceIds", intArrayOf(deviceInfo.phone_id))

                putExtra("vipId", deviceInfo.vip_id)

                // SINGLE_TOP reuses a renewal screen already on top of the stack rather than
                // stacking a second one.
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

            }

            // The sheet stays open here, unlike the other navigation buttons, so it is still
            // showing when the user returns.
            startActivity(intent)

            // 不关闭弹窗

        }



        // 授权管理按钮点击事件

        dialogView.findViewById<View>(R.id.btn_auth_manage).setOnClickListener {

            if (viewOnly) {

                showViewOnlyDeviceToast()

                return@setOnClickListener

            }

            val intent = Intent(this, DeviceAuthActivity::class.java)

            val selectedDevices = arrayListOf(deviceInfo)

            intent.putParcelableArrayListExtra("selected_devices", selectedDevices)

            startActivity(intent)

            // The sheet is dismissed after startActivity, so the new screen opens over it and it
            // is gone on return.
            dialog.dismiss()

        }



        // 复制ID按钮点击事件

        dialogView.findViewById<View>(R.id.btn_copy_id).setOnClickListener {

            // Copying is allowed for every device, view-only included, since it changes nothing on
            // the device.
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

            val clip = ClipData.newPlainText(

                "设备编码",

                deviceInfo.device_designation ?: deviceInfo.phone_id.toString()

            )

            clipboard.setPrimaryClip(clip)

            CustomToast.showShort(this, "已复制设备编码")

        }



        // 改名按钮点击事件

        dialogView.findViewById<View>(R.id.btn_rename).setOnClickListener {

            if (viewOnly) {

                showViewOnlyDeviceToast()

                return@setOnClickListener

            }

            // The sheet closes before the rename dialog opens, so only one dialog shows at a time.
            dialog.dismiss()

            showRenameDeviceDialog(deviceInfo)

        }



        // 推送按钮点击事件

        dialogView.findViewById<View>(R.id.btn_upload).setOnClickListener {

            if (viewOnly) {

                showViewOnlyDeviceToast()

                return@setOnClickListener

            }

            // The view-only check runs first, so a view-only device that is also disabled gets the
            // view-only toast, not the disabled one.
            val deviceStatus = DeviceStatusHelper.resolveStatusValue(deviceInfo)

            // 检查设备状态：只有状态值为4（禁用）时才禁止推送文件

            if (deviceStatus == 4) { // 4表示禁用状态

                CustomToast.showShort(this, "设备已禁用，无法推送文件")

                return@setOnClickListener

            }



            // 跳转到云盘页面

            val userId = getUserId().toString()

            // Both IDs go to the cloud disk screen as strings.
            val deviceId = deviceInfo.phone_id.toString()

            CloudDiskActivity.startActivityFromScrcpy(

                this,

                userId,

                deviceId

            )

            dialog.dismiss()

        }



        // 重启按钮点击事件

        dialogView.findViewById<View>(R.id.btn_restart).setOnClickListener {

            if (viewOnly) {

                showViewOnlyDeviceToast()

                return@setOnClickListener

            }

            val deviceStatus = DeviceStatusHelper.resolveStatusValue(deviceInfo)

            // 检查设备状态：只有状态值为4（禁用）时才禁止重启

            if (deviceStatus == 4) { // 4表示禁用状态

                CustomToast.showShort(this, "设备已禁用，无法重启")

                return@setOnClickListener

            }

            dialog.dismiss()

            showRestartDeviceConfirmDialog(deviceInfo)

        }



        // 换机按钮点击事件

        dialogView.findViewById<View>(R.id.btn_change_device).setOnClickListener {

            // Authorization is checked before view-only, so an authorized device with view-only
            // permission gets the authorization toast.
            if (isAuthorizedDevice(deviceInfo)) {

                // 被授权的设备不能换机

                CustomToast.showShort(this, "被授权的设备无法换机")

                return@setOnClickListener

            }

            if (viewOnly) {

                showViewOnlyDeviceToast()

                return@setOnClickListener

            }

            // 跳转到换机页面，支持单设备换机

            dialog.dismiss()

            val intent = Intent(this, DeviceReplaceActivity::class.java)

            // 传递选中的单设备

            val selectedDevices = arrayListOf(deviceInfo)

            intent.putParcelableArrayListExtra("selected_devices", selectedDevices)

            startActivity(intent)

        }



        // 恢复出厂按钮点击事件

        dialogView.findViewById<View>(R.id.btn_restore).setOnClickListener {

            if (viewOnly) {

                showViewOnlyDeviceToast()

                return@setOnClickListener

            }

            val deviceStatus = DeviceStatusHelper.resolveStatusValue(deviceInfo)

            // 检查设备状态：只有状态值为4（禁用）时才禁止恢复出厂

            if (deviceStatus == 4) { // 4表示禁用状态

                CustomToast.showShort(this, "设备已禁用，无法恢复出厂")

                return@setOnClickListener

            }

            dialog.dismiss()

            showRestoreFactoryConfirmDialog(deviceInfo)

        }



        // 进入设备按钮

        dialogView.findViewById<View>(R.id.btn_enter_device).setOnClickListener {

            // Entering the device is never blocked here, whatever the permission or status.
            dialog.dismiss()

            connectToDevice(deviceInfo)

        }

        // Alpha 0.35 is only visual; the listeners above remain attached and give the toasts.
        if (viewOnly) {

            listOf(

                R.id.btn_renew_warning,

                R.id.btn_auth_manage,

                R.id.btn_rename,

                R.id.btn_upload,

                R.id.btn_restart,

                R.id.btn_change_device,

                R.id.btn_restore

            ).forEach { viewId ->

                dialogView.findViewById<View>(viewId)?.alpha = 0.35f

            }

        }

        // 根据设备状态淡化按钮

        val deviceStatus = DeviceStatusHelper.resolveStatusValue(deviceInfo)

        // The same status value 4 that blocks push, restart and restore on click also fades those
        // three buttons, so the look matches the behaviour.
        if (deviceStatus == 4) { // 4表示禁用状态

            // 淡化推送、重启、恢复出厂按钮

            dialogView.findViewById<View>(R.id.btn_upload)?.apply {

                alpha = 0.35f

            }

            dialogView.findViewById<View>(R.id.btn_restart)?.apply {

                alpha = 0.35f

            }

            dialogView.findViewById<View>(R.id.btn_restore)?.apply {

                alpha = 0.35f

            }

        }



        dialog.show()

    }

    /**
     * Opens a centered rename dialog with the keyboard up. A valid name is not saved at once; it
     * goes through a confirmation dialog and then updateDeviceNames.
     */
    private fun showRenameDeviceDialog(deviceInfo: DeviceInfo) {

        val dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar)

        dialog.setContentView(R.layout.dialog_rename_device)



        // 设置对话框样式，确保居中和输入法适配

        val window = dialog.window

        window?.apply {

            // 确保背景透明，这样圆角背景才会显示

            setBackgroundDrawableResource(android.R.color.transparent)

            // 设置背景变暗

            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

            setDimAmount(0.5f)

            // 设置对话框位置为居中

            setGravity(Gravity.CENTER)

            // 设置对话框宽度为屏幕宽度的80%，高度为wrap_content

            val params = attributes

            // The width is 80% of the screen, for example 1080 px wide gives (1080 * 0.8).toInt()
            // = 864 px.
            params.width = (resources.displayMetrics.widthPixels * 0.8).toInt()

            params.height = ViewGroup.LayoutParams.WRAP_CONTENT

            attributes = params

        }



        val etDeviceName = dialog.findViewById<EditText>(R.id.et_device_name)

        val btnCancel = dialog.findViewById<TextView>(R.id.btn_cancel)

        val btnConfirm = dialog.findViewById<TextView>(R.id.btn_confirm)



        // 设置当前设备名称

        etDeviceName.setText(deviceInfo.nick_name)

        // Placing the cursor after the current name lets the user append or delete from the end
        // directly.
        etDeviceName.setSelection(etDeviceName.text.length)



        // 取消按钮 - 直接关闭对话框

        btnCancel.setOnClickListener {

            dialog.dismiss()

        }



        // 确认按钮

        btnConfirm.setOnClickListener {

            // Trimming first means a name of only spaces counts as empty, and leading or trailing
            // spaces do not count toward the limit.
            val newName = etDeviceName.text.toString().trim()



            // 字数校验

            if (newName.isEmpty()) {

                CustomToast.showShort(this, "设备名称不能为空")

                return@setOnClickListener

            }



            // length counts UTF-16 chars, so ten Chinese characters pass and eleven are rejected.
            if (newName.length > 10) {

                CustomToast.showShort(this, "设备名称不能超过10个字")

                return@setOnClickListener

            }



            // 先关闭对话框，再显示确认对话框

            dialog.dismiss()

            // newName is captured when confirm is tapped, so later edits to the field cannot
            // change what is sent.
            showOperationConfirmDialog("名称修改", false) {

                val updateItem = listOf(

                    UpdateDeviceNickNameItem(

                        rent_id = deviceInfo.id,

                        nick_name = newName

                    )

                )



                // A one-element list is sent, keyed by deviceInfo.id rather than phone_id.
                updateDeviceNames(

                    items = updateItem,

                    successMessage = "名称修改成功"

                )

            }

        }



        dialog.show()



        // 自动弹出键盘

        etDeviceName.requestFocus()

        // The keyboard mode is set after show, together with requestFocus, so the keyboard opens
        // with the dialog.
        window?.setSoftInputMode(

            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE

        )

    }

    private fun showRestartDeviceConfirmDialog(deviceInfo: DeviceInfo) {

        // The operation runs only from the confirmation callback, so cancelling that dialog sends
        // nothing.
        showOperationConfirmDialog("重启", false) {

            executeSingleDeviceOperation(

                deviceInfo = deviceInfo,

                apiOperation = "reboot",

                operationName = "重启"

            )

        }

    }

    private fun showRestoreFactoryConfirmDialog(deviceInfo: DeviceInfo) {

        // Factory reset uses the same confirm-then-execute path as restart, differing only in the
        // operation strings.
        showOperationConfirmDialog("恢复出厂", false) {

            executeSingleDeviceOperation(

                deviceInfo = deviceInfo,

                apiOperation = "factory_reset",

                operationName = "恢复出厂"

            )

        }

    }

    private fun executeSingleDeviceOperation(

        deviceInfo: DeviceInfo,

        apiOperation: String,

        operationName: String,

        content: List<String> = emptyList(),

        onSuccess: (() -> Unit)? = null

    ) {

        // A single device is sent as a one-element phoneIds list with isBatch false, and onSuccess
        // is passed on unchanged.
        executeDeviceOperation(

            phoneIds = listOf(deviceInfo.phone_id),

            operation = apiOperation,

            operationName = operationName,

            content = content,

            isBatch = false,

            onSuccess = onSuccess

        )

    }

    private fun executeBatchDeviceOperation(

        deviceIds: List<Int>,

        apiOperation: String,

        operationName: String,

        content: List<String> = emptyList(),

        onSuccess: (() -> Unit)? = null

    ) {

        // The batch path wraps onSuccess so that every initialized adapter clears its selection
        // first, then the caller's callback, if any, runs.
        executeDeviceOperation(

            phoneIds = deviceIds,

            operation = apiOperation,

            operationName = operationName,

            content = content,

            isBatch = true,

            onSuccess = {

                if (::listAdapter.isInitialized) {

                    listAdapter.clearSelection()

                }

                if (::gridAdapter.isInitialized) {

                    gridAdapter.clearSelection()

                }

                onSuccess?.invoke()

            }

        )

    }

    /*
     * Lets the user confirm and send reboot, factory-reset and other operations to selected devices,
     * rename devices, and connect to a device after checking its status and expiry. Successful reboot
     * or reset requests record a 30-second pending entry per device, and `applyPendingDeviceOperation`
     * overlays it on both `allDeviceList` and `groupDevicesById` so the device shows offline with a
     * hint. Both adapters track selection, and `currentPreviewIndex` decides which one supplies the
     * selected count. Network calls are asynchronous: loading is shown before the request and hidden
     * in every callback path.
     */

    /**
     * 执行设备操作的通用方法
     * @param phoneIds 设备ID列表
     * @param operation 操作类型
     * @param operationName 操作名称（用于日志和提示）
     * @param isBatch 是否为批量操作
     * @param onSuccess 成功后的回调
     */
    private fun executeDeviceOperation(
        phoneIds: List<Int>,
        operation: String,
        operationName: String,
        content: List<String> = emptyList(),
        isBatch: Boolean,
        onSuccess: (() -> Unit)? = null
    ) {
        // Returns before any loading indicator or request, so an empty selection causes no network
        // traffic.
        if (phoneIds.isEmpty()) {
            CustomToast.showShort(this, "请至少选择一台设备")
            return
        }

        // Only reboot and factory_reset are blocked, and only when some selected device resolves
        // to status value 4; other operations go through regardless.
        if ((operation == "reboot" || operation == "factory_reset") &&
            allDeviceList.any { device ->
                device.phone_id in phoneIds && DeviceStatusHelper.resolveStatusValue(device) == 4
            }
        ) {
            CustomToast.showShort(
                this,
                if (operation == "reboot") "设备已禁用，无法重启" else "设备已禁用，无法恢复出厂"
            )
            return
        }

        showLoading()

        val request = BatchOperationRequest(
            phone_id = phoneIds,
            operation = operation,
            content = content
        )

        Log.d(
            "DeviceListActivity", 
            "执行${if (isBatch) "批量" else "单台"}${operationName}操作, operation=$operation, phoneIds=$phoneIds, content=$content"
        )
        
        // The request is queued asynchronously; the callbacks below run after this method has
        // returned.
        RetrofitManager.apiService.batchDeviceOperation(request).enqueue(object : Callback<BaseResponse<Any>> {
            override fun onResponse(
                call: Call<BaseResponse<Any>>,
                response: Response<BaseResponse<Any>>
            ) {
                hideLoading()
                if (response.isSuccessful) {
                    val body = response.body()
                    // A null body fails this check and falls to the else branch, which then shows
                    // the generic failure text.
                    if (body?.code == 200) {
                        // Marks devices before the toast and onSuccess, so any refresh done in
                        // onSuccess already sees the pending overlay.
                        markDevicesAsProcessing(phoneIds, operation)
                        CustomToast.showShort(
                            this@DeviceListActivity,
                            body.msg.ifBlank { "${operationName}成功" }
                        )
                        onSuccess?.invoke()
                    } else {
                        CustomToast.showShort(
                            this@DeviceListActivity,
                            body?.msg ?: "${operationName}失败"
                        )
                    }
                } else {
                    CustomToast.showShort(
                        this@DeviceListActivity,
                        "网络请求失败: ${response.code()}"
                    )
                }
            }

            // Covers transport errors only; HTTP error codes arrive in onResponse instead.
            override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                hideLoading()
                Log.e("DeviceListActivity", "${operationName}失败", t)
                CustomToast.showShort(
                    this@DeviceListActivity,
                    "网络连接失败"
                )
            }
        })
    }

    /**
     * Operations other than reboot and factory_reset return from the when expression, leaving
     * state untouched.
     */
    private fun markDevicesAsProcessing(phoneIds: List<Int>, operation: String) {
        val hint = when (operation) {
            "reboot" -> "重启"
            "factory_reset" -> "恢复出厂"
            else -> return
        }
        // Example: a reboot confirmed at time 1,000 ms gets expiresAt 31,000 ms; any lookup at or
        // after that drops the entry.
        val expiresAt = System.currentTimeMillis() + 30_000L
        phoneIds.forEach { phoneId ->
            pendingDeviceOperations[phoneId] = PendingDeviceOperation(hint, expiresAt)
        }
        allDeviceList = allDeviceList.map { applyPendingDeviceOperation(it) }.toMutableList()
        // Iterates a snapshot of the entries, so values are replaced without writing to the map
        // while walking its live entry set.
        groupDevicesById.entries.toList().forEach { (groupId, devices) ->
            groupDevicesById[groupId] = devices.map { applyPendingDeviceOperation(it) }
        }
        applyAllFilters()
    }

    /**
     * Returns the device unchanged when no pending entry exists. It also returns it unchanged, and
     * removes the entry, once the entry expires.
     */
    fun applyPendingDeviceOperation(device: DeviceInfo): DeviceInfo {
        val pending = pendingDeviceOperations[device.phone_id] ?: return device
        if (System.currentTimeMillis() >= pending.expiresAt) {
            pendingDeviceOperations.remove(device.phone_id)
            return device
        }
        // Once the server data already shows the device offline with this hint, the overlay is
        // redundant, so the entry is cleared.
        if (!device.online_status && device.offline_hint.contains(pending.hint)) {
            pendingDeviceOperations.remove(device.phone_id)
            return device
        }
        // Returns a copy rather than changing the passed object; callers must store the result.
        return device.copy(online_status = false, offline_hint = pending.hint)
    }

    /**
     * 显示操作确认对话框
     * @param operationName 操作名称
     * @param isBatch 是否为批量操作
     * @param onConfirm 确认后的回调
     */
    private fun showOperationConfirmDialog(
        operationName: String, 
        isBatch: Boolean, 
        onConfirm: () -> Unit
    ) {
        // Factory reset needs two confirmations in a row; the count is computed once, before the
        // first dialog opens.
        if (operationName == "恢复出厂") {
            val selectedCount = if (isBatch) {
                when (currentPreviewIndex) {
                    0 -> listAdapter.getSelectedDevices().size
                    else -> gridAdapter.getSelectedDevices().size
                }
            } else {
                1
            }

            showBatchConfirmDialog(
                if (isBatch) "批量恢复出厂" else "恢复出厂确认",
                if (isBatch) {
                    "确定要将选中的 $selectedCount 台设备恢复出厂设置吗？\n\n警告：此操作将清除设备上的所有数据，包括已安装的应用、用户数据等，且无法恢复！"
                } else {
                    "确定要将该设备恢复出厂设置吗？\n\n警告：此操作将清除设备上的所有数据，包括已安装的应用、用户数据等，且无法恢复！"
                }
            ) {
                // Opened from the first dialog's confirm button, so onConfirm runs only after both
                // confirmations.
                showBatchConfirmDialog(
                    "最终确认",
                    if (isBatch) {
                        "您即将清除 $selectedCount 台设备的所有数据，此操作不可逆！\n\n请再次确认是否继续？"
                    } else {
                        "您即将清除该设备的所有数据，此操作不可逆！\n\n请再次确认是否继续？"
                    },
                    onConfirm
                )
            }
            return
        }

        showBatchConfirmDialog(
            if (isBatch) "批量操作确认" else "操作确认",
            if (isBatch) "确定批量执行${operationName}操作吗？" else "确定要执行${operationName}操作吗？",
            onConfirm
        )
    }

    /**
     * 显示批量操作确认对话框
     */
    private fun showBatchConfirmDialog(title: String, message: String, onConfirm: () -> Unit) {
        // Inflated without a parent because the dialog supplies its own window; the transparent
        // background lets the layout draw its own frame.
        val dialogView = layoutInflater.inflate(R.layout.dialog_batch_confirm, null)
        val dialog = androidx.appcompat.app.AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        // 设置标题和消息
        dialogView.findViewById<android.widget.TextView>(R.id.tv_dialog_title).text = title
        dialogView.findViewById<android.widget.TextView>(R.id.tv_dialog_message).text = message

        // 设置取消按钮
        dialogView.findViewById<View>(R.id.btn_dialog_cancel).setOnClickListener {
            dialog.dismiss()
        }

        // 设置确认按钮
        dialogView.findViewById<View>(R.id.btn_dialog_confirm).setOnClickListener {
            // Dismisses before running onConfirm, so a callback that opens another dialog, like
            // the second factory-reset confirmation, is not covered by this one.
            dialog.dismiss()
            onConfirm()
        }

        // 设置对话框背景透明
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
    }

    /**
     * 通用的更新设备名称方法
     */
    private fun updateDeviceNames(
        items: List<UpdateDeviceNickNameItem>,
        showLoading: Boolean = true,
        refresh: Boolean = true,
        successMessage: String = "修改设备名称成功",
        onSuccess: (() -> Unit)? = null
    ) {
        // With showLoading false, empty input returns silently, so background callers get no
        // toast.
        if (items.isEmpty()) {
            if (showLoading) {
                CustomToast.showShort(this, "未找到可修改的设备")
            }
            return
        }

        if (showLoading) {
            this.showLoading()
        }
        val request = UpdateDeviceNickNameRequest(items = items)
        // The callback receives the same flags and items, so it can hide loading, refresh and
        // report using the caller's choices.
        RetrofitManager.apiService.updateDeviceNames(request)
            .enqueue(
                UpdateDeviceNamesCallback(
                    showLoading,
                    this,
                    items,
                    refresh,
                    onSuccess,
                    successMessage
                )
            )
    }

    /**
     * Checks run in order: availability, view-only notice, expiry, then the ADB connection; any
     * exception in this chain shows one generic toast.
     */
    private fun connectToDevice(deviceInfo: DeviceInfo) {
        try {
            Log.d("DeviceListActivity", "连接到设备: ${deviceInfo.nick_name} (${deviceInfo.phone_identify})")
            
            // 检查设备状态
            if (!DeviceStatusHelper.isDeviceAvailable(deviceInfo)) {
                // 显示状态不可用的提示
                val statusMessage = DeviceStatusHelper.buildUnavailableMessage(deviceInfo)
                CustomToast.showShort(this, statusMessage)
                return
            }

            // View-only access only triggers a notice; it does not stop the connection.
            if (isViewOnlyDevice(deviceInfo)) {
                CustomToast.showShort(this, "当前设备为仅观看权限，仅支持查看画面")
            }
            
            // 检查设备过期时间
            if (isDeviceExpired(deviceInfo)) {
                // 过期时间已到，显示提示信息
                CustomToast.showLong(this, "设备「${deviceInfo.nick_name}」已过期，无法连接。请续费后再试。")
                return
            }
            
            // 设备可用且未过期，进行ADB连接
            connectWithAdb(deviceInfo)
            
        } catch (e: Exception) {
            Log.e("DeviceListActivity", "连接设备失败", e)
            CustomToast.showShort(this, "连接设备失败: 与服务器连接异常")
        }
    }

    private fun isDeviceExpired(deviceInfo: DeviceInfo): Boolean {
        // Returns true, meaning expired, in three cases: over_time parses to a time before now,
        // parse returns null, or parsing throws. Example: "2020-01-01 00:00:00" parses to a past
        // date, so before() gives true and the result is true.
        return try {
            val dateFormat = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
            val overTimeDate = dateFormat.parse(deviceInfo.over_time)
            val currentDate = java.util.Date()
            
            // 过期时间无法解析或早于当前时间时视为已过期
            overTimeDate?.before(currentDate) != false
        } catch (e: Exception) {
            // A malformed over_time therefore blocks the connection rather than allowing it.
            Log.e("DeviceListActivity", "解析设备过期时间失败", e)
            // 解析失败时假设设备已过期
            true
        }
    }

    /*
     * Lists devices in list or grid previews, loads screenshots of online devices over HTTP, starts
     * streaming with codec settings built into a WebSocket URL, and offers a dialog of batch actions
     * on the selected devices. A screenshot request goes from fetchDeviceScreenshot, which checks the
     * device, to getDeviceFrame, which queues the callback in pendingScreenshotCallbacks and starts at
     * most one call per device key in activeScreenshotCalls. dispatchScreenshotCallbacks empties both
     * maps for that key when the current call ends. cancelAllScreenshotRequests clears both maps
     * before cancelling, so the late callbacks of cancelled calls are ignored.
     */

    /**
     * The calls are copied before the maps are cleared. Each cancelled call's onFailure then finds
     * no matching entry and is dropped, so pending callbacks are discarded rather than called with
     * null. The gridAdapter check guards a lateinit that may not be set yet.
     */
    private fun cancelAllScreenshotRequests() {
        val callsSnapshot = ArrayList(activeScreenshotCalls.values)
        activeScreenshotCalls.clear()
        pendingScreenshotCallbacks.clear()
        if (::gridAdapter.isInitialized) {
            gridAdapter.clearPendingScreenshotRequests()
        }

        if (callsSnapshot.isNotEmpty()) {
            Log.d(TAG, "立即取消 ${callsSnapshot.size} 个正在进行的截图请求")
            callsSnapshot.forEach { call ->
                if (!call.isCanceled) {
                    call.cancel()
                }
            }
        }
    }
    /**
     * 获取设备截图
     * 调用接口: http://<consul_id>/api/adb/getFrame?device={phone_identify}
     */
    private fun fetchDeviceScreenshot(
        deviceInfo: DeviceInfo,
        callback: (String?) -> Unit
    ) {
        // Every early exit calls the callback with null once, so a caller is not left waiting.
        if (isActivityPaused) {
            callback(null)
            return
        }
        try {

            // 在线设备才获取截图
            if (!deviceInfo.online_status) {
                Log.d(TAG, "设备离线，不获取截图: ${deviceInfo.nick_name}")
                callback(null)
                return
            }

            // Both values become parts of the request URL; if either is null or empty, the request
            // stops here.
            val consulId = deviceInfo.consul_id
            val phoneIdentify = deviceInfo.phone_identify

            // 检查必要参数
            if (consulId.isNullOrEmpty() || phoneIdentify.isNullOrEmpty()) {
                Log.e(TAG, "获取设备截图失败: 缺少必要参数")
                callback(null)
                return
            }

            // 调用单个获取设备截图接口
            getDeviceFrame(phoneIdentify, consulId) { imageData ->
                callback(imageData)
            }

        } catch (e: Exception) {
            // Turns any exception during the checks into a null result; getDeviceFrame has its own
            // catch for request setup.
            Log.e(TAG, "获取设备截图异常", e)
            callback(null)
        }
    }

    /**
     * 获取设备截图图片
     * 调用接口: http://<consul_id>/api/adb/getFrame?device={phone_identify}
     * @param deviceKey 设备标识（phone_identify）
     * @param consulId 设备所在节点地址
     */
    private fun getDeviceFrame(deviceKey: String, consulId: String, callback: (String?) -> Unit) {
        try {
            // 构建获取设备截图的 URL
            val url = "http://$consulId/api/adb/getFrame?device=$deviceKey"

            Log.d(TAG, "获取设备截图请求: $url")
            // The callback is registered before the in-flight check, so a later request for the
            // same key joins the running one. Example: two fetches for key A make one HTTP call,
            // and both callbacks get the same data URI.
            pendingScreenshotCallbacks.getOrPut(deviceKey) { mutableListOf() }.add(callback)
            if (activeScreenshotCalls.containsKey(deviceKey)) {
                Log.d(TAG, "复用进行中的截图请求: $deviceKey")
                return
            }
            // The call is stored before enqueue so that dispatch treats it as the current call for
            // this key.
            val call = RetrofitManager.getApiService().getDeviceFrame(url)
            activeScreenshotCalls[deviceKey] = call
            call.enqueue(object : Callback<BaseResponse<Map<String, Any>>> {
                override fun onResponse(
                    call: Call<BaseResponse<Map<String, Any>>>,
                    response: Response<BaseResponse<Map<String, Any>>>
                ) {
                    // While paused, the result is thrown away, but callbacks still get null and
                    // the key's entries are removed.
                    if (isActivityPaused) {
                        dispatchScreenshotCallbacks(deviceKey, null, call)
                        return
                    }
                    if (response.isSuccessful) {
                        val responseBody = response.body()
                        // Counts as success when the body is non-null and either code is 0 or msg
                        // contains the literal checked here.
                        if (responseBody != null && (responseBody.code == 0 || responseBody.msg?.contains("成功") == true)) {
                            // 获取图片数据（base64编码）
                            val imageBase64 = responseBody.data?.get("image") as? String
                            // A missing "image" entry, or one that is not a String, fails the safe
                            // cast and falls through to the null dispatch.
                            if (!imageBase64.isNullOrEmpty()) {
                                Log.d(TAG, "成功获取设备截图: $deviceKey")
                                // 返回base64数据
                                dispatchScreenshotCallbacks(
                                    deviceKey,
                                    "data:image/jpeg;base64,$imageBase64",
                                    call
                                )
                                // Returning here skips the null dispatch at the end of onResponse.
                                return
                            } else {
                                Log.e(TAG, "获取设备截图失败: 返回数据中没有image字段或为空")
                            }
                        } else {
                            Log.e(TAG, "获取设备截图失败: ${responseBody?.msg}")
                        }
                    } else {
                        try {
                            // Reading errorBody can throw, so it is caught and the final dispatch
                            // still runs.
                            val errorMsg = response.errorBody()?.string() ?: "未知错误"
                            Log.e(TAG, "获取设备截图请求失败: $errorMsg")
                        } catch (e: Exception) {
                            Log.e(TAG, "解析错误响应失败", e)
                        }
                    }
                    // Every branch that is not a success ends here with null.
                    dispatchScreenshotCallbacks(deviceKey, null, call)
                }

                override fun onFailure(call: Call<BaseResponse<Map<String, Any>>>, t: Throwable) {
                    // Cancelled calls also arrive in onFailure; only real failures are logged, and
                    // dispatch still runs its staleness check.
                    if (!call.isCanceled) {
                        Log.e(TAG, "获取设备截图网络请求失败: ${t.message}")
                    }
                    dispatchScreenshotCallbacks(deviceKey, null, call)
                }
            })
        } catch (e: Exception) {
            Log.e(TAG, "获取设备截图异常", e)
            // There is no sourceCall here, so the staleness check is skipped and every callback
            // pending for the key, including the one just added, gets null.
            dispatchScreenshotCallbacks(deviceKey, null)
        }
    }

    // 回调来自已被替换或取消的请求时忽略，否则将结果分发给该设备的所有等待回调
    private fun dispatchScreenshotCallbacks(
        deviceKey: String,
        image: String?,
        sourceCall: Call<*>? = null
    ) {
        // Identity comparison. Example: call X is cancelled and cleared, then call Y is stored for
        // the same key. X's late onFailure sees Y, returns, and leaves Y's callbacks untouched.
        if (sourceCall != null && activeScreenshotCalls[deviceKey] !== sourceCall) {
            Log.d(TAG, "忽略已失效的截图请求回调: $deviceKey")
            return
        }
        // Both entries are removed before callbacks run, so a callback that starts a new fetch for
        // this key creates a fresh call instead of joining the finished one.
        activeScreenshotCalls.remove(deviceKey)
        val callbacks = pendingScreenshotCallbacks.remove(deviceKey).orEmpty()
        callbacks.forEach { it(image) }
    }

    /**
     * 构建带编码参数的 WebSocket 地址并启动投屏页面
     */
    private fun connectWithAdb(deviceInfo: DeviceInfo) {
        val bitrateConfigs = resolveBitrateConfigs(deviceInfo.vip_id)
        val preferredConfig = resolvePreferredBitrateConfig(deviceInfo.vip_id)
        val androidMajorVersion = parseAndroidMajorVersion(deviceInfo.android_version)
        // Audio is on only when a major version parses and is at least 12. "11" or an unparsable
        // value gives false.
        val audioEnabled = androidMajorVersion != null && androidMajorVersion >= 12

        val configJson = org.json.JSONObject()
        configJson.put("audio", audioEnabled)
        if (audioEnabled) {
            configJson.put("audio_codec", "aac")
            configJson.put("audio_source", "output")
        }
        // The bitrate, fps and size fields are left out of the JSON when no preferred config is
        // found.
        if (preferredConfig != null) {
            configJson.put("video_bit_rate", preferredConfig.videoBitRate)
            configJson.put("audio_bit_rate", preferredConfig.audioBitRate)
            configJson.put("max_fps", preferredConfig.fps)
            configJson.put("max_size", preferredConfig.maxSize)
        }

        // The JSON is form-encoded into one query value. For example, {"audio":false} becomes
        // %7B%22audio%22%3Afalse%7D.
        val configParam = java.net.URLEncoder.encode(configJson.toString(), "UTF-8")
        val wsUrl = "ws://${deviceInfo.consul_id}/ws/${deviceInfo.phone_identify}?config=$configParam"

        Log.d(TAG, "设备WebSocket URL: $wsUrl")
        Log.d(TAG, "音频状态: ${if (audioEnabled) "启用" else "禁用"}")
        Log.d(TAG, "编码参数: $configJson")

        val userId = getUserId()
        val phoneId = deviceInfo.phone_id.toString()
        // The configs are copied into an ArrayList for the launch call.
        val bitrateConfigArrayList = ArrayList<com.valtanex.app.network.model.BitrateConfig>().apply {
            addAll(bitrateConfigs)
        }

        launchStreamingActivityWithTrafficHint(
            deviceInfo = deviceInfo,
            wsUrl = wsUrl,
            bitrateOptions = bitrateConfigArrayList,
            userId = userId.toString(),
            identifyId = phoneId
        )
    }

    /**
     * 显示批量更多底部弹出框
     */
    private fun showBatchMoreDialog() {
        // Reads the selection from whichever adapter matches the current preview mode.
        val selected = if (currentPreviewIndex == 0) {
            listAdapter.getSelectedDevices()
        } else {
            gridAdapter.getSelectedDevices()
        }
        if (selected.isEmpty()) {
            CustomToast.showShort(this, "请至少选择一台设备")
            return
        }

        // Bottom dialog: full width, wrapping height, anchored to the bottom, with a transparent
        // window so the layout's own background shows.
        val dialog = Dialog(this, R.style.BottomDialogStyle)
        val view = layoutInflater.inflate(R.layout.dialog_batch_more, null)
        dialog.setContentView(view)

        dialog.window?.apply {
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
            setBackgroundDrawableResource(android.R.color.transparent)
        }

        // Every listener uses the selection taken when the dialog opened; later selection changes
        // do not affect it.
        view.findViewById<View>(R.id.btn_more_rename).setOnClickListener {
            dialog.dismiss()
            showBatchRenameDialog(selected)
        }

        view.findViewById<View>(R.id.btn_more_copy_id).setOnClickListener {
            // Uses phone_id when device_designation is null. Designation "A1" plus a null one with
            // id 42 gives "A1, 42".
            val ids = selected.joinToString(", ") { item ->
                item.device_designation ?: item.phone_id.toString()
            }
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("设备编码", ids)
            clipboard.setPrimaryClip(clip)
            CustomToast.showShort(this, "已复制 ${selected.size} 个设备编码")
            dialog.dismiss()
        }

        view.findViewById<View>(R.id.btn_more_change).setOnClickListener {
            val intent = Intent(this, DeviceReplaceActivity::class.java)
            // putParcelableArrayListExtra needs an ArrayList, so the selection is copied into one.
            intent.putParcelableArrayListExtra("selected_devices", ArrayList(selected))
            startActivity(intent)
            dialog.dismiss()
        }

        view.findViewById<View>(R.id.btn_more_group).setOnClickListener {
            // Opens group management without passing the selection.
            val intent = Intent(this, GroupManageActivity::class.java)
            startActivity(intent)
            dialog.dismiss()
        }

        view.findViewById<View>(R.id.btn_more_start).setOnClickListener {
            dialog.dismiss()
            // The start, stop and uninstall actions differ only in the operation string they pass.
            openBatchAppOperationPage(selected, "batch_start")
        }
        view.findViewById<View>(R.id.btn_more_stop).setOnClickListener {
            dialog.dismiss()
            openBatchAppOperationPage(selected, "batch_stop")
        }
        view.findViewById<View>(R.id.btn_more_uninstall).setOnClickListener {
            dialog.dismiss()
            openBatchAppOperationPage(selected, "batch_uninstall")
        }

        view.findViewById<View>(R.id.btn_more_clean).setOnClickListener {
            dialog.dismiss()
            // Cleaning needs confirmation first, and only the phone_id values are sent.
            showOperationConfirmDialog("清理后台", true) {
                executeBatchDeviceOperation(selected.map { it.phone_id }, "clean_bg", "清理后台")
            }
        }

        view.findViewById<View>(R.id.btn_more_auth).setOnClickListener {
            val intent = Intent(this, DeviceAuthActivity::class.java)
            intent.putParcelableArrayListExtra("selected_devices", ArrayList(selected))
            startActivity(intent)
            dialog.dismiss()
        }

        view.findViewById<View>(R.id.btn_more_transfer).setOnClickListener {
            val intent = Intent(this, com.valtanex.app.DeviceTransferActivity::class.java)
            intent.putParcelableArrayListExtra("selected_devices", ArrayList(selected))
            startActivity(intent)
            dialog.dismiss()
        }

        dialog.show()
    }

    /*
     * Runs a dialog that renames several selected devices at once, either from a three-segment rule
     * (prefix, sequence number, suffix) or from names typed one per line. All dialog state is held in
     * local variables of showBatchRenameDialog: segment states, mode, selected segment index, digit
     * count and start number. The text watcher, click listeners and nested functions capture and
     * change these variables. After each change the code calls updateSegmentViews, refreshEditors,
     * renderPreviewList fed by buildRulePreviewNames, and syncBatchRenamePreviewScrollbar, in that
     * order. Confirm builds the final name list and passes it to applyBatchRename.
     *
     * 设备列表页面
     */

    // 批量改名模式：按规则生成 / 自定义名称
    /**
     * RULE composes names from the segment row. CUSTOM takes one name per line of namesInput. The
     * segment highlight is drawn only in RULE.
     *
     * Only these two constants exist, so a when over them needs no else branch.
     */
    enum class BatchRenameMode {
        /**
         * RULE builds names from the three segments and the number settings; CUSTOM takes one name
         * per non-blank line of the custom text box.
         */
        RULE,
        CUSTOM
    }

    // 规则分段类型
    /**
     * The label is what a segment shows once it has a type: always for NUMBER, and for the text
     * types only while their value is blank.
     *
     * 重命名分段类型
     *
     * Each segment kind carries its own display label.
     */
    enum class RenameSegmentType(val label: String) {
        /**
         * The label is shown as a row in the type menu and is also placed in the text editor hint.
         */
        NUMBER("数字"),
        ENGLISH("英文"),
        CHINESE("中文")
    }

    // ==================== 批量改名 ====================
    private fun showBatchRenameDialog(selectedDevices: List<DeviceInfo>) {
        // With an empty selection the user gets a toast and no dialog is built.
        if (selectedDevices.isEmpty()) {
            CustomToast.showShort(this, "请至少选择一台设备")
            return
        }
        // The transparent window background lets the layout draw its own background, and the rest
        // of the screen is dimmed to 45%.
        val dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar)
        dialog.setContentView(R.layout.dialog_batch_rename)
        dialog.window?.let { window ->
            window.setBackgroundDrawableResource(android.R.color.transparent)
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window.setDimAmount(0.45f)
            window.setGravity(Gravity.CENTER)
            val attributes = window.attributes
            // The width is 88% of the screen width, for example 1080 px * 0.88 = 950.4, truncated
            // to 950 px.
            attributes.width = (resources.displayMetrics.widthPixels * 0.88f).toInt()
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
            window.attributes = attributes
        }

        val modeSwitchBtn = dialog.findViewById<ImageView>(R.id.btn_rename_mode_switch)
        val ruleModeLayout = dialog.findViewById<View>(R.id.layout_rule_mode)
        val customModeLayout = dialog.findViewById<View>(R.id.layout_custom_mode)
        val textEditorLayout = dialog.findViewById<View>(R.id.layout_text_editor)
        val numberEditorLayout = dialog.findViewById<View>(R.id.layout_number_editor)
        val previewSection = dialog.findViewById<View>(R.id.layout_preview_section)
        val previewScroll = dialog.findViewById<ScrollView>(R.id.scroll_preview)
        val previewList = dialog.findViewById<LinearLayout>(R.id.layout_preview_list)
        val scrollbarTrack = dialog.findViewById<View>(R.id.view_preview_scrollbar_track)
        val scrollbarThumb = dialog.findViewById<View>(R.id.view_preview_scrollbar_thumb)
        val ruleEditorLabel = dialog.findViewById<TextView>(R.id.tv_rule_editor_label)
        val ruleTextEdit = dialog.findViewById<EditText>(R.id.et_rule_text)
        val customNamesEdit = dialog.findViewById<EditText>(R.id.et_custom_names)
        val digitsValueText = dialog.findViewById<TextView>(R.id.tv_digits_value)
        val startValueText = dialog.findViewById<TextView>(R.id.tv_start_value)
        // The segment arrays, segmentTitles and segments are all indexed 0..2 in the same order,
        // so one index addresses the same segment in each.
        val segmentLayouts = arrayOf(
            dialog.findViewById<LinearLayout>(R.id.layout_segment_1),
            dialog.findViewById<LinearLayout>(R.id.layout_segment_2),
            dialog.findViewById<LinearLayout>(R.id.layout_segment_3)
        )
        val segmentTexts = arrayOf(
            dialog.findViewById<TextView>(R.id.tv_segment_1),
            dialog.findViewById<TextView>(R.id.tv_segment_2),
            dialog.findViewById<TextView>(R.id.tv_segment_3)
        )
        val segmentClearBtns = arrayOf(
            dialog.findViewById<ImageView>(R.id.btn_segment_1_clear),
            dialog.findViewById<ImageView>(R.id.btn_segment_2_clear),
            dialog.findViewById<ImageView>(R.id.btn_segment_3_clear)
        )
        val segmentArrowBtns = arrayOf(
            dialog.findViewById<ImageView>(R.id.btn_segment_1_arrow),
            dialog.findViewById<ImageView>(R.id.btn_segment_2_arrow),
            dialog.findViewById<ImageView>(R.id.btn_segment_3_arrow)
        )
        val segmentTitles = arrayOf("前缀", "序号", "后缀")
        // Every segment starts from a default RenameSegmentState; a null type means the segment is
        // unset and has no editor.
        val segments = MutableList(3) { RenameSegmentState() }
        // These vars are captured and changed by the closures below. selectedSegmentIndex is -1
        // until a segment is tapped.
        var mode = BatchRenameMode.RULE
        var selectedSegmentIndex = -1
        // The minus buttons keep numberDigits at 1 or more and numberStart at 0 or more; the plus
        // buttons have no upper bound.
        var numberDigits = 1
        var numberStart = 1

        // 文本分段内容变化时写回分段状态并刷新预览
        val ruleTextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // The index is read when the edit happens, so typing goes into whichever segment
                // is selected at that moment; -1 ignores the edit.
                val index = selectedSegmentIndex
                if (index < 0 || index >= segments.size) return
                segments[index].value = s?.toString().orEmpty()
                updateSegmentViews(segmentLayouts, segmentTexts, segmentClearBtns, segments, segmentTitles, index, mode)
                // The preview is redrawn only in RULE mode, because CUSTOM mode hides the preview
                // section.
                if (mode == BatchRenameMode.RULE) {
                    renderPreviewList(
                        previewList, previewSection,
                        buildRulePreviewNames(selectedDevices.size, segments, numberDigits, numberStart)
                    )
                    syncBatchRenamePreviewScrollbar(previewScroll, previewList, scrollbarTrack, scrollbarThumb)
                }
            }
        }
        // refreshEditors removes this same watcher object and adds it back around setText, so it
        // must be attached before refreshEditors runs.
        ruleTextEdit.addTextChangedListener(ruleTextWatcher)
        // The popup reference is kept so that opening a new menu closes the previous one and a
        // tapped item can close its own menu.
        var typeMenuPopup: PopupWindow? = null

        // 规则模式下按选中分段的类型切换文本/数字编辑器
        fun refreshEditors() {
            // An editor is shown only in RULE mode with a valid selected segment; every other case
            // falls through and hides both editors.
            if (mode == BatchRenameMode.RULE && selectedSegmentIndex >= 0 && selectedSegmentIndex < segments.size) {
                when (segments[selectedSegmentIndex].type) {
                    null -> {
                        textEditorLayout.visibility = View.GONE
                        numberEditorLayout.visibility = View.GONE
                    }
                    // A NUMBER segment edits the shared numberDigits and numberStart, not the
                    // segment's own value text.
                    RenameSegmentType.NUMBER -> {
                        textEditorLayout.visibility = View.GONE
                        numberEditorLayout.visibility = View.VISIBLE
                        digitsValueText.text = numberDigits.toString()
                        startValueText.text = numberStart.toString()
                    }
                    RenameSegmentType.ENGLISH, RenameSegmentType.CHINESE -> {
                        textEditorLayout.visibility = View.VISIBLE
                        numberEditorLayout.visibility = View.GONE
                        val title = segmentTitles[selectedSegmentIndex]
                        // The hint joins the type label and the segment title: an ENGLISH prefix
                        // gets the hint "请输入英文前缀".
                        val typeLabel = segments[selectedSegmentIndex].type?.label ?: ""
                        ruleEditorLabel.text = "${title}内容"
                        // 回填内容时暂时移除监听，避免触发写回
                        ruleTextEdit.removeTextChangedListener(ruleTextWatcher)
                        ruleTextEdit.hint = "请输入$typeLabel$title"
                        ruleTextEdit.setText(segments[selectedSegmentIndex].value)
                        // The cursor is placed after the refilled text so that typing continues at
                        // the end.
                        ruleTextEdit.setSelection(ruleTextEdit.text.length)
                        ruleTextEdit.addTextChangedListener(ruleTextWatcher)
                    }
                }
                return
            }
            textEditorLayout.visibility = View.GONE
            numberEditorLayout.visibility = View.GONE
        }

        // The switch icon turns 180 degrees in CUSTOM mode. The preview is rebuilt in RULE mode
        // and hidden in CUSTOM mode.
        fun updateModeUi() {
            ruleModeLayout.visibility = if (mode == BatchRenameMode.RULE) View.VISIBLE else View.GONE
            customModeLayout.visibility = if (mode == BatchRenameMode.CUSTOM) View.VISIBLE else View.GONE
            modeSwitchBtn.rotation = if (mode == BatchRenameMode.RULE) 0f else 180f
            refreshEditors()
            if (mode == BatchRenameMode.RULE) {
                renderPreviewList(
                    previewList, previewSection,
                    buildRulePreviewNames(selectedDevices.size, segments, numberDigits, numberStart)
                )
                syncBatchRenamePreviewScrollbar(previewScroll, previewList, scrollbarTrack, scrollbarThumb)
            } else {
                previewSection.visibility = View.GONE
            }
        }

        // 分段类型选择弹出菜单
        fun showTypeMenu(index: Int, anchor: View) {
            // Only one type menu is open at a time.
            typeMenuPopup?.dismiss()
            val density = resources.displayMetrics.density
            // At density 3 the menu is 252 px wide and the arrow 48 px, so the arrow's start
            // margin is (252 - 48) / 2 = 102 px, which centres it over the menu.
            val menuWidth = (84 * density).toInt()
            val arrowWidth = (16 * density).toInt()
            val container = LinearLayout(this)
            container.orientation = LinearLayout.VERTICAL

            // 菜单顶部指向锚点的小三角
            val arrowView = View(this)
            val arrowParams = LinearLayout.LayoutParams(arrowWidth, (8 * density).toInt())
            arrowParams.marginStart = ((menuWidth - arrowWidth) / 2f).toInt().coerceAtLeast(0)
            arrowView.layoutParams = arrowParams
            arrowView.background = object : Drawable() {
                private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
                private val path = Path()

                // The path is a triangle with its apex at the top centre and its base along the
                // bottom edge. It is white to match the menu body, so the two read as one callout.
                override fun draw(canvas: Canvas) {
                    path.reset()
                    path.moveTo(bounds.width() / 2f, 0f)
                    path.lineTo(0f, bounds.height().toFloat())
                    path.lineTo(bounds.width().toFloat(), bounds.height().toFloat())
                    path.close()
                    canvas.drawPath(path, paint)
                }

                // Alpha and color filter requests are ignored, so the arrow always draws opaque
                // white.
                override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

                override fun setAlpha(alpha: Int) {}

                override fun setColorFilter(colorFilter: ColorFilter?) {}
            }
            container.addView(arrowView)

            val menuLayout = LinearLayout(this)
            menuLayout.orientation = LinearLayout.VERTICAL
            val menuBackground = GradientDrawable()
            menuBackground.cornerRadius = 12f * density
            menuBackground.setColor(Color.WHITE)
            menuLayout.background = menuBackground
            val verticalPadding = (4 * density).toInt()
            menuLayout.setPadding(0, verticalPadding, 0, verticalPadding)

            // There is one row per enum constant, in declaration order: 数字, 英文, 中文.
            for (type in RenameSegmentType.values()) {
                val item = LinearLayout(this)
                item.gravity = Gravity.CENTER_VERTICAL
                item.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (32 * density).toInt())
                val horizontalPadding = (18 * density).toInt()
                item.setPadding(horizontalPadding, 0, horizontalPadding, 0)
                item.isClickable = true
                item.isFocusable = true
                val outValue = TypedValue()
                // The theme's selectableItemBackground gives each row the standard touch feedback.
                theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
                item.background = getDrawable(outValue.resourceId)
                val label = TextView(this)
                label.text = type.label
                label.textSize = 14f
                label.setTextColor(0xFF333333.toInt())
                label.maxLines = 1
                label.ellipsize = TextUtils.TruncateAt.END
                item.addView(label)
                // Choosing a type also selects that segment and refreshes it. The segment's
                // existing value is kept when its type changes.
                item.setOnClickListener {
                    segments[index].type = type
                    selectedSegmentIndex = index
                    updateSegmentViews(segmentLayouts, segmentTexts, segmentClearBtns, segments, segmentTitles, selectedSegmentIndex, mode)
                    refreshEditors()
                    renderPreviewList(
                        previewList, previewSection,
                        buildRulePreviewNames(selectedDevices.size, segments, numberDigits, numberStart)
                    )
                    syncBatchRenamePreviewScrollbar(previewScroll, previewList, scrollbarTrack, scrollbarThumb)
                    typeMenuPopup?.dismiss()
                }
                menuLayout.addView(item)
            }
            container.addView(menuLayout)

            // A focusable popup with a transparent background and outside touch enabled closes
            // when the user taps outside it.
            val popup = PopupWindow(container, menuWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true)
            popup.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            popup.isOutsideTouchable = true
            popup.elevation = 20f
            typeMenuPopup = popup
            // The x offset centres the menu under the anchor: a 300 px anchor with a 252 px menu
            // gives (300 - 252) / 2 = 24. The offset is negative when the anchor is narrower than
            // the menu.
            popup.showAsDropDown(anchor, (anchor.width - menuWidth) / 2, verticalPadding)
        }

        // Tapping a segment body opens the type menu only if the segment has no type yet; the
        // arrow button below always opens it.
        segmentLayouts.forEachIndexed { index, layout ->
            layout.setOnClickListener {
                selectedSegmentIndex = index
                updateSegmentViews(segmentLayouts, segmentTexts, segmentClearBtns, segments, segmentTitles, selectedSegmentIndex, mode)
                refreshEditors()
                if (segments[index].type == null) showTypeMenu(index, layout)
            }
        }
        segmentArrowBtns.forEachIndexed { index, arrowBtn ->
            arrowBtn.setOnClickListener {
                selectedSegmentIndex = index
                updateSegmentViews(segmentLayouts, segmentTexts, segmentClearBtns, segments, segmentTitles, selectedSegmentIndex, mode)
                refreshEditors()
                showTypeMenu(index, segmentLayouts[index])
            }
        }
        // Clearing resets the segment's type and value but keeps the current selection. If the
        // cleared segment was selected, refreshEditors then hides both editors because its type is
        // now null.
        segmentClearBtns.forEachIndexed { index, clearBtn ->
            clearBtn.setOnClickListener {
                segments[index].type = null
                segments[index].value = ""
                updateSegmentViews(segmentLayouts, segmentTexts, segmentClearBtns, segments, segmentTitles, selectedSegmentIndex, mode)
                refreshEditors()
                renderPreviewList(
                    previewList, previewSection,
                    buildRulePreviewNames(selectedDevices.size, segments, numberDigits, numberStart)
                )
                syncBatchRenamePreviewScrollbar(previewScroll, previewList, scrollbarTrack, scrollbarThumb)
            }
        }

        // 序号位数 / 起始值调整
        dialog.findViewById<View>(R.id.btn_digits_minus).setOnClickListener {
            // Every change to the number settings redraws the preview straight away, in any mode.
            numberDigits = (numberDigits - 1).coerceAtLeast(1)
            digitsValueText.text = numberDigits.toString()
            renderPreviewList(
                previewList, previewSection,
                buildRulePreviewNames(selectedDevices.size, segments, numberDigits, numberStart)
            )
            syncBatchRenamePreviewScrollbar(previewScroll, previewList, scrollbarTrack, scrollbarThumb)
        }
        dialog.findViewById<View>(R.id.btn_digits_plus).setOnClickListener {
            numberDigits += 1
            digitsValueText.text = numberDigits.toString()
            renderPreviewList(
                previewList, previewSection,
                buildRulePreviewNames(selectedDevices.size, segments, numberDigits, numberStart)
            )
            syncBatchRenamePreviewScrollbar(previewScroll, previewList, scrollbarTrack, scrollbarThumb)
        }
        dialog.findViewById<View>(R.id.btn_start_minus).setOnClickListener {
            // The start value stops at 0.
            numberStart = (numberStart - 1).coerceAtLeast(0)
            startValueText.text = numberStart.toString()
            renderPreviewList(
                previewList, previewSection,
                buildRulePreviewNames(selectedDevices.size, segments, numberDigits, numberStart)
            )
            syncBatchRenamePreviewScrollbar(previewScroll, previewList, scrollbarTrack, scrollbarThumb)
        }
        dialog.findViewById<View>(R.id.btn_start_plus).setOnClickListener {
            numberStart += 1
            startValueText.text = numberStart.toString()
            renderPreviewList(
                previewList, previewSection,
                buildRulePreviewNames(selectedDevices.size, segments, numberDigits, numberStart)
            )
            syncBatchRenamePreviewScrollbar(previewScroll, previewList, scrollbarTrack, scrollbarThumb)
        }

        // The mode is passed to updateSegmentViews before updateModeUi, so the segment views
        // reflect the new mode.
        modeSwitchBtn.setOnClickListener {
            mode = if (mode == BatchRenameMode.RULE) BatchRenameMode.CUSTOM else BatchRenameMode.RULE
            updateSegmentViews(segmentLayouts, segmentTexts, segmentClearBtns, segments, segmentTitles, selectedSegmentIndex, mode)
            updateModeUi()
        }

        dialog.findViewById<View>(R.id.btn_batch_rename_cancel).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<View>(R.id.btn_batch_rename_confirm).setOnClickListener {
            // RULE mode uses the same builder as the preview, so the applied names match what was
            // shown. CUSTOM mode splits the text into lines, trims them and drops blanks: "A\n\n B
            // " gives [A, B]. That list can differ in length from selectedDevices.
            val newNames = if (mode == BatchRenameMode.RULE) {
                buildRulePreviewNames(selectedDevices.size, segments, numberDigits, numberStart)
            } else {
                customNamesEdit.text.toString().lines().map { it.trim() }.filter { it.isNotEmpty() }
            }
            if (applyBatchRename(selectedDevices, newNames)) {
                dialog.dismiss()
            }
        }

        // The first render happens before the dialog is shown, so it opens in RULE mode with no
        // segment selected.
        updateSegmentViews(segmentLayouts, segmentTexts, segmentClearBtns, segments, segmentTitles, selectedSegmentIndex, mode)
        updateModeUi()

        // 预览列表滚动时同步自定义滚动条
        previewScroll.viewTreeObserver.addOnScrollChangedListener {
            syncBatchRenamePreviewScrollbar(previewScroll, previewList, scrollbarTrack, scrollbarThumb)
        }
        // The first sync is posted, so it runs on a later message-loop pass than the dialog setup
        // and gets another chance to size the thumb after the preview is laid out.
        previewScroll.post {
            syncBatchRenamePreviewScrollbar(previewScroll, previewList, scrollbarTrack, scrollbarThumb)
        }
        dialog.show()
    }

    /**
     * Applies the names from the batch rename dialog, one per selected device in order, each at
     * most MAX_BATCH_RENAME_LENGTH characters. After a confirmation they go out in one request
     * keyed by rent id, and the selection is cleared once it succeeds. Returns false, after a toast
     * that says why, when the names can't be applied.
     */
    private fun applyBatchRename(devices: List<DeviceInfo>, names: List<String>): Boolean {
        when {
            names.isEmpty() -> CustomToast.showShort(this, "请先完善命名规则")
            names.size != devices.size ->
                CustomToast.showShort(this, "当前已选${devices.size}台设备，请输入对应数量的名称")
            names.any { it.length > MAX_BATCH_RENAME_LENGTH } ->
                CustomToast.showShort(this, "单个设备名称不能超过${MAX_BATCH_RENAME_LENGTH}个字")
            else -> {
                showOperationConfirmDialog("重命名", true) {
                    val items = devices.zip(names).map { (device, name) -> UpdateDeviceNickNameItem(device.id, name) }
                    updateDeviceNames(items, successMessage = "重命名成功") {
                        if (::listAdapter.isInitialized) listAdapter.clearSelection()
                        if (::gridAdapter.isInitialized) gridAdapter.clearSelection()
                    }
                }
                return true
            }
        }
        return false
    }

    /*
     * Drives a batch-rename dialog for the devices the user has selected, working from a row of
     * segment states and a few shared counters. The dialog's mutable state (active segment index,
     * mode, number width and start, the open popup) lives in Ref holders, so every handler sees and
     * changes the same values. Each handler first changes that state and then redraws in a fixed
     * order: updateSegmentViews, refreshEditors, renderPreviewList fed by buildRulePreviewNames, and
     * finally syncBatchRenamePreviewScrollbar. Confirming builds the final names either from the rule
     * segments or from typed lines. It checks them, asks for confirmation, sends one nickname item per
     * device and clears the adapters' selection on success.
     *
     * Holds the two device adapters and the batch-rename handlers. The handlers take every view and
     * Ref they touch as parameters instead of reading fields.
     */

    /**
     * Assigns a type picked from the popup menu to segment index, makes that segment active,
     * redraws everything and then closes the popup.
     */
    internal fun onRenameTypeChosen(
        type: RenameSegmentType,
        segments: MutableList<RenameSegmentState>,
        index: Int,
        activeSegmentIndexRef: Ref.IntRef,
        segmentLayouts: Array<LinearLayout>,
        segmentTexts: Array<TextView>,
        segmentClearButtons: Array<ImageView>,
        segmentHints: Array<String>,
        currentModeRef: Ref.ObjectRef<BatchRenameMode>,
        previewContainer: LinearLayout,
        previewSection: View,
        selectedDevices: List<DeviceInfo>,
        numberDigitsRef: Ref.IntRef,
        numberStartRef: Ref.IntRef,
        previewScrollView: ScrollView,
        scrollTrack: View,
        scrollThumb: View,
        popupWindowRef: Ref.ObjectRef<PopupWindow?>,
        ruleSection: View,
        customSection: View,
        numberDigitsText: TextView,
        numberStartText: TextView,
        customCountText: TextView,
        namesInput: EditText,
        ruleTextWatcher: TextWatcher
    ) {
        // Only one segment may hold the number type at a time
        if (type == RenameSegmentType.NUMBER) {
            // Keeps at most one NUMBER segment. If segment 0 is NUMBER and the user picks NUMBER
            // for segment 2, segment 0 goes back to untyped with an empty value.
            segments.forEachIndexed { segmentIndex, segmentState ->
                if (segmentIndex != index && segmentState.type == RenameSegmentType.NUMBER) {
                    segmentState.type = null
                    segmentState.value = ""
                }
            }
        }
        // The type is set after the loop, so the loop's index check is what stops this segment
        // from clearing itself.
        segments[index].type = type
        // Setting the active index before redrawing is what lets updateSegmentViews highlight the
        // newly typed segment.
        activeSegmentIndexRef.element = index
        // Views and editors are refreshed before the preview, so the preview reflects the same
        // segment list just drawn.
        updateSegmentViews(
            segmentLayouts,
            segmentTexts,
            segmentClearButtons,
            segments,
            segmentHints,
            activeSegmentIndexRef.element,
            currentModeRef.element
        )
        refreshEditors(
            currentModeRef,
            activeSegmentIndexRef,
            segments,
            ruleSection,
            customSection,
            numberDigitsText,
            numberDigitsRef,
            numberStartText,
            numberStartRef,
            segmentHints,
            customCountText,
            namesInput,
            ruleTextWatcher
        )
        // The preview is rebuilt from scratch with the current digit width and start. It gets an
        // empty list when no segment yields text.
        renderPreviewList(
            previewContainer,
            previewSection,
            buildRulePreviewNames(
                selectedDevices.size,
                segments,
                numberDigitsRef.element,
                numberStartRef.element
            )
        )
        // Called after renderPreviewList so the scrollbar is measured against the new preview
        // content.
        syncBatchRenamePreviewScrollbar(
            previewScrollView,
            previewContainer,
            scrollTrack,
            scrollThumb
        )
        // Null-safe, so this is a no-op when no popup is stored in the Ref.
        popupWindowRef.element?.dismiss()
    }

    /**
     * Handles a tap on a segment box. An untyped segment opens the type menu anchored to
     * segmentLayout. A typed one just becomes active so its editor is shown.
     */
    internal fun onRenameSegmentClick(
        activeSegmentIndexRef: Ref.IntRef,
        index: Int,
        segments: MutableList<RenameSegmentState>,
        segmentLayout: LinearLayout,
        segmentLayouts: Array<LinearLayout>,
        segmentTexts: Array<TextView>,
        segmentClearButtons: Array<ImageView>,
        segmentHints: Array<String>,
        currentModeRef: Ref.ObjectRef<BatchRenameMode>,
        popupWindowRef: Ref.ObjectRef<PopupWindow?>,
        previewContainer: LinearLayout,
        previewSection: View,
        selectedDevices: List<DeviceInfo>,
        numberDigitsRef: Ref.IntRef,
        numberStartRef: Ref.IntRef,
        previewScrollView: ScrollView,
        scrollTrack: View,
        scrollThumb: View,
        ruleSection: View,
        customSection: View,
        numberDigitsText: TextView,
        numberStartText: TextView,
        customCountText: TextView,
        namesInput: EditText,
        ruleTextWatcher: TextWatcher
    ) {
        // Set before either branch, so a type chosen from the menu lands on this index.
        activeSegmentIndexRef.element = index
        // An empty segment asks for its type first
        if (segments[index].type == null) {
            showTypeMenu(
                popupWindowRef,
                this,
                segments,
                activeSegmentIndexRef,
                segmentLayouts,
                segmentTexts,
                segmentClearButtons,
                segmentHints,
                currentModeRef,
                previewContainer,
                previewSection,
                selectedDevices,
                numberDigitsRef,
                numberStartRef,
                previewScrollView,
                scrollTrack,
                scrollThumb,
                ruleSection,
                customSection,
                numberDigitsText,
                numberStartText,
                customCountText,
                namesInput,
                ruleTextWatcher,
                index,
                segmentLayout
            )
        } else {
            // No preview rebuild here, because selecting a segment changes which one is active but
            // not the names it produces.
            updateSegmentViews(
                segmentLayouts,
                segmentTexts,
                segmentClearButtons,
                segments,
                segmentHints,
                activeSegmentIndexRef.element,
                currentModeRef.element
            )
            refreshEditors(
                currentModeRef,
                activeSegmentIndexRef,
                segments,
                ruleSection,
                customSection,
                numberDigitsText,
                numberDigitsRef,
                numberStartText,
                numberStartRef,
                segmentHints,
                customCountText,
                namesInput,
                ruleTextWatcher
            )
        }
    }

    /**
     * Opens the type menu for a segment even when it already has a type, so the user can change
     * it. The menu is always anchored to segmentLayouts[index].
     */
    internal fun onRenameSegmentMenuClick(
        activeSegmentIndexRef: Ref.IntRef,
        index: Int,
        segmentLayouts: Array<LinearLayout>,
        popupWindowRef: Ref.ObjectRef<PopupWindow?>,
        segments: MutableList<RenameSegmentState>,
        segmentTexts: Array<TextView>,
        segmentClearButtons: Array<ImageView>,
        segmentHints: Array<String>,
        currentModeRef: Ref.ObjectRef<BatchRenameMode>,
        previewContainer: LinearLayout,
        previewSection: View,
        selectedDevices: List<DeviceInfo>,
        numberDigitsRef: Ref.IntRef,
        numberStartRef: Ref.IntRef,
        previewScrollView: ScrollView,
        scrollTrack: View,
        scrollThumb: View,
        ruleSection: View,
        customSection: View,
        numberDigitsText: TextView,
        numberStartText: TextView,
        customCountText: TextView,
        namesInput: EditText,
        ruleTextWatcher: TextWatcher
    ) {
        // The menu's later callback relies on this index already being the active one.
        activeSegmentIndexRef.element = index
        showTypeMenu(
            popupWindowRef,
            this,
            segments,
            activeSegmentIndexRef,
            segmentLayouts,
            segmentTexts,
            segmentClearButtons,
            segmentHints,
            currentModeRef,
            previewContainer,
            previewSection,
            selectedDevices,
            numberDigitsRef,
            numberStartRef,
            previewScrollView,
            scrollTrack,
            scrollThumb,
            ruleSection,
            customSection,
            numberDigitsText,
            numberStartText,
            customCountText,
            namesInput,
            ruleTextWatcher,
            index,
            segmentLayouts[index]
        )
    }

    /**
     * Turns a segment back into an empty slot and rebuilds everything that depends on it.
     */
    internal fun onRenameSegmentClear(
        segments: MutableList<RenameSegmentState>,
        index: Int,
        activeSegmentIndexRef: Ref.IntRef,
        segmentLayouts: Array<LinearLayout>,
        segmentTexts: Array<TextView>,
        segmentClearButtons: Array<ImageView>,
        segmentHints: Array<String>,
        currentModeRef: Ref.ObjectRef<BatchRenameMode>,
        previewContainer: LinearLayout,
        previewSection: View,
        selectedDevices: List<DeviceInfo>,
        numberDigitsRef: Ref.IntRef,
        numberStartRef: Ref.IntRef,
        previewScrollView: ScrollView,
        scrollTrack: View,
        scrollThumb: View,
        ruleSection: View,
        customSection: View,
        numberDigitsText: TextView,
        numberStartText: TextView,
        customCountText: TextView,
        namesInput: EditText,
        ruleTextWatcher: TextWatcher
    ) {
        // Both type and value are reset, so a later type change cannot bring back stale text.
        segments[index].type = null
        segments[index].value = ""
        // Only the cleared segment loses focus. Clearing a different segment leaves the active
        // index alone.
        if (activeSegmentIndexRef.element == index) {
            // -1 matches no layout index in updateSegmentViews, so no segment is highlighted
            // afterwards.
            activeSegmentIndexRef.element = -1
        }
        updateSegmentViews(
            segmentLayouts,
            segmentTexts,
            segmentClearButtons,
            segments,
            segmentHints,
            activeSegmentIndexRef.element,
            currentModeRef.element
        )
        refreshEditors(
            currentModeRef,
            activeSegmentIndexRef,
            segments,
            ruleSection,
            customSection,
            numberDigitsText,
            numberDigitsRef,
            numberStartText,
            numberStartRef,
            segmentHints,
            customCountText,
            namesInput,
            ruleTextWatcher
        )
        // Removing a segment can drop the last source of text, in which case buildRulePreviewNames
        // returns an empty list and the preview is emptied.
        renderPreviewList(
            previewContainer,
            previewSection,
            buildRulePreviewNames(
                selectedDevices.size,
                segments,
                numberDigitsRef.element,
                numberStartRef.element
            )
        )
        syncBatchRenamePreviewScrollbar(
            previewScrollView,
            previewContainer,
            scrollTrack,
            scrollThumb
        )
    }

    /**
     * Narrows the zero-padded number width; the lower bound is 1.
     */
    private fun onNumberDigitsDecrease(
        numberDigitsRef: Ref.IntRef,
        numberDigitsText: TextView,
        previewContainer: LinearLayout,
        previewSection: View,
        selectedDevices: List<DeviceInfo>,
        segments: List<RenameSegmentState>,
        numberStartRef: Ref.IntRef,
        previewScrollView: ScrollView,
        scrollTrack: View,
        scrollThumb: View
    ) {
        // At 1 the tap does nothing, not even a redraw.
        if (numberDigitsRef.element > 1) {
            numberDigitsRef.element--
            numberDigitsText.text = numberDigitsRef.element.toString()
            renderPreviewList(
                previewContainer,
                previewSection,
                buildRulePreviewNames(
                    selectedDevices.size,
                    segments,
                    numberDigitsRef.element,
                    numberStartRef.element
                )
            )
            syncBatchRenamePreviewScrollbar(
                previewScrollView,
                previewContainer,
                scrollTrack,
                scrollThumb
            )
        }
    }

    /**
     * Widens the zero-padded number width. With width 3 and start 1 the first number reads 001.
     */
    private fun onNumberDigitsIncrease(
        numberDigitsRef: Ref.IntRef,
        numberDigitsText: TextView,
        previewContainer: LinearLayout,
        previewSection: View,
        selectedDevices: List<DeviceInfo>,
        segments: List<RenameSegmentState>,
        numberStartRef: Ref.IntRef,
        previewScrollView: ScrollView,
        scrollTrack: View,
        scrollThumb: View
    ) {
        // The upper bound is 6, so width stays within 1..6.
        if (numberDigitsRef.element < 6) {
            numberDigitsRef.element++
            numberDigitsText.text = numberDigitsRef.element.toString()
            renderPreviewList(
                previewContainer,
                previewSection,
                buildRulePreviewNames(
                    selectedDevices.size,
                    segments,
                    numberDigitsRef.element,
                    numberStartRef.element
                )
            )
            syncBatchRenamePreviewScrollbar(
                previewScrollView,
                previewContainer,
                scrollTrack,
                scrollThumb
            )
        }
    }

    /**
     * Lowers the first sequence number, which never goes below 1.
     */
    private fun onNumberStartDecrease(
        numberStartRef: Ref.IntRef,
        numberStartText: TextView,
        previewContainer: LinearLayout,
        previewSection: View,
        selectedDevices: List<DeviceInfo>,
        segments: List<RenameSegmentState>,
        numberDigitsRef: Ref.IntRef,
        previewScrollView: ScrollView,
        scrollTrack: View,
        scrollThumb: View
    ) {
        // At 1 nothing changes and the preview is not redrawn.
        if (numberStartRef.element > 1) {
            numberStartRef.element--
            numberStartText.text = numberStartRef.element.toString()
            renderPreviewList(
                previewContainer,
                previewSection,
                buildRulePreviewNames(
                    selectedDevices.size,
                    segments,
                    numberDigitsRef.element,
                    numberStartRef.element
                )
            )
            syncBatchRenamePreviewScrollbar(
                previewScrollView,
                previewContainer,
                scrollTrack,
                scrollThumb
            )
        }
    }

    /**
     * Raises the first sequence number. There is no upper limit, unlike the width.
     */
    private fun onNumberStartIncrease(
        numberStartRef: Ref.IntRef,
        numberStartText: TextView,
        previewContainer: LinearLayout,
        previewSection: View,
        selectedDevices: List<DeviceInfo>,
        segments: List<RenameSegmentState>,
        numberDigitsRef: Ref.IntRef,
        previewScrollView: ScrollView,
        scrollTrack: View,
        scrollThumb: View
    ) {
        // Each step shifts every device's number by one. With start 9 and width 2, three devices
        // preview as 09, 10, 11.
        numberStartRef.element++
        numberStartText.text = numberStartRef.element.toString()
        renderPreviewList(
            previewContainer,
            previewSection,
            buildRulePreviewNames(
                selectedDevices.size,
                segments,
                numberDigitsRef.element,
                numberStartRef.element
            )
        )
        syncBatchRenamePreviewScrollbar(
            previewScrollView,
            previewContainer,
            scrollTrack,
            scrollThumb
        )
    }

    /**
     * Flips between RULE and CUSTOM and redraws the segment row and the mode-dependent UI.
     */
    internal fun onBatchRenameModeToggle(
        currentModeRef: Ref.ObjectRef<BatchRenameMode>,
        segmentLayouts: Array<LinearLayout>,
        segmentTexts: Array<TextView>,
        segmentClearButtons: Array<ImageView>,
        segments: MutableList<RenameSegmentState>,
        segmentHints: Array<String>,
        activeSegmentIndexRef: Ref.IntRef,
        modeSwitchView: View,
        modeSwitchTrack: View,
        modeSwitchIcon: ImageView,
        previewContainer: LinearLayout,
        previewSection: View,
        selectedDevices: List<DeviceInfo>,
        numberDigitsRef: Ref.IntRef,
        numberStartRef: Ref.IntRef,
        previewScrollView: ScrollView,
        scrollTrack: View,
        scrollThumb: View,
        ruleSection: View,
        customSection: View,
        numberDigitsText: TextView,
        numberStartText: TextView,
        customCountText: TextView,
        namesInput: EditText,
        ruleTextWatcher: TextWatcher
    ) {
        // Only two modes exist, so flipping is a plain swap.
        currentModeRef.element = if (currentModeRef.element == BatchRenameMode.RULE) {
            BatchRenameMode.CUSTOM
        } else {
            BatchRenameMode.RULE
        }
        // Redrawn with the new mode because the active highlight depends on it and vanishes in
        // CUSTOM.
        updateSegmentViews(
            segmentLayouts,
            segmentTexts,
            segmentClearButtons,
            segments,
            segmentHints,
            activeSegmentIndexRef.element,
            currentModeRef.element
        )
        updateModeUi(
            modeSwitchView,
            currentModeRef,
            modeSwitchTrack,
            modeSwitchIcon,
            this,
            previewContainer,
            previewSection,
            selectedDevices,
            segments,
            numberDigitsRef,
            numberStartRef,
            previewScrollView,
            scrollTrack,
            scrollThumb,
            activeSegmentIndexRef,
            ruleSection,
            customSection,
            numberDigitsText,
            numberStartText,
            segmentHints,
            customCountText,
            namesInput,
            ruleTextWatcher
        )
    }

    /**
     * Produces one name per selected device, checks it and, after a second confirmation, sends the
     * renames.
     */
    private fun onBatchRenameConfirm(
        currentModeRef: Ref.ObjectRef<BatchRenameMode>,
        selectedDevices: List<DeviceInfo>,
        segments: List<RenameSegmentState>,
        numberDigitsRef: Ref.IntRef,
        numberStartRef: Ref.IntRef,
        namesInput: EditText,
        dialog: Dialog
    ) {
        // Rule names come back either empty or exactly one per device, because
        // buildRulePreviewNames returns early on any blank name.
        val names = if (currentModeRef.element == BatchRenameMode.RULE) {
            buildRulePreviewNames(
                selectedDevices.size,
                segments,
                numberDigitsRef.element,
                numberStartRef.element
            )
        } else {
            // Custom names are one per line, trimmed, with blank lines dropped. "A\n\n B " gives
            // [A, B].
            namesInput.text.toString()
                .split('\n')
                .map { it.trim() }
                .filter { it.isNotEmpty() }
        }
        // The empty-list message depends on the mode: an incomplete rule, or no names typed.
        if (names.isEmpty()) {
            CustomToast.showShort(
                this,
                if (currentModeRef.element == BatchRenameMode.RULE) "请先完善命名规则" else "请至少输入一个设备名称"
            )
        } else if (names.size != selectedDevices.size) {
            CustomToast.showShort(this, "当前已选${selectedDevices.size}台设备，请输入对应数量的名称")
        } else {
            // The length check runs before the dialog is dismissed, so the user can fix names in
            // place. It counts String length, so "Camera0001" with 10 characters passes.
            if (names.any { it.length > 10 }) {
                CustomToast.showShort(this, "单个设备名称不能超过10个字")
                return
            }
            // The rename dialog closes before the confirmation dialog opens, so backing out of the
            // confirmation does not return to it.
            dialog.dismiss()
            showOperationConfirmDialog("重命名", true) {
                // zip pairs devices and names by position, and both lists have the same size at
                // this point. Device order therefore decides which name each device gets.
                val items = selectedDevices.zip(names).map { (device, name) ->
                    UpdateDeviceNickNameItem(device.id, name)
                }
                // Selection is cleared only in the success callback, and only on adapters that
                // were initialized.
                updateDeviceNames(items, successMessage = "重命名成功") {
                    if (::listAdapter.isInitialized) {
                        listAdapter.clearSelection()
                    }
                    if (::gridAdapter.isInitialized) {
                        gridAdapter.clearSelection()
                    }
                }
            }
        }
    }

    /**
     * Ref-holding counterpart of the rename dialog's local refreshEditors: the rule section shows
     * in RULE mode and the custom one in CUSTOM mode, and the number settings show their values.
     * In RULE mode an active text segment's value is put back into namesInput with the watcher
     * detached, so the refill is not written back.
     */
    private fun refreshEditors(
        currentModeRef: Ref.ObjectRef<BatchRenameMode>,
        activeSegmentIndexRef: Ref.IntRef,
        segments: MutableList<RenameSegmentState>,
        ruleSection: View,
        customSection: View,
        numberDigitsText: TextView,
        numberDigitsRef: Ref.IntRef,
        numberStartText: TextView,
        numberStartRef: Ref.IntRef,
        segmentHints: Array<String>,
        customCountText: TextView,
        namesInput: EditText,
        ruleTextWatcher: TextWatcher
    ) {
        val isRule = currentModeRef.element == BatchRenameMode.RULE
        ruleSection.visibility = if (isRule) View.VISIBLE else View.GONE
        customSection.visibility = if (isRule) View.GONE else View.VISIBLE
        numberDigitsText.text = numberDigitsRef.element.toString()
        numberStartText.text = numberStartRef.element.toString()
        val index = activeSegmentIndexRef.element
        val type = segments.getOrNull(index)?.type
        if (isRule && type != null && type != RenameSegmentType.NUMBER) {
            namesInput.removeTextChangedListener(ruleTextWatcher)
            namesInput.hint = "请输入${type.label}${segmentHints[index]}"
            namesInput.setText(segments[index].value)
            namesInput.setSelection(namesInput.text.length)
            namesInput.addTextChangedListener(ruleTextWatcher)
        }
    }

    /**
     * Type menu for a segment, anchored under it: one row per RenameSegmentType, each handing its
     * type to onRenameTypeChosen, which also closes the menu. Only one menu is open at a time.
     */
    private fun showTypeMenu(
        popupWindowRef: Ref.ObjectRef<PopupWindow?>,
        activity: DeviceListActivity,
        segments: MutableList<RenameSegmentState>,
        activeSegmentIndexRef: Ref.IntRef,
        segmentLayouts: Array<LinearLayout>,
        segmentTexts: Array<TextView>,
        segmentClearButtons: Array<ImageView>,
        segmentHints: Array<String>,
        currentModeRef: Ref.ObjectRef<BatchRenameMode>,
        previewContainer: LinearLayout,
        previewSection: View,
        selectedDevices: List<DeviceInfo>,
        numberDigitsRef: Ref.IntRef,
        numberStartRef: Ref.IntRef,
        previewScrollView: ScrollView,
        scrollTrack: View,
        scrollThumb: View,
        ruleSection: View,
        customSection: View,
        numberDigitsText: TextView,
        numberStartText: TextView,
        customCountText: TextView,
        namesInput: EditText,
        ruleTextWatcher: TextWatcher,
        index: Int,
        anchor: View
    ) {
        popupWindowRef.element?.dismiss()
        val menuWidth = dpToPx(84)
        val menuLayout = LinearLayout(activity)
        menuLayout.orientation = LinearLayout.VERTICAL
        menuLayout.background = GradientDrawable().apply {
            cornerRadius = dpToPx(12).toFloat()
            setColor(Color.WHITE)
        }
        for (type in RenameSegmentType.values()) {
            val row = TextView(activity)
            row.text = type.label
            row.textSize = 14f
            row.setTextColor(0xFF333333.toInt())
            row.gravity = Gravity.CENTER_VERTICAL
            row.setPadding(dpToPx(18), 0, dpToPx(18), 0)
            row.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(32))
            row.setOnClickListener(
                RenameSegmentTypeClickListener(
                    type, segments, index, activeSegmentIndexRef, activity, segmentLayouts, segmentTexts,
                    segmentClearButtons, segmentHints, currentModeRef, previewContainer, previewSection,
                    selectedDevices, numberDigitsRef, numberStartRef, previewScrollView, scrollTrack,
                    scrollThumb, popupWindowRef, ruleSection, customSection, numberDigitsText,
                    numberStartText, customCountText, namesInput, ruleTextWatcher
                )
            )
            menuLayout.addView(row)
        }
        val popup = PopupWindow(menuLayout, menuWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        popup.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popup.isOutsideTouchable = true
        popupWindowRef.element = popup
        popup.showAsDropDown(anchor, (anchor.width - menuWidth) / 2, 0)
    }

    /**
     * Redraws what depends on the mode, as the rename dialog's local updateModeUi does: the switch
     * shows CUSTOM as selected with its icon turned 180 degrees, the editors follow, and the
     * preview is rebuilt in RULE mode and hidden in CUSTOM mode.
     */
    private fun updateModeUi(
        modeSwitchView: View,
        currentModeRef: Ref.ObjectRef<BatchRenameMode>,
        modeSwitchTrack: View,
        modeSwitchIcon: ImageView,
        activity: DeviceListActivity,
        previewContainer: LinearLayout,
        previewSection: View,
        selectedDevices: List<DeviceInfo>,
        segments: MutableList<RenameSegmentState>,
        numberDigitsRef: Ref.IntRef,
        numberStartRef: Ref.IntRef,
        previewScrollView: ScrollView,
        scrollTrack: View,
        scrollThumb: View,
        activeSegmentIndexRef: Ref.IntRef,
        ruleSection: View,
        customSection: View,
        numberDigitsText: TextView,
        numberStartText: TextView,
        segmentHints: Array<String>,
        customCountText: TextView,
        namesInput: EditText,
        ruleTextWatcher: TextWatcher
    ) {
        val isRule = currentModeRef.element == BatchRenameMode.RULE
        modeSwitchView.isSelected = !isRule
        modeSwitchTrack.isSelected = !isRule
        modeSwitchIcon.rotation = if (isRule) 0f else 180f
        activity.refreshEditors(
            currentModeRef, activeSegmentIndexRef, segments, ruleSection, customSection, numberDigitsText,
            numberDigitsRef, numberStartText, numberStartRef, segmentHints, customCountText, namesInput,
            ruleTextWatcher
        )
        if (isRule) {
            renderPreviewList(
                previewContainer,
                previewSection,
                buildRulePreviewNames(selectedDevices.size, segments, numberDigitsRef.element, numberStartRef.element)
            )
            syncBatchRenamePreviewScrollbar(previewScrollView, previewContainer, scrollTrack, scrollThumb)
        } else {
            previewSection.visibility = View.GONE
        }
    }

    /**
     * Redraws every segment box from its state. It indexes segments by layout position, so
     * segments must be at least as long as segmentLayouts.
     */
    internal fun updateSegmentViews(
        segmentLayouts: Array<LinearLayout>,
        segmentTexts: Array<TextView>,
        segmentClearButtons: Array<ImageView>,
        segments: List<RenameSegmentState>,
        segmentHints: Array<String>,
        activeSegmentIndex: Int,
        currentMode: BatchRenameMode
    ) {
        segmentLayouts.forEachIndexed { index, layout ->
            val segment = segments[index]
            val hasType = segment.type != null
            // The active background appears only in RULE mode and only for the active index, so -1
            // or CUSTOM mode leaves every box plain.
            layout.setBackgroundResource(
                if (currentMode == BatchRenameMode.RULE && activeSegmentIndex == index) {
                    R.drawable.bg_batch_rename_segment_active
                } else {
                    R.drawable.bg_batch_rename_segment
                }
            )
            // Untyped segments show their hint, NUMBER shows its label, and a text type shows its
            // value or its label while blank.
            segmentTexts[index].text = when (val type = segment.type) {
                null -> segmentHints[index]
                RenameSegmentType.NUMBER -> type.label
                else -> if (segment.value.isBlank()) type.label else segment.value
            }
            // Gray text marks a placeholder hint, dark text a typed segment.
            segmentTexts[index].setTextColor(Color.parseColor(if (hasType) "#333333" else "#B3B3B3"))
            // GONE rather than INVISIBLE, so untyped boxes take up no space for the clear button.
            segmentClearButtons[index].visibility = if (hasType) View.VISIBLE else View.GONE
        }
    }

    /**
     * Builds one name per device by joining the segments left to right. With ENGLISH "Cam",
     * NUMBER, start 1 and width 3, two devices give Cam001 and Cam002.
     */
    internal fun buildRulePreviewNames(
        deviceCount: Int,
        segments: List<RenameSegmentState>,
        numberDigits: Int,
        numberStart: Int
    ): List<String> {
        // A text-typed segment with a blank value counts as neither number nor text, so a row
        // holding only that yields no names.
        val hasNumber = segments.any { it.type == RenameSegmentType.NUMBER }
        val hasCustomText = segments.any {
            it.type != null && it.type != RenameSegmentType.NUMBER && it.value.isNotBlank()
        }
        // The empty list signals that the rule is incomplete.
        if (!hasNumber && !hasCustomText) return emptyList()

        val previewNames = mutableListOf<String>()
        for (deviceIndex in 0 until deviceCount) {
            val nameBuilder = StringBuilder()
            segments.forEach { segment ->
                when (segment.type) {
                    RenameSegmentType.NUMBER -> {
                        // padStart only pads and never truncates. Start 98, width 2 and
                        // deviceIndex 3 give 101, not 01.
                        val number = (numberStart + deviceIndex).toString().padStart(numberDigits, '0')
                        nameBuilder.append(number)
                    }

                    // Text values are trimmed before joining, so " Cam " and "Cam" produce the
                    // same name.
                    RenameSegmentType.ENGLISH, RenameSegmentType.CHINESE -> nameBuilder.append(segment.value.trim())
                    // Untyped segments add nothing, so gaps in the row do not leave gaps in the
                    // name.
                    null -> Unit
                }
            }
            // The joined name is trimmed as a whole as well.
            val finalName = nameBuilder.toString().trim()
            // One blank name makes the whole result empty, so callers never get a partial list. A
            // deviceCount of 0 also ends up with an empty list.
            if (finalName.isBlank()) return emptyList()
            previewNames.add(finalName)
        }
        return previewNames
    }

    /*
     * Manages a device list screen: it builds name preview rows, keeps a custom scrollbar thumb in
     * step with a scroll view, opens batch pages through intents, restarts data and screenshot
     * refreshes, and loads clarity (bitrate) options from a system settings request. The bitrate path
     * runs loadBitrateConfig, then handleBitrateConfig, then buildBitrateConfigsFromSettings. That
     * last step fills bitrateConfigsByConfigId as a side effect while it returns the flat list, and
     * handleBitrateConfig then picks defaultBitrateConfig. Any request, response or parse failure ends
     * in applyFallbackBitrateConfig. gridAdapter and progressBar must be set before refreshAllData or
     * hideLoading runs.
     */

    /**
     * The container is cleared on every call, so repeated calls replace rows instead of adding to
     * them. An empty list hides the whole section.
     */
    internal fun renderPreviewList(previewContainer: LinearLayout, previewSection: View, names: List<String>) {
        previewContainer.removeAllViews()
        if (names.isEmpty()) {
            previewSection.visibility = View.GONE
            return
        }
        previewSection.visibility = View.VISIBLE
        names.forEachIndexed { index, name ->
            previewContainer.addView(TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dpToPx(34)
                ).apply {
                    // Only rows after the first get the 8dp top margin, so spacing appears between
                    // rows and never above the first one.
                    if (index > 0) topMargin = dpToPx(8)
                }
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dpToPx(8), 0, dpToPx(8), 0)
                text = name
                textSize = 15f
                setTextColor(Color.parseColor("#555555"))
            })
        }
    }

    internal fun syncBatchRenamePreviewScrollbar(
        scrollView: ScrollView,
        contentView: View,
        trackView: View,
        thumbView: View
    ) {
        // Runs after the next layout pass, so the measured heights used below are current rather
        // than zero.
        scrollView.post {
            val viewportHeight = scrollView.height
            val contentHeight = contentView.height
            val maxScroll = (contentHeight - viewportHeight).coerceAtLeast(0)
            // The scrollbar is hidden when the views are unmeasured or the content fits, which
            // also keeps maxScroll from being zero in the division below.
            if (viewportHeight <= 0 || contentHeight <= viewportHeight || maxScroll == 0) {
                trackView.visibility = View.GONE
                thumbView.visibility = View.GONE
                return@post
            }

            trackView.visibility = View.VISIBLE
            thumbView.visibility = View.VISIBLE

            // Falls back to the viewport height minus 48dp while the track has no measured height.
            val trackHeight = trackView.height.takeIf { it > 0 } ?: (viewportHeight - dpToPx(48))
            // Thumb size is proportional to the visible fraction. For example, viewport 400,
            // content 1000 and track 352 give 140.8, truncated to 140, then clamped to at least
            // 36dp and at most the track.
            val thumbHeight = (viewportHeight.toFloat() / contentHeight * trackHeight)
                .toInt()
                .coerceAtLeast(dpToPx(36))
                .coerceAtMost(trackHeight)
            val thumbTravel = (trackHeight - thumbHeight).coerceAtLeast(0)
            // Thumb offset is its free travel scaled by scroll progress. For example, travel 212
            // with scrollY 300 of maxScroll 600 gives 106.
            val thumbTop = (thumbTravel * (scrollView.scrollY.toFloat() / maxScroll.toFloat())).toInt()

            val layoutParams = thumbView.layoutParams as FrameLayout.LayoutParams
            layoutParams.height = thumbHeight
            // The cast requires the thumb to sit in a FrameLayout. Adding trackView.top places the
            // thumb relative to the track, not the parent's top edge.
            layoutParams.topMargin = trackView.top + thumbTop
            thumbView.layoutParams = layoutParams
        }
    }

    private fun openBatchAppOperationPage(selectedDevices: List<DeviceInfo>, operationMode: String) {
        val intent = Intent(this, BatchUninstallActivity::class.java)
        // Only the phone_id values are passed, as an int array, together with the mode string for
        // the target page.
        intent.putExtra("extra_selected_device_ids", selectedDevices.map { it.phone_id }.toIntArray())
        intent.putExtra("extra_operation_mode", operationMode)
        startActivity(intent)
    }

    private fun refreshAllData() {
        showLoading()
        // The settings callback redraws the grid only while the activity is not finishing or
        // destroyed.
        PublicAgreementHelper.fetchAndCachePublicSettings(this) {
            if (!isFinishing && !isDestroyed) {
                gridAdapter.notifyDataSetChanged()
            }
        }
        // Periodic work is stopped and pending screenshot requests cancelled before the cache is
        // cleared. Only after that are visible screenshots requested again.
        stopPeriodicDeviceRefresh()
        stopPeriodicScreenshotRefresh()
        cancelAllScreenshotRequests()
        gridAdapter.clearScreenshotCache()
        refreshVisibleDevicesScreenshots(true)
        // The device reload and both periodic refreshes restart 150 ms later on the main looper,
        // after the clearing steps above.
        Handler(Looper.getMainLooper()).postDelayed({
            loadDeviceData()
            startPeriodicDeviceRefresh()
            startPeriodicScreenshotRefresh()
        }, 150L)
    }

    private fun showBatchOperationDialog() {
        // Bottom sheet style dialog. Each button below starts its own activity and then dismisses
        // the dialog.
        val dialog = Dialog(this, R.style.BottomDialogStyle)
        val view = layoutInflater.inflate(R.layout.dialog_batch_operation, null)
        dialog.setContentView(view)

        val window = dialog.window
        // The window can be null, so size and gravity are applied only when it exists. Width fills
        // the screen and height wraps the content.
        window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        window?.setGravity(Gravity.BOTTOM)

        view.findViewById<View>(R.id.btn_close).setOnClickListener { dialog.dismiss() }

        view.findViewById<View>(R.id.btn_batch_buy).setOnClickListener {
            startActivity(Intent(this, PurchaseActivity::class.java))
            dialog.dismiss()
        }

        view.findViewById<View>(R.id.btn_batch_spend).setOnClickListener {
            startActivity(Intent(this, BatchRenewActivity::class.java))
            dialog.dismiss()
        }

        view.findViewById<View>(R.id.btn_upload_file).setOnClickListener {
            startActivity(Intent(this, CloudDiskActivity::class.java))
            dialog.dismiss()
        }

        view.findViewById<View>(R.id.btn_restart_device).setOnClickListener {
            startActivity(Intent(this, BatchRestartActivity::class.java))
            dialog.dismiss()
        }

        view.findViewById<View>(R.id.btn_batch_manage).setOnClickListener {
            startActivity(Intent(this, GroupManageActivity::class.java))
            dialog.dismiss()
        }

        view.findViewById<View>(R.id.btn_restore_factory).setOnClickListener {
            startActivity(Intent(this, BatchRestoreFactoryActivity::class.java))
            dialog.dismiss()
        }

        dialog.show()
    }

    internal fun hideLoading() {
        progressBar.visibility = View.GONE
    }

    /**
     * 加载码率配置
     */
    private fun loadBitrateConfig() {
        // Asks the settings endpoint for the display clarity entries. Any result ends in either
        // handleBitrateConfig or the fallback.
        RetrofitManager.apiService.getSystemSettingList(
            SystemSettingListRequest(
                "display",
                "clarity",
                1,
                20
            )
        ).enqueue(object : Callback<BaseResponse<SystemSettingListData>> {
            override fun onResponse(
                call: Call<BaseResponse<SystemSettingListData>>,
                response: Response<BaseResponse<SystemSettingListData>>
            ) {
                // An HTTP error, a null body, or a code that PurchasePackageUiMapper does not
                // accept as success each leads to applyFallbackBitrateConfig.
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null && PurchasePackageUiMapper.isSuccess(body.code)) {
                        val data = body.data
                        handleBitrateConfig(data.list)
                    } else {
                        Log.e("DeviceListActivity", "获取码率配置失败: ${body?.msg}")
                        // 使用兜底配置
                        applyFallbackBitrateConfig()
                    }
                } else {
                    Log.e("DeviceListActivity", "获取码率配置网络请求失败: ${response.code()}")
                    // 使用兜底配置
                    applyFallbackBitrateConfig()
                }
            }

            // Connection errors or exceptions thrown by the call also fall back, so the screen
            // always ends up with some configuration.
            override fun onFailure(call: Call<BaseResponse<SystemSettingListData>>, t: Throwable) {
                Log.e("DeviceListActivity", "获取码率配置网络连接失败", t)
                // 使用兜底配置
                applyFallbackBitrateConfig()
            }
        })
    }

    /**
     * 处理码率配置
     */
    private fun handleBitrateConfig(settings: List<SystemSettingItem>) {
        val fetchedConfigs = buildBitrateConfigsFromSettings(settings)
        // An empty parse result triggers the fallback and leaves bitrateConfigList as it was.
        if (fetchedConfigs.isEmpty()) {
            Log.e("DeviceListActivity", "公共配置画质为空，使用兜底配置")
            applyFallbackBitrateConfig()
            return
        }
        
        bitrateConfigList.clear()
        bitrateConfigList.addAll(fetchedConfigs)
        
        Log.d("DeviceListActivity", "公共配置画质数量: ${bitrateConfigList.size}")
        
        // 打印所有画质信息
        bitrateConfigList.forEachIndexed { index, config ->
            Log.d("DeviceListActivity", "配置 ${index + 1}:")
            Log.d("DeviceListActivity", "  ID: ${config.id}")
            Log.d("DeviceListActivity", "  名称: ${config.name}")
            Log.d("DeviceListActivity", "  最大分辨率: ${config.maxSize}")
            Log.d("DeviceListActivity", "  视频码率: ${config.videoBitRate}")
            Log.d("DeviceListActivity", "  音频码率: ${config.audioBitRate}")
            Log.d("DeviceListActivity", "  帧率: ${config.fps}")
            Log.d("DeviceListActivity", "----------------------------------------")
        }
        
        // 查找保存的清晰度名称对应的配置
        val lastStreamQualityName = getLastStreamQualityName()
        // If the saved name is, for example, missing from the list, the first entry is chosen.
        // Saving that name afterwards means the stored name matches a real entry whenever the list
        // is non-empty.
        defaultBitrateConfig = bitrateConfigList.find { it.name == lastStreamQualityName }
            ?: bitrateConfigList.firstOrNull() // 如果找不到匹配的，使用第一个
        
        // 保存当前选择的清晰度名称
        defaultBitrateConfig?.name?.let { saveLastStreamQualityName(it) }
        
        Log.d("DeviceListActivity", "设置默认码率配置: ${defaultBitrateConfig?.name}")
    }

    private fun buildBitrateConfigsFromSettings(settings: List<SystemSettingItem>): List<BitrateConfig> {
        // Uses the first setting that is enabled and public and whose key is either exactly
        // display.clarity or contains clarity under the display category. If none matches, the
        // result is an empty list.
        val clarity = settings.firstOrNull {
            it.enabled == 1 &&
                it.isPublic == 1 &&
                (it.key == "display.clarity" || (it.category == "display" && it.key.contains("clarity")))
        } ?: return emptyList()

        return try {
            // A missing or non-object value returns empty before the map is cleared, so existing
            // map entries stay in place in that case.
            val jsonObject = clarity.value?.takeIf { it.isJsonObject }?.asJsonObject ?: return emptyList()
            val resultList = mutableListOf<BitrateConfig>()
            bitrateConfigsByConfigId.clear()
            val maxSizes = jsonObject.getAsJsonArray("option_max_sizes")
            val options = jsonObject.getAsJsonArray("options")
            options?.forEachIndexed { index, item ->
                val raw = item.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
                val fallbackName = "画质${index + 1}"
                // option_max_sizes is matched to options by index. A missing, non-numeric or
                // non-positive entry becomes 1080.
                val maxSize = maxSizes
                    ?.takeIf { index < it.size() }
                    ?.get(index)
                    ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
                    ?.asInt
                    ?.takeIf { it > 0 }
                    ?: 1080
                // The id is clarity.id × 100 + index + 1, so clarity id 7 and option index 2 give
                // 703. Options that cannot be parsed are skipped.
                parseClarityConfigText(raw, clarity.id * 100 + index + 1, fallbackName, maxSize)
                    ?.let { resultList.add(it) }
            }

            jsonObject.getAsJsonArray("profiles")?.forEachIndexed { profileIndex, profileElement ->
                val profile = profileElement.takeIf { it.isJsonObject }?.asJsonObject ?: return@forEachIndexed
                // A profile is skipped unless it is an object with a positive numeric config_id.
                val configId = profile.get("config_id")
                    ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
                    ?.asInt
                    ?.takeIf { it > 0 } ?: return@forEachIndexed
                val profileConfigs = mutableListOf<BitrateConfig>()
                profile.getAsJsonArray("options")?.forEachIndexed { optionIndex, optionElement ->
                    parseClarityProfileOption(
                        optionElement,
                        clarity.id * 10000 + profileIndex * 100 + optionIndex + 1,
                        "画质${optionIndex + 1}"
                    )?.let { profileConfigs.add(it) }
                }
                // Profiles with no parsable options are not stored, so every map value is
                // non-empty.
                if (profileConfigs.isNotEmpty()) {
                    bitrateConfigsByConfigId[configId] = profileConfigs
                }
            }

            if (resultList.isEmpty()) {
                // When there are no flat options, the first stored profile's list is used.
                // mutableMapOf keeps insertion order, so this is the earliest valid profile.
                bitrateConfigsByConfigId.values.firstOrNull() ?: emptyList()
            } else {
                resultList
            }
        } catch (e: Exception) {
            Log.e("DeviceListActivity", "解析公共配置画质失败", e)
            // Any parse exception empties the map and returns an empty list, which makes
            // handleBitrateConfig use the fallback.
            bitrateConfigsByConfigId.clear()
            emptyList()
        }
    }

    /*
     * Drives the device list screen's launch path into a streaming session and its login-notice
     * popups. Starting a session runs through an optional control confirmation, then an optional
     * mobile-data confirmation, and only then pauses the grid and opens the streaming screen. Notices
     * are parsed from system settings into sorted configs, filtered per user, and shown at most once
     * per app session. Clarity profiles are turned from JSON objects into bitrate options, with
     * invalid entries dropped.
     */

    /**
     * Returns null unless the element is an object with positive numeric frame_rate and bitrate.
     * Missing or non-positive max_size falls back to 1080, and a blank name falls back to
     * modelName. For example {"frame_rate":30,"bitrate":0} yields null, while
     * {"frame_rate":30,"bitrate":4000000} yields size 1080 and the model name.
     */
    private fun parseClarityProfileOption(
        item: JsonElement,
        index: Int,
        modelName: String
    ): BitrateConfig? {
        if (!item.isJsonObject) return null

        val obj = item.asJsonObject
        val frameRate = obj.get("frame_rate")
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
            ?.asInt
            ?.takeIf { it > 0 }
            ?: return null

        val videoBitrate = obj.get("bitrate")
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
            ?.asInt
            ?.takeIf { it > 0 }
            ?: return null

        val maxSize = obj.get("max_size")
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
            ?.asInt
            ?.takeIf { it > 0 }
            ?: 1080

        val name = obj.get("name")
            ?.takeIf { it.isJsonPrimitive }
            ?.asString
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: modelName

        // The fifth argument is always the fixed 128000; the index passed in becomes the option's
        // position.
        return BitrateConfig(
            index,
            name,
            maxSize,
            videoBitrate,
            128000,
            frameRate
        )
    }

    /**
     * Confirmations are chained through callbacks, so nothing launches until every enabled prompt
     * is confirmed. Cancelling either dialog only dismisses it and drops the launch.
     */
    private fun launchStreamingActivityWithTrafficHint(
        deviceInfo: DeviceInfo,
        wsUrl: String,
        bitrateOptions: ArrayList<BitrateConfig>,
        userId: String,
        identifyId: String
    ) {
        // Pausing the grid and cancelling screenshot requests happen before the new screen starts.
        // The isInitialized check guards against launching before the adapter exists.
        val launchAction = {
            isActivityPaused = true
            if (::gridAdapter.isInitialized) {
                gridAdapter.setPaused(true)
            }
            cancelAllScreenshotRequests()
            ScrcpyActivityRefactored.startActivity(
                this,
                wsUrl,
                720,
                1280,
                bitrateOptions,
                userId,
                identifyId,
                deviceInfo.phone_identify,
                "${deviceInfo.vip_level} ${deviceInfo.android_version} ${deviceInfo.nick_name}",
                deviceInfo.device_designation ?: "",
                deviceInfo.nick_name ?: "",
                isViewOnlyDevice(deviceInfo)
            )
        }
        // The mobile-data prompt appears only when the traffic hint setting is on and the current
        // network is cellular. Otherwise the launch runs immediately.
        val showTrafficConfirmIfNeeded = {
            if (StreamSettingsHelper.isTrafficHintEnabled(this) &&
                StreamSettingsHelper.isCellularNetwork(this)
            ) {
                showStyledConfirmDialog(
                    title = "流量提示",
                    message = "您当前使用的是数据流量，确定继续控制设备？",
                    confirmText = "继续",
                    onConfirm = launchAction
                )
            } else {
                launchAction()
            }
        }

        // When the control hint is on, the traffic check runs only after the user confirms, so
        // both prompts may appear in sequence.
        if (StreamSettingsHelper.isControlHintEnabled(this)) {
            showStyledConfirmDialog(
                title = "控制提示",
                message = "是否控制该设备？",
                confirmText = "继续",
                onConfirm = showTrafficConfirmIfNeeded
            )
        } else {
            showTrafficConfirmIfNeeded()
        }
    }

    /**
     * Builds a one-off dialog from dialog_batch_confirm with the given texts. Both buttons dismiss
     * it, and only confirm runs the callback.
     */
    private fun showStyledConfirmDialog(
        title: String,
        message: String,
        confirmText: String = "确认",
        onConfirm: () -> Unit
    ) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_batch_confirm, null)
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        dialogView.findViewById<TextView>(R.id.tv_dialog_title).text = title
        dialogView.findViewById<TextView>(R.id.tv_dialog_message).text = message
        dialogView.findViewById<TextView>(R.id.btn_dialog_confirm).text = confirmText

        dialogView.findViewById<View>(R.id.btn_dialog_cancel).setOnClickListener {
            dialog.dismiss()
        }
        dialogView.findViewById<View>(R.id.btn_dialog_confirm).setOnClickListener {
            // Dismissing before calling onConfirm means a callback that opens another dialog does
            // not stack it on top of this one.
            dialog.dismiss()
            onConfirm()
        }

        // The transparent window background lets the inflated layout's own styling show instead of
        // the default dialog frame.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
    }

    /**
     * Parsing runs before the session check, so its cost is paid even when the popup is skipped.
     */
    private fun maybeShowLoginNotice(settings: List<SystemSettingItem>) {
        val configs = parseAppNoticeConfigs(settings)
        val userId = getUserId()
        if (AppNoticeSessionHelper.hasShownInSession(userId)) {
            Log.d("DeviceListActivity", "当前应用会话内已展示通知，跳过重复弹窗")
            return
        }
        val eligibleConfigs = configs.filter { shouldShowAppNotice(it, userId) }

        if (eligibleConfigs.isEmpty()) {
            Log.d("DeviceListActivity", "本次登录没有需要展示的通知弹窗")
            return
        }

        // The session is marked before the dialog is shown, so a repeat call during the same
        // session returns early even if this dialog is still open.
        AppNoticeSessionHelper.markShown(userId)
        showAppNoticeDialog(eligibleConfigs, userId)
    }

    /**
     * Uses the first enabled, public setting whose key is exactly app.notice.config, or whose
     * category is app and whose key contains notice.config. It returns an empty list if there is
     * no such setting, its value is not an object, or root enabled is false. Any exception, such
     * as a non-numeric show_interval, makes the whole result empty rather than dropping a single
     * item.
     */
    private fun parseAppNoticeConfigs(
        settings: List<SystemSettingItem>
    ): List<AppNoticeConfig> {
        val configSetting = settings.firstOrNull {
            it.enabled == 1 &&
                it.isPublic == 1 &&
                (
                    it.key == "app.notice.config" ||
                        (it.category == "app" && it.key.contains("notice.config"))
                    )
        } ?: return emptyList()

        return try {
            val root = configSetting.value?.takeIf { it.isJsonObject }?.asJsonObject ?: return emptyList()
            val rootEnabled = root.get("enabled")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: true
            if (!rootEnabled) return emptyList()

            val itemArray = root.getAsJsonArray("items")
            // If items is missing or empty, the root object itself is treated as the only notice.
            val itemObjects = if (itemArray != null && itemArray.size() > 0) {
                itemArray.mapNotNull { item ->
                    item.takeIf { it.isJsonObject }?.asJsonObject
                }
            } else {
                listOf(root)
            }

            val configs = mutableListOf<AppNoticeConfig>()
            itemObjects.forEachIndexed { index, obj ->
                val itemEnabled = obj.get("enabled")
                    ?.takeIf { it.isJsonPrimitive }
                    ?.asBoolean
                    ?: true
                if (!itemEnabled) return@forEachIndexed

                // Anything other than image, including blank or unknown types, is treated as text
                // further down.
                val type = obj.get("type")
                    ?.takeIf { it.isJsonPrimitive }
                    ?.asString
                    ?.trim()
                    ?.lowercase(Locale.ROOT)
                    ?.ifBlank { "text" }
                    ?: "text"

                // An empty title falls back to the setting's name, and a blank name falls back to
                // a fixed default.
                val title = obj.get("title")
                    ?.takeIf { it.isJsonPrimitive }
                    ?.asString
                    .orEmpty()
                    .trim()
                    .ifBlank { configSetting.name.ifBlank { "通知" } }

                val content = obj.get("content")
                    ?.takeIf { it.isJsonPrimitive }
                    ?.asString
                    ?.trim()
                    .orEmpty()

                val contentHtml = obj.get("content_html")
                    ?.takeIf { it.isJsonPrimitive }
                    ?.asString
                    ?.trim()
                    .orEmpty()

                val imageUrl = obj.get("image_url")
                    ?.takeIf { it.isJsonPrimitive }
                    ?.asString
                    ?.trim()
                    .orEmpty()

                val resolvedImageUrl = resolvePublicSettingUrl(imageUrl)

                // Values outside once, daily and interval become every, so "weekly" ends up as
                // every.
                val showMode = obj.get("show_mode")
                    ?.takeIf { it.isJsonPrimitive }
                    ?.asString
                    ?.trim()
                    ?.lowercase(Locale.ROOT)
                    ?.ifBlank { "every" }
                    ?.takeIf { it == "once" || it == "daily" || it == "interval" }
                    ?: "every"

                // Values below 1 are raised to 1, so 0 or -3 become 1.
                val showInterval = obj.get("show_interval")
                    ?.takeIf { it.isJsonPrimitive }
                    ?.asInt
                    ?.coerceAtLeast(1)
                    ?: 1

                val resolvedType = if (type == "image") "image" else "text"
                // Text notices need content or HTML. Image notices need an image URL or plain
                // content, so an image item with text but no URL is still kept.
                if (resolvedType == "text" && content.isBlank() && contentHtml.isBlank()) {
                    return@forEachIndexed
                }
                if (resolvedType == "image" && resolvedImageUrl.isBlank() && content.isBlank()) {
                    return@forEachIndexed
                }

                // Items without an id get a positional one. For example, the second item of
                // setting 7 becomes legacy-7-2, which changes if items are reordered.
                val id = obj.get("id")
                    ?.takeIf { it.isJsonPrimitive }
                    ?.asString
                    ?.trim()
                    ?.ifBlank { null }
                    ?: "legacy-${configSetting.id}-${index + 1}"

                val activateInfoId = obj.get("activate_info_id")
                    ?.takeIf { it.isJsonPrimitive }
                    ?.asInt
                    ?.coerceAtLeast(0)
                    ?: 0

                // The default sort is the 1-based position. Because sortedBy is stable, items with
                // equal sort values keep their parse order.
                val sort = obj.get("sort")
                    ?.takeIf { it.isJsonPrimitive }
                    ?.asInt
                    ?: (index + 1)

                // Joins the displayed fields with "|". Any change to id, text, URL, type, mode,
                // interval or activate id therefore produces a different string.
                val signature = listOf(
                    id,
                    title,
                    content,
                    contentHtml,
                    resolvedImageUrl,
                    resolvedType,
                    showMode,
                    showInterval.toString(),
                    activateInfoId.toString()
                ).joinToString("|")

                configs.add(
                    AppNoticeConfig(
                        id,
                        title,
                        content,
                        contentHtml,
                        resolvedImageUrl,
                        resolvedType,
                        showMode,
                        showInterval,
                        activateInfoId,
                        sort,
                        signature
                    )
                )
            }

            configs.sortedBy { it.sort }
        } catch (e: Exception) {
            Log.e("DeviceListActivity", "parseAppNoticeConfigs failed", e)
            emptyList()
        }
    }

    /*
     * Decides which app notices a user sees and pages them in a dialog, picks and remembers a stream
     * quality, loads VIP levels into the list adapter and runs a periodic screenshot refresh. Notices
     * pass isAppNoticeRelevantToCurrentUser and shouldShowAppNotice, then show one after another in a
     * single non-cancelable dialog. Its confirm button records each notice's show time in
     * SharedPreferences under a per-user key. Stream quality comes from a per-config list, the global
     * list or a built-in fallback, and the chosen name is saved so the next pick prefers it. VIP
     * levels arrive asynchronously and require listAdapter to be initialized first.
     */
    private var filteredList = mutableListOf<DeviceInfo>()
    private val favoriteDeviceIds = mutableSetOf<String>()
    private var showFavoritesOnly = false
    private var keyword = ""
    private var currentAppliedSortLabel: String = ""
    private var currentSortAsc: Boolean = true
    private lateinit var fastScrollerView: FastScrollerView

    /**
     * Reads targetUserIdsJson as a user id array, a level name array or an expression, depending
     * on targetType. Any parse failure makes the notice irrelevant, while an unrecognized
     * targetType makes it relevant to everyone.
     */
    private fun isAppNoticeRelevantToCurrentUser(config: AppNoticeConfig, userId: Int, vipLevel: String, accountDays: Int): Boolean {
        return when (config.targetType) {
            "selected" -> {
                // Users without a positive id (anonymous) can never be in a selected list.
                if (userId <= 0) {
                    false
                } else {
                    try {
                        val raw = config.targetUserIdsJson.trim()
                        if (raw.isBlank() || raw == "[]" || raw == "{}") {
                            false
                        } else {
                            // Example: "[12, 34]" with userId 34 matches on the second element;
                            // non-numeric entries read as -1 and so never equal a positive id.
                            val arr = JSONArray(raw)
                            var matched = false
                            for (i in 0 until arr.length()) {
                                if (arr.optInt(i, -1) == userId) {
                                    matched = true
                                    break
                                }
                            }
                            matched
                        }
                    } catch (_: Exception) {
                        false
                    }
                }
            }
            "vip_level" -> {
                // Level names are compared trimmed and case-sensitively, e.g. ["Gold", " Silver "]
                // matches vipLevel "Silver".
                if (vipLevel.isBlank()) {
                    false
                } else {
                    try {
                        val arr = JSONArray(config.targetUserIdsJson)
                        var matched = false
                        for (i in 0 until arr.length()) {
                            if (arr.optString(i).trim() == vipLevel.trim()) {
                                matched = true
                                break
                            }
                        }
                        matched
                    } catch (_: Exception) {
                        false
                    }
                }
            }
            "boolean_expression" -> {
                try {
                    val expr = config.targetUserIdsJson.trim()
                    // This return leaves the whole method, so an empty expression hides the
                    // notice.
                    if (expr.isEmpty()) return false
                    fun parsePrimary(raw: String): Pair<String, String?> {
                        val eqIndex = raw.indexOf('=')
                        if (eqIndex <= 0) return raw.trim() to null
                        val variable = raw.substring(0, eqIndex).trim()
                        val value = raw.substring(eqIndex + 1).trim().trim('\'', '"')
                        return variable to value
                    }

                    // Evaluates one comparison term. Keywords are matched on a lowercased copy,
                    // but numbers and vip values are read from the original term, so "VIP=Gold"
                    // compares against "Gold".
                    fun evalPrimary(raw: String): Boolean {
                        val term = raw.trim()
                        if (term.isEmpty()) return false
                        val lower = term.lowercase()
                        // Order matters: "days>=5" also starts with "days>", and if that branch
                        // came first it would parse "=5", get null and compare against
                        // Int.MAX_VALUE.
                        return when {
                            lower == "vip=true" || lower == "is_vip" -> vipLevel.isNotBlank()
                            lower == "vip=false" || lower == "!is_vip" -> vipLevel.isBlank()
                            lower == "vip" -> vipLevel.isNotBlank()
                            lower == "uid=0" -> userId <= 0
                            // An unparsable number falls back to Int.MAX_VALUE for greater-than
                            // tests and Int.MIN_VALUE for less-than and equality tests, which
                            // makes the term false for any ordinary count.
                            lower.startsWith("days>=") -> accountDays >= (term.substringAfter(">=").trim().toIntOrNull() ?: Int.MAX_VALUE)
                            lower.startsWith("days>") -> accountDays > (term.substringAfter(">").trim().toIntOrNull() ?: Int.MAX_VALUE)
                            lower.startsWith("days<=") -> accountDays <= (term.substringAfter("<=").trim().toIntOrNull() ?: Int.MIN_VALUE)
                            lower.startsWith("days<") -> accountDays < (term.substringAfter("<").trim().toIntOrNull() ?: Int.MIN_VALUE)
                            lower.startsWith("days=") -> accountDays == (term.substringAfter("=").trim().toIntOrNull() ?: Int.MIN_VALUE)
                            // "uid>0" and "uid=0" are checked before the general uid prefixes;
                            // "uid=0" matches any id of zero or below.
                            lower == "uid>0" -> userId > 0
                            lower.startsWith("uid>=") -> userId >= (term.substringAfter(">=").trim().toIntOrNull() ?: Int.MAX_VALUE)
                            lower.startsWith("uid>") -> userId > (term.substringAfter(">").trim().toIntOrNull() ?: Int.MAX_VALUE)
                            lower.startsWith("uid<=") -> userId <= (term.substringAfter("<=").trim().toIntOrNull() ?: Int.MIN_VALUE)
                            lower.startsWith("uid<") -> userId < (term.substringAfter("<").trim().toIntOrNull() ?: Int.MIN_VALUE)
                            lower.startsWith("uid=") -> userId == (term.substringAfter("=").trim().toIntOrNull() ?: Int.MIN_VALUE)
                            // Reached only after the vip=true and vip=false keywords are ruled
                            // out; the level must equal the value exactly once quotes are
                            // stripped.
                            lower.startsWith("vip=") -> {
                                val expect = term.substringAfter("=").trim().trim('\'', '"')
                                vipLevel == expect
                            }
                            else -> false
                        }
                    }

                    // Recursive-descent parser over single-character operators: '|' is OR, '&' is
                    // AND and binds tighter, parentheses group. Example: for a 45-day VIP,
                    // "days>=30&vip|uid=0" is (true and true) or false, which is true.
                    fun evalLogicExpr(raw: String): Boolean {
                        var index = 0
                        // Removing spaces lets "days >= 30 & vip" parse the same as
                        // "days>=30&vip".
                        val text = raw.replace(" ", "")

                        // Both helpers return the NUL character at end of input, which matches no
                        // operator or parenthesis, so every loop stops there.
                        fun peek() = if (index < text.length) text[index] else '\u0000'
                        fun next(): Char = if (index < text.length) text[index++] else '\u0000'
                        // A local function can't name one declared after it, so atom reaches
                        // orExpr through this reference, set once orExpr exists.
                        lateinit var orExprRef: () -> Boolean

                        fun atom(): Boolean {
                            if (peek() == '(') {
                                next()
                                val value = orExprRef()
                                // A missing closing parenthesis is tolerated; the group simply
                                // ends at end of input.
                                if (peek() == ')') next()
                                return value
                            }
                            val sb = StringBuilder()
                            // Collects the raw term up to the next operator or closing
                            // parenthesis, so a term itself cannot contain '&', '|' or ')'.
                            while (index < text.length) {
                                val ch = peek()
                                if (ch == '&' || ch == '|' || ch == ')') break
                                sb.append(next())
                            }
                            return evalPrimary(sb.toString())
                        }

                        fun andExpr(): Boolean {
                            var value = atom()
                            while (peek() == '&') {
                                next()
                                // The right-hand atom is parsed before combining so the cursor
                                // always moves past it; value && atom() would skip parsing it when
                                // value is false and leave its text behind.
                                val rhs = atom()
                                value = value && rhs
                            }
                            return value
                        }

                        fun orExpr(): Boolean {
                            var value = andExpr()
                            while (peek() == '|') {
                                next()
                                // Same reasoning as andExpr: the right side is parsed even when
                                // value is already true.
                                val rhs = andExpr()
                                value = value || rhs
                            }
                            return value
                        }
                        orExprRef = ::orExpr

                        // Parsing stops at the first character no rule consumes, and anything
                        // after it is ignored.
                        return orExpr()
                    }

                    evalLogicExpr(expr)
                } catch (_: Exception) {
                    false
                }
            }
            else -> true
        }
    }

    /**
     * Gates by config.showMode using the last-shown time stored under
     * buildAppNoticeLastShownAtKey, where 0 means never shown.
     */
    private fun shouldShowAppNotice(config: AppNoticeConfig, userId: Int): Boolean {
        val sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val key = buildAppNoticeLastShownAtKey(userId, config)
        val lastShownAt = sp.getLong(key, 0L)
        // "every" shows on each call regardless of history, so it is tested before the stored time
        // matters.
        if (config.showMode == "every") return true
        if (lastShownAt <= 0L) return true
        // Every mode shows the first time; "once" never shows again after that.
        if (config.showMode == "once") return false
        if (config.showMode == "daily") {
            val last = Calendar.getInstance().apply { timeInMillis = lastShownAt }
            val now = Calendar.getInstance()
            // Compares calendar year and day of year in the device's default time zone, so a
            // notice shown at 23:50 can show again ten minutes later.
            val sameDay = last.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
                last.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
            return !sameDay
        }
        // Other modes use showIntervalDays, e.g. 3 days is 259,200,000 ms; zero or less passes
        // whenever the current time is not earlier than the stored one.
        val intervalMs = config.showIntervalDays * 24L * 60L * 60L * 1000L
        return System.currentTimeMillis() - lastShownAt >= intervalMs
    }

    /**
     * Called per page from the confirm button, so notices the user never reaches keep their
     * previous record.
     */
    private fun markAppNoticeShown(config: AppNoticeConfig, userId: Int) {
        val sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        sp.edit().putLong(buildAppNoticeLastShownAtKey(userId, config), System.currentTimeMillis()).apply()
    }

    /**
     * Scoped by user id (or "anonymous" for ids of zero or less), notice id and the hash of
     * config.signature, so a changed signature normally gives a new key and the notice counts as
     * never shown.
     */
    private fun buildAppNoticeLastShownAtKey(userId: Int, config: AppNoticeConfig): String {
        val uidKey = if (userId > 0) userId.toString() else "anonymous"
        return "app_notice_last_shown_at_${uidKey}_${config.id}_${config.signature.hashCode()}"
    }

    /**
     * Pages through configs in the given order inside one dialog, assuming the caller has already
     * filtered them.
     */
    private fun showAppNoticeDialog(configs: List<AppNoticeConfig>, userId: Int) {
        if (configs.isEmpty()) return
        // Skips when the activity can no longer host a window, and when a notice dialog is already
        // visible, so overlapping calls do not stack dialogs.
        if (isFinishing || isDestroyed) return
        if (appNoticeDialog?.isShowing == true) return
        val view = layoutInflater.inflate(R.layout.dialog_app_notice, null)
        val dialog = android.app.AlertDialog.Builder(this).setView(view).setCancelable(false).create()
        val title = view.findViewById<android.widget.TextView>(R.id.tv_dialog_title)
        val progress = view.findViewById<android.widget.TextView>(R.id.tv_dialog_progress)
        val contentScrollView = view.findViewById<android.widget.ScrollView>(R.id.sv_dialog_message)
        val contentText = view.findViewById<android.widget.TextView>(R.id.tv_dialog_message)
        val image = view.findViewById<android.widget.ImageView>(R.id.iv_dialog_notice)
        val imageContainer = view.findViewById<View>(R.id.layout_dialog_image)
        val cancelButton = view.findViewById<android.widget.TextView>(R.id.btn_dialog_cancel)
        val buttonDivider = view.findViewById<View>(R.id.view_dialog_action_divider)
        val confirmButton = view.findViewById<android.widget.TextView>(R.id.btn_dialog_confirm)
        val notices = configs
        // Current page, read by bindNotice and both click listeners and advanced only by the
        // confirm button.
        var index = 0

        fun bindNotice() = bindAppNotice(
            notices, index, title, progress, confirmButton, cancelButton, buttonDivider, imageContainer, image,
            contentScrollView, contentText
        )

        // Opens DiscoveryActivity with the current notice's activate_info_id but neither marks the
        // notice shown nor closes the dialog.
        cancelButton.setOnClickListener {
            val activity = notices[index].activateInfoId
            if (activity > 0) {
                startActivity(Intent(this, DiscoveryActivity::class.java).also {
                    it.putExtra("activate_info_id", activity)
                })
            }
        }

        confirmButton.setOnClickListener {
            // Recorded before advancing, so each confirmed page counts as shown even if the last
            // page is never reached.
            markAppNoticeShown(notices[index], userId)
            if (index < notices.lastIndex) {
                index++
                bindNotice()
            } else {
                dialog.dismiss()
            }
        }

        // Clearing the field here re-enables showAppNoticeDialog for later calls.
        dialog.setOnDismissListener {
            appNoticeDialog = null
        }
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        appNoticeDialog = dialog
        // Binding before show means the first page is populated when the dialog appears.
        bindNotice()
        dialog.show()
    }

    /**
     * Fills the notice dialog's views with page index of notices.
     */
    private fun bindAppNotice(
        notices: List<AppNoticeConfig>,
        index: Int,
        title: TextView,
        progress: TextView,
        confirmButton: TextView,
        cancelButton: TextView,
        buttonDivider: View,
        imageContainer: View,
        image: ImageView,
        contentScrollView: ScrollView,
        contentText: TextView
    ) {
        val current = notices[index]
        title.text = current.title
        progress.visibility = if (notices.size > 1) View.VISIBLE else View.GONE
        progress.text = "${index + 1}/${notices.size}"
        // The confirm label switches on the last page, where a tap dismisses instead of
        // advancing.
        confirmButton.text = if (index < notices.lastIndex) "下一条  →" else "我知道了"

        // The secondary button appears only for notices whose activateInfoId is greater than
        // zero.
        val hasActivateButton = current.activateInfoId > 0
        cancelButton.visibility = if (hasActivateButton) View.VISIBLE else View.GONE
        buttonDivider.visibility = if (hasActivateButton) View.VISIBLE else View.GONE
        cancelButton.text = "查看活动"

        // Image layout needs type "image" and a non-blank imageUrl; otherwise the text layout
        // is used, preferring contentHtml in compact HTML mode over plain content.
        if (current.type == "image" && current.imageUrl.isNotBlank()) {
            imageContainer.visibility = View.VISIBLE
            image.visibility = View.VISIBLE
            if (current.content.isBlank()) {
                contentScrollView.visibility = View.GONE
            } else {
                contentScrollView.visibility = View.VISIBLE
                contentText.text = current.content
            }
            Glide.with(this)
                .load(current.imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(image)
        } else {
            // Clearing the Glide request keeps an earlier page's image or pending load from
            // appearing on a text notice.
            Glide.with(this).clear(image)
            imageContainer.visibility = View.GONE
            image.visibility = View.GONE
            contentScrollView.visibility = View.VISIBLE
            contentText.text = if (current.contentHtml.isNotBlank()) {
                HtmlCompat.fromHtml(current.contentHtml, HtmlCompat.FROM_HTML_MODE_COMPACT)
            } else {
                current.content
            }
        }
    }

    /**
     * The notice dialog's confirm step for RenameDialogConfirmClickListener, as the dialog's own
     * confirm button takes it: the page is recorded as shown, then the next page is bound, or the
     * dialog closes after the last one.
     */
    internal fun onAppNoticeConfirmClick(
        notices: List<AppNoticeConfig>,
        indexRef: Ref.IntRef,
        userId: Int,
        dialog: AlertDialog,
        title: TextView,
        progress: TextView,
        confirmButton: TextView,
        cancelButton: TextView,
        imageContainer: View,
        buttonDivider: View,
        image: ImageView,
        contentScrollView: ScrollView,
        contentText: TextView
    ) {
        markAppNoticeShown(notices[indexRef.element], userId)
        if (indexRef.element < notices.lastIndex) {
            indexRef.element++
            bindAppNotice(
                notices, indexRef.element, title, progress, confirmButton, cancelButton, buttonDivider,
                imageContainer, image, contentScrollView, contentText
            )
        } else {
            dialog.dismiss()
        }
    }

    /**
     * 兼容三种配置格式:
     * 1) 完整URL: https://host/path/name.jpg
     * 2) 域名相对路径: /test/static/preview_image/name.jpg
     * 3) 仅路径段: static/preview_image/name.jpg
     */
    private fun resolvePublicSettingUrl(rawUrl: String): String {
        // Blank input yields an empty string rather than the bare base URL.
        if (rawUrl.isBlank()) return ""
        if (rawUrl.startsWith("http://") || rawUrl.startsWith("https://")) return rawUrl
        // Trimming the trailing slash lets "static/a.jpg" get exactly one slash inserted, while a
        // path starting with '/' is appended as is.
        val baseUrl = "https://backend.example/test/".trimEnd('/')
        return if (rawUrl.startsWith("/")) {
            baseUrl + rawUrl
        } else {
            "$baseUrl/$rawUrl"
        }
    }

    // 文本格式: 名称 帧率 码率
    private fun parseClarityConfigText(raw: String, configId: Int, fallbackName: String, fallbackVideoWidth: Int = 1080): BitrateConfig? {
        // Splits on runs of whitespace; the last two tokens are frame rate and bitrate, the rest
        // is the name. Example: "Ultra HD 60 1500000" gives name "Ultra HD", 60 fps, bitrate
        // 1500000.
        val parts = raw.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
        // Fewer than three tokens, or a non-integer in either numeric position, yields null, e.g.
        // "60 1500000" or "HD sixty 800000".
        if (parts.size < 3) return null
        val fps = parts[parts.lastIndex - 1].toIntOrNull() ?: return null
        val bitrate = parts.last().toIntOrNull() ?: return null
        val name = parts.dropLast(2).joinToString(" ").ifBlank { fallbackName }
        // Width falls back to 1080 when zero or negative, and the fifth argument is always 128000
        // for parsed entries.
        return BitrateConfig(configId, name, fallbackVideoWidth.takeIf { it > 0 } ?: 1080, bitrate, 128000, fps)
    }

    /**
     * Installs three built-in qualities only when the list is empty or no default has been picked.
     */
    private fun applyFallbackBitrateConfig() {
        if (bitrateConfigList.isNotEmpty() && defaultBitrateConfig != null) return
        val fallbackDefault = BitrateConfig(1, "高清", 1080, 800000, 128000, 45)
        val fallbackList = listOf(
            fallbackDefault,
            BitrateConfig(2, "超清", 1080, 1500000, 128000, 60),
            BitrateConfig(3, "标清", 1080, 300000, 128000, 30)
        )
        // Replaces rather than appends, so a non-empty list without a default is discarded too.
        bitrateConfigList.clear()
        bitrateConfigList.addAll(fallbackList)
        defaultBitrateConfig = fallbackList.firstOrNull()
        // Persisting the fallback name overwrites any saved preference, so later picks prefer that
        // name.
        defaultBitrateConfig?.name?.let { saveLastStreamQualityName(it) }
        Log.d("DeviceListActivity", "已应用兜底画质配置: ${defaultBitrateConfig?.name}")
    }

    /**
     * Returns a trimmed name, or an empty string when nothing is stored.
     */
    private fun getLastStreamQualityName(): String {
        return DevicePreferenceStore.preferences(this).getString(PREF_LAST_STREAM_QUALITY_NAME, "")?.trim().orEmpty()
    }

    private fun saveLastStreamQualityName(name: String) {
        // Blank names are ignored so an unnamed config never erases the stored preference.
        if (name.isBlank()) return
        DevicePreferenceStore.preferences(this).edit().putString(PREF_LAST_STREAM_QUALITY_NAME, name).apply()
    }

    private fun resolveBitrateConfigs(configId: Int): List<BitrateConfig> {
        return bitrateConfigsByConfigId[configId]?.takeIf { it.isNotEmpty() } ?: bitrateConfigList
    }

    /**
     * Prefers the quality whose name exactly equals the saved one, else the first entry. Example:
     * saved "HD" with [Ultra, HD] picks HD; saved "4K" picks Ultra. The pick becomes
     * defaultBitrateConfig and is saved again.
     */
    private fun resolvePreferredBitrateConfig(configId: Int): BitrateConfig? {
        val configs = resolveBitrateConfigs(configId)
        // With no configs at all, the previous default is returned unchanged and nothing is
        // persisted.
        if (configs.isEmpty()) return defaultBitrateConfig
        val lastQualityName = getLastStreamQualityName()
        val picked = configs.firstOrNull { it.name == lastQualityName } ?: configs.firstOrNull()
        defaultBitrateConfig = picked
        picked?.name?.let { saveLastStreamQualityName(it) }
        Log.d("DeviceListActivity", "本次连接使用画质: ${picked?.name}")
        return picked
    }

    /**
     * Only an HTTP success whose body has code 200 reaches handleVipLevelData; other outcomes are
     * logged and leave vipLevelList unchanged.
     */
    private fun loadVipLevelList() {
        RetrofitManager.apiService.getPurchasePackageAll(1).enqueue(object : Callback<BaseResponse<List<PurchasePackageLevel>>> {
            override fun onResponse(
                call: Call<BaseResponse<List<PurchasePackageLevel>>>,
                response: Response<BaseResponse<List<PurchasePackageLevel>>>
            ) {
                if (response.isSuccessful) {
                    val baseResponse = response.body()
                    if (baseResponse != null && baseResponse.code == 200) {
                        handleVipLevelData(mapToVipLevels(baseResponse.data))
                    } else {
                        Log.e("DeviceListActivity", "获取VIP等级列表失败: ${baseResponse?.msg}")
                    }
                } else {
                    Log.e("DeviceListActivity", "获取VIP等级列表网络请求失败: ${response.code()}")
                }
            }

            override fun onFailure(call: Call<BaseResponse<List<PurchasePackageLevel>>>, t: Throwable) {
                Log.e("DeviceListActivity", "获取VIP等级列表网络连接失败", t)
            }
        })
    }

    /**
     * Serializes each level's device_json map to a JSON string; a null map becomes "{}" and a null
     * list gives an empty result.
     */
    private fun mapToVipLevels(levels: List<PurchasePackageLevel>?): List<VipLevel> {
        val source = levels ?: emptyList()
        return source.map { packageLevel ->
            VipLevel(
                id = packageLevel.id,
                vip_name = packageLevel.vip_name,
                level = packageLevel.level,
                device_json = Gson().toJson(packageLevel.device_json ?: emptyMap<String, Any>())
            )
        }
    }

    private fun handleVipLevelData(levels: List<VipLevel>?) {
        // A null or empty result keeps the previous list and adapter data.
        if (levels.isNullOrEmpty()) {
            Log.e("DeviceListActivity", "VIP等级列表为空")
            return
        }
        vipLevelList.clear()
        vipLevelList.addAll(levels)
        Log.d("DeviceListActivity", "VIP等级列表数量: ${vipLevelList.size}")
        vipLevelList.forEach { vipLevel ->
            Log.d("DeviceListActivity", "VIP等级: id=${vipLevel.id}, name=${vipLevel.vip_name}, device_json=${vipLevel.device_json}")
        }
        // Requires listAdapter to be initialized before the response arrives, since it is
        // lateinit.
        listAdapter.setVipLevelList(vipLevelList)
    }

    /**
     * The Handler uses the main looper, so refreshes run on the UI thread.
     */
    private fun startPeriodicScreenshotRefresh() {
        if (screenshotRefreshHandler == null) {
            screenshotRefreshHandler = Handler(Looper.getMainLooper())
        }
        refreshScreenshotRefreshInterval()
        // Removing pending callbacks first keeps repeated starts from running parallel refresh
        // chains.
        stopPeriodicScreenshotRefresh()
        // The first refresh comes after one full interval, not immediately.
        screenshotRefreshHandler?.postDelayed(screenshotRefreshRunnable, screenshotRefreshIntervalMs)
        Log.d("DeviceListActivity", "开始定时刷新设备截图, interval=${screenshotRefreshIntervalMs}ms")
    }

    private fun stopPeriodicScreenshotRefresh() {
        screenshotRefreshHandler?.removeCallbacks(screenshotRefreshRunnable)
        Log.d("DeviceListActivity", "停止定时刷新设备截图")
    }

    /**
     * Falls back to 5000 ms if reading the cached interval throws.
     */
    private fun refreshScreenshotRefreshInterval() {
        screenshotRefreshIntervalMs = try {
            PublicPreviewImageHelper.getCachedPreviewImageIntervalMs(this)
        } catch (error: Exception) {
            Log.e("DeviceListActivity", "读取预览图轮询间隔失败，使用默认值", error)
            DEFAULT_SCREENSHOT_REFRESH_INTERVAL_SECONDS * 1000L
        }
    }

    /*
     * Shows a device list screen and keeps three pieces of work running on the main thread: a
     * repeating single-login check, a periodic device-list refresh, and batched screenshot refreshes
     * for the rows on screen. Each timer is a Handler that is created on first use, and each start
     * method removes pending callbacks before posting, so only one chain of each timer runs at a time.
     * The rolling notice runs loadAnnouncement, then handleRollingNoticeSettings,
     * parseRollingNoticeConfig and renderCurrentRollingNotice, and any failure along the way ends in
     * hideAnnouncement. rollingNoticeConfig and rollingNoticeIndex hold what is currently shown.
     */

    /**
     * A partial refresh may be skipped by the in-flight and cooldown guards, and it covers at most
     * four visible rows. Passing refreshAllVisible skips both guards and refreshes every visible
     * row in one pass.
     */
    private fun refreshVisibleDevicesScreenshots(refreshAllVisible: Boolean) {
        try {
            if (!refreshAllVisible && isDeviceRefreshInFlight) {
                android.util.Log.d("DeviceListActivity", "跳过截图刷新：设备列表刷新进行中")
                return
            }
            // For example, if data was applied 1000 ms ago, a partial refresh returns here, while
            // at 1600 ms it goes ahead.
            if (!refreshAllVisible && System.currentTimeMillis() - lastDeviceDataAppliedAt < 1500) {
                android.util.Log.d("DeviceListActivity", "跳过截图刷新：刚完成设备列表刷新，进入冷却窗口")
                return
            }

            val layoutManager = recyclerView.layoutManager
            // GridLayoutManager is a subclass of LinearLayoutManager, so grids match the first
            // branch. A negative position means nothing is laid out yet, so the method returns.
            val visibleIndices = when (layoutManager) {
                is androidx.recyclerview.widget.GridLayoutManager -> {
                    val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
                    val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                    if (firstVisibleItem < 0 || lastVisibleItem < 0 || firstVisibleItem > lastVisibleItem) {
                        return
                    }
                    (firstVisibleItem..lastVisibleItem).toList()
                }
                is LinearLayoutManager -> {
                    val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
                    val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                    if (firstVisibleItem < 0 || lastVisibleItem < 0 || firstVisibleItem > lastVisibleItem) {
                        return
                    }
                    (firstVisibleItem..lastVisibleItem).toList()
                }
                else -> return
            }

            if (visibleIndices.isEmpty()) return

            // Refresh at most 4 visible items per tick unless a full refresh is requested
            val batchSize = if (refreshAllVisible) {
                visibleIndices.size
            } else {
                minOf(4, visibleIndices.size)
            }

            // The visible range can shrink between ticks, so a cursor past the end starts over at
            // zero.
            if (visibleScreenshotRefreshCursor >= visibleIndices.size) {
                visibleScreenshotRefreshCursor = 0
            }

            android.util.Log.d(
                "DeviceListActivity",
                "分批刷新可见设备截图: 可见=${visibleIndices.first()}-${visibleIndices.last()}, 光标=$visibleScreenshotRefreshCursor, 批量=$batchSize"
            )

            // For example, with visible positions 10..15 (six items), cursor 4 and batch 4, this
            // refreshes 14, 15, 10 and 11, and the cursor becomes (4+4)%6 = 2.
            for (offset in 0 until batchSize) {
                val position = visibleIndices[(visibleScreenshotRefreshCursor + offset) % visibleIndices.size]
                gridAdapter?.refreshScreenshot(recyclerView, position)
            }

            visibleScreenshotRefreshCursor = (visibleScreenshotRefreshCursor + batchSize) % visibleIndices.size
        } catch (e: Exception) {
            // The exception is logged and swallowed, so a failing adapter call does not escape to
            // the caller.
            android.util.Log.e("DeviceListActivity", "刷新设备截图失败", e)
        }
    }

    private fun parseAndroidMajorVersion(value: String?): Int? {
        // Takes the first run of digits, so "Android 13.1" gives 13. Null input, text with no
        // digits, or digits too large for Int all give null.
        val digits = Regex("\\d+").find(value.orEmpty())?.value
        return digits?.toIntOrNull()
    }

    private fun checkUserSingleLogin() {
        try {
            android.util.Log.d("DeviceListActivity", "检查用户单点登录状态")
            // Runs asynchronously, and SingleLoginCallback handles the result. Only exceptions
            // thrown while building or enqueueing the call reach the catch.
            RetrofitManager.apiService.checkUserSingleLogin().enqueue(SingleLoginCallback())
        } catch (e: Exception) {
            android.util.Log.e("DeviceListActivity", "单点登录检查异常", e)
        }
    }

    private fun startPeriodicLoginCheck() {
        if (loginCheckHandler == null) {
            // Bound to the main looper, so the runnable runs on the UI thread.
            loginCheckHandler = android.os.Handler(android.os.Looper.getMainLooper())
        }
        // Clearing first means a second start call does not create a parallel 5000 ms chain.
        stopPeriodicLoginCheck()
        loginCheckHandler?.postDelayed(loginCheckRunnable, 5000)
        android.util.Log.d("DeviceListActivity", "开始定时检查单点登录状态")
    }

    private fun stopPeriodicLoginCheck() {
        loginCheckHandler?.removeCallbacks(loginCheckRunnable)
        android.util.Log.d("DeviceListActivity", "停止定时检查单点登录状态")
    }

    private fun startPeriodicDeviceRefresh() {
        if (deviceRefreshHandler == null) {
            deviceRefreshHandler = android.os.Handler(android.os.Looper.getMainLooper())
        }
        stopPeriodicDeviceRefresh()
        // The first device refresh fires 4000 ms after start, not immediately.
        deviceRefreshHandler?.postDelayed(deviceRefreshRunnable, 4000)
        android.util.Log.d("DeviceListActivity", "开始定时刷新设备列表")
    }

    private fun stopPeriodicDeviceRefresh() {
        deviceRefreshHandler?.removeCallbacks(deviceRefreshRunnable)
        android.util.Log.d("DeviceListActivity", "停止定时刷新设备列表")
    }

    private fun loadAnnouncement() {
        // Once the notice is closed, no request is sent at all.
        if (isAnnouncementClosed) {
            return
        }

        val request = SystemSettingListRequest(
            "home",
            "rolling_notice",
            1,
            20
        )

        RetrofitManager.apiService.getSystemSettingList(request).enqueue(object : retrofit2.Callback<BaseResponse<SystemSettingListData>> {
            override fun onResponse(call: retrofit2.Call<BaseResponse<SystemSettingListData>>, response: retrofit2.Response<BaseResponse<SystemSettingListData>>) {
                if (response.isSuccessful) {
                    val body = response.body()
                    // Success needs both an HTTP success status and a body code accepted by
                    // PurchasePackageUiMapper.isSuccess. Every other outcome hides the notice
                    // area.
                    if (body != null && PurchasePackageUiMapper.isSuccess(body.code)) {
                        handleRollingNoticeSettings(body.data.list)
                    } else {
                        android.util.Log.e("DeviceListActivity", "获取公告配置失败: ${body?.msg}")
                        hideAnnouncement()
                    }
                } else {
                    android.util.Log.e("DeviceListActivity", "获取公告配置网络请求失败: ${response.code()}")
                    hideAnnouncement()
                }
            }

            override fun onFailure(call: retrofit2.Call<BaseResponse<SystemSettingListData>>, t: Throwable) {
                android.util.Log.e("DeviceListActivity", "获取公告配置网络连接失败", t)
                hideAnnouncement()
            }
        })
    }

    private fun handleRollingNoticeSettings(settings: List<SystemSettingItem>) {
        // Checked again because the response can arrive after the notice was closed.
        if (isAnnouncementClosed) {
            return
        }

        val config = parseRollingNoticeConfig(settings)
        if (config == null) {
            hideAnnouncement()
            return
        }

        rollingNoticeConfig = config
        // A newly loaded config always starts from its first notice.
        rollingNoticeIndex = 0
        renderCurrentRollingNotice()
    }

    private fun parseRollingNoticeConfig(settings: List<SystemSettingItem>): RollingNoticeConfig? {
        // Takes the first setting that is enabled and public and whose key is exactly
        // "home.rolling_notice", or whose category is "home" and whose key contains
        // "rolling_notice". No match yields null.
        val noticeSetting = settings.firstOrNull {
            it.enabled == 1 &&
                it.isPublic == 1 &&
                (it.key == "home.rolling_notice" || (it.category == "home" && it.key.contains("rolling_notice")))
        } ?: return null

        return try {
            val value = noticeSetting.value
            if (value == null || !value.isJsonObject) return null

            val jsonObject = value.asJsonObject
            // A missing or non-primitive "enabled" counts as true. Only an explicit false turns
            // the notice off.
            val enabled = jsonObject.get("enabled")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: true
            if (!enabled) return null

            // Non-primitive elements are dropped, strings are trimmed and blanks removed. A
            // missing array or one left empty yields null.
            val notices = jsonObject.getAsJsonArray("notices")
                ?.mapNotNull { it.takeIf { element -> element.isJsonPrimitive }?.asString?.trim() }
                ?.filter { it.isNotBlank() }
                ?: emptyList()
            if (notices.isEmpty()) return null

            // Clamped to 16..300 with a default of 50, so 5 becomes 16 and 500 becomes 300.
            val scrollSpeed = jsonObject.get("scroll_speed")
                ?.takeIf { it.isJsonPrimitive }
                ?.asLong
                ?.coerceIn(16L, 300L) ?: 50L
            // display_interval is given in seconds
            val intervalMs = jsonObject.get("display_interval")
                ?.takeIf { it.isJsonPrimitive }
                ?.asLong
                ?.coerceAtLeast(1L)
                ?.times(1000L) ?: 3000L

            RollingNoticeConfig(
                notices,
                scrollSpeed,
                intervalMs
            )
        } catch (e: Exception) {
            android.util.Log.e("DeviceListActivity", "解析公告数据失败", e)
            null
        }
    }

    private fun renderCurrentRollingNotice() {
        val config = rollingNoticeConfig ?: run {
            hideAnnouncement()
            return
        }
        if (config.notices.isEmpty() || isAnnouncementClosed) {
            hideAnnouncement()
            return
        }

        // Clamping keeps a stale index in range, so an index past the end shows the last notice.
        val index = rollingNoticeIndex.coerceIn(0, config.notices.lastIndex)
        val text = config.notices[index]
        tvAnnouncement.text = "    $text    "
        announcementLayout.visibility = View.VISIBLE
        // Every new notice starts from the left edge of the scroll view.
        announcementScrollView.scrollTo(0, 0)

        // Scroll only when there are several notices or the text is wider than the view
        tvAnnouncement.post {
            stopAnnouncementAutoScroll()
            if (config.notices.size > 1 || tvAnnouncement.width > announcementScrollView.width) {
                startAnnouncementAutoScroll()
            }
        }
    }

    /*
     * Runs parts of a device list screen: a horizontally scrolling announcement banner that steps
     * through rolling notices, a node-location label fetched over Retrofit, rotation of base64 images,
     * an update check, and repair of malformed device nicknames. The banner methods share one handler,
     * runnable, config and notice index, and every restart passes through stopAnnouncementAutoScroll
     * so only one scroll loop is live. Node info flows from the loadNodeInfo callback into
     * findMatchingNodeService or showNodeInfoError, and each path writes the label on the UI thread.
     * Nickname repair returns the corrected list at once and sends the changed names to
     * updateDeviceNames.
     */

    // 顶部公告轮播容器和自动滚动控制。
    private fun startAnnouncementAutoScroll() {
        // Without a config there is nothing to scroll, and the existing loop is left as it is.
        val config = rollingNoticeConfig ?: return
        // Stopping first removes any earlier loop, so two runnables never advance the same view at
        // once.
        stopAnnouncementAutoScroll()
        announcementScrollHandler = android.os.Handler(android.os.Looper.getMainLooper())

        announcementScrollRunnable = object : Runnable {
            override fun run() {
                // This is checked on every tick, so hiding the layout ends the loop because
                // nothing is posted again.
                if (announcementLayout.visibility != View.VISIBLE) return

                val textWidth = tvAnnouncement.width
                val scrollViewWidth = announcementScrollView.width
                // Example: a 900px text in a 600px view gives maxScroll 300, and at 2px per tick
                // it takes about 150 ticks, spaced by scrollSpeedMs, to reach the end.
                val maxScroll = textWidth - scrollViewWidth
                val currentScroll = announcementScrollView.scrollX

                if (maxScroll > 0 && currentScroll < maxScroll) {
                    announcementScrollView.smoothScrollBy(2, 0)
                    announcementScrollHandler?.postDelayed(this, config.scrollSpeedMs)
                } else {
                    // This branch is reached at the end of the text or when the text fits
                    // (maxScroll <= 0). With several notices, it waits displayIntervalMs and then
                    // moves to the next one.
                    if (config.notices.size > 1) {
                        announcementScrollHandler?.postDelayed({
                            // Reads rollingNoticeConfig again, because the config may have been
                            // replaced or cleared during the delay.
                            val latestConfig = rollingNoticeConfig ?: return@postDelayed
                            if (announcementLayout.visibility != View.VISIBLE || latestConfig.notices.isEmpty()) return@postDelayed
                            // With 3 notices, index 2 becomes (2 + 1) % 3 = 0, so the banner
                            // returns to the first notice.
                            rollingNoticeIndex = (rollingNoticeIndex + 1) % latestConfig.notices.size
                            renderCurrentRollingNotice()
                        }, config.displayIntervalMs)
                    } else if (maxScroll > 0) {
                        announcementScrollHandler?.postDelayed({
                            announcementScrollView.scrollTo(0, 0)
                            startAnnouncementAutoScroll()
                        }, config.displayIntervalMs)
                    }
                }
            }
        }
        // The first tick runs 500 ms after start; the widths read in run() are taken at tick time.
        announcementScrollHandler?.postDelayed(announcementScrollRunnable!!, 500)
    }

    private fun hideAnnouncement() {
        if (isAnnouncementClosed) return
        // Wrapped in runOnUiThread so it can be called from callback threads while views are only
        // touched on the main thread.
        runOnUiThread {
            stopAnnouncementAutoScroll()
            // Clearing the config also makes any advance callback that still runs return early,
            // because it reads a null config.
            rollingNoticeConfig = null
            rollingNoticeIndex = 0
            announcementScrollView.scrollTo(0, 0)
            announcementLayout.visibility = View.GONE
        }
    }

    private fun stopAnnouncementAutoScroll() {
        announcementScrollRunnable?.let {
            announcementScrollHandler?.removeCallbacks(it)
        }
        // Passing null removes every message on this handler, including the notice-advance and
        // rewind lambdas, which removeCallbacks on the runnable would not match.
        announcementScrollHandler?.removeCallbacksAndMessages(null)
        announcementScrollHandler = null
        announcementScrollRunnable = null
        Log.d("DeviceListActivity", "停止公告自动滚动")
    }

    // 加载节点信息
    private fun loadNodeInfo(device: DeviceInfo, layoutNodeInfo: LinearLayout, tvNodeInfo: TextView) {
        // enqueue is asynchronous; all three outcomes (match, no match, error) end by making
        // layoutNodeInfo visible.
        com.valtanex.app.network.RetrofitManager.apiService.getNodeServices().enqueue(object : retrofit2.Callback<BaseResponse<Map<String, com.valtanex.app.network.model.NodeService>>> {
            override fun onResponse(
                call: retrofit2.Call<BaseResponse<Map<String, com.valtanex.app.network.model.NodeService>>>,
                response: retrofit2.Response<BaseResponse<Map<String, com.valtanex.app.network.model.NodeService>>>
            ) {
                if (response.isSuccessful) {
                    val body = response.body()
                    // Both HTTP success and a body code of 200 are required; anything else shows
                    // the error label.
                    if (body != null && body.code == 200) {
                        Log.d("DeviceListActivity", "节点服务API调用成功，开始查找匹配的节点")
                        findMatchingNodeService(device, body.data, layoutNodeInfo, tvNodeInfo)
                    } else {
                        Log.e("DeviceListActivity", "获取节点服务信息失败: ${body?.msg}")
                        showNodeInfoError(layoutNodeInfo, tvNodeInfo)
                    }
                } else {
                    Log.e("DeviceListActivity", "获取节点服务信息网络请求失败: ${response.code()}")
                    showNodeInfoError(layoutNodeInfo, tvNodeInfo)
                }
            }

            override fun onFailure(
                call: retrofit2.Call<BaseResponse<Map<String, com.valtanex.app.network.model.NodeService>>>,
                t: Throwable
            ) {
                Log.e("DeviceListActivity", "获取节点服务信息网络连接失败", t)
                showNodeInfoError(layoutNodeInfo, tvNodeInfo)
            }
        })
    }

    // 查找匹配的节点服务
    private fun findMatchingNodeService(device: DeviceInfo, nodeServices: Map<String, com.valtanex.app.network.model.NodeService>, layoutNodeInfo: LinearLayout, tvNodeInfo: TextView) {
        try {
            // A match is exact string equality with "serviceAddr:servicePort"; serviceAddr "a"
            // with servicePort 80 compares as "a:80".
            val deviceConsulId = device.consul_id
            Log.d("DeviceListActivity", "设备 ${device.nick_name} 的 consul_id: '$deviceConsulId'")
            Log.d("DeviceListActivity", "节点服务总数: ${nodeServices.size}")

            // 查找匹配的节点服务
            for ((nodeId, nodeService) in nodeServices) {
                // 构建节点的service_addr:service_port格式
                val nodeConsulId = "${nodeService.serviceAddr}:${nodeService.servicePort}"

                Log.d("DeviceListActivity", "比较节点服务 $nodeId: '$nodeConsulId' vs '$deviceConsulId'")
                Log.d("DeviceListActivity", "  - service_addr: '${nodeService.serviceAddr}'")
                Log.d("DeviceListActivity", "  - service_port: ${nodeService.servicePort}")
                Log.d("DeviceListActivity", "  - tags: ${nodeService.tags}")

                // The first entry that matches wins, in the map's iteration order.
                if (deviceConsulId == nodeConsulId) {
                    // 找到匹配的节点，显示标签
                    val nodeInfo = nodeService.tags.joinToString(", ")

                    Log.d("DeviceListActivity", "✅ 找到匹配的节点服务: $nodeId, 标签: $nodeInfo")

                    runOnUiThread {
                        // 标签为空时显示节点ID
                        tvNodeInfo.text = if (nodeInfo.isNotEmpty()) nodeInfo else nodeId
                        layoutNodeInfo.visibility = View.VISIBLE
                    }
                    // Returning here skips the fallback label below.
                    return
                }
            }

            // 没有找到匹配的节点
            Log.d("DeviceListActivity", "❌ 未找到匹配的节点服务")
            runOnUiThread {
                // Also reached when nodeServices is empty.
                tvNodeInfo.text = "未知机房"
                layoutNodeInfo.visibility = View.VISIBLE
            }

        } catch (e: Exception) {
            // Any exception thrown while matching falls back to the same error label as a network
            // failure.
            Log.e("DeviceListActivity", "查找节点服务失败", e)
            showNodeInfoError(layoutNodeInfo, tvNodeInfo)
        }
    }

    // 显示节点信息错误
    private fun showNodeInfoError(layoutNodeInfo: LinearLayout, tvNodeInfo: TextView) {
        runOnUiThread {
            tvNodeInfo.text = "获取失败"
            layoutNodeInfo.visibility = View.VISIBLE
        }
    }

    // 处理图片方向，自动旋转横屏图片为竖屏
    private fun processImageOrientation(base64Image: String): String {
        try {
            // 提取base64数据部分（去掉data:image/...;base64,前缀）
            val base64Data = if (base64Image.startsWith("data:image")) {
                // Drops everything up to and including the first comma of a data-URI prefix.
                base64Image.substring(base64Image.indexOf(",") + 1)
            } else {
                base64Image
            }

            // 解码base64为Bitmap
            val imageBytes = android.util.Base64.decode(base64Data, android.util.Base64.DEFAULT)
            // decodeByteArray returns null for bytes it cannot read as an image; Base64.decode
            // throws on malformed input, and the catch below handles that.
            val bitmap = android.graphics.BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

            if (bitmap == null) {
                return base64Image // 解码失败，返回原图
            }

            // 判断是否为横屏图片（宽度大于高度）
            if (bitmap.width > bitmap.height) {
                // 旋转90度
                val matrix = android.graphics.Matrix()
                // Rotates clockwise, so a 1200x800 image becomes 800x1200.
                matrix.postRotate(90f)
                val rotatedBitmap = android.graphics.Bitmap.createBitmap(
                    bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true
                )

                // 转回base64
                val outputStream = java.io.ByteArrayOutputStream()
                // The output is always JPEG at quality 85, whatever the input format was, which is
                // why the returned prefix says image/jpeg even if the input had no prefix.
                rotatedBitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, outputStream)
                val rotatedBytes = outputStream.toByteArray()
                // Base64.DEFAULT inserts line breaks into the encoded text.
                val rotatedBase64 = android.util.Base64.encodeToString(rotatedBytes, android.util.Base64.DEFAULT)

                // 释放资源
                if (rotatedBitmap != bitmap) {
                    // createBitmap can return the source bitmap itself, and this check stops that
                    // one object from being recycled twice.
                    rotatedBitmap.recycle()
                }
                bitmap.recycle()

                // 返回旋转后的base64（加上data:image前缀）
                return "data:image/jpeg;base64,$rotatedBase64"
            } else {
                bitmap.recycle()
                // Square images (width equal to height) also take this branch and come back
                // unchanged.
                return base64Image // 已经是竖屏，返回原图
            }
        } catch (e: Exception) {
            Log.e("DeviceListActivity", "处理图片方向失败", e)
            return base64Image // 处理失败，返回原图
        }
    }

    // 检查版本更新
    private fun checkForUpdate() {
        Log.d("DeviceListActivity", "开始检查版本更新...")
        // The dialog is shown only when hasUpdate is true and versionInfo is not null; the
        // download starts only from the dialog's confirm callback.
        UpdateManager.checkForUpdate(this) { hasUpdate, versionInfo ->
            if (hasUpdate && versionInfo != null) {
                Log.d("DeviceListActivity", "发现新版本: ${versionInfo.version_num}")
                UpdateManager.showUpdateDialog(this, versionInfo) {
                    // 用户点击更新，开始下载
                    UpdateManager.startDownload(this, versionInfo)
                }
            } else {
                Log.d("DeviceListActivity", "当前已是最新版本")
            }
        }
    }

    /**
     * 检查并修复异常设备名（以{开头的设备名）
     * 将末尾带数字的异常设备名修复为 "vip_level+序号" 格式
     */
    private fun checkAndFixAbnormalDeviceNames(devices: List<DeviceInfo>): List<DeviceInfo> {
        // A mutable copy of the input, so indexes from forEachIndexed point at the same devices.
        val updatedDevices = devices.toMutableList()
        val abnormalDevices = mutableListOf<com.valtanex.app.network.model.UpdateDeviceNickNameItem>()

        // 提取数字的正则表达式（提取末尾的数字）
        val numberPattern = Pattern.compile("(\\d+)$")

        devices.forEachIndexed { index, device ->
            val nickName = device.nick_name
            // 检查是否以{开头（异常格式）
            if (nickName != null && nickName.isNotBlank() && nickName.trim().startsWith("{")) {

                // 尝试从旧名称中提取数字
                val matcher = numberPattern.matcher(nickName.trim())
                // Takes the trailing digits of the trimmed name. For "{...}12" with vip_level
                // "VIP", the new name is "VIP12"; a null or empty vip_level uses the default
                // prefix instead.
                val deviceNumber = if (matcher.find()) {
                    matcher.group(1) ?: ""
                } else {
                    ""
                }

                val vipLevel = device.vip_level?.takeIf { it.isNotEmpty() } ?: "设备"

                // 使用"vip_level+序号"格式
                val newNickName = "${vipLevel}${deviceNumber}"

                // 只有提取到数字时才修复
                if (deviceNumber.isNotEmpty()) {
                    // Logs only the first 20 characters of the old name.
                    Log.d("DeviceListActivity", "自动修复设备名(优化版): ID=${device.id}, 旧名缩略=${nickName.take(20)}..., 新名=$newNickName")

                    // 添加到更新列表
                    abnormalDevices.add(
                        com.valtanex.app.network.model.UpdateDeviceNickNameItem(
                            rent_id = device.id,
                            nick_name = newNickName
                        )
                    )

                    // 更新本地列表
                    updatedDevices[index] = device.copy(nick_name = newNickName)
                }
            }
        }

        // 如果有需要修复的设备，调用更新接口
        if (abnormalDevices.isNotEmpty()) {
            // All repaired names are sent in a single batch call.
            updateDeviceNames(abnormalDevices, false, false)
        }

        // Returns the corrected list right away, without waiting for the result of the update
        // call.
        return updatedDevices
    }

    /*
     * Android screen for a device list that holds its own small types: enums for batch-rename mode,
     * rename segment kind and display mode, and immutable records for per-device render data and app
     * notice settings.
     */

    /**
     * Public, so code outside this activity can name it.
     */
    enum class DisplayMode {
        PREVIEW,
        LIST
    }

    /**
     * 设备列表渲染快照。
     */
    private data class DeviceListRenderSnapshot(
        val id: Int,
        val phoneId: Int,
        val phoneIdentify: String,
        val nickName: String,
        val deviceDesignation: String?,
        val vipLevel: String,
        val vipId: Int,
        val androidVersion: String,
        val overTime: String,
        val onlineStatus: Boolean,
        val offlineHint: String,
        val permission: Int,
        val groupId: Int,
        val status: Int,
        val statusMode: Int,
        val statusName: String,
        val rentCreatedAt: String,
        val isAuthorizedDevice: Boolean,
        val configImageUrl: String
    )

    data class AppNoticeConfig(
        val id: String,
        val title: String,
        val content: String,
        val contentHtml: String,
        val imageUrl: String,
        val type: String,
        val showMode: String,
        val showIntervalDays: Int,
        val activateInfoId: Int,
        val sort: Int,
        val signature: String,
        val targetType: String = "",
        val targetUserIdsJson: String = ""
    )

    /**
     * Returns the given list itself, so device order is unchanged.
     */
    private fun applySort(input: List<DeviceInfo>): List<DeviceInfo> = input

    /*
     * Declares an activity whose shown members are only private value types for welfare packages,
     * their configuration, rolling notices, pending device operations and typed rename segments; no
     * shown method uses them.
     */

    /**
     * By default a package can be claimed, has zero claimed and remaining counts, and has an empty
     * disabledReason.
     */
    private data class WelfarePackageInfo(
        val packageId: Int,
        val configurationName: String,
        val packageName: String,
        val durationText: String,
        val claimedCount: Int = 0,
        val remainingCount: Int = 0,
        val canClaim: Boolean = true,
        val disabledReason: String = ""
    )

    private data class WelfareConfig(
        val giftPackageIds: List<Int>,
        val blockedPhones: Set<String>
    )

    private data class RollingNoticeConfig(
        val notices: List<String>,
        val scrollSpeedMs: Long,
        val displayIntervalMs: Long
    )

    private data class PendingDeviceOperation(
        val hint: String,
        val expiresAt: Long
    )

    /**
     * Both fields are var, and a null type means no kind has been chosen yet.
     */
    data class RenameSegmentState(
        var type: RenameSegmentType? = null,
        var value: String = ""
    )
}
