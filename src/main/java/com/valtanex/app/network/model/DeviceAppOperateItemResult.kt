/*
 * Holds one device's outcome for one app operation; Gson fills packageName from the JSON key
 * package, which is a Kotlin keyword.
 */
package com.valtanex.app.network.model

import com.google.gson.annotations.SerializedName

data class DeviceAppOperateItemResult(
    val device: String = "",
    @SerializedName("package") val packageName: String = "",
    val operation: String = "",
    val success: Boolean = false,
    val message: String? = null
)
