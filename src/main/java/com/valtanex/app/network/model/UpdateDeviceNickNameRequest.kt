/*
 * Request body that carries a list of nickname items to update in one call.
 */
package com.valtanex.app.network.model

data class UpdateDeviceNickNameRequest(
    val items: List<UpdateDeviceNickNameItem>
)
