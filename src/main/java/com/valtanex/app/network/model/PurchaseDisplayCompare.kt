/*
 * Comparison table made of header labels plus rows, both empty by default.
 */
package com.valtanex.app.network.model

data class PurchaseDisplayCompare(
    val headers: List<String> = emptyList(),
    val rows: List<PurchaseDisplayCompareRow> = emptyList(),
)
