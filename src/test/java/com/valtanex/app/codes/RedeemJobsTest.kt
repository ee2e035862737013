/*
 * Robolectric tests of code redemption, reached through the profile screen and the redemption type
 * screen. redeem types a batch, taps activate and returns the ExchangeResultDialog sheet, whose
 * stats and failure tabs are then checked. The expected device counts, expiry times and record
 * rows are read back afterwards.
 */
package com.valtanex.app.codes

import android.view.View
import android.widget.EditText
import com.valtanex.app.ActivationCodeActivity
import com.valtanex.app.ExchangeRecordActivity
import com.valtanex.app.ProfileActivity
import com.valtanex.app.R
import com.valtanex.app.RedemptionTypeActivity
import com.valtanex.app.buy.BuyFlow.awaitRows
import com.valtanex.app.buy.BuyFlow.awaitToast
import com.valtanex.app.buy.BuyFlow.click
import com.valtanex.app.buy.BuyFlow.devices
import com.valtanex.app.buy.BuyFlow.pickDevice
import com.valtanex.app.buy.BuyFlow.sheet
import com.valtanex.app.buy.BuyFlow.text
import com.valtanex.app.testing.AppFlow
import com.valtanex.app.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Locale

/** Redeeming a code for a new device or to renew one, the result dialog and the records. */
@RunWith(RobolectricTestRunner::class)
class RedeemJobsTest {
    /**
     * Runs before each test: StandIn.reset and then AppFlow.signIn, in that order.
     */
    @Before
    fun setUp() {
        StandIn.reset()
        AppFlow.signIn()
    }

    /** Profile → redeem → the new or renew entry: the code screen. */
    private fun codeScreen(entry: Int): ActivationCodeActivity {
        // Each step takes the activity that the previous tap started, so the order of the taps
        // matters.
        val profile = AppFlow.launch(ProfileActivity::class.java)
        click(profile, R.id.btn_redeem_device)
        val type = AppFlow.next(profile) as RedemptionTypeActivity
        click(type, entry)
        return AppFlow.next(type) as ActivationCodeActivity
    }

    private fun redeem(screen: ActivationCodeActivity, codes: String): View {
        screen.findViewById<EditText>(R.id.et_activation_codes).setText(codes)
        click(screen, R.id.btn_activate)
        // Returns the result sheet that activate opens.
        return sheet(screen, "ExchangeResultDialog")
    }

    @Test
    fun aNewCodeAddsADevice() {
        val screen = codeScreen(R.id.btn_redeem_new)
        val result = redeem(screen, "NEWCODE0001")
        awaitToast("兑换成功1个")
        assertEquals("成功：1 失败：0", text(result, R.id.tv_stats))
        // The device count becomes 6 after one successful new code.
        assertEquals(6, devices().size)
        // The input field is emptied after a successful batch.
        assertEquals("", text(screen.window.decorView, R.id.et_activation_codes))
    }

    @Test
    fun aRenewCodeExtendsTheDeviceChosenInThePicker() {
        val screen = codeScreen(R.id.btn_redeem_renew)
        click(screen, R.id.ll_select_renew_device)
        pickDevice(screen, 5, "CP1003")
        // The renew screen shows the chosen device's name and designation.
        assertEquals("云机-03 (云号: CP1003)", text(screen.window.decorView, R.id.tv_selected_device_count))

        val result = redeem(screen, "RENEWCODE01")
        assertEquals("成功：1 失败：0", text(result, R.id.tv_stats))
        // The seed's CP1003 had 12 hours left; the code adds 7 days.
        val overTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(devices().first { it.phone_id == 1003 }.over_time)!!.time
        // The expected time left is 12 hours plus 7 days, which is 7.5 days. The tolerance of 0.01
        // of a day (86,400,000 ms) is about 14.4 minutes.
        assertEquals(7.5, (overTime - System.currentTimeMillis()) / 86_400_000.0, 0.01)
    }

    @Test
    fun aBatchResultSortsTheFailuresAndTheRecordsListTheUsedCodes() {
        val screen = codeScreen(R.id.btn_redeem_new)
        // The blank line is skipped, leaving four codes: one succeeds and three fail.
        val result = redeem(screen, "NEWCODE0001\n\nOLDCODE0001\nUSEDCODE001\nNOSUCHCODE")
        assertEquals("成功：1 失败：3", text(result, R.id.tv_stats))
        // Each failure falls in a different category, so three categories count 1 and the
        // no-device category counts 0.
        assertEquals(
            listOf("无效 (1)", "已过期 (1)", "已使用 (1)", "无设备分配 (0)"),
            listOf(R.id.btn_invalid, R.id.btn_expired, R.id.btn_used, R.id.btn_no_device).map { text(result, it) }
        )
        // The expired tab narrows the failure list to its single entry.
        result.findViewById<View>(R.id.btn_expired).performClick()
        val failed = awaitRows(result.findViewById(R.id.rv_failure_list)).single()
        assertEquals("OLDCODE0001" to "兑换码已过期", text(failed, R.id.tv_failure_code) to text(failed, R.id.tv_failure_message))

        click(screen, R.id.iv_records)
        val records = AppFlow.next(screen) as ExchangeRecordActivity
        // The records screen counts 2 records.
        StandIn.awaitMain { text(records.window.decorView, R.id.tv_record_count) == "共 2 条记录" }
        val rows = awaitRows(records.findViewById(R.id.recycler_view), 2)
        // The duration texts appear in this order.
        assertEquals(listOf("30天/1台", "1天/1台"), rows.map { text(it, R.id.tv_duration) })
    }
}
