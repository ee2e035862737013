package com.valtanex.app.decoder

/** Writes H.264 syntax bit by bit (u(n), ue(v), se(v)) and closes it as a NAL unit with emulation prevention. */
class H264Bits {
    private val bits = ArrayList<Int>()

    fun u(n: Int, value: Int) = apply { for (i in n - 1 downTo 0) bits.add((value shr i) and 1) }

    fun ue(value: Int) = apply {
        val codeNum = value + 1
        val length = 32 - Integer.numberOfLeadingZeros(codeNum)
        u(length - 1, 0)
        u(length, codeNum)
    }

    fun se(value: Int) = ue(if (value > 0) 2 * value - 1 else -2 * value)

    /** The NAL unit without start code: header byte, then the RBSP with 00 00 03 escapes. */
    fun nal(header: Int): ByteArray {
        u(1, 1)
        while (bits.size % 8 != 0) bits.add(0)
        val out = mutableListOf(header.toByte())
        var zeros = 0
        for (i in bits.indices step 8) {
            val byte = (0 until 8).fold(0) { acc, j -> (acc shl 1) or bits[i + j] }
            if (zeros >= 2 && byte <= 3) {
                out.add(3)
                zeros = 0
            }
            out.add(byte.toByte())
            zeros = if (byte == 0) zeros + 1 else 0
        }
        return out.toByteArray()
    }

    companion object {
        /** A Baseline SPS (header 0x67) of the given macroblock size and right/bottom crop (in 2-pixel units). */
        fun baselineSps(widthMbs: Int, heightMbs: Int, cropRight: Int, cropBottom: Int): ByteArray =
            H264Bits().u(8, 66).u(8, 0xC0).u(8, 31)
                .ue(0)                // seq_parameter_set_id
                .ue(0)                // log2_max_frame_num_minus4
                .ue(2)                // pic_order_cnt_type
                .ue(1)                // max_num_ref_frames
                .u(1, 0)              // gaps_in_frame_num_value_allowed_flag
                .ue(widthMbs - 1).ue(heightMbs - 1)
                .u(1, 1)              // frame_mbs_only_flag
                .u(1, 1)              // direct_8x8_inference_flag
                .u(1, 1).ue(0).ue(cropRight).ue(0).ue(cropBottom)
                .u(1, 0)              // vui_parameters_present_flag
                .nal(0x67)
    }
}
