/*
 * Builds one dropdown entry per bitrate configuration, in list order. Clicking an entry reports
 * its list index to onQualitySelect and then closes the menu through the shared expanded flag.
 */
package com.valtanex.app.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.valtanex.app.network.model.BitrateConfig

/** 清晰度下拉菜单内容，选择后回传配置下标 */
internal class TopControlBarQualityMenu(
    private val qualityConfigs: List<BitrateConfig>,
    private val qualityName: String,
    private val onQualitySelect: (Int) -> Unit,
    private val isMenuExpanded: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(sc: ColumnScope) {
        qualityConfigs.forEachIndexed { index: Int, config: BitrateConfig ->
            val selected: Boolean = config.name == qualityName
            DropdownMenuItem(
                text = { TopControlBarQualityLabel(config, selected)() },
                onClick = remember(onQualitySelect, index) {
                    {
                        onQualitySelect(index)
                        isMenuExpanded.value = false
                    }
                },
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp)
            )
        }
    }
}
