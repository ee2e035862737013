/*
 * Turns local touches, key presses, clipboard text, quality settings and control requests into
 * JSON strings sent through the WebSocketManager, and tracks round-trip latency and frame rate for
 * display. handleTouchEvent records each pointer in activePointers, then processPointerEvent
 * scales view coordinates to the remote resolution and sendTouchEvent builds the message. Touches
 * are dropped until updateResolution or updateH264Resolution has supplied a positive size. Latency
 * measurement runs on a main-looper Handler between startLatencyMeasurement and
 * stopLatencyMeasurement. Each round trip closes only when handleLatencyResponse receives the
 * echoed timestamp.
 */
package com.valtanex.app.manager

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.SparseArray
import android.view.MotionEvent
import android.view.SurfaceView
import com.valtanex.app.network.WebSocketManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * 触摸事件处理类
 * 负责处理触摸事件的转换和发送
 */
class TouchEventHandler(
    private val surfaceView: SurfaceView,
    private val webSocketManager: WebSocketManager,
    private var inputEnabled: Boolean = true,
    private val onUserActivity: () -> Unit
) {
    companion object {
        private const val TAG = "TouchEventHandler"

        // 触摸操作
        private const val ACTION_UP = 1
    }

    // 当前活动的触摸点（pointerId -> 坐标）
    private val activePointers = SparseArray<Pair<Float, Float>>()

    // 设备分辨率
    private var deviceWidth = 0
    /**
     * Fallback size, used for scaling only while realWidth or realHeight is zero.
     */
    private var deviceHeight = 0
    // 实际视频分辨率
    private var realWidth = 0
    /**
     * Takes precedence over deviceWidth/deviceHeight when positive; zero means the video size is
     * not known.
     */
    private var realHeight = 0

    // 延迟测量相关
    private var onLatencyUpdated: ((Int) -> Unit)? = null
    /**
     * Non-null only while measurement is running; stopLatencyMeasurement sets it back to null.
     */
    private var latencyMeasurementHandler: Handler? = null

    // 延迟测量配置
    private val LATENCY_MEASUREMENT_INTERVAL = 1000L // 1秒测量一次
    /**
     * An unanswered request older than this no longer blocks a new one.
     */
    private val LATENCY_RESPONSE_TIMEOUT = 3000L // 3秒超时
    private val LATENCY_SMOOTHING_WINDOW_SIZE = 3

    // 防止重复计算延迟的机制
    @Volatile
    private var pendingLatencyRequestTime: Long = 0

    // 当前延迟值（供其他组件查询）
    var currentLatency: Int = 0
        private set

    // 延迟采样窗口（使用中位数平滑）
    private val latencySamples = mutableListOf<Int>()

    // FPS统计相关
    private var frameCount = 0
    /**
     * Zero means no frame has arrived yet; onNewFrame uses it as the start of the current counting
     * window.
     */
    private var lastFrameTime = 0L
    private val FPS_UPDATE_INTERVAL = 1000L // 1秒更新一次

    // 当前FPS值（供其他组件查询）
    var currentFps: Float = 0f
        private set

    // 使用的解码器名称
    var currentDecoderName: String = "Unknown"
        private set

    // 使用的编码器名称
    var currentEncoderName: String = "Unknown"
        private set

    /**
     * 更新输入启用状态
     */
    fun updateInputEnabled(enabled: Boolean) {
        // When false, touches are consumed but not sent, and key and clipboard-set calls return
        // without sending.
        this.inputEnabled = enabled
    }

    /**
     * 更新分辨率信息
     */
    fun updateResolution(width: Int, height: Int, realW: Int = 0, realH: Int = 0) {
        // realW and realH default to 0, so a call with only width and height clears an earlier
        // video size and scaling falls back to the device size.
        this.deviceWidth = width
        this.deviceHeight = height
        this.realWidth = realW
        this.realHeight = realH
        Log.d(TAG, "更新分辨率: 设备=${width}x${height}, 真实=${realW}x${realH}")
    }

    /**
     * 更新真实视频分辨率（H264帧分辨率）
     */
    fun updateH264Resolution(width: Int, height: Int) {
        // Changes only the preferred size, leaving deviceWidth/deviceHeight as the fallback.
        this.realWidth = width
        this.realHeight = height
        Log.d(TAG, "更新H264分辨率: ${width}x${height}")
    }

    fun handleTouchEvent(event: MotionEvent): Boolean {
        // Returns true even when input is disabled, so the view still consumes the whole gesture.
        if (!inputEnabled) return true

        val action = event.actionMasked
        // actionIndex identifies the pointer only for down and up actions; MOVE is handled by
        // looping over all pointers.
        val pointerIndex = event.actionIndex
        val pointerId = event.getPointerId(pointerIndex)

        when (action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val x = event.getX(pointerIndex)
                val y = event.getY(pointerIndex)
                activePointers.put(pointerId, Pair(x, y))
                // A secondary finger is sent as MotionEvent.ACTION_DOWN too, so the receiver tells
                // fingers apart only by touch_id.
                processPointerEvent(pointerId, x, y, MotionEvent.ACTION_DOWN, event.getPressure(pointerIndex))
            }
            MotionEvent.ACTION_MOVE -> {
                // One MOVE event carries every pointer, so one message is sent per finger. For
                // example, with two fingers down, each move produces two messages.
                for (i in 0 until event.pointerCount) {
                    val id = event.getPointerId(i)
                    val x = event.getX(i)
                    val y = event.getY(i)
                    activePointers.put(id, Pair(x, y))
                    processPointerEvent(id, x, y, MotionEvent.ACTION_MOVE, event.getPressure(i))
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                processPointerEvent(
                    pointerId,
                    event.getX(pointerIndex),
                    event.getY(pointerIndex),
                    ACTION_UP,
                    0f
                )
                // Removed only after its release was sent, so a later cancel does not release it a
                // second time.
                activePointers.remove(pointerId)
            }
            MotionEvent.ACTION_CANCEL -> {
                // Sends a release with zero pressure at the last known position of each tracked
                // pointer. For example, two fingers down followed by a cancel produce two release
                // messages before the map is cleared.
                for (i in 0 until activePointers.size()) {
                    val id = activePointers.keyAt(i)
                    val coords = activePointers.valueAt(i)
                    processPointerEvent(id, coords.first, coords.second, ACTION_UP, 0f)
                }
                activePointers.clear()
            }
        }

        return true
    }

    private fun processPointerEvent(pointerId: Int, rawX: Float, rawY: Float, action: Int, pressure: Float) {
        try {
            // Before layout the view size is zero, and the division below would not give a usable
            // coordinate.
            if (surfaceView.width <= 0 || surfaceView.height <= 0) {
                Log.w(TAG, "无效的surfaceView尺寸: ${surfaceView.width}x${surfaceView.height}")
                return
            }

            val targetWidth = if (realWidth > 0) realWidth else deviceWidth
            val targetHeight = if (realHeight > 0) realHeight else deviceHeight

            if (targetWidth <= 0 || targetHeight <= 0) {
                Log.w(TAG, "无效的目标设备分辨率: ${targetWidth}x${targetHeight}")
                return
            }

            // Scales view pixels to target pixels, then truncates and clamps. For example, with a
            // 540-wide view and a 1080-wide target, x=270 maps to 540, while x=540 at the right
            // edge maps to 1080, which is clamped to 1079.
            val targetX = (rawX * targetWidth / surfaceView.width).toInt().coerceIn(0, targetWidth - 1)
            val targetY = (rawY * targetHeight / surfaceView.height).toInt().coerceIn(0, targetHeight - 1)

            sendTouchEvent(targetX, targetY, action, pointerId, pressure)
            onUserActivity()
        } catch (e: Exception) {
            Log.e(TAG, "处理触摸坐标转换失败", e)
        }
    }

    private fun sendTouchEvent(x: Int, y: Int, action: Int, pointerId: Int, pressure: Float) {
        try {
            // Uses the same selection as processPointerEvent, so the resolution array matches the
            // space the coordinates were scaled into.
            val targetWidth = if (realWidth > 0) realWidth else deviceWidth
            val targetHeight = if (realHeight > 0) realHeight else deviceHeight

            val json = JSONObject().apply {
                put("msg_type", 2)
                put("action", action)
                put("x", x)
                put("y", y)
                put("touch_id", pointerId)
                put("pressure", pressure.toDouble())
                put("resolution", JSONArray().apply {
                    put(targetWidth)
                    put(targetHeight)
                })
            }

            val messageBytes = json.toString()
            webSocketManager.sendMessage(messageBytes)
        } catch (e: Exception) {
            Log.e(TAG, "发送触摸事件失败", e)
        }
    }

    /**
     * 发送按键事件到服务器
     * 包含 DOWN 和 UP 两个动作
     */
    fun sendKeyEvent(keyCode: Int) {
        // The down message is sent at once. The up message follows 100 ms later on the main
        // looper, whatever thread called, and onUserActivity fires without waiting for it.
        if (!inputEnabled) return

        try {
            // 1. 发送DOWN事件
            val downJson = JSONObject().apply {
                put("msg_type", 0)
                put("keycode", keyCode)
                put("action", 0)
            }

            val downMessageBytes = downJson.toString()
            webSocketManager.sendMessage(downMessageBytes)
            Log.d(TAG, "发送按键DOWN事件: keyCode=$keyCode")

            // 2. 延迟100ms后发送UP事件
            Handler(Looper.getMainLooper()).postDelayed({
                // Runs without checking inputEnabled again, and release does not remove it, so a
                // pending up is still sent.
                val upJson = JSONObject().apply {
                    put("msg_type", 0)
                    put("keycode", keyCode)
                    put("action", 1)
                }

                val upMessageBytes = upJson.toString()
                webSocketManager.sendMessage(upMessageBytes)
                Log.d(TAG, "发送按键UP事件: keyCode=$keyCode")
            }, 100)

            onUserActivity()  // 用户活动信号
        } catch (e: Exception) {
            Log.e(TAG, "发送按键事件失败", e)
        }
    }

    /**
     * 获取远程设备剪贴板内容
     */
    fun getRemoteClipboardContent() {
        // Not gated by inputEnabled and does not signal user activity.
        try {
            val json = JSONObject().apply {
                put("msg_type", 8)
            }

            val messageBytes = json.toString()
            webSocketManager.sendMessage(messageBytes)
            Log.d(TAG, "已发送获取剪贴板内容请求")
        } catch (e: Exception) {
            Log.e(TAG, "发送获取剪贴板请求失败", e)
        }
    }

    /**
     * 设置远程设备剪贴板内容并立即粘贴
     */
    fun setRemoteClipboardContent(text: String) {
        // Setting remote text is blocked while input is disabled, whereas reading the remote
        // clipboard is not.
        if (!inputEnabled) return

        try {
            val json = JSONObject().apply {
                put("msg_type", 9)
                put("text", text)
                put("paste", true)  // 设置后立即粘贴
            }

            val messageBytes = json.toString()
            webSocketManager.sendMessage(messageBytes)
            // Logs at most the first 50 characters, adding an ellipsis when longer.
            Log.d(TAG, "已发送设置剪贴板内容请求: ${text.take(50)}${if (text.length > 50) "..." else ""}")
            onUserActivity()
        } catch (e: Exception) {
            Log.e(TAG, "发送设置剪贴板请求失败", e)
        }
    }

    /**
     * 发送用户活动信号
     */
    fun sendUserActiveSignal() {
        try {
            val json = JSONObject().apply {
                put("msg_type", 401)
            }

            val messageBytes = json.toString()
            webSocketManager.sendMessage(messageBytes)

            // 通知本地用户活动
            onUserActivity()

            Log.d(TAG, "发送用户活动信号")
        } catch (e: Exception) {
            Log.e(TAG, "发送用户活动信号失败", e)
        }
    }

    fun sendQualityChangeMessage(fps: Int, bitRate: Int, maxSize: Int) {
        try {
            // The three values are passed through unchanged; the log below describes bitRate in
            // kbps.
            val json = JSONObject().apply {
                put("msg_type", 999)
                put("fps", fps)
                put("bits", bitRate)
                put("size", maxSize)
            }

            Log.d(TAG, "发送画质切换消息: $json")
            val messageBytes = json.toString()
            webSocketManager.sendMessage(messageBytes)
            onUserActivity()

            Log.d(TAG, "画质切换消息已发送: FPS=$fps, 码率=${bitRate}kbps, 最大边=$maxSize")
        } catch (e: Exception) {
            Log.e(TAG, "发送画质切换消息失败", e)
        }
    }

    /**
     * 设置延迟更新回调
     */
    fun setLatencyUpdateCallback(callback: (Int) -> Unit) {
        this.onLatencyUpdated = callback
    }

    /**
     * 开始延迟测量
     */
    fun startLatencyMeasurement() {
        // Clears any earlier loop, outstanding request and samples, so smoothing starts fresh on
        // every start.
        stopLatencyMeasurement()

        latencyMeasurementHandler = Handler(Looper.getMainLooper())
        // The first measurement runs as soon as the main looper gets to it, then the runnable
        // reposts itself every LATENCY_MEASUREMENT_INTERVAL. Once the field is null, the ?. call
        // stops any further repost.
        latencyMeasurementHandler?.post(object : Runnable {
            override fun run() {
                measureLatency()
                latencyMeasurementHandler?.postDelayed(this, LATENCY_MEASUREMENT_INTERVAL)
            }
        })

        Log.d(TAG, "开始延迟测量")
    }

    /**
     * 停止延迟测量
     */
    fun stopLatencyMeasurement() {
        // Passing null removes every pending callback and message on this handler, including the
        // self-reposting runnable.
        latencyMeasurementHandler?.removeCallbacksAndMessages(null)
        latencyMeasurementHandler = null
        // Zeroing the pending time makes a late reply to a request sent before the stop fail the
        // match in handleLatencyResponse.
        pendingLatencyRequestTime = 0
        synchronized(latencySamples) {
            latencySamples.clear()
        }
        Log.d(TAG, "停止延迟测量")
    }

    /**
     * 测量延迟
     */
    private fun measureLatency() {
        try {
            if (!webSocketManager.isConnected()) {
                Log.w(TAG, "WebSocket未连接，跳过延迟测量")
                return
            }

            val timestamp = System.currentTimeMillis()
            val pendingTime = pendingLatencyRequestTime
            // Skips this tick while a request younger than 3000 ms is outstanding. For example, if
            // a request sent at t=0 gets no reply, the ticks at 1000 and 2000 are skipped; at 3000
            // the difference is no longer below the timeout, so a new request replaces it.
            if (pendingTime > 0 && timestamp - pendingTime < LATENCY_RESPONSE_TIMEOUT) {
                return
            }

            // Set before sending so that even a very fast reply finds a matching pending time.
            pendingLatencyRequestTime = timestamp

            val json = JSONObject().apply {
                put("msg_type", 1001)
                put("timestamp", timestamp)
            }

            val messageBytes = json.toString()
            if (webSocketManager.sendMessage(messageBytes)) {
                Log.d(TAG, "发送延迟测量请求: timestamp=$timestamp")
            } else {
                // A failed send clears the pending time, so the next tick retries instead of
                // waiting for the timeout.
                pendingLatencyRequestTime = 0
                Log.w(TAG, "延迟测量请求发送失败")
            }
        } catch (e: Exception) {
            Log.e(TAG, "测量延迟失败", e)
        }
    }

    /**
     * 处理延迟测量响应
     */
    fun handleLatencyResponse(requestTimestamp: Long): Int? {
        return try {
            // Accepts only the reply to the outstanding request; a duplicate reply fails because
            // the pending time is zeroed after the first match.
            if (requestTimestamp <= 0 || requestTimestamp != pendingLatencyRequestTime) {
                Log.w(TAG, "忽略无法匹配的延迟响应: timestamp=$requestTimestamp, pending=$pendingLatencyRequestTime")
                return null
            }

            val currentTime = System.currentTimeMillis()
            val latency = (currentTime - requestTimestamp)
            // Cleared before the range check, so even a rejected reply closes the request.
            pendingLatencyRequestTime = 0

            // A negative value arises if the system clock moved back between send and reply.
            if (latency < 0 || latency > Int.MAX_VALUE) {
                Log.w(TAG, "忽略异常延迟响应: timestamp=$requestTimestamp, latency=$latency")
                return null
            }

            val rawLatencyInt = latency.toInt()
            val smoothedLatency = synchronized(latencySamples) {
                latencySamples.add(rawLatencyInt)
                // Keeps only the newest LATENCY_SMOOTHING_WINDOW_SIZE samples, dropping the oldest
                // first.
                while (latencySamples.size > LATENCY_SMOOTHING_WINDOW_SIZE) {
                    latencySamples.removeAt(0)
                }
                // 样本不足时取平均值，否则取中位数
                val sorted = latencySamples.sorted()
                // For example, samples 40 then 60 give the average 50; samples 40, 60 and 200 sort
                // to [40, 60, 200], and the median 60 ignores the spike.
                if (sorted.size < LATENCY_SMOOTHING_WINDOW_SIZE) {
                    sorted.average().toInt()
                } else {
                    sorted[sorted.size / 2]
                }
            }
            currentLatency = smoothedLatency
            // Invoked on the caller's thread, outside the samples lock.
            onLatencyUpdated?.invoke(smoothedLatency)

            Log.d(TAG, "延迟测量: raw=${rawLatencyInt}ms, display=${currentLatency}ms (发送时间: $requestTimestamp)")
            currentLatency
        } catch (e: Exception) {
            Log.e(TAG, "处理延迟测量响应失败", e)
            null
        }
    }

    /**
     * 更新解码器名称
     */
    fun setDecoderName(name: String) {
        currentDecoderName = name
        Log.d(TAG, "解码器名称更新: $name")
    }

    /**
     * 更新编码器名称
     */
    fun setEncoderName(name: String) {
        currentEncoderName = name
        Log.d(TAG, "编码器名称更新: $name")
    }

    /**
     * 帧到达回调，用于计算FPS
     */
    fun onNewFrame() {
        val currentTime = System.currentTimeMillis()
        // The first frame only starts the clock and counts as 1.
        if (lastFrameTime == 0L) {
            lastFrameTime = currentTime
            frameCount = 1
            return
        }

        frameCount++
        val elapsed = currentTime - lastFrameTime

        // 每1秒更新一次FPS
        if (elapsed >= FPS_UPDATE_INTERVAL) {
            // Frames counted over the actual elapsed time. For example, 45 frames over 1500 ms
            // give 30.0. The count restarts at 0 with the window starting at this frame's time.
            val fps = frameCount * 1000f / elapsed
            currentFps = fps
            frameCount = 0
            lastFrameTime = currentTime
            Log.d(TAG, "FPS更新: $fps")
        }
    }

    /**
     * 发送重连请求
     */
    fun sendReconnectRequest() {
        try {
            val json = JSONObject().apply {
                // Not gated by inputEnabled and does not signal user activity.
                put("msg_type", 1002)
            }

            val messageBytes = json.toString()
            webSocketManager.sendMessage(messageBytes)
            Log.d(TAG, "发送重连请求")
        } catch (e: Exception) {
            Log.e(TAG, "发送重连请求失败", e)
        }
    }

    /**
     * 释放资源
     */
    fun release() {
        try {
            Log.d(TAG, "开始释放触摸处理器资源")

            // 停止延迟测量
            stopLatencyMeasurement()

            // 清理active触摸点
            activePointers.clear()

            Log.d(TAG, "触摸处理器资源释放完成")
        } catch (e: Exception) {
            Log.e(TAG, "释放触摸处理器资源时出现异常", e)
        }
    }
}
