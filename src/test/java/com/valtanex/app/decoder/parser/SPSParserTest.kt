package com.valtanex.app.decoder.parser

import com.valtanex.app.decoder.H264Bits
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SPSParserTest {

    @Test
    fun baselineSpsGivesTheCroppedPortraitSize() {
        // 68 x 150 macroblocks = 1088x2400, cropped by 4 x 2 pixels on the right
        val info = SPSParser().parseSPS(H264Bits.baselineSps(68, 150, cropRight = 4, cropBottom = 0))

        assertEquals(1080, info.width)
        assertEquals(2400, info.height)
        assertFalse(info.isLandscape())
    }

    @Test
    fun interlacedSpsCropsItsHeightInUnitsOfFourLines() {
        // 120 x 34 map units of two fields = 1920x1088, cropped by 2 x 4 lines at the bottom
        val sps = H264Bits().u(8, 77).u(8, 0).u(8, 40)
            .ue(0).ue(0).ue(2).ue(1).u(1, 0)
            .ue(119).ue(33)
            .u(1, 0).u(1, 0)  // frame_mbs_only_flag, mb_adaptive_frame_field_flag
            .u(1, 1)
            .u(1, 1).ue(0).ue(0).ue(0).ue(2)
            .u(1, 0)
            .nal(0x67)

        val info = SPSParser().parseSPS(sps)

        assertEquals(1920, info.width)
        assertEquals(1080, info.height)
    }

    @Test
    fun highProfileSpsWithScalingListsSignedOffsetsAndEscapesGivesItsSize() {
        val bits = H264Bits().u(8, 100).u(8, 0).u(8, 42)
            .ue(0)            // seq_parameter_set_id
            .ue(1)            // chroma_format_idc 4:2:0
            .ue(0).ue(0)      // bit depths
            .u(1, 0)          // qpprime_y_zero_transform_bypass_flag
            .u(1, 1)          // seq_scaling_matrix_present_flag
        // list 0: 16 deltas; list 1: ends early when nextScale hits 0; lists 2-5 absent;
        // list 6: 64 deltas; list 7 absent
        bits.u(1, 1); repeat(16) { bits.se(if (it % 2 == 0) 1 else -1) }
        bits.u(1, 1).se(4).se(-12)
        repeat(4) { bits.u(1, 0) }
        bits.u(1, 1); repeat(64) { bits.se(if (it % 2 == 0) 2 else -1) }
        bits.u(1, 0)
        bits.ue(4)            // log2_max_frame_num_minus4
            .ue(1)            // pic_order_cnt_type 1
            .u(1, 0)          // delta_pic_order_always_zero_flag
            .se(-(1 shl 23))  // offset_for_non_ref_pic: a long run of zero bits
            .se(5)            // offset_for_top_to_bottom_field
            .ue(2).se(-1).se(3)
            .ue(3)            // max_num_ref_frames
            .u(1, 0)          // gaps_in_frame_num_value_allowed_flag
            .ue(80).ue(45)    // 81 x 46 macroblocks = 1296x736
            .u(1, 1).u(1, 1)
            .u(1, 1).ue(0).ue(8).ue(0).ue(8)
            .u(1, 0)
        val sps = bits.nal(0x67)
        assertTrue("the SPS carries an emulation prevention byte",
            (2 until sps.size).any { sps[it - 2].toInt() == 0 && sps[it - 1].toInt() == 0 && sps[it].toInt() == 3 })

        val info = SPSParser().parseSPS(sps)

        assertEquals(100, info.profileIdc)
        assertEquals(1280, info.width)
        assertEquals(720, info.height)
    }
}
