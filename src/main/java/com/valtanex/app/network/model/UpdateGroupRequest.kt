/*
 * Request body for a group update; group_phone is optional and defaults to null.
 */
package com.valtanex.app.network.model

data class UpdateGroupRequest(
    val id: Int,
    val group_phone: Map<Int, String>? = null,
    val group_name: String,
    val user_id: Int
)
