/*
 * Swap confirmation result whose property names mirror snake_case keys directly, each with a
 * default.
 */
package com.valtanex.app.network.model

data class SwapConfirmData(
    val node_id: Int = 0,
    val reason_id: Int = 0,
    val swap_count: Int = 0,
    val list: List<SwapConfirmItem> = emptyList(),
)
