/*
 * Plain value holder for one version inside a tab, carrying its texts and images and a list of
 * PurchaseDisplayPackage entries.
 */
package com.valtanex.app.network.model

/**
 * Properties default to zero, an empty string or an empty list.
 */
data class PurchaseDisplayVersion(
    val config_id: Int = 0,
    val config_name: String = "",
    val config_img: String = "",
    val purchase_notice: String = "",
    val system_version: Int = 0,
    val version_name: String = "",
    val summary: String = "",
    val intro_text: String = "",
    val description: List<String> = emptyList(),
    val default_package_id: Int = 0,
    val packages: List<PurchaseDisplayPackage> = emptyList()
)
