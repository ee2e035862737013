/*
 * Ties the lifetime of a SurfaceView to a streaming session. When the surface is created, it
 * publishes the surface and builds a TouchEventHandler. It then registers WebSocketManager
 * callbacks for latency, encoder info, device expiry, session conflict, device reclaim and
 * clipboard events, routes touches to the handler, and only then connects. Termination and
 * clipboard events are moved onto the given coroutine scope through companion helpers, which pass
 * the shared holders to top-level functions. When the surface is destroyed, it cancels video
 * recovery, releases and clears the handler, disconnects, and clears the surface.
 */
package com.valtanex.app.ui.components

import android.content.Context
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.runtime.MutableState
import com.valtanex.app.AudioDecoder
import com.valtanex.app.decoder.H264Decoder
import com.valtanex.app.manager.TouchEventHandler
import com.valtanex.app.network.WebSocketManager
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Every dependency arrives as a MutableState or AtomicReference holder owned by the caller. Writes
 * made here are therefore seen by the composing screen and by every other callback that shares the
 * same holders.
 */
class VideoStreamingSurfaceCallback internal constructor(
    private val surfaceView: SurfaceView,
    private val webSocketManager: WebSocketManager,
    private val connectToStream: () -> Any?,
    private val surfaceRef: MutableState<Surface?>,
    private val currentReadOnlyMode: MutableState<Boolean>,
    private val lastControlActivityTime: MutableState<Long>,
    private val touchEventHandler: MutableState<TouchEventHandler?>,
    private val scope: CoroutineScope,
    private val decoderRef: MutableState<H264Decoder?>,
    private val audioDecoderRef: MutableState<AudioDecoder?>,
    private val videoRecoveryJob: AtomicReference<Job?>,
    private val firstFrameWatchdogJob: AtomicReference<Job?>,
    private val streamTerminationType: MutableState<StreamTerminationType?>,
    private val streamTerminationMessage: MutableState<String?>,
    private val isInactivityOverlayVisible: MutableState<Boolean>,
    private val isConnected: MutableState<Boolean>,
    private val isVideoReady: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val context: Context,
    private val clipboardUpdatedContext: Context,
    private val latencyForDisplay: MutableState<Int>,
) : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
        // This is set first, so the surface is already in surfaceRef when connectToStream runs at
        // the end of this method.
        surfaceRef.value = holder.surface
        // A fresh handler is built for each surface. Its inputEnabled value is taken from
        // currentReadOnlyMode only once, here. Later changes to read-only mode are enforced by the
        // touch listener below, which checks the flag on every event. Each user action the handler
        // reports stamps lastControlActivityTime through markControlActivity.
        touchEventHandler.value = TouchEventHandler(
            surfaceView = surfaceView,
            webSocketManager = webSocketManager,
            inputEnabled = !currentReadOnlyMode.value,
            onUserActivity = { markControlActivity(lastControlActivityTime) },
        )

        // Capture server-pushed latency responses
        webSocketManager.setLatencyResponseCallback { latency ->
            touchEventHandler.value?.handleLatencyResponse(latency)
        }
        // Like the latency callback, this reads the handler holder at call time. Encoder info that
        // arrives after surfaceDestroyed has cleared the holder is therefore dropped by the ?.
        // call.
        webSocketManager.setEncoderInfoCallback { encoderInfo ->
            touchEventHandler.value?.setEncoderName(encoderInfo)
        }

        // The server's message arrives as it. The helper only launches the teardown on scope, so
        // this callback returns without waiting for the teardown to finish.
        webSocketManager.setDeviceExpiredCallback {
            VideoStreamingSurfaceCallback.onDeviceExpired(
                scope = scope,
                manager = webSocketManager,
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
                message = it,
            )
        }

        // Unlike the expiry and reclaim paths, this one passes a Context and none of the
        // termination type, termination message or overlay holders.
        webSocketManager.setSessionConflictCallback {
            VideoStreamingSurfaceCallback.onSessionConflict(
                scope = scope,
                manager = webSocketManager,
                decoderRef = decoderRef,
                audioDecoderRef = audioDecoderRef,
                context = context,
                videoRecoveryJob = videoRecoveryJob,
                firstFrameWatchdogJob = firstFrameWatchdogJob,
                touchEventHandler = touchEventHandler,
                isConnected = isConnected,
                isVideoReady = isVideoReady,
                isLoading = isLoading,
                message = it,
            )
        }

        // This mirrors the expiry registration with the same holders, but the launched work is
        // streamReclaimedTermination.
        webSocketManager.setDeviceReclaimedCallback {
            VideoStreamingSurfaceCallback.onDeviceReclaimed(
                scope = scope,
                manager = webSocketManager,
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
                message = it,
            )
        }

        // The remote text is handed over as received, with the same context that the
        // session-conflict path uses.
        webSocketManager.setRemoteClipboardCallback { clipboardText ->
            VideoStreamingSurfaceCallback.onRemoteClipboardPaste(
                scope = scope,
                context = context,
                clipboardText = clipboardText,
            )
        }

        // This is the only callback given clipboardUpdatedContext rather than context.
        webSocketManager.setRemoteClipboardUpdatedCallback {
            VideoStreamingSurfaceCallback.onRemoteClipboardUpdated(
                scope = scope,
                context = clipboardUpdatedContext,
            )
        }

        // Set touch listener to forward touch events to server
        surfaceView.setOnTouchListener { _, event ->
            if (currentReadOnlyMode.value) {
                // Returning true consumes the event, so in read-only mode nothing reaches the
                // handler and the view does no further processing of the touch.
                true
            } else {
                // When no handler is in the holder, for example after surfaceDestroyed, false
                // leaves the event unconsumed.
                touchEventHandler.value?.handleTouchEvent(event) ?: false
            }
        }

        // Connect to WebSocket after surface is ready
        connectToStream()

        // This is registered only after connectToStream returns, on whatever handler is in the
        // holder at that moment. If the holder is empty by then, the ?. call skips the
        // registration and latencyForDisplay is never updated by this surface.
        touchEventHandler.value?.setLatencyUpdateCallback { latencyMs ->
            latencyForDisplay.value = latencyMs
        }
    }

    /**
     * Format and size changes are ignored. surfaceRef keeps the same Surface object that was
     * stored in surfaceCreated.
     */
    override fun surfaceChanged(
        holder: SurfaceHolder,
        format: Int,
        width: Int,
        height: Int,
    ) {
    }

    /**
     * Teardown order: recovery is cancelled and the handler is released and cleared before the
     * socket disconnects, and surfaceRef is cleared last.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        cancelVideoRecovery(videoRecoveryJob)
        touchEventHandler.value?.release()
        // Clearing the holder turns the handler calls in the latency, encoder-info and touch
        // callbacks into no-ops.
        touchEventHandler.value = null
        webSocketManager.disconnect()
        surfaceRef.value = null
    }

    /**
     * Each helper launches exactly one coroutine on the passed scope, forwards its arguments to a
     * top-level function, and returns at once.
     */
    companion object {
        private fun onDeviceExpired(
            scope: CoroutineScope,
            manager: WebSocketManager,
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
            isLoading: MutableState<Boolean>,
            message: String,
        ) {
            // Running in a launched coroutine means the work is cancelled together with scope.
            scope.launch {
                streamExpiredTermination(
                    manager,
                    decoderRef,
                    audioDecoderRef,
                    videoRecoveryJob,
                    firstFrameWatchdogJob,
                    streamTerminationType,
                    streamTerminationMessage,
                    isInactivityOverlayVisible,
                    touchEventHandler,
                    isConnected,
                    isVideoReady,
                    isLoading,
                )
            }
        }

        private fun onSessionConflict(
            scope: CoroutineScope,
            manager: WebSocketManager,
            decoderRef: MutableState<H264Decoder?>,
            audioDecoderRef: MutableState<AudioDecoder?>,
            context: Context,
            videoRecoveryJob: AtomicReference<Job?>,
            firstFrameWatchdogJob: AtomicReference<Job?>,
            touchEventHandler: MutableState<TouchEventHandler?>,
            isConnected: MutableState<Boolean>,
            isVideoReady: MutableState<Boolean>,
            isLoading: MutableState<Boolean>,
            message: String,
        ) {
            scope.launch {
                // Here the message is the first argument, ahead of the manager.
                conflictingLoginLogout(
                    message,
                    manager,
                    decoderRef,
                    audioDecoderRef,
                    context,
                    videoRecoveryJob,
                    firstFrameWatchdogJob,
                    touchEventHandler,
                    isConnected,
                    isVideoReady,
                    isLoading,
                )
            }
        }

        private fun onDeviceReclaimed(
            scope: CoroutineScope,
            manager: WebSocketManager,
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
            isLoading: MutableState<Boolean>,
            message: String,
        ) {
            scope.launch {
                // This takes the same holders, in the same order, as streamExpiredTermination in
                // onDeviceExpired.
                streamReclaimedTermination(
                    manager,
                    decoderRef,
                    audioDecoderRef,
                    videoRecoveryJob,
                    firstFrameWatchdogJob,
                    streamTerminationType,
                    streamTerminationMessage,
                    isInactivityOverlayVisible,
                    touchEventHandler,
                    isConnected,
                    isVideoReady,
                    isLoading,
                )
            }
        }

        private fun onRemoteClipboardPaste(
            scope: CoroutineScope,
            context: Context,
            clipboardText: String,
        ) {
            scope.launch {
                // The text is passed first and the context second.
                clipboardSyncToLocal(clipboardText, context)
            }
        }

        private fun onRemoteClipboardUpdated(
            scope: CoroutineScope,
            context: Context,
        ) {
            scope.launch {
                // Only the context is forwarded, because the clipboard-updated callback carries no
                // payload that is used here.
                clipboardUpdatedToast(context)
            }
        }
    }
}
