/*
 * User update result; every property has a default, so it can be built with no arguments.
 */
package com.valtanex.app.network.model

data class UpdateUserData(
    val user_id: Int = 0,
    val updated_fields: List<String> = emptyList(),
    val updated_messages: List<String> = emptyList()
)
