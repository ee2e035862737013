/*
 * Follows renewal and package changes through their screens against the StandIn server, which is
 * reset before each test and the user signed in. A test picks devices on a list screen and moves
 * on through AppFlow.next or the device picker in pickDevice. It then confirms in a pay sheet and
 * checks the order or device the server now holds through BuyFlow's orders() and devices(). Rows
 * are found by their shown text, so label formats such as "ID: CP1001" and "ID 1003" matter here.
 */
package com.valtanex.app.buy

import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.valtanex.app.BatchRenewActivity
import com.valtanex.app.DeviceUpgradeActivity
import com.valtanex.app.ProfileActivity
import com.valtanex.app.R
import com.valtanex.app.RenewPackageActivity
import com.valtanex.app.buy.BuyFlow.awaitRows
import com.valtanex.app.buy.BuyFlow.awaitToast
import com.valtanex.app.buy.BuyFlow.click
import com.valtanex.app.buy.BuyFlow.devices
import com.valtanex.app.buy.BuyFlow.orders
import com.valtanex.app.buy.BuyFlow.pickDevice
import com.valtanex.app.buy.BuyFlow.rows
import com.valtanex.app.buy.BuyFlow.sheet
import com.valtanex.app.buy.BuyFlow.text
import com.valtanex.app.testing.AppFlow
import com.valtanex.app.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Locale

/** Renew and its sheet, batch renew, a device's package change. */
@RunWith(RobolectricTestRunner::class)
class RenewJobsTest {
    @Before
    fun setUp() {
        StandIn.reset()
        AppFlow.signIn()
    }

    @Test
    fun renewingAChosenDeviceLeavesAnUnpaidRenewalOrder() {
        val profile = AppFlow.launch(ProfileActivity::class.java)
        click(profile, R.id.btn_renew_device)
        val renew = AppFlow.next(profile) as RenewPackageActivity
        // Only the devices of the chosen level (标准型) are offered, the expired CP1004 among them.
        val rows = awaitRows(renew.findViewById(R.id.rv_renew_devices), 3)
        // Sorted, because only the set of offered devices is checked, not their order.
        assertEquals(listOf("ID: CP1001", "ID: CP1003", "ID: CP1004"), rows.map { text(it, R.id.tv_device_id) }.sorted())
        rows.first { text(it, R.id.tv_device_id) == "ID: CP1001" }.performClick()
        // The 标准型月卡 card is found by its name among the package cards, and its inner container is
        // pressed.
        val cards = renew.findViewById<LinearLayout>(R.id.package_container)
        (0 until cards.childCount).map { cards.getChildAt(it) }.first { text(it, R.id.tv_package_name) == "标准型月卡" }
            .findViewById<android.view.View>(R.id.package_card_container).performClick()
        // The confirm button counts the selected devices.
        assertEquals("确定(1)", text(renew.window.decorView, R.id.btn_confirm))
        click(renew, R.id.btn_confirm)

        val view = sheet(renew, "RenewBottomSheet")
        assertEquals("已选1台设备", text(view, R.id.tv_selected_devices))
        // The user's 续费立减5元 (from ¥20) is the one usable coupon: picked, it takes ¥5 off ¥49.90.
        StandIn.awaitMain { text(view, R.id.tv_coupon_value) == "1张可用" }
        view.findViewById<android.view.View>(R.id.row_coupon).performClick()
        val picker = ShadowDialog.getLatestDialog()
        // The picker lists two coupons, and the usable one comes first because usable coupons sort
        // ahead.
        awaitRows(picker.findViewById(R.id.rv_coupon_list), 2)[0].findViewById<android.view.View>(R.id.layout_coupon_item).performClick()
        // 49.90 − 5.00 = 44.90.
        assertEquals("¥44.90", text(view, R.id.tv_total_price))
        view.findViewById<CheckBox>(R.id.cb_agreement).isChecked = true
        view.findViewById<android.view.View>(R.id.btn_pay_now).performClick()
        awaitToast("请先安装微信客户端")
        val order = orders().single()
        // The order records the discounted amount.
        assertEquals(Triple("续费", "44.90", "待支付"), Triple(order.orderType, order.payAmount, order.statusText))
        assertEquals(listOf("CP1001"), order.deviceList.map { it.deviceDesignation })
    }

