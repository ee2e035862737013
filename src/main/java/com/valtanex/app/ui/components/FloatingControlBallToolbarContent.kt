/*
 * Composes the floating control ball's toolbar by drawing a device information card and then a
 * function button card. Every state value and callback comes from the caller, and the composable
 * keeps no state of its own. currentGroup is a MutableState that is read here, so a write to it
 * elsewhere recomposes the toolbar. Both cards share blueColor and isLandscape.
 */
package com.valtanex.app.ui.components

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

import com.valtanex.app.network.model.BitrateConfig
import com.valtanex.app.utils.ControlButtonKey

/**
 * 工具栏内容
 *
 * 包含：
 * - 设备信息卡片
 * - 功能按钮卡片
 */
@Composable
internal fun FloatingControlBallToolbarContent(
    isLandscape: Boolean,
    deviceName: String,
    latency: Int,
    deviceDesignation: String,
    currentGroup: MutableState<String>,
    context: Context,
    qualityConfigs: List<BitrateConfig>,
    currentQualityIndex: Int,
    onQualitySelect: (Int) -> Unit,
    blueColor: Color,
    controlButtons: List<ControlButtonKey>,
    onUpload: () -> Unit,
    isTitleHidden: Boolean,
    onToggleTitle: () -> Unit,
    isNavVisible: Boolean,
    onToggleNav: () -> Unit,
    onInput: () -> Unit,
    onPaste: () -> Unit,
    onGetClipboard: () -> Unit,
    isVerticalStretchMode: Boolean,
    onFullscreenToggle: () -> Unit,
    onVolumeUp: () -> Unit,
    onVolumeDown: () -> Unit,
    isAudioMuted: Boolean,
    onToggleAudioMute: () -> Unit,
    onExit: () -> Unit,
    swapControlNavigationKeys: Boolean,
    onToggleControlNavigationKeys: () -> Unit,
    isStandardMode: Boolean,
    onModeToggle: () -> Unit,
    onDismiss: () -> Unit
) {
    // Reading currentGroup.value during composition passes the card a plain String and makes this
    // composable recompose when the state changes. The card therefore cannot write the group back
    // through this call.
    CardDeviceInfo(
        isLandscape = isLandscape,
        deviceName = deviceName,
        latency = latency,
        deviceDesignation = deviceDesignation,
        currentGroup = currentGroup.value,
        context = context,
        qualityConfigs = qualityConfigs,
        currentQualityIndex = currentQualityIndex,
        onQualitySelect = onQualitySelect,
        blueColor = blueColor
    )

    // The button card is emitted after the info card, so the parent layout decides whether they
    // stack or sit side by side. Each toggle arrives as a current flag plus a callback, so the
    // buttons show state without owning it.
    CardFunctionButtons(
        controlButtons = controlButtons,
        onUpload = onUpload,
        isLandscape = isLandscape,
        isTitleHidden = isTitleHidden,
        onToggleTitle = onToggleTitle,
        isNavVisible = isNavVisible,
        onToggleNav = onToggleNav,
        onInput = onInput,
        onPaste = onPaste,
        onGetClipboard = onGetClipboard,
        isVerticalStretchMode = isVerticalStretchMode,
        onFullscreenToggle = onFullscreenToggle,
        onVolumeUp = onVolumeUp,
        onVolumeDown = onVolumeDown,
        isAudioMuted = isAudioMuted,
        onToggleAudioMute = onToggleAudioMute,
        onExit = onExit,
        swapControlNavigationKeys = swapControlNavigationKeys,
        onToggleControlNavigationKeys = onToggleControlNavigationKeys,
        isStandardMode = isStandardMode,
        onModeToggle = onModeToggle,
        onDismiss = onDismiss,
        blueColor = blueColor
    )
}
