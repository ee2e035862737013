/*
 * Lists every BitrateConfig as a dropdown entry. Clicking an entry reports its list index to
 * onQualitySelect and then collapses the menu through isMenuExpanded.
 */
package com.valtanex.app.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.valtanex.app.network.model.BitrateConfig

@Composable
internal fun ColumnScope.TopControlQualityMenu(
    qualityConfigs: List<BitrateConfig>,
    qualityName: String,
    onQualitySelect: (Int) -> Unit,
    isMenuExpanded: MutableState<Boolean>,
) {
    qualityConfigs.forEachIndexed { index, config ->
        val isSelected = config.name == qualityName

        androidx.compose.material3.DropdownMenuItem(
            text = { TopControlQualityLabel(config, isSelected) },
            onClick = { selectQualityAndClose(onQualitySelect, index, isMenuExpanded) },
            contentPadding = PaddingValues(4.dp, 6.dp),
        )
    }
}

/**
 * Runs the callback before clearing the state. For example, clicking the third config passes 2 to
 * onQualitySelect, then sets the menu state to false.
 */
private fun selectQualityAndClose(
    function: (Int) -> Unit,
    i: Int,
    state: MutableState<Boolean>,
) {
    function.invoke(i)
    state.value = false
}
