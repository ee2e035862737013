/*
 * Carries one swap record that pairs an old phone and cloud id with a new one, along with each
 * side's over time and daily price.
 */
package com.valtanex.app.network.model

/**
 * Every field defaults to 0, 0.0 or null, so a record can be built with any of them left out.
 */
data class SwapRecordData(
    val id: Int = 0,
    val created_at: String? = null,
    val updated_at: String? = null,
    val user_id: Int = 0,
    val old_phone_id: Int = 0,
    val old_device_name: String? = null,
    val old_cloud_id: String? = null,
    val new_phone_id: Int = 0,
    val new_cloud_id: String? = null,
    val old_over_time: String? = null,
    val new_over_time: String? = null,
    val old_daily_price: Double = 0.0,
    val new_daily_price: Double = 0.0,
    val remaining_days: Double = 0.0
)
