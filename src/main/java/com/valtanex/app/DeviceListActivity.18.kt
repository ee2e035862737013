/*
 * Shows a device list screen and keeps three pieces of work running on the main thread: a
 * repeating single-login check, a periodic device-list refresh, and batched screenshot refreshes
 * for the rows on screen. Each timer is a Handler that is created on first use, and each start
 * method removes pending callbacks before posting, so only one chain of each timer runs at a time.
 * The rolling notice runs loadAnnouncement, then handleRollingNoticeSettings,
 * parseRollingNoticeConfig and renderCurrentRollingNotice, and any failure along the way ends in
 * hideAnnouncement. rollingNoticeConfig and rollingNoticeIndex hold what is currently shown.
 */
package com.valtanex.app

import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valtanex.app.adapter.DeviceGridAdapter
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.PurchasePackageUiMapper
import com.valtanex.app.network.model.SystemSettingItem
import com.valtanex.app.network.model.SystemSettingListData
import com.valtanex.app.network.model.SystemSettingListRequest

class DeviceListActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private var gridAdapter: DeviceGridAdapter? = null
    private lateinit var announcementLayout: LinearLayout
    private lateinit var announcementScrollView: HorizontalScrollView
    private lateinit var tvAnnouncement: TextView

    private var loginCheckHandler: android.os.Handler? = null
    private var deviceRefreshHandler: android.os.Handler? = null
    /**
     * Index into the current list of visible positions, not an adapter position. It wraps modulo
     * the list size, so each tick continues from where the last batch stopped.
     */
    private var visibleScreenshotRefreshCursor = 0
    private var isDeviceRefreshInFlight = false
    /**
     * Read against the current time to hold off partial screenshot refreshes for 1500 ms after a
     * device-list update.
     */
    private var lastDeviceDataAppliedAt = 0L

    private var rollingNoticeConfig: RollingNoticeConfig? = null
    private var rollingNoticeIndex = 0

    /**
     * Reposts itself after every check, so the 5000 ms cycle continues until
     * stopPeriodicLoginCheck removes it. The check is enqueued asynchronously, so the next tick
     * never waits for the previous response.
     */
    private val loginCheckRunnable = object : Runnable {
        override fun run() {
            checkUserSingleLogin()
            loginCheckHandler?.postDelayed(this, 5000)
        }
    }

    companion object {
        /**
         * Lives in the companion object, so it is shared by every instance of this activity in the
         * process. Once it is true, new instances skip both the notice request and its rendering.
         */
        private var isAnnouncementClosed = false
    }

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
}
