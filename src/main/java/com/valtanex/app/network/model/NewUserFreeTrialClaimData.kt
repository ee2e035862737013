/*
 * Gson fills this claimed order from snake_case keys such as order_id and phone_ids, and because
 * every field has a default, any key missing from the reply keeps its zero, empty or null value.
 */
package com.valtanex.app.network.model

import com.google.gson.annotations.SerializedName

data class NewUserFreeTrialClaimData(
    @SerializedName("order_id")
    val orderId: Int = 0,
    @SerializedName("order_num")
    val orderNum: String = "",
    @SerializedName("user_id")
    val userId: Int = 0,
    @SerializedName("phone_ids")
    val phoneIds: List<Int> = emptyList(),
    @SerializedName("over_time")
    val overTime: String = "",
    @SerializedName("gift_package_id")
    val giftPackageId: Int = 0,
    @SerializedName("gift_package")
    val giftPackage: PurchasePhonePackage? = null
)
