package com.valtanex.app.network.model

import com.google.gson.annotations.SerializedName

/**
 * Device information in order record
 */
data class OrderRecordDevice(
    @SerializedName("device_designation")
    val deviceDesignation: String = ""
)
