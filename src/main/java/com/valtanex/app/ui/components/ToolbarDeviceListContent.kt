/*
 * Supplies composable content that renders CardDeviceList from values captured at construction.
 * The Compose runtime calls invoke with a Composer and a change mask. The body either passes the
 * captured values straight through or skips the group. Only the modifier is derived here.
 */
package com.valtanex.app.ui.components

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.network.model.GroupInfo

private class ToolbarDeviceListContent(
    private val isLandscape: Boolean,
    private val deviceList: List<DeviceInfo>,
    private val phoneId: String,
    private val onSwitchDevice: (DeviceInfo) -> Unit,
    private val blueColor: Color,
    private val groupList: List<GroupInfo>,
    private val groupDeviceCounts: Map<Int, Int>,
    private val currentGroupId: Int?,
    private val onSwitchGroup: (Int?) -> Unit,
    private val onLoadScreenshot: (DeviceInfo, (String) -> Unit) -> Unit,
    private val isGridView: Boolean,
    private val onViewModeChange: (Boolean) -> Unit,
    private val screenshotCache: Map<String, ImageBitmap>,
    private val currentSortMode: String,
    private val onSwitchSort: (String) -> Unit,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Compose sets the low two bits of changed to 2 when the inputs are known unchanged, and
        // the previous output is kept only then and only if the composer is skipping. For example,
        // changed=2 with skipping true skips, while changed=0 always recomposes.
        if (((changed and 3) != 2 || !composer.skipping)) {
            // Start and end are both gated on isTraceInProgress, so trace events stay paired.
            if (isTraceInProgress()) {
                traceEventStart(
                    472966928,
                    changed,
                    -1,
                    "com.valtanex.app.ui.components.ToolbarOverlay.<anonymous>.<anonymous>.<anonymous> (FloatingControlBall.kt:749)",
                )
            }
            // In landscape the list fills the available height, and in portrait it is fixed at
            // 290dp.
            val modifier = Modifier
            CardDeviceList(
                this.isLandscape,
                this.deviceList,
                this.phoneId,
                this.onSwitchDevice,
                this.blueColor,
                if (this.isLandscape) modifier.fillMaxHeight() else modifier.height(290.dp),
                this.groupList,
                this.groupDeviceCounts,
                this.currentGroupId,
                this.onSwitchGroup,
                this.onLoadScreenshot,
                this.isGridView,
                this.onViewModeChange,
                this.screenshotCache,
                this.currentSortMode,
                this.onSwitchSort,
                composer,
                24576,
                0,
                0,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping must still move the composer past this group so its position stays in step
            // with the stored composition.
            composer.skipToGroupEnd()
        }
    }
}
