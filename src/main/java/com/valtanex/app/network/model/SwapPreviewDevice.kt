/*
 * One device in a swap preview, pairing its old price, remaining days and value with a new price
 * and days.
 */
package com.valtanex.app.network.model

/**
 * Every field has a default, so an instance can be built with no arguments.
 */
data class SwapPreviewDevice(
    val old_phone_id: Int = 0,
    val old_device_name: String? = null,
    val old_over_time: String? = null,
    val old_cloud_id: String? = null,
    val remaining_days: Double = 0.0,
    val old_daily_price: Double = 0.0,
    val remaining_value: Double = 0.0,
    val new_daily_price: Double = 0.0,
    val new_days: Double = 0.0,
    val new_over_time: String? = null
)
