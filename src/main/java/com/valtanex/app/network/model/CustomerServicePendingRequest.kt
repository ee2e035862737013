/*
 * Holds one pending customer-service request, with Gson's SerializedName mapping snake_case JSON
 * keys onto camelCase properties.
 */
package com.valtanex.app.network.model

import com.google.gson.annotations.SerializedName

/**
 * Only deviceLabels may be null; other defaults are empty strings, an empty list, or "control".
 */
data class CustomerServicePendingRequest(
    val id: Int,
    @SerializedName("request_no") val requestNo: String = "",
    @SerializedName("request_type") val requestType: String = "control",
    @SerializedName("ticket_no") val ticketNo: String = "",
    @SerializedName("cloud_nos") val cloudNos: List<String> = emptyList(),
    @SerializedName("device_labels") val deviceLabels: List<String>? = null,
    @SerializedName("expires_at") val expiresAt: String = ""
)
