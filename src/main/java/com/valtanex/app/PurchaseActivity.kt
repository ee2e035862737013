/*
 * Shows a purchase screen built from a single package request: top tabs, a version strip beneath
 * them, package cards for the chosen version, a device-config summary and a comparison table. Data
 * flows from loadVipLevels to handlePackageResponse, then buildVipTabs, selectVipName,
 * handleSystemPackages, selectSystemVersion and finally selectPackageCard. Each step down that
 * chain clears and redraws the views below it. selectedCardView, selectedPackage and
 * selectedSystemPackage are reset whenever a tab or version changes or the empty view is shown,
 * and are set together only in selectPackageCard. The buy button opens the purchase sheet only
 * while selectedPackage and selectedSystemPackage are both non-null.
 */
package com.valtanex.app

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.PackageItem
import com.valtanex.app.network.model.PurchaseDisplayTab
import com.valtanex.app.network.model.PurchaseDisplayVersion
import com.valtanex.app.network.model.PurchasePackageLevel
import com.valtanex.app.network.model.PurchasePackageResponse
import com.valtanex.app.network.model.PurchasePackageUiMapper
import com.valtanex.app.network.model.PurchasePhonePackage
import com.valtanex.app.network.model.SystemPackage
import com.valtanex.app.utils.CustomToast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Owns all selection state; every handler here runs on the main thread, so these fields are read
 * and written without locking.
 */
class PurchaseActivity : AppCompatActivity() {

    private lateinit var vipLevelContainer: LinearLayout
    private lateinit var systemVersionContainer: LinearLayout
    private lateinit var packageContainer: LinearLayout
    private lateinit var emptyView: android.view.View
    private lateinit var tvConfigSystem: TextView
    private lateinit var tvConfigMemory: TextView
    private lateinit var tvConfigStorage: TextView
    private lateinit var tvConfigCore: TextView
    private lateinit var purchaseNoticeContainer: android.view.View
    private lateinit var tvPurchaseNotice: TextView

    /**
     * Raw levels as received, kept so updateConfigIcons can read device_json for the first level
     * whose vip_name matches the selected tab.
     */
    private var rawVipLevels = listOf<PurchasePackageLevel>()
    /**
     * Normalized tabs that drive the tab views, version strip and comparison table; replaced only
     * when a response yields at least one tab.
     */
    private val displayTabs = mutableListOf<PurchaseDisplayTab>()
    /**
     * Raw packages keyed by package_id; displayPackagesForVersion pairs each display package with
     * its entry here, and a missing id passes null to buildPackageItem.
     */
    private val rawPackageMap = mutableMapOf<Int, PurchasePhonePackage>()
    
    private var selectedPackage: PackageItem? = null
    /**
     * selectVipName returns early when asked for this name, so tapping the tab that is already
     * selected does not rebuild anything.
     */
    private var currentVipName: String = ""
    private var currentVipTab: PurchaseDisplayTab? = null
    /**
     * Compared by system_version and version_name in updateComparisonTable to pick the highlighted
     * column; null highlights no column.
     */
    private var currentVersion: PurchaseDisplayVersion? = null

    companion object {
        /**
         * Sent as the only argument of getPurchasePackageDisplayAll.
         */
        private const val PACKAGE_SIDE_ANDROID = 4
        private const val TAG = "PurchaseActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 配置状态栏
        setupImmersiveStatusBar()
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        
        // The layout must be set before initViews, because the lateinit view fields are filled
        // from it and the listeners and response handler use them.
        setContentView(R.layout.activity_purchase)
        
        initViews()
        setupListeners()
        // Starts the asynchronous load; the screen stays without tabs or cards until the response
        // arrives.
        loadVipLevels()
    }
    
    private fun setupImmersiveStatusBar() {
        // 清除半透明状态栏标志
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // 添加绘制背景标志
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // 设置状态栏为透明
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        // 布局延伸到状态栏下方
        window.decorView.systemUiVisibility = (
            android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        )
    }

