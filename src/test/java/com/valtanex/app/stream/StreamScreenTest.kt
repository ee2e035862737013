package com.valtanex.app.stream

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import com.valtanex.app.LoginActivity
import com.valtanex.app.ScrcpyCloudDiskActivity
import com.valtanex.app.stream.StreamScreen.Companion.app
import com.valtanex.app.stream.StreamScreen.Companion.node
import com.valtanex.app.stream.StreamScreen.Companion.received
import com.valtanex.app.stream.StreamScreen.Companion.standIn
import com.valtanex.app.stream.StreamScreen.Companion.toast
import com.valtanex.app.testing.AppFlow
import com.valtanex.app.testing.StandIn
import com.valtanex.app.utils.DevicePreferenceStore
import com.valtanex.app.utils.StreamSettingsHelper
import java.nio.ByteBuffer
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec

/** The streaming screen's jobs, from the Intent the home screen starts it with, against the stand-in's node. */
@RunWith(RobolectricTestRunner::class)
class StreamScreenTest {
    /**
     * Made anew in setUp for each test; tests read the MediaFormat it was configured with and its
     * fed counter, which must grow while the picture streams.
     */
    private lateinit var codec: StreamScreen.VideoCodec
    /**
     * Every screen open() made, so tearDown can close the ones a test left open, including after a
     * failed assertion.
     */
    private val screens = mutableListOf<StreamScreen>()
    private val prefs get() = DevicePreferenceStore.preferences(app)

    @Before
    fun setUp() {
        // The reset comes before the codec and any screen, so the test starts from the seed state
        // and no late callback of the previous test lands in this one.
        StandIn.reset()
        codec = StreamScreen.VideoCodec()
    }

    @After
    fun tearDown() {
        // Only screens not yet destroyed are finished, since leavingTheStreamSavesItsTraffic,
        // layoutModesPersist and the back test finish or leave their own.
        screens.filter { !it.activity.isDestroyed }.forEach { it.finish() }
        StreamScreen.advance(200) // lets Compose's main dispatcher run what it posted
        // Also drops the AAC decoder the audio test adds, which would otherwise still be
        // registered in later tests.
        ShadowMediaCodec.clearCodecs()
    }

    private fun open(phoneId: Int = 1001, surface: Boolean = true) = StreamScreen.open(phoneId, surface).also { screens += it }

    /**
     * Keeps the node's messages with msg_type 0 and action 0 and returns their keycodes in arrival
     * order.
     */
    private fun keysDown(identify: String = "SI1001") =
        received(identify).filter { it["msg_type"].asInt == 0 && it["action"].asInt == 0 }.map { it["keycode"].asInt }

    private fun eventually(screen: StreamScreen, condition: () -> Boolean) = screen.await(condition = condition)

    @Test
    fun theScreenShowsTheDevicesPictureInItsSizeAndOrientation() {
        val screen = open()
        screen.awaitPicture()

        assertTrue(screen.shows("标准型 12 云机-01"))
        assertEquals(360, codec.format!!.getInteger("width"))
        assertEquals(640, codec.format!!.getInteger("height"))
        // the 360x640 picture, as wide as the side bars leave (320 - 80), in its own aspect
        assertEquals(240, screen.surfaceView.width)
        // 427 is 240 × 640 / 360 = 426.7, rounded to the nearest pixel.
        assertEquals(427, screen.surfaceView.height)
        // A 360x640 picture is taller than it is wide, and here the screen asks for portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.activity.requestedOrientation)
        assertTrue(codec.fed.get() > 0)
    }

