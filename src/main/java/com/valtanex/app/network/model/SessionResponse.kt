/*
 * Holds one session record read from JSON, with snake_case keys mapped onto camelCase properties.
 */
package com.valtanex.app.network.model

import com.google.gson.annotations.SerializedName

/**
 * Fields without SerializedName bind by their own names, and the three timestamps stay unparsed
 * strings.
 */
data class SessionResponse(
    val id: String,
    @SerializedName("device_id")
    val deviceId: String,
    @SerializedName("group_device_ids")
    val groupDeviceIds: List<String>,
    val status: String,
    val fps: Int,
    val bitrate: Int,
    val resolution: Int,
    @SerializedName("created_at")
    val createdAt: String,
    @SerializedName("updated_at")
    val updatedAt: String,
    @SerializedName("last_active_at")
    val lastActiveAt: String,
)
