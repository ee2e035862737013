package com.valtanex.app.ui.components

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.SystemClock
import android.util.Base64
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.valtanex.app.AudioDecoder
import com.valtanex.app.LoginActivity
import com.valtanex.app.decoder.H264Decoder
import com.valtanex.app.manager.TouchEventHandler
import com.valtanex.app.network.WebSocketManager
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.utils.CustomToast
import com.valtanex.app.utils.SessionLogoutHelper
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job

/**
 * Stops the recovery jobs and latency measurement, closes the socket, releases both decoders and
 * marks the stream as not connected.
 */
internal fun stopStream(
    webSocketManager: WebSocketManager,
    decoderRef: MutableState<H264Decoder?>,
    audioDecoderRef: MutableState<AudioDecoder?>,
    videoRecoveryJob: AtomicReference<Job?>,
    firstFrameWatchdogJob: AtomicReference<Job?>,
    touchEventHandler: MutableState<TouchEventHandler?>,
    isConnected: MutableState<Boolean>,
    isVideoReady: MutableState<Boolean>,
    isLoading: MutableState<Boolean>
) {
    cancelVideoRecovery(videoRecoveryJob)
    cancelFirstFrameWatchdog(firstFrameWatchdogJob)
    touchEventHandler.value?.stopLatencyMeasurement()
    webSocketManager.disconnect()
    decoderRef.value?.release()
    audioDecoderRef.value?.dispose()
    isConnected.value = false
    isVideoReady.value = false
    isLoading.value = false
}

/**
 * Ends the stream for good: the recovery jobs stop, the connection closes and the screen shows
 * [message] for [terminationType] instead of the video.
 */
fun terminateStream(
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
    terminationType: StreamTerminationType,
    message: String
) {
    stopStream(
        webSocketManager, decoderRef, audioDecoderRef, videoRecoveryJob, firstFrameWatchdogJob,
        touchEventHandler, isConnected, isVideoReady, isLoading
    )
    isInactivityOverlayVisible.value = false
    streamTerminationMessage.value = message
    streamTerminationType.value = terminationType
}

/**
 * The account signed in elsewhere: the stream stops, the session is cleared and the login screen
 * replaces every screen.
 */
fun forceLogout(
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
    stopStream(
        webSocketManager, decoderRef, audioDecoderRef, videoRecoveryJob, firstFrameWatchdogJob,
        touchEventHandler, isConnected, isVideoReady, isLoading
    )
    CustomToast.showLong(context, message)
    SessionLogoutHelper.clearSessionPreservingLoginMemory(context)
    context.startActivity(Intent(context, LoginActivity::class.java).apply {
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    })
    (context as? Activity)?.finish()
}

/** -1 is every device, -2 the authorized ones, any other id a group of the user's own devices. */
fun filterDevicesByGroup(devices: List<DeviceInfo>, groupId: Int): List<DeviceInfo> = when (groupId) {
    -1 -> devices.toList()
    -2 -> devices.filter { it.isAuthorizedDevice }
    else -> devices.filter { !it.isAuthorizedDevice && it.group_id == groupId }
}

/** True when a handler exists and the socket is up; otherwise tells the user so. */
private fun canSend(context: Context, isConnected: MutableState<Boolean>, touchEventHandler: MutableState<TouchEventHandler?>): Boolean {
    val ready = isConnected.value && touchEventHandler.value != null
    if (!ready) CustomToast.showShort(context, "设备未连接")
    return ready
}

internal fun showRemoteKeyboard(
    context: Context,
    isConnected: MutableState<Boolean>,
    currentReadOnlyMode: MutableState<Boolean>,
    touchEventHandler: MutableState<TouchEventHandler?>,
    remoteTextInputView: MutableState<RemoteTextInputView?>
) {
    if (currentReadOnlyMode.value) {
        CustomToast.showShort(context, "只读模式下无法操作设备")
    } else if (canSend(context, isConnected, touchEventHandler)) {
        remoteTextInputView.value?.showKeyboard()
    }
}

/** Pastes the text of this phone's clipboard on the device. */
fun sendLocalClipboardContent(
    context: Context,
    isConnected: MutableState<Boolean>,
    touchEventHandler: MutableState<TouchEventHandler?>
) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val text = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString()
    if (text.isNullOrEmpty()) {
        CustomToast.showShort(context, "本机剪贴板为空")
    } else if (canSend(context, isConnected, touchEventHandler)) {
        touchEventHandler.value?.setRemoteClipboardContent(text)
    }
}

/** Asks the device for its clipboard; the reply arrives through the remote clipboard callback. */
fun requestRemoteClipboardContent(
    context: Context,
    isConnected: MutableState<Boolean>,
    touchEventHandler: MutableState<TouchEventHandler?>
) {
    if (canSend(context, isConnected, touchEventHandler)) touchEventHandler.value?.getRemoteClipboardContent()
}

fun syncRemoteClipboardToLocal(context: Context, text: String?) {
    if (text.isNullOrEmpty()) {
        CustomToast.showShort(context, "设备剪贴板为空")
        return
    }
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("remote_clipboard", text))
    CustomToast.showShort(context, "已复制设备剪贴板")
}

fun cancelVideoRecovery(videoRecoveryJob: AtomicReference<Job?>) {
    videoRecoveryJob.getAndSet(null)?.cancel()
}

fun cancelFirstFrameWatchdog(firstFrameWatchdogJob: AtomicReference<Job?>) {
    firstFrameWatchdogJob.getAndSet(null)?.cancel()
}

/** Records the time of the user's last input; the idle disconnect counts from it. */
fun markControlActivity(lastControlActivityTime: MutableState<Long>) {
    lastControlActivityTime.value = SystemClock.elapsedRealtime()
}

/**
 * Receives a screenshot as a "data:image/jpeg;base64,…" address, shows it and keeps it in the
 * cache under the device's phone_id. A null or undecodable image leaves both unchanged.
 */
internal class ScreenshotResultCallback(
    private val screenshotCache: Map<String, ImageBitmap>,
    private val device: DeviceInfo,
    private val bitmap: MutableState<ImageBitmap?>
) : (String?) -> Unit {
    override fun invoke(image: String?) {
        val bytes = runCatching { Base64.decode(image?.substringAfter(",") ?: return, Base64.DEFAULT) }.getOrNull() ?: return
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() ?: return
        @Suppress("UNCHECKED_CAST")
        (screenshotCache as? MutableMap<String, ImageBitmap>)?.put(device.phone_id.toString(), decoded)
        bitmap.value = decoded
    }
}
