package com.valtanex.app.stream

import android.app.Activity
import android.graphics.SurfaceTexture
import android.media.MediaCrypto
import android.media.MediaFormat
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.valtanex.app.R
import com.valtanex.app.ScrcpyActivityRefactored
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.BitrateConfig
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.testing.AppFlow
import com.valtanex.app.testing.StandIn
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.ContinuationInterceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

/**
 * The streaming screen as the home screen opens it: a signed-in user's device from the stand-in,
 * the stream address built the way DeviceListActivity builds it, the Intent that
 * ScrcpyActivityRefactored.startActivity makes, and the surface Robolectric never creates itself.
 */
class StreamScreen private constructor(val controller: ActivityController<ScrcpyActivityRefactored>) {
    val activity: ScrcpyActivityRefactored get() = controller.get()
    val surfaceView: SurfaceView get() = views(activity.window.decorView).filterIsInstance<SurfaceView>().single()

    /**
     * Runs the main looper for a few frames, so that Compose recomposes and runs effects, and lays
     * the windows out (Compose does that when drawing, and Robolectric's windows never draw).
     */
    fun settle(frames: Int = 5) = repeat(frames) {
        advance(16)
        composeRoots().forEach { it.measureAndLayoutForTest() }
    }

    /** Settles until [condition] holds; the stream's callbacks arrive from other threads meanwhile. */
    fun await(timeoutMs: Long = 8_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            settle(1)
            if (condition()) return
            if (System.currentTimeMillis() > deadline) throw AssertionError("condition not met within $timeoutMs ms; screen shows ${texts()}")
            Thread.sleep(20)
        }
    }

    /** Hands the SurfaceView's callbacks a holder with a real Surface, as the system does once the window shows. */
    fun createSurface() {
        val fake = shadowOf(surfaceView).fakeSurfaceHolder
        val surface = Surface(SurfaceTexture(0))
        val holder = object : SurfaceHolder by fake {
            override fun getSurface() = surface
        }
        fake.callbacks.toList().forEach { it.surfaceCreated(holder) }
    }

    /** Every semantics node of the screen's windows (its own, dialogs and popups), merged as a reader sees them. */
    fun nodes(): List<SemanticsNode> = composeRoots().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    private fun composeRoots() = windowRoots().filter { it.isShown }.flatMap { views(it) }.filterIsInstance<ViewRootForTest>()

    fun texts(): List<String> = nodes().flatMap { label(it) }

    fun shows(text: String) = texts().any { text in it }

    /** Clicks the clickable node whose text or description holds [text]. */
    fun click(text: String) {
        val node = nodes().firstOrNull { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && label(n).any { text in it } }
            ?: throw AssertionError("nothing clickable shows \"$text\"; screen shows ${texts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** The top of the node showing [text], to tell an order on screen. */
    fun top(text: String) = nodes().first { n -> label(n).any { text in it } }.boundsInRoot.top

    /** Waits for the picture: the loading overlay goes once the first frame is rendered. */
    fun awaitPicture() = await { !shows("正在连接") && !shows("连接已断开") }

    fun finish() = controller.pause().stop().destroy()

    /** Robolectric's "video/avc" decoder, recording the format it is configured with and the NAL units it is fed. */
    class VideoCodec {
        @Volatile var format: MediaFormat? = null
        val fed = AtomicInteger()

        init {
            ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16,
                object : ShadowMediaCodec.CodecConfig.Codec {
                    override fun process(input: ByteBuffer, output: ByteBuffer) {
                        input.position(input.limit())
                        fed.incrementAndGet()
                    }

                    override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                        this@VideoCodec.format = format
                    }
                }))
        }
    }

    companion object {
        val app get() = RuntimeEnvironment.getApplication()

        /**
         * Moves the main looper's clock on by [ms], running each task when its time comes. (idleFor
         * never returns while a Compose popup polls its position every frame.)
         */
        fun advance(ms: Long) {
            val looper = shadowOf(Looper.getMainLooper())
            val end = SystemClock.uptimeMillis() + ms
            var tasks = 0
            while (looper.nextScheduledTaskTime.toMillis() in 1..end) {
                looper.runOneTask()
                check(++tasks < 100_000) { "the main looper never idles" }
            }
            if (SystemClock.uptimeMillis() < end) ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()))
        }

        /** The signed-in user's devices, as the app's ApiService reads them from the stand-in. */
        fun devices(userId: Int = AppFlow.USER_ID): List<DeviceInfo> =
            RetrofitManager.apiService.getAllPhones(userId).execute().body()!!.data.nonExpiredIDsData!!

        val qualities = arrayListOf(
            BitrateConfig(1, "高清", 1080, 800000, 128000, 45),
            BitrateConfig(2, "超清", 1080, 1500000, 128000, 60),
            BitrateConfig(3, "标清", 1080, 300000, 128000, 30)
        )

        /** The stream address of [device] as DeviceListActivity.connectWithAdb builds it (audio from Android 12 on). */
        fun streamUrl(device: DeviceInfo, quality: BitrateConfig = qualities[0]): String {
            val audio = (Regex("\\d+").find(device.android_version)?.value?.toIntOrNull() ?: 0) >= 12
            val config = JSONObject().put("audio", audio)
            if (audio) config.put("audio_codec", "aac").put("audio_source", "output")
            config.put("video_bit_rate", quality.videoBitRate).put("audio_bit_rate", quality.audioBitRate)
                .put("max_fps", quality.fps).put("max_size", quality.maxSize)
            return "ws://${device.consul_id}/ws/${device.phone_identify}?config=" + URLEncoder.encode(config.toString(), "UTF-8")
        }

        /**
         * Compose's main dispatcher outlives a test: when the test ends with its dispatch still
         * queued, Robolectric drops that and the dispatcher waits for it for good. Runs it.
         */
        private fun restartComposeDispatch() {
            val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            val callback = AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }
            (callback.get(dispatcher) as Choreographer.FrameCallback).doFrame(System.nanoTime())
        }

        /** Signs in, opens [phoneId]'s stream through ScrcpyActivityRefactored.startActivity, and creates its surface. */
        fun open(phoneId: Int = 1001, surface: Boolean = true, qualityList: ArrayList<BitrateConfig> = qualities): StreamScreen {
            restartComposeDispatch()
            AppFlow.signIn()
            val device = devices().first { it.phone_id == phoneId }
            val home = Robolectric.buildActivity(Activity::class.java).setup().get()
            ScrcpyActivityRefactored.startActivity(
                home, streamUrl(device), 720, 1280, qualityList, AppFlow.USER_ID.toString(), device.phone_id.toString(),
                device.phone_identify, "${device.vip_level} ${device.android_version} ${device.nick_name}",
                device.device_designation ?: "", device.nick_name, device.permission == 1
            )
            val intent = shadowOf(home).nextStartedActivity
            val screen = StreamScreen(Robolectric.buildActivity(ScrcpyActivityRefactored::class.java, intent).setup())
            screen.settle()
            if (surface) screen.createSurface()
            return screen
        }

        /** The text of the app's last toast (CustomToast's own view, or a plain one). */
        fun toast(): String? = ShadowToast.getLatestToast()?.let { toast ->
            toast.view?.findViewById<TextView>(R.id.toast_text)?.text?.toString() ?: ShadowToast.getTextOfLatestToast()
        }

        private val control = OkHttpClient()

        /** The stand-in's control call [path] under /__standin/, its reply's data. */
        fun standIn(path: String, method: String = "GET"): JsonElement {
            val body = if (method == "GET") null else "".toRequestBody(null)
            val request = Request.Builder().url("${StandIn.API}__standin/$path").method(method, body).build()
            return control.newCall(request).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject.get("data") }
        }

        /** What the phone's node got: touch [x, y, action], key [code, action], clipboard, typed, opened streams, received messages. */
        fun node(identify: String = "SI1001") = standIn("node/$identify").asJsonObject

        /** The text messages the phone's node got, in order. */
        fun received(identify: String = "SI1001") = node(identify).getAsJsonArray("received").map { JsonParser.parseString(it.asString).asJsonObject }

        private fun label(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

        fun views(root: View): List<View> =
            listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

        /** The root views of every window the app shows, as the window manager holds them. */
        @Suppress("UNCHECKED_CAST")
        private fun windowRoots(): List<View> {
            val global = Class.forName("android.view.WindowManagerGlobal")
            val instance = global.getMethod("getInstance").invoke(null)
            val field = global.getDeclaredField("mViews").apply { isAccessible = true }
            return (field.get(instance) as List<View>).toList()
        }
    }
}
