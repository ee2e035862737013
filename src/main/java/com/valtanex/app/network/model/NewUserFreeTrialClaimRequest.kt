/*
 * Claim request body: callers must pass giftPackageId, and tagSide stays 2 unless overridden.
 */
package com.valtanex.app.network.model

import com.google.gson.annotations.SerializedName

data class NewUserFreeTrialClaimRequest(
    @SerializedName("tag_side")
    val tagSide: Int = 2,
    @SerializedName("gift_package_id")
    val giftPackageId: Int
)
