/*
 * Drives the home screen under Robolectric against seeded JSON data and checks its rules: status
 * and group filters, server-side sorting, device-list merging, batch rename, connecting, batch
 * selection, the free trial and app notices. Before each test, setUp edits the seed through
 * Home.resetWith so that every test opens the same eight phones and one authorization. Each test
 * opens the screen with Home.open, works its popups and dialogs through click and choose, and
 * checks toasts, listed codes or names, or the devices the server now holds. Checks that depend on
 * a reload are polled with StandIn.awaitMain rather than asserted at once.
 */
package com.valtanex.app.home

import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.valtanex.app.DeviceListActivity.RenameSegmentState
import com.valtanex.app.DeviceListActivity.RenameSegmentType
import com.valtanex.app.R
import com.valtanex.app.ScrcpyActivityRefactored
import com.valtanex.app.home.Home.card
import com.valtanex.app.home.Home.click
import com.valtanex.app.home.Home.dialog
import com.valtanex.app.home.Home.names
import com.valtanex.app.home.Home.popup
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.network.model.DeviceListResponse
import com.valtanex.app.testing.AppFlow
import com.valtanex.app.testing.StandIn
import com.valtanex.app.utils.AppNoticeSessionHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The rules the home screen's jobs rest on. User 10001 here also has a disabled phone (CP1007), a
 * phone rented an hour ago with no name (CP1008), view-only use of user 10002's CP1006, and rent id
 * 2002 for CP1002.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1800dp")
class HomeRulesTest {

    @Before
    fun setUp() {
        Home.reset()
        Home.resetWith { seed ->
            val devices = seed.getAsJsonArray("devices")
            // Looks a device up by phone_id each time it is called, so phones added further down
            // can be found too; first throws if no entry matches, so the seed must already hold
            // 1001, 1002, 1005 and 1006.
            fun device(phoneId: Int) = devices.map { it.asJsonObject }.first { it.get("phone_id").asInt == phoneId }
            // Gives CP1002 a rent id that differs from its phone id, which the batch rename test
            // relies on to show that names are sent by rent id.
            device(1002).addProperty("id", 2002)
            device(1006).apply { addProperty("rent_created_at", "-3d"); addProperty("created_at", "-3d") }
            // deepCopy leaves CP1001's own entry unchanged; id and phone_id are both set to 1007
            // so the copy does not share an id with its source.
            devices.add(device(1001).deepCopy().apply {
                listOf("id", "phone_id").forEach { addProperty(it, 1007) }
                addProperty("nick_name", "禁用机"); addProperty("phone_identify", "SI1007"); addProperty("device_designation", "CP1007")
                addProperty("status", 4); addProperty("status_mode", 4); addProperty("group_id", -1)
            })
            // Copied from CP1005 with an empty nick_name and vip_level. This is the one phone the
            // 新增 filter keeps in the first test.
            devices.add(device(1005).deepCopy().apply {
                listOf("id", "phone_id").forEach { addProperty(it, 1008) }
                addProperty("nick_name", ""); addProperty("vip_level", ""); addProperty("phone_identify", "SI1008")
                addProperty("device_designation", "CP1008"); addProperty("rent_created_at", "-1h"); addProperty("created_at", "-1h")
                addProperty("status", 1); addProperty("status_mode", 1); addProperty("group_id", -1)
            })
            // Copies the first authorization and turns it into entry 902, in which user 10002
            // grants CP1006 to 10001 for ten more days. This is the single phone counted under
            // 被授权设备(1).
            seed.getAsJsonArray("auths").add(seed.getAsJsonArray("auths")[0].asJsonObject.deepCopy().apply {
                addProperty("id", 902); addProperty("phone_id", 1006); addProperty("device_designation", "CP1006")
                addProperty("grantor_id", 10002); addProperty("grantee_id", 10001); addProperty("end_time", "+10d")
            })
        }
    }

    @Test
    fun statusFiltersCountByStatusAndByRentAndExpiryTime() {
        val home = Home.open()
        click(home, R.id.layout_status_mode)
        // The popup shows three texts for each option. chunked(3) groups them and the
        // destructuring reads only the first two, label and count, so toInt fails if a count is
        // not a number. 全部 is 8: the six seeded phones plus CP1007 and CP1008.
        val counts = Home.texts(popup()).chunked(3).associate { (label, count) -> label to count.toInt() }
        assertEquals(mapOf("全部" to 8, "正常" to 6, "维护" to 1, "故障" to 0, "禁用" to 1, "新增" to 1, "到期" to 1), counts)
        click(popup(), "到期")
        assertEquals(listOf("CP1003"), Home.codes(home))
        Home.choose(home, R.id.layout_status_mode, "新增")
        // The new phone has no name: the list names it by its plan level and Android version.
        Home.choose(home, R.id.layout_preview_mode, "列表")
        // Switching to list mode refreshes the rows later, so the name is polled.
        StandIn.awaitMain { names(home) == listOf("高级型 Android 10") }
    }

