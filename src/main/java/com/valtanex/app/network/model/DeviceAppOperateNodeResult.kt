/*
 * Carries one node's outcome of an app operation: service identity, a success flag, a message or
 * error, counts and per-item results.
 */
package com.valtanex.app.network.model

/**
 * Every field has a default, so absent values become zero, empty, false or null.
 */
data class DeviceAppOperateNodeResult(
    val node_id: Int = 0,
    val service_id: String = "",
    val service_name: String = "",
    val success: Boolean = false,
    val message: String? = null,
    val success_count: Int = 0,
    val fail_count: Int = 0,
    val error: String? = null,
    val results: List<DeviceAppOperateItemResult> = emptyList()
)
