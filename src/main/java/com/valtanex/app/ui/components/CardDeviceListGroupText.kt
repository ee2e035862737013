/*
 * Builds a group entry's label as the group name followed by its count in parentheses, styled like
 * the all-devices entry.
 */
package com.valtanex.app.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.valtanex.app.network.model.GroupInfo

/**
 * count is shown exactly as passed, so a group named A with count 3 reads A(3); nothing here
 * checks it against the group.
 */
internal fun cardDeviceListGroupText(
    group: GroupInfo,
    count: Int,
    isSelected: Boolean,
): @Composable () -> Unit = {
    Text(
        text = "${group.group_name}($count)",
        color = Color(if (isSelected) 0xFF1F72FF else 0xFF666666),
        fontSize = 13.sp,
        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
    )
}
