// Stand-in for the app's servers, for running and testing the app where the real servers can't be
// had. This file: the cloud phones' node (port 18081). Each phone's "screen" is a picture drawn
// here (its name, a clock, the last touch and key); the stream websocket sends it as a real H.264
// Annex-B stream (SPS and PPS first) encoded by JCodec, and getFrame sends it as a JPEG. A stream
// that asks for audio, of an Android 12+ phone, also gets the phone's sound: AAC, silent.
package standin

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.jcodec.codecs.h264.H264Encoder
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.concurrent.thread

/** What the user did to a phone's screen, drawn on its picture. */
class Screen {
    @Volatile var touch: Triple<Int, Int, Int>? = null // x, y, action
    @Volatile var key: Pair<Int, Int>? = null // keycode, action
    @Volatile var clipboard = ""
    @Volatile var typed = ""
    /** What the node got, for tests to read: the streams opened (host and config) and each text message. */
    val opened: MutableList<J> = java.util.Collections.synchronizedList(ArrayList())
    val received: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
    /** The audio packets sent: configs (AudioSpecificConfig) and AAC frames. */
    val audioConfigs = java.util.concurrent.atomic.AtomicInteger()
    val audioFrames = java.util.concurrent.atomic.AtomicInteger()
    /** While set, latency echoes wait in [heldEchoes] until released (a slow network, in the test's time). */
    @Volatile var holdEchoes = false
    val heldEchoes: MutableList<Pair<WebSocket, String>> = java.util.Collections.synchronizedList(ArrayList())

    fun record() = obj(
        "touch" to touch?.toList(), "key" to key?.toList(), "clipboard" to clipboard, "typed" to typed,
        "opened" to synchronized(opened) { opened.toList() }, "received" to synchronized(received) { received.toList() },
        "audio_configs" to audioConfigs.get(), "audio_frames" to audioFrames.get()
    )

    fun releaseEchoes() = synchronized(heldEchoes) { heldEchoes.forEach { (ws, text) -> ws.send(text) }; heldEchoes.clear() }
}

object Node : Dispatcher() {
    const val WIDTH = 360
    const val HEIGHT = 640
    const val AUDIO_RATE = 48000
    val screens = ConcurrentHashMap<String, Screen>()
    lateinit var server: MockWebServer

    override fun dispatch(request: RecordedRequest): MockResponse {
        while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit // keep no history
        val url = request.requestUrl!!
        val path = url.encodedPath
        if (path == "/api/adb/getFrame") return frame(url.queryParameter("device").orEmpty())
        if (path.startsWith("/ws/")) {
            val identify = path.removePrefix("/ws/")
            if (synchronized(Store) { Store.deviceByIdentify(identify) } == null) return MockResponse().setResponseCode(404)
            log("stream opened: $identify")
            val config = parseObj(url.queryParameter("config").orEmpty())
            screens.getOrPut(identify) { Screen() }.opened.add(obj("host" to request.getHeader("Host"), "config" to config))
            return MockResponse().withWebSocketUpgrade(Stream(identify, config))
        }
        return MockResponse().setResponseCode(404)
    }

    private fun frame(identify: String): MockResponse {
        val reply = synchronized(Store) {
            val device = Store.deviceByIdentify(identify)
            when {
                device == null -> Reply(404, "设备不存在")
                Store.busy(device) || device.i("status") != 1 -> Reply(1, "设备离线")
                else -> null
            }
        } ?: run {
            val out = ByteArrayOutputStream()
            ImageIO.write(draw(identify, "snapshot"), "jpg", out)
            Reply(0, "获取成功", obj("image" to Base64.getEncoder().encodeToString(out.toByteArray())))
        }
        return Api.json(200, reply)
    }

