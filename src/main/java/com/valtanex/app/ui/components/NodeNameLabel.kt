package com.valtanex.app.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/**
 * 節點名稱標籤，目前節點以藍色顯示。
 */
internal fun NodeNameLabel(name: String, currentNodeName: String): @Composable () -> Unit = {
    Text(
        text = name,
        fontSize = 12.sp,
        color = if (name == currentNodeName) Color(0xFF1F72FF) else Color.Black,
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center,
    )
}
