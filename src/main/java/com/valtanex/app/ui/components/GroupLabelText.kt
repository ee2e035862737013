/*
 * Renders a 13sp group label. When selected it uses the 0xFF1F72FF color and bold weight, and
 * otherwise it uses the alternate color at normal weight.
 */
package com.valtanex.app.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

class GroupLabelText(
    private val isSelected: Boolean,
    private val label: String
) {
    @Composable
    operator fun invoke() {
        Text(
            text = label,
            color = if (isSelected) Color(0xFF1F72FF) else Color(0xFF666666),
            fontSize = 13.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}
