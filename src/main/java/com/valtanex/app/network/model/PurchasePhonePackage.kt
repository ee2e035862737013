/*
 * Holds one phone package offer as plain data with no logic of its own; every field has a default,
 * so an instance can be built with missing values.
 */
package com.valtanex.app.network.model

/**
 * duration_unit, sales_status and show_status default to 1, not 0. price_step may be null and
 * activate_package is Any?, so callers must check or cast them before use.
 */
data class PurchasePhonePackage(
    val id: Int = 0,
    val system_version: Int = 0,
    val vip_level: Int = 0,
    val vip_level_name: String = "",
    val config_name: String = "",
    val android_version_name: String = "",
    val name_user: String = "",
    val name_backend: String = "",
    val duration: Int = 0,
    val duration_unit: Int = 1,
    val price_list: Double = 0.0,
    val price_active: Double = 0.0,
    val price_step: Map<String, Double>? = null,
    val how_many_limit: Int = 0,
    val limit_new_user: Int = 0,
    val limit_quantity: Int = 0,
    val claimed_count: Int = 0,
    val remaining_count: Int = 0,
    val can_claim: Boolean = false,
    val disabled_reason: String = "",
    val sales_status: Int = 1,
    val show_status: Int = 1,
    val profit_share: Double = 0.0,
    val is_recommend: Int = 0,
    val activate_package: Any? = null
)
