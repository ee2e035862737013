/*
 * Draws a node name centred across the full item width at 12sp. The text is black, or a highlight
 * colour when the name equals currentNodeName by exact, case-sensitive string equality.
 */
package com.valtanex.app.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

@Composable
internal fun TopControlNodeLabel(
    name: String,
    currentNodeName: String,
) {
    Text(
        text = name,
        modifier = Modifier.fillMaxWidth(),
        color = if (name == currentNodeName) Color(0xFF1F72FF) else Color.Black,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
    )
}
