/*
 * Shows a portrait discovery screen made of a banner carousel and a three-tab list, filled from
 * two server requests. onCreate binds the views, builds empty adapters and starts both requests.
 * The slide response fills the banner and its dot indicators. The entry response fills
 * allActivateList, re-renders the current tab and may open an entry named by an intent extra.
 * Banner and list clicks both end in openActivateTarget, which chooses between a link and inline
 * HTML and starts WebViewActivity. Tab switches rebuild the list from allActivateList, so the tab
 * index, the cached list and the adapter contents stay in step.
 */
package com.valtanex.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.valtanex.app.adapter.BannerAdapter
import com.valtanex.app.adapter.BannerItem
import com.valtanex.app.adapter.DiscoveryAdapter
import com.valtanex.app.adapter.DiscoveryItem
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.ServerSetting
import com.valtanex.app.network.model.ActivateInfo
import com.valtanex.app.network.model.ActivateSlide
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.utils.CustomToast

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Nothing orders the two requests, so a banner click can arrive before allActivateList is filled;
 * onBannerItemClick falls back to the banner's own data in that case.
 */
class DiscoveryActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "DiscoveryActivity"
        /**
         * Each tab index is the server's activateType minus one (type 1 is tab 0, 2 is tab 1, 3 is
         * tab 2); selectTab, renderDiscoveryList and openPendingActivityIfNeeded all rely on this
         * offset.
         */
        private const val TAB_ANNOUNCEMENT = 0
        private const val TAB_ACTIVITY = 1
        private const val TAB_WELFARE = 2
        /**
         * The value is read with default 0, and any value of 0 or less means no entry is waiting
         * to be opened.
         */
        const val EXTRA_ACTIVATE_INFO_ID = "activate_info_id"
    }

    /* ── 轮播图 ── */
    private lateinit var viewPagerBanner: ViewPager2
    /**
     * The dot views are rebuilt by setupIndicators whenever the slide count changes, and
     * highlighted by updateIndicators.
     */
    private lateinit var layoutIndicator: LinearLayout
    private lateinit var bannerAdapter: BannerAdapter

    /* ── Tab ── */
    private lateinit var tabAnnouncement: View
    private lateinit var tabActivity: View
    private lateinit var tabWelfare: View
    private lateinit var tvTabAnnouncement: TextView
    private lateinit var tvTabActivity: TextView
    private lateinit var tvTabWelfare: TextView
    private lateinit var indicatorAnnouncement: View
    private lateinit var indicatorActivity: View
    private lateinit var indicatorWelfare: View

    /* ── RecyclerView ── */
    private lateinit var recyclerView: RecyclerView
    private lateinit var discoveryAdapter: DiscoveryAdapter

    /* ── 数据 ── */
    private var currentTabIndex = TAB_ANNOUNCEMENT
    /**
     * Filtered and sorted slides, replaced wholesale on each successful slide response.
     */
    private var bannerItems: List<BannerItem> = emptyList()
    /**
     * Every shown entry of all types, highest id first; it stays empty until the entry request
     * succeeds, and tab rendering and pending or banner lookups all read it.
     */
    private var allActivateList: List<ActivateInfo> = emptyList()
    /**
     * Holds exactly what the adapter shows, so an index found here is a valid adapter position for
     * scrolling.
     */
    private var currentDiscoveryList: List<DiscoveryItem> = emptyList()
    private var pendingActivateInfoId: Int = 0
    /**
     * Set on the first lookup, whether or not it finds a match, so the pending entry is handled at
     * most once per activity instance.
     */
    private var hasOpenedPendingActivity = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Locks the screen to portrait.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        @Suppress("DEPRECATION")
        window.apply {
            // These flags together give a transparent status bar drawn by the window, with content
            // laid out behind it and dark status-bar icons.
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = android.graphics.Color.TRANSPARENT
            decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        setContentView(R.layout.activity_discovery)
        // Read before any request is sent, so it is already set when the entry response arrives.
        pendingActivateInfoId = intent.getIntExtra(EXTRA_ACTIVATE_INFO_ID, 0)

        // The order matters because every view field is lateinit: initViews must come first, and
        // setupRecyclerView must precede setupTabs, because selectTab calls renderDiscoveryList,
        // which touches discoveryAdapter and would throw if it were not yet assigned.
        initViews()
        setupBanner()
        setupRecyclerView()
        setupTabs()
        setupBottomNavigation()
        loadDiscoveryData()
    }

    private fun initViews() {
        viewPagerBanner = findViewById(R.id.view_pager_banner)
        layoutIndicator = findViewById(R.id.layout_indicator)
        recyclerView = findViewById(R.id.recycler_view)
        tabAnnouncement = findViewById(R.id.layout_tab_announcement)
        tabActivity = findViewById(R.id.layout_tab_activity)
        tabWelfare = findViewById(R.id.layout_tab_welfare)
        tvTabAnnouncement = findViewById(R.id.tv_tab_announcement)
        tvTabActivity = findViewById(R.id.tv_tab_activity)
        tvTabWelfare = findViewById(R.id.tv_tab_welfare)
        indicatorAnnouncement = findViewById(R.id.indicator_announcement)
        indicatorActivity = findViewById(R.id.indicator_activity)
        indicatorWelfare = findViewById(R.id.indicator_welfare)
    }

    private fun setupBanner() {
        bannerAdapter = BannerAdapter(emptyList()) { item ->
            onBannerItemClick(item)
        }
        viewPagerBanner.adapter = bannerAdapter

        // No dots are shown until slides arrive.
        setupIndicators(0)

        // Keeps the highlighted dot matching the visible page as the user swipes or the page is
        // set in code.
        viewPagerBanner.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                updateIndicators(position)
            }
        })
    }

    /**
     * Clears and recreates one unselected dot per slide, then highlights the first; a count of 0
     * leaves the row empty.
     */
    private fun setupIndicators(count: Int) {
        layoutIndicator.removeAllViews()
        val dots = arrayOfNulls<ImageView>(count)
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // These margins are raw pixels, not dp, so dot spacing varies with screen density.
            setMargins(8, 0, 8, 0)
        }

        for (i in 0 until count) {
            dots[i] = ImageView(this).apply {
                setImageResource(R.drawable.bg_banner_dot_unselected)
            }
            layoutIndicator.addView(dots[i], layoutParams)
        }

        if (count > 0) {
            updateIndicators(0)
        }
    }

    /**
     * Marks the dot at position as selected and every other one as unselected; a position outside
     * the child range leaves all of them unselected.
     */
    private fun updateIndicators(position: Int) {
        val childCount = layoutIndicator.childCount
        if (childCount == 0) return

        for (i in 0 until childCount) {
            // The cast holds only because setupIndicators adds nothing but ImageViews to this
            // layout.
            val dot = layoutIndicator.getChildAt(i) as ImageView
            if (i == position) {
                dot.setImageResource(R.drawable.bg_banner_dot_selected)
            } else {
                dot.setImageResource(R.drawable.bg_banner_dot_unselected)
            }
        }
    }

    private fun setupTabs() {
        tabAnnouncement.setOnClickListener { selectTab(TAB_ANNOUNCEMENT) }
        tabActivity.setOnClickListener { selectTab(TAB_ACTIVITY) }
        tabWelfare.setOnClickListener { selectTab(TAB_WELFARE) }
        selectTab(TAB_ANNOUNCEMENT)
    }

    /**
     * Updates all three tab headers, then re-renders the list, so calling it again with the
     * current index still refreshes the list.
     */
    private fun selectTab(index: Int) {
        currentTabIndex = index

        val activeColor = android.graphics.Color.parseColor("#1A1A1A")
        val inactiveColor = android.graphics.Color.parseColor("#999999")

        // Tab text color + bold
        tvTabAnnouncement.setTextColor(if (index == TAB_ANNOUNCEMENT) activeColor else inactiveColor)
        tvTabAnnouncement.paint.isFakeBoldText = (index == TAB_ANNOUNCEMENT)
        // Changing the paint's fake-bold flag directly does not redraw the view, so each header is
        // invalidated by hand.
        tvTabAnnouncement.invalidate()
        indicatorAnnouncement.visibility = if (index == TAB_ANNOUNCEMENT) View.VISIBLE else View.INVISIBLE

        tvTabActivity.setTextColor(if (index == TAB_ACTIVITY) activeColor else inactiveColor)
        tvTabActivity.paint.isFakeBoldText = (index == TAB_ACTIVITY)
        tvTabActivity.invalidate()
        indicatorActivity.visibility = if (index == TAB_ACTIVITY) View.VISIBLE else View.INVISIBLE

        tvTabWelfare.setTextColor(if (index == TAB_WELFARE) activeColor else inactiveColor)
        tvTabWelfare.paint.isFakeBoldText = (index == TAB_WELFARE)
        tvTabWelfare.invalidate()
        indicatorWelfare.visibility = if (index == TAB_WELFARE) View.VISIBLE else View.INVISIBLE

        renderDiscoveryList()
    }

    private fun setupRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Lets the list scroll as part of an outer scrolling parent instead of on its own.
        recyclerView.isNestedScrollingEnabled = false
        discoveryAdapter = DiscoveryAdapter(emptyList()) { item ->
            onDiscoveryItemClick(item)
        }
        recyclerView.adapter = discoveryAdapter
    }

    /**
     * Both calls are asynchronous, and their callbacks may arrive in either order.
     */
    private fun loadDiscoveryData() {
        loadBannerData()
        loadActivateList()
    }

    private fun loadBannerData() {
        RetrofitManager.getApiService().getActivateSlides()
            .enqueue(object : Callback<BaseResponse<List<ActivateSlide>>> {
                override fun onResponse(
                    call: Call<BaseResponse<List<ActivateSlide>>>,
                    response: Response<BaseResponse<List<ActivateSlide>>>
                ) {
                    val body = response.body()
                    // A response counts as success only when HTTP is 2xx, a body was parsed and
                    // the server code is 200.
                    if (response.isSuccessful && body != null && isApiSuccess(body.code)) {
                        // A slide is kept when its status is true or null and its linked entry is
                        // absent or has activateClass true or null, then sorted by sort in
                        // ascending order.
                        val slideList = body.data
                            .filter { it.status != false && (it.activateInfo?.activateClass != false) }
                            .sortedBy { it.sort }

                        // The slide's own activateInfoId takes priority over the nested entry's id
                        // when both exist.
                        bannerItems = slideList.map { slide ->
                            val activateInfo = slide.activateInfo
                            BannerItem(
                                id = slide.id,
                                title = slide.slideName.ifBlank { "未命名轮播图" },
                                imageUrl = buildImageUrl(slide.slideImg),
                                activateInfoId = slide.activateInfoId ?: activateInfo?.id,
                                activateType = activateInfo?.activateType,
                                activateContent = activateInfo?.activateContent,
                                jumpUrl = activateInfo?.jumpUrl
                            )
                        }
                        bannerAdapter.updateData(bannerItems)
                        // Rebuilds the dots to match the new slide count; setupIndicators
                        // highlights dot 0 even if the pager is on another page.
                        setupIndicators(bannerItems.size)
                    } else {
                        val msg = body?.msg
                        Log.e(TAG, "获取轮播图失败: code=${body?.code}, msg=$msg, http=${response.code()}")
                        // A toast appears only when the server supplied a non-blank message;
                        // otherwise the failure is only logged.
                        if (!msg.isNullOrBlank()) showToast(msg)
                    }
                }

                override fun onFailure(call: Call<BaseResponse<List<ActivateSlide>>>, t: Throwable) {
                    // Network failures for the banner are logged without telling the user.
                    Log.e(TAG, "获取轮播图异常: ${t.message}", t)
                }
            })
    }

    private fun loadActivateList() {
        RetrofitManager.getApiService().getActivateList()
            .enqueue(object : Callback<BaseResponse<List<ActivateInfo>>> {
                override fun onResponse(
                    call: Call<BaseResponse<List<ActivateInfo>>>,
                    response: Response<BaseResponse<List<ActivateInfo>>>
                ) {
                    val body = response.body()
                    if (response.isSuccessful && body != null && isApiSuccess(body.code)) {
                        // Entries with activateClass false are dropped and null is kept; the rest
                        // are ordered by id, largest first.
                        allActivateList = body.data
                            .filter { it.activateClass != false }
                            .sortedByDescending { it.id }
                        // Rendering comes before the pending check, so the list already holds the
                        // tab that openPendingActivityIfNeeded may switch to.
                        renderDiscoveryList()
                        openPendingActivityIfNeeded()
                    } else {
                        val msg = body?.msg ?: "活动信息加载失败"
                        showToast(msg)
                        Log.e(TAG, "获取活动信息失败: code=${body?.code}, msg=$msg, http=${response.code()}")
                    }
                }

                override fun onFailure(call: Call<BaseResponse<List<ActivateInfo>>>, t: Throwable) {
                    showToast("活动信息加载失败，请检查网络")
                    Log.e(TAG, "获取活动信息异常: ${t.message}", t)
                }
            })
    }

    /**
     * Looks up the intent's entry id in the loaded list. Example: extra 15 with an entry of id 15
     * and activateType 2 selects tab 1 and then opens that entry; with no entry of id 15 it shows
     * a toast and sets the flag, so later calls do nothing.
     */
    private fun openPendingActivityIfNeeded() {
        if (hasOpenedPendingActivity || pendingActivateInfoId <= 0) return
        val activity = allActivateList.firstOrNull { it.id == pendingActivateInfoId }
        if (activity == null) {
            showToast("关联活动不存在或已下架")
            hasOpenedPendingActivity = true
            return
        }
        hasOpenedPendingActivity = true
        val targetTabIndex = activity.activateType - 1
        // A type outside 1..3 leaves the current tab unchanged, but the entry is still opened.
        if (targetTabIndex in TAB_ANNOUNCEMENT..TAB_WELFARE) {
            selectTab(targetTabIndex)
        }
        openActivateTarget(
            title = activity.activateName,
            activateContent = activity.activateContent,
            jumpUrl = activity.jumpUrl,
            activateType = activity.activateType
        )
    }

    private fun renderDiscoveryList() {
        // Tab 0 shows type 1, tab 1 type 2 and tab 2 type 3; the date field carries a type label
        // rather than a date.
        val targetType = currentTabIndex + 1
        currentDiscoveryList = allActivateList
            .filter { it.activateType == targetType }
            .map { item ->
                DiscoveryItem(
                    id = item.id,
                    title = item.activateName.ifBlank { "未命名内容" },
                    desc = item.activateDesc.ifBlank { "暂无描述" },
                    type = item.activateType,
                    date = "类型：${typeText(item.activateType)}",
                    imageUrl = buildImageUrl(item.activateImg),
                    activateContent = item.activateContent,
                    jumpUrl = item.jumpUrl
                )
            }
        discoveryAdapter.updateData(currentDiscoveryList)
    }

    /**
     * Resolves a banner tap in three steps: a matching entry in allActivateList opens as a list
     * tap would; otherwise the banner's own content or link opens; otherwise it switches to the
     * banner's tab and scrolls to the linked entry.
     */
    private fun onBannerItemClick(item: BannerItem) {
        val activityInfo = item.activateInfoId?.let { id ->
            allActivateList.firstOrNull { it.id == id }
        }
        if (activityInfo != null) {
            openActivateTarget(
                title = activityInfo.activateName,
                activateContent = activityInfo.activateContent,
                jumpUrl = activityInfo.jumpUrl,
                activateType = activityInfo.activateType
            )
            return
        }

        val content = item.activateContent
        // Either non-blank content or a non-blank link is enough to open the banner directly.
        val hasInlineContent = !content.isNullOrBlank() || !item.jumpUrl.isNullOrBlank()
        if (!hasInlineContent) {
            // Types 1..3 map to tabs 0..2
            item.activateType?.takeIf { it in 1..3 }?.let { type ->
                val targetTab = type - 1
                if (targetTab != currentTabIndex) selectTab(targetTab)
            }

            val targetInfoId = item.activateInfoId
            if (targetInfoId != null) {
                // selectTab re-renders synchronously, so this search already runs against the new
                // tab's list.
                val targetIndex = currentDiscoveryList.indexOfFirst { it.id == targetInfoId }
                if (targetIndex >= 0) {
                    recyclerView.smoothScrollToPosition(targetIndex)
                } else {
                    // No match usually means the entry list has not loaded, or the entry is of
                    // another type than the banner's.
                    showToast("活动内容加载中，请稍后重试")
                }
            } else {
                showToast("活动内容为空")
            }
            return
        }

        openActivateTarget(
            title = item.title,
            activateContent = item.activateContent,
            jumpUrl = item.jumpUrl,
            activateType = item.activateType ?: 0
        )
    }

    private fun onDiscoveryItemClick(item: DiscoveryItem) {
        openActivateTarget(
            title = item.title,
            activateContent = item.activateContent,
            jumpUrl = item.jumpUrl,
            activateType = item.type
        )
    }

    /**
     * Both inputs are trimmed, and a non-empty link always wins over HTML, so the outcome is link,
     * then content, then a toast. Example: content "<p>x</p>" with jumpUrl " " trims the link to
     * empty and opens the HTML under the type's detail title.
     */
    private fun openActivateTarget(
        title: String?,
        activateContent: String?,
        jumpUrl: String?,
        activateType: Int
    ) {
        val contentHtml = activateContent?.trim().orEmpty()
        val linkUrl = jumpUrl?.trim().orEmpty()

        when {
            linkUrl.isEmpty() && contentHtml.isNotEmpty() -> {
                openActivityContent(detailTitle = detailPageTitle(activateType, title), htmlContent = contentHtml)
            }
            contentHtml.isEmpty() && linkUrl.isNotEmpty() -> openActivityLink(title, linkUrl)
            linkUrl.isNotEmpty() -> openActivityLink(title, linkUrl)
            contentHtml.isNotEmpty() -> openActivityContent(detailTitle = detailPageTitle(activateType, title), htmlContent = contentHtml)
            else -> showToast("活动内容为空")
        }
    }

    /**
     * Starts the web page screen only when the URL normalizes; a null result shows an invalid-link
     * toast instead.
     */
    private fun openActivityLink(title: String?, rawUrl: String) {
        val url = normalizeJumpUrl(rawUrl)
        if (url == null) {
            showToast("活动链接无效")
            return
        }
        // WebViewActivity receives either extra_url here or extra_html_content from
        // openActivityContent, never both from this screen.
        startActivity(Intent(this, WebViewActivity::class.java).apply {
            putExtra("extra_title", title)
            putExtra("extra_url", url)
        })
    }

    private fun openActivityContent(detailTitle: String?, htmlContent: String?) {
        startActivity(Intent(this, WebViewActivity::class.java).apply {
            putExtra("extra_title", detailTitle)
            putExtra("extra_html_content", htmlContent)
        })
    }

    /**
     * Types 1..3 get a fixed detail heading; any other type keeps the entry's own title.
     */
    private fun detailPageTitle(activateType: Int, fallbackTitle: String?): String? {
        return when (activateType) {
            1 -> "公告详情"
            2 -> "活动详情"
            3 -> "福利详情"
            else -> fallbackTitle
        }
    }

    private fun normalizeJumpUrl(rawUrl: String?): String? {
        val url = rawUrl?.trim().orEmpty()
        if (url.isEmpty()) return null
        return when {
            url.startsWith("http://", ignoreCase = true) -> url
            url.startsWith("https://", ignoreCase = true) -> url
            url.startsWith("//") -> "https:$url"
            url.startsWith("/") -> {
                // Falls back to a built-in base when ServerSetting.baseUrl() returns null; a base
                // without a scheme or host makes the link invalid.
                val base = Uri.parse(ServerSetting.baseUrl() ?: "https://app.example/test/")
                val scheme = base.scheme ?: return null
                val host = base.host ?: return null
                // Uri reports -1 when no port is given, and then none is written.
                val port = if (base.port != -1) ":${base.port}" else ""
                "$scheme://$host$port$url"
            }
            else -> "https://$url"
        }
    }

    private fun typeText(type: Int): String {
        return when (type) {
            1 -> "公告"
            2 -> "活动"
            3 -> "福利"
            else -> "其他"
        }
    }

    private fun buildImageUrl(rawUrl: String?): String? {
        val cleaned = rawUrl
            ?.trim()
            ?.replace("\\", "/")
            ?.ifEmpty { null }
            ?: return null

        if (cleaned.startsWith("http://") || cleaned.startsWith("https://")) return cleaned
        val base = ServerSetting.baseUrl() ?: "https://app.example/test/"
        return if (cleaned.startsWith("/")) "$base${cleaned.trimStart('/')}"
        else "$base$cleaned"
    }

    /**
     * Home and profile replace the whole task with the target screen without animation and finish
     * this one, so back does not return here.
     */
    private fun setupBottomNavigation() {
        findViewById<View>(R.id.nav_home).setOnClickListener {
            startActivity(Intent(this, DeviceListActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            })
            // Suppresses the transition as well, alongside the no-animation intent flag.
            overridePendingTransition(0, 0)
            finish()
        }

        findViewById<View>(R.id.nav_profile).setOnClickListener {
            startActivity(Intent(this, ProfileActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            })
            overridePendingTransition(0, 0)
            finish()
        }

        // Tapping the current tab scrolls the banner and list back to their starts instead of
        // navigating.
        findViewById<View>(R.id.nav_discovery).setOnClickListener {
            viewPagerBanner.setCurrentItem(0, true)
            recyclerView.scrollToPosition(0)
        }
    }

    private fun showToast(message: String) {
        CustomToast.showShort(this, message)
    }

    /**
     * Only server code 200 counts as success; any other code takes the failure branch even with
     * HTTP 2xx.
     */
    private fun isApiSuccess(code: Int): Boolean = code == 200
}
