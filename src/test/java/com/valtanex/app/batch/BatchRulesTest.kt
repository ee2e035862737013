/*
 * Checks the rules that batch work, authorization and transfer rest on, by changing the seed or
 * the server state and then reading what the screens show. Seeded tests edit the seed with
 * Server.seed before AppFlow.signIn; posting tests reset StandIn and sign in before their
 * Server.data calls. Rows are read as text through Ui, and toasts through Ui.toast or
 * Ui.awaitToast.
 */
package com.valtanex.app.batch

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.valtanex.app.AuthRecordActivity
import com.valtanex.app.BatchRestoreFactoryActivity
import com.valtanex.app.BatchUninstallActivity
import com.valtanex.app.DeviceAuthActivity
import com.valtanex.app.DeviceSelectActivity
import com.valtanex.app.R
import com.valtanex.app.TransferRecordActivity
import com.valtanex.app.testing.AppFlow
import com.valtanex.app.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules batch work, authorization and transfer rest on. */
@RunWith(RobolectricTestRunner::class)
class BatchRulesTest {

    /**
     * A getter, so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun devicesOf(seed: JsonObject) = seed.getAsJsonArray("devices").map { it.asJsonObject }

    @Test
    fun disabledDevicesAreKeptOutOfFactoryResetAndAuthorization() {
        // Status 4 on device 1005 is what makes it show as disabled below.
        Server.seed { seed -> devicesOf(seed).first { it.get("phone_id").asInt == 1005 }.addProperty("status", 4) }
        AppFlow.signIn()

        val reset = AppFlow.launch(BatchRestoreFactoryActivity::class.java)
        val row = Ui.awaitRow(reset.findViewById(R.id.recycler_view), "CP1005")
        assertTrue("禁用" in Ui.texts(row))
        row.performClick()
        assertEquals("设备已禁用，无法恢复出厂", Ui.toast())
        // The tap on the disabled row only toasts: the count stays at 0 of the 5 devices.
        assertEquals("已选中 0/5 台设备", reset.findViewById<TextView>(R.id.tv_selected_count).text.toString())

        // With exclude_disabled_devices true the picker leaves CP1005 out entirely rather than
        // showing it disabled.
        val picker = AppFlow.launch(DeviceSelectActivity::class.java,
            Intent(app, DeviceSelectActivity::class.java).putExtra("exclude_disabled_devices", true))
        val list = picker.findViewById<RecyclerView>(R.id.recycler_view)
        // CP1001 showing proves the list has loaded, so the absence of CP1005 is not a loading
        // gap.
        Ui.awaitRow(list, "CP1001")
        assertTrue(Ui.rowTexts(list).none { "CP1005" in it })
    }

    @Test
    fun appOperationReportsEachDeviceAndStaysOpenOnAFailure() {
        StandIn.reset()
        AppFlow.signIn()
        // The screen is opened directly with devices 1001 and 1005 in MODE_START, not from the
        // batch sheet.
        val intent = Intent(app, BatchUninstallActivity::class.java)
            .putExtra(BatchUninstallActivity.EXTRA_SELECTED_DEVICE_IDS, intArrayOf(1001, 1005))
            .putExtra(BatchUninstallActivity.EXTRA_OPERATION_MODE, BatchUninstallActivity.MODE_START)
        val page = AppFlow.launch(BatchUninstallActivity::class.java, intent)
        val apps = page.findViewById<RecyclerView>(R.id.rv_apps)
        Ui.awaitRow(apps, "便签").performClick()
        page.findViewById<View>(R.id.btn_confirm).performClick()
        Ui.confirm()
        // The maintenance device (1005) fails, the other starts the app: the page stays for a retry.
        Ui.awaitToast("启动完成，成功1，失败1")
        assertFalse(page.isFinishing)

        Ui.row(page.findViewById(R.id.rv_devices), "CP1005").performClick()
        // The second run begins only once confirm is enabled again after the first.
        StandIn.awaitMain { page.findViewById<View>(R.id.btn_confirm).isEnabled }
        page.findViewById<View>(R.id.btn_confirm).performClick()
        Ui.confirm()
        Ui.awaitToast("启动完成，成功1，失败0")
        assertTrue(page.isFinishing)
    }

    @Test
    fun authorizationIsRefusedBeyondTheDeviceTimeAndRecordsLabelExpiryAndPermission() {
        Server.seed { seed ->
            val auths = seed.getAsJsonArray("auths")
            val base = auths[0].asJsonObject
            // deepCopy keeps each grant apart from base and from the others, so these addProperty
            // calls leave the seed's first grant unchanged.
            fun grant(id: Int, no: String, phoneId: Int, permission: Int, end: String) = base.deepCopy().apply {
                addProperty("id", id); addProperty("auth_no", no); addProperty("phone_id", phoneId)
                addProperty("device_designation", "CP$phoneId"); addProperty("permission", permission)
                addProperty("start_time", "-2d"); addProperty("end_time", end)
            }
            // 902 ends an hour ago with permission 2; 903 and 904 share auth_no AU20240101000003
            // on two devices with permissions 2 and 1, and the records screen is expected to show
            // them as one row.
            auths.add(grant(902, "AU20240101000002", 1001, 2, "-1h"))
            auths.add(grant(903, "AU20240101000003", 1001, 2, "+1d"))
            auths.add(grant(904, "AU20240101000003", 1005, 1, "+1d"))
        }
        AppFlow.signIn()

        // 1003 has 12 hours left: a one-day grant is refused before any request.
        val auth = AppFlow.launch(DeviceAuthActivity::class.java, Intent(app, DeviceAuthActivity::class.java)
            .putParcelableArrayListExtra("selected_devices", ArrayList(listOf(phoneInfo(1003)))))
        // The form is filled completely, so the duration rule is the one that fails.
        auth.findViewById<EditText>(R.id.et_auth_account).setText("10002")
        auth.findViewById<EditText>(R.id.et_auth_duration).setText("1")
        auth.findViewById<View>(R.id.layout_agreement).performClick()
        auth.findViewById<View>(R.id.btn_confirm_auth).performClick()
        assertEquals("您授权的时长超过设备“云机-03”的剩余时长，请调整", Ui.toast())

        val records = AppFlow.launch(AuthRecordActivity::class.java)
        val list = records.findViewById<RecyclerView>(R.id.recycler_view)
        Ui.awaitRow(list, "AU20240101000003")
        val expired = Ui.texts(Ui.row(list, "AU20240101000002"))
        // The ended grant shows as expired and keeps its permission label.
        assertTrue(expired.toString(), "已失效" in expired && "可操控" in expired)
        val mixed = Ui.texts(Ui.row(list, "AU20240101000003"))
        assertTrue(mixed.toString(), "多种权限" in mixed && "2台设备" in mixed && "授权管理" in mixed)
    }

    /**
     * Builds a DeviceInfo from the server's JSON for the device, which the auth screen takes as a
     * parcelable extra.
     */
    private fun phoneInfo(phoneId: Int) =
        com.google.gson.Gson().fromJson(Server.device(phoneId), com.valtanex.app.network.model.DeviceInfo::class.java)

