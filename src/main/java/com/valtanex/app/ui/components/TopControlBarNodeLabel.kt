/*
 * Draws a node name as small centered text across the item's full width. It is blue when the name
 * exactly equals currentNodeName and black otherwise, so any difference in case or spacing leaves
 * it black.
 */
package com.valtanex.app.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/** 节点菜单项标签，选中项高亮 */
internal class TopControlBarNodeLabel(
    private val name: String,
    private val currentNodeName: String
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Text(
            text = name,
            color = if (name == currentNodeName) Color(0xFF1F72FF) else Color.Black,
            fontSize = 12.sp,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center
        )
    }
}
