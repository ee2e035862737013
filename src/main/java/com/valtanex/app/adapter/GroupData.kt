/*
 * Bundles one group with its devices and per-group view state that callers change in place.
 */
package com.valtanex.app.adapter

import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.network.model.GroupInfo

data class GroupData(
    val group: GroupInfo,
    val devices: List<DeviceInfo>,
    var isExpanded: Boolean = true,
    var isAllSelected: Boolean = false,
    val selectedDevices: MutableSet<Int> = mutableSetOf()
)
