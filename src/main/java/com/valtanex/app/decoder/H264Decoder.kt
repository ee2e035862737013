/*
 * Splits an incoming H.264 byte stream into NAL units and passes them to a MediaCodec-backed
 * decoder that draws onto the given Surface. onFrame, resetForRecovery and release each post work
 * to decodingThread, and the parameter sets, SPS info and codec state change inside those posted
 * tasks. An SPS is screened, parsed and held as pending. The first PPS applies it and configures
 * the codec, while later SPS changes wait for an IDR slice and reconfigure only when the
 * resolution differs. Listeners are told about orientation, resolution, each new output frame and
 * the decoder name.
 */
package com.valtanex.app.decoder

import android.util.Log
import android.view.Surface
import com.valtanex.app.decoder.codec.MediaCodecManager
import com.valtanex.app.decoder.parser.NALUnitParser
import com.valtanex.app.decoder.parser.SPSParser
import com.valtanex.app.decoder.utils.DecodingThread

/**
 * H264 解码器核心类
 *
 * 通过组合 NALUnitParser、SPSParser、MediaCodecManager 实现单一职责
 * 支持动态分辨率切换和流式数据处理
 */
class H264Decoder(
    private val surface: Surface,
    private val onOrientationChanged: ((isLandscape: Boolean) -> Unit)? = null,
    private val onResolutionChanged: ((width: Int, height: Int) -> Unit)? = null,
    private val onNewFrame: (() -> Unit)? = null, // 新帧回调
    private val onDecoderInfo: ((String) -> Unit)? = null // 解码器信息回调
) {
    // 核心组件
    private val nalParser = NALUnitParser()
    private val spsParser = SPSParser()
    private val codecManager = MediaCodecManager(surface) { 
        // 当MediaCodec输出新帧时回调
        onNewFrame?.invoke()
    }
    private val decodingThread = DecodingThread()

    // 配置状态
    private var sps: ByteArray? = null
    /**
     * sps and pps hold the raw NAL units last accepted. Both must be non-null before
     * checkAndConfigureCodec will configure, and resetForRecovery clears them.
     */
    private var pps: ByteArray? = null
    /**
     * currentSPSInfo is the resolution the codec runs at. A new SPS only becomes current through
     * the PPS branch on first configuration, or through an IDR slice.
     */
    private var currentSPSInfo: SPSParser.SPSInfo? = null
    // 缓冲待切换的SPS，等到下一帧IDR再真正应用
    private var pendingSPSInfo: SPSParser.SPSInfo? = null

    // 视频信息
    var videoWidth: Int = DEFAULT_WIDTH
        /**
         * Only processNalUnit changes the size, so it stays at the 1920x1080 default until a
         * parsed SPS is applied. resetForRecovery leaves it at its last value.
         */
        private set
    var videoHeight: Int = DEFAULT_HEIGHT
        private set

    companion object {
        private const val TAG = "H264Decoder"
        private const val DEFAULT_WIDTH = 1920
        private const val DEFAULT_HEIGHT = 1080
    }

    /**
     * 启动解码器
     */
    fun start(): Boolean {
        // Only reports whether decodingThread started. onFrame, resetForRecovery and release all
        // return early while the thread is not running.
        val started = decodingThread.start()
        if (started) {
            Log.d(TAG, "H264Decoder started, waiting for SPS/PPS from stream...")
        }
        return started
    }

    /**
     * 处理来自数据流的原始数据
     * 这是核心入口方法，自动处理 NAL 单元解析
     */
    fun onFrame(data: ByteArray) {
        // 跳过已停止工作线程的处理
        if (!decodingThread.isRunning) return

        // Parsing and decoding run as tasks on decodingThread rather than on the caller's thread;
        // the callback runs for each NAL unit the parser yields.
        decodingThread.post {
            nalParser.processRawData(data) { nalUnit ->
                processNalUnit(nalUnit)
            }
        }
    }

    /**
     * 处理单个 NAL 单元
     */
    private fun processNalUnit(nalUnit: ByteArray) {
        // The empty check also guards the nalUnit[0] read in the SPS branch.
        if (nalUnit.isEmpty()) return

        val nalType = nalParser.getNalUnitType(nalUnit)

        // NAL 类型：1=非IDR片，5=IDR，7=SPS，8=PPS
        when (nalType) {
            7 -> {
                Log.d(TAG, "SPS received, size: ${nalUnit.size}")

                // 基础健壮性：过滤非法或非参考帧（禁用位为1/ nal_ref_idc=0）
                val firstByte = nalUnit[0].toInt() and 0xFF
                // Bit 7 of the header byte is forbidden_zero_bit and bits 6-5 are nal_ref_idc. For
                // a head of 0x67, masking with 0x60 gives 0x60, and shifting right by 5 gives 3,
                // so that SPS passes both checks.
                val forbiddenZero = (firstByte and 0x80) != 0
                val nalRefIdc = (firstByte and 0x60) shr 5
                if (forbiddenZero) {
                    Log.w(TAG, "Skipping invalid SPS: forbidden_zero_bit=1, size=${nalUnit.size}, head=0x${"%02x".format(firstByte)}")
                    return
                }
                if (nalRefIdc == 0) {
                    Log.w(TAG, "Skipping SPS with nal_ref_idc=0 (likely non-reference/invalid): size=${nalUnit.size}, head=0x${"%02x".format(firstByte)}")
                    return
                }

                // 轻量候选过滤：长度/首字节 profile 快速过滤明显异常候选
                if (nalUnit.size < 8) {
                    Log.w(TAG, "Skipping too-short SPS: size=${nalUnit.size}")
                    return
                }
                if (nalUnit.size > 128) {
                    Log.w(TAG, "Skipping overlong SPS: size=${nalUnit.size}")
                    return
                }
                // 第一字节紧跟 NAL 头后为 profile_idc
                val profileIdc = (nalUnit[1].toInt() and 0xFF)
                // The size check above guarantees that index 1 exists. The byte after the header
                // must be one of these profile_idc values, and any other value is dropped before
                // parsing.
                val validProfiles = setOf(66, 77, 88, 100, 110, 122, 244, 44, 83, 86, 118, 128)
                if (!validProfiles.contains(profileIdc)) {
                    Log.w(TAG, "Skipping SPS with suspicious profile_idc=$profileIdc, size=${nalUnit.size}")
                    return
                }

                // 容错：尝试解析候选SPS，失败则跳过配置，保持旧SPS
                val newSPSInfo = try {
                    // Any Throwable from parseSPS leaves sps, pps and the pending and current info
                    // unchanged, so decoding continues with the earlier parameters.
                    spsParser.parseSPS(nalUnit)
                } catch (e: Throwable) {
                    Log.w(TAG, "Skipping SPS due to parse error: 与服务器连接异常")
                    return
                }

                // 进一步判定：分辨率合理性（简单阈值）
                if (newSPSInfo.width < 128 || newSPSInfo.height < 128) {
                    Log.w(TAG, "Skipping implausible SPS resolution: ${newSPSInfo.width}x${newSPSInfo.height}")
                    return
                }

                // 通过校验后再接受
                sps = nalUnit

                // 先缓存待切换的SPS，不立即应用；等待下一帧IDR一起应用
                pendingSPSInfo = newSPSInfo
                // The raw SPS is stored at once, but its parsed info waits in pendingSPSInfo. A
                // second SPS before the next IDR replaces the pending one.
                val candStr = newSPSInfo.getResolutionString()
                val curStr = currentSPSInfo?.getResolutionString() ?: "unknown"
                Log.w(TAG, "Queued SPS pending IDR: candidate=$candStr, current=$curStr")
            }
            8 -> {
                // Unlike an SPS, a PPS is stored without any screening.
                pps = nalUnit
                Log.d(TAG, "PPS received, size: ${nalUnit.size}")
                // 首次配置时允许立即应用最近的SPS
                if (!codecManager.isConfigured()) {
                    // The candidate is applied before checkAndConfigureCodec below, so the codec
                    // is built with its width and height. pendingSPSInfo is cleared even if that
                    // configuration then fails.
                    pendingSPSInfo?.let { candidate ->
                        Log.d(TAG, "Applying pending SPS resolution for initial config: ${candidate.getResolutionString()}")
                        currentSPSInfo = candidate
                        videoWidth = candidate.width
                        videoHeight = candidate.height
                        onOrientationChanged?.invoke(candidate.isLandscape())
                        onResolutionChanged?.invoke(videoWidth, videoHeight)
                        pendingSPSInfo = null
                    }
                } else {
                    // 已配置时延迟到下一帧IDR再应用SPS
                    Log.d(TAG, "Codec configured, deferring SPS application to IDR frame for potential reconfigure")
                }
                // 检查是否可以配置解码器（在PPS到达后）
                checkAndConfigureCodec()
            }
            // Only IDR slices can apply a pending SPS. Both slice types then go to the codec,
            // including the IDR that just triggered a reconfigure.
            5, 1 -> {
                if (nalType == 5) {
                    // 仅在IDR时应用待切换的SPS
                    val candidate = pendingSPSInfo
                    // If a PPS came before any SPS, nothing was configured at the PPS. The first
                    // IDR after that SPS then applies it with old null and configures the codec
                    // here.
                    if (candidate != null && sps != null && pps != null) {
                        val old = currentSPSInfo
                        val candArea = candidate.width * candidate.height
                        // Example: with 1920x1080 current, oldArea/4 is 518400. A 640x360
                        // candidate (230400) is discarded, while 960x540 (exactly 518400) is not
                        // below the limit and is applied. With no current SPS the check is
                        // skipped.
                        val oldArea = (old?.width ?: 0) * (old?.height ?: 0)
                        // 若分辨率缩小过多（例如 < 25% 面积），视为异常候选，丢弃不切换
                        if (old != null && candArea < (oldArea / 4)) {
                            Log.w(TAG, "Discarding pending SPS due to drastic downscale: ${candidate.getResolutionString()} vs ${old?.getResolutionString()}")
                            pendingSPSInfo = null
                        } else {
                            // 检测方向变化（关键日志）
                            if (candidate.hasOrientationChanged(old)) {
                                val oldOrientation = old?.getOrientationString() ?: "unknown"
                                val newOrientation = candidate.getOrientationString()
                                Log.w(TAG, "🔄 ORIENTATION CHANGE DETECTED! $oldOrientation -> $newOrientation")
                            }
                            
                            // When a current SPS exists and hasResolutionChanged is false, the
                            // candidate is dropped without reconfiguring, although its raw bytes
                            // already replaced sps.
                            if (candidate.hasResolutionChanged(old) || old == null) {
                                Log.w(TAG, "⚡ RESOLUTION CHANGE DETECTED! ${old?.getResolutionString() ?: "unknown"} -> ${candidate.getResolutionString()}")
                                currentSPSInfo = candidate
                                videoWidth = candidate.width
                                videoHeight = candidate.height
                                onOrientationChanged?.invoke(candidate.isLandscape())
                                onResolutionChanged?.invoke(videoWidth, videoHeight)
                                
                                // 添加用户友好日志
                                val orientationInfo = candidate.getOrientationString()
                                Log.w(TAG, "🔄 Reinitializing decoder for new resolution: ${videoWidth}x${videoHeight} ($orientationInfo)")
                                
                                // 带重配置标志的配置，确保释放旧codec并以新宽高重新创建
                                checkAndConfigureCodec(forceReconfigure = true)
                            }
                            pendingSPSInfo = null
                        }
                    }
                }
                // 向解码器提交帧数据
                if (codecManager.isConfigured()) {
                    codecManager.decode(nalUnit)
                } else {
                    // Slices that arrive before the first successful configuration are logged and
                    // dropped, not buffered.
                    Log.w(TAG, "Received frame data but codec not configured yet")
                }
            }
            else -> {
                Log.d(TAG, "Unknown NAL unit type: $nalType")
            }
        }
    }

    /**
     * 视频错误恢复时重置解码器
     * 通知解码线程执行重置操作，而非直接操作编解码器
     */
    fun resetForRecovery() {
        if (!decodingThread.isRunning) return

        // Called before the post, so the reset task itself is not among the tasks cleared.
        decodingThread.clearPendingTasks() // 清空待处理的解码任务

        decodingThread.post {
            // 清除 NAL 解析器
            nalParser.clear()

            // 重置配置状态
            sps = null
            pps = null
            // videoWidth and videoHeight are not reset here; the codec is rebuilt once a new SPS
            // and PPS arrive.
            currentSPSInfo = null
            pendingSPSInfo = null

            // 释放编解码器以强制重新配置
            codecManager.release()

            Log.w(TAG, "Decoder reset for video recovery")
        }
    }

    /**
     * 检查并配置解码器（SPS 和 PPS 都收到后）
     */
    private fun checkAndConfigureCodec(forceReconfigure: Boolean = false) {
        // forceReconfigure lets an IDR with a new resolution rebuild a codec that is already
        // configured. Without it this configures only once, and nothing happens while either
        // parameter set is missing.
        if (sps != null && pps != null && (forceReconfigure || !codecManager.isConfigured())) {
            Log.d(TAG, "Configuring MediaCodec: force=$forceReconfigure, resolution=${videoWidth}x$videoHeight")
            // A failure is only logged. The next PPS while unconfigured, or the next resolution
            // change, calls this again.
            if (codecManager.configureCodec(sps!!, pps!!, videoWidth, videoHeight, forceReconfigure)) {
                Log.i(TAG, "MediaCodec configured successfully with resolution: ${videoWidth}x$videoHeight")
                // 通知解码器创建完成
                onDecoderInfo?.invoke(codecManager.getDecoderName())
            } else {
                Log.e(TAG, "Failed to configure MediaCodec")
            }
        }
    }

    /**
     * 释放解码器资源
     */
    fun release() {
        if (!decodingThread.isRunning) return

        // The cleanup is posted before stop is called, so it is queued after any frames already
        // posted.
        decodingThread.post {
            nalParser.clear()
            codecManager.release()
        }
        decodingThread.stop()

        Log.d(TAG, "H264Decoder released")
    }

    /**
     * 获取视频分辨率
     */
    fun getResolution(): Pair<Int, Int> {
        return Pair(videoWidth, videoHeight)
    }
}
