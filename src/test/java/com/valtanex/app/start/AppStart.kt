package com.valtanex.app.start

import android.os.Looper
import com.valtanex.app.DeviceListActivity
import com.valtanex.app.R
import com.valtanex.app.testing.AppFlow
import com.valtanex.app.testing.StandIn
import java.io.File
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): runs the app from the manifest's launcher Intent against the
 * stand-in, prints each screen it reaches with its visible text and saves each as
 * target/start/NN-Name.png. It presses what a person would: agree to the consent, type the seeded
 * phone and password, tick the agreement box, press login. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class AppStart {
    private val host = Host()
    private val out = File("target/start")
    private var shot = 0

    private fun show(name: String = host.screen.javaClass.simpleName) {
        val file = File(out, "%02d-%s.png".format(++shot, name))
        host.screenshot(file)
        println(host.describe() + "   -> " + file.path + "\n")
    }

    /** Lets the app's calls come back for [ms] of real time, without running its timers. */
    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Waits for what the app does next; on a timeout shows where it stopped. */
    private fun <T> await(step: () -> T): T = runCatching(step).getOrElse { println(host.describe()); throw it }

    @Test
    fun start() {
        StandIn.start()
        StandIn.reset()
        out.deleteRecursively()

        host.start(host.launcherIntent())
        show()
        // The splash waits 800 ms, then loads the public settings and asks for consent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        await { StandIn.awaitMain(10_000) { host.shownDialogs().isNotEmpty() } }
        show("SplashActivity-consent")
        host.click(R.id.btn_agree, host.dialog().window!!.decorView)
        await { host.awaitNext() }
        show()

        host.type(R.id.et_phone, AppFlow.PHONE)
        host.type(R.id.et_password, AppFlow.PASSWORD)
        host.click(R.id.cb_agreement)
        show("LoginActivity-filled")
        host.click(R.id.btn_primary)
        await { host.awaitNext() }
        // The home screen loads the devices, their pictures and the notice.
        settle(2_000)
        show()
        assertTrue(host.screen is DeviceListActivity)
    }
}
