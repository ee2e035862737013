/*
 * Connects two Flutter method channels to native Android work. One drives a hardware H.264 decoder
 * that renders into a Flutter texture; the other starts a separate mirroring activity. On
 * "initialize", SPS and PPS come from Dart and the resolution is refined from them. Any earlier
 * codec and texture are then released, a new SurfaceTexture-backed Surface is made, and a
 * MediaCodec is configured to render into it; the texture id and final size go back to Dart.
 * "decode" calls run one at a time on a single worker and hold the activity lock that
 * releaseResources also takes. "dispose" releases everything and replaces the worker pool.
 */
package com.valtanex.app

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.util.Log
import android.view.Surface
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class MainActivity : FlutterActivity() {
    /**
     * Channel name Dart must use for the initialize, decode and dispose calls.
     */
    private val CHANNEL = "h264_decoder"
    /**
     * The decode worker reads this while the platform thread sets it in initializeDecoder and
     * clears it in releaseResources.
     */
    @Volatile
    private var mediaCodec: MediaCodec? = null
    private var surfaceTexture: SurfaceTexture? = null
    private var surface: Surface? = null
    private var textureEntry: TextureRegistry.SurfaceTextureEntry? = null
    /**
     * Defaults used when Dart omits a size; parseResolutionFromSps may overwrite them, and the
     * final values size both the texture buffer and the codec format.
     */
    private var width = 336
    private var height = 720
    /**
     * Config bytes from the last initialize call; createDecoderFormat and parseResolutionFromSps
     * dereference them with !!, so they run only after the null check in the initialize handler.
     */
    private var sps: ByteArray? = null
    private var pps: ByteArray? = null

    // 统计信息
    private var frameCount = 0
    /**
     * Reset by initializeDecoder and otherwise touched only by decodeFrame on the worker thread.
     */
    private var isFirstFrame = true

    /**
     * One core thread, one maximum thread and an unbounded queue, so decode calls run strictly in
     * arrival order and never overlap; extra frames wait in the queue instead of being rejected.
     */
    private var threadPool = ThreadPoolExecutor(
        1,
        1,
        0,
        TimeUnit.MILLISECONDS,
        LinkedBlockingQueue<Runnable>()
    )

    /**
     * Channel for launching the native mirroring screen.
     */
    private val SCRCPY_CHANNEL = "scrcpy_native"
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // 解码通道
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "initialize" -> {
                        try {
                            // A missing argument falls back to the default; an argument of the
                            // wrong type throws and is answered as INIT_ERROR by the catch below.
                            width = call.argument<Int>("width") ?: 336
                            height = call.argument<Int>("height") ?: 720
                            sps = call.argument<ByteArray>("sps")
                            pps = call.argument<ByteArray>("pps")

                            // Order matters. The resolution is fixed first so the texture and
                            // codec format use the final size. Release runs before create because
                            // releaseResources frees whatever the fields point to; once
                            // createSurfaceTexture overwrote them, the old codec and texture could
                            // no longer be freed.
                            if (sps != null && pps != null) {
                                parseResolutionFromSps()
                                releaseResources()
                                createSurfaceTexture(flutterEngine)
                                // initializeDecoder sends the success reply itself; on failure it
                                // rethrows, so this handler replies exactly once either way.
                                initializeDecoder(result)
                            } else {
                                result.error("INVALID_ARGUMENT", "SPS或PPS为空", null)
                            }
                        } catch (e: Exception) {
                            Log.e("H264Decoder", "初始化失败", e)
                            result.error("INIT_ERROR", e.message, null)
                        }
                    }

                    "decode" -> {
                        // Replies go back on the platform thread, as the channel requires.
                        threadPool.execute {
                            try {
                                val frameData = call.argument<ByteArray>("frameData")
                                if (frameData == null) {
                                    runOnUiThread { result.error("INVALID_ARGUMENT", "帧数据为空", null) }
                                    return@execute
                                }
                                // Read the field once so the null check and the decode use the
                                // same instance; the lock keeps releaseResources from stopping it
                                // mid-frame.
                                synchronized(this@MainActivity) {
                                    val decoder = mediaCodec
                                    if (decoder == null) {
                                        runOnUiThread { result.error("NOT_INITIALIZED", "解码器未初始化", null) }
                                        return@execute
                                    }
                                    // The whole frame is decoded while the lock is held, so a
                                    // dispose or re-initialize on the platform thread waits in
                                    // releaseResources until this frame is done.
                                    decodeFrame(frameData, decoder)
                                }
                                // Success is also sent when no input buffer came free within the
                                // wait and the frame was not queued.
                                runOnUiThread { result.success(true) }
                            } catch (e: Exception) {
                                Log.e("H264Decoder", "解码失败", e)
                                runOnUiThread { result.error("DECODE_ERROR", e.message, null) }
                            }
                        }
                    }

                    "dispose" -> {
                        try {
                            Log.d("H264Decoder", "开始释放解码器资源...")
                            // The codec goes first and the pool second. shutdown still runs tasks
                            // already queued, for up to a second; those find mediaCodec null and
                            // answer NOT_INITIALIZED.
                            releaseResources()
                            resetThreadPool()
                            result.success(null)
                        } catch (e: Exception) {
                            Log.e("H264Decoder", "释放失败", e)
                            result.error("DISPOSE_ERROR", e.message, null)
                        }
                    }

                    else -> result.notImplemented()
                }
            }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, SCRCPY_CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "launchNativeScrcpy" -> {
                        try {
                            val wsUrl = call.argument<String>("wsUrl")
                            // These locals shadow the decoder fields, so this channel never
                            // changes the decoder's size.
                            var width = call.argument<Int>("width") ?: 0
                            var height = call.argument<Int>("height") ?: 0

                            // return@setMethodCallHandler leaves the handler right after the error
                            // reply, so no second reply is sent.
                            if (wsUrl.isNullOrEmpty()) {
                                result.error("INVALID_PARAMS", "无效的WebSocket URL", null)
                                return@setMethodCallHandler
                            }

                            // If either side is not positive, both are replaced; for example
                            // 0x1080 becomes 720x1280.
                            if (width <= 0 || height <= 0) {
                                Log.d("ScrcpyNative", "使用默认尺寸 720x1280 替代 ${width}x$height")
                                width = 720
                                height = 1280
                            }

                            val deviceName = call.argument<String>("deviceName") ?: "设备"

                            // Fixed literal values go in for the topic list and user fields; only
                            // the URL, size and device name come from Dart.
                            ScrcpyActivityRefactored.startActivity(
                                context = this@MainActivity,
                                wsUrl = wsUrl,
                                width = width,
                                height = height,
                                topicList = arrayListOf(),
                                userId = "default_user",
                                userPhone = "default_phone",
                                identify = "default_identify",
                                deviceName = deviceName
                            )

                            // Sent as soon as startActivity returns without throwing.
                            result.success(true)
                        } catch (e: Exception) {
                            Log.e("ScrcpyNative", "启动失败", e)
                            result.error("LAUNCH_ERROR", e.message, null)
                        }
                    }
                    else -> result.notImplemented()
                }
            }
    }

    /**
     * 从SPS解析视频分辨率（如果需要精确分辨率）
     */
    private fun parseResolutionFromSps() {
        // Best effort only: any failure is logged and width and height keep the values passed in.
        try {
            // 创建临时格式来获取SPS中的实际分辨率
            val tempFormat = MediaFormat.createVideoFormat("video/avc", width, height)
            tempFormat.setByteBuffer("csd-0", ByteBuffer.wrap(sps!!))
            tempFormat.setByteBuffer("csd-1", ByteBuffer.wrap(pps!!))

            // 使用临时解码器解析分辨率
            val tempDecoder = MediaCodec.createDecoderByType("video/avc")
            try {
                tempDecoder.configure(tempFormat, null, null, 0)

                val outputFormat = tempDecoder.outputFormat
                // The fields change only if both keys are present, both values are positive and
                // one of them differs. For example, 336x720 passed in with 720x1600 reported by
                // the codec becomes 720x1600.
                if (outputFormat.containsKey(MediaFormat.KEY_WIDTH) &&
                    outputFormat.containsKey(MediaFormat.KEY_HEIGHT)
                ) {
                    val actualWidth = outputFormat.getInteger(MediaFormat.KEY_WIDTH)
                    val actualHeight = outputFormat.getInteger(MediaFormat.KEY_HEIGHT)

                    if (actualWidth > 0 && actualHeight > 0 &&
                        (actualWidth != width || actualHeight != height)
                    ) {
                        Log.d("H264Decoder", "从SPS解析到的分辨率: ${actualWidth}x${actualHeight}，覆盖传入的: ${width}x${height}")
                        width = actualWidth
                        height = actualHeight
                    }
                }
            } finally {
                tempDecoder.release()
            }
        } catch (e: Exception) {
            Log.w("H264Decoder", "从SPS解析分辨率失败，使用传入参数: ${width}x${height}", e)
            // 不抛出异常，使用默认或传入的分辨率
        }
    }

    /**
     * The codec is stopped before the surface it renders into is released, then the texture that
     * owns that surface. It waits for a frame the worker is decoding under the same lock.
     */
    @Synchronized
    private fun releaseResources() {
        // Each field is nulled right after its release, so a second call, such as dispose after a
        // failed initialize, skips what is already gone. An exception ends the sequence early, and
        // later fields keep their values.
        try {
            mediaCodec?.stop()
            mediaCodec?.release()
            mediaCodec = null
            surface?.release()
            surface = null
            surfaceTexture?.release()
            surfaceTexture = null
            textureEntry?.release()
            textureEntry = null
        } catch (e: Exception) {
            Log.e("H264Decoder", "释放资源时出错", e)
        }
    }

    private fun createSurfaceTexture(flutterEngine: FlutterEngine) {
        // Registers a new texture with Flutter's renderer; initializeDecoder returns its id to
        // Dart so a widget can show it.
        textureEntry = flutterEngine.renderer.createSurfaceTexture()
        surfaceTexture = textureEntry?.surfaceTexture()?.apply {
            // The buffer is sized to the final width and height so decoded frames fill the texture
            // at that size.
            setDefaultBufferSize(width, height)
        }
        // This Surface wraps the texture and is handed to the codec's configure call as its output
        // target.
        surface = Surface(surfaceTexture)
    }

    /**
     * 创建解码器格式 - 优化分辨率对齐问题
     */
    private fun createDecoderFormat(): MediaFormat {
        // 尝试使用原始分辨率
        try {
            // SPS goes in as csd-0 and PPS as csd-1, and the surface colour format tells the codec
            // to render to the Surface rather than to byte buffers.
            val format = MediaFormat.createVideoFormat("video/avc", width, height).apply {
                setByteBuffer("csd-0", ByteBuffer.wrap(sps!!))
                setByteBuffer("csd-1", ByteBuffer.wrap(pps!!))
                setInteger(
                    MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
                )
                // Caps one input access unit at width times height bytes; 720x1600 gives
                // 1,152,000.
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width * height)
                setInteger(MediaFormat.KEY_FRAME_RATE, 60)
                setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
                setInteger(MediaFormat.KEY_ALLOW_FRAME_DROP, 1)
            }
            return format
        } catch (e: Exception) {
            Log.e("H264Decoder", "创建格式失败，尝试使用16的倍数分辨率", e)
        }

        // 如果原始分辨率不行，尝试调整为16的倍数
        val alignedWidth = (width + 15) / 16 * 16
        val alignedHeight = (height + 15) / 16 * 16

        Log.d("H264Decoder", "调整分辨率: ${width}x${height} -> ${alignedWidth}x${alignedHeight}")

        val format =
            MediaFormat.createVideoFormat("video/avc", alignedWidth, alignedHeight).apply {
                setByteBuffer("csd-0", ByteBuffer.wrap(sps!!))
                setByteBuffer("csd-1", ByteBuffer.wrap(pps!!))
                setInteger(
                    MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
                )
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, alignedWidth * alignedHeight)
                setInteger(MediaFormat.KEY_FRAME_RATE, 60)
                setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
                setInteger(MediaFormat.KEY_ALLOW_FRAME_DROP, 1)
            }

        return format
    }

    private fun initializeDecoder(result: MethodChannel.Result) {
        try {
            val format = createDecoderFormat()

            // 尝试创建解码器
            val decoder = try {
                MediaCodec.createDecoderByType("video/avc")
            } catch (e: Exception) {
                throw e
            }

            // 配置解码器
            decoder.configure(format, surface, null, 0)
            decoder.start()

            // The field is set only after start succeeds, so the decode worker never sees a codec
            // that is configured but not started.
            mediaCodec = decoder
            frameCount = 0
            isFirstFrame = true

            Log.d("H264Decoder", "解码器初始化成功，配置：$format")

            result.success(
                mapOf(
                    "textureId" to textureEntry?.id(),
                    "width" to width,
                    "height" to height
                )
            )
        } catch (e: Exception) {
            Log.e("H264Decoder", "配置解码器失败", e)
            // The new texture and surface are freed too. The rethrow lets the initialize handler
            // send INIT_ERROR.
            releaseResources()
            throw e
        }
    }

    /**
     * Takes one NAL unit or access unit per call, queues it as input, then drains every decoded
     * frame that is already ready.
     */
    private fun decodeFrame(frameData: ByteArray, decoder: MediaCodec) {
        // 简单检查数据类型：4字节起始码时NAL头在下标4，否则在下标3
        val hasFourByteStartCode = frameData.size >= 4 &&
                frameData[0] == 0.toByte() && frameData[1] == 0.toByte() &&
                frameData[2] == 0.toByte() && frameData[3] == 1.toByte()

        // The NAL type is the low five bits of the byte after the start code. Header byte 0x65
        // gives 5 (IDR) and 0x67 gives 7 (SPS). Data without the four-byte 00 00 00 01 prefix is
        // read as having a three-byte start code, with the header at index 3.
        val nalType = if (hasFourByteStartCode) {
            frameData[4].toInt() and 0x1F
        } else {
            frameData[3].toInt() and 0x1F
        }

        frameCount++

        // 记录重要帧
        if ((isFirstFrame || frameCount % 300 == 0)) {
            Log.d("H264Decoder", "处理第 $frameCount 帧, NAL类型: $nalType")
        }

        // 处理输入
        val inputBufferId = decoder.dequeueInputBuffer(5000)
        if (inputBufferId >= 0) {
            val inputBuffer = decoder.getInputBuffer(inputBufferId)
            if (inputBuffer != null) {
                inputBuffer.clear()
                inputBuffer.put(frameData)

                // 设置标志位
                val flags = when (nalType) {
                    5 -> { // IDR帧
                        Log.d("H264Decoder","收到关键帧，帧计数: $frameCount")
                        MediaCodec.BUFFER_FLAG_KEY_FRAME // KEY_FRAME
                    }

                    7, 8 -> { // SPS/PPS
                        MediaCodec.BUFFER_FLAG_CODEC_CONFIG // CODEC_CONFIG
                    }

                    else -> 0 // NONE
                }

                // The timestamp is the monotonic clock in microseconds, the unit MediaCodec
                // expects.
                decoder.queueInputBuffer(
                    inputBufferId,
                    0,
                    frameData.size,
                    System.nanoTime() / 1000,
                    flags
                )
            }
        }

        // 处理输出
        val bufferInfo = MediaCodec.BufferInfo()
        // Only this first dequeue waits, up to 5 ms; later ones return at once. The loop therefore
        // stops as soon as no frame is ready, or on any negative status such as a format change.
        // Frames not ready yet are picked up by a later decode call.
        var outputBufferId = decoder.dequeueOutputBuffer(bufferInfo, 5000)

        while (outputBufferId >= 0) {

            // 第一次输出后记录
            if (isFirstFrame) {
                Log.d("H264Decoder", "第一帧输出完成，总处理帧数: $frameCount")
                isFirstFrame = false
            }

            // render=true hands the frame to the Surface, which updates the Flutter texture.
            decoder.releaseOutputBuffer(outputBufferId, true)

            // 继续处理输出
            outputBufferId = decoder.dequeueOutputBuffer(bufferInfo, 0)
        }
    }

    /**
     * A shut-down executor cannot be restarted, so a new one is built; this lets decode work again
     * after a later initialize. Queued tasks get one second, then shutdownNow interrupts the
     * worker.
     */
    private fun resetThreadPool() {
        try {
            threadPool.shutdown()
            if (!threadPool.awaitTermination(1, TimeUnit.SECONDS)) {
                threadPool.shutdownNow()
            }
        } catch (e: Exception) {
            Log.e("H264Decoder", "关闭线程池失败", e)
            threadPool.shutdownNow()
        }

        // 创建新的线程池
        threadPool = ThreadPoolExecutor(
            1,
            1,
            0,
            TimeUnit.MILLISECONDS,
            LinkedBlockingQueue<Runnable>()
        )
        Log.d("H264Decoder", "线程池已重置")
    }
}
