/*
 * Ends the stream for a device reclaimed by an administrator by calling terminateStream with
 * StreamTerminationType.RECLAIMED and a fixed notice; every holder and job is forwarded by name.
 */
package com.valtanex.app.ui.components

import androidx.compose.runtime.MutableState
import com.valtanex.app.AudioDecoder
import com.valtanex.app.decoder.H264Decoder
import com.valtanex.app.manager.TouchEventHandler
import com.valtanex.app.network.WebSocketManager
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job

fun streamReclaimedTermination(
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
    // The "\n" splits the notice over two lines: the device was reclaimed by an administrator,
    // then a line asking the user to consult the administrator for details.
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
        terminationType = StreamTerminationType.RECLAIMED,
        message = "抱歉 您的设备已被管理员回收\n详情请咨询管理员"
    )
}
