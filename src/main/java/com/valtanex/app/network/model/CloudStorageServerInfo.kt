/*
 * Pairs an integer id with a non-null cloud storage server string.
 */
package com.valtanex.app.network.model

data class CloudStorageServerInfo(
    val id: Int,
    val cloud_storage_server: String
)
