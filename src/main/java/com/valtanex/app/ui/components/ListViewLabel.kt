/*
 * Renders the 12sp list mode label, colored 0xFF1F72FF only when isGridView is false, the mirror
 * image of FloatWindowLabel.
 */
package com.valtanex.app.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

class ListViewLabel(private val isGridView: Boolean) {
    @Composable
    operator fun invoke() {
        Text(
            text = "列表展示",
            color = if (!isGridView) Color(0xFF1F72FF) else Color(0xFF666666),
            fontSize = 12.sp,
        )
    }
}
