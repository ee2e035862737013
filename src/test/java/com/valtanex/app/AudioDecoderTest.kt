/*
 * Checks under Robolectric that both audio decoders configure an AAC codec with the config packet
 * and send only later frames to the audio track. Each test's fake AAC codec, registered through
 * ShadowMediaCodec, records the csd-0 buffer it is configured with into csd. An AudioTrack
 * listener copies each written buffer into played and releases firstWrite on the first write.
 * Tests wait on that latch before asserting. tearDown removes the listener and the codecs, so the
 * next test starts with neither.
 */
package com.valtanex.app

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
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class AudioDecoderTest {

    /**
     * Codec and track callbacks fill these lists, and the test thread reads them, so the lists are
     * synchronized wrappers.
     */
    private val csd = Collections.synchronizedList(mutableListOf<ByteArray>())
    private val played = Collections.synchronizedList(mutableListOf<ByteArray>())
    /**
     * Counts down once. Later writes still land in played but no longer affect the wait.
     */
    private val firstWrite = CountDownLatch(1)
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, bytes, _ ->
        played.add(bytes.copyOf())
        firstWrite.countDown()
    }

    init {
        // Robolectric's AAC decoder passes each input through as output, so what is played is what was fed
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(4096, 4096,
            object : ShadowMediaCodec.CodecConfig.Codec {
                override fun process(input: ByteBuffer, output: ByteBuffer) {
                    output.put(input)
                }

                override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                    // The double bang throws if the decoder configures the codec without csd-0.
                    // The second test's codec tolerates that case instead.
                    val buffer = format.getByteBuffer("csd-0")!!
                    // duplicate() reads the bytes through its own position, so the format's buffer
                    // keeps its position and remaining count.
                    csd.add(ByteArray(buffer.remaining()).also { buffer.duplicate().get(it) })
                }
            }))
        ShadowAudioTrack.addAudioDataListener(listener)
    }

    @After
    fun tearDown() {
        ShadowAudioTrack.removeAudioDataListener(listener)
        ShadowMediaCodec.clearCodecs()
    }

    @Test
    fun configPacketConfiguresTheCodecAndOnlyLaterDataIsPlayed() {
        val decoder = AudioDecoder(RuntimeEnvironment.getApplication())
        decoder.initialize()
        val config = byteArrayOf(0x11, 0x90.toByte())
        val early = byteArrayOf(0x21, 0x10, 0x05)
        val frame = byteArrayOf(0x21, 0x1A, 0x44, 0x7F)

        // as WebSocketManager hands over "AUDI" payloads: the header's config flag says which is which
        decoder.processAudioPacket(early, false)
        decoder.processAudioPacket(config, true)
        decoder.processAudioPacket(frame, false)

        // Waits at most 5 seconds. If no buffer is written in time, the assertion fails instead of
        // hanging.
        assertTrue(firstWrite.await(5, TimeUnit.SECONDS))
        decoder.dispose()
        // The packet fed before the config is dropped. csd holds only the config bytes, and
        // exactly one buffer was played: with the passthrough codec, that buffer is the frame's
        // bytes unchanged.
        assertEquals(listOf(config.toList()), csd.map { it.toList() })
        assertEquals(1, played.size)
        assertArrayEquals(frame, played[0])
    }

    @Test
    fun theNoAdbDecoderPlaysWhatTheCodecDecodesWithTheConfigFrame() {
        // Drops the codec registered in init, so only the codec added next serves AAC for this
        // decoder.
        ShadowMediaCodec.clearCodecs()
        // This codec's PCM is each input byte inverted, so AAC bytes written to the track as they came would show
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(4096, 4096,
            object : ShadowMediaCodec.CodecConfig.Codec {
                override fun process(input: ByteBuffer, output: ByteBuffer) {
                    while (input.hasRemaining()) output.put(input.get().toInt().inv().toByte())
                }

                override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                    // A format without csd-0 is accepted here and records nothing.
                    format.getByteBuffer("csd-0")?.let { buffer -> csd.add(ByteArray(buffer.remaining()).also { buffer.duplicate().get(it) }) }
                }
            }))
        val decoder = noAdbAudioDecoder(RuntimeEnvironment.getApplication())
        decoder.initialize()
        val config = byteArrayOf(0x11, 0x90.toByte())
        val frame = byteArrayOf(0x21, 0x1A, 0x44, 0x7F)
        // This decoder takes raw data with no config flag. The first packet still ends up as
        // csd-0, as the csd assertion below checks.
        decoder.processAudioData(config)
        decoder.processAudioData(frame)

        assertTrue(firstWrite.await(5, TimeUnit.SECONDS))
        decoder.dispose()
        assertEquals(listOf(config.toList()), csd.map { it.toList() })
        // Worked example: the frame's first byte 0x21 is inverted to 0xDE. Matching the inverted
        // frame shows the track got the codec's output and not the raw input.
        assertArrayEquals(frame.map { it.toInt().inv().toByte() }.toByteArray(), played[0])
    }
}
