/*
 * Shows a settings screen where each control button can be reordered by long-press dragging or
 * hidden with a switch, and saves every change through ControlButtonPreferenceStore. The activity
 * only hosts the screen and closes it on back. The screen keeps one preferences state, loaded on
 * first composition. Each move, toggle or reset writes through the store and replaces that state
 * with what the store returns, which redraws the list. Each row tracks its own drag offset and
 * reports whole-slot moves through onMove while the finger is still down, so the order changes
 * during the drag rather than on release.
 */
package com.valtanex.app

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import com.valtanex.app.ui.theme.WsMyAndroidTheme
import com.valtanex.app.utils.ControlButtonKey
import com.valtanex.app.utils.ControlButtonPreferenceStore
import com.valtanex.app.utils.ControlButtonPreferences

/** 操控按键设置页：承载 ControlButtonSettingsScreen。 */
class ControlButtonSettingsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The back arrow in the screen's top bar ends up calling finish().
        setContent { WsMyAndroidTheme { ControlButtonSettingsScreen(onBack = { finish() }) } }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ControlButtonSettingsScreen(
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // The store is read once, when this composable first enters composition; later recompositions
    // reuse the same state object.
    val preferences = remember { mutableStateOf(ControlButtonPreferenceStore.load(context)) }
    val showResetConfirmation = remember { mutableStateOf(false) }

    // The state takes the store's return value rather than `updated`, so the UI shows whatever the
    // store hands back after saving.
    fun save(updated: ControlButtonPreferences) {
        preferences.value = ControlButtonPreferenceStore.save(context, updated)
    }

    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFF5F6FA)) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .background(Color.White)
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "‹",
                    modifier = Modifier
                        .clickable(onClick = onBack)
                        .padding(horizontal = 10.dp),
                    color = Color(0xFF333333),
                    fontSize = 36.sp
                )
                Text(
                    text = "操控按键设置",
                    modifier = Modifier.weight(1f),
                    color = Color(0xFF222222),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                // This only opens the confirmation dialog below; nothing is reset until the user
                // confirms there.
                TextButton(onClick = { showResetConfirmation.value = true }) {
                    Text("恢复默认", color = Color(0xFF2C8C8C))
                }
            }

            Text(
                text = "长按整张卡片后上下拖动调整顺序，关闭开关可隐藏按键。修改会同时应用到标准模式、专业模式及横竖屏。",
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
                color = Color(0xFF7A8499),
                fontSize = 13.sp,
                lineHeight = 20.sp
            )

            LazyColumn(
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .weight(1f)
                    .fillMaxWidth(),
                contentPadding = PaddingValues(vertical = 2.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keying by storageKey keeps each row's identity across reorders, so its
                // remembered drag state and gesture handler move with the item and animateItem can
                // animate its new placement. LazyColumn requires unique keys, so order must not
                // hold two entries with the same storageKey.
                items(
                    items = preferences.value.order,
                    key = { key -> key.storageKey },
                    contentType = { null }
                ) { key ->
                    ControlButtonSettingRow(
                        modifier = Modifier.animateItem(
                            fadeInSpec = null, fadeOutSpec = null,
                            placementSpec = spring(stiffness = Spring.StiffnessMediumLow)
                        ),
                        key = key,
                        checked = key !in preferences.value.hidden,
                        onMove = { delta ->
                            val index = preferences.value.order.indexOf(key)
                            val target = index + delta
                            if (index >= 0 && target in preferences.value.order.indices) {
                                // This moves the key by removing it and inserting it at target.
                                // For example, with [A, B, C], moving A with delta 1 gives target
                                // 1, then [B, C], then [B, A, C]. Moves past either end, such as
                                // dragging the first item up to target -1, are dropped by the
                                // guard above.
                                val next = preferences.value.order.toMutableList()
                                next.add(target, next.removeAt(index))
                                save(preferences.value.copy(order = next))
                            }
                        },
                        onToggle = { enabled ->
                            val hidden = preferences.value.hidden.toMutableSet()
                            if (enabled) hidden.remove(key) else hidden.add(key)
                            save(preferences.value.copy(hidden = hidden))
                        }
                    )
                }
            }

            Spacer(Modifier.height(14.dp))
            Text(
                text = "切换模式、更多、退出和系统导航键为必要功能，始终保留。",
                modifier = Modifier.padding(horizontal = 18.dp),
                color = Color(0xFF9AA3B5),
                fontSize = 12.sp
            )
        }
    }

    if (showResetConfirmation.value) {
        // Dismissing the dialog or tapping cancel only closes it. Confirming replaces the state
        // with the store's reset result and closes it.
        AlertDialog(
            onDismissRequest = { showResetConfirmation.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        preferences.value = ControlButtonPreferenceStore.reset(context)
                        showResetConfirmation.value = false
                    }
                ) { Text("恢复默认", color = Color(0xFF2C8C8C)) }
            },
            dismissButton = {
                TextButton(onClick = { showResetConfirmation.value = false }) {
                    Text("取消", color = Color(0xFF66756B))
                }
            },
            title = { Text("恢复默认按键？", fontSize = 16.sp, fontWeight = FontWeight.Bold) },
            text = { Text("所有按键将恢复为显示状态，并回到预设顺序。", fontSize = 13.sp) }
        )
    }
}

