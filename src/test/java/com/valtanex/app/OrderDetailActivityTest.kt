package com.valtanex.app

import android.content.Intent
import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OrderDetailActivityTest {

    @Test
    fun unpaidRenewOrderShowsItsFieldsAndOnlyTheSectionsItHas() {
        // The list screen passes the order row as JSON, as OrderListActivity does.
        val json = """{"order_num":"R100","order_type":"续费","package_name":"年卡","pay_amount":"99.00",
            "pay_way":"wechat","status":1,"device_list":[{"device_designation":"CP-1"}]}"""
        val intent = Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity::class.java)
            .putExtra(OrderDetailActivity.EXTRA_ORDER_JSON, json)
        val activity = Robolectric.buildActivity(OrderDetailActivity::class.java, intent).setup().get()

        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        assertEquals("R100", text(R.id.tv_detail_order_no))
        assertEquals("续订-年卡", text(R.id.tv_detail_package))
        assertEquals("待支付", text(R.id.tv_detail_status))
        assertEquals("微信支付", text(R.id.tv_detail_pay_method))
        assertEquals("CP-1", text(R.id.tv_detail_devices))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layout_detail_activate_codes).visibility)
    }
}