    /** The phone's picture: its designation and name, a clock, the last key, touch and clipboard. */
    fun draw(identify: String, label: String): BufferedImage {
        val (designation, name, app) = synchronized(Store) {
            val d = Store.deviceByIdentify(identify)
            Triple(d?.s("device_designation").orEmpty(), d?.s("nick_name").orEmpty(), d?.items("_running")?.lastOrNull()?.toString().orEmpty())
        }
        val screen = screens.getOrPut(identify) { Screen() }
        val image = BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.color = Color(24, 48, 96); g.fillRect(0, 0, WIDTH, HEIGHT)
        g.color = Color.WHITE
        g.font = Font(Font.SANS_SERIF, Font.BOLD, 30); g.drawString(designation, 24, 80)
        g.font = Font(Font.SANS_SERIF, Font.PLAIN, 20); g.drawString(name, 24, 115)
        g.font = Font(Font.MONOSPACED, Font.BOLD, 44); g.drawString(fmt(now()).substring(11), 70, 300)
        g.font = Font(Font.SANS_SERIF, Font.PLAIN, 18)
        g.drawString(label, 24, 340)
        if (app.isNotEmpty()) g.drawString("app: $app", 24, 520)
        screen.key?.let { g.drawString("key ${it.first} ${if (it.second == 0) "down" else "up"}", 24, 550) }
        if (screen.clipboard.isNotEmpty()) g.drawString("clip: ${screen.clipboard.take(28)}", 24, 580)
        if (screen.typed.isNotEmpty()) g.drawString("text: ${screen.typed.takeLast(28)}", 24, 610)
        screen.touch?.let { (x, y, action) ->
            g.color = if (action == 1) Color.LIGHT_GRAY else Color.YELLOW
            g.stroke = BasicStroke(3f)
            g.drawOval(x - 18, y - 18, 36, 36); g.drawLine(x - 26, y, x + 26, y); g.drawLine(x, y - 26, x, y + 26)
        }
        g.dispose()
        return image
    }

    /** The picture as JCodec's full-range YUV 4:2:0 (samples stored minus 128). */
    fun toYuv(image: BufferedImage, picture: Picture) {
        val (y, u, v) = Triple(picture.getPlaneData(0), picture.getPlaneData(1), picture.getPlaneData(2))
        val pixels = image.getRGB(0, 0, WIDTH, HEIGHT, null, 0, WIDTH)
        for (row in 0 until HEIGHT) for (col in 0 until WIDTH) {
            val rgb = pixels[row * WIDTH + col]
            val r = rgb shr 16 and 255; val gr = rgb shr 8 and 255; val b = rgb and 255
            y[row * WIDTH + col] = ((0.299 * r + 0.587 * gr + 0.114 * b).toInt() - 128).toByte()
            if (row % 2 == 0 && col % 2 == 0) {
                val c = (row / 2) * (WIDTH / 2) + col / 2
                u[c] = (-0.169 * r - 0.331 * gr + 0.5 * b).toInt().coerceIn(-128, 127).toByte()
                v[c] = (0.5 * r - 0.419 * gr - 0.081 * b).toInt().coerceIn(-128, 127).toByte()
            }
        }
    }

    /** Bits written most significant first, as AAC's syntax is read ([value, width] pairs); the last byte padded with 0. */
    fun bits(vararg fields: Pair<Int, Int>): ByteArray {
        val out = ByteArray((fields.sumOf { it.second } + 7) / 8)
        var at = 0
        for ((value, width) in fields) for (bit in width - 1 downTo 0) {
            if (value shr bit and 1 == 1) out[at / 8] = (out[at / 8].toInt() or (0x80 shr at % 8)).toByte()
            at++
        }
        return out
    }

    /**
     * An audio packet as the app's WebSocketManager reads it: "AUDI", the codec at byte 5 (2, AAC),
     * the config flag at bit 0 of byte 6, the payload's size at 16..19 (big-endian), then the
     * payload. The header's other bytes are not read; they are 0.
     */
    fun audioPacket(payload: ByteArray, config: Boolean): ByteString =
        (ByteArray(20).also {
            "AUDI".toByteArray().copyInto(it); it[5] = 2; it[6] = if (config) 1 else 0
            ByteBuffer.wrap(it).putInt(16, payload.size)
        } + payload).toByteString()

