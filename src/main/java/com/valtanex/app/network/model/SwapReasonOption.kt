/*
 * One selectable swap reason: an id paired with a display name.
 */
package com.valtanex.app.network.model

data class SwapReasonOption(
    val id: Int = 0,
    val name: String = ""
)
