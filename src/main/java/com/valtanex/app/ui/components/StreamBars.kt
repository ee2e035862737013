/*
 * Builds the Compose bars around the stream view: a scrollable top toolbar, a left device bar and
 * a right system-navigation bar. Each configurable control key is paired with its click handler
 * and an active flag in TopToolbar. The key's icon and colour follow that flag. The pair becomes a
 * ControlActionButton, which ControlIconButton draws the same way in both the top and right bars.
 * The left bar keeps its own expanded state for its node and quality dropdowns, and every other
 * state comes in through parameters.
 */
package com.valtanex.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtanex.app.R
import com.valtanex.app.network.model.BitrateConfig
import com.valtanex.app.utils.ControlButtonKey

/**
 * Colour of active icon buttons and of enabled bar buttons.
 */
internal val StreamBlue = Color(0xFF2F6BFF)
/**
 * Fallback colour for an inactive icon button whose tint is Color.Unspecified.
 */
private val StreamGrey = Color(0xFF666666)

/** Icon of a configurable control button; the title and audio toggles show their state. */
internal fun ControlButtonKey.iconRes(active: Boolean): Int = when (this) {
    // In TopToolbar, active here means the title is visible, so a shown title gets the
    // eye-invisible icon.
    ControlButtonKey.TOGGLE_TITLE -> if (active) R.drawable.ic_eye_invisible else R.drawable.ic_eye_visible
    ControlButtonKey.TOGGLE_NAVIGATION -> R.drawable.ic_menu
    ControlButtonKey.SWAP_NAVIGATION_KEYS -> R.drawable.ic_switch
    ControlButtonKey.UPLOAD -> R.drawable.ic_upload
    ControlButtonKey.INPUT -> R.drawable.ic_keyboard_input
    ControlButtonKey.CLIPBOARD_SEND -> R.drawable.ic_clipboard_paste
    ControlButtonKey.CLIPBOARD_GET -> R.drawable.ic_clipboard_copy
    ControlButtonKey.FULLSCREEN -> R.drawable.ic_fullscreen
    ControlButtonKey.VOLUME_UP -> R.drawable.ic_volume_up
    ControlButtonKey.VOLUME_DOWN -> R.drawable.ic_volume_down
    // Active means muted here, so isAudioMuted = true picks the muted icon.
    ControlButtonKey.AUDIO -> if (active) R.drawable.ic_device_audio_muted else R.drawable.ic_device_audio_on
}