    @Test
    fun theSoundOfAnAndroid12DeviceIsDecodedFromItsConfigAndPlayed() {
        // Filled from the decoder's and the audio track's callbacks, which need not run on the
        // test thread, hence the synchronized list and the AtomicInteger.
        val csd = Collections.synchronizedList(mutableListOf<List<Byte>>())
        val played = AtomicInteger()
        // Robolectric's AAC decoder passes each frame through; what it is configured with is recorded
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(4096, 4096, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: ByteBuffer, output: ByteBuffer) { output.put(input) }
            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                // Copies the bytes from position to remaining with absolute reads, so the buffer's
                // position is left as the codec will read it.
                csd += format.getByteBuffer("csd-0")!!.let { b -> List(b.remaining()) { b[b.position() + it] } }
            }
        }))
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, _, _ -> played.incrementAndGet() }
        ShadowAudioTrack.addAudioDataListener(listener)
        // The listener is registered on ShadowAudioTrack itself, so it is removed in finally even
        // when an assertion fails, or it would keep counting in later tests.
        try {
            val screen = open() // 1001 runs Android 12: its stream asks for audio
            eventually(screen) { played.get() >= 10 }
            // One entry only: the decoder was configured exactly once, with this two-byte config.
            assertEquals(listOf(listOf<Byte>(0x11, 0x90.toByte())), csd.toList()) // AAC LC, 48000 Hz, stereo
            assertEquals(1, node()["audio_configs"].asInt)
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener)
        }
    }

    @Test
    fun touchesAndNavigationKeysReachTheDevice() {
        val screen = open()
        screen.awaitPicture()
        val view = screen.surfaceView
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 120f, 320f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 120f, 320f, 0))

        screen.click("返回")
        screen.click("主页")
        screen.click("多任务")
        screen.click("控制菜单")
        screen.click("音量+")
        screen.click("音量-")
        // Moves the clock on so the work the clicks posted runs before the wait starts.
        StreamScreen.advance(150)

        // Waiting for the node's key record to read [25,1] as well ensures the volume-down's last
        // message has landed, so the lists checked below are complete.
        eventually(screen) { keysDown().size == 5 && node()["key"].toString() == "[25,1]" }
        // 4, 3, 187, 24 and 25 are Android's KEYCODE_BACK, HOME, APP_SWITCH, VOLUME_UP and
        // VOLUME_DOWN, in the order of the clicks.
        assertEquals(listOf(4, 3, 187, 24, 25), keysDown())
        // x: 120 of the 240-wide view is 180 of the 360-wide picture; y is scaled the same way,
        // 320 × 640 / 427 = 479 in integer division.
        assertEquals("[180,${320 * 640 / view.height},1]", node()["touch"].toString())
    }

    @Test
    fun theLocalKeyboardTypesOnTheDevice() {
        val screen = open()
        screen.awaitPicture()
        screen.click("控制菜单")
        screen.click("本机输入")

        // single() fails when the decor view holds no such input view or more than one.
        val input = StreamScreen.views(screen.activity.window.decorView).single { it.javaClass.simpleName == "RemoteTextInputView" }
        assertTrue(shadowOf(app.getSystemService(InputMethodManager::class.java)).isSoftInputVisible)
        val connection = input.onCreateInputConnection(EditorInfo())!!
        connection.commitText("你好", 1)
        connection.deleteSurroundingText(1, 0)
        connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))

        eventually(screen) { keysDown().size == 2 }
        // Both characters remain: the deletion reached the device as a DEL key, not as a shortened
        // text.
        assertEquals("你好", node()["typed"].asString)
        assertEquals(listOf(KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_ENTER), keysDown())
    }

    @Test
    fun clipboardGoesToTheDeviceAndComesBack() {
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("test", "本机剪贴板"))
        val screen = open()
        screen.awaitPicture()
        screen.click("控制菜单")

        screen.click("发送剪贴板")
        eventually(screen) { toast() == "设备剪贴板已更新" }
        assertEquals("本机剪贴板", node()["clipboard"].asString)

        // The local clip is changed before fetching, so the "本机剪贴板" read back can only have come
        // from the device.
        clipboard.setPrimaryClip(ClipData.newPlainText("test", "另一段"))
        screen.click("获取剪贴板")
        eventually(screen) { toast() == "已复制设备剪贴板" }
        assertEquals("本机剪贴板", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun qualityAndNodeCanBeSwitched() {
        val screen = open()
        screen.awaitPicture()

        screen.click("高清")
        screen.click("标清")
        eventually(screen) { received().any { it["msg_type"].asInt == 999 } }
        // single(): the switch sent exactly one quality message, carrying the 标清 entry's fps,
        // bitrate and size.
        val quality = received().single { it["msg_type"].asInt == 999 }
        assertEquals(listOf(30, 300000, 1080), listOf(quality["fps"].asInt, quality["bits"].asInt, quality["size"].asInt))
        assertEquals("标清", prefs.getString("last_stream_quality_name", null))
        assertTrue(screen.shows("标清"))

        screen.click("默认")
        screen.click("备用节点")
        screen.awaitPicture()
        val hosts = { identify: String -> node(identify).getAsJsonArray("opened").map { it.asJsonObject["host"].asString } }
        assertEquals(listOf("127.0.0.1:18081", "localhost:18081"), hosts("SI1001"))
        assertEquals("备用节点", prefs.getString("last_stream_node_name", null))

        // away to a device without that node (its default), and back: one stream, on the saved node
        screen.click("下一台")
        screen.awaitPicture()
        screen.click("上一台")
        screen.awaitPicture()
        Thread.sleep(300) // a second stream would be on its way
        screen.settle(20)
        // SI1002 got one stream on its default host, and returning to SI1001 added exactly one
        // more, again on the saved backup node.
        assertEquals(listOf("127.0.0.1:18081"), hosts("SI1002"))
        assertEquals(listOf("127.0.0.1:18081", "localhost:18081", "localhost:18081"), hosts("SI1001"))
    }

    @Test
    fun leavingTheStreamSavesItsTraffic() {
        val screen = open()
        screen.awaitPicture()
        StreamScreen.advance(2_000) // two seconds of streaming
        screen.finish()

        // The traffic row is written by a callback on the main looper, which awaitMain runs until
        // the row appears.
        StandIn.awaitMain { standIn("traffic").asJsonArray.size() > 0 }
        val row = standIn("traffic").asJsonArray.single().asJsonObject
        assertEquals(listOf(AppFlow.USER_ID, 1001), listOf(row["user_id"].asInt, row["device_id"].asInt))
        assertEquals("SI1001", row["device_only_code"].asString)
        // total_time of at least 2 follows from the 2 s the clock was advanced.
        assertTrue(row["total_traffic"].asLong > 0 && row["total_time"].asLong >= 2)
    }

    @Test
    fun theLatencyOfTheEchoShows() {
        // The node holds its echo reply until released, so the latency shown must cover the hold.
        standIn("node/SI1001/echo?hold=true", "POST")
        val screen = open()
        screen.awaitPicture()
        // The timed hold starts only once a message of type 1001 has reached the node.
        eventually(screen) { received().any { it["msg_type"].asInt == 1001 } }
        Thread.sleep(200) // the echo is at least 200 ms on its way
        standIn("node/SI1001/echo?hold=false", "POST")

        // Accepts only a text that is entirely digits followed by "ms" with a value of 200 or
        // more; "150ms" keeps the wait going.
        eventually(screen) { screen.texts().any { text -> Regex("(\\d+)ms").matchEntire(text)?.groupValues?.get(1)?.toInt()?.let { it >= 200 } == true } }
    }

    @Test
    fun anotherDeviceIsStreamedFromTheBallsListAndTheSideBar() {
        val screen = open()
        screen.awaitPicture()

        screen.click("控制菜单")
        screen.click("云机-03")
        screen.awaitPicture()
        assertTrue(screen.shows("标准型 12 云机-03"))
        assertFalse(screen.shows("收起"))
        // One opened stream each: every switch connects once, not twice.
        assertEquals(1, node("SI1003").getAsJsonArray("opened").size())

        screen.click("上一台")
        screen.awaitPicture()
        assertTrue(screen.shows("高级型 10 云机-02"))
        assertEquals(1, node("SI1002").getAsJsonArray("opened").size())
    }

    @Test
    @Config(qualifiers = "w800dp-h400dp")
    fun layoutModesPersist() {
        val screen = open()
        screen.awaitPicture()
        screen.click("控制菜单")
        // Each of these is a toggle, clicked once from its default; the expected map below is the
        // resulting state.
        listOf("隐藏/显示标题", "导航按键对调", "全屏显示", "隐藏/显示导航", "标准模式", "收起").forEach { screen.click(it) }

        val expected = mapOf("scrcpy_standard_mode" to false, "scrcpy_nav_visible" to false, "scrcpy_title_hidden" to true,
            "scrcpy_vertical_stretch_mode" to true, "scrcpy_swap_navigation_keys" to true)
        // Each key is read with the opposite of its expected value as default, so a key never
        // written fails instead of passing on its default.
        assertEquals(expected, expected.mapValues { prefs.getBoolean(it.key, !it.value) })
        screen.finish()

        val again = open()
        again.awaitPicture()
        assertFalse(again.shows("云机-01")) // title hidden
        assertFalse(again.shows("返回")) // navigation hidden
        assertFalse(again.shows("控制菜单")) // the toolbar instead of the ball
        // 800 wide less the 80 of the side bars.
        assertEquals(720, again.surfaceView.width) // stretched across all but the side bars
        // Navigation is shown again only so the three buttons can be measured.
        again.click("隐藏/显示导航")
        assertTrue(again.top("返回") < again.top("主页") && again.top("主页") < again.top("多任务")) // swapped
        again.click("标准模式")
        assertTrue(again.shows("控制菜单"))
    }

    @Test
    fun theStreamEndsWithItsReasonWhenTheDeviceExpiresOrIsReclaimed() {
        val expired = open()
        expired.awaitPicture()
        StandIn.expireDevice(1001)
        eventually(expired) { expired.shows("抱歉 您的设备已到期") }
        expired.click("退出")
        assertTrue(expired.activity.isFinishing)

        val reclaimed = open(1002)
        reclaimed.awaitPicture()
        StandIn.reclaimDevice(1002)
        eventually(reclaimed) { reclaimed.shows("抱歉 您的设备已被管理员回收\n详情请咨询管理员") }
        // After being reclaimed, the screen shows the reason and does not try to reconnect.
        assertFalse(reclaimed.shows("正在连接"))
    }

    @Test
    fun signingInElsewhereEndsTheStreamAndLogsOut() {
        val screen = open()
        screen.awaitPicture()
        StandIn.kickUser(AppFlow.USER_ID)

        eventually(screen) { screen.activity.isFinishing }
        assertEquals("账号已在其他设备登录", toast())
        // The session's user id is cleared from app_prefs, leaving the default 0.
        assertEquals(0, AppFlow.prefs().getInt("user_id", 0))
        val login = shadowOf(screen.activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // With CLEAR_TASK the login screen replaces the whole task rather than stacking on the
        // stream.
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun anIdleStreamDisconnectsAndReconnectsOnRequest() {
        StreamSettingsHelper.setDisconnectMinutes(app, 1)
        val screen = open()
        screen.awaitPicture()

        // 61 s passes the one-minute limit set above.
        StreamScreen.advance(61_000)
        eventually(screen) { screen.shows("长时间未操作，已断开连接") }
        screen.click("重新连接")
        screen.awaitPicture()
        assertFalse(screen.shows("长时间未操作"))
        // The reconnect opened a second stream on the node.
        assertEquals(2, node().getAsJsonArray("opened").size())
    }

    @Test
    fun videoThatStallsIsRecovered() {
        // the encoder sends nothing from the start: the first-frame watchdog asks for recovery
        standIn("device/1001/stall", "POST")
        val screen = open()
        // A longer wait than the default, for the first-frame watchdog to ask for recovery.
        screen.await(12_000) { received().any { it["msg_type"].asInt == 1005 } }
        screen.awaitPicture()

        // the encoder stops while streaming and says so (1003)
        Thread.sleep(2100) // the first recovery waits 2 s for a frame before it ends
        screen.settle()
        // The same control call, made again while streaming, stops the encoder a second time.
        standIn("device/1001/stall", "POST")
        eventually(screen) { received().count { it["msg_type"].asInt == 1005 } == 2 }
        val fed = codec.fed.get()
        // More than two further frames show the video resumed after the second recovery.
        eventually(screen) { codec.fed.get() > fed + 2 }
    }

    @Test
    fun theUploadButtonOpensTheCloudDiskOfThisDevice() {
        val screen = open()
        screen.awaitPicture()
        screen.click("控制菜单")
        screen.click("上传文件")

        val intent = shadowOf(screen.activity).nextStartedActivity
        assertEquals(ScrcpyCloudDiskActivity::class.java.name, intent.component!!.className)
        assertEquals(AppFlow.USER_ID.toString(), intent.getStringExtra("extra_user_id"))
        // The cloud disk is opened for this one device only.
        assertEquals(listOf(1001), intent.getIntArrayExtra("extra_phone_ids")!!.toList())
    }

    @Test
    fun backLeavesOnlyWhenPressedTwiceWithinTwoSeconds() {
        val screen = open(surface = false)
        screen.activity.onBackPressed()
        assertEquals("再按一次返回键退出操作", toast())
        Thread.sleep(2100)
        // Two seconds have passed, so this press counts as a first press again and only warns.
        screen.activity.onBackPressed()
        assertFalse(screen.activity.isFinishing)
        // Pressed within two seconds of the last, so the screen finishes.
        screen.activity.onBackPressed()
        assertTrue(screen.activity.isFinishing)
    }
}
