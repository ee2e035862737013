package com.valtanex.app.ui.components

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp

import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.network.model.GroupInfo

/**
 * 设备列表内容
 *
 * 调用 CardDeviceList 组件显示组和设备列表
 */
@Composable
internal fun FloatingControlBallDeviceListContent(
    isLandscape: Boolean,
    deviceList: List<DeviceInfo>,
    phoneId: String,
    onSwitchDevice: (DeviceInfo) -> Unit,
    blueColor: Color,
    groupList: List<GroupInfo>,
    groupDeviceCounts: Map<Int, Int>,
    currentGroupId: Int?,
    onSwitchGroup: (Int?) -> Unit,
    onLoadScreenshot: (DeviceInfo, (String) -> Unit) -> Unit,
    isGridView: Boolean,
    onViewModeChange: (Boolean) -> Unit,
    screenshotCache: Map<String, ImageBitmap>,
    currentSortMode: String,
    onSwitchSort: (String) -> Unit
) {
    // In landscape the list fills the height the parent gives it. In portrait it is fixed at
    // 290dp.
    CardDeviceList(
        isLandscape = isLandscape,
        deviceList = deviceList,
        phoneId = phoneId,
        onSwitchDevice = onSwitchDevice,
        blueColor = blueColor,
        modifier = Modifier.then(
            if (isLandscape) Modifier.fillMaxHeight() else Modifier.height(290.dp)
        ),
        groupList = groupList,
        groupDeviceCounts = groupDeviceCounts,
        currentGroupId = currentGroupId,
        onSwitchGroup = onSwitchGroup,
        onLoadScreenshot = onLoadScreenshot,
        isGridView = isGridView,
        onViewModeChange = onViewModeChange,
        screenshotCache = screenshotCache,
        currentSortMode = currentSortMode,
        onSwitchSort = onSwitchSort
    )
}
