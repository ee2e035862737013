/*
 * Holds the response to a package-change confirmation: pricing, target package details, payment
 * parameters and an optional credential, mapped from JSON by Gson through the SerializedName keys.
 * Two helpers derive display and payment values from these fields: an upgrade/downgrade label, and
 * a single order string chosen from two possible sources.
 */
package com.valtanex.app.network.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin generates a no-argument constructor; keys absent from
 * the JSON keep these empty, zero or false values.
 */
data class PackageChangeConfirmData(
    @SerializedName("orderNum")
    val orderNum: String = "",
    @SerializedName("pay_channel")
    val payChannel: String = "",
    @SerializedName("pay_scene")
    val payScene: String = "",
    @SerializedName("pay_amount")
    val payAmount: Double = 0.0,
    @SerializedName("discount_price")
    val discountPrice: Double = 0.0,
    @SerializedName("original_amount")
    val originalAmount: Double = 0.0,
    @SerializedName("discount_amount")
    val discountAmount: Double = 0.0,
    @SerializedName("buy_day")
    val buyDay: Int = 0,
    @SerializedName("payment_required")
    val paymentRequired: Boolean = false,
    @SerializedName("paid")
    val paid: Boolean = false,
    @SerializedName("change_type")
    val changeType: String = "",
    @SerializedName("change_mode")
    val changeMode: Int = 0,
    @SerializedName("target_package_id")
    val targetPackageId: Int = 0,
    @SerializedName("target_package_name")
    val targetPackageName: String = "",
    @SerializedName("target_device_no")
    val targetDeviceNo: String = "",
    @SerializedName("target_over_time")
    val targetOverTime: String = "",
    @SerializedName("target_duration_hours")
    val targetDurationHours: Double = 0.0,
    @SerializedName("target_duration_days")
    val targetDurationDays: Double = 0.0,
    @SerializedName("target_android_version")
    val targetAndroidVersion: String = "",
    @SerializedName("appid")
    val appid: String = "",
    @SerializedName("partnerid")
    val partnerid: String = "",
    @SerializedName("prepayid")
    val prepayid: String = "",
    @SerializedName("package")
    val packageValue: String = "",
    @SerializedName("noncestr")
    val noncestr: String = "",
    @SerializedName("timestamp")
    val timestamp: String = "",
    @SerializedName("sign")
    val sign: String = "",
    @SerializedName("order_string")
    val orderString: String = "",
    @SerializedName("credential")
    val credential: PackageChangeAlipayCredential? = null
) {
    // Trims and lowercases changeType before comparing, so " Downgrade " gives 降级; any other
    // value, including an empty one, falls back to 升级.
    fun displayActionLabel(): String {
        return if (changeType.trim().lowercase() == "downgrade") "降级" else "升级"
    }

    // Checks the direct orderString first and returns it if it is not blank; only then looks at
    // the credential. If neither yields a value, the result is an empty string.
    fun resolveAlipayOrderString(): String {
        return if (orderString.isNotBlank()) {
            orderString
        } else if (credential?.type == "app_order_string" && !credential.value.isNullOrBlank()) {
            credential.value.orEmpty()
        } else {
            ""
        }
    }
}
