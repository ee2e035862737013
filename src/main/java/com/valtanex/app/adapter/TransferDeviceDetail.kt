/*
 * Describes one device in a transfer record by id, name and type.
 */
package com.valtanex.app.adapter

data class TransferDeviceDetail(
    val deviceId: String,
    val deviceName: String,
    val deviceType: String
)
