/*
 * Handles a conflicting-login event by passing all teardown to forceLogout. The WebSocket manager,
 * the decoder holders, the pending jobs and the UI state flags it receives go through unchanged.
 * Its only logic is choosing the message the user sees.
 */
package com.valtanex.app.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.valtanex.app.AudioDecoder
import com.valtanex.app.decoder.H264Decoder
import com.valtanex.app.manager.TouchEventHandler
import com.valtanex.app.network.WebSocketManager
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job

internal fun conflictingLoginLogout(
    accountMessage: String,
    webSocketManager: WebSocketManager,
    decoderRef: MutableState<H264Decoder?>,
    audioDecoderRef: MutableState<AudioDecoder?>,
    context: Context,
    videoRecoveryJob: AtomicReference<Job?>,
    firstFrameWatchdogJob: AtomicReference<Job?>,
    touchEventHandler: MutableState<TouchEventHandler?>,
    isConnected: MutableState<Boolean>,
    isVideoReady: MutableState<Boolean>,
    isLoading: MutableState<Boolean>
) {
    forceLogout(
        webSocketManager = webSocketManager,
        decoderRef = decoderRef,
        audioDecoderRef = audioDecoderRef,
        context = context,
        videoRecoveryJob = videoRecoveryJob,
        firstFrameWatchdogJob = firstFrameWatchdogJob,
        touchEventHandler = touchEventHandler,
        isConnected = isConnected,
        isVideoReady = isVideoReady,
        isLoading = isLoading,
        message = accountMessage.ifBlank { "账号已在其他设备登录" }
    )
}
