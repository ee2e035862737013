package com.valtanex.app.stream

import com.valtanex.app.network.model.BitrateConfig
import com.valtanex.app.stream.StreamScreen.Companion.app
import com.valtanex.app.stream.StreamScreen.Companion.node
import com.valtanex.app.stream.StreamScreen.Companion.toast
import com.valtanex.app.testing.StandIn
import com.valtanex.app.utils.DevicePreferenceStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaCodec

/** The rules the streaming screen's jobs rest on: the saved quality, the video's size, the ends of a stream. */
@RunWith(RobolectricTestRunner::class)
class StreamScreenRulesTest {
    private val screens = mutableListOf<StreamScreen>()

    @Before
    fun setUp() {
        StandIn.reset()
        StreamScreen.VideoCodec()
    }

    @After
    fun tearDown() {
        screens.filter { !it.activity.isDestroyed }.forEach { it.finish() }
        StreamScreen.advance(200) // lets Compose's main dispatcher run what it posted
        ShadowMediaCodec.clearCodecs()
    }

    private fun open(phoneId: Int = 1001, surface: Boolean = true, qualities: ArrayList<BitrateConfig> = StreamScreen.qualities) =
        StreamScreen.open(phoneId, surface, qualities).also { screens += it }

    @Test
    fun theSavedQualityNameIsShownAndABlankOneFallsBackToTheFirstQuality() {
        val cases = listOf(
            Triple("标清", StreamScreen.qualities, "标清"), // a quality of the list
            Triple("蓝光", StreamScreen.qualities, "蓝光"), // shown as saved though no quality has it
            Triple("  ", StreamScreen.qualities, "高清"), // blank: the first quality
            Triple("", arrayListOf(), "画质") // nothing to choose from
        )
        for ((saved, qualities, shown) in cases) {
            DevicePreferenceStore.preferences(app).edit().putString("last_stream_quality_name", saved).commit()
            val screen = open(surface = false, qualities = qualities)
            assertTrue("saved \"$saved\" shows $shown: ${screen.texts()}", screen.texts().contains(shown))
            screen.finish()
        }
    }

    @Test
    @Config(qualifiers = "w800dp-h400dp")
    fun theVideoKeepsTheStreamsAspectInTheHeightItHas() {
        val screen = open(surface = false)
        val size = { screen.surfaceView.width to screen.surfaceView.height }
        assertEquals(711 to 400, size()) // 16:9 until the stream tells its size

        screen.createSurface()
        screen.awaitPicture()
        assertEquals(225 to 400, size()) // 360:640 in the full height

        screen.click("控制菜单")
        screen.click("标准模式")
        screen.click("收起")
        assertEquals(203 to 360, size()) // the toolbar takes 40 of the height

        screen.click("全屏显示")
        assertEquals(720 to 360, size()) // stretched: all the width the side bars leave
    }

    @Test
    fun aDeviceThatIsNotAvailableEndsTheStreamOnRefreshAndCannotBeSwitchedTo() {
        // the device went into maintenance: the list the screen loads on resume says so
        val maintained = open(1005)
        maintained.await { maintained.shows("设备维护中\n请查看维护公告") }
        assertTrue(maintained.shows("退出"))
        maintained.finish()

        val screen = open()
        screen.awaitPicture()
        screen.click("控制菜单")
        screen.click("全部设备")
        screen.click("工作组(2)")
        val opened = node("SI1005").getAsJsonArray("opened").size() // the first screen's, if it got that far
        screen.click("云机-05")
        assertEquals("设备维护中，请查看维护公告", toast())
        assertTrue(screen.shows("标准型 12 云机-01"))
        assertEquals(opened, node("SI1005").getAsJsonArray("opened").size())
        assertFalse(screen.shows("正在连接"))
    }
}
