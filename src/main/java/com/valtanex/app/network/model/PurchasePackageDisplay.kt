/*
 * Top-level wrapper for the tab list, which is empty by default.
 */
package com.valtanex.app.network.model

data class PurchasePackageDisplay(
    val tabs: List<PurchaseDisplayTab> = emptyList()
)
