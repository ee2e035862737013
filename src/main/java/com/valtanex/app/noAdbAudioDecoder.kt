/*
 * Decodes a stream of AAC frames into 16-bit PCM at 48 kHz and plays it through a streaming
 * AudioTrack. Callers push frames with processAudioData, which places ordinary frames in a bounded
 * queue and uses configuration frames to reconfigure the codec directly. A background thread
 * drains the queue, feeds each frame to MediaCodec and writes the decoded output to the track.
 * initialize must run before any data is accepted, and dispose stops the thread and releases the
 * codec and track.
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
import java.util.concurrent.atomic.AtomicBoolean

class noAdbAudioDecoder(private val context: Context) {
    private val TAG = "noAdbAudioDecoder"
    
    private var mediaCodec: MediaCodec? = null
    private var audioManager: AudioManager? = null
    private var audioTrack: AudioTrack? = null
    /**
     * isInitialized gates processAudioData and repeated initialize calls, while isDecoding keeps
     * the worker loop running.
     */
    private val isInitialized = AtomicBoolean(false)
    private val isDecoding = AtomicBoolean(false)
    private var volume = 1.0f
    
    // 音频配置参数
    private val sampleRate = 48000
    private val channelCount = 2
    /**
     * The initial value is four times the platform minimum for 48 kHz stereo 16-bit output, and
     * initialize recomputes it the same way before building the track.
     */
    private var bufferSize = AudioTrack.getMinBufferSize(
        sampleRate,
        AudioFormat.CHANNEL_OUT_STEREO, //CHANNEL_OUT_FRONT_LEFT(4) + CHANNEL_OUT_FRONT_RIGHT(8) = 12
        AudioFormat.ENCODING_PCM_16BIT
    ) * 4

    // 音频数据队列
    private val audioDataQueue: LinkedBlockingQueue<ByteArray> = LinkedBlockingQueue(50)
    
    // 处理线程
    private var processingThread: Thread? = null
    
    fun initialize() {
        try {
            // A second call returns early, so the codec and track are created once until dispose
            // clears the flag.
            if (isInitialized.get()) {
                Log.d(TAG, "音频解码器已经初始化")
                return
            }
            
            Log.d(TAG, "===== 初始化音频解码器 =====")
            Log.d(TAG, "采样率: $sampleRate")
            Log.d(TAG, "声道数: $channelCount")
            Log.d(TAG, "缓冲区大小: $bufferSize bytes")
            
            // 初始化音频管理器
            audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            
            // 创建音频解码器
            val format = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC,
                sampleRate,
                channelCount
            )
            
            // 使用AAC解码器
            mediaCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            // No output surface is given, so decoded PCM is read back from output buffers in
            // processAudioFrame.
            mediaCodec?.configure(format, null, null, 0)
            
            // 初始化音频播放器
            val minBufferSize = AudioTrack.getMinBufferSize(
                sampleRate,
                if (channelCount == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT
            )
            bufferSize = minBufferSize * 4
            
            // The track uses streaming mode, so PCM is pushed with write as each frame is decoded.
            audioTrack = AudioTrack(
                AudioManager.STREAM_MUSIC,
                sampleRate,
                if (channelCount == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize,
                AudioTrack.MODE_STREAM
            )
            
            // 启动解码器和播放器
            audioTrack?.play()
            mediaCodec?.start()
            
            // 使用固定的音量值
            volume = 1.0f
            audioTrack?.setVolume(volume)
            Log.d(TAG, "AudioTrack音量已设置为: $volume")
            
            // 启动处理线程
            startProcessingThread()
            
            // The flag is set last, so processAudioData drops frames until the codec, track and
            // thread all exist.
            isInitialized.set(true)
            Log.d(TAG, "===== 音频解码器初始化完成 =====")
        } catch (e: Exception) {
            Log.e(TAG, "初始化失败: 与服务器连接异常")
            e.printStackTrace()
            // Releases whatever was created before the failure and leaves isInitialized false.
            dispose()
        }
    }
    
    fun dispose() {
        try {
            isDecoding.set(false)
            isInitialized.set(false)
            // Clearing isDecoding ends the loop only after the current take() returns. An empty
            // packet is queued so a blocked take() returns. The join waits at most 500 ms before
            // the track and codec are released anyway.
            audioDataQueue.offer(ByteArray(0))
            processingThread?.join(500)
            
            audioTrack?.stop()
            audioTrack?.release()
            audioTrack = null
            
            mediaCodec?.stop()
            mediaCodec?.release()
            mediaCodec = null
            
            Log.d(TAG, "音频解码器已释放")
        } catch (e: Exception) {
            Log.e(TAG, "音频解码器释放过程出错: 与服务器连接异常")
        }
    }
    
    private fun startProcessingThread() {
        isDecoding.set(true)
        processingThread = Thread {
            Log.d(TAG, "音频处理线程启动")
            while (isDecoding.get()) {
                try {
                    // 从队列中获取音频数据
                    val audioData = audioDataQueue.take()
                    
                    // 检查是否是心跳包或特殊数据包
                    if (audioData.size < 2) {
                        // Packets shorter than 2 bytes, including the empty wake-up packet queued
                        // by dispose, are skipped without touching the codec.
                        Log.d(TAG, "忽略心跳包或特殊数据包: ${audioData.size} bytes")
                        continue
                    }
                    
                    // 处理音频数据
                    processAudioFrame(audioData)
                    
                } catch (e: Exception) {
                    Log.e(TAG, "音频处理异常: 与服务器连接异常")
                    // After logging, the loop pauses 10 ms before taking the next packet.
                    Thread.sleep(10)
                }
            }
            Log.d(TAG, "音频处理线程退出")
        }.apply {
            name = "AudioProcessingThread"
            start()
        }
    }
    
    fun processAudioData(data: ByteArray) {
        try {
            // Frames that arrive before initialize or after dispose are dropped.
            if (!isInitialized.get()) return
            
            // 检查是否是配置帧 (第一个字节==17)
            if (data.isNotEmpty() && data[0].toInt() == 17) {
                // The whole frame becomes csd-0, and the codec is stopped first because MediaCodec
                // accepts configure only from the stopped state.
                Log.d(TAG, "收到配置帧，更新解码器配置")
                
                // 停止MediaCodec
                mediaCodec?.stop()
                
                // 重新配置并启动
                val format = MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_AAC,
                    sampleRate, 
                    channelCount
                ).apply { setByteBuffer("csd-0", ByteBuffer.wrap(data)) }
                mediaCodec?.configure(format, null, null, 0)
                mediaCodec?.start()
                
                Log.d(TAG, "解码器已使用配置帧重新配置")
                return
            }
            
            // 尝试将数据放入队列，如果队列满了，移除最旧的数据
            if (!audioDataQueue.offer(data)) {
                // When the 50-slot queue is full, the oldest frame is discarded so the newest data
                // is kept and the caller never blocks.
                audioDataQueue.poll()
                audioDataQueue.offer(data)
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "处理音频数据异常: 与服务器连接异常")
        }
    }
    
    private fun processAudioFrame(data: ByteArray) {
        try {
            // AAC帧送入解码器，解码出的PCM写入AudioTrack
            val codec = mediaCodec ?: return
            // Waits up to 10 ms for an input buffer; if none is free the frame is dropped, but
            // pending output is still drained below.
            val inputIndex = codec.dequeueInputBuffer(10_000)
            if (inputIndex >= 0) {
                codec.getInputBuffer(inputIndex)?.put(data)
                // The presentation time is System.nanoTime converted to microseconds, not a value
                // taken from the stream.
                codec.queueInputBuffer(inputIndex, 0, data.size, System.nanoTime() / 1000, 0)
            }
            val bufferInfo = MediaCodec.BufferInfo()
            var outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0)
            // 输出格式变化后继续取，直到暂无输出
            while (outputIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Negative indices other than try-again, such as an output format change, just
                // lead to another dequeue.
                if (outputIndex >= 0) {
                    // Copies bufferInfo.size bytes and releases the codec buffer before writing
                    // the PCM to the track.
                    val pcm = ByteArray(bufferInfo.size)
                    codec.getOutputBuffer(outputIndex)?.get(pcm)
                    codec.releaseOutputBuffer(outputIndex, false)
                    audioTrack?.write(pcm, 0, pcm.size)
                }
                outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0)
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "处理音频帧异常: 与服务器连接异常")
        }
    }
    
    // 音量控制
    fun increaseVolume() {
        // Steps of 0.1 are clamped at 1.0, and since initialize sets 1.0, an increase only has an
        // effect after a decrease.
        volume = (volume + 0.1f).coerceAtMost(1.0f)
        audioTrack?.setVolume(volume)
        Log.d(TAG, "音量增加到: $volume")
    }
    
    fun decreaseVolume() {
        // The value is clamped at 0.0, which mutes the track without stopping playback.
        volume = (volume - 0.1f).coerceAtLeast(0.0f)
        audioTrack?.setVolume(volume)
        Log.d(TAG, "音量减小到: $volume")
    }
}
