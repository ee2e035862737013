/*
 * Checks RealNameGuard's two gates. A user with real_name_limit 1 and no real name is stopped on
 * guarded taps and sent to RealNameAuthActivity, while buy and renew stay open. A banned account
 * gets a dialog whose only button logs out. Taps go through AccountFlow.tap; the guard's state is
 * fed with persistUserInfoState and read back with shouldBlockInteraction. setUp zeroes the
 * guard's lastInterceptAt by reflection, and unverifiedProfile waits for the block and then
 * advances the clock, so each test's first tap lies outside the guard's repeat window.
 */
package com.valtanex.app.account

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.valtanex.app.AccountCenterActivity
import com.valtanex.app.LoginActivity
import com.valtanex.app.ProfileActivity
import com.valtanex.app.PurchaseActivity
import com.valtanex.app.R
import com.valtanex.app.RealNameAuthActivity
import com.valtanex.app.RenewPackageActivity
import com.valtanex.app.network.model.UserInfo
import com.valtanex.app.testing.AppFlow
import com.valtanex.app.testing.StandIn
import com.valtanex.app.utils.RealNameGuard
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The real-name and ban gates of RealNameGuard and the verification they ask for. */
@RunWith(RobolectricTestRunner::class)
class RealNameGuardTest {

    @Before
    fun setUp() {
        StandIn.reset()
        // The guard keeps the time of its last stop for the process, while each test's clock starts anew.
        RealNameGuard::class.java.getDeclaredField("lastInterceptAt").apply { isAccessible = true }.setLong(RealNameGuard, 0L)
    }

    /** The profile of the seed's user who must verify (real_name_limit 1), once it has loaded the user. */
    private fun unverifiedProfile(): ProfileActivity {
        AppFlow.signIn("13800000003")
        val profile = AppFlow.launch(ProfileActivity::class.java)
        // The wait ties the start of the test to the moment the loaded user makes the guard block,
        // rather than to a fixed delay.
        StandIn.awaitMain { RealNameGuard.shouldBlockInteraction(profile) }
        // A moment passes before the first tap: the guard mutes repeats within 1.2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        return profile
    }

    /**
     * Each call pops one intent off Robolectric's queue of started activities, so a second call
     * reads the next start, or null when there is none.
     */
    private fun started(from: android.app.Activity) = shadowOf(from).nextStartedActivity?.component?.className

    @Test
    fun unverifiedUserIsStoppedAndSentToVerification() {
        val profile = unverifiedProfile()
        AccountFlow.tap(profile, profile.findViewById(R.id.layout_profile_header))

        assertEquals("请完成实名认证", AccountFlow.toast())
        assertEquals(RealNameAuthActivity::class.java.name, started(profile))
        // After the one start read above the queue is empty: the stopped header tap launched the
        // verification screen and not the header's own target, AccountCenterActivity, as well.
        assertNull(started(profile))
    }

    @Test
    fun verificationSubmittedFromTheRedirectLiftsTheBlock() {
        val profile = unverifiedProfile()
        AccountFlow.tap(profile, profile.findViewById(R.id.layout_profile_header))
        val auth = AppFlow.next(profile)
        auth.findViewById<EditText>(R.id.et_real_name).setText("李四")
        // An 18-character number ending in X, the form the input checks test does not refuse.
        auth.findViewById<EditText>(R.id.et_id_card).setText("11010119900101123X")
        // The verification screen itself takes taps.
        AccountFlow.tap(auth, auth.findViewById(R.id.btn_submit_auth))
        // The wait ends when the verification screen finishes itself after the submission.
        StandIn.awaitMain { auth.isFinishing }

        assertEquals("李四", AccountFlow.me().get("real_name").asString)
        AccountFlow.tap(profile, profile.findViewById(R.id.layout_profile_header))
        // With the real name stored, the same header tap now passes the guard and opens the
        // account centre.
        assertEquals(AccountCenterActivity::class.java.name, started(profile))
    }

    @Test
    fun buyAndRenewStayOpenAndOnlyAnUnmetLimitOfOneBlocks() {
        val profile = unverifiedProfile()
        AccountFlow.tap(profile, profile.findViewById(R.id.btn_buy_device))
        assertEquals(PurchaseActivity::class.java.name, started(profile))
        AccountFlow.tap(profile, profile.findViewById(R.id.btn_renew_device))
        // Both start their own screens while the profile is otherwise blocked, and neither raises
        // a toast.
        assertEquals(RenewPackageActivity::class.java.name, started(profile))
        assertNull(ShadowToast.getLatestToast())

        fun blocks(user: UserInfo): Boolean {
            // Each case stores its user first, so every call replaces the state the one before
            // left.
            RealNameGuard.persistUserInfoState(profile, user)
            return RealNameGuard.shouldBlockInteraction(profile)
        }
        // An empty list in real_name still blocks, while a name in real_name or in resl_name lifts
        // the block; a limit of 2 or null does not block in these cases.
        assertTrue(blocks(UserInfo(real_name_limit = 1, real_name = ArrayList<Any>())))
        assertFalse(blocks(UserInfo(real_name_limit = 1, resl_name = "李四")))
        assertFalse(blocks(UserInfo(real_name_limit = 1, real_name = "李四")))
        assertFalse(blocks(UserInfo(real_name_limit = 2)))
        assertFalse(blocks(UserInfo(real_name_limit = null)))
    }

    @Test
    fun bannedAccountGetsADialogWhoseOnlyWayOutLogsOut() {
        AppFlow.signIn("13800000002")
        val profile = AppFlow.launch(ProfileActivity::class.java)
        AccountFlow.ban(10002)
        // The next screen's call gets the ban reply.
        val centre = AccountFlow.open(profile, R.id.layout_profile_header)
        // Looking for the message view inside the latest dialog means only the custom dialog
        // layout ends the wait, not any other dialog.
        StandIn.awaitMain { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.tv_dialog_message) != null }

        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("您的账号已被封禁，请联系客服", dialog.findViewById<TextView>(R.id.tv_dialog_message).text.toString())
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.btn_dialog_cancel).visibility)
        // With the cancel button gone and the dialog not cancellable, confirm is the only way to
        // close it.
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.findViewById<View>(R.id.btn_dialog_confirm).performClick()

        // The default of 0 coming back means the stored user_id was removed; the account centre
        // then starts LoginActivity and finishes itself.
        assertEquals(0, AppFlow.prefs().getInt("user_id", 0))
        assertEquals(LoginActivity::class.java.name, started(centre))
        assertTrue(centre.isFinishing)
    }
}
