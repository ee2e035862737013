/*
 * Request body naming a phone and target package to preview; tagSide defaults to 4, matching the
 * preview data.
 */
package com.valtanex.app.network.model

import com.google.gson.annotations.SerializedName

data class PackageChangePreviewRequest(
    @SerializedName("phone_id")
    val phoneId: Int,
    @SerializedName("target_package_id")
    val targetPackageId: Int,
    @SerializedName("tag_side")
    val tagSide: Int = 4
)
