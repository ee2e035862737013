package com.valtanex.app.ui.components

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import kotlin.ranges.coerceIn

/**
 * 更新悬浮球边界并处理位置恢复
 *
 * 此函数在屏幕尺寸变化时调用，负责：
 * 1. 初始化加载保存的位置（首次调用时）
 * 2. 调整球位置以适应新的边界
 * 3. 更新屏幕尺寸信息
 * 4. 计算当前所在的边
 *
 * @param context Android Context
 * @param maxWidthDp 最大宽度（dp）
 * @param maxHeightDp 最大高度（dp）
 * @param ballSize 悬浮球尺寸（dp）
 * @param ballX 悬浮球 X 坐标
 * @param ballY 悬浮球 Y 坐标
 * @param effectiveMinY 有效的 Y 轴最小值
 * @param screenWidth 屏幕宽度状态
 * @param screenHeight 屏幕高度状态
 * @param currentSide 当前所在边（输出参数）
 */
internal suspend fun updateFloatingBallBounds(
    context: Context,
    maxWidthDp: Float,
    maxHeightDp: Float,
    ballSize: Float,
    ballX: MutableState<Float>,
    ballY: MutableState<Float>,
    effectiveMinY: MutableState<Dp>,
    screenWidth: MutableState<Dp>,
    screenHeight: MutableState<Dp>,
    currentSide: MutableState<Side>
) {
    // 首次加载时尝试恢复保存的位置（x=0 && y=0 表示还未初始化）
    if (ballX.value == 0f && ballY.value == 0f) {
        val (savedX, savedY) = loadFloatingBallPosition(context)
        // Saved X is clamped into [0, maxWidthDp - ballSize], so the whole ball stays on screen.
        // For example, width 400 and size 56 give [0, 344], so a saved 380 becomes 344. coerceIn
        // throws if maxWidthDp is below ballSize.
        ballX.value = savedX.coerceIn(0f, maxWidthDp - ballSize)
        // The lower bound is effectiveMinY rather than 0. coerceIn throws if maxHeightDp -
        // ballSize is below it.
        ballY.value = savedY.coerceIn(
            effectiveMinY.value.value,
            maxHeightDp - ballSize
        )
        Log.d("FloatingControlBall", "Initial load: (${ballX.value}, ${ballY.value})")
    } else {
        // 屏幕边界变化时调整位置到有效范围
        ballX.value = ballX.value.coerceIn(0f, maxWidthDp - ballSize)
        // The same clamps apply after a resize, so a position kept from a larger screen is pulled
        // back in range.
        ballY.value = ballY.value.coerceIn(
            effectiveMinY.value.value,
            maxHeightDp - ballSize
        )
    }

    // 更新屏幕尺寸
    screenWidth.value = maxWidthDp.dp
    // Sizes are stored only after clamping, and determineSide runs after that, so the side always
    // comes from an in-bounds position.
    screenHeight.value = maxHeightDp.dp

    // 更新当前边
    currentSide.value = determineSide(
        ballX.value,
        ballY.value,
        maxWidthDp,
        maxHeightDp,
        ballSize,
        effectiveMinY.value.value
    )

    Log.d("FloatingControlBall", "Bounds updated: ${screenWidth.value}x${screenHeight.value}, effectiveMinY=${effectiveMinY.value}, side=${currentSide.value}")
}
