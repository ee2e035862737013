/*
 * Feeds an Annex B H.264 stream to H264Decoder in uneven chunks and checks what reaches
 * Robolectric's shadow AVC decoder. The codec registered in init records the format given to
 * configure and every input buffer queued. The test then compares these with the SPS and PPS
 * parameter sets, the reported size and the slices. Chunk cuts fall inside start codes and inside
 * NAL units, so the decoder has to reassemble NALs across chunks before queuing them.
 */
package com.valtanex.app.decoder

import android.graphics.SurfaceTexture
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class H264DecoderTest {

    /**
     * This is a synchronized list because the codec's process callback and the test's final read
     * may run on different threads.
     */
    private val fed = Collections.synchronizedList(mutableListOf<ByteArray>())
    /**
     * Holds the last format passed to configure, or null if configure was never called.
     */
    private var configured: MediaFormat? = null

    init {
        // Robolectric's "video/avc" decoder: records what MediaCodecManager configures and queues
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16,
            object : ShadowMediaCodec.CodecConfig.Codec {
                override fun process(input: ByteBuffer, output: ByteBuffer) {
                    fed.add(ByteArray(input.remaining()).also { input.get(it) })
                }

                override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                    configured = format
                }
            }))
    }

    /**
     * Removes the registered decoder after each test, so that every instance's init registers its
     * own.
     */
    @After
    fun clearCodecs() = ShadowMediaCodec.clearCodecs()

    @Test
    fun streamSplitAcrossChunksAndStartCodesReachesTheCodecNalByNal() {
        // 45 × 16 = 720 and 80 × 16 = 1280, with no crop.
        val sps = H264Bits.baselineSps(45, 80, cropRight = 0, cropBottom = 0) // 720x1280
        val pps = byteArrayOf(0x68, 0xCE.toByte(), 0x38, 0x80.toByte())
        // Header 0x65 is an IDR slice and 0x41 a non-IDR slice.
        val idr = slice(0x65, 5000)
        val p1 = slice(0x41, 300)
        val p2 = slice(0x41, 200)
        // The stream mixes 3-byte and 4-byte start codes. The final 10-byte slice has no start
        // code after it.
        val stream = SC4 + sps + SC4 + pps + SC3 + idr + SC4 + p1 + SC3 + p2 + SC4 + slice(0x41, 10)
        // These are byte offsets where each NAL begins, after its start code. For example, the PPS
        // begins after the first 4-byte code, the SPS and the second 4-byte code.
        val ppsAt = 4 + sps.size + 4
        val idrAt = ppsAt + pps.size + 3
        val p1At = idrAt + idr.size + 4
        val cuts = listOf(
            ppsAt - 2,        // inside the 4-byte start code before the PPS
            idrAt - 2,        // inside the 3-byte start code before the IDR
            idrAt + 2500,     // inside the IDR
            p1At - 1,         // after three bytes of the 4-byte start code before P1
            p1At + 150,       // inside P1
        )

        val size = IntArray(2)
        // Three frames are expected, for the IDR, P1 and P2. The trailing slice is never
        // completed.
        val frames = CountDownLatch(3)
        val decoder = H264Decoder(
            Surface(SurfaceTexture(false)),
            onResolutionChanged = { w, h -> size[0] = w; size[1] = h },
            onNewFrame = { frames.countDown() },
        )
        // start must succeed before any chunk is fed.
        assertTrue(decoder.start())
        (listOf(0) + cuts + stream.size).zipWithNext { from, to -> decoder.onFrame(stream.copyOfRange(from, to)) }

        // Waits at most five seconds for the three frames.
        assertTrue("three frames rendered", frames.await(5, TimeUnit.SECONDS))
        decoder.release()
        // The resolution callback reports the SPS size.
        assertEquals(listOf(720, 1280), size.toList())
        assertEquals(720, configured!!.getInteger(MediaFormat.KEY_WIDTH))
        assertEquals(1280, configured!!.getInteger(MediaFormat.KEY_HEIGHT))
        // The parameter sets reach the codec only as csd-0 and csd-1, each behind a 4-byte start
        // code, and never as input buffers.
        assertArrayEquals(SC4 + sps, bytes(configured!!.getByteBuffer("csd-0")!!))
        // The IDR arrived behind a 3-byte start code but is queued behind a 4-byte one, so each
        // queued slice is normalized to SC4.
        assertArrayEquals(SC4 + pps, bytes(configured!!.getByteBuffer("csd-1")!!))
        // the last slice waits for the next start code
        assertEquals(listOf(SC4 + idr, SC4 + p1, SC4 + p2).map { it.toList() }, fed.map { it.toList() })
    }

    /**
     * After the header, every byte is (i % 251) + 1, which lies in 1..251 and is never zero. No
     * start code or escape can therefore appear inside a slice.
     */
    private fun slice(header: Int, size: Int) = ByteArray(size) { if (it == 0) header.toByte() else (it % 251 + 1).toByte() }

    /**
     * Copies through a duplicate so that the buffer's own position is left unchanged.
     */
    private fun bytes(buffer: ByteBuffer) = ByteArray(buffer.remaining()).also { buffer.duplicate().get(it) }

    private companion object {
        /**
         * A 3-byte Annex B start code.
         */
        val SC3 = byteArrayOf(0, 0, 1)
        /**
         * A 4-byte Annex B start code.
         */
        val SC4 = byteArrayOf(0, 0, 0, 1)
    }
}
