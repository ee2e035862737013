/*
 * Carries the transfer code of a transfer to confirm.
 */
package com.valtanex.app.network.model

data class TransferConfirmRequest(
    val transfer_code: String
)
