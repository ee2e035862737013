/*
 * Pairs an integer rent id with a nickname string.
 */
package com.valtanex.app.network.model

data class UpdateDeviceNickNameItem(
    val rent_id: Int,
    val nick_name: String
)
