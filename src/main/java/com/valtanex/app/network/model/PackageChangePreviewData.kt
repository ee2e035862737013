/*
 * Holds a Gson-mapped preview of moving a phone from its current package to a target package. It
 * carries the current plan's remaining hours, days and value, the target's daily price and
 * availability, and one PackageChangeModeData for each of the two change modes. Every constructor
 * parameter has a default, so Kotlin generates a no-argument constructor, and keys absent from the
 * JSON keep these defaults. The only logic here turns changeType into a display label.
 */
package com.valtanex.app.network.model

import com.google.gson.annotations.SerializedName

data class PackageChangePreviewData(
    @SerializedName("phone_id")
    val phoneId: Int = 0,
    @SerializedName("tag_side")
    val tagSide: Int = 4,
    @SerializedName("change_type")
    val changeType: String = "",
    @SerializedName("current_package_id")
    val currentPackageId: Int = 0, //当前套餐ID
    @SerializedName("current_package_name")
    val currentPackageName: String = "", //当前套餐名称
    @SerializedName("current_device_designation")
    val currentDeviceDesignation: String = "", //当前设备代号
    @SerializedName("current_over_time")
    val currentOverTime: String = "", //当前到期时间
    @SerializedName("remaining_hours")
    val remainingHours: Double = 0.0, //当前剩余小时
    @SerializedName("remaining_days")
    val remainingDays: Double = 0.0, //当前剩余天数
    @SerializedName("current_daily_price")
    val currentDailyPrice: Double = 0.0, //当前套餐日租
    @SerializedName("current_remaining_value")
    val currentRemainingValue: Double = 0.0, //当前套餐剩余价值
    @SerializedName("target_package_id")
    val targetPackageId: Int = 0, //目标套餐ID
    @SerializedName("target_package_name")
    val targetPackageName: String = "", //目标套餐名称
    @SerializedName("target_android_version")
    val targetAndroidVersion: String = "", //目标套餐Android版本
    @SerializedName("target_daily_price")
    val targetDailyPrice: Double = 0.0, //目标套餐日租
    @SerializedName("target_available")
    val targetAvailable: Boolean = false, //目标是否可选
    @SerializedName("target_phone_id")
    val targetPhoneId: Int = 0, //目标设备ID
    @SerializedName("target_device_designation")
    val targetDeviceDesignation: String = "", //目标设备代号
    @SerializedName("zero_cost_mode")
    val zeroCostMode: PackageChangeModeData = PackageChangeModeData(),
    @SerializedName("keep_time_mode")
    val keepTimeMode: PackageChangeModeData = PackageChangeModeData()
) {
    // The comparison trims and lowercases changeType first, so " Downgrade " gives 降级. Any other
    // value gives 升级, including the empty default and unknown types.
    fun displayActionLabel(): String =
        if (changeType.trim().lowercase() == "downgrade") "降级" else "升级"
}
