/*
 * Result of starting a transfer; code and expiry may be null.
 */
package com.valtanex.app.network.model

data class TransferInitiateData(
    val transfer_code: String? = null,
    val expired_at: String? = null,
    val device_count: Int = 0
)
