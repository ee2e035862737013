/*
 * Holds one VIP tier record, with a default for every field.
 */
package com.valtanex.app.network.model

data class VipLevel(
    val id: Int = 0,
    val created_at: String = "",
    val updated_at: String = "",
    val vip_name: String = "",
    val level: Int = 0,
    val device_json: String = ""
)
