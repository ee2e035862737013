/*
 * Converts purchase-package response models into UI models. buildRawPackageMap indexes the
 * sellable, visible phone packages by id, and buildDisplayTabs uses such a map to prune display
 * tabs, versions and packages. The builder methods then turn a chosen tab, version and display
 * package into SystemPackage, DeviceConfig and PackageItem values. Most fields come from the
 * display config first, then fall back to the raw package, then to fixed defaults. The object
 * keeps no state, so its methods can be called in any order.
 */
package com.valtanex.app.network.model

object PurchasePackageUiMapper {
    /**
     * A package is kept only if both it and its level have sales_status and show_status equal to
     * 1; if two kept packages share an id, the later one wins.
     */
    fun buildRawPackageMap(levels: List<PurchasePackageLevel>): Map<Int, PurchasePhonePackage> {
        return levels.asSequence()
            .filter { it.sales_status == 1 && it.show_status == 1 }
            .flatMap { it.phone_package.asSequence() }
            .filter { it.sales_status == 1 && it.show_status == 1 }
            .associateBy { it.id }
    }

    fun buildDisplayTabs(
        response: PurchasePackageResponse?,
        rawPackageMap: Map<Int, PurchasePhonePackage>
    ): List<PurchaseDisplayTab> {
        // A null response yields an empty list; a version with no packages left is dropped, and so
        // is a tab with no versions left.
        return response?.display?.tabs.orEmpty()
            .mapNotNull { tab ->
                val versions = tab.versions.mapNotNull { version ->
                    val activePackages = version.packages.filter { displayPackage ->
                        val rawPackage = rawPackageMap[displayPackage.package_id]
                        // A display package whose id is absent from the map is kept, so only
                        // packages found there and inactive are removed.
                        rawPackage == null || (rawPackage.sales_status == 1 && rawPackage.show_status == 1)
                    }
                    if (activePackages.isEmpty()) null else version.copy(packages = activePackages)
                }
                if (versions.isEmpty()) null else tab.copy(versions = versions)
            }
    }

    fun buildSystemPackage(
        tab: PurchaseDisplayTab,
        version: PurchaseDisplayVersion
    ): SystemPackage {
        val config = buildDeviceConfig(tab, version)
        return SystemPackage(
            id = version.default_package_id.takeIf { it > 0 } ?: version.packages.firstOrNull()?.package_id ?: tab.vip_id,
            system_version_name = version.version_name.ifBlank { buildSystemVersionName(version.system_version) },
            vip_level = tab.vip_name,
            activate_package = emptyList(),
            configInfo = config,
            configText = buildVersionConfigLabel(version),
            vip_id = tab.vip_id,
            config_id = version.config_id
        )
    }

    fun buildPackageItem(
        displayPackage: PurchaseDisplayPackage,
        rawPackage: PurchasePhonePackage?
    ): PackageItem {
        // A duration of 0 or less is raised to 1 so the generated title never shows a zero count.
        val days = displayPackage.duration.coerceAtLeast(1)
        val durationUnit = normalizeDurationUnit(displayPackage.duration_unit)
        val recommend = displayPackage.is_recommend || rawPackage?.is_recommend == 1
        val newUserOnly = displayPackage.is_new_user_only || rawPackage?.limit_new_user == 1
        val purchaseLimit = displayPackage.limit_quantity?.takeIf { it > 0 }
            ?: rawPackage?.limit_quantity?.takeIf { it > 0 }
            ?: 0
        // Values of 0 or less count as unset, but raw price_list is taken as is, so it can still
        // yield 0.
        val price = displayPackage.price?.takeIf { it > 0 }
            ?: rawPackage?.price_active?.takeIf { it > 0 }
            ?: rawPackage?.price_list
            ?: 0.0
        val originalPrice = displayPackage.original_price?.takeIf { it > 0 }
            ?: rawPackage?.price_list?.takeIf { it > 0 }
            ?: price
        val title = displayPackage.title.ifBlank {
            // With no title or duration label, duration 3 and unit 1 give "3" followed by the day
            // label.
            displayPackage.duration_label.ifBlank { "$days${getDurationUnitLabel(durationUnit)}" }
        }

        return PackageItem(
            activate_name = rawPackage?.name_user?.ifBlank { rawPackage.name_backend.ifBlank { title } } ?: title,
            actually_package_id = rawPackage?.id?.toLong() ?: displayPackage.package_id.toLong(),
            day = days,
            origin_price = originalPrice,
            price = normalizePriceStep(rawPackage?.price_step, price),
            tag = if (recommend) "recommend" else "",
            is_recommend = recommend,
            is_new_user_only = newUserOnly,
            limit_quantity = purchaseLimit,
            title = title,
            renew_display = true,
            package_id = displayPackage.package_id,
            duration_unit = durationUnit,
            price_active = price
        )
    }

