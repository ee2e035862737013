/*
 * Runs the profile's coupon, order and record screens against the StandIn server's seed, which is
 * reset before each test and the user signed in. Each test checks what list rows show. Where a
 * screen changes state, the test reads the server back through RetrofitManager's API. The order
 * test first creates a renewal order through the API, then follows the order list into the order
 * detail.
 */
package com.valtanex.app.buy

import com.valtanex.app.ActivationRecordsActivity
import com.valtanex.app.ConsumptionRecordActivity
import com.valtanex.app.CouponActivity
import com.valtanex.app.OrderDetailActivity
import com.valtanex.app.ProfileActivity
import com.valtanex.app.R
import com.valtanex.app.buy.BuyFlow.awaitRows
import com.valtanex.app.buy.BuyFlow.awaitToast
import com.valtanex.app.buy.BuyFlow.click
import com.valtanex.app.buy.BuyFlow.text
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.RenewRequest
import com.valtanex.app.network.model.UCouponListRequest
import com.valtanex.app.testing.AppFlow
import com.valtanex.app.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Coupons, orders and their detail, consumption and activation records. */
@RunWith(RobolectricTestRunner::class)
class RecordJobsTest {
    @Before
    fun setUp() {
        StandIn.reset()
        AppFlow.signIn()
    }

    @Test
    fun claimingACouponFromTheProfileMakesItTheUsersAtTheStandIn() {
        val profile = AppFlow.launch(ProfileActivity::class.java)
        click(profile, R.id.btn_coupons)
        val coupons = AppFlow.next(profile) as CouponActivity
        // The seed gives three coupons in this order: one usable, one expired and one still to
        // claim.
        val rows = awaitRows(coupons.findViewById(R.id.rv_coupons), 3)
        assertEquals(listOf("去使用", "已过期", "领取"), rows.map { text(it, R.id.btn_coupon_action) })
        // Claims the third coupon through its action button.
        rows[2].findViewById<android.view.View>(R.id.btn_coupon_action).performClick()
        awaitToast("领取成功")

        // Read back from the server: coupon 1 is now the user's and unused.
        val mine = RetrofitManager.apiService.getUCouponList(UCouponListRequest(AppFlow.USER_ID)).execute().body()!!.data.list
        assertEquals("UNUSED", mine.first { it.coupon_id == 1 }.status)
        // The list reloads by itself, and the claimed row's button turns into the same use label
        // as the first row.
        StandIn.awaitMain { rows(coupons).map { text(it, R.id.btn_coupon_action) } == listOf("去使用", "已过期", "去使用") }
    }

    private fun rows(coupons: CouponActivity) = BuyFlow.rows(coupons.findViewById(R.id.rv_coupons))

    @Test
    fun anOrderIsListedAndItsDetailOpensFromTheList() {
        // Places a renewal for device 1001 synchronously through the API. The order stays unpaid,
        // as the row then shows.
        RetrofitManager.apiService.renewRentPhone(RenewRequest(listOf(1001), AppFlow.USER_ID, true, 49.9, 30, 102, 4, 1, "安卓12", "alipay"))
            .execute()
        val profile = AppFlow.launch(ProfileActivity::class.java)
        click(profile, R.id.btn_order_record)
        val list = AppFlow.next(profile)
        // The new order is the only row in the list.
        val row = awaitRows(list.findViewById(R.id.recycler_view_orders)).single()
        assertEquals("续订-标准型月卡" to "待支付", text(row, R.id.tv_order_title) to text(row, R.id.tv_order_status))
        row.performClick()

        val detail = AppFlow.next(list) as OrderDetailActivity
        // Detail fields are read from the window's whole view tree.
        fun shown(id: Int) = text(detail.window.decorView, id)
        assertEquals("¥49.90元" to "支付宝", shown(R.id.tv_detail_real_price) to shown(R.id.tv_detail_pay_method))
        assertEquals("CP1001" to "1台", shown(R.id.tv_detail_devices) to shown(R.id.tv_detail_amount))
    }

    @Test
    fun consumptionRecordsShowTheSeedsCodeRedemption() {
        // Declared screen, started by nothing in the app.
        val records = AppFlow.launch(ConsumptionRecordActivity::class.java)
        // The seed holds one code redemption, shown as one row of one day.
        val row = awaitRows(records.findViewById(R.id.rv_consumption_records)).single()
        assertEquals("兑换码新增设备", text(row, R.id.tv_record_title))
        assertEquals("1天", text(row, R.id.tv_record_duration))
        assertEquals("USEDCODE001" to "已完成", text(row, R.id.tv_record_content) to text(row, R.id.tv_order_status))
    }

    @Test
    fun activationRecordsListTheCodesUsedForNewAndRenewedDevices() {
        // Declared screen, started by nothing in the app.
        val records = AppFlow.launch(ActivationRecordsActivity::class.java)
        // One activation, of CP1001, and the header count agrees with the single row.
        val row = awaitRows(records.findViewById(R.id.rv_activation_records)).single()
        assertEquals("新增" to "CP1001", text(row, R.id.tv_record_type) to text(row, R.id.tv_device_id))
        assertEquals("共1条记录", text(records.window.decorView, R.id.tv_record_count))
    }
}
