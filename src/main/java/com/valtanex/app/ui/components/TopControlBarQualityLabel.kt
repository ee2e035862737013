/*
 * Draws a bitrate configuration's name as small centered text across the item's width. The caller
 * decides whether the entry is selected, and a selected entry is drawn green instead of black, so
 * this label does no comparison of its own.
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

/** 清晰度菜单项标签，选中项高亮 */
internal class TopControlBarQualityLabel(
    private val config: BitrateConfig,
    private val isSelected: Boolean
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Text(
            text = config.name,
            color = if (isSelected) Color(0xFF4CAF50) else Color.Black,
            fontSize = 12.sp,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center
        )
    }
}
