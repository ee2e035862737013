/*
 * Wires the stream classes together the way the streaming screen does, but without the screen.
 * H264Decoder runs on a bare Surface, WebSocketManager connects to device 1001's node, and
 * TouchEventHandler sits on a laid-out SurfaceView. setUp resets StandIn, registers the recording
 * VideoCodec and signs in. Each test then connects and checks what reaches the decoder or what the
 * node records, polling with eventually because the socket delivers on other threads.
 */
package com.valtanex.app.stream

import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.os.Looper
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceView
import com.valtanex.app.decoder.H264Decoder
import com.valtanex.app.manager.TouchEventHandler
import com.valtanex.app.manager.TrafficStatsManager
import com.valtanex.app.network.WebSocketManager
import com.valtanex.app.stream.StreamScreen.Companion.node
import com.valtanex.app.stream.StreamScreen.Companion.standIn
import com.valtanex.app.testing.AppFlow
import com.valtanex.app.testing.StandIn
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec

/** The stream's own classes against the stand-in's node, as the streaming screen joins them. */
@RunWith(RobolectricTestRunner::class)
class StreamCoreTest {
    /**
     * Created in setUp after the reset, since its init registers Robolectric's video decoder;
     * tearDown clears that registration.
     */
    private lateinit var codec: StreamScreen.VideoCodec
    private val ws = WebSocketManager()
    /**
     * A Surface over an offscreen SurfaceTexture, since no window exists to supply one; released
     * in tearDown.
     */
    private val surface = Surface(SurfaceTexture(false))
    private val mainLooper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun setUp() {
        StandIn.reset()
        codec = StreamScreen.VideoCodec()
        AppFlow.signIn()
    }

    @After
    fun tearDown() {
        ws.disconnect()
        surface.release()
        ShadowMediaCodec.clearCodecs()
    }

    /** Connects the stream of device 1001 on the address the home screen builds, off the main thread. */
    private fun connect(onSize: (Int, Int) -> Unit = { _, _ -> }) {
        // Device 1001 comes from the signed-in user's list, so streamUrl builds its address from
        // that device's own fields.
        val device = StreamScreen.devices().first { it.phone_id == 1001 }
        val decoder = H264Decoder(surface, onResolutionChanged = onSize)
        assertTrue(decoder.start())
        val connected = CountDownLatch(1)
        // The callback reports success as a boolean and only true releases the latch, so a failed
        // connection shows up as the 5 s timeout.
        ws.connectWithFullUrl(StreamScreen.streamUrl(device), decoder, null, CoroutineScope(Dispatchers.Default)) {
            if (it) connected.countDown()
        }
        assertTrue("connected", connected.await(5, SECONDS))
    }

    /**
     * Laid out at 720x1280 so touch coordinates are scaled from that size to the picture size the
     * test sets.
     */
    private fun handler() = TouchEventHandler(SurfaceView(StreamScreen.app).apply { layout(0, 0, 720, 1280) }, ws, inputEnabled = true, onUserActivity = {})

    /**
     * Polls real time every 20 ms for up to 5 s, because the socket's messages arrive off the main
     * looper and idling the looper would not wait for them.
     */
    private fun eventually(condition: () -> Boolean) {
        val deadline = System.nanoTime() + 5_000_000_000L
        while (!condition()) {
            check(System.nanoTime() < deadline) { "not reached within 5 s" }
            Thread.sleep(20)
        }
    }

    @Test
    fun streamIsSplitItsSpsGivesThePictureSizeAndTheCodecIsConfiguredAndFed() {
        val size = CompletableFuture<Pair<Int, Int>>()
        connect { w, h -> size.complete(w to h) }

        // The reported 360x640 comes from the stream's SPS. Once at least two units have been fed,
        // the codec's configured format must carry the same size.
        assertEquals(360 to 640, size.get(5, SECONDS))
        eventually { codec.fed.get() >= 2 }
        assertEquals(360, codec.format!!.getInteger(MediaFormat.KEY_WIDTH))
        assertEquals(640, codec.format!!.getInteger(MediaFormat.KEY_HEIGHT))
    }

    @Test
    fun touchAndKeyMessagesAreAppliedByTheDevice() {
        connect()
        val handler = handler()
        handler.updateH264Resolution(360, 640)

        // 200,600 on a 720x1280 view is 100,300 on the 360x640 picture
        handler.handleTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200f, 600f, 0))
        eventually { node()["touch"].toString() == "[100,300,0]" }
        handler.handleTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 200f, 600f, 0))
        handler.sendKeyEvent(4)
        eventually { node()["key"].toString() == "[4,0]" }
        mainLooper.idleFor(Duration.ofMillis(100)) // the key's UP follows on the main looper
        eventually { node()["key"].toString() == "[4,1]" }
        // The UP touch, sent before the key, must have reached the node with action 1.
        assertEquals("[100,300,1]", node()["touch"].toString())
    }

    @Test
    fun latencyIsTheTimeTheEchoOfTheRequestTook() {
        connect()
        val handler = handler()
        val latency = CompletableFuture<Int>()
        ws.setLatencyResponseCallback { handler.handleLatencyResponse(it) }
        handler.setLatencyUpdateCallback { latency.complete(it) }
        // With hold=true the node holds back the echo until it is released below, so the measured
        // latency covers at least the 150 ms sleep.
        standIn("node/SI1001/echo?hold=true", "POST")

        handler.startLatencyMeasurement()
        mainLooper.idle() // the first request goes out
        // Waits until the node has received a message whose msg_type is 1001 before the timed hold
        // begins.
        eventually { StreamScreen.received().any { it["msg_type"].asInt == 1001 } }
        Thread.sleep(150) // the echo is at least 150 ms on its way
        standIn("node/SI1001/echo?hold=false", "POST")

        assertTrue(latency.get(5, SECONDS) in 150..5000)
        handler.release()
    }

    @Test
    fun clipboardSetOnTheDeviceIsAckedAndReadBack() {
        connect()
        val handler = handler()
        val acked = CountDownLatch(1)
        val read = CompletableFuture<String>()
        ws.setRemoteClipboardUpdatedCallback { acked.countDown() }
        ws.setRemoteClipboardCallback { read.complete(it) }

        // The set must be acknowledged before the read, so the read returns the new text; the
        // node's stored clipboard must match as well.
        handler.setRemoteClipboardContent("文本")
        assertTrue("set acknowledged", acked.await(5, SECONDS))
        handler.getRemoteClipboardContent()

        assertEquals("文本", read.get(5, SECONDS))
        assertEquals("文本", node()["clipboard"].asString)
    }

    @Test
    fun trafficStatsAreSavedAtTheServerSetting() {
        // With a total of 3000 over 60, the saved average is 3000 / 60 = 50.0; the third argument
        // is not among the saved fields checked below.
        TrafficStatsManager(AppFlow.USER_ID, 1001, "SI1001") {}.saveTrafficStats(60, 3000, 123456)

        eventually { standIn("traffic").asJsonArray.size() == 1 }
        val saved = standIn("traffic").asJsonArray[0].asJsonObject
        assertEquals(AppFlow.USER_ID, saved["user_id"].asInt)
        assertEquals(1001, saved["device_id"].asInt)
        assertEquals("SI1001", saved["device_only_code"].asString)
        assertEquals(3000, saved["total_traffic"].asInt)
        assertEquals(50.0, saved["average_traffic"].asDouble, 0.0)
        assertEquals(60, saved["total_time"].asInt)
    }
}
