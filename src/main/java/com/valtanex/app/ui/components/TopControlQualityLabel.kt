/*
 * Renders one bitrate choice by its config.name, centred at 12sp across the full width. The caller
 * decides whether it is selected, and a selected entry gets a highlight colour instead of black.
 */
package com.valtanex.app.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import com.valtanex.app.network.model.BitrateConfig

@Composable
internal fun TopControlQualityLabel(
    config: BitrateConfig,
    isSelected: Boolean,
) {
    Text(
        text = config.name,
        modifier = Modifier.fillMaxWidth(),
        color = if (isSelected) Color(0xFF4CAF50) else Color.Black,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
    )
}
