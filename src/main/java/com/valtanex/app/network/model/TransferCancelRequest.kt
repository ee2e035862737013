/*
 * Carries the transfer code of a transfer to cancel.
 */
package com.valtanex.app.network.model

data class TransferCancelRequest(
    val transfer_code: String
)
