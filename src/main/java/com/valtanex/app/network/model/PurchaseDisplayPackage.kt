/*
 * Display model for one package; every property has a default, duration_unit 1 and the rest zero,
 * empty or false.
 */
package com.valtanex.app.network.model

data class PurchaseDisplayPackage(
    val package_id: Int = 0,
    val title: String = "",
    val duration: Int = 0,
    val duration_unit: Int = 1,
    val duration_label: String = "",
    val price: Double = 0.0,
    val original_price: Double = 0.0,
    val price_per_period: Double = 0.0,
    val price_per_period_text: String = "",
    val is_recommend: Boolean = false,
    val is_new_user_only: Boolean = false,
    val limit_quantity: Int = 0,
)
