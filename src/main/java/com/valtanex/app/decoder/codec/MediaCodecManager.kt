/*
 * Wraps one H.264 decoder that renders straight to the given Surface. configureCodec must succeed
 * before decode does anything. Each decode call submits one NAL unit with a 4-byte start code in
 * front. It then drains every ready output buffer to the Surface and calls onFrameRendered once
 * per frame. release frees the decoder, after which configureCodec can build a new one, for
 * example at new dimensions.
 */
package com.valtanex.app.decoder.codec

import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import android.view.Surface
import java.nio.ByteBuffer

/**
 * MediaCodec 管理类
 *
 * 以 SPS/PPS 创建 H.264 解码器并渲染到 Surface；送入的 NAL 单元不含起始码，由这里补上。
 * 每渲染一帧输出回调 onFrameRendered。只在解码线程中调用。
 */
class MediaCodecManager(
    private val surface: Surface,
    private val onFrameRendered: () -> Unit
) {
    companion object {
        private const val TAG = "MediaCodecManager"
        private const val MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC
        private const val INPUT_TIMEOUT_US = 10_000L
        /**
         * Annex-B prefix, placed in front of the csd buffers and in front of every submitted unit.
         */
        private val START_CODE = byteArrayOf(0, 0, 0, 1)
    }

    private var mediaCodec: MediaCodec? = null
    /**
     * Reused for every output dequeue; only the returned index is used.
     */
    private val bufferInfo = MediaCodec.BufferInfo()

    fun isConfigured(): Boolean = mediaCodec != null

    /**
     * 配置解码器；已配置且不强制重配时直接返回 true，强制时先释放旧解码器再按新宽高创建
     */
    fun configureCodec(sps: ByteArray, pps: ByteArray, width: Int, height: Int, forceReconfigure: Boolean): Boolean {
        if (mediaCodec != null && !forceReconfigure) return true
        // Runs when there is no decoder or a rebuild is forced; with no decoder it does nothing.
        release()

        var codec: MediaCodec? = null
        return try {
            val format = MediaFormat.createVideoFormat(MIME_TYPE, width, height).apply {
                setByteBuffer("csd-0", ByteBuffer.wrap(START_CODE + sps))
                setByteBuffer("csd-1", ByteBuffer.wrap(START_CODE + pps))
                // Allows one byte per pixel for a single input, e.g. 1280x720 allows 921600 bytes.
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width * height)
            }
            codec = MediaCodec.createDecoderByType(MIME_TYPE)
            codec.configure(format, surface, null, 0)
            codec.start()
            // Stored only after start succeeds, so isConfigured never reports a half-built
            // decoder.
            mediaCodec = codec
            Log.d(TAG, "解码器已配置: ${codec.name}, ${width}x$height")
            true
        } catch (e: Exception) {
            Log.e(TAG, "配置解码器失败", e)
            // codec is still null if createDecoderByType threw. Otherwise the decoder that failed
            // to configure or start is freed here, since mediaCodec never held it.
            codec?.release()
            false
        }
    }

    /**
     * 送入一个 NAL 单元，并把已就绪的输出帧渲染到 Surface
     */
    fun decode(nalUnit: ByteArray) {
        val codec = mediaCodec ?: return
        try {
            // Waits at most 10 ms for an input buffer. If none frees up, the unit is dropped so
            // the decoding thread does not block longer.
            val inputIndex = codec.dequeueInputBuffer(INPUT_TIMEOUT_US)
            if (inputIndex >= 0) {
                codec.getInputBuffer(inputIndex)?.apply {
                    clear()
                    put(START_CODE)
                    put(nalUnit)
                }
                // The timestamp is the submit time in microseconds from System.nanoTime, not a
                // time from the stream.
                codec.queueInputBuffer(inputIndex, 0, START_CODE.size + nalUnit.size, System.nanoTime() / 1000, 0)
            } else {
                Log.w(TAG, "没有可用的输入缓冲区，丢弃 NAL 单元: size=${nalUnit.size}")
            }

            // Timeout 0 drains without waiting. Negative codes other than INFO_TRY_AGAIN_LATER,
            // such as a format change, just lead to the next dequeue.
            var outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0)
            while (outputIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (outputIndex >= 0) {
                    // true renders the frame to the Surface and returns the buffer to the codec.
                    codec.releaseOutputBuffer(outputIndex, true)
                    onFrameRendered()
                }
                outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0)
            }
        } catch (e: Exception) {
            Log.e(TAG, "解码失败", e)
        }
    }

    fun getDecoderName(): String = mediaCodec?.name ?: ""

    fun release() {
        val codec = mediaCodec ?: return
        // Cleared before stop, so a failing stop still leaves the manager unconfigured, and
        // release still runs.
        mediaCodec = null
        try {
            codec.stop()
        } catch (e: Exception) {
            Log.w(TAG, "停止解码器失败", e)
        }
        codec.release()
    }
}