    @Test
    fun groupsKeepAuthorizedPhonesApartAndFallBackWhenAGroupIsGone() {
        val home = Home.open()
        click(home, R.id.layout_group_mode)
        // 工作组 counts 2 phones, CP1001 and CP1005, as the sort test shows.
        assertEquals(listOf("全部设备(8)", "被授权设备(1)", "工作组(2)", "测试组(1)"), Home.texts(popup()))
        click(popup(), "被授权设备(1)")
        assertEquals(1, names(home).size)
        assertTrue(names(home)[0].contains("CP1006"))

        Home.choose(home, R.id.layout_group_mode, "工作组(2)")
        // Deletes group "1", the 工作组 chosen just above, directly through the app's ApiService. The
        // screen must notice on its own that the group is gone once time is advanced.
        RetrofitManager.apiService.deleteGroup(AppFlow.USER_ID.toString(), "1").execute()
        Home.advance(4_000)
        StandIn.awaitMain { names(home).size == 8 }
        // getInt defaults to 0 here, so a missing key fails the check; -1 is the value stored once
        // the screen falls back to all 8 phones.
        assertEquals(-1, com.valtanex.app.utils.DevicePreferenceStore.preferences(home).getInt("group_id", 0))

        // A phone both owned and shared is listed once; the node address comes from whichever has it.
        val shared = DeviceInfo(id = 9, phone_id = 9, device_designation = "CP9")
        val merged = home.mergeDeviceData(
            DeviceListResponse(authorizedIDsData = listOf(shared), service_ip = ""),
            DeviceListResponse(nonExpiredIDsData = listOf(shared.copy(id = 10), DeviceInfo(phone_id = 11)), service_ip = "10.0.0.1")
        )
        // Duplicates are dropped by phone_id, not id: the id-10 copy shares phone_id 9 and is left
        // out, while phone 11 is kept. The merged list lands in authorizedIDsData.
        assertEquals(listOf(9, 11), merged.authorizedIDsData!!.map { it.phone_id })
        assertEquals("10.0.0.1", merged.service_ip)
    }

    @Test
    fun aGroupIsSortedByTheServerAsChosen() {
        val home = Home.open()
        Home.choose(home, R.id.layout_group_mode, "工作组(2)")
        // Before any choice, the group lists CP1001 ahead of CP1005; the remaining-time sort
        // reverses them once the server's reply arrives.
        assertEquals(listOf("CP1001", "CP1005"), Home.codes(home))
        Home.choose(home, R.id.layout_sort_mode, "按剩余时间排序")
        StandIn.awaitMain { Home.codes(home) == listOf("CP1005", "CP1001") }
    }

    @Test
    fun batchRenameNamesFollowTheRuleAndTheCount() {
        val home = Home.open()
        // In the first call, three names are asked for, with 3 and 98 as the last two arguments.
        // The numbers run 98, 99, 100, each padded to three digits. The ENGLISH value " A " comes
        // out trimmed, and the segment with no type adds nothing.
        fun segment(type: RenameSegmentType?, value: String = "") = RenameSegmentState(type, value)
        // Numbers are padded, never cut; text alone repeats; a blank name empties the whole result.
        assertEquals(listOf("A098", "A099", "A100"),
            home.buildRulePreviewNames(3, listOf(segment(RenameSegmentType.ENGLISH, " A "), segment(null), segment(RenameSegmentType.NUMBER)), 3, 98))
        // A lone CHINESE segment with no number gives the same name for each of the two phones.
        assertEquals(listOf("机房", "机房"), home.buildRulePreviewNames(2, listOf(segment(RenameSegmentType.CHINESE, "机房")), 1, 1))
        // A value of spaces yields an empty list, not two empty names.
        assertEquals(emptyList<String>(), home.buildRulePreviewNames(2, listOf(segment(RenameSegmentType.ENGLISH, "  ")), 1, 1))

        // Enters batch mode and selects two phones, so every rename below must supply exactly two
        // names.
        click(home.findViewById(R.id.top_bar)!!, "批量")
        click(card(home, "云机-01"), R.id.iv_select)
        click(card(home, "云机-02"), R.id.iv_select)
        // Opens 批量改名 from the 更多 menu and switches to the custom-names field, where each line is
        // one phone's name.
        fun renameAs(names: String) {
            click(home.findViewById(R.id.selection_bottom_bar)!!, "更多")
            click(dialog(), "批量改名")
            click(dialog(), R.id.btn_rename_mode_switch)
            dialog().findViewById<EditText>(R.id.et_custom_names)!!.setText(names)
            click(dialog(), "确定")
        }
        // One line for two selected phones is refused with a toast.
        renameAs("甲")
        assertEquals("当前已选2台设备，请输入对应数量的名称", Home.toast())
        // The second name is eleven characters, one over the limit of ten.
        renameAs("甲\n一二三四五六七八九十一")
        assertEquals("单个设备名称不能超过10个字", Home.toast())
        // Two valid names pass the checks; the second 确定 confirms the dialog that follows.
        renameAs("甲\n乙")
        click(dialog(), "确定")
        // Each name goes to its phone's rent id (CP1002 is rented as 2002).
        StandIn.awaitMain { Home.standInDevices().filter { it.phone_id <= 1002 }.map { it.nick_name } == listOf("甲", "乙") }
    }

