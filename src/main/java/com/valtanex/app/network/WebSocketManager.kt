/*
 * Keeps one OkHttp WebSocket to a streaming server, sorts incoming binary frames into clipboard,
 * audio and H.264 video, and turns JSON text frames into callbacks. connect or connectWithFullUrl
 * stores the decoders, scope and state callback, then connectInternal cancels any previous socket
 * and opens a new one. Every listener event except onClosing compares its socket with the current
 * one, so events from a replaced socket are dropped. Open, close and failure updates run on the
 * caller's coroutine scope, and opening starts a timer that only logs whether audio arrived.
 * disconnect cancels the socket, frees both decoders and clears all registered callbacks, so the
 * setters must be called again before the next connection.
 */
package com.valtanex.app.network

import android.util.Log
import com.valtanex.app.AudioDecoder
import com.valtanex.app.decoder.H264Decoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

class WebSocketManager {

    /** 连接状态 */
    enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED }

    companion object {
        private const val TAG = "WebSocketManager"
        /**
         * Grace period after onOpen before the audio check logs a timeout; it never closes the
         * connection or turns audio off.
         */
        private const val AUDIO_CHECK_TIMEOUT_MS = 3000L
    }

    private var webSocket: WebSocket? = null
    private var decoder: H264Decoder? = null
    private var audioDecoder: AudioDecoder? = null
    /**
     * Set to true only inside the coroutine launched from onOpen, so sendMessage returns false
     * until that coroutine has run.
     */
    private var isConnected = false
    private var connectionScope: CoroutineScope? = null
    private var connectionStateCallback: ((Boolean) -> Unit)? = null
    
    // 音频接收检测
    private var hasReceivedAudio = false
    /**
     * Timer from checkAudioStream; it is cancelled by the first audio packet, by a new open and by
     * disconnect.
     */
    private var checkAudioJob: Job? = null
    /**
     * Read by checkAudioStream to decide whether audio is expected on this connection.
     */
    private var currentFullUrl = ""

    /** 各次连接收到的字节数（文本与二进制消息），重连不清零，由使用方读取时清零 */
    val receivedBytes = AtomicLong()

    // WebSocket客户端配置
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)  // 连接超时8秒
        .readTimeout(0, TimeUnit.MILLISECONDS) // 无读取超时，适用于流式传输  
        .build()

    // 延迟测量回调
    private var onLatencyResponse: ((Long) -> Unit)? = null
    // 编码器信息回调
    private var onEncoderInfo: ((String) -> Unit)? = null
    // 设备过期回调
    private var onDeviceExpired: ((String) -> Unit)? = null
    private var onSessionConflict: ((String) -> Unit)? = null
    // 设备回收回调
    private var onDeviceReclaimed: ((String) -> Unit)? = null
    private var onVideoRecoveryRequired: ((String) -> Unit)? = null
    // 远程剪贴板回调
    private var onRemoteClipboardReceived: ((String) -> Unit)? = null
    private var onRemoteClipboardUpdated: (() -> Unit)? = null

    /**
     * Builds the full URL by putting urlParam after a fixed server prefix, then delegates, so
     * urlParam must already be encoded for use in a URL.
     */
    fun connect(
        urlParam: String,
        decoder: H264Decoder,
        audioDecoder: AudioDecoder?,
        scope: CoroutineScope,
        onConnectionStateChanged: (Boolean) -> Unit
    ) {
        // urlParam格式: userName/deviceId?sdk=0&audio=0/1&codeRate=N
        // 需要拼接成完整URL
        val fullUrl = "ws://203.0.113.10:8081/ws/$urlParam"
        connectWithFullUrl(fullUrl, decoder, audioDecoder, scope, onConnectionStateChanged)
    }

    /**
     * 使用完整URL连接WebSocket
     * @param fullUrl 完整的WebSocket URL（包含参数）
     * @param decoder H264解码器
     * @param audioDecoder 音频解码器（可选，null表示只建立视频连接）
     * @param scope 协程作用域
     * @param onConnectionStateChanged 连接状态回调
     */
    fun connectWithFullUrl(
        fullUrl: String,
        decoder: H264Decoder,
        audioDecoder: AudioDecoder?,
        scope: CoroutineScope,
        onConnectionStateChanged: (Boolean) -> Unit
    ) {
        this.decoder = decoder
        this.audioDecoder = audioDecoder
        this.connectionScope = scope
        this.connectionStateCallback = onConnectionStateChanged
        // Kept only for checkAudioStream, which searches it for the audio flag once the socket
        // opens.
        this.currentFullUrl = fullUrl

        Log.d(TAG, "🔗 WebSocket连接URL: $fullUrl")

        val request = Request.Builder()
            .url(fullUrl)
            .build()

        // The stored fields are set before the socket opens, so handlers running on the new socket
        // see this connection's decoders.
        connectInternal(request, scope, onConnectionStateChanged)
    }

    /**
     * The old socket is cancelled and the new one assigned while holding the lock. A listener
     * event that arrives during newWebSocket waits in currentSocket() until the assignment
     * finishes, so the new socket is never taken for a stale one.
     */
    private fun connectInternal(
        request: Request,
        scope: CoroutineScope,
        onConnectionStateChanged: (Boolean) -> Unit
    ) {
        // 旧连接的回调通过比对当前socket予以忽略
        synchronized(this) { webSocket?.cancel(); webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(currentWebSocket: WebSocket, response: Response) {
                // A socket replaced by a later connect, or cancelled by disconnect (webSocket is
                // then null), fails this check and its events are dropped.
                if (currentWebSocket != currentSocket()) {
                    return
                }
                scope.launch {
                    isConnected = true
                    onConnectionStateChanged(true)
                    Log.d(TAG, "onOpen: Connection established.")
                    
                    // 启动音频接收检测
                    checkAudioStream()
                }
            }

            override fun onMessage(currentWebSocket: WebSocket, text: String) {
                if (currentWebSocket != currentSocket()) return
                // Counts the UTF-8 byte length, not the character count: for example, a text of
                // two CJK characters adds 6.
                receivedBytes.addAndGet(text.encodeToByteArray().size.toLong())
                // 处理文本消息（如延迟测量响应、编码器信息、设备过期消息）
                Log.d(TAG, "onMessage: Received text message: $text")
                handleTextMessage(text)
            }

            // Handlers are tried in order, and each returns true once it has consumed the frame,
            // even a malformed one. Only frames that neither handler claims reach the start-code
            // check below.
            override fun onMessage(currentWebSocket: WebSocket, bytes: ByteString) {
                if (currentWebSocket != currentSocket()) {
                    return
                }
                receivedBytes.addAndGet(bytes.size.toLong())
                // 处理二进制消息（剪贴板、音频、H.264视频数据帧）
                val byteArray = bytes.toByteArray()

                if (handleClipboardBinaryMessage(byteArray)) {
                    return
                }

                if (handleAudioBinaryMessage(byteArray)) {
                    return
                }
                

                // 验证是否为有效的视频帧数据
                if ((byteArray.size >= 4 && byteArray[0] == 0x00.toByte() && byteArray[1] == 0x00.toByte() &&
                    byteArray[2] == 0x00.toByte() && byteArray[3] == 0x01.toByte()) ||
                    (byteArray.size >= 3 && byteArray[0] == 0x00.toByte() && byteArray[1] == 0x00.toByte() &&
                     byteArray[2] == 0x01.toByte())) {
                    // 直接交给解码器
                    decoder?.onFrame(byteArray)
                } else {
                    Log.w(TAG, "忽略未知二进制消息，长度=${byteArray.size}")
                }
            }

            override fun onClosing(currentWebSocket: WebSocket, code: Int, reason: String) {
                Log.d(TAG, "onClosing: Peer is closing: $code / $reason")
                // Replies with close code 1000 (normal closure) so the close handshake finishes
                // and onClosed follows. This runs even for a replaced socket, because this handler
                // has no staleness check.
                currentWebSocket.close(1000, null)
            }

            override fun onClosed(currentWebSocket: WebSocket, code: Int, reason: String) {
                if (currentWebSocket != currentSocket()) {
                    Log.d(TAG, "onClosed: Ignored for stale socket.")
                    return
                }
                // This confirms the connection is fully closed.
                scope.launch {
                    isConnected = false
                    onConnectionStateChanged(false)
                    // Only releases the decoder and keeps the reference. A later connect passes in
                    // a decoder again.
                    decoder?.release()
                    Log.d(TAG, "onClosed: Connection confirmed closed.")
                }
            }

            override fun onFailure(currentWebSocket: WebSocket, t: Throwable, response: Response?) {
                if (currentWebSocket != currentSocket()) {
                    Log.d(TAG, "onFailure: Ignored for stale socket.")
                    return
                }
                // If an error occurs (e.g., network change), treat it as a disconnection.
                scope.launch {
                    isConnected = false
                    onConnectionStateChanged(false)
                    // Cancelling a socket can also lead here, but connectInternal and disconnect
                    // replace or clear webSocket first, so those events fail the staleness check
                    // above.
                    decoder?.release() // Release decoder on failure too
                    Log.e(TAG, "onFailure: Connection failed.", t)
                }
            }
        }) }
    }

    /**
     * Reads the socket under the same lock that connectInternal and disconnect use to write it.
     */
    private fun currentSocket() = synchronized(this) { webSocket }

    private fun handleAudioBinaryMessage(data: ByteArray): Boolean {
        // The frame has a 20-byte header that starts with a fixed 4-byte marker. Bytes 16 to 19
        // hold the payload length as a big-endian int.
        if (data.size >= 20 && data[0] == 0x41.toByte() && data[1] == 0x55.toByte() && data[2] == 0x44.toByte() && data[3] == 0x49.toByte()) {
            val payloadSize = ByteBuffer.wrap(data, 16, 4).order(ByteOrder.BIG_ENDIAN).int
            // The declared length must match exactly. For example, a 120-byte frame must declare
            // 100; declaring 99 drops the frame but still returns true, so it never reaches the
            // video path.
            if (payloadSize < 0 || data.size != 20 + payloadSize) {
                Log.w(TAG, "忽略长度异常的音频包: declared=$payloadSize actual=${data.size - 20}")
                return true
            }
            // Byte 5 is the codec id and bit 0 of byte 6 marks a codec-config packet. Only codec
            // id 2 is accepted.
            val codecId = data[5].toInt() and 0xFF
            val isConfig = (data[6].toInt() and 0x01) != 0
            if (codecId != 2) {
                Log.w(TAG, "安卓端当前仅支持AAC音频，收到codec=$codecId")
                return true
            }
            markAudioReceived()
            // Passes only the payload, without the 20-byte header.
            audioDecoder?.processAudioPacket(data.copyOfRange(20, data.size), isConfig)
            return true
        }

        // Second audio format: the prefix 00 00 00 03 plus at least one more byte. The whole
        // frame, prefix included, goes to processAudioData.
        if (data.size > 4 && data[0] == 0x00.toByte() && data[1] == 0x00.toByte() &&
            data[2] == 0x00.toByte() && data[3] == 0x03.toByte()) {
            markAudioReceived()
            audioDecoder?.processAudioData(data)
            return true
        }
        return false
    }
    
    /**
     * 开启音频流检测
     */
    private fun checkAudioStream() {
        // Reset on every open so that each connection is checked separately.
        hasReceivedAudio = false
        checkAudioJob?.cancel()
        
        // 检查URL中是否包含 audio%22%3Atrue 或者 "audio":true
        if (currentFullUrl.contains("audio%22%3Atrue") || currentFullUrl.contains("\"audio\":true")) {
            Log.d(TAG, "🔊 Audio expected, starting check timer...")
            checkAudioJob = connectionScope?.launch {
                delay(AUDIO_CHECK_TIMEOUT_MS)
                // Reads the flag set by markAudioReceived. On timeout it only logs a warning.
                if (!hasReceivedAudio) {
                    Log.w(TAG, "⚠️ Audio timeout: No audio data received in ${AUDIO_CHECK_TIMEOUT_MS}ms; keep waiting with audio enabled.")
                } else {
                    Log.d(TAG, "✅ Audio check passed.")
                }
            }
        }
    }
    
    private fun markAudioReceived() {
        if (!hasReceivedAudio) {
            hasReceivedAudio = true
            // Stops the pending timer so that it does not log a timeout afterwards.
            checkAudioJob?.cancel()
            Log.d(TAG, "🔊 First audio packet received, check satisfied.")
        }
    }

    fun disconnect() {
        Log.d(TAG, "开始断开WebSocket连接")
        // Cancels the audio timer first so that it cannot log against a closed connection.
        checkAudioJob?.cancel()

        // 在调用线程清理状态
        try {
            // Setting webSocket to null makes currentSocket() return null, so any event the
            // cancelled socket still delivers is dropped as stale.
            synchronized(this) { webSocket?.cancel(); webSocket = null }

            // 清理WebSocket管理器维护的解码器引用
            decoder?.release()
            decoder = null

            // 清理音频解码器
            audioDecoder?.dispose()
            audioDecoder = null

            isConnected = false
            onLatencyResponse = null
            onEncoderInfo = null
            onDeviceExpired = null
            onSessionConflict = null
            onDeviceReclaimed = null
            onVideoRecoveryRequired = null
            onRemoteClipboardReceived = null
            // All message callbacks are cleared here, so callers must register them again after
            // the next connect.
            onRemoteClipboardUpdated = null

            Log.d(TAG, "WebSocket连接断开完成")
        } catch (e: Exception) {
            Log.e(TAG, "断开WebSocket连接时出现异常", e)
        }
    }


    fun isConnected(): Boolean = isConnected

    /**
     * 设置延迟测量响应回调
     */
    fun setLatencyResponseCallback(callback: (Long) -> Unit) {
        onLatencyResponse = callback
    }

    /**
     * 设置编码器信息回调
     */
    fun setEncoderInfoCallback(callback: (String) -> Unit) {
        onEncoderInfo = callback
    }

    /**
     * 设置设备过期回调
     */
    fun setDeviceExpiredCallback(callback: (String) -> Unit) {
        onDeviceExpired = callback
    }

    fun setSessionConflictCallback(callback: (String) -> Unit) {
        onSessionConflict = callback
    }

    /**
     * 设置设备回收回调
     */
    fun setDeviceReclaimedCallback(callback: (String) -> Unit) {
        onDeviceReclaimed = callback
    }

    fun setVideoRecoveryRequiredCallback(callback: (String) -> Unit) {
        onVideoRecoveryRequired = callback
    }

    fun setRemoteClipboardCallback(callback: (String) -> Unit) {
        onRemoteClipboardReceived = callback
    }

    fun setRemoteClipboardUpdatedCallback(callback: () -> Unit) {
        onRemoteClipboardUpdated = callback
    }

    /**
     * 发送消息到服务器
     */
    fun sendMessage(message: String): Boolean {
        // Refuses to send until onOpen's coroutine has set isConnected. The Boolean from OkHttp's
        // send only means the message was queued.
        return if (isConnected && webSocket != null) {
            val success = webSocket?.send(message) ?: false
            if (success) {
                Log.d(TAG, "消息发送成功: $message")
            } else {
                Log.e(TAG, "消息发送失败: $message")
            }
            success
        } else {
            Log.w(TAG, "WebSocket未连接，无法发送消息: $message")
            false
        }
    }

    /**
     * 处理文本消息
     */
    private fun handleTextMessage(text: String) {
        // Text that is not a JSON object makes JSONObject throw, and the catch below only logs it.
        try {
            val json = JSONObject(text)

            // 首先尝试解析简化的延迟测量响应格式 {"now":xxx,"timestamp":yyy}
            if (json.has("now") && json.has("timestamp")) {
                val timestamp = json.optLong("timestamp", 0L)
                if (timestamp > 0) {
                    onLatencyResponse?.invoke(timestamp)
                    Log.d(TAG, "处理延迟测量响应: timestamp=$timestamp")
                }
                return
            }

            // 尝试解析标准格式消息 {"msg_type":xxx,"message":"..."}
            val msgType = json.optInt("msg_type", -1)

            when (msgType) {
                200 -> {
                    // 编码器信息
                    val encoderName = json.optString("encoder", "")
                    // An empty or missing "encoder" field is ignored without a callback.
                    if (encoderName.isNotEmpty()) {
                        onEncoderInfo?.invoke(encoderName)
                        Log.d(TAG, "收到编码器信息: $encoderName")
                    }
                }
                401 -> {
                    // 设备过期消息
                    val message = json.optString("message", "设备已过期")
                    onDeviceExpired?.invoke(message)
                    Log.d(TAG, "收到设备过期消息: $message")
                }
                402 -> {
                    val message = json.optString("message", "账号已在其他设备登录")
                    onSessionConflict?.invoke(message)
                    Log.d(TAG, "收到账号异地登录消息: $message")
                }
                403 -> {
                    // 设备回收消息
                    val message = json.optString("message", "设备已被后台回收")
                    onDeviceReclaimed?.invoke(message)
                    Log.d(TAG, "收到设备回收消息: $message")
                }
                // Only logged; nothing is sent back to the server.
                1001 -> {
                    // 传统格式延迟测量请求
                    Log.d(TAG, "收到延迟测量请求")
                }
                1003 -> {
                    val reason = json.optString("reason", "unknown")
                    Log.w(TAG, "收到视频恢复通知: reason=$reason")
                    // Passes "unknown" when the notice has no "reason" field.
                    onVideoRecoveryRequired?.invoke(reason)
                }
                else -> {
                    // 其他消息类型暂不处理
                    Log.d(TAG, "收到未处理的消息类型: $msgType")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "处理文本消息失败: $text", e)
        }
    }

    /**
     * Needs the prefix 00 00 00 02 and a subtype byte at offset 4; shorter frames or other
     * prefixes return false so the next handler can try them.
     */
    private fun handleClipboardBinaryMessage(data: ByteArray): Boolean {
        if (data.size < 5) return false
        if (!(data[0] == 0x00.toByte() && data[1] == 0x00.toByte() && data[2] == 0x00.toByte() && data[3] == 0x02.toByte())) {
            return false
        }
        try {
            when (data[4].toInt() and 0xFF) {
                0 -> {
                    // Subtype 0 holds UTF-8 text from byte 5 to the end. A 5-byte frame gives an
                    // empty string, which is still passed to the callback.
                    val text = if (data.size > 5) {
                        String(data.copyOfRange(5, data.size), Charsets.UTF_8)
                    } else {
                        ""
                    }
                    // Logs at most the first 50 characters and adds "..." when the text is longer.
                    Log.d(TAG, "收到设备剪贴板内容: ${text.take(50)}${if (text.length > 50) "..." else ""}")
                    onRemoteClipboardReceived?.invoke(text)
                }
                1 -> {
                    Log.d(TAG, "收到设备剪贴板更新确认")
                    onRemoteClipboardUpdated?.invoke()
                }
                else -> {
                    Log.d(TAG, "收到未处理的控制二进制消息 subtype=${data[4].toInt() and 0xFF}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "处理剪贴板二进制消息失败", e)
        }
        // Returns true even for unknown subtypes or decoding errors, so a clipboard frame is never
        // passed to the audio or video handlers.
        return true
    }
}
