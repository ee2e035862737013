/*
 * Gson maps a free-trial setting with its allowed phone segments, gift packages and active-trial
 * state; every field has a default, so absent keys leave zero, empty or false values.
 */
package com.valtanex.app.network.model

import com.google.gson.annotations.SerializedName

/**
 * The single giftPackageId and giftPackage fields are parsed independently of the plural lists, so
 * either may be empty while the other is filled.
 */
data class NewUserFreeTrialInfoData(
    val id: Int = 0,
    @SerializedName("setting_key")
    val settingKey: String = "",
    val name: String = "",
    val status: Int = 0,
    @SerializedName("allowed_phone_segments")
    val allowedPhoneSegments: List<String> = emptyList(),
    @SerializedName("gift_package_id")
    val giftPackageId: Int = 0,
    @SerializedName("gift_package")
    val giftPackage: PurchasePhonePackage? = null,
    @SerializedName("gift_package_ids")
    val giftPackageIds: List<Int> = emptyList(),
    @SerializedName("gift_packages")
    val giftPackages: List<PurchasePhonePackage> = emptyList(),
    @SerializedName("has_active_trial")
    val hasActiveTrial: Boolean = false,
    @SerializedName("active_trial_over_time")
    val activeTrialOverTime: String = "",
    val remark: String = ""
)
