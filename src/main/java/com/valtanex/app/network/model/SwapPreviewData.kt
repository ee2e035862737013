/*
 * Holds a swap preview: the listed devices, their count, summed remaining days and value, and the
 * node and reason choices.
 */
package com.valtanex.app.network.model

data class SwapPreviewData(
    val device_list: List<SwapPreviewDevice> = emptyList(),
    val swap_count: Int = 0,
    val total_remaining_days: Double = 0.0,
    val total_remaining_value: Double = 0.0,
    val node_list: List<SwapNodeOption> = emptyList(),
    val reason_list: List<SwapReasonOption> = emptyList(),
    val random_computer_room: Boolean = false
)
