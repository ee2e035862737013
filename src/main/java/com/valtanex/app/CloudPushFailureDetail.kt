/*
 * Holds a device string and a reason string, compared by value.
 */
package com.valtanex.app

internal data class CloudPushFailureDetail(
    val device: String,
    val reason: String
)
