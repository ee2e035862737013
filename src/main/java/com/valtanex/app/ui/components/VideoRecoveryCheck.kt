/*
 * Runs an escalating video recovery that stops as soon as a frame renders after the check started.
 * It first resets the decoder and requests a soft recovery, then restarts the stream, then
 * rebuilds the connection. The shared videoRecoveryJob slot lets only one recovery run at a time
 * across check() calls.
 */
package com.valtanex.app.ui.components

import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.MutableState
import com.valtanex.app.decoder.H264Decoder
import com.valtanex.app.network.WebSocketManager
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class VideoRecoveryCheck(
    private val videoRecoveryJob: AtomicReference<Job?>,
    private val reason: String,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val decoderRef: MutableState<H264Decoder?>,
    private val webSocketManager: WebSocketManager,
    private val lastRenderedFrameAt: AtomicLong,
    private val reconnectStreamAction: AtomicReference<(() -> Unit)?>) {
    fun check() {
        val existing = videoRecoveryJob.get()
        if (existing?.isActive == true) {
            Log.d("VideoStreamingScreen", "视频恢复正在执行，忽略重复通知: reason=$reason")
            return
        }
        val startedAt = SystemClock.elapsedRealtime()
        // Started lazily so the job cannot run before it wins the slot in the compare-and-set
        // below.
        val recoveryJob = scope.launch(start = CoroutineStart.LAZY) {
            try {
                decoderRef.value?.resetForRecovery()
                val softSent = webSocketManager.sendMessage("{\"msg_type\":1005}")
                Log.w("VideoStreamingScreen", "请求视频软恢复: reason=$reason, sent=$softSent")
                delay(2000L)
                // If no frame has rendered since the start, lastRenderedFrameAt is still at or
                // below startedAt; e.g. with startedAt 10000, a frame at 11500 ends recovery here.
                if (lastRenderedFrameAt.get() <= startedAt) {
                    decoderRef.value?.resetForRecovery()
                    val restartSent = webSocketManager.sendMessage("{\"msg_type\":1000}")
                    Log.w("VideoStreamingScreen", "视频软恢复超时，重启视频流: reason=$reason, sent=$restartSent")
                    delay(4000L)
                    if (lastRenderedFrameAt.get() <= startedAt) {
                        Log.w("VideoStreamingScreen", "视频流重启仍未恢复，重建WebSocket: reason=$reason")
                        // Does nothing if no reconnect action has been set.
                        reconnectStreamAction.get()?.invoke()
                    }
                }
            } finally {
                // Clears the slot only if it still holds this job, on cancellation too, so a newer
                // job is not erased.
                videoRecoveryJob.compareAndSet(coroutineContext[Job], null)
            }
        }
        if (videoRecoveryJob.compareAndSet(null, recoveryJob)) {
            recoveryJob.start()
        } else {
            // The slot is already taken, so this unstarted job is cancelled and never runs.
            recoveryJob.cancel()
        }
    }
}
