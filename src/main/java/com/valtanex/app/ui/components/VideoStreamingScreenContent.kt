/*
 * Lays out the streaming screen as one row inside a BoxWithConstraints: a weighted left device
 * bar, a center video area whose width is computed, and a weighted right navigation bar. The
 * center width is the available height times the video aspect ratio, capped by the row width minus
 * 80dp. Vertical stretch mode uses that cap outright. Every piece of screen state arrives as a
 * MutableState shared with the caller, and toggles write back through the VideoStreamingScreen
 * setters, which also receive devicePrefs. Key, quality and clipboard requests go through whatever
 * TouchEventHandler the state holds when a button is pressed, and do nothing while it is null.
 */
package com.valtanex.app.ui.components

import android.content.Context
import android.content.SharedPreferences
import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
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
import com.valtanex.app.ui.components.VideoStreamingScreen.persistSelectedQuality
import com.valtanex.app.ui.components.VideoStreamingScreen.setNavVisible
import com.valtanex.app.ui.components.VideoStreamingScreen.setStandardMode
import com.valtanex.app.ui.components.VideoStreamingScreen.setSwapControlNavigationKeys
import com.valtanex.app.ui.components.VideoStreamingScreen.setTitleHidden
import com.valtanex.app.ui.components.VideoStreamingScreen.setVerticalStretchMode

/**
 * Implements a composable function type over BoxWithConstraintsScope, so an instance can be passed
 * directly as the content of BoxWithConstraints. Most inputs are state handles, and reading their
 * .value inside invoke subscribes this content to recomposition. The plain vals
 * (currentQualityName, qualityConfigs, hasPrev, hasNext, navigationDeviceList, currentIndex) are
 * fixed for the life of an instance, so the caller must build a new instance for changes to them
 * to show.
 */
