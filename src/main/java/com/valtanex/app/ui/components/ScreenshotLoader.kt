/*
 * Requests a device screenshot only in grid view. It hands the loader a ScreenshotResultCallback
 * built from the cache, the device and the bitmap state.
 */
package com.valtanex.app.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

import com.valtanex.app.network.model.DeviceInfo

suspend fun loadScreenshot(
    isGridView: Boolean,
    onLoadScreenshot: ((DeviceInfo, (String?) -> Unit) -> Unit)?,
    device: DeviceInfo,
    screenshotCache: Map<String, ImageBitmap>,
    bitmap: MutableState<ImageBitmap?>
) {
    // List view or a null loader both make this call do nothing.
    if (isGridView) {
        onLoadScreenshot?.invoke(
            device,
            ScreenshotResultCallback(
                screenshotCache = screenshotCache,
                device = device,
                bitmap = bitmap,
            ),
        )
    }
}