    @Test
    fun connectingRefusesExpiredAndUnavailablePhonesAndWarnsOfViewOnly() {
        val home = Home.open()
        // The expired phone is refused by a toast that names it by its nick name.
        card(home, "CP1004").performClick()
        assertEquals("设备「云机-04」已过期，无法连接。请续费后再试。", Home.toast())
        card(home, "CP1005").performClick()
        assertEquals("设备维护中，请查看维护公告", Home.toast())
        // Neither refused tap asked for an activity.
        assertNull(shadowOf(home).nextStartedActivity)

        // CP1006 is only shared with this user, so the tap warns first, and two 继续 dialogs must be
        // accepted before the stream screen starts.
        card(home, "CP1006").performClick()
        assertEquals("当前设备为仅观看权限，仅支持查看画面", Home.toast())
        click(dialog(), "继续")
        click(dialog(), "继续")
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(ScrcpyActivityRefactored::class.java.name, intent.component!!.className)
        // The extra defaults to false, so a missing extra fails the check.
        assertTrue(intent.getBooleanExtra("extra_read_only_mode", false))
    }

    @Test
    fun batchSelectionLeavesViewOnlyPhonesOutAndRefusesDisabledOnes() {
        val home = Home.open()
        click(home.findViewById(R.id.top_bar)!!, "批量")
        // 全部选 picks 7 of the 8 phones; the view-only CP1006 is left out.
        click(home.findViewById(R.id.top_bar)!!, "全选")
        assertEquals("已选中7台设备", home.findViewById<TextView>(R.id.tv_selection_count)!!.text.toString())
        // The selection includes the disabled CP1007, so the restart is refused.
        click(home.findViewById(R.id.selection_bottom_bar)!!, "重启")
        assertEquals("设备已禁用，无法重启", Home.toast())
        // After the refusal, every phone with status 1 is still online.
        assertTrue(Home.standInDevices().all { it.online_status || it.status != 1 })
    }

    @Test
    fun theFreeTrialStaysForNewUsers() {
        val home = Home.open()
        // The trial packages must have loaded before btn_experience can show them.
        Home.awaitTrialPackages(home)
        click(home, R.id.btn_experience)
        StandIn.awaitMain { Home.latestDialog()?.isShowing == true && Home.texts(dialog()).contains("立即领取") }
        assertTrue(Home.texts(dialog()).contains("仅限新用户领取"))
        click(dialog(), "立即领取")
        assertEquals("仅限新用户领取", Home.toast())
        assertEquals(8, names(home).size)
    }

    @Test
    fun appNoticesShowOnceDailyByIntervalOrEveryTime() {
        // Replaces the notice items with four text notices, one per show_mode, each with a
        // show_interval of 3 and with a title equal to its content, so a dialog's title tells
        // which mode it came from.
        Home.resetWith { seed ->
            val notice = seed.getAsJsonArray("settings").map { it.asJsonObject }.first { it.get("key").asString == "app.notice.config" }
            val items = JsonParser.parseString(
                listOf("once" to "一次", "daily" to "每日", "interval" to "三日", "every" to "每次").joinToString(",", "[", "]") { (mode, title) ->
                    """{"type":"text","title":"$title","content":"$title","show_mode":"$mode","show_interval":3}"""
                })
            notice.getAsJsonObject("value").add("items", items)
        }
        // AppNoticeSessionHelper.reset makes each call a fresh session. Titles are collected in
        // the order shown, confirming each one until no dialog remains open, and the screen is
        // then finished.
        fun session(): List<String> {
            AppNoticeSessionHelper.reset()
            val home = Home.open(readNotice = false)
            val seen = mutableListOf<String>()
            StandIn.awaitMain { Home.latestDialog()?.isShowing == true }
            while (Home.latestDialog()?.isShowing == true) {
                seen += dialog().findViewById<TextView>(R.id.tv_dialog_title)!!.text.toString()
                click(dialog(), R.id.btn_dialog_confirm)
            }
            home.finish()
            return seen
        }
        // In the first session every notice shows; in the second, on the same day, only 每次 shows
        // again.
        assertEquals(listOf("一次", "每日", "三日", "每次"), session())
        assertEquals(listOf("每次"), session())
        // Two days later.
        val prefs = AppFlow.prefs()
        // Moves each stored last-shown time back two days (2 × 86 400 000 ms). After that, 每日 is
        // due again, 三日 is not, because its interval is 3, and 一次 stays done.
        prefs.all.filterKeys { it.startsWith("app_notice_last_shown_at_") }.forEach { (key, value) ->
            prefs.edit().putLong(key, (value as Long) - 2 * 86_400_000L).commit()
        }
        assertEquals(listOf("每日", "每次"), session())
    }
}
