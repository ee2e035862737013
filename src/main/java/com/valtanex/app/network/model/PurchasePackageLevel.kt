/*
 * Plain value holder for one package level with its phone packages and a nullable, untyped
 * device_json map.
 */
package com.valtanex.app.network.model

/**
 * sales_status and show_status default to 1, while the other integers default to 0.
 */
data class PurchasePackageLevel(
    val id: Int = 0,
    val vip_name: String = "",
    val level: Int = 0,
    val device_json: Map<String, Any>? = null,
    val product_img: String = "",
    val sales_status: Int = 1,
    val show_status: Int = 1,
    val pool_id: Int = 0,
    val phone_package: List<PurchasePhonePackage> = emptyList()
)
