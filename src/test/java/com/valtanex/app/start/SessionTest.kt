/*
 * Covers how sessions end: an explicit logout from the profile screen, and a kick that the home
 * screen notices on its next check. It also tests ResponseInterceptor on its own against
 * MockWebServer. The UI tests drive Host from a reset StandIn. The interceptor test seeds a
 * session in the preferences, then checks each reply shape for whether it starts LoginActivity,
 * what toast it shows and what it stores.
 */
package com.valtanex.app.start

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.valtanex.app.DeviceListActivity
import com.valtanex.app.LoginActivity
import com.valtanex.app.ProfileActivity
import com.valtanex.app.R
import com.valtanex.app.network.interceptor.ResponseInterceptor
import com.valtanex.app.testing.AppFlow
import com.valtanex.app.testing.StandIn
import java.time.Duration
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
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

/** Log out, forced logout, and the interceptor's rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val host = Host()
    /**
     * The Robolectric application, whose shadow records started activities, toasts and popup
     * windows.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun resetStandIn() = StandIn.reset()

    @Test
    fun logoutFromTheProfileKeepsTheRememberedLogin() {
        AppFlow.prefs().edit().putBoolean("has_agreed_to_policy", true).commit()
        host.launch()
        host.type(R.id.et_phone, AppFlow.PHONE)
        host.type(R.id.et_password, AppFlow.PASSWORD)
        // Remember-password is ticked so that after logout the login screen refills both fields.
        host.click(R.id.layout_remember_password)
        host.click(R.id.cb_agreement)
        host.click(R.id.btn_primary)
        assertTrue(host.awaitNext() is DeviceListActivity)
        host.click(R.id.nav_profile)
        assertTrue(host.awaitNext() is ProfileActivity)

        host.click(R.id.card_logout)
        host.click(R.id.btn_confirm, host.dialog().window!!.decorView)
        assertTrue(host.awaitNext() is LoginActivity)
        assertEquals("已退出登录", host.toast())
        assertEquals(0, AppFlow.prefs().getInt("user_id", 0))
        assertNull(AppFlow.prefs().getString("token", null))

        // The login screen offers the remembered phone and password, and lists it in its history.
        assertEquals(AppFlow.PHONE, host.text(R.id.et_phone))
        assertEquals(AppFlow.PASSWORD, host.text(R.id.et_password))
        host.type(R.id.et_password, "")
        host.layout()
        host.click(R.id.iv_phone_history)
        // The popup's content is either the ListView itself or a container whose first child is
        // the ListView; both shapes are accepted.
        val list = shadowOf(app).latestPopupWindow.contentView.let { it as? ListView ?: (it as ViewGroup).getChildAt(0) as ListView }
        val row = list.adapter.getView(0, null, list)
        assertEquals(AppFlow.PHONE, host.text(R.id.tv_history_phone, row))
        // The remembered entry carries a visible badge, and picking it refills the password that
        // was cleared just above.
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.tv_history_badge).visibility)
        list.performItemClick(row, 0, 0)
        assertEquals(AppFlow.PASSWORD, host.text(R.id.et_password))
    }

    @Test
    fun kickedSessionEndsAtTheHomeScreensNextCheck() {
        AppFlow.signIn()
        assertTrue(host.launch() is DeviceListActivity)
        StandIn.kickUser(AppFlow.USER_ID)
        // Five seconds of main-looper time let the home screen's next session check run and meet
        // the kicked session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5_000))
        val login = host.awaitNext()
        assertTrue(login is LoginActivity)
        // Calls already under way when the session ended may add their own "未授权" toast after it.
        val toasts = shadowOf(app).shownToasts.map { it.view?.findViewById<TextView>(R.id.toast_text)?.text?.toString() }
        assertTrue(toasts.toString(), "账户已在其他设备登录" in toasts)
        assertEquals(0, AppFlow.prefs().getInt("user_id", 0))
        assertEquals(AppFlow.PHONE, AppFlow.prefs().getString("saved_username", AppFlow.PHONE))
    }

    @Test
    fun interceptorLogsOutOnAuthCodesAndFreezesBannedAccounts() {
        val server = MockWebServer()
        // A bare OkHttpClient carries only ResponseInterceptor, so its rules are checked with no
        // activity running.
        val client = OkHttpClient.Builder().addInterceptor(ResponseInterceptor(app)).build()
        // Queues one reply, sends a request through the interceptor and returns the body as the
        // interceptor passed it on. Idling the main looper afterwards runs whatever work it left
        // there, such as toasts and activity starts.
        fun call(status: Int, body: String): String {
            server.enqueue(MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body))
            val reply = client.newCall(Request.Builder().url(server.url("/x")).build()).execute().use { it.body!!.string() }
            shadowOf(Looper.getMainLooper()).idle()
            return reply
        }
        // Reads and consumes the next started activity. A logout must be a LoginActivity start
        // with CLEAR_TASK set; returns false when nothing was started.
        fun loggedOut(): Boolean {
            val intent = shadowOf(app).nextStartedActivity ?: return false
            assertEquals(LoginActivity::class.java.name, intent.component!!.className)
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
            return true
        }
        // Seeds a session and a remembered username, so each logout can be seen clearing the first
        // and keeping the second.
        AppFlow.prefs().edit().putInt("user_id", 1).putString("saved_username", AppFlow.PHONE).commit()

        // Body codes 309, 310 and 401 each log out even with HTTP 200. Their msg is empty, so the
        // toast falls back to the default text checked after the loop.
        for (code in listOf(309, 310, 401)) {
            call(200, """{"code":$code,"msg":""}""")
            assertTrue(loggedOut())
        }
        assertEquals("未授权，请重新登录", host.toast())
        assertEquals(0, AppFlow.prefs().getInt("user_id", 0))
        assertEquals(AppFlow.PHONE, AppFlow.prefs().getString("saved_username", null))
        // HTTP 401 counts when the body's code is no auth code; its message is shown.
        call(401, """{"code":200,"message":"请重新登录"}""")
        assertTrue(loggedOut())
        assertEquals("请重新登录", host.toast())
        // A null msg counts as absent too.
        call(200, """{"code":401,"msg":null,"message":"登录已失效"}""")
        assertTrue(loggedOut())
        assertEquals("登录已失效", host.toast())
        call(200, """{"code":400,"msg":"参数错误"}""")
        call(403, """{"code":403,"msg":"无权访问"}""")
        // Neither a 400 body code nor an HTTP 403 logs out. One check covers both, since either
        // start would still be queued.
        assertFalse(loggedOut())

        // code 0 with "封禁" freezes the account; an empty message is filled from "message" and a
        // failed call's empty data list becomes null.
        val normalized = call(200, """{"code":0,"message":"账号已被封禁","data":[]}""")
        assertTrue(normalized.contains(""""msg":"账号已被封禁"""") && normalized.contains(""""data":null"""))
        assertFalse(AppFlow.prefs().getBoolean("account_active", true))
        // Freezing stores account_active as false without logging out.
        assertFalse(loggedOut())
        server.shutdown()
    }
}
