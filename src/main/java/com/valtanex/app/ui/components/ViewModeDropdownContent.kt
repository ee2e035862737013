/*
 * Builds the two view-mode entries of a dropdown. The list entry passes false and the float-window
 * entry passes true to onViewModeChange, then each one closes the menu through the caller's
 * expanded state. Both labels read the same isGridView, so only the current mode's label is
 * highlighted.
 */
package com.valtanex.app.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

class ViewModeDropdownContent(
    private val onViewModeChange: (Boolean) -> Unit,
    private val isGridView: Boolean,
    private val isViewModeDropdownExpanded: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Remembered on the callback, so this click lambda is rebuilt only when onViewModeChange
        // changes.
        val onListClick = remember(onViewModeChange) {
            {
                onViewModeChange(false)
                isViewModeDropdownExpanded.value = false
            }
        }

        DropdownMenuItem(
            text = { ListViewLabel(isGridView = isGridView).invoke() },
            onClick = onListClick,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
        )

        // Follows the same pattern as the list entry, but passes true to select grid, or
        // float-window, view.
        val onFloatClick = remember(onViewModeChange) {
            {
                onViewModeChange(true)
                isViewModeDropdownExpanded.value = false
            }
        }

        DropdownMenuItem(
            text = { FloatWindowLabel(isGridView = isGridView).invoke() },
            onClick = onFloatClick,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
        )
    }
}
