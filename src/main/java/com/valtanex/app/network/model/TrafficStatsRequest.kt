/*
 * Carries device traffic statistics for a user; SerializedName gives each field its snake_case
 * JSON name, and all six are required.
 */
package com.valtanex.app.network.model

import com.google.gson.annotations.SerializedName

data class TrafficStatsRequest(
    @SerializedName("user_id") val userId: Int,
    @SerializedName("device_id") val deviceId: Int,
    @SerializedName("device_only_code") val deviceOnlyCode: String,
    @SerializedName("total_traffic") val totalTraffic: Long,
    @SerializedName("average_traffic") val averageTraffic: Double,
    @SerializedName("total_time") val totalTime: Long
)
