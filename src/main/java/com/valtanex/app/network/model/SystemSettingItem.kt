/*
 * Holds one system setting as parsed by Gson; value stays a raw JsonElement so any JSON shape
 * fits.
 */
package com.valtanex.app.network.model

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class SystemSettingItem(
    val id: Int = 0,
    val category: String = "",
    val key: String = "",
    val name: String = "",
    val value: JsonElement? = null,
    val enabled: Int = 0,
    @SerializedName("is_public") val isPublic: Int = 0,
    val remark: String = ""
)
