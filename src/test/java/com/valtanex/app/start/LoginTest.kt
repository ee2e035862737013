/*
 * Tests the login screen's password, SMS code, registration and reset flows against StandIn, along
 * with its input checks and the resend countdown. Each test starts from a reset StandIn with
 * consent already stored, so launching lands on LoginActivity. submit and sendCode are the shared
 * steps. StandIn.smsCode reads back whatever code was sent, so no test depends on a fixed code.
 */
package com.valtanex.app.start

import android.os.Looper
import android.view.View
import android.widget.CheckBox
import com.valtanex.app.DeviceListActivity
import com.valtanex.app.LoginActivity
import com.valtanex.app.R
import com.valtanex.app.testing.AppFlow
import com.valtanex.app.testing.StandIn
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Logging in, registering and resetting the password on the login screen the launcher routes to without a session, and the checks they rest on. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val host = Host()

    @Before
    fun toLogin() {
        StandIn.reset()
        // Storing consent skips the consent dialog; with no session, the launcher must route to
        // LoginActivity.
        AppFlow.prefs().edit().putBoolean("has_agreed_to_policy", true).commit()
        assertTrue(host.launch() is LoginActivity)
    }

    /**
     * Each click on the box toggles it, so agree=true assumes the box is unticked; the primary
     * button then submits whichever mode the screen is in.
     */
    private fun submit(agree: Boolean = true) {
        if (agree) host.click(R.id.cb_agreement)
        host.click(R.id.btn_primary)
    }

    /**
     * The expected toast confirms the request went out before the code StandIn recorded for that
     * phone is read back.
     */
    private fun sendCode(phone: String): String {
        host.type(R.id.et_phone, phone)
        host.expectToast("验证码已发送") { host.click(R.id.btn_get_code) }
        return StandIn.smsCode(phone)
    }

    @Test
    fun passwordLoginOpensHomeAndKeepsTheSession() {
        host.type(R.id.et_phone, AppFlow.PHONE)
        host.type(R.id.et_password, AppFlow.PASSWORD)
        submit()
        assertTrue(host.awaitNext() is DeviceListActivity)
        assertEquals("登录成功", host.toast())
        // The session is stored under AppFlow.USER_ID, the account StandIn holds for
        // AppFlow.PHONE.
        assertEquals(AppFlow.USER_ID, AppFlow.prefs().getInt("user_id", 0))
        assertTrue(AppFlow.prefs().getString("login_history", "")!!.contains(AppFlow.PHONE))
        // The stored token opens the account: the home screen lists the user's devices.
        StandIn.awaitMain { host.visibleText().contains("CP1001") }
    }

    @Test
    fun codeLoginUsesTheSmsCode() {
        host.click(R.id.tv_switch_login_type)
        host.type(R.id.et_code, sendCode("13800000002"))
        submit()
        assertTrue(host.awaitNext() is DeviceListActivity)
        // The stored id 10002 shows that the code alone signed in the account StandIn holds for
        // that phone, with no password typed.
        assertEquals(10002, AppFlow.prefs().getInt("user_id", 0))
    }

    @Test
    fun registerCreatesTheAccountAndSignsIn() {
        host.click(R.id.btn_secondary)
        assertEquals("注册", host.text(R.id.btn_primary))
        host.type(R.id.et_code, sendCode("13900000123"))
        host.type(R.id.et_password, "abc123")
        submit()
        assertTrue(host.awaitNext() is DeviceListActivity)
        val userId = AppFlow.prefs().getInt("user_id", 0)
        assertTrue(userId > 0)
        // Signing in again through AppFlow with the new phone and password must return the same
        // id, which shows the password was stored with the account.
        assertEquals(userId, AppFlow.signIn("13900000123", "abc123"))
    }

    @Test
    fun resetPasswordThenLoginWithTheNewOne() {
        host.click(R.id.tv_forgot_password)
        assertEquals("重置密码", host.text(R.id.btn_primary))
        host.type(R.id.et_code, sendCode(AppFlow.PHONE))
        host.type(R.id.et_password, "654321")
        // A successful reset switches the screen back to login with the phone still filled in, so
        // only the new password is typed before submitting.
        host.expectToast("重置密码成功") { host.click(R.id.btn_primary) }
        assertEquals("登录", host.text(R.id.btn_primary))

        host.type(R.id.et_password, "654321")
        submit()
        assertTrue(host.awaitNext() is DeviceListActivity)
    }

    @Test
    fun refusedLoginsShowTheirMessages() {
        // Ticking the box first keeps the agreement prompt out of the way. The checks then run in
        // order: phone format, then password length (five characters fail), then the server's
        // wrong-password and unknown-account replies.
        host.click(R.id.cb_agreement)
        host.click(R.id.btn_primary)
        assertEquals("请输入正确的手机号", host.toast())
        host.type(R.id.et_phone, AppFlow.PHONE)
        host.type(R.id.et_password, "12345")
        host.click(R.id.btn_primary)
        assertEquals("密码不能少于6位", host.toast())
        host.type(R.id.et_password, "000000")
        host.expectToast("账号或密码错误") { host.click(R.id.btn_primary) }
        host.type(R.id.et_phone, "13912345678")
        host.expectToast("账号不存在") { host.click(R.id.btn_primary) }

        // Without the box ticked the agreement is asked first; agreeing ticks it and goes on.
        host.click(R.id.cb_agreement)
        host.type(R.id.et_phone, "13800000009")
        host.type(R.id.et_password, AppFlow.PASSWORD)
        host.click(R.id.btn_primary)
        host.click(R.id.btn_agree, host.dialog().window!!.decorView)
        assertTrue(host.screen.findViewById<CheckBox>(R.id.cb_agreement).isChecked)
        // The banned user gets the ban dialog with the server's message.
        StandIn.awaitMain { host.shownDialogs().any { it.findViewById<View>(R.id.tv_dialog_message) != null } }
        val ban = host.dialog().window!!.decorView
        assertEquals("用户您好", host.text(R.id.tv_dialog_title, ban))
        assertEquals("您的账号已被封禁，请联系客服", host.text(R.id.tv_dialog_message, ban))
        host.click(R.id.btn_dialog_confirm, ban)
        // Confirming closes the ban dialog and leaves no other dialog open.
        assertTrue(host.shownDialogs().isEmpty())

        // In code mode, an empty code field is refused with its own message.
        host.click(R.id.tv_switch_login_type)
        host.click(R.id.btn_primary)
        assertEquals("请输入验证码", host.toast())
    }

    @Test
    fun smsCountdownBlocksResendForSixtySeconds() {
        host.click(R.id.tv_switch_login_type)
        val code = sendCode(AppFlow.PHONE)
        assertFalse(host.screen.findViewById<View>(R.id.btn_get_code).isEnabled)
        assertEquals("60s", host.text(R.id.btn_get_code))
        // A click during the countdown sends nothing new, as the unchanged code below shows. After
        // 30 s the label reads 30s. After 31 s more (61 in all) the label and button are restored,
        // and a new send yields a different code.
        host.click(R.id.btn_get_code)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals("30s", host.text(R.id.btn_get_code))
        assertEquals(code, StandIn.smsCode(AppFlow.PHONE))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertEquals("获取验证码", host.text(R.id.btn_get_code))
        assertTrue(host.screen.findViewById<View>(R.id.btn_get_code).isEnabled)
        assertNotEquals(code, sendCode(AppFlow.PHONE))
    }
}
