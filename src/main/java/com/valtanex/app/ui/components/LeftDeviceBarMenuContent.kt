/*
 * Builds the node dropdown's entries: a fixed first entry that reports a null guid, then one entry
 * for each name-to-guid pair in nodes. Every click calls onNodeSelect first and then clears
 * isNodeMenuExpanded, so the menu closes after each choice.
 */
package com.valtanex.app.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.LeftDeviceBarMenuContent(
    onNodeSelect: (String, String?) -> Unit,
    nodes: Map<String, String>?,
    isNodeMenuExpanded: MutableState<Boolean>,
    currentNodeName: String,
) {
    // This entry uses plain Text rather than TopControlNodeLabel, so it is never highlighted, even
    // when currentNodeName equals its label.
    androidx.compose.material3.DropdownMenuItem(
        text = { Text("默认") },
        onClick = {
            onNodeSelect("默认", null)
            isNodeMenuExpanded.value = false
        },
        modifier = Modifier.height(32.dp),
        contentPadding = PaddingValues(0.dp),
    )
    // A null map leaves only the fixed entry. Entries follow the map's iteration order.
    nodes?.forEach { (name, guid) ->
        androidx.compose.material3.DropdownMenuItem(
            text = { TopControlNodeLabel(name, currentNodeName) },
            onClick = {
                onNodeSelect(name, guid)
                isNodeMenuExpanded.value = false
            },
            modifier = Modifier.height(32.dp),
            contentPadding = PaddingValues(0.dp),
        )
    }
}
