/*
 * Binds a callback to one device as a no-argument function, so invoking it passes that device
 * along.
 */
package com.valtanex.app.ui.components

import com.valtanex.app.network.model.DeviceInfo

class DeviceSelectAction(
    private val onDeviceSelect: (DeviceInfo) -> Unit,
    private val device: DeviceInfo
) : () -> Unit {
    override fun invoke() {
        selectDevice()
    }

    private fun selectDevice() {
        onDeviceSelect(device)
    }
}
