package com.valtanex.app.codes

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.valtanex.app.ActivationCodeActivity
import com.valtanex.app.AddGroupDeviceActivity
import com.valtanex.app.DeviceSelectActivity
import com.valtanex.app.DeviceTransferSelectActivity
import com.valtanex.app.GroupDevicesActivity
import com.valtanex.app.GroupManageActivity
import com.valtanex.app.R
import com.valtanex.app.buy.BuyFlow.awaitRows
import com.valtanex.app.buy.BuyFlow.awaitToast
import com.valtanex.app.buy.BuyFlow.click
import com.valtanex.app.buy.BuyFlow.devices
import com.valtanex.app.buy.BuyFlow.sheet
import com.valtanex.app.buy.BuyFlow.text
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.testing.AppFlow
import com.valtanex.app.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The rules redeeming and groups rest on: what is refused before sending, and what a group change sends. */
@RunWith(RobolectricTestRunner::class)
class CodesRulesTest {
    @Before
    fun setUp() {
        StandIn.reset()
        AppFlow.signIn()
    }

    private fun codes(mode: String) = AppFlow.launch(ActivationCodeActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), ActivationCodeActivity::class.java).putExtra("mode", mode))

    private fun submit(screen: ActivationCodeActivity, codes: String) {
        screen.findViewById<EditText>(R.id.et_activation_codes).setText(codes)
        click(screen, R.id.btn_activate)
    }

    private fun usedCodes() = RetrofitManager.apiService.getActivateCodeRecordPage().execute().body()!!.data.total

    @Test
    fun codeScreensRefuseMissingDevicesMismatchedCountsAndTooManyCodes() {
        val renew = codes("renew")
        submit(renew, "\n \n")
        awaitToast("请输入有效的兑换码")
        submit(renew, "RENEWCODE01")
        awaitToast("请选择要续费的设备")
        click(renew, R.id.ll_select_renew_device)
        val request = shadowOf(renew).nextStartedActivityForResult
        val chosen = arrayListOf(DeviceInfo(id = 1003, phone_id = 1003, nick_name = "云机-03"))
        shadowOf(renew).receiveResult(request.intent, Activity.RESULT_OK, Intent().putParcelableArrayListExtra("selected_devices", chosen))
        submit(renew, "RENEWCODE01\nNEWCODE0001")
        awaitToast("兑换码数量(2)与设备数量(1)不匹配")

        val new = codes("new")
        submit(new, (1..101).joinToString("\n") { "CODE$it" })
        awaitToast("单次最多支持兑换 100 个兑换码")
        assertEquals(1, usedCodes())
        // Blank lines don't count: 100 codes with gaps are sent.
        submit(new, (1..100).joinToString("\n\n") { "CODE$it" })
        assertEquals("成功：0 失败：100", text(sheet(new, "ExchangeResultDialog"), R.id.tv_stats))
    }

    private fun groupScreen(): GroupDevicesActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), GroupDevicesActivity::class.java)
            .putExtra(GroupDevicesActivity.EXTRA_GROUP_ID, 1).putExtra(GroupDevicesActivity.EXTRA_GROUP_NAME, "工作组")
        return AppFlow.launch(GroupDevicesActivity::class.java, intent).also { screen ->
            StandIn.awaitMain { text(screen.window.decorView, R.id.title_text) == "工作组(2)" }
        }
    }

    private fun editSheet(screen: GroupDevicesActivity, item: Int) {
        click(screen, R.id.tv_edit)
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<View>(item)!!.performClick()
    }

    @Test
    fun aGroupsScreenRenamesWithItsDevicesAndMovesOneIntoAnotherGroupsOwn() {
        val screen = groupScreen()
        editSheet(screen, R.id.tv_rename_group)
        val rename = ShadowDialog.getLatestDialog() as AlertDialog
        shadowOf(rename).view.let { it as EditText }.setText("工作一组")
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitToast("修改分组名称成功")
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertFalse(screen.isFinishing)
        assertEquals(listOf(1, 1), listOf(devices().first { it.phone_id == 1001 }.group_id, devices().first { it.phone_id == 1005 }.group_id))

        awaitRows(screen.findViewById(R.id.recycler_view), 2).first { text(it, R.id.tv_device_id).contains("CP1001") }
            .findViewById<View>(R.id.tv_change_group).performClick()
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(0)
        awaitToast("设备已转移到 测试组")
        assertEquals("工作一组(1)", text(screen.window.decorView, R.id.title_text))
        assertEquals(listOf(2, 2, 1), listOf(1001, 1003, 1005).map { id -> devices().first { it.phone_id == id }.group_id })
    }

    @Test
    fun deletingTheGroupFinishesItsScreenWithOk() {
        val screen = groupScreen()
        editSheet(screen, R.id.tv_delete_group)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitToast("删除分组成功")
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(-1, devices().first { it.phone_id == 1001 }.group_id)
    }

    @Test
    fun emptySelectionsAreRefused() {
        val add = AppFlow.launch(AddGroupDeviceActivity::class.java, Intent(RuntimeEnvironment.getApplication(), AddGroupDeviceActivity::class.java)
            .putExtra(AddGroupDeviceActivity.EXTRA_GROUP_ID, 1))
        click(add, R.id.btn_confirm)
        awaitToast("请至少选择一个设备")
        click(AppFlow.launch(GroupManageActivity::class.java), R.id.btn_move)
        awaitToast("请先选择要移动的设备")
        click(AppFlow.launch(DeviceSelectActivity::class.java), R.id.btn_confirm)
        awaitToast("请选择设备")
        val pick = AppFlow.launch(DeviceTransferSelectActivity::class.java, Intent(RuntimeEnvironment.getApplication(), DeviceTransferSelectActivity::class.java)
            .putExtra("empty_selection_tip", "请选择要升降级的设备"))
        click(pick, R.id.btn_confirm)
        awaitToast("请选择要升降级的设备")
        assertFalse(add.isFinishing || pick.isFinishing)
    }
}
