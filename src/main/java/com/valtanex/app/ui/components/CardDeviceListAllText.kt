/*
 * Builds the label for the entry that covers every device: blue and bold when selected, grey and
 * normal otherwise.
 */
package com.valtanex.app.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The flag is captured when the lambda is created, so a change in selection needs a new lambda
 * from this factory.
 */
internal fun cardDeviceListAllText(
    isAllSelected: Boolean,
): @Composable () -> Unit = {
    Text(
        text = "全部设备",
        color = Color(if (isAllSelected) 0xFF1F72FF else 0xFF666666),
        fontSize = 13.sp,
        fontWeight = if (isAllSelected) FontWeight.Bold else FontWeight.Normal
    )
}
