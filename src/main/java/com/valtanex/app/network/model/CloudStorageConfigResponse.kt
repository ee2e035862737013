/*
 * Pairs an integer id with untyped, nullable configuration info from a response.
 */
package com.valtanex.app.network.model

data class CloudStorageConfigResponse(
    val id: Int,
    val config_info: Any?
)
