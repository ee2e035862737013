/*
 * Lays out the streaming screen as one row of three columns. On the left is a white panel with the
 * device bar. In the middle is a fixed-width column holding the video and, outside standard mode,
 * a top toolbar. On the right is a white panel with the navigation keys. Invoking the class inside
 * a BoxWithConstraints reads shared MutableState handles, so the screen recomposes when any of
 * them changes. Toolbar and quality callbacks write back into those states and pass persistence to
 * VideoStreamingScreen, while key and quality requests go to whichever TouchEventHandler the state
 * holds when a button is pressed.
 */
package com.valtanex.app.ui.components

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.valtanex.app.manager.TouchEventHandler
import com.valtanex.app.network.model.BitrateConfig
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.utils.ControlButtonKey

/**
 * Holds no state of its own. Every MutableState passed in is read during composition and written
 * by the callbacks built in invoke, so the caller owns these states and shares them with the rest
 * of the screen.
 */
internal class VideoStreamingScreenBoxContent(
    private val isStandardMode: MutableState<Boolean>,
    private val isVideoSizeReady: MutableState<Boolean>,
    private val videoHeight: MutableState<Int>,
    private val videoWidth: MutableState<Int>,
    private val isVerticalStretchMode: MutableState<Boolean>,
    private val onNodeSwitch: (String, String?) -> Unit,
    private val currentQualityName: String,
    private val qualityConfigs: List<BitrateConfig>,
    private val hasPrev: Boolean,
    private val hasNext: Boolean,
    private val switchDevice: (DeviceInfo) -> Unit,
    private val navigationDeviceList: List<DeviceInfo>,
    private val currentIndex: Int,
    private val devicePrefs: SharedPreferences,
    private val isTitleHidden: MutableState<Boolean>,
    private val currentDeviceNickName: MutableState<String>,
    private val latencyForDisplay: MutableState<Int>,
    private val currentNodeName: MutableState<String?>,
    private val deviceList: MutableState<List<DeviceInfo>>,
    private val currentPhoneId: MutableState<String>,
    private val currentQualityIndex: MutableState<Int>,
    private val fallbackQualityName: MutableState<String?>,
    private val touchEventHandler: MutableState<TouchEventHandler?>,
    private val visibleControlButtons: List<ControlButtonKey>,
    private val toggleDeviceAudio: () -> Unit,
    private val context: Context,
    private val onUploadAction: () -> Unit,
    private val handleExit: () -> Unit,
    private val isNavVisible: MutableState<Boolean>,
    private val swapControlNavigationKeys: MutableState<Boolean>,
    private val isAudioMuted: MutableState<Boolean>,
    private val isConnected: MutableState<Boolean>,
    private val currentReadOnlyMode: MutableState<Boolean>,
    private val remoteTextInputView: MutableState<RemoteTextInputView?>,
    private val isMoreMenuVisible: MutableState<Boolean>,
    private val videoSurface: @Composable () -> Unit
) {
    // Must be called from a BoxWithConstraints content lambda, because the video size is derived
    // from that scope's maxHeight and maxWidth.
    @Composable
    operator fun invoke(boxWithConstraints: BoxWithConstraintsScope) {
        val maxHeightDp = boxWithConstraints.maxHeight
        val maxWidthDp = boxWithConstraints.maxWidth
        // Outside standard mode this 40dp is reserved at the top for the toolbar. The same 40dp is
        // also used as each side margin below.
        val horizontalPadding = 40.dp
        // Video width follows the stream's aspect ratio, capped to the space left beside the side panels
        val maxUsableHeight = if (!isStandardMode.value) maxHeightDp - horizontalPadding else maxHeightDp
        // Falls back to 16:9 until the stream reports its size, or when the reported height is
        // zero, which also avoids a division by zero.
        val videoAspectRatio = if (isVideoSizeReady.value && videoHeight.value > 0) {
            videoWidth.value.toFloat() / videoHeight.value.toFloat()
        } else {
            16f / 9f
        }
        // Example: a maxHeight of 400dp outside standard mode leaves 360dp usable, and at 16:9
        // that gives 640dp. With a maxWidth of 800dp the available width is 720dp, so 640dp is
        // kept. With a maxWidth of 600dp the width is capped to 520dp.
        val calculatedVideoWidth = maxUsableHeight * videoAspectRatio
        val extraHorizontalPadding = 40.dp * 2
        val availableWidth = maxWidthDp - extraHorizontalPadding
        val maxVideoWidth = if (calculatedVideoWidth > availableWidth) availableWidth else calculatedVideoWidth
        // In vertical stretch mode the column takes the whole available width and ignores the
        // ratio. Otherwise it takes the capped width. In both cases the two weighted side panels
        // split whatever width remains equally.
        val containerWidth = if (isVerticalStretchMode.value) availableWidth else maxVideoWidth
        Row(Modifier.fillMaxSize(), Arrangement.Start, Alignment.Top) {
            Box(Modifier.weight(1f).fillMaxHeight().background(Color.White), Alignment.CenterEnd) {
                // When the title is hidden the left panel is still composed with its weight, but
                // it stays an empty white column.
                if (!isTitleHidden.value) {
                    val deviceNickname = currentDeviceNickName.value
                    val latencyMs: Int = latencyForDisplay.value
                    val nodeName = currentNodeName.value
                    val phoneIdValue: String = currentPhoneId.value

                    var currentDevice: DeviceInfo? = null
                    // Takes the first entry whose phone_id, compared as a string, equals the
                    // current phone id. If no entry matches, nodes is null and the bar gets no
                    // node list.
                    for (device in deviceList.value) {
                        if (device.phone_id.toString() == phoneIdValue) {
                            currentDevice = device
                            break
                        }
                    }

                    val nodes = currentDevice?.nodes
                    // Remembered against the navigation inputs, so the lambda is rebuilt when the
                    // list or the index changes. The hasPrev check keeps index currentIndex - 1
                    // from being read when there is no previous device.
                    val onPrevious: () -> Unit = remember(hasPrev, switchDevice, navigationDeviceList, currentIndex) {
                        {
                            if (hasPrev) {
                                val prevDevice = navigationDeviceList[currentIndex - 1]
                                switchDevice(prevDevice)
                            }
                        }
                    }
                    val onNext: () -> Unit = remember(hasNext, switchDevice, navigationDeviceList, currentIndex) {
                        {
                            // In the same way, index currentIndex + 1 is only read while hasNext
                            // is true.
                            if (hasNext) {
                                val nextDevice = navigationDeviceList[currentIndex + 1]
                                switchDevice(nextDevice)
                            }
                        }
                    }
                    // The steps run in order: update the selected index and fallback name, persist
                    // the choice, then ask the handler to apply the new fps, bitrate and max size.
                    // If no handler is set yet, the choice is still stored locally but not sent.
                    // The index must be valid for qualityConfigs, or the list access throws.
                    val onQualitySelected: (Int) -> Unit = remember(qualityConfigs, devicePrefs) {
                        { index: Int ->
                            currentQualityIndex.value = index
                            val newQuality = qualityConfigs[index]
                            fallbackQualityName.value = newQuality.name
                            VideoStreamingScreen.persistSelectedQuality(devicePrefs, newQuality)
                            val tempHandler = touchEventHandler.value
                            if (tempHandler != null) {
                                tempHandler.sendQualityChangeMessage(newQuality.fps, newQuality.videoBitRate, newQuality.maxSize)
                            }
                        }
                    }
                    LeftDeviceBar(deviceNickname, latencyMs, nodeName, nodes, onNodeSwitch, currentQualityName, qualityConfigs, hasPrev, hasNext, onPrevious, onNext, onQualitySelected, isStandardMode.value, Modifier.align(Alignment.CenterEnd))
                }
            }

            Box(Modifier.width(containerWidth).fillMaxHeight()) {
                // The video sits below the toolbar, in the height its width was computed from, and
                // keeps the stream's ratio unless stretched.
                Box(Modifier.fillMaxSize().padding(top = maxHeightDp - maxUsableHeight), Alignment.Center) {
                    // Stretch mode fills the column. Otherwise aspectRatio keeps the frame at the
                    // stream's ratio, centred; in the example above that frame is 640 by 360dp.
                    Box(if (isVerticalStretchMode.value) Modifier.fillMaxSize() else Modifier.aspectRatio(videoAspectRatio)) { videoSurface() }
                }
                // Top toolbar, shown outside standard mode
                if (!isStandardMode.value) {
                    // The restore button appears only while the navigation bar is hidden, and the
                    // set-standard button only while the title is hidden.
                    val showRestore = !isNavVisible.value
                    val showSetStandard = isTitleHidden.value

                    // These callbacks are remembered against devicePrefs only and read the state
                    // values when clicked. Each toggle therefore negates the value current at
                    // click time, not the value at composition. Because the toolbar is composed
                    // only outside standard mode, this callback passes true.
                    val setStandardMode: () -> Unit = remember(devicePrefs) {
                        {
                            VideoStreamingScreen.setStandardMode(isStandardMode, devicePrefs, isNavVisible, isTitleHidden, isVerticalStretchMode, swapControlNavigationKeys, !isStandardMode.value)
                        }
                    }

                    // Title toggle
                    val toggleTitle: () -> Unit = remember(devicePrefs) {
                        { Companion.toggleTitleHidden(isTitleHidden, devicePrefs, isStandardMode, isNavVisible, isVerticalStretchMode, swapControlNavigationKeys) }
                    }

                    // Nav toggle
                    val toggleNav: () -> Unit = remember(devicePrefs) {
                        { Companion.toggleNavVisible(isNavVisible, devicePrefs, isStandardMode, isTitleHidden, isVerticalStretchMode, swapControlNavigationKeys) }
                    }

                    // Swap keys toggle
                    val onSwapKeys: () -> Unit = remember(devicePrefs) {
                        { Companion.toggleSwapKeys(swapControlNavigationKeys, devicePrefs, isStandardMode, isNavVisible, isTitleHidden, isVerticalStretchMode) }
                    }

                    // Volume handlers
                    val onVolumeUp: () -> Unit = remember { { touchEventHandler.value?.sendKeyEvent(24) } }
                    // The volume and navigation-key closures have no remember keys. They look up
                    // touchEventHandler at click time, so a handler set later is used, and a press
                    // made while it is null does nothing.
                    val onVolumeDown: () -> Unit = remember { { touchEventHandler.value?.sendKeyEvent(25) } }

                    // Vertical stretch toggle
                    val toggleFullscreen: () -> Unit = remember(devicePrefs) {
                        {
                            VideoStreamingScreen.setVerticalStretchMode(isVerticalStretchMode, devicePrefs, isStandardMode, isNavVisible, isTitleHidden, swapControlNavigationKeys, !isVerticalStretchMode.value)
                        }
                    }

                    // The keyboard and clipboard actions are rebuilt only when context changes.
                    // They receive the state holders themselves rather than their values, so they
                    // see the connection, read-only flag and handler as they are when run.
                    val connectAction = remember(context) { ShowRemoteKeyboardAction(context, isConnected, currentReadOnlyMode, touchEventHandler, remoteTextInputView) }
                    val sendAction = remember(context) { SendLocalClipboardAction(context, isConnected, touchEventHandler) }
                    val retryAction = remember(context) { RequestRemoteClipboardAction(context, isConnected, touchEventHandler) }
                    // Only sets the flag; nothing in this class draws the menu.
                    val showMoreMenu: () -> Unit = remember { { isMoreMenuVisible.value = true } }

                    TopToolbar(visibleControlButtons, showRestore, showSetStandard, setStandardMode, toggleTitle, toggleNav, swapControlNavigationKeys.value, onSwapKeys, onVolumeUp, onVolumeDown, isAudioMuted.value, toggleDeviceAudio, isVerticalStretchMode.value, toggleFullscreen, connectAction, sendAction, retryAction, onUploadAction, showMoreMenu, handleExit, Modifier.fillMaxWidth().align(Alignment.TopCenter))
                }
            }

            Box(Modifier.weight(1f).fillMaxHeight().background(Color.White), Alignment.CenterStart) {
                // Right navigation bar with back, home and recent-apps keys
                if (isNavVisible.value && !currentReadOnlyMode.value) {

                    // These keys are composed only while the bar is enabled and the session is not
                    // read-only. Otherwise the right panel stays an empty white column even with
                    // navigation turned on.
                    val onBack: () -> Unit = remember { { touchEventHandler.value?.sendKeyEvent(4) } }
                    val onHome: () -> Unit = remember { { touchEventHandler.value?.sendKeyEvent(3) } }
                    val onMenu: () -> Unit = remember { { touchEventHandler.value?.sendKeyEvent(187) } }

                    // The swap flag and mode are passed as plain values, so the bar is recomposed
                    // when either state changes.
                    RightNavigationBar(onBack, onHome, onMenu, swapControlNavigationKeys.value, isStandardMode.value, Modifier.align(Alignment.CenterStart))
                }
            }
        }
    }

    // Each helper flips one layout flag by passing its negated current value to the matching
    // VideoStreamingScreen setter, together with the other layout states.
    companion object {
        private fun toggleTitleHidden(
            isTitleHidden: MutableState<Boolean>,
            devicePrefs: SharedPreferences,
            isStandardMode: MutableState<Boolean>,
            isNavVisible: MutableState<Boolean>,
            isVerticalStretchMode: MutableState<Boolean>,
            swapControlNavigationKeys: MutableState<Boolean>
        ) {
            // The new value is computed from isTitleHidden at call time, so a visible title is
            // requested hidden and a hidden one visible.
            VideoStreamingScreen.setTitleHidden(isTitleHidden, devicePrefs, isStandardMode, isNavVisible, isVerticalStretchMode, swapControlNavigationKeys, !isTitleHidden.value)
        }

        // Toggle nav visible
        private fun toggleNavVisible(
            isNavVisible: MutableState<Boolean>,
            devicePrefs: SharedPreferences,
            isStandardMode: MutableState<Boolean>,
            isTitleHidden: MutableState<Boolean>,
            isVerticalStretchMode: MutableState<Boolean>,
            swapControlNavigationKeys: MutableState<Boolean>
        ) {
            // The negation uses the navigation flag's value at the moment of the click.
            VideoStreamingScreen.setNavVisible(isNavVisible, devicePrefs, isStandardMode, isTitleHidden, isVerticalStretchMode, swapControlNavigationKeys, !isNavVisible.value)
        }

        // Swap keys toggle
        private fun toggleSwapKeys(
            swapControlNavigationKeys: MutableState<Boolean>,
            devicePrefs: SharedPreferences,
            isStandardMode: MutableState<Boolean>,
            isNavVisible: MutableState<Boolean>,
            isTitleHidden: MutableState<Boolean>,
            isVerticalStretchMode: MutableState<Boolean>
        ) {
            // The swap flag is negated here at call time, in the same way as the other toggles.
            VideoStreamingScreen.setSwapControlNavigationKeys(swapControlNavigationKeys, devicePrefs, isStandardMode, isNavVisible, isTitleHidden, isVerticalStretchMode, !swapControlNavigationKeys.value)
        }
    }
}
