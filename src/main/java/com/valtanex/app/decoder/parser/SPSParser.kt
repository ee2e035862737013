/*
 * Reads an H.264 sequence parameter set from a byte array and turns it into an SPSInfo with the
 * cropped picture size, profile, level, constraint byte and raw crop offsets. The array must begin
 * at the one-byte NAL header, because only that single byte is skipped before the fixed fields.
 * parseSPS reads three fixed bytes directly, then reads the variable-length fields through
 * SPSBitReader in syntax order, discarding those it does not keep. Input shorter than 8 bytes, or
 * any exception while reading, yields a fixed 1920x1080 fallback. Callers then compare one SPSInfo
 * with the previous one to detect size or orientation changes.
 */
package com.valtanex.app.decoder.parser

import android.util.Log

/**
 * SPS（序列参数集）解析器
 *
 * 从 H.264 NALU 中解析视频分辨率和配置信息
 *
 * 输入：
 * - H.264 原始字节数据
 *
 * 输出：
 * - SPSInfo 对象，包含分辨率、Profile、Level 等信息
 *
 * 用途：
 * - 检测分辨率是否变化
 * - 检测横竖屏是否切换
 */
class SPSParser {
    
    companion object {
        private const val TAG = "SPSParser"
    }
    
    /**
     * 视频配置信息
     */
    data class SPSInfo(
        val width: Int,
        val height: Int,
        val profileIdc: Int,
        val levelIdc: Int,
        val constraintFlags: Int,
        val cropLeft: Int = 0,
        val cropRight: Int = 0,
        val cropTop: Int = 0,
        val cropBottom: Int = 0
    ) {
        /**
         * 是否有分辨率变化
         */
        fun hasResolutionChanged(other: SPSInfo?): Boolean {
            // A null previous value counts as a change, so the first SPS ever seen always reports
            // true; 1280x720 against 1280x720 reports false.
            return other == null || 
                   this.width != other.width || 
                   this.height != other.height
        }
        
        /**
         * 是否有横竖屏方向变化
         */
        fun hasOrientationChanged(other: SPSInfo?): Boolean {
            // Null counts as a change; a square size such as 720x720 is not landscape, so going
            // from 1280x720 to 720x720 reports an orientation change.
            return other == null || 
                   this.isLandscape() != other.isLandscape()
        }
        
        /**
         * 是否横屏
         */
        fun isLandscape(): Boolean {
            // Strictly wider than tall, so equal width and height is never landscape.
            return width > height
        }
        
        /**
         * 是否竖屏
         */
        fun isPortrait(): Boolean {
            // Square sizes count as portrait, making this the exact opposite of isLandscape.
            return height >= width
        }
        
        /**
         * 获取分辨率字符串
         */
        fun getResolutionString(): String {
            return "${width}x${height}"
        }
        
        /**
         * 获取横竖屏状态
         */
        fun getOrientationString(): String {
            return if (isLandscape()) "横屏" else "竖屏"
        }
        
        /**
         * 获取裁剪信息字符串
         */
        fun getCropString(): String {
            return "裁剪: left=$cropLeft, right=$cropRight, top=$cropTop, bottom=$cropBottom"
        }
    }
    