    /** Splits an Annex-B buffer into NAL units, each with its 00 00 00 01 start code. */
    fun nalUnits(data: ByteArray): List<ByteArray> {
        val starts = (0..data.size - 4).filter { data[it] == 0.toByte() && data[it + 1] == 0.toByte() && data[it + 2] == 0.toByte() && data[it + 3] == 1.toByte() }
        return starts.mapIndexed { i, start -> data.copyOfRange(start, starts.getOrElse(i + 1) { data.size }) }
    }
}

/** One stream: frames at the asked rate, input applied to the picture, pushes when the phone goes. */
class Stream(private val identify: String, config: J) : WebSocketListener() {
    @Volatile private var open = true
    @Volatile private var fps = config.i("max_fps").takeIf { it > 0 }?.coerceAtMost(10) ?: 5
    @Volatile private var keyFrame = false
    private val audio = config.b("audio") && synchronized(Store) { Store.deviceByIdentify(identify)?.i("android_version") ?: 0 } >= 12
    private val screen get() = Node.screens.getOrPut(identify) { Screen() }
    private var owner = 0
    private var epoch = 0

    override fun onOpen(webSocket: WebSocket, response: Response) {
        synchronized(Store) {
            owner = Store.deviceByIdentify(identify)?.i("user_id") ?: 0
            epoch = Store.user(owner)?.i("_epoch") ?: 0
        }
        webSocket.send(gson.toJson(obj("msg_type" to 200, "encoder" to "JCodec H.264 (stand-in)")))
        thread(isDaemon = true, name = "stream-$identify") { run(webSocket) }
        if (audio) thread(isDaemon = true, name = "audio-$identify") { sound(webSocket) }
    }

