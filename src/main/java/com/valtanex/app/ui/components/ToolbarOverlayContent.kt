/*
 * Supplies composable content that draws two cards in sequence: CardDeviceInfo with device,
 * latency and quality details, then CardFunctionButtons with the toolbar actions. All inputs are
 * captured at construction except the current group, which is held as MutableState and read only
 * when invoke runs. The Compose runtime calls invoke with a Composer and a change mask. The body
 * either emits both cards or skips the whole group at once.
 */
package com.valtanex.app.ui.components

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import com.valtanex.app.network.model.BitrateConfig

private class ToolbarOverlayContent(
    private val isLandscape: Boolean,
    private val deviceName: String,
    private val latency: Int,
    private val deviceDesignation: String,
    private val context: Context,
    private val qualityConfigs: List<BitrateConfig>,
    private val currentQualityIndex: Int,
    private val onQualitySelect: (Int) -> Unit,
    private val blueColor: Color,
    private val onUpload: () -> Unit,
    private val isTitleHidden: Boolean,
    private val onToggleTitle: () -> Unit,
    private val isNavVisible: Boolean,
    private val onToggleNav: () -> Unit,
    private val onInput: () -> Unit,
    private val onPaste: () -> Unit,
    private val onGetClipboard: () -> Unit,
    private val isVerticalStretchMode: Boolean,
    private val onFullscreenToggle: () -> Unit,
    private val onVolumeUp: () -> Unit,
    private val onVolumeDown: () -> Unit,
    private val isAudioMuted: Boolean,
    private val onToggleAudioMute: () -> Unit,
    private val onExit: () -> Unit,
    private val swapControlNavigationKeys: Boolean,
    private val onToggleControlNavigationKeys: () -> Unit,
    private val isStandardMode: Boolean,
    private val onModeToggle: () -> Unit,
    private val onDismiss: () -> Unit,
    private val currentGroup: MutableState<String>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Recomposes unless the low two bits of changed equal 2 and the composer is skipping. With
        // changed=2 and skipping true, both cards are left as they were.
        if (((changed and 3) != 2 || !composer.skipping)) {
            // Start and end are both gated on isTraceInProgress, so trace events stay paired.
            if (isTraceInProgress()) {
                traceEventStart(
                    1642967684,
                    changed,
                    -1,
                    "com.valtanex.app.ui.components.ToolbarOverlay.<anonymous>.<anonymous>.<anonymous> (FloatingControlBall.kt:707)",
                )
            }
            // currentGroup.value is read here, during composition, so a later write to that state
            // invalidates this content and the card picks up the new group string.
            CardDeviceInfo(
                this.isLandscape,
                this.deviceName,
                this.latency,
                this.deviceDesignation,
                this.currentGroup.value,
                this.context,
                this.qualityConfigs,
                this.currentQualityIndex,
                this.onQualitySelect,
                this.blueColor,
                composer,
                0x30000000,
            )
            // Emitted after the info card, so the buttons follow it in whatever parent hosts this
            // content. blueColor is the same value passed to the info card.
            CardFunctionButtons(
                this.onUpload,
                this.isLandscape,
                this.isTitleHidden,
                this.onToggleTitle,
                this.isNavVisible,
                this.onToggleNav,
                this.onInput,
                this.onPaste,
                this.onGetClipboard,
                this.isVerticalStretchMode,
                this.onFullscreenToggle,
                this.onVolumeUp,
                this.onVolumeDown,
                this.isAudioMuted,
                this.onToggleAudioMute,
                this.onExit,
                this.swapControlNavigationKeys,
                this.onToggleControlNavigationKeys,
                this.isStandardMode,
                this.onModeToggle,
                this.onDismiss,
                this.blueColor,
                composer,
                0,
                0,
                0x30,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Keeps the composer's position consistent when both cards are skipped.
            composer.skipToGroupEnd()
        }
    }
}