    private fun initViews() {
        vipLevelContainer = findViewById(R.id.vip_level_container)
        systemVersionContainer = findViewById(R.id.system_version_container)
        packageContainer = findViewById(R.id.package_container)
        // Inflated against packageContainer only to get suitable layout params, not attached; this
        // single instance is re-added by showEmptyPackageView.
        emptyView = LayoutInflater.from(this).inflate(R.layout.view_package_empty, packageContainer, false)
        
        tvConfigSystem = findViewById(R.id.tv_config_system)
        tvConfigMemory = findViewById(R.id.tv_config_memory)
        tvConfigStorage = findViewById(R.id.tv_config_storage)
        tvConfigCore = findViewById(R.id.tv_config_core)
        purchaseNoticeContainer = findViewById(R.id.purchase_notice_container)
        tvPurchaseNotice = findViewById(R.id.tv_purchase_notice)
        // Hides the notice area until a version with a non-blank notice is selected.
        applyPurchaseNotice(null)
    }

    /**
     * Runs the raw notice through normalizePurchaseNotice. For example, "<p>Hi</p>" becomes
     * "Hi\n", which trims to "Hi", and the area is shown.
     */
    private fun applyPurchaseNotice(version: PurchaseDisplayVersion?) {
        val notice = normalizePurchaseNotice(version?.purchase_notice.orEmpty())
        // A notice made only of markup, such as "<br>", normalizes to "" and hides the area; the
        // text is also cleared so stale content cannot reappear.
        if (notice.isBlank()) {
            purchaseNoticeContainer.visibility = android.view.View.GONE
            tvPurchaseNotice.text = ""
            return
        }
        tvPurchaseNotice.text = notice
        purchaseNoticeContainer.visibility = android.view.View.VISIBLE
    }

