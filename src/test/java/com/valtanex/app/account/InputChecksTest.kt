/*
 * Drives the profile-field, password, phone and real-name screens through their submit buttons and
 * checks the toast that each input raises, including the server's refusals. setUp leaves every
 * test signed in on a reset StandIn. Each attempt goes through the submit extension, which fills
 * the fields, clears recorded toasts, clicks and waits for AccountFlow to report a toast. Local
 * helpers fix the field ids so that each assertion lists only inputs, and the assertions walk the
 * checks in the order the screen applies them.
 */
package com.valtanex.app.account

import android.app.Activity
import android.view.View
import android.widget.EditText
import com.valtanex.app.ChangePasswordActivity
import com.valtanex.app.ChangePhoneActivity
import com.valtanex.app.EditProfileFieldActivity
import com.valtanex.app.R
import com.valtanex.app.RealNameAuthActivity
import com.valtanex.app.testing.AppFlow
import com.valtanex.app.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** The input checks of the profile edit, password, phone and real-name screens, and the server's refusals they show. */
@RunWith(RobolectricTestRunner::class)
class InputChecksTest {

    @Before
    fun setUp() {
        StandIn.reset()
        // Every test starts signed in as AppFlow's default user, and the phone test compares its
        // input against AppFlow.PHONE as the current number.
        AppFlow.signIn()
    }

    /** Fills [fields], taps [button] and returns the toast it leads to (waiting for the server's, if any). */
    private fun Activity.submit(button: Int, vararg fields: Pair<Int, String>): String {
        // Fields are set in the order given; an id the screen lacks makes findViewById return null
        // and setText throw.
        fields.forEach { (id, text) -> findViewById<EditText>(id).setText(text) }
        // Robolectric keeps shown toasts until ShadowToast.reset, so without it a toast from an
        // earlier submit on the same screen would still be on record for the next one.
        ShadowToast.reset()
        findViewById<View>(button).performClick()
        // A local check toasts during the click and a server reply toasts later, so a single wait
        // covers both paths.
        StandIn.awaitMain { AccountFlow.toast() != null }
        // The !! turns an absent toast into a test failure.
        return AccountFlow.toast()!!
    }

    @Test
    fun profileFieldMustBeGivenAndChanged() {
        val app = RuntimeEnvironment.getApplication()
        // The intent carries the field key and its current value, which the unchanged check
        // compares against.
        val nickname = AppFlow.launch(EditProfileFieldActivity::class.java, EditProfileFieldActivity.createIntent(app, "nick_name", "测试用户"))
        // Three spaces count as empty, and the current value with spaces around it counts as
        // unchanged, so the entry is trimmed before both checks.
        assertEquals("请输入昵称", nickname.submit(R.id.tv_submit, R.id.et_value to "   "))
        assertEquals("内容未修改", nickname.submit(R.id.tv_submit, R.id.et_value to " 测试用户 "))

        val username = AppFlow.launch(EditProfileFieldActivity::class.java, EditProfileFieldActivity.createIntent(app, "username", "tester"))
        assertEquals("请输入用户名", username.submit(R.id.tv_submit, R.id.et_value to ""))
        // Another user's name: the server refuses, the screen stays and nothing is stored.
        assertEquals("用户名已被使用", username.submit(R.id.tv_submit, R.id.et_value to "second"))
        assertFalse(username.isFinishing)
        assertEquals(null, AppFlow.prefs().getString("username", null))
    }

    @Test
    fun passwordChecksReportTheFirstFailure() {
        val screen = AppFlow.launch(ChangePasswordActivity::class.java)
        // Every call fills all three fields, so no value left by the previous attempt carries
        // over.
        fun submit(old: String, new: String, confirm: String) =
            screen.submit(R.id.btn_submit_pwd, R.id.et_old_pwd to old, R.id.et_new_pwd to new, R.id.et_confirm_pwd to confirm)

        assertEquals("请输入旧密码", submit(" ", "654321", "654321"))
        assertEquals("请输入新密码", submit("123456", "", ""))
        // Nine characters with padding still fail the length rule, so the new password is measured
        // after trimming (five letters).
        assertEquals("新密码不能少于6位", submit("123456", "  abcde  ", "  abcde  "))
        assertEquals("两次输入的新密码不一致", submit("123456", "654321", "654320"))
        // Here new equals old but the confirmation differs, and the mismatch is what is reported:
        // the confirmation check comes before the same-as-old check.
        assertEquals("两次输入的新密码不一致", submit("123456", "123456", "654321"))
        assertEquals("新密码不能与旧密码一致", submit("123456", "123456", "123456"))
        // Every local rule passes here, leaving the old password itself as the failing part.
        assertEquals("原密码错误", submit("000000", "654321", "654321"))
        assertFalse(screen.isFinishing)
    }

    @Test
    fun phoneAndIdCardChecks() {
        val phone = AppFlow.launch(ChangePhoneActivity::class.java)
        fun change(target: String, code: String) = phone.submit(R.id.btn_change_phone, R.id.et_phone to target, R.id.et_code to code)
        assertEquals("请输入需要更换的手机号", change("", "123456"))
        // 1390000000a has 11 characters but ends in a letter, so the format check covers digits as
        // well as length.
        assertEquals("请输入正确的11位手机号", change("1390000000a", "123456"))
        assertEquals("新手机号不能与当前手机号相同", change(AppFlow.PHONE, "123456"))
        assertEquals("请输入验证码", change("13900000001", ""))
        // 000000 passes the local checks, leaving the code itself to be refused.
        assertEquals("验证码错误或已过期", change("13900000001", "000000"))

        // A second signIn switches to another seed user for the real-name half of the test.
        AppFlow.signIn("13800000002")
        val auth = AppFlow.launch(RealNameAuthActivity::class.java)
        fun verify(name: String, id: String) = auth.submit(R.id.btn_submit_auth, R.id.et_real_name to name, R.id.et_id_card to id)
        assertEquals("请输入真实姓名", verify(" ", "110101199001011234"))
        // The three refused numbers are 16 digits, 18 characters ending in Y, and 18 characters
        // with X in the seventeenth place.
        assertEquals("请输入正确的身份证号", verify("李四", "1101011990010112"))
        assertEquals("请输入正确的身份证号", verify("李四", "11010119900101123Y"))
        assertEquals("请输入正确的身份证号", verify("李四", "1101011990010112X4"))
        // A 15-digit number of the old kind is accepted.
        assertEquals("实名认证成功", verify("李四", "110101900101123"))
    }
}
