/*
 * Result of confirming a transfer; transferred_count defaults to zero.
 */
package com.valtanex.app.network.model

data class TransferConfirmData(
    val transferred_count: Int = 0
)