    fun buildDeviceConfig(tab: PurchaseDisplayTab, version: PurchaseDisplayVersion): DeviceConfig {
        // Memory and storage fall back to the summary parts, while the processor has no summary
        // fallback and is only trimmed.
        val memoryValue = readCompareValue(tab, version, "内存")
            .ifBlank { readSummaryMemory(version.summary) }
        val storageValue = readCompareValue(tab, version, "储存", "存储")
            .ifBlank { readSummaryStorage(version.summary) }
        val processorValue = readCompareValue(tab, version, "处理器", "CPU")
        return DeviceConfig(
            memory = normalizeConfigValue(memoryValue, "8"),
            core = processorValue.trim(),
            storage = normalizeConfigValue(storageValue, "64")
        )
    }

    fun formatConfigWithUnit(value: String, unit: String, defaultValue: String): String {
        val source = value.trim().ifBlank { defaultValue }
        // The unit check ignores case, so "8gb" with unit "GB" is left as is and "8" becomes
        // "8GB".
        return if (source.contains(unit, true)) source else "$source$unit"
    }

    fun formatProcessor(value: String): String {
        val source = value.trim().ifBlank { "4核心" }
        if (source.contains("核")) {
            // The first number is pulled out, so a value such as "8.5" plus extra text becomes
            // "8.5" followed by the core suffix.
            val digits = Regex("\\d+(\\.\\d+)?").find(source)?.value
            return if (!digits.isNullOrBlank()) "${digits}核心" else source
        }
        return if (source.matches(Regex("^\\d+(\\.\\d+)?$"))) "${source}核心" else source
    }

    fun readCompareValue(
        tab: PurchaseDisplayTab,
        version: PurchaseDisplayVersion,
        vararg labels: String
    ): String {
        val compare = tab.compare ?: return ""
        val index = compare.headers.indexOfFirst {
            it.equals(version.version_name, ignoreCase = true) ||
                    it.equals(buildSystemVersionName(version.system_version), ignoreCase = true)
        }
        // Returns empty both when no header matches (-1) and when only the label column matches
        // (0).
        if (index <= 0) return ""
        // The first header is the label column, so row values are shifted by one
        val targetIndex = index - 1
        return compare.rows.firstOrNull { row ->
            labels.any { label -> row.label.equals(label, ignoreCase = true) }
        }?.values?.getOrNull(targetIndex).orEmpty()
    }

    fun buildVersionLabel(version: PurchaseDisplayVersion): String {
        return buildVersionConfigLabel(version).ifBlank {
            version.version_name.ifBlank { buildSystemVersionName(version.system_version) }
        }
    }

    fun buildVersionConfigLabel(version: PurchaseDisplayVersion): String {
        if (version.config_name.isNotBlank()) return version.config_name
        // Can still return a blank string when the summary is blank, which buildVersionLabel
        // relies on to fall back further.
        return version.intro_text.ifBlank { version.summary }
    }

    fun buildSystemVersionName(systemVersion: Int): String {
        // A version of 0 or less falls back to 10, so 12 gives the prefix plus "12" and -1 gives
        // the prefix plus "10".
        return if (systemVersion > 0) "安卓$systemVersion" else "安卓10"
    }

    fun getDurationUnitLabel(durationUnit: Int): String {
        return if (durationUnit == 2) "小时" else "天"
    }

    fun normalizePriceStep(
        priceStep: Map<String, Double>?,
        fallbackPrice: Double
    ): Map<String, Double> {
        // Non-positive step prices take the fallback; for example {"1": 0, "3": 25} with fallback
        // 10 gives {"1": 10, "3": 25}, and with fallback 0 gives {"3": 25}.
        val normalized = priceStep.orEmpty()
            .filterKeys { it.isNotBlank() }
            .mapValues { (_, value) -> if (value > 0) value else fallbackPrice }
            .filterValues { it > 0 }
        // If nothing survives, a single step "1" is returned at the fallback price clamped to at
        // least 0.
        return normalized.ifEmpty { mapOf("1" to fallbackPrice.coerceAtLeast(0.0)) }
    }

    fun normalizeConfigValue(rawValue: String, defaultValue: String): String {
        if (rawValue.isBlank()) return defaultValue
        // Only the first number is kept, so "12GB" becomes "12"; text with no digits is returned
        // trimmed.
        val matched = Regex("\\d+(\\.\\d+)?").find(rawValue)?.value
        return matched ?: rawValue.trim()
    }

    fun readSummaryMemory(summary: String): String {
        // "8+128" gives "8" here and "128" for storage; without a "+", storage reads as empty.
        return summary.split("+").getOrNull(0).orEmpty()
    }

    fun readSummaryStorage(summary: String): String {
        return summary.split("+").getOrNull(1).orEmpty()
    }

    fun normalizeDurationUnit(durationUnit: Int): Int {
        // Any unit other than 2, including 0 or unknown codes, is treated as 1.
        return if (durationUnit == 2) 2 else 1
    }

    /**
     * Both 0 and 200 are treated as success codes.
     */
    fun isSuccess(code: Int): Boolean = code == 0 || code == 200
}
