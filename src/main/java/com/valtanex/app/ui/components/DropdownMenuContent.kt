/*
 * Builds the body of a quality dropdown as a ColumnScope lambda, so the caller hands it to a menu
 * instead of running it directly. Each BitrateConfig becomes one compact row. The row whose name
 * equals qualityName is tinted. A click reports that row's list index through onQualitySelect and
 * then closes the menu through the shared isMenuExpanded state.
 */
package com.valtanex.app.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtanex.app.network.model.BitrateConfig

/**
 * 清晰度下拉选择菜单
 *
 * 显示可用的码率配置列表
 *
 * @param qualityConfigs 码率配置列表
 * @param qualityName 当前选中的码率名称
 * @param onQualitySelect 选择码率时的回调，参数为码率索引
 * @param isMenuExpanded 菜单展开状态，选择后收起
 */
internal fun DropdownMenuContent(
    qualityConfigs: List<BitrateConfig>,
    qualityName: String,
    onQualitySelect: Function1<Int, Unit>,
    isMenuExpanded: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
    qualityConfigs.forEachIndexed { index: Int, config: BitrateConfig ->
        val isCurrent = config.name == qualityName
        // Rows are matched by name, so several configs with the same name are all tinted, and an
        // empty list gives an empty menu. For configs A and B with qualityName B, the second row
        // is tinted, and tapping A calls onQualitySelect(0) before isMenuExpanded becomes false.
        DropdownMenuItem(
            text = {
                Text(
                    text = config.name,
                    color = if (isCurrent) Color(0xFF4CAF50) else Color.Black,
                    fontSize = 9.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            },
            onClick = {
                onQualitySelect.invoke(index)
                isMenuExpanded.value = false
            },
            modifier = Modifier.height(30.dp),
            contentPadding = PaddingValues(0.dp),
        )
    }
}