    /**
     * The phone's sound while the stream is open: its AudioSpecificConfig, then silent AAC-LC frames
     * of 1024 samples each, at 48000 Hz stereo (what the app's AudioDecoder plays) in real time.
     */
    private fun sound(ws: WebSocket) {
        val rates = listOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)
        // AudioSpecificConfig: object type 2 (AAC LC), sampling frequency index, channel configuration,
        // then GASpecificConfig: 1024-sample frames (0), no core coder (0), no extension (0).
        val config = Node.bits(2 to 5, rates.indexOf(Node.AUDIO_RATE) to 4, 2 to 4, 0 to 1, 0 to 1, 0 to 1)
        // raw_data_block, silent: one channel pair element (ID_CPE 1, tag 0) whose two channels share
        // (common_window 1) one ics_info: reserved 0, ONLY_LONG_SEQUENCE 0, sine window 0, max_sfb 0,
        // no predictor; ms_mask_present 0. Each channel: global_gain (0: no band uses it), then no
        // section, scale factor or spectral data (max_sfb 0 leaves no band to code), no pulse, TNS or
        // gain control data. Then ID_END (7), padded to a byte.
        val channel = arrayOf(0 to 8, 0 to 1, 0 to 1, 0 to 1)
        val frame = Node.bits(1 to 3, 0 to 4, 1 to 1, 0 to 1, 0 to 2, 0 to 1, 0 to 6, 0 to 1, 0 to 2, *channel, *channel, 7 to 3)
        log("stream $identify audio: AAC LC ${Node.AUDIO_RATE} Hz stereo")
        if (!ws.send(Node.audioPacket(config, true))) return
        screen.audioConfigs.incrementAndGet()
        val started = System.nanoTime()
        var sent = 0L
        while (open) {
            if (!ws.send(Node.audioPacket(frame, false))) return
            screen.audioFrames.incrementAndGet()
            val due = started + ++sent * 1024 * 1_000_000_000L / Node.AUDIO_RATE
            Thread.sleep(maxOf(0L, (due - System.nanoTime()) / 1_000_000))
        }
    }

    /** The push that ends the stream, if the phone expired, was taken back, or its owner signed in elsewhere. */
    private fun ending(): Pair<Int, String>? = synchronized(Store) {
        val device = Store.deviceByIdentify(identify)
        when {
            device == null || device.i("user_id") != owner || Store.user(owner) == null -> 403 to "设备已被后台回收"
            Store.expired(device) -> 401 to "设备已过期，请续费后继续使用"
            Store.user(owner)!!.i("_epoch") != epoch -> 402 to "账号已在其他设备登录"
            Store.busy(device) -> 0 to device.s("_hint")
            else -> null
        }
    }

    private fun run(ws: WebSocket) {
        val encoder = H264Encoder.createH264Encoder()
        val picture = Picture.create(Node.WIDTH, Node.HEIGHT, ColorSpace.YUV420J)
        val buffer = ByteBuffer.allocate(Node.WIDTH * Node.HEIGHT * 3)
        var count = 0
        var stallTold = false
        try {
            while (open) {
                val started = now()
                ending()?.let { (code, message) ->
                    if (code == 0) ws.close(1001, "device offline") else {
                        ws.send(gson.toJson(obj("msg_type" to code, "message" to message)))
                        ws.close(1000, message)
                    }
                    log("stream $identify ended: $code $message")
                    return
                }
                // A stalled encoder sends nothing; one that had been sending tells the client once (1003).
                if (synchronized(Store) { Store.deviceByIdentify(identify)?.b("_stalled") } == true) {
                    if (count > 0 && !stallTold) { stallTold = true; ws.send(gson.toJson(obj("msg_type" to 1003, "reason" to "encoder_stalled"))) }
                    Thread.sleep(1000L / fps)
                    continue
                }
                stallTold = false
                Node.toYuv(Node.draw(identify, "frame ${++count}"), picture)
                buffer.clear()
                val data = if (keyFrame) { keyFrame = false; encoder.encodeIDRFrame(picture, buffer) } else encoder.encodeFrame(picture, buffer).data
                val bytes = ByteArray(data.remaining()).also { data.get(it) }
                for (nal in Node.nalUnits(bytes)) if (!ws.send(nal.toByteString())) return
                Thread.sleep(maxOf(10L, 1000L / fps - (now() - started)))
            }
        } catch (e: Exception) {
            log("stream $identify failed: $e")
            ws.cancel()
        }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        val m = parseObj(text)
        screen.received.apply { add(text); if (size > 500) removeAt(0) }
        when (m.i("msg_type")) {
            0 -> screen.key = m.i("keycode") to m.i("action")
            2 -> {
                val res = (m["resolution"] as? List<*>)?.map { it.asInt() }?.takeIf { it.size == 2 && it[0] > 0 && it[1] > 0 } ?: listOf(Node.WIDTH, Node.HEIGHT)
                screen.touch = Triple(m.i("x") * Node.WIDTH / res[0], m.i("y") * Node.HEIGHT / res[1], m.i("action"))
            }
            8 -> webSocket.send(clipboardReply(0, screen.clipboard))
            9 -> {
                screen.clipboard = m.s("text")
                if (m.b("paste")) screen.typed += m.s("text")
                webSocket.send(clipboardReply(1, ""))
            }
            999 -> { fps = m.i("fps").coerceIn(1, 10); keyFrame = true }
            // A restart or recovery request restarts a stalled encoder, from a key frame.
            1000, 1002, 1005 -> {
                synchronized(Store) { Store.deviceByIdentify(identify)?.remove("_stalled") }
                keyFrame = true
            }
            1001 -> {
                val echo = gson.toJson(obj("now" to now(), "timestamp" to m["timestamp"]))
                if (screen.holdEchoes) screen.heldEchoes.add(webSocket to echo) else webSocket.send(echo)
            }
        }
    }

    private fun clipboardReply(subtype: Int, text: String): ByteString =
        (byteArrayOf(0, 0, 0, 2, subtype.toByte()) + text.toByteArray(Charsets.UTF_8)).toByteString()

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { open = false; webSocket.close(1000, null) }
    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { open = false }
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { open = false }
}
