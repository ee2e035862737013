/*
 * Plain value holder for one purchase tab that nests its PurchaseDisplayVersion list and an
 * optional PurchaseDisplayCompare.
 */
package com.valtanex.app.network.model

/**
 * Every property has a default, so the class can also be built with no arguments.
 */
data class PurchaseDisplayTab(
    val vip_id: Int = 0,
    val vip_name: String = "",
    val product_img: String = "",
    val intro_text: String = "",
    val description: List<String> = emptyList(),
    val default_system: Int = 0,
    val default_config_id: Int = 0,
    val versions: List<PurchaseDisplayVersion> = emptyList(),
    val compare: PurchaseDisplayCompare? = null
)
