/*
 * Runs each batch and device-handover job end to end: uninstall, restart and factory reset across
 * chosen devices, granting a device to another account, extending and cancelling that grant,
 * transferring, receiving and cancelling transfers, and replacing a device. Screens are reached
 * from the home batch sheet through Ui, from a profile grid button through profile, or launched
 * directly. Each job is checked twice: by the toast through Ui and by the data through Server,
 * whose data helper also posts requests to set up or read state. Rows are located by their text
 * with Ui.awaitRow before they are tapped.
 */
package com.valtanex.app.batch

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.valtanex.app.AuthRecordActivity
import com.valtanex.app.BatchRestartActivity
import com.valtanex.app.BatchRestoreFactoryActivity
import com.valtanex.app.BatchUninstallActivity
import com.valtanex.app.DeviceAuthActivity
import com.valtanex.app.DeviceReplaceActivity
import com.valtanex.app.DeviceReplaceRecordActivity
import com.valtanex.app.DeviceTransferActivity
import com.valtanex.app.ProfileActivity
import com.valtanex.app.R
import com.valtanex.app.TransferRecordActivity
import com.valtanex.app.testing.AppFlow
import com.valtanex.app.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

/** The jobs of batch device work, sharing, transfer and replacement, each from the screen that opens it. */
@RunWith(RobolectricTestRunner::class)
class BatchJobsTest {

    @Before
    fun signIn() {
        StandIn.reset()
        AppFlow.signIn()
    }

    /**
     * Opens the profile, clicks one of its buttons and returns the screen it started; callers cast
     * it to the type they expect, and a wrong cast throws ClassCastException.
     */
    private fun profile(button: Int) = AppFlow.launch(ProfileActivity::class.java).let { profile ->
        profile.findViewById<View>(button).performClick()
        AppFlow.next(profile)
    }

    @Test
    fun uninstallFromTheHomeBatchSheetRemovesTheAppFromTheDevice() {
        val home = Ui.home()
        // The designation CP1001 pairs with phone id 1001 throughout these tests, as the Server
        // checks read it.
        Ui.selectOnHome(home, "CP1001")
        val page = Ui.batchMore(home, R.id.btn_more_uninstall) as BatchUninstallActivity
        val apps = page.findViewById<RecyclerView>(R.id.rv_apps)
        Ui.awaitRow(apps, "小游戏").performClick()
        page.findViewById<View>(R.id.btn_confirm).performClick()
        // Ui.confirm answers the confirmation dialog that the button opens.
        Ui.confirm()

        // One device was chosen, so the summary counts one success and no failure.
        Ui.awaitToast("卸载完成，成功1，失败0")
        assertFalse("com.example.game" in Server.apps(1001))
        // The list must refresh by itself: the removed app is gone while another app still shows,
        // so an empty list does not pass.
        StandIn.awaitMain { Ui.rowTexts(apps).none { "小游戏" in it } && Ui.rowTexts(apps).any { "便签" in it } }
    }

    @Test
    fun batchRestartSendsTheChosenDevicesIntoRestart() {
        // The batch sheet that opens this screen (showBatchOperationDialog) has no caller: started as declared.
        val page = AppFlow.launch(BatchRestartActivity::class.java)
        val list = page.findViewById<RecyclerView>(R.id.recycler_view)
        // Waiting for a row on the first tab makes sure the list has loaded before the tab switch.
        Ui.awaitRow(list, "CP1003")
        page.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        // The second tab lists CP1001 and not CP1003; the wait checks both so that it ends only
        // once the new tab's rows are shown.
        StandIn.awaitMain { Ui.rowTexts(list).let { rows -> rows.any { "CP1001" in it } && rows.none { "CP1003" in it } } }
        val row = Ui.row(list, "CP1001")
        // The row's texts serve as the failure message, so a failure shows what the row held.
        assertTrue(Ui.texts(row).toString(), "在线" in Ui.texts(row))
        row.performClick()
        page.findViewById<View>(R.id.btn_confirm).performClick()
        Ui.confirm()

        Ui.awaitToast("重启指令已下发")
        assertTrue(page.isFinishing)
        val device = Server.device(1001)
        assertFalse(device.get("online_status").asBoolean)
        // The server marks the restarted device offline with its restart hint at once.
        assertEquals("设备重启中", device.get("offline_hint").asString)
    }

    @Test
    fun batchFactoryResetAsksTwiceThenResetsTheDevice() {
        // The game is uninstalled first, so its presence after the reset, checked at the end,
        // shows the reset brought the device's apps back.
        Server.data("POST", "api/app/deviceApp/operate", """{"device_ids":[1001],"packages":["com.example.game"],"operation":"uninstall"}""")
        val page = AppFlow.launch(BatchRestoreFactoryActivity::class.java)
        Ui.awaitRow(page.findViewById(R.id.recycler_view), "CP1001").performClick()
        page.findViewById<View>(R.id.btn_confirm).performClick()
        Ui.confirm()
        // The reset asks twice, so two confirmations are answered.
        Ui.confirm()

        Ui.awaitToast("恢复出厂指令已下发")
        assertTrue(page.isFinishing)
        assertEquals("恢复出厂中", Server.device(1001).get("offline_hint").asString)
        assertTrue("com.example.game" in Server.apps(1001))
    }

