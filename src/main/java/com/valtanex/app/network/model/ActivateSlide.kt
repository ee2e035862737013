/*
 * A slide entry with a name, image and sort number, optionally carrying its linked ActivateInfo
 * inline next to that info's id.
 */
package com.valtanex.app.network.model

import com.google.gson.annotations.SerializedName

/**
 * status defaults to true, not null, when the key is absent.
 */
data class ActivateSlide(
    @SerializedName("id")
    val id: Int = 0,
    @SerializedName("slide_name")
    val slideName: String = "",
    @SerializedName("slide_img")
    val slideImg: String? = null,
    @SerializedName("sort")
    val sort: Int = 0,
    @SerializedName("status")
    val status: Boolean? = true,
    @SerializedName("activate_info_id")
    val activateInfoId: Int? = null,
    @SerializedName("activate_info")
    val activateInfo: ActivateInfo? = null
)
