/*
 * Changes the package of one device. Target packages load from the server, and the user picks a
 * tab, then a system version, then a package card. A preview for that package is then fetched, and
 * a change mode is chosen before the pay sheet opens. Selection runs as a chain: loadPackages
 * calls buildTabs, which calls selectTab, then selectVersion, then selectPackage, then
 * loadPreview, and finally showPreview. Each step writes its choice to app_prefs, and the next
 * rebuild reads the saved value back to restore it. The device itself is stored as JSON, so the
 * screen can reopen without intent extras. confirmChange needs both selectedPackage and
 * previewData, and both are cleared whenever the version changes.
 */
package com.valtanex.app

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.network.model.FlexibleBaseResponse
import com.valtanex.app.network.model.PackageChangePreviewData
import com.valtanex.app.network.model.PackageChangePreviewRequest
import com.valtanex.app.network.model.PackageItem
import com.valtanex.app.network.model.PurchaseDisplayTab
import com.valtanex.app.network.model.PurchaseDisplayVersion
import com.valtanex.app.network.model.PurchasePackageResponse
import com.valtanex.app.network.model.PurchasePackageUiMapper
import com.valtanex.app.network.model.PurchasePhonePackage
import com.valtanex.app.utils.CustomToast
import com.google.gson.Gson

import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 升降级：为 selected_devices 中的设备选择目标套餐，预览变更（0元变更 / 补差价保持时长），
 * 再由 DeviceUpgradePayBottomSheetDialog 确认或支付。所选设备、套餐与方式存于 app_prefs，
 * 从微信支付返回（不带 extra）时据此恢复；变更完成后由支付弹窗清除。
 */
class DeviceUpgradeActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "DeviceUpgradeActivity"
        /**
         * Passed to getPurchasePackageDisplayAll to pick which package set is listed.
         */
        private const val PACKAGE_SIDE_ANDROID = 4
        /**
         * CHANGE_MODE_ZERO_COST reads preview.zeroCostMode and CHANGE_MODE_KEEP_TIME reads
         * preview.keepTimeMode. The chosen value is also passed to the pay sheet.
         */
        private const val CHANGE_MODE_ZERO_COST = 1
        private const val CHANGE_MODE_KEEP_TIME = 2
        /**
         * app_prefs keys. The device is stored as Gson JSON, and the other keys hold the last tab
         * name, config_id, package_id and mode.
         */
        private const val PREF_DEVICE = "device_upgrade_selected_device"
        private const val PREF_VIP_NAME = "device_upgrade_selected_vip_name"
        private const val PREF_CONFIG_ID = "device_upgrade_selected_config_id"
        private const val PREF_PACKAGE_ID = "device_upgrade_selected_package_id"
        private const val PREF_MODE = "device_upgrade_selected_mode"
    }

    /**
     * Gson is used both to store the device in prefs and to re-map the loosely typed preview data.
     */
    private val gson = Gson()
    /**
     * Lazy, because field initializers run before the activity's context is attached.
     */
    private val prefs by lazy { getSharedPreferences("app_prefs", Context.MODE_PRIVATE) }

    private lateinit var device: DeviceInfo
    private lateinit var vipLevelContainer: LinearLayout
    private lateinit var systemVersionContainer: LinearLayout
    private lateinit var packageContainer: LinearLayout
    private lateinit var cardZeroCost: View
    private lateinit var cardKeepTime: View
    private lateinit var btnConfirm: Button

    private var displayTabs = listOf<PurchaseDisplayTab>()
    /**
     * Raw packages keyed by package id. The display packages are looked up here to build full
     * PackageItems.
     */
    private var rawPackageMap = mapOf<Int, PurchasePhonePackage>()
    private var currentTab: PurchaseDisplayTab? = null
    private var selectedPackage: PackageItem? = null
    /**
     * Tab name plus package label, built in selectPackage and passed to the pay sheet as
     * targetTitle.
     */
    private var selectedTitle = ""
    /**
     * Null until the preview for the current package arrives, and reset on every new selection.
     * While it is null the cards show placeholders and confirm is refused.
     */
    private var previewData: PackageChangePreviewData? = null
    private var changeMode = CHANGE_MODE_ZERO_COST

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_upgrade)

        // Only the first device in the list is used.
        val fromIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayListExtra("selected_devices", DeviceInfo::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableArrayListExtra<DeviceInfo>("selected_devices")
        }?.firstOrNull()
        val restored = prefs.getString(PREF_DEVICE, null)
            ?.let { runCatching { gson.fromJson(it, DeviceInfo::class.java) }.getOrNull() }
        // A device from the intent wins over the restored one.
        val selected = fromIntent ?: restored
        if (selected == null) {
            CustomToast.showShort(this, "请选择要升降级的设备")
            finish()
            return
        }
        device = selected
        // A new device starts a new selection; the saved choices belong to the saved device only.
        if (fromIntent != null && restored?.phone_id != fromIntent.phone_id) {
            prefs.edit().remove(PREF_VIP_NAME).remove(PREF_CONFIG_ID).remove(PREF_PACKAGE_ID).remove(PREF_MODE).apply()
        }
        // The current device is always saved, so a later launch without extras reopens on it.
        prefs.edit().putString(PREF_DEVICE, gson.toJson(device)).apply()
        // The saved mode is restored. If none is saved, the zero-cost mode is used.
        changeMode = prefs.getInt(PREF_MODE, CHANGE_MODE_ZERO_COST)

        vipLevelContainer = findViewById(R.id.vip_level_container)
        systemVersionContainer = findViewById(R.id.system_version_container)
        packageContainer = findViewById(R.id.package_container)
        cardZeroCost = findViewById(R.id.card_time_remain)
        cardKeepTime = findViewById(R.id.card_price_diff)
        btnConfirm = findViewById(R.id.btn_confirm)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_device_name).text = device.nick_name.ifBlank { "设备名" }
        findViewById<TextView>(R.id.tv_device_id).text =
            "ID:${device.device_designation?.takeIf { it.isNotBlank() } ?: device.phone_id}"
        // trim removes the stray space when either part renders empty.
        findViewById<TextView>(R.id.tv_remaining_time).text = "${device.vip_level} ${device.configText}".trim()

        cardZeroCost.setOnClickListener { selectMode(CHANGE_MODE_ZERO_COST) }
        cardKeepTime.setOnClickListener { selectMode(CHANGE_MODE_KEEP_TIME) }
        btnConfirm.setOnClickListener { confirmChange() }
        // The first call shows "--" and "不支持" on both cards until a preview loads.
        showPreview()
        loadPackages()
    }

    private fun loadPackages() {
        RetrofitManager.apiService.getPurchasePackageDisplayAll(PACKAGE_SIDE_ANDROID)
            .enqueue(object : Callback<BaseResponse<PurchasePackageResponse>> {
                override fun onResponse(
                    call: Call<BaseResponse<PurchasePackageResponse>>,
                    response: Response<BaseResponse<PurchasePackageResponse>>
                ) {
                    val body = response.body()
                    // Success is judged by PurchasePackageUiMapper.isSuccess on the code, not by a
                    // fixed 200 as in the other calls here.
                    if (!response.isSuccessful || body == null || !PurchasePackageUiMapper.isSuccess(body.code)) {
                        CustomToast.showShort(this@DeviceUpgradeActivity, body?.msg ?: "获取套餐失败")
                        return
                    }
                    rawPackageMap = PurchasePackageUiMapper.buildRawPackageMap(body.data?.list.orEmpty())
                    displayTabs = PurchasePackageUiMapper.buildDisplayTabs(body.data, rawPackageMap)
                    // With no tabs the chain stops, so no package is ever selected and confirm
                    // shows "请先选择目标套餐".
                    if (displayTabs.isEmpty()) {
                        CustomToast.showShort(this@DeviceUpgradeActivity, "暂无可选套餐")
                        return
                    }
                    buildTabs()
                }

                override fun onFailure(call: Call<BaseResponse<PurchasePackageResponse>>, t: Throwable) {
                    Log.e(TAG, "获取套餐失败", t)
                    CustomToast.showShort(this@DeviceUpgradeActivity, "网络连接失败")
                }
            })
    }

    private fun buildTabs() {
        vipLevelContainer.removeAllViews()
        displayTabs.forEach { tab ->
            val item = LayoutInflater.from(this).inflate(R.layout.item_vip_level, vipLevelContainer, false)
            item.findViewById<TextView>(R.id.tv_vip_name).text = tab.vip_name
            item.setOnClickListener { selectTab(tab) }
            vipLevelContainer.addView(item)
        }
        val savedName = prefs.getString(PREF_VIP_NAME, null)
        // The tab whose name matches the saved one is chosen, otherwise the first. first() cannot
        // throw here because loadPackages returns early when displayTabs is empty.
        selectTab(displayTabs.firstOrNull { it.vip_name == savedName } ?: displayTabs.first())
    }

    private fun selectTab(tab: PurchaseDisplayTab) {
        currentTab = tab
        prefs.edit().putString(PREF_VIP_NAME, tab.vip_name).apply()
        markSelected(vipLevelContainer, R.id.tv_vip_name, tab.vip_name)

        systemVersionContainer.removeAllViews()
        tab.versions.forEach { version ->
            val item = LayoutInflater.from(this).inflate(R.layout.item_system_version, systemVersionContainer, false)
            item.findViewById<TextView>(R.id.tv_system_version).text = PurchasePackageUiMapper.buildVersionLabel(version)
            item.setOnClickListener { selectVersion(tab, version) }
            systemVersionContainer.addView(item)
        }
        val savedConfigId = prefs.getInt(PREF_CONFIG_ID, 0)
        // The saved config_id is tried first and only if it is above 0, then the tab's
        // default_system, then the first version. Example: with nothing saved, getInt returns 0,
        // the first test fails, and the default system is used. A tab with no versions selects
        // none.
        val version = tab.versions.firstOrNull { it.config_id == savedConfigId && savedConfigId > 0 }
            ?: tab.versions.find { it.system_version == tab.default_system }
            ?: tab.versions.firstOrNull()
        if (version != null) selectVersion(tab, version)
    }

    private fun selectVersion(tab: PurchaseDisplayTab, version: PurchaseDisplayVersion) {
        prefs.edit().putInt(PREF_CONFIG_ID, version.config_id).apply()
        markSelected(systemVersionContainer, R.id.tv_system_version, PurchasePackageUiMapper.buildVersionLabel(version))

        // Clearing the package and preview before rebuilding blocks confirm until a new package's
        // preview arrives.
        packageContainer.removeAllViews()
        selectedPackage = null
        previewData = null
        showPreview()
        val savedPackageId = prefs.getInt(PREF_PACKAGE_ID, 0)
        var initial: Pair<View, PackageItem>? = null
        version.packages.forEach { displayPackage ->
            val item = PurchasePackageUiMapper.buildPackageItem(displayPackage, rawPackageMap[displayPackage.package_id])
            val card = LayoutInflater.from(this).inflate(R.layout.item_package_card, packageContainer, false)
            val unit = PurchasePackageUiMapper.getDurationUnitLabel(item.duration_unit)
            card.findViewById<TextView>(R.id.tv_package_name).text = item.title.ifBlank { "${item.day}$unit" }
            card.findViewById<TextView>(R.id.tv_price).text =
                "¥${formatAmount(if (item.price_active > 0) item.price_active else item.price.values.minOrNull() ?: 0.0)}"
            card.findViewById<TextView>(R.id.tv_daily_price).text = "${item.day}$unit"
            card.findViewById<View>(R.id.package_card_container).setOnClickListener { selectPackage(tab, card, item) }
            packageContainer.addView(card)
            // The first card is taken first and is then replaced by any card whose id matches the
            // saved package. With no match, the first card stays selected.
            if (initial == null || displayPackage.package_id == savedPackageId) initial = card to item
        }
        initial?.let { (card, item) -> selectPackage(tab, card, item) }
    }

    private fun selectPackage(tab: PurchaseDisplayTab, card: View, item: PackageItem) {
        // Cards are told apart by reference to the tapped view, so each one is redrawn as either
        // selected or normal.
        for (i in 0 until packageContainer.childCount) {
            val child = packageContainer.getChildAt(i)
            val selected = child == card
            child.findViewById<View>(R.id.layout_package_top).setBackgroundResource(
                if (selected) R.drawable.bg_package_card_selected else R.drawable.bg_package_card_normal
            )
            child.findViewById<TextView>(R.id.tv_daily_price).setBackgroundResource(
                if (selected) R.drawable.bg_package_card_bottom_selected else R.drawable.bg_package_card_bottom_normal
            )
        }
        selectedPackage = item
        // A blank package title falls back to the duration, for example "30天" when day is 30 and
        // the unit label is 天.
        selectedTitle = "${tab.vip_name} ${item.title.ifBlank { "${item.day}${PurchasePackageUiMapper.getDurationUnitLabel(item.duration_unit)}" }}"
        prefs.edit().putInt(PREF_PACKAGE_ID, item.package_id).apply()
        loadPreview(item.package_id)
    }

    private fun loadPreview(targetPackageId: Int) {
        previewData = null
        showPreview()
        // phone_id is used when it is above 0, otherwise device.id.
        val phoneId = device.phone_id.takeIf { it > 0 } ?: device.id
        RetrofitManager.apiService.previewPackageChange(PackageChangePreviewRequest(phoneId, targetPackageId))
            .enqueue(object : Callback<FlexibleBaseResponse> {
                override fun onResponse(call: Call<FlexibleBaseResponse>, response: Response<FlexibleBaseResponse>) {
                    // A later selection replaces this request's result.
                    if (selectedPackage?.package_id != targetPackageId) return
                    val body = response.body()
                    if (!response.isSuccessful || body == null || body.code != 200) {
                        CustomToast.showShort(this@DeviceUpgradeActivity, body?.msg?.takeIf { it.isNotBlank() } ?: "获取变更预览失败")
                        return
                    }
                    // The untyped data is turned into a JSON tree and parsed into
                    // PackageChangePreviewData. If parsing fails, previewData stays null and the
                    // placeholders remain.
                    previewData = runCatching {
                        gson.fromJson(gson.toJsonTree(body.data), PackageChangePreviewData::class.java)
                    }.getOrNull()
                    showPreview()
                }

                // The failure path has no stale check, so an old request's failure still shows a
                // toast.
                override fun onFailure(call: Call<FlexibleBaseResponse>, t: Throwable) {
                    Log.e(TAG, "套餐变更预览失败", t)
                    CustomToast.showShort(this@DeviceUpgradeActivity, "网络连接失败")
                }
            })
    }

    private fun showPreview() {
        val preview = previewData
        val zeroCost = preview?.zeroCostMode
        val keepTime = preview?.keepTimeMode
        // Days are preferred over hours. Example: 30.0 days shows "30天", while 0 days and 2.5
        // hours shows "2.5小时", and when both are 0 it shows "--".
        findViewById<TextView>(R.id.tv_remain_days).text = when {
            zeroCost == null -> "--"
            zeroCost.targetDurationDays > 0 -> "${formatDuration(zeroCost.targetDurationDays)}天"
            zeroCost.targetDurationHours > 0 -> "${formatDuration(zeroCost.targetDurationHours)}小时"
            else -> "--"
        }
        findViewById<TextView>(R.id.tv_time_remain_note).text =
            if (zeroCost?.supported == true) "按剩余价值折算时长，到期：${zeroCost.targetOverTime.ifBlank { "--" }}" else "不支持"
        findViewById<TextView>(R.id.tv_price_diff).text =
            keepTime?.let { "¥${formatAmount(it.payAmount.coerceAtLeast(0.0))}" } ?: "--"
        findViewById<TextView>(R.id.tv_price_diff_note).text =
            if (keepTime?.supported == true) "保持到期时间不变：${keepTime.targetOverTime.ifBlank { device.over_time }}" else "不支持"
        cardZeroCost.setBackgroundResource(
            if (changeMode == CHANGE_MODE_ZERO_COST) R.drawable.bg_package_card_selected else R.drawable.bg_package_card_normal
        )
        cardKeepTime.setBackgroundResource(
            if (changeMode == CHANGE_MODE_KEEP_TIME) R.drawable.bg_package_card_selected else R.drawable.bg_package_card_normal
        )
        // When a preview exists, the button label comes from its displayActionLabel. Otherwise the
        // generic label is shown.
        btnConfirm.text = preview?.let { "确认${it.displayActionLabel()}" } ?: "确认变更"
    }

    /**
     * Only the saved mode and the card highlight change. The preview holds both modes, so nothing
     * is fetched again.
     */
    private fun selectMode(mode: Int) {
        changeMode = mode
        prefs.edit().putInt(PREF_MODE, mode).apply()
        showPreview()
    }

    private fun confirmChange() {
        val item = selectedPackage
        val preview = previewData
        if (item == null || preview == null) {
            CustomToast.showShort(this, "请先选择目标套餐")
            return
        }
        val modeData = if (changeMode == CHANGE_MODE_ZERO_COST) preview.zeroCostMode else preview.keepTimeMode
        // The chosen mode must be marked supported by the preview.
        if (!modeData.supported) {
            CustomToast.showShort(this, "当前方式不支持${preview.displayActionLabel()}")
            return
        }
        DeviceUpgradePayBottomSheetDialog(
            selectedDevice = device,
            previewData = preview,
            targetPackageId = item.package_id,
            targetTitle = selectedTitle,
            changeMode = changeMode
        ) {
            // The sheet's callback closes this screen.
            finish()
        }.show(supportFragmentManager, "DeviceUpgradePaySheet")
    }

    /**
     * Items are matched by their displayed text, so two items with the same label would both be
     * highlighted.
     */
    private fun markSelected(container: LinearLayout, textId: Int, text: String) {
        for (i in 0 until container.childCount) {
            val child = container.getChildAt(i)
            val selected = child.findViewById<TextView>(textId).text.toString() == text
            child.findViewById<TextView>(textId).setTextColor(Color.parseColor(if (selected) "#333333" else "#999999"))
            child.findViewById<ImageView>(R.id.iv_indicator).visibility = if (selected) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * Always two decimals, using the device locale's decimal separator.
     */
    private fun formatAmount(amount: Double): String = String.format(Locale.getDefault(), "%.2f", amount)

    /**
     * Whole values print without decimals and others with one. For example, 30.0 prints as "30"
     * and 2.5 as "2.5".
     */
    private fun formatDuration(value: Double): String =
        if (value % 1.0 == 0.0) value.toInt().toString() else String.format(Locale.getDefault(), "%.1f", value)
}