    @Test
    fun batchRenewHandsTheChosenDevicesAndLevelToTheRenewScreen() {
        // Declared screen: the batch dialog that would open it has no caller.
        val batch = AppFlow.launch(BatchRenewActivity::class.java)
        val tabs = batch.findViewById<TabLayout>(R.id.tab_layout)
        // The level tabs load asynchronously. Once they are in, 标准型 is selected.
        StandIn.awaitMain { tabs.tabCount == 2 }
        assertEquals("标准型", tabs.getTabAt(tabs.selectedTabPosition)!!.text)
        val rows = awaitRows(batch.findViewById(R.id.rv_devices), 2)
        // Batch rows label devices as "ID 1003", unlike the renew screen's "ID: CP1003".
        rows.first { text(it, R.id.tv_device_id) == "ID 1003" }.performClick()
        click(batch, R.id.btn_next)

        val renew = AppFlow.next(batch) as RenewPackageActivity
        // The selected level reaches the renew screen as vipId 1.
        assertEquals(1, renew.intent.getIntExtra("vipId", 0))
        awaitRows(renew.findViewById(R.id.rv_renew_devices), 3)
        // The renew screen lists all three devices of the level but counts only the one handed
        // over as chosen.
        assertEquals("选择续费设备(1)", text(renew.window.decorView, R.id.tv_device_count))
    }

    @Test
    fun uncheckingOneDeviceAfterSelectAllKeepsTheOthersChosen() {
        val batch = AppFlow.launch(BatchRenewActivity::class.java)
        val list = batch.findViewById<RecyclerView>(R.id.rv_devices)
        awaitRows(list, 3)
        // Select-all ticks all three rows, and one row click then unticks 1003, leaving 2.
        click(batch, R.id.cb_select_all)
        rows(list).first { text(it, R.id.tv_device_id) == "ID 1003" }.performClick()
        assertEquals("(2台标准型设备)", text(batch.window.decorView, R.id.tv_selected_count))
    }

    @Test
    fun zeroCostDowngradeFromTheProfileChangesTheDeviceAtTheStandIn() {
        val profile = AppFlow.launch(ProfileActivity::class.java)
        click(profile, R.id.btn_upgrade_device)
        // The picker lists 4 devices. CP1002 is chosen, and the result goes back to the profile.
        pickDevice(profile, 4, "CP1002")

        val upgrade = AppFlow.next(profile) as DeviceUpgradeActivity
        // The first package of the first level (标准型天卡) is previewed: its remaining value buys 10 days.
        StandIn.awaitMain { text(upgrade.window.decorView, R.id.tv_remain_days) != "--" }
        // For the previewed package the button carries the downgrade label.
        assertEquals("确认降级", text(upgrade.window.decorView, R.id.btn_confirm))
        click(upgrade, R.id.btn_confirm)
        val view = sheet(upgrade, "DeviceUpgradePaySheet")
        view.findViewById<CheckBox>(R.id.cb_agreement).isChecked = true
        view.findViewById<android.view.View>(R.id.btn_pay_now).performClick()
        // The downgrade completes at the server, the success toast shows and the screen finishes.
        awaitToast("降级成功")
        assertTrue(upgrade.isFinishing)

        val device = devices().first { it.phone_id == 1002 }
        // The device now belongs to level 1.
        assertEquals(1, device.vip_id)
        // Days left are the expiry minus now in milliseconds, divided by 86,400,000 per day.
        // over_time is parsed in the default time zone.
        val days = (SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(device.over_time)!!.time - System.currentTimeMillis()) / 86_400_000.0
        // The 0.1-day tolerance is about 2.4 hours.
        assertEquals(10.0, days, 0.1)
    }
}
