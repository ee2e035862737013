/*
 * Plays a stream of AAC audio packets. Callers hand packets to processAudioPacket or
 * processAudioData, which push them onto a bounded queue. A single background thread, started by
 * initialize, takes them off, rebuilds the MediaCodec for each new config packet and decodes the
 * others into PCM for a streaming AudioTrack. Only that thread uses the codec and the reused
 * BufferInfo, and dispose stops it before releasing the track and codec.
 */
package com.valtanex.app

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 标准adb设备音频解码器
 *
 * AAC 音频包经 MediaCodec 解码成 PCM 后写入 AudioTrack。配置包（AudioSpecificConfig）
 * 作为 csd-0 (重新)配置解码器；收到配置包之前的数据包无法解码，直接丢弃。
 */
class AudioDecoder(context: Context) {
    private val TAG = "AudioDecoder"

    /**
     * Null until the first config packet arrives and again after release; decodeFrame drops frames
     * while it is null.
     */
    private var mediaCodec: MediaCodec? = null
    private var audioTrack: AudioTrack? = null
    /**
     * The csd-0 bytes of the running codec, compared by content so that a repeated config packet
     * keeps the codec.
     */
    private var currentConfig: ByteArray? = null
    private val isInitialized = AtomicBoolean(false)
    /**
     * Loop condition of the processing thread; once it is cleared, the thread exits within one 100
     * ms poll timeout.
     */
    private val isDecoding = AtomicBoolean(false)
    private var volume = 1.0f

    // 音频配置参数
    private val sampleRate = 48000
    private val channelCount = 2
    private val bufferInfo = MediaCodec.BufferInfo()

    // 音频包队列（数据, 是否为配置包）
    private val packetQueue = LinkedBlockingQueue<Pair<ByteArray, Boolean>>(50)

    // 处理线程
    private var processingThread: Thread? = null

    fun initialize() {
        if (isInitialized.get()) {
            Log.d(TAG, "音频解码器已经初始化")
            return
        }
        try {
            // The track is sized at four times the reported minimum; a minimum of N bytes gives a
            // 4N-byte buffer.
            val minBufferSize = AudioTrack.getMinBufferSize(
                sampleRate,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT
            )
            audioTrack = AudioTrack(
                AudioManager.STREAM_MUSIC,
                sampleRate,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize * 4,
                AudioTrack.MODE_STREAM
            )
            audioTrack?.play()
            audioTrack?.setVolume(volume)
            // The thread starts before isInitialized is set, so it polls an empty queue until
            // processAudioPacket begins accepting packets.
            startProcessingThread()
            isInitialized.set(true)
            Log.d(TAG, "音频解码器初始化完成")
        } catch (e: Exception) {
            Log.e(TAG, "初始化失败", e)
            dispose()
        }
    }

    /**
     * 处理一个 "AUDI" 音频包的负载
     * @param isConfig 包头的配置标志：负载为 AudioSpecificConfig
     */
    fun processAudioPacket(data: ByteArray, isConfig: Boolean) {
        if (!isInitialized.get() || data.isEmpty()) return
        // 队列满时丢弃最旧的包
        if (!packetQueue.offer(data to isConfig)) {
            // Removes the head of the queue, which is the oldest packet, so at capacity 50 the
            // 51st packet evicts the first.
            packetQueue.poll()
            packetQueue.offer(data to isConfig)
        }
    }

    /**
     * 处理旧格式音频数据（以 00 00 00 03 开头），首字节为 17 的负载为配置帧
     */
    fun processAudioData(data: ByteArray) {
        // The four-byte prefix is stripped only when more data follows it, e.g. [0,0,0,3,17,5]
        // becomes [17,5] and is treated as a config frame.
        val payload = if (data.size > 4 && data[0].toInt() == 0 && data[1].toInt() == 0 &&
            data[2].toInt() == 0 && data[3].toInt() == 3) data.copyOfRange(4, data.size) else data
        processAudioPacket(payload, payload.isNotEmpty() && payload[0].toInt() == 17)
    }

    private fun startProcessingThread() {
        isDecoding.set(true)
        processingThread = Thread {
            while (isDecoding.get()) {
                try {
                    val (data, isConfig) = packetQueue.poll(100, TimeUnit.MILLISECONDS) ?: continue
                    if (isConfig) configureCodec(data) else decodeFrame(data)
                } catch (e: InterruptedException) {
                    break
                } catch (e: Exception) {
                    // Other errors are logged and the loop goes on, so one bad frame or a failed
                    // codec setup does not end playback.
                    Log.e(TAG, "音频处理异常", e)
                }
            }
        }.apply {
            name = "AudioDecoderThread"
            start()
        }
    }

    private fun configureCodec(config: ByteArray) {
        // 相同的配置重复到达时不重建解码器
        if (mediaCodec != null && config.contentEquals(currentConfig)) return
        releaseCodec()
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount).apply {
            setByteBuffer("csd-0", ByteBuffer.wrap(config))
        }
        mediaCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).apply {
            configure(format, null, null, 0)
            start()
        }
        // Recorded only after start succeeds; if creation throws, mediaCodec stays null and frames
        // are dropped until the next config packet.
        currentConfig = config
        Log.d(TAG, "解码器已使用配置包配置: ${config.size} bytes")
    }

    private fun decodeFrame(frame: ByteArray) {
        val codec = mediaCodec ?: return
        // Waits up to 10 ms for an input buffer; when none frees up, the frame is dropped but
        // pending output is still drained.
        val inputIndex = codec.dequeueInputBuffer(10_000)
        if (inputIndex >= 0) {
            codec.getInputBuffer(inputIndex)?.apply {
                clear()
                put(frame)
            }
            codec.queueInputBuffer(inputIndex, 0, frame.size, System.nanoTime() / 1000, 0)
        }
        var outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0)
        // Drains every ready output buffer without blocking; negative status codes other than
        // TRY_AGAIN_LATER are skipped.
        while (outputIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (outputIndex >= 0) {
                val output = codec.getOutputBuffer(outputIndex)
                val pcm = ByteArray(output?.remaining() ?: 0)
                output?.get(pcm)
                codec.releaseOutputBuffer(outputIndex, false)
                audioTrack?.write(pcm, 0, pcm.size)
            }
            outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0)
        }
    }

    private fun releaseCodec() {
        mediaCodec?.stop()
        mediaCodec?.release()
        mediaCodec = null
    }

    fun dispose() {
        try {
            // The flag is cleared and the thread is joined for at most 500 ms before the track and
            // codec below are released.
            isDecoding.set(false)
            processingThread?.join(500)
            processingThread = null
            isInitialized.set(false)
            packetQueue.clear()

            audioTrack?.stop()
            audioTrack?.release()
            audioTrack = null

            releaseCodec()
            currentConfig = null
            Log.d(TAG, "音频解码器已释放")
        } catch (e: Exception) {
            Log.e(TAG, "音频解码器释放过程出错", e)
        }
    }

    // 音量控制
    fun increaseVolume() {
        // Steps by 0.1 and clamps, e.g. 0.95 becomes 1.0; decreaseVolume clamps at 0.0 the same
        // way.
        volume = (volume + 0.1f).coerceAtMost(1.0f)
        audioTrack?.setVolume(volume)
    }

    fun decreaseVolume() {
        volume = (volume - 0.1f).coerceAtLeast(0.0f)
        audioTrack?.setVolume(volume)
    }
}