    @Test
    fun transfersGroupByNumberWithPendingFirst() {
        StandIn.reset()
        AppFlow.signIn()
        Server.data("POST", "api/app/transfer/initiate", """{"phone_id":[1002],"target_user_id":"10002","factory_reset":false,"need_transfer_code":false}""")
        // Three transfers cover four devices; the record at index 0 of the list is then cancelled.
        Server.data("POST", "api/app/transfer/initiate", """{"phone_id":[1001,1003],"target_user_id":"10002","factory_reset":false,"need_transfer_code":true}""")
        Server.data("POST", "api/app/transfer/initiate", """{"phone_id":[1005],"target_user_id":"10002","factory_reset":false,"need_transfer_code":true}""")
        val newest = Server.data("POST", "api/app/transfer/records", """{"page":1,"pageSize":10,"direction":1}""")
            .getAsJsonArray("list")[0].asJsonObject.get("transfer_code").asString
        Server.data("POST", "api/app/transfer/cancel", """{"transfer_code":"$newest"}""")

        val page = AppFlow.launch(TransferRecordActivity::class.java)
        val list = page.findViewById<RecyclerView>(R.id.rv_transfer_records)
        // Three rows, one per transfer, even though four devices take part.
        StandIn.awaitMain { Ui.rows(list).size == 3 }
        val statuses = Ui.rows(list).map { it.findViewById<TextView>(R.id.tv_status_count).text.toString() }
        // The two-device pending transfer is listed first, then the cancelled one, then the
        // succeeded one.
        assertEquals(listOf("待确认 2 台", "已取消/过期 1 台", "转移成功 1 台"), statuses)
    }
}
