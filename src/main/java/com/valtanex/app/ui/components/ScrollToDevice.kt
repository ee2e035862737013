/*
 * Scrolls to the first device whose phone_id string equals phoneId. If nothing matches, including
 * when phoneId is null, the list stays where it is.
 */
package com.valtanex.app.ui.components

import androidx.compose.foundation.lazy.LazyListState

import com.valtanex.app.network.model.DeviceInfo

suspend fun scrollToDevice(
    deviceList: List<DeviceInfo>,
    listState: LazyListState,
    phoneId: String?
) {
    val index = deviceList.indexOfFirst { it.phone_id.toString() == phoneId }
    if (index != -1) {
        listState.scrollToItem(index)
    }
}
