/*
 * Holds a purchase package reply, with empty defaults for omitted fields.
 */
package com.valtanex.app.network.model

data class PurchasePackageResponse(
    val list: List<PurchasePackageLevel> = emptyList(),
    val display: PurchasePackageDisplay = PurchasePackageDisplay()
)
