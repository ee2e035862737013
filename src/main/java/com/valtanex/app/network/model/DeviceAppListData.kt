/*
 * Holds the listed apps, their total and each node's query result, all defaulting to empty or
 * zero.
 */
package com.valtanex.app.network.model

data class DeviceAppListData(
    val apps: List<DeviceAppInfo> = emptyList(),
    val total: Int = 0,
    val node_results: List<DeviceAppNodeResult> = emptyList()
)
