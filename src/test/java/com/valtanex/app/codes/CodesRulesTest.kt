/*
 * Robolectric tests of the checks that run before a code batch or group change is sent, and of
 * what a group change does to each device's group_id. Each test begins from StandIn.reset and
 * AppFlow.signIn, then drives screens with the BuyFlow helpers (click, awaitToast, awaitRows,
 * text, sheet). Results are read back through devices() and RetrofitManager.apiService.
 * groupsOverAHundred rebuilds the seed with 200 extra devices and must run before any screen
 * opens, because it resets StandIn and signs in again.
 */
package com.valtanex.app.codes

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.JsonParser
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
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The rules redeeming and groups rest on: what is refused before sending, and what a group change sends. */
@RunWith(RobolectricTestRunner::class)
class CodesRulesTest {
    /**
     * Runs before every test. The reset has to come before the sign-in so that the signed-in user
     * belongs to the freshly reset state.
     */
    @Before
    fun setUp() {
        StandIn.reset()
        AppFlow.signIn()
    }

    /**
     * Opens the code screen directly with its "mode" extra. The tests pass only "renew" and "new".
     */
    private fun codes(mode: String) = AppFlow.launch(ActivationCodeActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), ActivationCodeActivity::class.java).putExtra("mode", mode))

    /**
     * Types the whole batch into the field and taps activate without waiting, so callers follow it
     * with awaitToast or sheet.
     */
    private fun submit(screen: ActivationCodeActivity, codes: String) {
        screen.findViewById<EditText>(R.id.et_activation_codes).setText(codes)
        click(screen, R.id.btn_activate)
    }

    /**
     * Runs the record-page call synchronously and returns its data.total. The !! fails the test if
     * the body is null.
     */
    private fun usedCodes() = RetrofitManager.apiService.getActivateCodeRecordPage().execute().body()!!.data.total

    @Test
    fun codeScreensRefuseMissingDevicesMismatchedCountsAndTooManyCodes() {
        // Walks the renew screen's refusals in order: blank-only input, then one code with no
        // device chosen, then two codes against one chosen device.
        val renew = codes("renew")
        submit(renew, "\n \n")
        awaitToast("请输入有效的兑换码")
        submit(renew, "RENEWCODE01")
        awaitToast("请选择要续费的设备")
        click(renew, R.id.ll_select_renew_device)
        // The picker itself never runs. The request it would answer is taken here and replied to
        // with receiveResult, so the result matches that request's intent.
        val request = shadowOf(renew).nextStartedActivityForResult
        val chosen = arrayListOf(DeviceInfo(id = 1003, phone_id = 1003, nick_name = "云机-03"))
        // The chosen device goes back under "selected_devices" as a parcelable list, which is the
        // form the screen reads on RESULT_OK.
        shadowOf(renew).receiveResult(request.intent, Activity.RESULT_OK, Intent().putParcelableArrayListExtra("selected_devices", chosen))
        submit(renew, "RENEWCODE01\nNEWCODE0001")
        awaitToast("兑换码数量(2)与设备数量(1)不匹配")

        val new = codes("new")
        // CODE1 to CODE101 are 101 lines, one more than the limit, so the batch is refused whole.
        submit(new, (1..101).joinToString("\n") { "CODE$it" })
        awaitToast("单次最多支持兑换 100 个兑换码")
        // The record total is still 1 after the refusal, so nothing was redeemed.
        assertEquals(1, usedCodes())
        // Blank lines don't count: 100 codes with gaps are sent.
        submit(new, (1..100).joinToString("\n\n") { "CODE$it" })
        // 100 codes joined by blank lines make 199 lines. The batch still passes the 100 limit,
        // and the result sheet counts all 100 as failures.
        assertEquals("成功：0 失败：100", text(sheet(new, "ExchangeResultDialog"), R.id.tv_stats))
    }

    /**
     * Passes the group name without its "(n)" suffix and then waits until the title shows name
     * plus count, which means the devices have loaded. For example, "工作组(102)" sends "工作组" and
     * waits for "工作组(102)".
     */
    private fun groupScreen(id: Int = 1, title: String = "工作组(2)"): GroupDevicesActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), GroupDevicesActivity::class.java)
            .putExtra(GroupDevicesActivity.EXTRA_GROUP_ID, id).putExtra(GroupDevicesActivity.EXTRA_GROUP_NAME, title.substringBefore('('))
        return AppFlow.launch(GroupDevicesActivity::class.java, intent).also { screen ->
            StandIn.awaitMain { text(screen.window.decorView, R.id.title_text) == title }
        }
    }

    /**
     * Opens the edit bottom sheet and taps one of its items. The !! fails the test if the sheet
     * has no such item.
     */
    private fun editSheet(screen: GroupDevicesActivity, item: Int) {
        click(screen, R.id.tv_edit)
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<View>(item)!!.performClick()
    }

    @Test
    fun aGroupsScreenRenamesWithItsDevicesAndMovesOneIntoAnotherGroupsOwn() {
        val screen = groupScreen()
        editSheet(screen, R.id.tv_rename_group)
        val rename = ShadowDialog.getLatestDialog() as AlertDialog
        // The rename dialog's custom view is the EditText itself, hence the cast.
        shadowOf(rename).view.let { it as EditText }.setText("工作一组")
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitToast("修改分组名称成功")
        // The screen reports RESULT_OK after a rename but stays open, unlike a delete.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertFalse(screen.isFinishing)
        // Both of group 1's devices still have group_id 1, so the rename did not drop them.
        assertEquals(listOf(1, 1), listOf(devices().first { it.phone_id == 1001 }.group_id, devices().first { it.phone_id == 1005 }.group_id))

        // Among the two rows, the one whose id text contains CP1001 is chosen, and its
        // change-group control is tapped.
        awaitRows(screen.findViewById(R.id.recycler_view), 2).first { text(it, R.id.tv_device_id).contains("CP1001") }
            .findViewById<View>(R.id.tv_change_group).performClick()
        // Item 0 of the group list is the other group, named in the toast that follows.
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(0)
        awaitToast("设备已转移到 测试组")
        // The title now shows the new name and one device, since CP1001 left.
        assertEquals("工作一组(1)", text(screen.window.decorView, R.id.title_text))
        // CP1001 moves to group 2, CP1003 stays in group 2 and CP1005 stays in group 1.
        assertEquals(listOf(2, 2, 1), listOf(1001, 1003, 1005).map { id -> devices().first { it.phone_id == id }.group_id })
    }

    @Test
    fun deletingTheGroupFinishesItsScreenWithOk() {
        val screen = groupScreen()
        editSheet(screen, R.id.tv_delete_group)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitToast("删除分组成功")
        // Unlike a rename, a delete finishes the screen.
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // A device of the deleted group ends with group_id -1.
        assertEquals(-1, devices().first { it.phone_id == 1001 }.group_id)
    }

    @Test
    fun emptySelectionsAreRefused() {
        // Four screens are each confirmed with nothing selected, and each must refuse with its own
        // toast.
        val add = AppFlow.launch(AddGroupDeviceActivity::class.java, Intent(RuntimeEnvironment.getApplication(), AddGroupDeviceActivity::class.java)
            .putExtra(AddGroupDeviceActivity.EXTRA_GROUP_ID, 1))
        click(add, R.id.btn_confirm)
        awaitToast("请至少选择一个设备")
        click(AppFlow.launch(GroupManageActivity::class.java), R.id.btn_move)
        awaitToast("请先选择要移动的设备")
        click(AppFlow.launch(DeviceSelectActivity::class.java), R.id.btn_confirm)
        awaitToast("请选择设备")
        // The transfer picker's refusal text comes from the "empty_selection_tip" extra, and the
        // awaited toast is that same text.
        val pick = AppFlow.launch(DeviceTransferSelectActivity::class.java, Intent(RuntimeEnvironment.getApplication(), DeviceTransferSelectActivity::class.java)
            .putExtra("empty_selection_tip", "请选择要升降级的设备"))
        click(pick, R.id.btn_confirm)
        awaitToast("请选择要升降级的设备")
        // The refusals leave the add and transfer screens open.
        assertFalse(add.isFinishing || pick.isFinishing)
    }

    /** The seed with 100 more of the user's devices in each group: 工作组 holds 102, 测试组 101. */
    private fun groupsOverAHundred() {
        // The path is relative to the test's working directory.
        val seed = JsonParser.parseString(File("stubs/seed.json").readText()).asJsonObject
        val devices = seed.getAsJsonArray("devices")
        // The first seed device serves as the template. Each copy overrides only its ids,
        // identify, designation and group.
        val model = devices[0].asJsonObject
        (2001..2200).forEach { id ->
            devices.add(model.deepCopy().apply {
                addProperty("id", id)
                addProperty("phone_id", id)
                addProperty("phone_identify", "SI$id")
                addProperty("device_designation", "CP$id")
                // Ids 2001–2100 go to group 1 and 2101–2200 to group 2, 100 each. Added to the
                // seed's groups, that gives 102 and 101.
                addProperty("group_id", if (id <= 2100) 1 else 2)
            })
        }
        // This resets again, this time with the enlarged seed, so the sign-in from setUp must be
        // repeated.
        StandIn.reset(seed = seed.toString())
        AppFlow.signIn()
    }

    /**
     * Counts every device whose group_id equals the given id, across all of the user's devices.
     */
    private fun inGroup(id: Int) = devices().count { it.group_id == id }

    @Test
    fun renamingAddingToAndMovingIntoGroupsOverAHundredKeepTheirDevices() {
        groupsOverAHundred()
        val work = groupScreen(1, "工作组(102)")
        editSheet(work, R.id.tv_rename_group)
        val rename = ShadowDialog.getLatestDialog() as AlertDialog
        shadowOf(rename).view.let { it as EditText }.setText("工作一组")
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitToast("修改分组名称成功")
        // Renaming a group of 102 devices keeps all 102.
        assertEquals(102, inGroup(1))

        // No row count is given here, so any loaded row list is searched for CP1001.
        awaitRows(work.findViewById(R.id.recycler_view)).first { text(it, R.id.tv_device_id).contains("CP1001") }
            .findViewById<View>(R.id.tv_change_group).performClick()
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(0)
        awaitToast("设备已转移到 测试组")
        // Group 2 goes from 101 to 102.
        assertEquals(102, inGroup(2))

        val test = groupScreen(2, "测试组(102)")
        click(test, R.id.btn_add_device)
        val request = shadowOf(test).nextStartedActivityForResult
        val add = AppFlow.launch(AddGroupDeviceActivity::class.java, request.intent)
        // Reads the private existingGroupDevicesLoaded flag through reflection. Choosing only
        // after it turns true means the confirm includes the group's existing devices.
        val own = AddGroupDeviceActivity::class.java.getDeclaredField("existingGroupDevicesLoaded").apply { isAccessible = true }
        StandIn.awaitMain { own.get(add) == true }
        // CP1002 belongs to neither group 1 nor group 2 afterwards, so adding it raises group 2 to
        // 103.
        awaitRows(add.findViewById(R.id.recycler_view), 5).first { text(it, R.id.tv_device_id) == "ID CP1002" }.performClick()
        click(add, R.id.btn_confirm)
        awaitToast("添加设备成功")
        assertEquals(103, inGroup(2))

        // Clears the toasts shown so far, because the same transfer text was already shown after
        // the first move.
        ShadowToast.reset()
        val manage = AppFlow.launch(GroupManageActivity::class.java)
        val cards = manage.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view)
        // Groups show expanded: 工作一组's card comes first and holds its devices' rows.
        StandIn.awaitMain { awaitRows(cards)[0].findViewById<android.view.ViewGroup>(R.id.layout_devices).childCount > 0 }
        // The move follows the earlier changes. Group 1 has lost CP1001 (101 left) and now loses
        // CP1005 (100). Group 2 reaches 103 + 1 = 104.
        val rows = awaitRows(cards)[0].findViewById<android.view.ViewGroup>(R.id.layout_devices)
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { text(it, R.id.tv_device_id) == "编号:CP1005" }.performClick()
        click(manage, R.id.btn_move)
        val dialog = ShadowDialog.getLatestDialog()
        // The group is matched by prefix because its row name can carry more than the bare name.
        awaitRows(dialog.findViewById(R.id.recycler_groups), 2).first { text(it, R.id.tv_group_name).startsWith("测试组") }.performClick()
        dialog.findViewById<View>(R.id.btn_confirm_move).performClick()
        awaitToast("设备已转移到 测试组")
        assertEquals(listOf(100, 104), listOf(inGroup(1), inGroup(2)))
    }
}
