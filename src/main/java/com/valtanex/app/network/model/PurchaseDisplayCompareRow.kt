/*
 * One table row holding a label and its value strings, empty by default.
 */
package com.valtanex.app.network.model

data class PurchaseDisplayCompareRow(
    val label: String = "",
    val values: List<String> = emptyList(),
)
