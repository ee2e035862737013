/*
 * Holds session settings for one device and any grouped device IDs, with Gson writing each field
 * under its snake_case key.
 */
package com.valtanex.app.network.model

import com.google.gson.annotations.SerializedName

/**
 * Only deviceId is required; the other fields default to no group devices, 60 fps, bitrate 500000,
 * resolution 1080 and audio bitrate 128000.
 */
data class SessionRequest(
    @SerializedName("device_id")
    val deviceId: String,
    
    @SerializedName("group_device_ids")
    val groupDeviceIds: List<String> = emptyList(),
    
    @SerializedName("fps")
    val fps: Int = 60,
    
    @SerializedName("bitrate")
    val bitrate: Int = 500000,
    
    @SerializedName("resolution")
    val resolution: Int = 1080,
    
    @SerializedName("audio_bitrate")
    val audioBitrate: Int = 128000
)
