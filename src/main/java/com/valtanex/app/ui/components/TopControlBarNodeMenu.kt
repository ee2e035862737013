/*
 * Fills a dropdown column with a fixed default entry followed by one entry per node in the map.
 * Each node's text is drawn by TopControlBarNodeLabel, which highlights the entry whose name
 * matches currentNodeName. Any click reports the chosen name and address to onNodeSelect, then
 * writes false into the caller's shared expanded flag to close the menu.
 */
package com.valtanex.app.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 节点下拉菜单内容 */
internal class TopControlBarNodeMenu(
    private val onNodeSelect: (String, String?) -> Unit,
    private val nodes: Map<String, String>?,
    private val isNodeMenuExpanded: MutableState<Boolean>,
    private val currentNodeName: String
) {

    @Composable
    operator fun invoke(sc: ColumnScope) {
        DropdownMenuItem(
            text = { Text("默认") },
            onClick = remember(onNodeSelect) {
                {
                    // The default choice sends a null address together with the same label shown
                    // in its text.
                    onNodeSelect("默认", null)
                    isNodeMenuExpanded.value = false
                }
            },
            modifier = Modifier.height(32.dp),
            contentPadding = PaddingValues(0.dp)
        )
        // A null map yields only the default entry, and node entries keep the map's iteration
        // order. Each remembered click lambda is keyed on callback, name and address, so it is
        // recreated only when one of these changes.
        nodes?.forEach { (name: String, ip: String) ->
            DropdownMenuItem(
                text = { TopControlBarNodeLabel(name = name, currentNodeName = currentNodeName)() },
                onClick = remember(onNodeSelect, name, ip) {
                    {
                        onNodeSelect(name, ip)
                        isNodeMenuExpanded.value = false
                    }
                },
                modifier = Modifier.height(32.dp),
                contentPadding = PaddingValues(0.dp)
            )
        }
    }
}
