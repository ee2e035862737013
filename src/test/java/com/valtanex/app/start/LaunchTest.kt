/*
 * Drives the launcher under Robolectric through its first-run consent dialog and checks where it
 * routes. consentDialog must run first in each test: it starts the launcher, lets the splash delay
 * pass and waits for the dialog. The tests then either decline or agree. Declining must finish the
 * screen without starting anything or storing consent. Agreeing must store consent and the loaded
 * settings, then route by whether a session exists.
 */
package com.valtanex.app.start

import android.content.Context
import android.os.Looper
import com.valtanex.app.DeviceListActivity
import com.valtanex.app.LoginActivity
import com.valtanex.app.R
import com.valtanex.app.testing.AppFlow
import com.valtanex.app.testing.StandIn
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The launcher's splash, its first-run consent, the settings it loads and where it routes. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * JUnit makes a new instance for each test, so each test drives its own Host.
     */
    private val host = Host()

    @Before
    fun resetStandIn() = StandIn.reset()

    private fun consentDialog() {
        host.start(host.launcherIntent())
        // Moves the main looper's clock on by 800 ms so any delayed splash work runs; awaitMain
        // then polls until a dialog is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        StandIn.awaitMain { host.shownDialogs().isNotEmpty() }
        assertEquals("用户协议及隐私政策", host.text(R.id.tv_dialog_title, host.dialog().window!!.decorView))
    }

    @Test
    fun decliningTheConsentTwiceExits() {
        consentDialog()
        // The first refusal only opens a confirmation, and cancelling it returns to the consent
        // dialog, so exiting takes a second refusal followed by confirm.
        host.click(R.id.btn_disagree, host.dialog().window!!.decorView)
        val confirm = host.dialog().window!!.decorView
        assertEquals("是否确定拒绝协议？\n拒绝后将退出应用。", host.text(R.id.tv_dialog_content, confirm))
        host.click(R.id.btn_cancel, confirm)
        host.click(R.id.btn_disagree, host.dialog().window!!.decorView)
        host.click(R.id.btn_confirm, host.dialog().window!!.decorView)

        assertTrue(host.screen.isFinishing)
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        assertFalse(AppFlow.prefs().getBoolean("has_agreed_to_policy", false))
    }

    @Test
    fun consentLoadsTheSettingsAndRoutesBySession() {
        consentDialog()
        host.click(R.id.btn_agree, host.dialog().window!!.decorView)
        assertTrue(host.awaitNext() is LoginActivity)
        assertTrue(AppFlow.prefs().getBoolean("has_agreed_to_policy", false))
        assertTrue(AppFlow.prefs().getString("public_system_settings_list", "")!!.contains("agreement/user.html"))
        val cloud = RuntimeEnvironment.getApplication().getSharedPreferences("cloud_storage_config", Context.MODE_PRIVATE)
        assertEquals("http://127.0.0.1:18080", cloud.getString("server_url", null))

        AppFlow.signIn()
        // A fresh Host launched after AppFlow.signIn, with consent already stored, must skip the
        // login screen.
        assertTrue(Host().launch() is DeviceListActivity)
    }
}
