/*
 * Drives buying end to end on the real screens against the StandIn server, which is reset before
 * each test and the user signed in. orderThroughPurchaseSheet goes from the profile to the
 * purchase screen, the order sheet and the pay button. It stops at the toast saying WeChat is
 * missing, by which point an order exists at the server. Both tests start from there. The second
 * test then plays WeChat's reply into WXPayEntryActivity and checks the order afterwards.
 */
package com.valtanex.app.buy

import android.os.Bundle
import android.widget.CheckBox
import android.widget.LinearLayout
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelpay.PayResp
import com.valtanex.app.ProfileActivity
import com.valtanex.app.PurchaseActivity
import com.valtanex.app.R
import com.valtanex.app.buy.BuyFlow.awaitToast
import com.valtanex.app.buy.BuyFlow.click
import com.valtanex.app.buy.BuyFlow.orders
import com.valtanex.app.buy.BuyFlow.sheet
import com.valtanex.app.buy.BuyFlow.text
import com.valtanex.app.testing.AppFlow
import com.valtanex.app.testing.StandIn
import com.valtanex.app.wxapi.WXPayEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Browse and buy, the order sheet, WeChat's pay result. */
@RunWith(RobolectricTestRunner::class)
class PurchaseJobsTest {
    @Before
    fun setUp() {
        // Resetting before sign-in gives each test the seed's state, where the order made here is
        // the only one.
        StandIn.reset()
        AppFlow.signIn()
    }

    /** Profile → buy → the default package's sheet → WeChat: an unpaid order, and no WeChat here. */
    private fun orderThroughPurchaseSheet(): PurchaseActivity {
        val profile = AppFlow.launch(ProfileActivity::class.java)
        click(profile, R.id.btn_buy_device)
        val purchase = AppFlow.next(profile) as PurchaseActivity
        // Two package cards mean the packages have loaded, and only then is the buy bar pressed.
        StandIn.awaitMain { purchase.findViewById<LinearLayout>(R.id.package_container).childCount == 2 }
        click(purchase, R.id.bottom_buy_container)
        val view = sheet(purchase, "PurchaseBottomSheet")
        assertEquals("标准型天卡", text(view, R.id.tv_vip_title))
        assertEquals("¥2.50", text(view, R.id.tv_total_price))
        view.findViewById<CheckBox>(R.id.cb_agreement).isChecked = true
        view.findViewById<android.view.View>(R.id.btn_pay_now).performClick()
        // No WeChat app exists under Robolectric, so paying stops at this toast once the order is
        // placed.
        awaitToast("请先安装微信客户端")
        return purchase
    }

    @Test
    fun buyingFromTheProfileLeavesAnUnpaidOrderAndAsksForWechat() {
        orderThroughPurchaseSheet()
        val order = orders().single()
        assertEquals("购买" to "标准型天卡", order.orderType to order.packageName)
        assertEquals("2.50" to "待支付", order.payAmount to order.statusText)
    }

    @Test
    fun wechatSuccessIsRefusedByTheStandInAndTheScreenReturnsToThePurchase() {
        orderThroughPurchaseSheet()
        // The order number the app saved when ordering, compared with the server's record at the
        // end.
        val orderNum = AppFlow.prefs().getString("current_order_id", "")!!
        // WeChat answers through the SDK's own channel, as the WeChat app does.
        val app = RuntimeEnvironment.getApplication()
        val args = MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = WXPayEntryActivity::class.java.name
            // errCode 0 is the WeChat SDK's success code, written into the bundle the entry screen
            // will read.
            bundle = Bundle().also { PayResp().apply { errCode = 0 }.toBundle(it) }
                .apply { putString("wx_token_key", "com.tencent.mm.openapi.token") }
            content = "weixin://sendresp?appid=wx-standin"
        }
        assertTrue(MMessageActV2.send(app, args))
        // send() only starts an activity, which Robolectric records but does not run, so the
        // recorded intent is launched by hand.
        val delivered = shadowOf(app).nextStartedActivity
        val entry = AppFlow.launch(WXPayEntryActivity::class.java, delivered)

        awaitToast("支付成功")
        assertTrue(entry.isFinishing)
        // On success the entry screen finishes and starts the purchase screen.
        assertEquals(PurchaseActivity::class.java.name, shadowOf(entry).nextStartedActivity.component!!.className)
        // The screen tells the stand-in; it refuses, as the order is unpaid, and the screen only logs that.
        StandIn.awaitMain { ShadowLog.getLogsForTag("WXPayEntryActivity").any { it.msg.contains("订单尚未支付") } }
        // After the success reply the order keeps its number and its unpaid status.
        assertEquals(orderNum to "待支付", orders().single().let { it.orderNum to it.statusText })
    }
}
