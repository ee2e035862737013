/*
 * Walks a signed-in user from the profile into the account centre and through its avatar,
 * nickname, password, phone and cancellation screens. Each change is checked in the StandIn
 * server's copy of the user, through AccountFlow, and in the app's prefs or its last toast. setUp
 * resets StandIn and signs in before every test. accountCentre returns only once the registration
 * time is filled, so the user's data has been shown. Gallery is the content provider that the
 * avatar picker's answer points to.
 */
package com.valtanex.app.account

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import com.valtanex.app.AccountCenterActivity
import com.valtanex.app.LoginActivity
import com.valtanex.app.ProfileActivity
import com.valtanex.app.R
import com.valtanex.app.testing.AppFlow
import com.valtanex.app.testing.StandIn
import com.valtanex.app.utils.UserAvatarHelper
import java.io.ByteArrayInputStream
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The profile's account centre and the screens it opens, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountCenterTest {

    @Before
    fun setUp() {
        StandIn.reset()
        AppFlow.signIn()
    }

    /** Profile → header → account centre, once it has shown the user. */
    private fun accountCentre(): AccountCenterActivity {
        val centre = AccountFlow.open(AppFlow.launch(ProfileActivity::class.java), R.id.layout_profile_header) as AccountCenterActivity
        // An empty registration time means the user info has not been shown yet. Waiting keeps
        // later clicks off a half-filled screen.
        StandIn.awaitMain { centre.findViewById<TextView>(R.id.tv_center_reg_time).text.isNotEmpty() }
        return centre
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun pickedAvatarIsUploadedKeptByTheServerAndShown() {
        val centre = accountCentre()
        centre.click(R.id.btn_avatar)
        // The avatar button must start the system content picker for a result.
        val pick = shadowOf(centre).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)

        // The picker answers with an image that a gallery app shares.
        val app = RuntimeEnvironment.getApplication()
        val image = Uri.parse("content://gallery/portrait.png")
        // Registers Gallery under the gallery authority so the image URI resolves. Its query
        // supplies the display name, while the bytes come from the input stream registered next.
        Robolectric.setupContentProvider(Gallery::class.java, "gallery")
        shadowOf(app.contentResolver).registerInputStream(image, ByteArrayInputStream(Gallery.PNG))
        // Answers the pick as a successful result carrying the image URI.
        shadowOf(centre).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(image))
        StandIn.awaitMain { AccountFlow.toast() == "头像更新成功" }

        // The server keeps the uploaded bytes: fetching head_img_url returns the exact PNG array,
        // and the app caches that same URL.
        val url = AccountFlow.me().get("head_img_url").asString
        assertArrayEquals(Gallery.PNG, URL(url).readBytes())
        assertEquals(url, UserAvatarHelper.getCachedAvatarUrl(app))
    }

    @Test
    fun nicknameEditedFromTheAccountCentreIsSaved() {
        val edit = AccountFlow.open(accountCentre(), R.id.btn_center_nickname)
        // The edit screen starts with the seeded nickname.
        assertEquals("测试用户", edit.findViewById<EditText>(R.id.et_value).text.toString())
        edit.type(R.id.et_value, "新昵称")
        edit.click(R.id.tv_submit)
        // The screen finishing marks the save as done before both copies are checked.
        StandIn.awaitMain { edit.isFinishing }

        assertEquals("新昵称", AccountFlow.me().get("nick_name").asString)
        assertEquals("新昵称", AppFlow.prefs().getString("nick_name", null))
        assertEquals("昵称已更新", AccountFlow.toast())
    }

    @Test
    fun changedPasswordIsTheOneThatSignsIn() {
        val screen = AccountFlow.open(accountCentre(), R.id.btn_center_password)
        screen.type(R.id.et_old_pwd, AppFlow.PASSWORD)
        screen.type(R.id.et_new_pwd, "654321")
        screen.type(R.id.et_confirm_pwd, "654321")
        screen.click(R.id.btn_submit_pwd)
        StandIn.awaitMain { screen.isFinishing }

        assertEquals("密码已修改", AccountFlow.toast())
        // After the change, the old password no longer signs in and the new one does.
        assertFalse(AccountFlow.canSignIn(AppFlow.PHONE, AppFlow.PASSWORD))
        assertTrue(AccountFlow.canSignIn(AppFlow.PHONE, "654321"))
    }

    @Test
    fun boundPhoneChangesWithTheCodeSentToTheCurrentPhone() {
        val screen = AccountFlow.open(accountCentre(), R.id.btn_center_phone)
        // The code is sent to the current phone, AppFlow.PHONE, which is why smsCode is read for
        // that number and not the new one.
        screen.click(R.id.tv_get_code)
        StandIn.awaitMain { AccountFlow.toast() == "验证码已发送" }
        screen.type(R.id.et_phone, "13900000001")
        screen.type(R.id.et_code, StandIn.smsCode(AppFlow.PHONE))
        screen.click(R.id.btn_change_phone)
        StandIn.awaitMain { screen.isFinishing }

        // The new number must reach both the server's user and the locally stored phone.
        assertEquals("13900000001", AccountFlow.me().get("phone").asString)
        assertEquals("13900000001", AppFlow.prefs().getString("phone", null))
    }

    @Test
    fun accountWithoutRunningDevicesIsCancelledAndSignedOut() {
        // A second seeded account is used. Expiring device 1006 first leaves it without a running
        // device, the case this test covers.
        AppFlow.signIn("13800000002")
        StandIn.expireDevice(1006)
        val screen = AccountFlow.open(accountCentre(), R.id.btn_center_cancel_account)
        screen.click(R.id.tv_get_code)
        StandIn.awaitMain { AccountFlow.toast() == "验证码已发送" }
        screen.type(R.id.et_code, StandIn.smsCode("13800000002"))
        screen.click(R.id.btn_cancel_account)
        StandIn.awaitMain { screen.isFinishing }

        assertEquals("账号已注销", AccountFlow.toast())
        // Cancelling signs out: LoginActivity starts and the stored user_id falls back to the
        // default 0.
        assertEquals(LoginActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertEquals(0, AppFlow.prefs().getInt("user_id", 0))
        assertFalse(AccountFlow.canSignIn("13800000002", AppFlow.PASSWORD))
    }
}

/** A gallery app's provider, as the image picker's answer points at: one PNG image (its bytes registered with the resolver). */
class Gallery : ContentProvider() {
    companion object {
        /**
         * These bytes are registered with the resolver, and the avatar test expects the exact same
         * array back from the avatar URL.
         */
        val PNG = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 13, 10, 26, 10, 1, 2, 3)
    }

    override fun onCreate() = true
    override fun getType(uri: Uri) = "image/png"
    /**
     * Answers every query with one row: the URI's last segment as its display name, whatever
     * projection or selection is asked.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    /**
     * Nothing can be written: inserts return null, and deletes and updates report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