@Composable
private fun ControlButtonSettingRow(
    modifier: Modifier = Modifier,
    key: ControlButtonKey,
    checked: Boolean,
    onMove: (Int) -> Unit,
    onToggle: (Boolean) -> Unit
) {
    // pointerInput below restarts only when rowKey changes, so its long-running gesture block
    // would otherwise keep the first onMove it saw. Reading through this updated state always
    // calls the latest lambda.
    val latestOnMove = rememberUpdatedState(onMove)
    val rowKey = key.storageKey
    // Keyed by rowKey so the drag flags start fresh if this slot is ever reused for a different
    // button.
    var dragging by remember(rowKey) { mutableStateOf(false) }
    var dragY by remember(rowKey) { mutableStateOf(0f) }
    // snap() while dragging makes the card follow the finger with no lag. After release, dragY
    // returns to 0 and the spring eases the card back into its slot.
    val animatedDragY by animateFloatAsState(
        targetValue = dragY,
        animationSpec = if (dragging) snap() else spring(stiffness = Spring.StiffnessMediumLow)
    )
    val scale by animateFloatAsState(
        targetValue = if (dragging) 1.02f else 1f,
        animationSpec = spring(stiffness = Spring.StiffnessMedium)
    )
    val shadowElevation by animateDpAsState(
        targetValue = if (dragging) 10.dp else 1.dp,
        animationSpec = spring(stiffness = Spring.StiffnessMedium)
    )
    val shape = RoundedCornerShape(10.dp)

    // The higher zIndex while dragging keeps the lifted card drawn above the neighbours it slides
    // over.
    Row(
        modifier = modifier
            .zIndex(if (dragging) 20f else 1f)
            .graphicsLayer {
                // Translation in graphicsLayer moves only the drawing, not the layout slot, so the
                // list still places the row by its index.
                translationY = animatedDragY
                scaleX = scale
                scaleY = scale
            }
            .shadow(
                elevation = shadowElevation,
                shape = shape,
                clip = false
            )
            .fillMaxWidth()
            .height(62.dp)
            .background(
                if (dragging) Color(0xFFF7F9FF) else Color.White,
                shape
            )
            .border(
                width = if (dragging) 1.dp else 0.dp,
                color = if (dragging) Color(0x853B74F9) else Color.Transparent,
                shape = shape
            )
            .pointerInput(rowKey) {
                // accumulated is the finger's travel, in pixels, since the last slot change. The
                // threshold is 36dp converted for this screen's density.
                var accumulated = 0f
                val threshold = 36.dp.toPx()
                detectDragGesturesAfterLongPress(
                    onDragStart = {
                        accumulated = 0f
                        dragY = 0f
                        dragging = true
                    },
                    onDragEnd = {
                        accumulated = 0f
                        dragY = 0f
                        dragging = false
                    },
                    onDragCancel = {
                        accumulated = 0f
                        dragY = 0f
                        dragging = false
                    }
                ) { change, drag ->
                    change.consume()
                    // drag.y is this event's vertical delta. Down is positive, and the sum drives
                    // the visual offset.
                    accumulated += drag.y
                    dragY = accumulated
                    // Each event is checked once, so a long jump in a single event moves at most
                    // one slot. Any remainder can trigger another move on the next event.
                    val direction = when {
                        accumulated >= threshold -> 1
                        accumulated <= -threshold -> -1
                        else -> 0
                    }
                    // Each crossed threshold moves the item by one slot and shifts the offset by one row step.
                    if (direction != 0) {
                        latestOnMove.value(direction)
                        // 70dp is one row step, the 62dp row height plus 8dp list spacing. For
                        // example, dragging down 40dp passes the 36dp threshold and moves the item
                        // down one slot. The offset becomes 40 − 70 = −30dp, so the card stays
                        // under the finger while the list places it 70dp lower.
                        accumulated -= direction * 70.dp.toPx()
                        dragY = accumulated
                    }
                }
            }
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "☰",
            modifier = Modifier.padding(end = 12.dp).padding(vertical = 12.dp),
            color = Color(0xFF8A94A6),
            fontSize = 22.sp
        )
        Text(
            text = key.displayName,
            modifier = Modifier.weight(1f),
            color = Color(0xFF333333),
            fontSize = 14.sp
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The switch has no local state. It shows `checked` from the screen and hands each
            // change straight to onToggle, which saves it and re-renders.
            Switch(checked = checked, onCheckedChange = onToggle)
        }
    }
}
