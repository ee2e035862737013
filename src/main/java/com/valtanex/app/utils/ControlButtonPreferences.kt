/*
 * Holds the button order and hidden set; visibleOrder filters hidden buttons out on each read.
 */
package com.valtanex.app.utils

data class ControlButtonPreferences(
    val order: List<ControlButtonKey>,
    val hidden: Set<ControlButtonKey>
) {
    val visibleOrder: List<ControlButtonKey>
        get() = order.filterNot { it in hidden }
}