internal class VideoStreamingScreenContent(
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
    private val currentNodeName: MutableState<String>,
    private val deviceList: MutableState<List<DeviceInfo>>,
    private val currentPhoneId: MutableState<String>,
    private val currentQualityIndex: MutableState<Int>,
    private val fallbackQualityName: MutableState<String>,
    private val touchEventHandler: MutableState<TouchEventHandler?>,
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
) : @Composable (BoxWithConstraintsScope) -> Unit {
    // Computes the center width first, then emits the three-column row. It re-runs whenever any
    // state read here changes, such as mode flags, video size, title, latency or device list.
    @Composable
    override fun invoke(boxWithConstraintsScope: BoxWithConstraintsScope) {
                // ========== 根据是否标准模式动态计算视频区域宽度 ==========
                // 1. 根据模式计算视频可用区域高度
                val maxHeight = with(boxWithConstraintsScope) {
                    // This is the constraint's maximum height, not the measured height of any
                    // child.
                    val baseHeight = this.maxHeight
                    // The 40dp is removed in exactly the mode in which TopToolbar is drawn in the
                    // center box below. In standard mode the full height is kept.
                    if (isStandardMode.value) {
                        // 标准模式：视频区域高度 = 全部可用高度
                        baseHeight
                    } else {
                        // 非标准模式：减去 40dp
                        baseHeight - 40.dp
                    }
                }

                // 2. 计算视频原始宽度（基于可用高度自适应）
                val maxWidth = boxWithConstraintsScope.maxWidth
                // The real ratio is used only when the size is flagged ready and the height is
                // positive, which also rules out division by zero. Otherwise it falls back to
                // 16:9. Example: a 1080x2400 portrait stream gives 0.45.
                val videoAspectRatio = if (isVideoSizeReady.value && videoHeight.value > 0) {
                    videoWidth.value.toFloat() / videoHeight.value.toFloat()
                } else {
                    16f / 9f
                }
                // Width that keeps the aspect ratio at full available height. Example: 360dp
                // height at 16:9 gives 640dp; at 0.45 it gives 162dp.
                val videoWidth = maxHeight * videoAspectRatio

                // 3. 最大可用宽度 = 最大宽度 - 为左右两侧栏预留的 80dp
                val availableWidth = maxWidth - 80.dp
                // Caps the ratio width at the room left for the side bars. Example: maxWidth 700dp
                // leaves 620dp, so 640dp is clamped to 620dp, while 162dp passes unchanged.
                val calculatedWidth = if (videoWidth > availableWidth) {
                    availableWidth
                } else {
                    videoWidth
                }

                // 4. 根据模式设置视频区域宽度
                val videoSurfaceWidth = if (isVerticalStretchMode.value) {
                    // Stretch ignores the aspect ratio and always takes the full capped width, so
                    // the picture can be distorted horizontally.
                    availableWidth  // 竖向拉伸：填充可用宽度
                } else {
                    calculatedWidth  // 保持比例：按比例计算的宽度
                }
                // The center box has a fixed width and is measured first. The two side boxes, each
                // with weight 1f, split whatever width remains equally. Example: with maxWidth
                // 700dp and a 620dp center, each side gets 40dp; with a 162dp center, each side
                // gets 269dp.
                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // ========== 左侧手机栏（占比1，弹性布局） ==========
                    Box(
                        modifier = Modifier
                            .weight(1f) // weight弹性布局
                            .fillMaxHeight()
                            .background(Color.White),
                        contentAlignment = Alignment.CenterEnd // 控件靠右对齐（贴近中间视频区域）
                    ) {
                        // 标题栏显示状态控制
                        if (!isTitleHidden.value) {
                            // The left box keeps its white background and width even when the
                            // title is hidden; only this bar disappears. aggregateGroupsInfo is
                            // the nodes of the first device whose phone_id, as a string, equals
                            // currentPhoneId. It is null when no device matches.
                            LeftDeviceBar(
                                currentNickName = currentDeviceNickName.value,
                                currentLatency = latencyForDisplay.value,
                                currentNodeName = currentNodeName.value,
                                aggregateGroupsInfo = deviceList.value.find { it.phone_id.toString() == currentPhoneId.value }?.nodes,
                                onNodeSelected = onNodeSwitch,
                                currentQualityName = currentQualityName,
                                qualityConfigs = qualityConfigs,
                                hasPrev = hasPrev,
                                hasNext = hasNext,
                                onPrev = remember(hasPrev, switchDevice, navigationDeviceList, currentIndex) {
                                    {
                                        // The lambda is rebuilt whenever the index, list, callback
                                        // or flag changes, so it never indexes a stale list.
                                        // currentIndex - 1 is in range only if the caller sets
                                        // hasPrev true exactly when currentIndex > 0.
                                        if (hasPrev) switchDevice(navigationDeviceList[currentIndex - 1])
                                    }
                                },
                                onNext = remember(hasNext, switchDevice, navigationDeviceList, currentIndex) {
                                    {
                                        // Mirrors onPrev. currentIndex + 1 is in range only if
                                        // hasNext is true exactly when currentIndex is below the
                                        // last index of navigationDeviceList.
                                        if (hasNext) switchDevice(
                                            navigationDeviceList[currentIndex + 1]
                                        )
                                    }
                                },
                                onQualityChanged = remember(qualityConfigs, devicePrefs) {
                                    { selectedIndex ->
                                        currentQualityIndex.value = selectedIndex
                                        // selectedIndex must be a valid index into qualityConfigs.
                                        // currentQualityIndex is already updated before this
                                        // lookup, so an out-of-range index would change state and
                                        // then throw.
                                        val selectedConfig = qualityConfigs[selectedIndex]
                                        // fallbackQualityName tracks the chosen config's name.
                                        // currentQualityName, passed to the bar, is a fixed val of
                                        // this instance and does not change here.
                                        fallbackQualityName.value = selectedConfig.name
                                        // The choice is saved to devicePrefs before it is sent. If
                                        // no TouchEventHandler is set yet, only local state and
                                        // prefs change and the remote side gets no message.
                                        persistSelectedQuality(devicePrefs, selectedConfig)
                                        touchEventHandler.value?.sendQualityChangeMessage(
                                            selectedConfig.fps,
                                            selectedConfig.videoBitRate,
                                            selectedConfig.maxSize
                                        )
                                    }
                                },
                                isStandardMode = isStandardMode.value, // 传递标准模式状态
                                modifier = Modifier.align(Alignment.CenterEnd)
                            )
                        }
                    }

                    // ========== 中间核心视频区域（宽度动态） ==========
                    Box(
                        modifier = Modifier
                            .width(videoSurfaceWidth) // 宽度绑定动态计算值
                            .fillMaxHeight(),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The whole top toolbar and its callbacks exist only outside standard
                        // mode. In standard mode the center box is empty and the full height is
                        // used for video.
                        if (!isStandardMode.value) {
                            // 顶部工具栏：仅在非标准模式显示
                            val showNavigationBar = !isNavVisible.value
                            val showTitleBar = isTitleHidden.value
                            // Each setter takes the state it changes first, then the other mode
                            // states and prefs, then the new value. The value is negated at click
                            // time because the lambda reads .value when invoked, which is why
                            // keying remember on devicePrefs alone keeps it current.
                            val onStandardModeToggled = remember(devicePrefs) {
                                { setStandardMode(
                                    isStandardMode, devicePrefs, isNavVisible, isTitleHidden, isVerticalStretchMode, swapControlNavigationKeys,
                                    !isStandardMode.value
                                ) }
                            }
                            val onTitleBarToggled = remember(devicePrefs) {
                                { setTitleHidden(
                                    isTitleHidden, devicePrefs, isStandardMode, isNavVisible, isVerticalStretchMode, swapControlNavigationKeys,
                                    !isTitleHidden.value
                                ) }
                            }
                            val onNavigationBarToggled = remember(devicePrefs) {
                                { setNavVisible(
                                    isNavVisible, devicePrefs, isStandardMode, isTitleHidden, isVerticalStretchMode, swapControlNavigationKeys,
                                    !isNavVisible.value
                                ) }
                            }
                            val onToggleSwapControlNavigationKeys = remember(devicePrefs) {
                                { setSwapControlNavigationKeys(
                                    swapControlNavigationKeys, devicePrefs, isStandardMode, isNavVisible, isTitleHidden, isVerticalStretchMode,
                                    !swapControlNavigationKeys.value
                                ) }
                            }
                            // These are read here rather than inside TopToolbar's arguments, so
                            // the center box recomposes when they change.
                            val swapControlNavigationKeysValue = swapControlNavigationKeys.value
                            // Keyless remember is enough because touchEventHandler.value is read
                            // on each click, which picks up a handler set after first composition.
                            val onKeyVolumeUp: () -> Unit = remember {
                                { touchEventHandler.value?.sendKeyEvent(KeyEvent.KEYCODE_VOLUME_UP) }
                            }
                            val onKeyVolumeDown: () -> Unit = remember {
                                { touchEventHandler.value?.sendKeyEvent(KeyEvent.KEYCODE_VOLUME_DOWN) }
                            }
                            val isAudioMutedValue = isAudioMuted.value
                            val isVerticalStretchModeValue = isVerticalStretchMode.value
                            // Toggling stretch changes isVerticalStretchMode, which changes
                            // videoSurfaceWidth on the next recomposition of invoke.
                            val onToggleVerticalStretchMode = remember(devicePrefs) {
                                { setVerticalStretchMode(
                                    isVerticalStretchMode, devicePrefs, isStandardMode, isNavVisible, isTitleHidden, swapControlNavigationKeys,
                                    !isVerticalStretchMode.value
                                ) }
                            }
                            // Built once per context. The action holds the state handles
                            // themselves, so it sees current connection, read-only and input-view
                            // values when it runs.
                            val onRemoteInputButtonClicked = remember(context) {
                                ShowRemoteKeyboardAction(
                                    context = context,
                                    isConnected = isConnected,
                                    currentReadOnlyMode = currentReadOnlyMode,
                                    touchEventHandler = touchEventHandler,
                                    remoteTextInputView = remoteTextInputView
                                )
                            }
                            // Gets the same connection and handler handles as the other clipboard
                            // action.
                            val onConnectButtonClicked = remember(context) {
                                SendLocalClipboardAction(
                                    context = context,
                                    isConnected = isConnected,
                                    touchEventHandler = touchEventHandler
                                )
                            }
                            val onDisconnectButtonClicked = remember(context) {
                                RequestRemoteClipboardAction(
                                    context = context,
                                    isConnected = isConnected,
                                    touchEventHandler = touchEventHandler
                                )
                            }
                            // Only sets the flag to true. Pressing it while the menu is already
                            // visible changes nothing.
                            val onMoreMenuButtonClicked = remember {
                                {
                                    isMoreMenuVisible.value = true
                                }
                            }

                            // Fills the center box's width and is pinned to its top. Because the
                            // center box is a Box, the toolbar is stacked over that area rather
                            // than placed beside it.
                            TopToolbar(
                                isNavVisible = showNavigationBar,
                                isTitleVisible = showTitleBar,
                                onStandardMode = onStandardModeToggled,
                                onTitleVisibility = onTitleBarToggled,
                                onNavVisibility = onNavigationBarToggled,
                                isSwapControlNavigationKeys = swapControlNavigationKeysValue,
                                onSwapControlNavigationKeys = onToggleSwapControlNavigationKeys,
                                onKeyVolumeUp = onKeyVolumeUp,
                                onKeyVolumeDown = onKeyVolumeDown,
                                isAudioMuted = isAudioMutedValue,
                                onToggleAudio = toggleDeviceAudio,
                                isVerticalStretchMode = isVerticalStretchModeValue,
                                onToggleVerticalStretch = onToggleVerticalStretchMode,
                                onRemoteInputButtonClicked = onRemoteInputButtonClicked,
                                onConnectButtonClicked = onConnectButtonClicked,
                                onDisconnectButtonClicked = onDisconnectButtonClicked,
                                onUploadFiles = onUploadAction,
                                onMoreMenuButtonClicked = onMoreMenuButtonClicked,
                                onBack = handleExit,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .align(Alignment.TopCenter)
                            )
                        }

                    }

                    // ========== 右侧导航栏（占比1，弹性布局） ==========
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .background(Color.White),
                        contentAlignment = Alignment.CenterStart // 控件靠左对齐（贴近中间视频区域）
                    ) {
                        // In read-only mode the right bar is hidden even when nav is marked
                        // visible, so back, home and recents cannot be sent from here. The white
                        // side box still takes its weighted width.
                        if (isNavVisible.value && !currentReadOnlyMode.value) {
                            // Each key lambda reads the handler at press time. With no handler the
                            // press is dropped silently.
                            val onBackButtonClicked: () -> Unit = remember {
                                { touchEventHandler.value?.sendKeyEvent(KeyEvent.KEYCODE_BACK) }
                            }
                            val onHomeButtonClicked: () -> Unit = remember {
                                { touchEventHandler.value?.sendKeyEvent(KeyEvent.KEYCODE_HOME) }
                            }
                            val onRecentAppsButtonClicked: () -> Unit = remember {
                                { touchEventHandler.value?.sendKeyEvent(KeyEvent.KEYCODE_APP_SWITCH) }
                            }
                            // The swap flag is read here, so the bar recomposes when the top
                            // toolbar toggles it.
                            RightNavigationBar(
                                onBack = onBackButtonClicked,
                                onHome = onHomeButtonClicked,
                                onRecentApps = onRecentAppsButtonClicked,
                                isSwapControlNavigationKeys = swapControlNavigationKeys.value,
                                isStandardMode = isStandardMode.value,
                                modifier = Modifier.align(Alignment.CenterStart)
                            )
                        }
                    }
                }
    }
}
