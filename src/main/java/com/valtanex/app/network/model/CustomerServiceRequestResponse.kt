/*
 * Pairs a request id, serialized as request_id, with a decision string.
 */
package com.valtanex.app.network.model

import com.google.gson.annotations.SerializedName

data class CustomerServiceRequestResponse(
    @SerializedName("request_id") val requestId: Int,
    val decision: String
)
