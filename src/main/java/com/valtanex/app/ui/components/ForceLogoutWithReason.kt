/*
 * Forces a logout through forceLogout, passing the caller's reason text as the message or a fixed
 * fallback when that text is blank.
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

/**
 * The parameter named it carries the reason. Unlike the terminate helpers, this takes a Context
 * and no termination type, message or overlay state, matching what forceLogout accepts.
 */
private fun forceLogoutWithReason(
    it: String,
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
    // ifBlank covers both empty and whitespace-only text, so "" and "  " send the fallback, while
    // "abc" passes through unchanged.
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
        message = it.ifBlank { "账号已在其他设备登录" }
    )
}
