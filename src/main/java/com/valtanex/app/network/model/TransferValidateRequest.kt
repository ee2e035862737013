/*
 * Request data carrying the same phone ids and target user as the initiate request, without its
 * reset and transfer-code flags.
 */
package com.valtanex.app.network.model

data class TransferValidateRequest(
    val phone_id: List<Int>,
    val target_user_id: String
)