    @Test
    fun authorizeADeviceToAnotherUserWithViewPermission() {
        val auth = profile(R.id.btn_device_auth_list) as DeviceAuthActivity
        auth.findViewById<View>(R.id.layout_select_device).performClick()
        // The picker is started for a result, and Ui.returnResult hands its result and request
        // code back to the auth screen.
        val (request, picker) = Ui.nextForResult(auth)
        Ui.awaitRow(picker.findViewById(R.id.recycler_view), "CP1001").performClick()
        picker.findViewById<View>(R.id.btn_confirm).performClick()
        Ui.returnResult(auth, request, picker)

        auth.findViewById<EditText>(R.id.et_auth_account).setText("10002")
        auth.findViewById<EditText>(R.id.et_auth_duration).setText("2")
        // The view permission is chosen, and the agreement is ticked by tapping its layout.
        auth.findViewById<View>(R.id.item_perm_view).performClick()
        auth.findViewById<View>(R.id.layout_agreement).performClick()
        auth.findViewById<View>(R.id.btn_confirm_auth).performClick()

        Ui.awaitToast("授权成功 1 台")
        // Reading the device list with the second user's id and session shows it as that user sees
        // it, where shared devices sit under authorizedIDsData.
        val shared = Server.phones(10002, Server.secondUser()).getAsJsonArray("authorizedIDsData").map { it.asJsonObject }
        // The view-only choice is stored as permission 1.
        assertEquals(1, shared.single { it.get("phone_id").asInt == 1001 }.get("permission").asInt)
    }

    @Test
    fun authorizationRecordsShowTheSeedGrant() {
        val page = profile(R.id.btn_auth_record_grid) as AuthRecordActivity
        val row = Ui.awaitRow(page.findViewById(R.id.recycler_view), "AU20240101000001")
        val texts = Ui.texts(row)
        // Each label is checked on its own so the message names the missing one.
        listOf("已授权", "被授权用户", "用户ID:10002", "仅观看", "CP1002", "授权管理").forEach { assertTrue("$it in $texts", it in texts) }
    }

    @Test
    fun extendThenCancelAnAuthorization() {
        val records = profile(R.id.btn_auth_record_grid)
        Ui.awaitRow(records.findViewById(R.id.recycler_view), "AU20240101000001").findViewById<View>(R.id.btn_action).performClick()
        val manage = AppFlow.next(records)
        val devices = manage.findViewById<RecyclerView>(R.id.recycler_view)
        Ui.awaitRow(devices, "CP1002")
        // The grant's end time before the change, for the difference below.
        val before = authEnd()

        manage.findViewById<View>(R.id.layout_select_all).performClick()
        manage.findViewById<View>(R.id.btn_extend_auth).performClick()
        Ui.dialog().findViewById<EditText>(R.id.et_extend_duration).setText("2")
        Ui.confirm()
        Ui.awaitToast("加时成功 1 台，新到期")
        // Two entered in the duration field moves the end by 2 × 3,600,000 ms, so the field is in
        // hours.
        assertEquals(2 * 3_600_000L, authEnd() - before)

        // The page reloads the records after the change.
        Ui.awaitRow(devices, Ui.toast().substringAfter("新到期："))
        manage.findViewById<View>(R.id.layout_select_all).performClick()
        manage.findViewById<View>(R.id.btn_cancel_auth).performClick()
        Ui.confirm()
        Ui.awaitToast("取消授权成功 1 台")
        val shared = Server.phones(10002, Server.secondUser()).getAsJsonArray("authorizedIDsData")
        // Cancelling the one shared device leaves the second user with none.
        assertEquals(0, shared.size())
    }

    private fun authEnd(): Long {
        // Reads the seed grant from the records with status 0; first throws if it is not among the
        // first 50.
        val record = Server.data("POST", "api/app/auth/records", """{"page":1,"pageSize":50,"status":0}""")
            .getAsJsonArray("list").map { it.asJsonObject }.first { it.get("auth_no").asString == "AU20240101000001" }
        // SimpleDateFormat uses the default time zone, and since callers only compare two
        // readings, the zone cancels out.
        return java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(record.get("end_time").asString)!!.time
    }

