/*
 * Holds what a video streaming DisposableEffect must undo when it leaves composition, and undoes
 * it in dispose. It cancels the recovery and first-frame watchdog jobs, detaches the lifecycle
 * observer and closes the connection. It then runs the traffic callback and frees the touch
 * handler, audio decoder and surface.
 */
package com.valtanex.app.ui.components

import android.view.Surface

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.valtanex.app.AudioDecoder
import com.valtanex.app.manager.TouchEventHandler
import com.valtanex.app.network.WebSocketManager

import kotlinx.coroutines.Job

import java.util.concurrent.atomic.AtomicReference

internal class VideoStreamingDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val webSocketManager: WebSocketManager,
    private val audioDecoderRef: MutableState<AudioDecoder?>,
    private val videoRecoveryJob: AtomicReference<Job?>,
    private val firstFrameWatchdogJob: AtomicReference<Job?>,
    private val touchEventHandlerDelegate: MutableState<TouchEventHandler?>,
    private val surfaceRefDelegate: MutableState<Surface?>,
    private val saveTraffic: () -> Unit
) : DisposableEffectResult {
    /**
     * Both jobs are cancelled and the observer removed before any resource is released.
     */
    override fun dispose() {
        cancelVideoRecovery(videoRecoveryJob)
        cancelFirstFrameWatchdog(firstFrameWatchdogJob)

        lifecycleOwner.lifecycle.removeObserver(observer)

        touchEventHandlerDelegate.value?.stopLatencyMeasurement()
        webSocketManager.disconnect()
        // saveTraffic runs after disconnect, so it runs with the connection already closed.
        saveTraffic()
        touchEventHandlerDelegate.value?.release()
        audioDecoderRef.value?.dispose()
        surfaceRefDelegate.value?.release()
        // Nulling the reference after release means later readers of this state get null instead
        // of a released Surface.
        surfaceRefDelegate.value = null
    }
}
