/*
 * Holds one order record as Gson maps it from JSON, with defaults for fields the JSON leaves out,
 * and turns the raw fields into display strings. displayPackageName builds on displayOrderType,
 * displayPrice on normalizedPayAmount, and displayQuantity counts what the two resolve methods
 * return. No method changes the record's state.
 */
package com.valtanex.app.network.model

import com.google.gson.annotations.SerializedName

data class OrderRecordItem(
    @SerializedName("order_num") val orderNum: String = "",
    @SerializedName("created_at") val createdAt: String = "",
    @SerializedName("order_type") val orderType: String = "",
    @SerializedName("package_name") val packageName: String = "",
    @SerializedName("pay_amount") val payAmount: String = "0.00",
    @SerializedName("pay_way") val payWay: String = "",
    @SerializedName("activate_code") val activateCode: String? = null,
    @SerializedName("activate_code_list") val activateCodeList: List<String> = emptyList(),
    @SerializedName("device_list") val deviceList: List<OrderRecordDevice> = emptyList(),
    @SerializedName("status") val status: Int? = null,
    @SerializedName("status_text") val statusText: String? = null
) {
    fun displayOrderType(): String {
        val normalized = orderType.trim()
        // Only the exact trimmed value 续费 is relabelled; any other value, blank included, comes
        // back trimmed.
        return if (normalized == "续费") "续订" else normalized
    }

    fun displayPackageName(): String {
        val type = displayOrderType()
        val name = packageName.trim()
        return when {
            name.isBlank() -> type
            type.isBlank() -> name
            // Keeps the type from being added twice: with type 续订, name "续订-A" stays as it is and
            // name "A" becomes "续订-A".
            name.startsWith("$type-") || name.startsWith("$type ") -> name
            else -> "$type-$name"
        }
    }

    fun displayPrice(): String = "¥${normalizedPayAmount()}"

    fun displayPayWay(): String {
        // Matching uses the trimmed, lowercased value, so " WX " maps to 微信支付; other values are
        // shown trimmed, or as "--" when blank.
        return when (payWay.trim().lowercase()) {
            "wechat", "wx", "微信" -> "微信支付"
            else -> payWay.trim().ifBlank { "--" }
        }
    }

    /**
     * No numeric parsing or rounding happens, so "12.5" shows as ¥12.5, and a blank amount shows
     * as ¥0.00.
     */
    fun normalizedPayAmount(): String = payAmount.trim().ifBlank { "0.00" }

    fun resolvedActivateCodes(): List<String> {
        val fromList = activateCodeList.map { it.trim() }.filter { it.isNotBlank() }
        // Any non-blank list entry makes the list win over the single activateCode.
        if (fromList.isNotEmpty()) return fromList
        val single = activateCode?.trim().orEmpty()
        return if (single.isBlank()) emptyList() else listOf(single)
    }

    fun resolvedDeviceDesignations(): List<String> {
        return deviceList
            .map { it.deviceDesignation.trim() }
            .filter { it.isNotBlank() }
    }

    fun displayStatus(): String {
        // Non-blank server text overrides the numeric code, and a null or unmapped status gives
        // 未知状态.
        if (!statusText.isNullOrBlank()) return statusText.trim()
        return when (status) {
            1 -> "待支付"
            2 -> "已支付"
            3 -> "处理中"
            4 -> "已发货"
            5 -> "已送达"
            6 -> "已完成"
            7 -> "已取消"
            8 -> "退款中"
            9 -> "已退款"
            10 -> "支付失败"
            11 -> "已过期"
            else -> "未知状态"
        }
    }

    fun displayQuantity(): String {
        val deviceCount = resolvedDeviceDesignations().size
        // Devices take precedence, so 2 devices and 3 codes give "2台".
        if (deviceCount > 0) return "${deviceCount}台"
        val codeCount = resolvedActivateCodes().size
        if (codeCount > 0) return "${codeCount}个"
        return "--"
    }
}
