/*
 * Wraps one of two audio decoder types, chosen once by the constructor flag, and forwards audio
 * data and volume commands to it. initialize() must run first: processAudioData, increaseVolume
 * and decreaseVolume do nothing unless both isInitialized and isAudioSupported are true. release()
 * disposes the selected decoder and clears isInitialized, so later calls are ignored until
 * initialize() succeeds again. Exceptions from the decoder are caught and logged, not rethrown.
 */
package com.valtanex.app.manager

import android.content.Context
import android.util.Log
import com.valtanex.app.AudioDecoder
import com.valtanex.app.noAdbAudioDecoder

class AudioManager(
    private val context: Context,
    private val isNoAdbDevice: Boolean
) {
    companion object {
        private const val TAG = "AudioManager"
    }

    private var audioDecoder: AudioDecoder? = null  // 标准adb设备音频解码器
    private var noAdbAudioDecoder: noAdbAudioDecoder? = null  // 免adb设备音频解码器
    /**
     * Starts true, so isAudioSupported() reports true before initialize() has run; only a failed
     * initialize() sets it to false.
     */
    private var isAudioSupported = true
    private var isInitialized = false

    fun initialize(): Boolean {
        return try {
            if (isNoAdbDevice) {
                Log.d(TAG, "初始化免adb设备音频解码器")
                // The field is assigned only after the decoder's own initialize() returns, so if
                // that call throws, the field keeps its previous value.
                noAdbAudioDecoder = noAdbAudioDecoder(context).apply {
                    initialize()
                }
                isAudioSupported = true
                Log.d(TAG, "免adb设备音频解码器初始化成功")
            } else {
                Log.d(TAG, "初始化标准adb设备音频解码器")
                audioDecoder = AudioDecoder(context).apply {
                    initialize()
                }
                isAudioSupported = true
                Log.d(TAG, "标准adb设备音频解码器初始化成功")
            }
            isInitialized = true
            true
        } catch (e: Exception) {
            Log.e(TAG, "音频解码器初始化失败", e)
            isAudioSupported = false
            isInitialized = false
            false
        }
    }

    /**
     * 处理音频数据
     * @param data 音频数据
     */
    fun processAudioData(data: ByteArray) {
        // With a false flag, incoming data is dropped silently, with no log entry.
        if (isInitialized && isAudioSupported) {
            try {
                if (isNoAdbDevice) {
                    noAdbAudioDecoder?.processAudioData(data)
                } else {
                    audioDecoder?.processAudioData(data)
                }
            } catch (e: Exception) {
                // The exception is not passed to Log.e, so its stack trace is not logged.
                Log.e(TAG, "处理音频数据失败: 与服务器连接异常")
            }
        }
    }

    /**
     * 增加音量
     */
    fun increaseVolume() {
        if (isInitialized && isAudioSupported) {
            try {
                if (isNoAdbDevice) {
                    noAdbAudioDecoder?.increaseVolume()
                } else {
                    audioDecoder?.increaseVolume()
                }
            } catch (e: Exception) {
                Log.e(TAG, "增加音量失败", e)
            }
        }
    }

    /**
     * 减小音量
     */
    fun decreaseVolume() {
        if (isInitialized && isAudioSupported) {
            try {
                if (isNoAdbDevice) {
                    noAdbAudioDecoder?.decreaseVolume()
                } else {
                    audioDecoder?.decreaseVolume()
                }
            } catch (e: Exception) {
                Log.e(TAG, "减小音量失败", e)
            }
        }
    }

    /**
     * 检查音频是否支持
     * @return 是否支持音频
     */
    fun isAudioSupported(): Boolean {
        return isAudioSupported
    }

    /**
     * 检查音频解码器是否已初始化
     * @return 是否已初始化
     */
    fun isInitialized(): Boolean {
        return isInitialized
    }

    /**
     * 释放音频解码器资源
     */
    fun release() {
        try {
            if (isNoAdbDevice) {
                noAdbAudioDecoder?.dispose()
            } else {
                audioDecoder?.dispose()
            }
            // Reached only when dispose() returns normally; the decoder reference is kept, and a
            // later initialize() replaces it with a new instance.
            isInitialized = false
            Log.d(TAG, "音频解码器资源已释放")
        } catch (e: Exception) {
            Log.e(TAG, "释放音频解码器资源失败", e)
        }
    }
}
