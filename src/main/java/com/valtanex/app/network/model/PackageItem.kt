/*
 * Immutable data class describing one purchasable package and its pricing.
 */
package com.valtanex.app.network.model

/**
 * Only the eight properties without defaults, such as price and title, must be passed.
 */
data class PackageItem(
    val activate_name: String,
    val actually_package_id: Long,
    val day: Int,
    val origin_price: Double,
    val price: Map<String, Double>,
    val tag: String,
    val is_recommend: Boolean = false,
    val is_new_user_only: Boolean = false,
    val limit_quantity: Int = 0,
    val title: String,
    val renew_display: Boolean,
    val package_id: Int = 0,
    val duration_unit: Int = 1,
    val price_active: Double = 0.0
)
