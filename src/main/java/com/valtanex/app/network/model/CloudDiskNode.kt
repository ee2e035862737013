/*
 * One disk node record; every field is nullable, defaulting to null.
 */
package com.valtanex.app.network.model

data class CloudDiskNode(
    val id: Int? = null,
    val node_id: Int? = null,
    val service_id: String? = null,
    val service_name: String? = null,
    val status: Int? = null
)
