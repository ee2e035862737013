package com.valtanex.app.ui.components

import androidx.compose.ui.graphics.Color

/**
 * Defaults are inactive, transparent background, contentColor
 * Color.Unspecified.
 */
internal data class CardControlButton(
    val iconRes: Int,
    val label: String,
    val onClick: () -> Unit,
    val isActive: Boolean = false,
    val backgroundColor: Color = Color.Transparent,
    val contentColor: Color = Color.Unspecified
)