    /**
     * Turns simple HTML into plain text. br and closing p become newlines, other tags are dropped,
     * and a few entities are decoded. &amp; is decoded last, so "&amp;lt;" ends as "&lt;" rather
     * than "<". Example: "a<br>b</p>" becomes "a\nb".
     */
    private fun normalizePurchaseNotice(raw: String): String {
        if (raw.isBlank()) return ""
        // After the tag and entity steps, spaces or tabs before a newline are dropped and runs of
        // three or more newlines collapse to one blank line: "a<br><br><br>b" gives "a\n\n\nb",
        // which becomes "a\n\nb".
        return raw
            .replace(Regex("<\\s*br\\s*/?\\s*>", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("</\\s*p\\s*>", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("<[^>]+>"), "")
            .replace("&nbsp;", " ")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&amp;", "&")
            .replace(Regex("[ \\t]+\\n"), "\n")
            .replace(Regex("\\n{3,}"), "\n\n")
            .trim()
    }

    private fun setupListeners() {
        findViewById<android.view.View>(R.id.btn_back).setOnClickListener {
            finish()
        }
        
        findViewById<android.view.View>(R.id.bottom_buy_container).setOnClickListener {
            // Both fields are checked because showPurchaseBottomSheet dereferences them with !!.
            if (selectedPackage != null && selectedSystemPackage != null) {
                showPurchaseBottomSheet()
            } else {
                CustomToast.showShort(this, "请先选择套餐")
            }
        }
    }

    /**
     * Has three failure paths. A non-2xx HTTP status toasts its code. A 2xx reply with a null body
     * or a code the mapper rejects toasts the server msg or a fallback. A transport error is
     * logged and toasted. Retrofit on Android delivers these callbacks on the main thread, so
     * views are touched directly.
     */
    private fun loadVipLevels() {
        RetrofitManager.getApiService().getPurchasePackageDisplayAll(PACKAGE_SIDE_ANDROID).enqueue(object : Callback<BaseResponse<PurchasePackageResponse>> {
            override fun onResponse(call: Call<BaseResponse<PurchasePackageResponse>>, response: Response<BaseResponse<PurchasePackageResponse>>) {
                if (response.isSuccessful) {
                    val bodyResponse = response.body()
                    if (bodyResponse != null && PurchasePackageUiMapper.isSuccess(bodyResponse.code)) {
                        val data = bodyResponse.data
                        // data may be null; handlePackageResponse treats that as an empty list and
                        // ends on the empty view.
                        handlePackageResponse(data)
                    } else {
                        CustomToast.showShort(this@PurchaseActivity, bodyResponse?.msg ?: "获取套餐失败")
                    }
                } else {
                    CustomToast.showShort(this@PurchaseActivity, "网络请求失败: ${response.code()}")
                }
            }

            override fun onFailure(call: Call<BaseResponse<PurchasePackageResponse>>, t: Throwable) {
                android.util.Log.e("PurchaseActivity", "获取套餐失败", t)
                CustomToast.showShort(this@PurchaseActivity, "网络连接失败")
            }
        })
    }

    /**
     * The raw map and raw levels are replaced before the empty check, so even an empty response
     * clears them.
     */
    private fun handlePackageResponse(data: PurchasePackageResponse?) {
        rawPackageMap.clear()
        rawPackageMap.putAll(PurchasePackageUiMapper.buildRawPackageMap(data?.list.orEmpty()))
        rawVipLevels = data?.list.orEmpty()
        // Needs rawPackageMap filled first, because it is passed in here.
        val normalized = PurchasePackageUiMapper.buildDisplayTabs(data, rawPackageMap)
        if (normalized.isEmpty()) {
            CustomToast.showShort(this, "暂无可购买套餐")
            showEmptyPackageView()
            return
        }
        displayTabs.clear()
        displayTabs.addAll(normalized)
        buildVipTabs()
        updateComparisonTable()
    }

    /**
     * Inflates one tab view per display tab in order, then selects the first one. Because
     * selectVipName skips a name equal to currentVipName, a rebuild whose first tab keeps the
     * current name does not re-run selection.
     */
    private fun buildVipTabs() {
        vipLevelContainer.removeAllViews()
        var firstVipName: String? = null

        displayTabs.forEach { tab ->
            val itemView = LayoutInflater.from(this).inflate(R.layout.item_vip_level, vipLevelContainer, false)
            val tvVipName = itemView.findViewById<TextView>(R.id.tv_vip_name)
            tvVipName.text = tab.vip_name
            itemView.setOnClickListener {
                selectVipName(tab.vip_name)
            }
            vipLevelContainer.addView(itemView)
            if (firstVipName == null) {
                firstVipName = tab.vip_name
            }
        }

        firstVipName?.let {
            selectVipName(it)
        }
    }

    /**
     * Resets the card selection, restyles the tabs, and records the tab before building its
     * versions. With duplicate vip_name values, every matching tab view is highlighted, and find
     * returns the first matching tab.
     */
    private fun selectVipName(vipName: String) {
        if (currentVipName == vipName) return

        selectedCardView = null
        selectedPackage = null
        selectedSystemPackage = null

        for (i in 0 until vipLevelContainer.childCount) {
            val childView = vipLevelContainer.getChildAt(i)
            val tvVipName = childView.findViewById<TextView>(R.id.tv_vip_name)
            val ivIndicator = childView.findViewById<ImageView>(R.id.iv_indicator)

            // Tabs are matched by their displayed text, which buildVipTabs set to vip_name.
            val isSelected = tvVipName.text.toString() == vipName

            tvVipName.setTextColor(Color.parseColor(if (isSelected) "#333333" else "#999999"))
            ivIndicator.visibility = if (isSelected) android.view.View.VISIBLE else android.view.View.INVISIBLE
        }

        currentVipName = vipName
        currentVipTab = displayTabs.find { it.vip_name == vipName }
        // Cleared here and set again by selectSystemVersion once a version is chosen.
        currentVersion = null

        fetchAllPackagesForVipGroup(vipName)
    }

    /**
     * Works only from the already loaded displayTabs and makes no request. When the tab is missing
     * or has no versions, only the package area switches to the empty view; the version strip and
     * table keep what they showed.
     */
    private fun fetchAllPackagesForVipGroup(vipName: String) {
        val tab = displayTabs.find { it.vip_name == vipName } ?: run {
            showEmptyPackageView()
            return
        }
        
        if (tab.versions.isEmpty()) {
            showEmptyPackageView()
            return
        }
        
        handleSystemPackages(tab)
    }

    /**
     * Rebuilds the version strip in tab.versions order, then auto-selects one version.
     */
    private fun handleSystemPackages(tab: PurchaseDisplayTab) {
        systemVersionContainer.removeAllViews()

        tab.versions.forEach { version ->
            val itemView = LayoutInflater.from(this).inflate(R.layout.item_system_version, systemVersionContainer, false)
            val tvSystemVersion = itemView.findViewById<TextView>(R.id.tv_system_version)
            tvSystemVersion.text = PurchasePackageUiMapper.buildVersionLabel(version)
            itemView.setOnClickListener {
                selectSystemVersion(version, tab)
            }
            systemVersionContainer.addView(itemView)
        }

        if (tab.versions.isNotEmpty()) {
            // Prefers the version whose system_version equals default_system, otherwise the first.
            // For example, with versions 10 and 12 and default_system 12, version 12 is selected.
            val firstVersion = tab.versions.find { it.system_version == tab.default_system } ?: tab.versions.first()
            selectSystemVersion(firstVersion, tab)
        } else {
            showEmptyPackageView()
        }
    }

    /**
     * Clears the card selection, then updates the highlight, config summary, notice and cards for
     * this version. Versions are matched by label, so two versions with identical labels both
     * appear highlighted.
     */
    private fun selectSystemVersion(version: PurchaseDisplayVersion, tab: PurchaseDisplayTab) {
        selectedCardView = null
        selectedPackage = null
        selectedSystemPackage = null
        // Must be set before updateConfigIcons, which redraws the comparison table and uses
        // currentVersion to pick the highlighted column.
        currentVersion = version

        for (i in 0 until systemVersionContainer.childCount) {
            val childView = systemVersionContainer.getChildAt(i)
            val tvSystemVersion = childView.findViewById<TextView>(R.id.tv_system_version)
            val ivIndicator = childView.findViewById<ImageView>(R.id.iv_indicator)

            val isSelected = tvSystemVersion.text.toString() == PurchasePackageUiMapper.buildVersionLabel(version)

            tvSystemVersion.setTextColor(Color.parseColor(if (isSelected) "#333333" else "#999999"))
            ivIndicator.visibility = if (isSelected) android.view.View.VISIBLE else android.view.View.INVISIBLE
        }

        // 更新配置图标并重新生成对比表格
        updateConfigIcons(tab, version)
        applyPurchaseNotice(version)
        displayPackagesForVersion(tab, version)
    }

    /**
     * Each field first takes a non-blank value from the raw level's device_json. The system field
     * then falls back to the comparison value under "系统", then to the version name with "系统"
     * appended unless already present, so "V2" becomes "V2系统". Memory and storage fall back to the
     * mapper's formatting with defaults "8G" and "64G".
     */
    private fun updateConfigIcons(tab: PurchaseDisplayTab, version: PurchaseDisplayVersion) {
        val rawLevel = rawVipLevels.firstOrNull { it.vip_name == tab.vip_name }
        val deviceJson = rawLevel?.device_json
        val systemText = deviceJson?.get("system")?.toString()?.takeIf { it.isNotBlank() }
            ?: PurchasePackageUiMapper.readCompareValue(tab, version, "系统").ifBlank {
                val versionName = version.version_name.takeIf { it.isNotBlank() } ?: PurchasePackageUiMapper.buildSystemVersionName(version.system_version)
                if (versionName.contains("系统")) versionName else "${versionName}系统"
            }
        val deviceConfig = PurchasePackageUiMapper.buildDeviceConfig(tab, version)
        val memoryText = deviceJson?.get("memory")?.toString()?.takeIf { it.isNotBlank() } ?: PurchasePackageUiMapper.formatConfigWithUnit(deviceConfig.memory, "G", "8G")
        val storageText = deviceJson?.get("storage")?.toString()?.takeIf { it.isNotBlank() } ?: PurchasePackageUiMapper.formatConfigWithUnit(deviceConfig.storage, "G", "64G")
        val coreText = deviceJson?.get("core")?.toString()?.takeIf { it.isNotBlank() } ?: PurchasePackageUiMapper.formatProcessor(deviceConfig.core)

        tvConfigSystem.text = systemText
        tvConfigMemory.text = memoryText
        tvConfigStorage.text = storageText
        tvConfigCore.text = coreText

        // Redraws the table so its highlighted column follows the version just selected.
        updateComparisonTable()
    }

    /**
     * The card view currently styled as selected; selectPackageCard restores it to normal styling
     * before styling a new card.
     */
    private var selectedCardView: android.view.View? = null
    private var selectedSystemPackage: SystemPackage? = null

    /**
     * Every card of a version shares one SystemPackage built from the tab and version. Cards are
     * added in version.packages order into a cleared container, so a package index is also its
     * child index. The default card is the one matching default_package_id, else the first
     * recommended, else index 0. With ids [5,7,9] and default 9, index 2 is used; with no match
     * and only 7 recommended, index 1 is used.
     */
    private fun displayPackagesForVersion(tab: PurchaseDisplayTab, version: PurchaseDisplayVersion) {
        packageContainer.removeAllViews()

        if (version.packages.isEmpty()) {
            showEmptyPackageView()
            return
        }

        val systemPackage = PurchasePackageUiMapper.buildSystemPackage(tab, version)
        val pkgPairs = version.packages.map { pkg ->
            PurchasePackageUiMapper.buildPackageItem(pkg, rawPackageMap[pkg.package_id]) to systemPackage
        }
        if (pkgPairs.isEmpty()) {
            showEmptyPackageView()
            return
        }

        pkgPairs.forEach { (packageItem, systemPkg) ->
            addPackageCard(packageItem, systemPkg)
        }

        if (packageContainer.childCount > 0 && pkgPairs.isNotEmpty()) {
            val defaultIndex = version.packages.indexOfFirst { it.package_id == version.default_package_id }
            val recommendIndex = version.packages.indexOfFirst { it.is_recommend }
            val selectedIndex = when {
                defaultIndex >= 0 -> defaultIndex
                recommendIndex >= 0 -> recommendIndex
                else -> 0
            }
            val selected = packageContainer.getChildAt(selectedIndex)
            selectPackageCard(selected, pkgPairs[selectedIndex].first, pkgPairs[selectedIndex].second)
        }
    }

    /**
     * Builds one card. The price is price_active when above 0, else the lowest value in the price
     * map, else 0.0. The per-unit price divides by day raised to at least 1, which also avoids
     * dividing by zero. With price_active 0, prices 30.0 and 25.0 and day 30, the card shows
     * ¥25.00 and ¥0.83 per unit.
     */
    private fun addPackageCard(packageItem: PackageItem, systemPackage: SystemPackage) {
        val cardView = LayoutInflater.from(this).inflate(R.layout.item_package_card, packageContainer, false)

        val tvPackageName = cardView.findViewById<TextView>(R.id.tv_package_name)
        val tvPrice = cardView.findViewById<TextView>(R.id.tv_price)
        val tvDailyPrice = cardView.findViewById<TextView>(R.id.tv_daily_price)
        val tvNewUserTag = cardView.findViewById<TextView>(R.id.tv_new_user_tag)
        val tvLimitTag = cardView.findViewById<TextView>(R.id.tv_limit_tag)
        val tvRecommendTag = cardView.findViewById<TextView>(R.id.tv_recommend_tag)

        val unit = PurchasePackageUiMapper.getDurationUnitLabel(packageItem.duration_unit)
        val safeDay = packageItem.day.coerceAtLeast(1)
        // A blank title falls back to the count and unit label, such as "30" followed by the unit.
        tvPackageName.text = packageItem.title.takeIf { it.isNotBlank() } ?: "$safeDay$unit"
        val displayPrice = if (packageItem.price_active > 0) {
            packageItem.price_active
        } else {
            packageItem.price.values.minOrNull() ?: 0.0
        }
        tvPrice.text = "¥${String.format("%.2f", displayPrice)}"
        tvDailyPrice.text = "¥${String.format("%.2f", displayPrice / safeDay)}/${unit}"
        tvNewUserTag.visibility = if (packageItem.is_new_user_only) android.view.View.VISIBLE else android.view.View.GONE
        tvLimitTag.visibility = if (packageItem.limit_quantity > 0) android.view.View.VISIBLE else android.view.View.GONE
        // The text is set even when the tag is hidden; only the visibility depends on
        // limit_quantity.
        tvLimitTag.text = "限${packageItem.limit_quantity}次"
        (tvLimitTag.layoutParams as? LinearLayout.LayoutParams)?.let { params ->
            params.marginStart = if (packageItem.is_new_user_only && packageItem.limit_quantity > 0) (4 * resources.displayMetrics.density).toInt() else 0
            tvLimitTag.layoutParams = params
        }

        tvRecommendTag.visibility = if (packageItem.is_recommend) android.view.View.VISIBLE else android.view.View.GONE

        val cardContainer = cardView.findViewById<android.view.View>(R.id.package_card_container)
        // The click is bound to the inner container, and tapping the card that is already selected
        // does nothing.
        cardContainer.setOnClickListener {
            if (selectedCardView != cardView) {
                selectPackageCard(cardView, packageItem, systemPackage)
            }
        }

        packageContainer.addView(cardView)
    }

    /**
     * Restores the previous card's normal backgrounds and colours, styles the new card, then sets
     * all three selection fields together. The safe calls skip any id a card lacks.
     */
    private fun selectPackageCard(cardView: android.view.View, packageItem: PackageItem, systemPackage: SystemPackage) {
        selectedCardView?.let { lastSelected ->
            lastSelected.findViewById<android.view.View>(R.id.layout_package_top)?.setBackgroundResource(R.drawable.bg_package_card_normal)
            lastSelected.findViewById<TextView>(R.id.tv_daily_price)?.setBackgroundResource(R.drawable.bg_package_card_bottom_normal)
            lastSelected.findViewById<TextView>(R.id.tv_daily_price)?.setTextColor(Color.parseColor("#999999"))
            lastSelected.findViewById<TextView>(R.id.tv_price)?.setTextColor(Color.parseColor("#16438c"))
        }

        cardView.findViewById<android.view.View>(R.id.layout_package_top)?.setBackgroundResource(R.drawable.bg_package_card_selected)
        cardView.findViewById<TextView>(R.id.tv_daily_price)?.setBackgroundResource(R.drawable.bg_package_card_bottom_selected)
        cardView.findViewById<TextView>(R.id.tv_daily_price)?.setTextColor(Color.WHITE)
        cardView.findViewById<TextView>(R.id.tv_price)?.setTextColor(Color.parseColor("#FF6B35"))

        selectedCardView = cardView
        selectedPackage = packageItem
        selectedSystemPackage = systemPackage
    }

    /**
     * Relies on the buy listener having checked that both fields are non-null.
     */
    private fun showPurchaseBottomSheet() {
        val bottomSheet = PurchaseBottomSheetDialog(selectedSystemPackage!!, selectedPackage!!)
        bottomSheet.show(supportFragmentManager, "PurchaseBottomSheet")
    }

    /**
     * Shows the single shared empty view and clears the selection, so the buy button then shows
     * the prompt toast.
     */
    private fun showEmptyPackageView() {
        packageContainer.removeAllViews()
        // A view that still has a parent cannot be added again, so it is detached from wherever it
        // was last placed.
        if (emptyView.parent != null) {
            (emptyView.parent as? ViewGroup)?.removeView(emptyView)
        }
        
        val params = LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // A width of 0 with weight 1 lets the view take the container's remaining width when the
        // container lays out horizontally.
        params.weight = 1f
        emptyView.layoutParams = params
        
        packageContainer.addView(emptyView)
        selectedCardView = null
        selectedPackage = null
        selectedSystemPackage = null
    }

    /**
     * Clears both columns first, so an early return leaves the table empty. When the tab has
     * comparison rows, labels come from headers[0] and the row labels. Otherwise five fixed labels
     * are used, matched by five computed values per column. Each version adds one column, and
     * cells missing or blank in a row show "--".
     */
    private fun updateComparisonTable() {
        val leftColumn = findViewById<LinearLayout>(R.id.compare_left_column)
        val rightContent = findViewById<LinearLayout>(R.id.compare_right_content)

        leftColumn.removeAllViews()
        rightContent.removeAllViews()

        val tab = currentVipTab ?: return
        if (tab.versions.isEmpty()) return

        val compare = tab.compare
        // Keeps the label count equal to each column's cell count: one header plus one per row, or
        // five and five. This matters because the cells are sized by equal weights and line up
        // only when the counts match.
        val labels = if (compare != null && compare.rows.isNotEmpty()) {
            listOf(compare.headers?.firstOrNull()?.takeIf { it.isNotBlank() } ?: "对比版本") + compare.rows.map { it.label.takeIf { label -> label.isNotBlank() } ?: "--" }
        } else {
            listOf("对比版本", "处理器", "内存", "存储", "系统")
        }

        // 1. 构建左侧固定列
        val leftItems = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        }
        
        labels.forEach { label ->
            leftItems.addView(createTableTextView(label, false, "#666666"))
        }
        leftColumn.addView(leftItems)

        // 2. 构建右侧数据列
        tab.versions.forEachIndexed { versionIndex, version ->
            val headerName = compare?.headers?.getOrNull(versionIndex + 1)
                ?.takeIf { it.isNotBlank() }
                ?: version.version_name.takeIf { it.isNotBlank() }
                ?: PurchasePackageUiMapper.buildSystemVersionName(version.system_version)
            // Server headers are offset by one because headers[0] labels the left column. With
            // headers ["X","A","B"], the version at index 1 gets the header "B".
            val deviceConfig = PurchasePackageUiMapper.buildDeviceConfig(tab, version)
            val systemValue = PurchasePackageUiMapper.readCompareValue(tab, version, "系统").ifBlank {
                val versionName = version.version_name.takeIf { it.isNotBlank() } ?: PurchasePackageUiMapper.buildSystemVersionName(version.system_version)
                if (versionName.contains("系统")) versionName else "${versionName}系统"
            }
            val columnData = if (compare != null && compare.rows.isNotEmpty()) {
                listOf(headerName) + compare.rows.map { row ->
                    row.values.getOrNull(versionIndex).takeIf { !it.isNullOrBlank() } ?: "--"
                }
            } else {
                listOf(
                    headerName,
                    PurchasePackageUiMapper.formatProcessor(deviceConfig.core),
                    PurchasePackageUiMapper.formatConfigWithUnit(deviceConfig.memory, "G", "8G"),
                    PurchasePackageUiMapper.formatConfigWithUnit(deviceConfig.storage, "G", "64G"),
                    systemValue
                )
            }
            // Only the column whose version matches currentVersion on both system_version and
            // version_name is drawn in the highlight colour.
            val columnView = createColumnLayout(columnData, currentVersion?.system_version == version.system_version && currentVersion?.version_name == version.version_name)
            rightContent.addView(columnView)
        }
    }

    private fun createColumnLayout(data: List<String>, isHighlight: Boolean): LinearLayout {
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Each data column is a fixed 90dp wide, converted to pixels using the screen density.
            layoutParams = LinearLayout.LayoutParams((90 * resources.displayMetrics.density).toInt(), LinearLayout.LayoutParams.MATCH_PARENT)
        }
        data.forEach { 
            column.addView(createTableTextView(it, true, if (isHighlight) "#16438c" else "#333333"))
        }
        return column
    }

    /**
     * Each cell has height 0 and weight 1, so all cells share the column height equally. Label
     * cells align to the end with 16dp of right padding, while data cells are centred.
     */
    private fun createTableTextView(text: String, isCenter: Boolean, colorHex: String): TextView {
        return TextView(this).apply {
            this.text = text
            setTextColor(Color.parseColor(colorHex))
            textSize = 13f
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
            gravity = if (isCenter) android.view.Gravity.CENTER else android.view.Gravity.END or android.view.Gravity.CENTER_VERTICAL
            if (!isCenter) {
                setPadding(0, 0, (16 * resources.displayMetrics.density).toInt(), 0)
            }
        }
    }
}
