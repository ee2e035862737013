/*
 * Bundles a remaining-time label with its raw millis and expired flag.
 */
package com.valtanex.app.utils

data class RemainingTimeDisplay(
    val text: String,
    val remainingMillis: Long?,
    val isExpired: Boolean
)
