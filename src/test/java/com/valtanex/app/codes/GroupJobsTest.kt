/*
 * Robolectric tests of group management, reached from the device list's group menu, and of one
 * group's device screen. Each test reads the outcome back through getAllPhones: group names
 * through groups(), and a device's group_id through groupOf over devices(). Group cards are
 * re-read through cards() after every change, because the list rebinds its rows. The add-device
 * test runs the group screen and the add screen separately and hands the add screen's result back
 * to the group screen itself.
 */
package com.valtanex.app.codes

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.valtanex.app.AddGroupDeviceActivity
import com.valtanex.app.DeviceListActivity
import com.valtanex.app.GroupDevicesActivity
import com.valtanex.app.GroupManageActivity
import com.valtanex.app.R
import com.valtanex.app.buy.BuyFlow.awaitRows
import com.valtanex.app.buy.BuyFlow.awaitToast
import com.valtanex.app.buy.BuyFlow.click
import com.valtanex.app.buy.BuyFlow.devices
import com.valtanex.app.buy.BuyFlow.rows
import com.valtanex.app.buy.BuyFlow.text
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.testing.AppFlow
import com.valtanex.app.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Managing groups, one group's devices. */
@RunWith(RobolectricTestRunner::class)
class GroupJobsTest {
    /**
     * Runs before each test: StandIn.reset and then AppFlow.signIn, in that order.
     */
    @Before
    fun setUp() {
        StandIn.reset()
        AppFlow.signIn()
    }

    /**
     * Lists group names in the order getAllPhones returns them. The !! calls fail the test if the
     * body or the group list is null.
     */
    private fun groups() = RetrofitManager.apiService.getAllPhones(AppFlow.USER_ID).execute().body()!!.data.group!!.map { it.group_name }

    private fun groupOf(phoneId: Int) = devices().first { it.phone_id == phoneId }.group_id

    /**
     * Goes from the home screen's group menu popup to its manage entry, and returns the activity
     * that started next.
     */
    private fun manageFromHome(): GroupManageActivity {
        val home = AppFlow.launch(DeviceListActivity::class.java)
        click(home, R.id.btn_group_menu)
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow!!.contentView.findViewById<View>(R.id.layout_manage_group).performClick()
        return AppFlow.next(home) as GroupManageActivity
    }

    private fun cards(manage: GroupManageActivity) = rows(manage.findViewById(R.id.recycler_view))

    /** The name dialog (add or rename): types [name] and confirms. */
    private fun nameDialog(name: String) {
        // Serves both the add and the rename dialog, since both use the same name field and
        // confirm button ids.
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.et_group_name).setText(name)
        dialog.findViewById<View>(R.id.btn_confirm).performClick()
    }

    @Test
    fun groupsAreCreatedRenamedAndDeletedAtTheStandIn() {
        val manage = manageFromHome()
        // The seed has two groups, so two cards must appear before the add. After the add there
        // are three.
        StandIn.awaitMain { cards(manage).size == 2 }
        manage.findViewById<View>(R.id.tv_add_group).performClick()
        nameDialog("新分组")
        awaitToast("添加分组成功")
        StandIn.awaitMain { cards(manage).size == 3 }

        // Rename and delete controls are used only after edit mode is switched on. Card 1 is the
        // second group.
        click(manage, R.id.tv_edit_groups)
        cards(manage)[1].findViewById<View>(R.id.img_rename_group).performClick()
        nameDialog("测试二组")
        awaitToast("分组重命名成功")
        // A rename sends no device map: the group keeps CP1003.
        assertEquals(2, groupOf(1003))

        // Waits for the three cards after the rename before searching them for the new group.
        StandIn.awaitMain { cards(manage).size == 3 }
        cards(manage).first { text(it, R.id.tv_group_title).startsWith("新分组") }.findViewById<View>(R.id.img_delete_group).performClick()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitToast("分组删除成功")
        // Only the two original groups remain, the second under its new name.
        assertEquals(listOf("工作组", "测试二组"), groups())
    }

    @Test
    fun movingSelectedDevicesKeepsTheTargetGroupsOwn() {
        val manage = manageFromHome()
        StandIn.awaitMain { cards(manage).size == 2 }
        val work = cards(manage)[0]
        // Tapping the header expands the first card. Its two device rows are CP1001 and CP1005.
        work.findViewById<View>(R.id.layout_header).performClick()
        StandIn.awaitMain { cards(manage)[0].findViewById<android.view.ViewGroup>(R.id.layout_devices).childCount == 2 }
        val rows = cards(manage)[0].findViewById<android.view.ViewGroup>(R.id.layout_devices)
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { text(it, R.id.tv_device_id) == "编号:CP1001" }.performClick()
        // Tapping one row selects it, and the total shows one device.
        assertEquals("已选择1台设备", text(manage.window.decorView, R.id.tv_total_selected))
        click(manage, R.id.btn_move)

        val dialog = ShadowDialog.getLatestDialog()
        awaitRows(dialog.findViewById(R.id.recycler_groups), 2).first { text(it, R.id.tv_group_name).startsWith("测试组") }.performClick()
        dialog.findViewById<View>(R.id.btn_confirm_move).performClick()
        awaitToast("设备已转移到 测试组")
        // CP1001 moves to group 2, CP1003 stays there and CP1005 stays in group 1.
        assertEquals(listOf(2, 2, 1), listOf(groupOf(1001), groupOf(1003), groupOf(1005)))
    }

    @Test
    fun devicesAddedToAGroupJoinItsOwn() {
        // Declared screen, started by nothing in the app.
        val intent = Intent(RuntimeEnvironment.getApplication(), GroupDevicesActivity::class.java)
            .putExtra(GroupDevicesActivity.EXTRA_GROUP_ID, 1).putExtra(GroupDevicesActivity.EXTRA_GROUP_NAME, "工作组")
        val group = AppFlow.launch(GroupDevicesActivity::class.java, intent)
        // The title includes the count of 2 once the group's devices have loaded.
        StandIn.awaitMain { text(group.window.decorView, R.id.title_text) == "工作组(2)" }
        click(group, R.id.btn_add_device)
        val request = shadowOf(group).nextStartedActivityForResult
        // The add screen is launched from the exact intent the group screen requested.
        val add = AppFlow.launch(AddGroupDeviceActivity::class.java, request.intent)
        // The choice comes once the screen knows the group's own devices, which it keeps on confirm.
        val own = AddGroupDeviceActivity::class.java.getDeclaredField("existingGroupDevices").apply { isAccessible = true }
        StandIn.awaitMain { (own.get(add) as Map<*, *>).size == 2 }
        // Choosing waits for five rows, and the row whose id text is exactly "ID CP1002" is
        // tapped.
        awaitRows(add.findViewById(R.id.recycler_view), 5).first { text(it, R.id.tv_device_id) == "ID CP1002" }.performClick()
        click(add, R.id.btn_confirm)
        awaitToast("添加设备成功")
        // The add screen reports RESULT_OK on success.
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)
        // The OK is handed back by hand, which makes the group screen reload and show 3 devices.
        shadowOf(group).receiveResult(request.intent, Activity.RESULT_OK, null)
        StandIn.awaitMain { text(group.window.decorView, R.id.title_text) == "工作组(3)" }
        // CP1002 joins group 1, and CP1001 and CP1005 keep it.
        assertEquals(listOf(1, 1, 1), listOf(groupOf(1001), groupOf(1002), groupOf(1005)))
    }
}
