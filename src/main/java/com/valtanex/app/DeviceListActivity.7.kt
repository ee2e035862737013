/*
 * Builds the new-user free trial package choices and lets the user pick one to claim. A package
 * comes either from a gift package or from a package id looked up in a purchase response. Both
 * builders produce WelfarePackageInfo and share buildWelfareConfigurationName for the card title.
 * showWelfarePackageSelectionDialog turns a list of these into selectable cards in a bottom sheet.
 * A local selected index is shared by the card clicks and the confirm button, and only a claimable
 * choice reaches claimNewUserFreeTrial.
 */
package com.valtanex.app

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import com.valtanex.app.network.model.PurchasePackageResponse
import com.valtanex.app.network.model.PurchasePhonePackage
import com.valtanex.app.network.model.PurchasePackageUiMapper
import com.valtanex.app.utils.CustomToast
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

class DeviceListActivity : AppCompatActivity() {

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
}
