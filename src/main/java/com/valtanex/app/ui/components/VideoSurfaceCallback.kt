/*
 * Ties a SurfaceView's surface lifecycle to a streaming session. surfaceCreated stores the
 * surface, builds a TouchEventHandler, registers WebSocketManager callbacks, installs a touch
 * listener and then calls connectToStream. The callbacks cover latency, encoder name, expiry,
 * session conflict, reclaim and clipboard events. surfaceDestroyed cancels video recovery,
 * releases the handler, disconnects and clears the surface. Session-ending and clipboard events
 * are handed to coroutines launched in scope rather than run inside the WebSocketManager callback.
 * All state lives in MutableState holders and AtomicReference jobs passed in by the caller, so the
 * screen and this callback read and write the same values.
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
 * SurfaceHolder回调实现
 */
internal class VideoSurfaceCallback(
    private val surfaceView: SurfaceView,
    private val webSocketManager: WebSocketManager,
    private val connectToStream: () -> Unit,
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
    private val clipboardUpdateContext: Context,
    private val latencyForDisplay: MutableState<Int?>
) : SurfaceHolder.Callback {

    /**
     * 处理收到的设备到期消息，在 scope 中启动协程处理
     */
    private fun handleDeviceExpired(
        scope: CoroutineScope,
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
        isLoading: MutableState<Boolean>,
        message: String
    ) {
        // Launching returns control to WebSocketManager at once. The termination work then runs in
        // scope's context and is dropped if scope has already been cancelled.
        scope.launch {
            streamExpiredTermination(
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
                isLoading = isLoading
            )
        }
    }

    /**
     * 处理会话冲突告警，在 scope 中启动协程处理
     */
    private fun handleSessionConflict(
        scope: CoroutineScope,
        webSocketManager: WebSocketManager,
        decoderRef: MutableState<H264Decoder?>,
        audioDecoderRef: MutableState<AudioDecoder?>,
        context: Context,
        videoRecoveryJob: AtomicReference<Job?>,
        firstFrameWatchdogJob: AtomicReference<Job?>,
        touchEventHandler: MutableState<TouchEventHandler?>,
        isConnected: MutableState<Boolean>,
        isVideoReady: MutableState<Boolean>,
        isLoading: MutableState<Boolean>,
        message: String
    ) {
        // Unlike the expiry and reclaim paths, this one hands the server's message and the context
        // to forceLogoutWithMessage. It does not pass the termination type, termination message or
        // inactivity overlay holders.
        scope.launch {
            forceLogoutWithMessage(
                message = message,
                webSocketManager = webSocketManager,
                decoderRef = decoderRef,
                audioDecoderRef = audioDecoderRef,
                context = context,
                videoRecoveryJob = videoRecoveryJob,
                firstFrameWatchdogJob = firstFrameWatchdogJob,
                touchEventHandler = touchEventHandler,
                isConnected = isConnected,
                isVideoReady = isVideoReady,
                isLoading = isLoading
            )
        }
    }


    /**
     * 处理设备被接管的通知，在 scope 中启动协程处理
     */
    private fun handleDeviceReclaimed(
        scope: CoroutineScope,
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
        isLoading: MutableState<Boolean>,
        message: String
    ) {
        // Passes the same twelve state objects as the expiry path; only the called routine,
        // streamReclaimedTermination, differs.
        scope.launch {
            streamReclaimedTermination(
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
                isLoading = isLoading
            )
        }
    }

    /**
     * 接收来自服务端的剪贴板文本，在 scope 中启动协程处理
     */
    private fun handleRemoteClipboard(
        scope: CoroutineScope,
        context: Context,
        clipboardText: String
    ) {
        // The pushed text goes out with the context given by the caller; surfaceCreated passes the
        // constructor's context here.
        scope.launch {
            syncClipboardToLocal(clipboardText, context)
        }
    }

    /**
     * 收到服务端剪贴板已更新的通知，在 scope 中启动协程处理
     */
    private fun handleRemoteClipboardUpdated(
        scope: CoroutineScope,
        context: Context
    ) {
        // The context comes from the caller; for this notice surfaceCreated passes
        // clipboardUpdateContext, not context.
        scope.launch {
            clipboardUpdatedToast(context)
        }
    }

    /**
     * surfaceRef is filled and the TouchEventHandler exists before any callback is registered or
     * connectToStream is called. inputEnabled is read from currentReadOnlyMode only once, here.
     * This class does not push later changes into the handler, but the touch listener rechecks the
     * flag on every event. The latency update callback is attached only after connectToStream
     * returns, and only if touchEventHandler still holds a handler at that point.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        // 保存Surface引用
        surfaceRef.value = holder.surface

        // 初始化触摸处理器
        touchEventHandler.value = TouchEventHandler(
            surfaceView = surfaceView,
            webSocketManager = webSocketManager,
            inputEnabled = !currentReadOnlyMode.value,
            onUserActivity = {
                markControlActivity(lastControlActivityTime)
            }
        )

        // 设置延迟响应处理器
        webSocketManager.setLatencyResponseCallback { json ->
            touchEventHandler.value?.handleLatencyResponse(json)
        }

        // This callback and the latency response callback above read touchEventHandler.value at
        // each call. Once surfaceDestroyed sets it to null they do nothing, and after the next
        // surfaceCreated they reach the new handler.
        webSocketManager.setEncoderInfoCallback { name ->
            touchEventHandler.value?.setEncoderName(name)
        }



        // 设备授权到期：调用集中处理方法
        webSocketManager.setDeviceExpiredCallback { message ->
            handleDeviceExpired(
                scope = scope,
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
                message = message
            )
        }




        // 会话冲突：复用集中处理
        webSocketManager.setSessionConflictCallback { message ->
            handleSessionConflict(
                scope = scope,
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
                message = message
            )
        }

        // 设备被接管：集中处理
        webSocketManager.setDeviceReclaimedCallback { message ->
            handleDeviceReclaimed(
                scope = scope,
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
                message = message
            )
        }

        // 设置远程剪贴板回调：服务端推送的文本交由协程处理
        webSocketManager.setRemoteClipboardCallback { clipboardText ->
            handleRemoteClipboard(scope, context, clipboardText)
        }

        // 设置剪贴板更新回调
        webSocketManager.setRemoteClipboardUpdatedCallback {
            // This callback takes no payload. Each update notice launches its own coroutine, so
            // repeated notices each produce a separate clipboardUpdatedToast call.
            handleRemoteClipboardUpdated(
                scope = scope,
                context = clipboardUpdateContext
            )
        }

        // 设置触摸监听
        surfaceView.setOnTouchListener { _, event ->
            if (currentReadOnlyMode.value) {
                // Returning true marks the event as handled, so in read-only mode the view and the
                // touch handler never receive it.
                true // 只读模式消费事件
            } else {
                // When there is no handler, for example between surfaceDestroyed and the next
                // surfaceCreated, returning false lets the view process the event normally.
                touchEventHandler.value?.handleTouchEvent(event) ?: false
            }
        }

        // 连接到视频流
        connectToStream()

        // 设置延迟更新回调
        touchEventHandler.value?.setLatencyUpdateCallback { latency: Int ->
            latencyForDisplay.value = latency
        }
    }

    /**
     * Size and format changes are ignored; the surface reference set in surfaceCreated is kept as
     * it is.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    /**
     * Teardown runs in a fixed order: cancel the recovery job, release and clear the handler,
     * disconnect the socket, and clear the surface reference last. The WebSocketManager callbacks
     * set in surfaceCreated are not removed here; surfaceCreated sets them again for the next
     * surface.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // 取消恢复协程
        cancelVideoRecovery(videoRecoveryJob)

        // 清理触摸处理器
        touchEventHandler.value?.release()
        // With the holder null, the callbacks and the touch listener that read it through ?. skip
        // their handler calls.
        touchEventHandler.value = null

        // 断开WebSocket
        webSocketManager.disconnect()

        // 清理Surface引用
        surfaceRef.value = null
    }
}
