package com.valtanex.app.ui.components

import androidx.compose.ui.graphics.Color

/**
 * Private to this file; equals compares onClick by lambda identity, tint defaults Unspecified.
 */
private data class ControlActionButton(
    val iconRes: Int,
    val label: String,
    val onClick: () -> Unit,
    val isActive: Boolean = false,
    val tint: Color = Color.Unspecified
)