    @Test
    fun transferADeviceToAnotherUser() {
        val page = profile(R.id.btn_device_transfer_list) as DeviceTransferActivity
        page.findViewById<View>(R.id.layout_select_device).performClick()
        val (request, picker) = Ui.nextForResult(page)
        Ui.awaitRow(picker.findViewById(R.id.recycler_view), "CP1001").performClick()
        picker.findViewById<View>(R.id.btn_confirm).performClick()
        Ui.returnResult(page, request, picker)
        page.findViewById<EditText>(R.id.et_target_phone).setText("10002")
        page.findViewById<View>(R.id.btn_confirm_transfer).performClick()
        // Ui.confirm runs only once the transfer's confirm dialog has appeared.
        Ui.awaitDialog("确认转移")
        Ui.confirm()

        Ui.awaitToast("转移请求已发起，转移码：")
        // The transfer code is the toast's text after the full-width colon, and must match the
        // record's transfer_code.
        val code = Ui.toast().substringAfter("转移码：")
        val record = Server.data("POST", "api/app/transfer/records", """{"page":1,"pageSize":10,"direction":1}""")
            .getAsJsonArray("list").single().asJsonObject
        assertEquals(code, record.get("transfer_code").asString)
        assertEquals(10002, record.get("to_user_id").asInt)
        // A new record has status 0; the cancel test expects 2 after cancelling.
        assertEquals(0, record.get("status").asInt)
    }

    @Test
    fun receiveAnIncomingTransferWithItsCode() {
        val page = profile(R.id.btn_transfer_record_grid) as TransferRecordActivity
        // The incoming tab lists the seed transfer TR20240101000001.
        page.findViewById<View>(R.id.tab_in).performClick()
        Ui.awaitRow(page.findViewById(R.id.rv_transfer_records), "TR20240101000001").performClick()
        val sheet = Ui.dialog()
        sheet.findViewById<View>(R.id.ll_dialog_agreement).performClick()
        sheet.findViewById<EditText>(R.id.et_dialog_code).setText("836152")
        sheet.findViewById<View>(R.id.btn_dialog_confirm).performClick()

        Ui.awaitToast("成功接收 1 台设备")
        // After receiving, device 1006 is owned by user 10001.
        assertEquals(10001, Server.device(1006).get("user_id").asInt)
    }

    @Test
    fun cancelAnOutgoingTransfer() {
        // The outgoing transfer is created through Server first, so the records list has a pending
        // entry to tap.
        Server.data("POST", "api/app/transfer/initiate", """{"phone_id":[1002],"target_user_id":"10002","factory_reset":false,"need_transfer_code":true}""")
        val page = profile(R.id.btn_transfer_record_grid)
        // The pending row is found by its status text, as its transfer number is generated.
        Ui.awaitRow(page.findViewById(R.id.rv_transfer_records), "待确认").performClick()
        Ui.confirm()

        Ui.awaitToast("已取消转移")
        val record = Server.data("POST", "api/app/transfer/records", """{"page":1,"pageSize":10,"direction":1}""")
            .getAsJsonArray("list").single().asJsonObject
        assertEquals(2, record.get("status").asInt)

        // The list reloads; a settled record opens its detail.
        Ui.awaitRow(page.findViewById(R.id.rv_transfer_records), "已取消/过期 1 台").performClick()
        val detail = AppFlow.next(page)
        Ui.awaitRow(detail.findViewById(R.id.rv_transfer_detail_devices), "CP1002")
    }

    @Test
    fun replaceAFaultyDeviceFromTheHomeBatchSheet() {
        val home = Ui.home()
        Ui.selectOnHome(home, "CP1001")
        val page = Ui.batchMore(home, R.id.btn_more_change) as DeviceReplaceActivity
        StandIn.awaitMain { Ui.texts(page.findViewById(android.R.id.content)).any { "可更换 1 台" in it } }
        // One replaceable device, whose remaining value totals ¥49.90.
        assertTrue("剩余价值合计 ¥49.90" in Ui.texts(page.findViewById(android.R.id.content)))
        page.findViewById<View>(R.id.btn_replace_now).performClick()
        // No wait here: the missing-reason toast is read straight after the click.
        assertEquals("请选择更换原因", Ui.toast())

        page.findViewById<View>(R.id.layout_reason_select).performClick()
        val reasons = ShadowPopupMenu.getLatestPopupMenu()
        // The second reason is picked by calling the shadow menu's click listener with that item.
        shadowOf(reasons).onMenuItemClickListener.onMenuItemClick(reasons.menu.getItem(1))
        page.findViewById<View>(R.id.btn_replace_now).performClick()
        Ui.confirm()

        Ui.awaitToast("更换成功 1 台")
        val mine = Server.phones().getAsJsonArray("nonExpiredIDsData").map { it.asJsonObject }
        assertTrue(mine.none { it.get("phone_id").asInt == 1001 })
        // Device 1001 leaves the user's non-expired list and exactly one device carries the
        // nickname 云机-01, so the replacement takes over that name.
        assertEquals(1, mine.count { it.get("nick_name").asString == "云机-01" })
    }

    @Test
    fun replacementRecordsShowTheSeedSwap() {
        val page = profile(R.id.btn_replace_record_grid) as DeviceReplaceRecordActivity
        val texts = Ui.texts(Ui.awaitRow(page.findViewById(R.id.rv_replace_record), "CP0990"))
        assertTrue(texts.toString(), texts.any { "CP1002" in it } && texts.any { "旧云机" in it })
    }
}
