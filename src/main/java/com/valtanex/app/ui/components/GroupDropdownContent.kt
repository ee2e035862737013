/*
 * Fills a dropdown column with an "all" entry followed by one entry per group, each showing its
 * device count and whether it is selected. Clicking an entry passes the chosen group id, or null
 * for all, to onSwitchGroup. It then closes the menu by writing false to the expanded state owned
 * by the caller.
 */
package com.valtanex.app.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.valtanex.app.network.model.GroupInfo

class GroupDropdownContent(
    private val currentGroupId: Int?,
    private val onSwitchGroup: (Int?) -> Unit,
    private val groupList: List<GroupInfo>,
    private val isDropdownExpanded: MutableState<Boolean>,
    private val groupDeviceCounts: Map<Int, Int>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // A null current id means the all entry is the selected one.
        val isAllSelected = currentGroupId == null
        val onAllClick = remember(onSwitchGroup) {
            {
                onSwitchGroup(null)
                isDropdownExpanded.value = false
            }
        }

        DropdownMenuItem(
            text = { cardDeviceListAllText(isAllSelected).invoke() },
            onClick = onAllClick,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
        )

        groupList.forEach { group ->
            val count = groupDeviceCounts[group.id] ?: 0
            val isSelected = currentGroupId == group.id
            // Keyed on the group as well as the callback, so each row keeps its own click lambda
            // across recompositions.
            val onGroupClick = remember(onSwitchGroup, group) {
                {
                    onSwitchGroup(group.id)
                    isDropdownExpanded.value = false
                }
            }
            DropdownMenuItem(
                text = { cardDeviceListGroupText(group, count, isSelected).invoke() },
                onClick = onGroupClick,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
            )
        }
    }
}
