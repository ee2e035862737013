/*
 * Stops the stream in the expired-device case by calling terminateStream with the EXPIRED type and
 * a fixed message. Every other argument is forwarded as received. So the decoder holders,
 * background jobs, termination state and UI flags are all handled inside terminateStream, not
 * here.
 */
package com.valtanex.app.ui.components

import androidx.compose.runtime.MutableState
import com.valtanex.app.AudioDecoder
import com.valtanex.app.decoder.H264Decoder
import com.valtanex.app.manager.TouchEventHandler
import com.valtanex.app.network.WebSocketManager
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job

internal fun expiredDeviceTermination(
    webSocketManager: WebSocketManager,
    decoderRef: MutableState<H264Decoder?>,
    audioDecoderRef: MutableState<AudioDecoder?>,
    videoRecoveryJob: AtomicReference<Job?>,
    firstFrameWatchdogJob: AtomicReference<Job?>,
    streamTerminationType: MutableState<StreamTerminationType?>,
    streamTerminationMessage: MutableState<String?>,
    isInactivityOverlayVisible: MutableState<Boolean>,
    touchEventHandler: MutableState<TouchEventHandler?>,
    isConnected: MutableState<Boolean>,
    isVideoReady: MutableState<Boolean>,
    isLoading: MutableState<Boolean>
) {
    terminateStream(
        webSocketManager = webSocketManager,
        decoderRef = decoderRef,
        audioDecoderRef = audioDecoderRef,
        videoRecoveryJob = videoRecoveryJob,
        firstFrameWatchdogJob = firstFrameWatchdogJob,
        streamTerminationType = streamTerminationType,
        streamTerminationMessage = streamTerminationMessage,
        isInactivityOverlayVisible = isInactivityOverlayVisible,
        touchEventHandler = touchEventHandler,
        isConnected = isConnected,
        isVideoReady = isVideoReady,
        isLoading = isLoading,
        terminationType = StreamTerminationType.EXPIRED,
        message = "抱歉 您的设备已到期"
    )
}
