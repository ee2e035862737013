/*
 * Holds the same entries as LeftDeviceBarMenuContent, with the same click behaviour. The fixed
 * first entry reports a null guid, and each map pair reports its own name and guid. Each click
 * closes the menu by clearing isNodeMenuExpanded after the callback runs.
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
internal fun ColumnScope.TopControlNodeMenuContent(
    onNodeSelect: (String, String?) -> Unit,
    nodes: Map<String, String>?,
    isNodeMenuExpanded: MutableState<Boolean>,
    currentNodeName: String,
) {
    // Because of plain Text, this label keeps the default style whatever currentNodeName holds.
    androidx.compose.material3.DropdownMenuItem(
        text = { Text("默认") },
        onClick = {
            onNodeSelect("默认", null)
            isNodeMenuExpanded.value = false
        },
        modifier = Modifier.height(32.dp),
        contentPadding = PaddingValues(0.dp),
    )
    // With nodes null or empty, the menu shows only the fixed entry. Otherwise it has one 32dp,
    // zero-padding item for each pair.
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