    /**
     * 解析 SPS NALU
     *
     * @param sps SPS NALU 数据（包括 NALU 头）
     * @return SPSInfo 对象，解析失败返回默认值
     */
    fun parseSPS(sps: ByteArray): SPSInfo {
        try {
            // Arrays of 8 bytes or more can still end inside the bit-level fields; any exception
            // that causes is handled by the catch below.
            if (sps.size < 8) {
                Log.w(TAG, "SPS too short: ${sps.size}")
                return getDefaultSPSInfo()
            }
            
            // 输出完整SPS数据用于调试
            Log.d(TAG, "Full SPS data: ${sps.joinToString { "%02x".format(it) }}")
            
            // 跳过 NALU 头（第一个字节）
            var pos = 1
            
            // 解析 SPS 基本信息
            val profileIdc = sps[pos].toInt() and 0xFF
            pos++
            val constraintFlags = sps[pos].toInt() and 0xFF
            pos++
            val levelIdc = sps[pos].toInt() and 0xFF
            // Bytes 1 to 3 hold profile_idc, the constraint flags and level_idc, so pos is now 4,
            // where the first Exp-Golomb field starts.
            pos++
            
            Log.d(TAG, "SPS profile_idc: $profileIdc, constraint_flags: $constraintFlags, level_idc: $levelIdc")
            
            // 使用自定义的位读取器解析Exp-Golomb编码的SPS
            val reader = SPSBitReader(sps, pos)
            
            // 解析 seq_parameter_set_id
            val spsId = reader.readUE()
            // The id is only logged and is not kept in SPSInfo, so two SPS with different ids but
            // the same fields give equal results.
            Log.d(TAG, "seq_parameter_set_id: $spsId")
            
            // 对于高Profile，需要解析额外的字段
            if (profileIdc == 44 || profileIdc == 83 || profileIdc == 86 || 
                profileIdc == 100 || profileIdc == 110 || profileIdc == 118 ||
                profileIdc == 122 || profileIdc == 128 || profileIdc == 134 ||
                profileIdc == 244 || profileIdc == 138 || profileIdc == 139) {
                
                // These chroma and bit-depth fields exist only for the profile_idc values listed
                // above; for any other profile, reading goes straight to
                // log2_max_frame_num_minus4.
                val chromaFormatIdc = reader.readUE()
                Log.d(TAG, "chroma_format_idc: $chromaFormatIdc")
                
                // The separate_colour_plane_flag is present only when chroma_format_idc is 3, and
                // its value is discarded.
                if (chromaFormatIdc == 3) {
                    // separate_colour_plane_flag
                    reader.readBit()
                }
                
                // bit_depth_luma_minus8
                reader.readUE()
                // bit_depth_chroma_minus8
                reader.readUE()
                // qpprime_y_zero_transform_bypass_flag
                reader.readBit()
                // seq_scaling_matrix_present_flag
                val scalingMatrixPresent = reader.readBit()
                
                if (scalingMatrixPresent == 1) {
                    // 跳过 scaling list
                    val count = if (chromaFormatIdc != 3) 8 else 12
                    // The first six lists are 4x4 with 16 entries, and the rest are 8x8 with 64
                    // entries; there are 8 lists, or 12 when chroma_format_idc is 3.
                    for (i in 0 until count) {
                        val scalingListPresent = reader.readBit()
                        if (scalingListPresent == 1) {
                            // 跳过 scaling list 内容：每项为 se(v) 的 delta_scale，nextScale 为 0 时提前结束
                            val sizeOfScalingList = if (i < 6) 16 else 64
                            var lastScale = 8
                            for (j in 0 until sizeOfScalingList) {
                                // Wraps into 0..255, for example lastScale 8 with delta 5 gives
                                // 13, while delta -8 gives (8 - 8 + 256) % 256 = 0 and ends this
                                // list early.
                                val nextScale = (lastScale + reader.readSE() + 256) % 256
                                if (nextScale == 0) break
                                lastScale = nextScale
                            }
                        }
                    }
                }
            }
            
            // log2_max_frame_num_minus4
            val log2MaxFrameNumMinus4 = reader.readUE()
            
            // pic_order_cnt_type
            val picOrderCntType = reader.readUE()
            Log.d(TAG, "log2_max_frame_num_minus4: $log2MaxFrameNumMinus4")
            Log.d(TAG, "pic_order_cnt_type: $picOrderCntType")
            
            // Type 0 adds one ue field, and type 1 adds a flag, two se fields and a counted list;
            // any other type adds nothing here.
            if (picOrderCntType == 0) {
                // log2_max_pic_order_cnt_lsb_minus4
                reader.readUE()
            } else if (picOrderCntType == 1) {
                // delta_pic_order_always_zero_flag
                reader.readBit()
                // offset_for_non_ref_pic
                reader.readSE()
                // offset_for_top_to_bottom_field
                reader.readSE()
                // num_ref_frames_in_pic_order_cnt_cycle
                val numRefFrames = reader.readUE()
                // Exactly numRefFrames signed values are read, so a large decoded count consumes
                // that many fields.
                for (i in 0 until numRefFrames) {
                    // offset_for_ref_frame
                    reader.readSE()
                }
            }
            
            // max_num_ref_frames
            reader.readUE()
            // gaps_in_frame_num_value_allowed_flag
            reader.readBit()
            
            // pic_width_in_mbs_minus1
            val picWidthInMbsMinus1 = reader.readUE()
            // pic_height_in_map_units_minus1
            val picHeightInMapUnitsMinus1 = reader.readUE()
            // frame_mbs_only_flag
            val frameMbsOnlyFlag = reader.readBit()
            
            Log.d(TAG, "pic_width_in_mbs_minus1: $picWidthInMbsMinus1")
            Log.d(TAG, "pic_height_in_map_units_minus1: $picHeightInMapUnitsMinus1")
            Log.d(TAG, "frame_mbs_only_flag: $frameMbsOnlyFlag")
            
            // 如果不是帧编码，需要跳过 mb_adaptive_frame_field_flag
            if (frameMbsOnlyFlag == 0) {
                // The flag must be consumed even though it is only logged; otherwise the
                // direct_8x8 and cropping flags would be read from the wrong bit.
                val mbAdaptiveFrameFieldFlag = reader.readBit()
                Log.d(TAG, "mb_adaptive_frame_field_flag: $mbAdaptiveFrameFieldFlag")
            }
            
            // direct_8x8_inference_flag
            val direct8x8InferenceFlag = reader.readBit()
            Log.d(TAG, "direct_8x8_inference_flag: $direct8x8InferenceFlag")
            
            // frame_cropping_flag - 这是关键！
            val frameCroppingFlag = reader.readBit()
            Log.d(TAG, "frame_cropping_flag: $frameCroppingFlag")
            
            // These stay 0 when frame_cropping_flag is 0, so the result is then the uncropped
            // macroblock size.
            var cropLeft = 0
            var cropRight = 0
            var cropTop = 0
            var cropBottom = 0
            
            if (frameCroppingFlag == 1) {
                // frame_crop_left_offset
                cropLeft = reader.readUE()
                // frame_crop_right_offset
                cropRight = reader.readUE()
                // frame_crop_top_offset
                cropTop = reader.readUE()
                // frame_crop_bottom_offset
                cropBottom = reader.readUE()
                
                Log.d(TAG, "frame_crop: left=$cropLeft, right=$cropRight, top=$cropTop, bottom=$cropBottom")
            }
            
            // 计算实际分辨率
            // 基础分辨率 = (pic_width_in_mbs_minus1 + 1) * 16
            val baseWidth = (picWidthInMbsMinus1 + 1) * 16
            // Width in macroblocks, for example 119 gives 120 * 16 = 1920. For field coding, each
            // map unit is two macroblock rows, so a height value of 33 gives 34 * 2 * 16 = 1088,
            // the same as a frame-coded value of 67.
            val baseHeight = (picHeightInMapUnitsMinus1 + 1) * (if (frameMbsOnlyFlag == 1) 1 else 2) * 16
            
            // 应用裁剪
            // 对于4:2:0格式，X方向crop单位=2，Y方向crop单位=2*(2-frame_mbs_only_flag)
            val width = baseWidth - (cropLeft + cropRight) * 2
            // Vertical crop offsets count in units of 2 pixels for frame coding and 4 for field
            // coding. For example, 1088 - (0 + 4) * 2 =
            // 1080, and with no cropping the base size is returned unchanged.
            val height = baseHeight - (cropTop + cropBottom) * 2 * (2 - frameMbsOnlyFlag)
            
            // For a field-coded 1088 base with cropBottom 2, height is 1088 - 2 * 2 * 2 = 1080;
            // horizontal cropRight 4 on 1920 gives 1920 - 8 = 1912.
            Log.d(TAG, "Base resolution: ${baseWidth}x${baseHeight}")
            Log.d(TAG, "Cropped resolution: ${width}x${height}")
            
            // The crop fields hold the offsets as read from the stream, not pixel counts.
            return SPSInfo(
                width = width,
                height = height,
                profileIdc = profileIdc,
                levelIdc = levelIdc,
                constraintFlags = constraintFlags,
                cropLeft = cropLeft,
                cropRight = cropRight,
                cropTop = cropTop,
                cropBottom = cropBottom
            )
            
        } catch (e: Exception) {
            // Any exception is logged and mapped to the same fallback as short input, so the
            // caller gets no signal that parsing failed.
            Log.e(TAG, "Error parsing SPS", e)
            return getDefaultSPSInfo()
        }
    }
    
    /**
     * 获取默认SPS信息（解析失败时使用）
     */
    private fun getDefaultSPSInfo(): SPSInfo {
        // The fallback is 1920x1080 with no crop, so comparing it with a previous 1920x1080 SPS
        // reports no resolution change.
        return SPSInfo(1920, 1080, 66, 32, 0x80, 0, 0, 0, 0)
    }
    
}
