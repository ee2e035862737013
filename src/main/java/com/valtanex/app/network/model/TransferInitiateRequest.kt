/*
 * Request data for moving the listed phone ids to a target user; by default no factory reset, and
 * a transfer code is asked for.
 */
package com.valtanex.app.network.model

data class TransferInitiateRequest(
    val phone_id: List<Int>,
    val target_user_id: String,
    val factory_reset: Boolean = false,
    val need_transfer_code: Boolean = true
)
