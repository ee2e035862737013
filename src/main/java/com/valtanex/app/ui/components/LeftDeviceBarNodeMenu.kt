/*
 * Fills a dropdown menu's column with one fixed default entry followed by one entry per node in
 * the map. Clicking any entry passes the chosen name and address to onNodeSelect, then closes the
 * menu by writing false into the expanded flag that the caller shares. Each node entry's text
 * comes from NodeNameLabel, built with that node's name and currentNodeName.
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

/** 左侧设备栏节点下拉菜单内容 */
internal class LeftDeviceBarNodeMenu(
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
                    // The default entry sends a null address, so the callback must accept null,
                    // and it reports the same fixed label it displays.
                    onNodeSelect("默认", null)
                    isNodeMenuExpanded.value = false
                }
            },
            modifier = Modifier.height(32.dp),
            contentPadding = PaddingValues(0.dp)
        )
        // A null map leaves only the default entry, and node entries follow the map's iteration
        // order. Each click handler is remembered under its callback, name and address, so it is
        // rebuilt only when one of those changes.
        nodes?.forEach { (name: String, ip: String) ->
            DropdownMenuItem(
                text = { NodeNameLabel(name = name, currentNodeName = currentNodeName)() },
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
