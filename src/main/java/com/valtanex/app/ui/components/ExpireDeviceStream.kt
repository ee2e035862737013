/*
 * Ends the device stream as expired by passing all of the stream's connection, decoder, job and UI
 * state to terminateStream, together with the EXPIRED type and a fixed message.
 */
package com.valtanex.app.ui.components

import androidx.compose.runtime.MutableState
import com.valtanex.app.AudioDecoder
import com.valtanex.app.decoder.H264Decoder
import com.valtanex.app.manager.TouchEventHandler
import com.valtanex.app.network.WebSocketManager
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job

/**
 * Every holder is passed on unchanged, so terminateStream acts on the same MutableState and
 * AtomicReference objects that the caller shares with its UI.
 */
private fun expireDeviceStream(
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
    // Only terminationType and message differ from the call in reclaimStream; the message is a
    // fixed literal, and no caller text reaches it.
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
