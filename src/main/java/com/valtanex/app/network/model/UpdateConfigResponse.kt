/*
 * Holds a config record's integer id with its config info text.
 */
package com.valtanex.app.network.model

data class UpdateConfigResponse(
    val id: Int,
    val config_info:String
)