/** An icon over its label; active buttons are blue. */
@Composable
private fun ControlIconButton(button: ControlActionButton, modifier: Modifier = Modifier) {
    // Colour precedence: active beats any tint, and a given tint beats grey; an active button with
    // a red tint still shows blue.
    val color = if (button.isActive) StreamBlue else if (button.tint != Color.Unspecified) button.tint else StreamGrey
    // Because clickable comes before padding, the padded area is part of the touch target.
    Column(
        modifier.clickable(onClick = button.onClick).padding(horizontal = 6.dp, vertical = 2.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The label doubles as the content description, so every button is announced by its
        // visible text.
        Icon(painterResource(button.iconRes), contentDescription = button.label, tint = color, modifier = Modifier.size(18.dp))
        Text(button.label, color = color, fontSize = 9.sp, maxLines = 1)
    }
}

/**
 * The bar above the video outside standard mode: exit, standard mode, the user's control buttons
 * in their saved order, and the more menu.
 */
@Composable
internal fun TopToolbar(
    visibleControlButtons: List<ControlButtonKey> = ControlButtonKey.values().toList(),
    isNavVisible: Boolean,
    isTitleVisible: Boolean,
    onStandardMode: () -> Unit,
    onTitleVisibility: () -> Unit,
    onNavVisibility: () -> Unit,
    isSwapControlNavigationKeys: Boolean,
    onSwapControlNavigationKeys: () -> Unit,
    onKeyVolumeUp: () -> Unit,
    onKeyVolumeDown: () -> Unit,
    isAudioMuted: Boolean,
    onToggleAudio: () -> Unit,
    isVerticalStretchMode: Boolean,
    onToggleVerticalStretch: () -> Unit,
    onRemoteInputButtonClicked: () -> Unit,
    onConnectButtonClicked: () -> Unit,
    onDisconnectButtonClicked: () -> Unit,
    onUploadFiles: () -> Unit,
    onMoreMenuButtonClicked: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Mapping keeps the caller's order; a key listed twice yields two buttons, and an empty list
    // leaves only exit, standard mode and more.
    val keyButtons = visibleControlButtons.map { key ->
        val (onClick, active) = when (key) {
            ControlButtonKey.TOGGLE_TITLE -> onTitleVisibility to isTitleVisible
            ControlButtonKey.TOGGLE_NAVIGATION -> onNavVisibility to isNavVisible
            ControlButtonKey.SWAP_NAVIGATION_KEYS -> onSwapControlNavigationKeys to isSwapControlNavigationKeys
            // Keys paired with false are never highlighted and always show their single icon.
            ControlButtonKey.UPLOAD -> onUploadFiles to false
            ControlButtonKey.INPUT -> onRemoteInputButtonClicked to false
            ControlButtonKey.CLIPBOARD_SEND -> onConnectButtonClicked to false
            ControlButtonKey.CLIPBOARD_GET -> onDisconnectButtonClicked to false
            ControlButtonKey.FULLSCREEN -> onToggleVerticalStretch to isVerticalStretchMode
            ControlButtonKey.VOLUME_UP -> onKeyVolumeUp to false
            ControlButtonKey.VOLUME_DOWN -> onKeyVolumeDown to false
            ControlButtonKey.AUDIO -> onToggleAudio to isAudioMuted
        }
        // The same active flag decides both the icon variant and the blue colour.
        ControlActionButton(key.iconRes(active), key.displayName, onClick, active)
    }
    // The three fixed buttons carry no active flag, so they rely on the constructor's default for
    // it.
    val buttons = listOf(
        ControlActionButton(R.drawable.ic_back, "退出", onBack),
        ControlActionButton(R.drawable.ic_switch, "标准模式", onStandardMode)
    ) + keyButtons + ControlActionButton(R.drawable.ic_more, "更多", onMoreMenuButtonClicked)
    // Horizontal scrolling lets any number of buttons fit the fixed 40 dp bar instead of being
    // clipped.
    Row(
        modifier.height(40.dp).background(Color.White).horizontalScroll(rememberScrollState()),
        verticalAlignment = Alignment.CenterVertically
    ) {
        buttons.forEach { ControlIconButton(it) }
    }
}

/**
 * A disabled button turns light grey and ignores clicks; the clickable area includes its padding.
 */
@Composable
private fun BarButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Text(
        text,
        color = if (enabled) StreamBlue else Color(0xFFCCCCCC),
        fontSize = 10.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier
            .background(Color(0xFFF2F4F8), RoundedCornerShape(4.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 3.dp)
    )
}

/**
 * The left bar: device name, latency, node and quality menus, and the previous / next device.
 */
@Composable
internal fun LeftDeviceBar(
    currentNickName: String,
    currentLatency: Int,
    currentNodeName: String?,
    aggregateGroupsInfo: Map<String, String>?,
    onNodeSelected: (String, String?) -> Unit,
    currentQualityName: String,
    qualityConfigs: List<BitrateConfig>,
    hasPrev: Boolean,
    hasNext: Boolean,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onQualityChanged: (Int) -> Unit,
    isStandardMode: Boolean,
    modifier: Modifier = Modifier
) {
    // Each dropdown has its own remembered flag, so opening one never affects the other. Both
    // reset when the bar leaves composition.
    val isNodeMenuExpanded = remember { mutableStateOf(false) }
    val isQualityMenuExpanded = remember { mutableStateOf(false) }
    // Width is capped at 72 dp; the name may wrap to four lines rather than widen the bar.
    Column(
        modifier.fillMaxHeight().widthIn(max = 72.dp).padding(4.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(currentNickName, fontSize = 10.sp, color = Color.Black, textAlign = TextAlign.Center, maxLines = 4)
        // Latency above 150 ms is red, otherwise green; 150 shows green and 151 red.
        Text("${currentLatency}ms", fontSize = 10.sp, color = if (currentLatency > 150) Color(0xFFE53935) else Color(0xFF4CAF50))
        Box {
            // A null node name falls back to the fixed default label, both on the button and as
            // the current value given to the menu.
            BarButton(currentNodeName ?: "默认") { isNodeMenuExpanded.value = true }
            // Tapping outside only closes the menu; the selection stays as it was.
            DropdownMenu(isNodeMenuExpanded.value, onDismissRequest = { isNodeMenuExpanded.value = false }) {
                // The menu content receives the expansion state along with the groups and the
                // shown node name.
                LeftDeviceBarMenuContent(onNodeSelected, aggregateGroupsInfo, isNodeMenuExpanded, currentNodeName ?: "默认")
            }
        }
        Box {
            BarButton(currentQualityName) { isQualityMenuExpanded.value = true }
            DropdownMenu(isQualityMenuExpanded.value, onDismissRequest = { isQualityMenuExpanded.value = false }) {
                // DropdownMenuContent yields a lambda, which is invoked here with the menu's own
                // scope as receiver.
                DropdownMenuContent(qualityConfigs, currentQualityName, onQualityChanged, isQualityMenuExpanded).invoke(this)
            }
        }
        // hasPrev and hasNext feed the enabled flag, so at either end of the device list the
        // matching button is greyed and inert.
        BarButton("上一台", hasPrev, onPrev)
        BarButton("下一台", hasNext, onNext)
    }
}

/** Back, home and recent apps, top to bottom as recent-home-back, or back-home-recent when swapped. */
@Composable
internal fun RightNavigationBar(
    onBack: () -> Unit,
    onHome: () -> Unit,
    onRecentApps: () -> Unit,
    isSwapControlNavigationKeys: Boolean,
    isStandardMode: Boolean,
    modifier: Modifier = Modifier
) {
    // Order here is top to bottom when not swapped; reversing gives back-home-recent.
    val keys = listOf(
        ControlActionButton(R.drawable.ic_sysbar_recent, "多任务", onRecentApps),
        ControlActionButton(R.drawable.ic_sysbar_home, "主页", onHome),
        ControlActionButton(R.drawable.ic_sysbar_back, "返回", onBack)
    )
    // SpaceEvenly spreads the three keys over the full height.
    Column(
        modifier.fillMaxHeight().padding(4.dp),
        verticalArrangement = Arrangement.SpaceEvenly,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        (if (isSwapControlNavigationKeys) keys.reversed() else keys).forEach { ControlIconButton(it) }
    }
}
