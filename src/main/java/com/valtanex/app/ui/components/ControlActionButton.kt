package com.valtanex.app.ui.components

import androidx.compose.ui.graphics.Color

/**
 * Equals compares onClick by lambda identity, tint defaults Unspecified.
 */
internal data class ControlActionButton(
    val iconRes: Int,
    val label: String,
    val onClick: () -> Unit,
    val isActive: Boolean = false,
    val tint: Color = Color.Unspecified
)
