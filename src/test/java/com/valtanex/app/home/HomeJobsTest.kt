package com.valtanex.app.home

import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.valtanex.app.R
import com.valtanex.app.RenewPackageActivity
import com.valtanex.app.ScrcpyActivityRefactored
import com.valtanex.app.adapter.DeviceListAdapter
import com.valtanex.app.home.Home.card
import com.valtanex.app.home.Home.click
import com.valtanex.app.home.Home.dialog
import com.valtanex.app.home.Home.names
import com.valtanex.app.home.Home.popup
import com.valtanex.app.testing.AppFlow
import com.valtanex.app.testing.StandIn
import java.net.URLDecoder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The home screen's jobs, from sign-in against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class HomeJobsTest {

    @Before
    fun setUp() = Home.reset()

    @Test
    fun listsOwnedAndAuthorizedPhones() {
        // The second user sees a phone it owns and a phone that was granted to it.
        val home = Home.open(Home.SECOND_PHONE)
        // User 10002 owns 二号机-01 and was granted 云机-02 by user 10001.
        assertEquals(listOf("标准型 二号机-01（CP1006）", "高级型 云机-02（CP1002）"), names(home))
    }

    @Test
    fun filtersByGroupAndStatusSearchesSortsAndSwitchesModes() {
        var home = Home.open()
        // Group options carry their device count, so the label must match exactly.
        Home.choose(home, R.id.layout_group_mode, "工作组(2)")
        // Strips the level before the space and the code in full-width brackets, leaving only the
        // phone name.
        assertEquals(listOf("云机-01", "云机-05"), names(home).map { it.substringAfter(' ').substringBefore('（') })
        // The status filter applies on top of the group filter: one phone in the work group is
        // under maintenance.
        Home.choose(home, R.id.layout_status_mode, "维护")
        assertEquals(1, names(home).size)
        assertTrue(names(home)[0].contains("云机-05"))

        // Both filters go back to all phones, five of them, before the search.
        Home.choose(home, R.id.layout_group_mode, "全部设备(5)")
        Home.choose(home, R.id.layout_status_mode, "全部")
        // The search ignores case: cp1003 finds CP1003.
        home.findViewById<EditText>(R.id.et_search)!!.setText("cp1003")
        assertEquals(listOf("标准型 云机-03（CP1003）"), names(home))
        home.findViewById<EditText>(R.id.et_search)!!.setText("")

        Home.choose(home, R.id.layout_sort_mode, "按剩余时间排序")
        // The new order shows only after the screen reloads, so the test waits for 云机-04 to come
        // first.
        StandIn.awaitMain { names(home).firstOrNull()?.contains("云机-04") == true }
        Home.choose(home, R.id.layout_preview_mode, "列表")
        // The list shows names only, soonest to expire first.
        assertTrue(Home.list(home).adapter is DeviceListAdapter)
        assertEquals(listOf("云机-04", "云机-03", "云机-02", "云机-05", "云机-01"), names(home))
        Home.choose(home, R.id.layout_preview_mode, "预览")
        // Back in preview mode, the indicator reads 1/5: the first of five phones.
        assertEquals("1/5", home.findViewById<TextView>(R.id.tv_preview_indicator)!!.text.toString())

        // The choices are kept for the next visit.
        home.finish()
        home = Home.open(readNotice = false)
        // Opened again without the notice, because it was read in this session.
        assertEquals("剩余时间", home.findViewById<TextView>(R.id.tv_sort_mode)!!.text.toString())
        assertEquals("预览", home.findViewById<TextView>(R.id.tv_preview_mode)!!.text.toString())
    }

    @Test
    fun cardsShowEachPhonesScreenFromItsNode() {
        val home = Home.open()
        val preview = card(home, "云机-01").findViewById<ImageView>(R.id.img_device_preview)!!
        // The bitmap arrives from the node asynchronously, so the test waits until its width is
        // 360.
        StandIn.awaitMain { (preview.drawable as? BitmapDrawable)?.bitmap?.width == 360 }
        // The node draws a 360x640 picture of the phone.
        assertEquals(640, (preview.drawable as BitmapDrawable).bitmap.height)
    }

    @Test
    fun tappingAPhoneAsksThenOpensItsStreamOnItsNode() {
        val home = Home.open()
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        // The active network becomes cellular, which adds a second warning dialog after the first
        // confirmation.
        val cellular = ShadowNetworkCapabilities.newInstance()
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, cellular)

        card(home, "云机-01").performClick()
        assertTrue(Home.texts(dialog()).contains("是否控制该设备？"))
        click(dialog(), "继续")
        assertTrue(Home.texts(dialog()).contains("您当前使用的是数据流量，确定继续控制设备？"))
        click(dialog(), "继续")

        // The stream screen is started from the home activity with the node's websocket URL.
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(ScrcpyActivityRefactored::class.java.name, intent.component!!.className)
        val url = intent.getStringExtra("extra_ws_url")!!
        // The path ends in the phone's node id. The query carries the stream config.
        assertEquals("ws://127.0.0.1:18081/ws/SI1001", url.substringBefore('?'))
        // The config is URL-encoded JSON after config=, so it is decoded before parsing.
        val config = JSONObject(URLDecoder.decode(url.substringAfter("config="), "UTF-8"))
        // Android 12 streams audio; the first clarity of display.clarity: 标清 15 fps, 300 kbit/s, 720.
        assertEquals(true, config.getBoolean("audio"))
        assertEquals(listOf(15, 300000, 720), listOf(config.getInt("max_fps"), config.getInt("video_bit_rate"), config.getInt("max_size")))
    }

    @Test
    fun detailSheetShowsThePhoneAndItsActions() {
        val home = Home.open()
        // The settings button on a card opens the detail sheet as a dialog.
        click(card(home, "云机-01"), R.id.btn_device_settings)
        val sheet = dialog()
        assertEquals("云机-01", sheet.findViewById<TextView>(R.id.tv_device_name)!!.text.toString())
        // The level and the access granted, joined by a bar.
        assertEquals("标准型 | 观看及操控", sheet.findViewById<TextView>(R.id.tv_device_level)!!.text.toString())
        click(sheet, R.id.btn_copy_id)
        val clipboard = home.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copy places the device code, not the name, on the clipboard.
        assertEquals("CP1001", clipboard.primaryClip!!.getItemAt(0).text.toString())
        click(sheet, R.id.btn_renew_warning)
        val renew = shadowOf(home).nextStartedActivity
        assertEquals(RenewPackageActivity::class.java.name, renew.component!!.className)
        // Renewal opens for this phone's id alone.
        assertEquals(1001, renew.getIntArrayExtra("selectedDeviceIds")!!.single())
    }

    @Test
    fun renamesOnePhoneAtTheStandIn() {
        val home = Home.open()
        click(card(home, "云机-01"), R.id.btn_device_settings)
        // Rename asks for the name in one dialog and then confirms it in another.
        click(dialog(), R.id.btn_rename)
        dialog().findViewById<EditText>(R.id.et_device_name)!!.setText("办公机")
        click(dialog(), R.id.btn_confirm)
        click(dialog(), "确定")
        StandIn.awaitMain { Home.standInDevices().first { it.phone_id == 1001 }.nick_name == "办公机" }
        StandIn.awaitMain { names(home).any { it.contains("办公机") } }
    }

    @Test
    fun renamesSelectedPhonesByARule() {
        val home = Home.open()
        click(home.findViewById(R.id.top_bar)!!, "批量")
        // Select-all covers all five phones, so the preview has five names.
        click(home.findViewById(R.id.top_bar)!!, "全选")
        click(home.findViewById(R.id.selection_bottom_bar)!!, "更多")
        click(dialog(), "批量改名")
        val rename = dialog()
        // Segment 1 is set to English text Box. Segment 2 is set to digits, and one tap on plus
        // gives two digits, so the names run Box01 to Box05.
        click(rename, R.id.layout_segment_1)
        click(popup(), "英文")
        rename.findViewById<EditText>(R.id.et_rule_text)!!.setText("Box")
        click(rename, R.id.layout_segment_2)
        click(popup(), "数字")
        click(rename, R.id.btn_digits_plus)
        assertEquals(listOf("Box01", "Box02", "Box03", "Box04", "Box05"), Home.texts(rename.findViewById(R.id.layout_preview_list)!!))
        click(rename, "确定")
        click(dialog(), "确定")
        StandIn.awaitMain {
            // Sorted by phone_id, so the new names follow the order of the phones.
            Home.standInDevices().sortedBy { it.phone_id }.map { it.nick_name } == listOf("Box01", "Box02", "Box03", "Box04", "Box05")
        }
    }

    @Test
    fun restartsAPhoneFromItsSheet() {
        val home = Home.open()
        click(card(home, "云机-02"), R.id.btn_device_settings)
        click(dialog(), R.id.btn_restart)
        // A restart asks once before it is sent.
        assertEquals("确定要执行重启操作吗？", dialog().findViewById<TextView>(R.id.tv_dialog_message)!!.text.toString())
        click(dialog(), "确定")
        StandIn.awaitMain { Home.standInDevices().first { it.phone_id == 1002 }.offline_hint == "设备重启中" }
        StandIn.awaitMain { card(home, "云机-02").findViewById<android.view.View>(R.id.offline_overlay)!!.isShown }
    }

    @Test
    fun selectsPhonesAndResetsThemAfterTwoConfirmations() {
        val home = Home.open()
        click(home.findViewById(R.id.top_bar)!!, "批量")
        // Batch mode lists the phones as rows.
        assertTrue(Home.list(home).adapter is DeviceListAdapter)
        click(card(home, "云机-01"), R.id.iv_select)
        click(card(home, "云机-03"), R.id.iv_select)
        // The count follows each tick.
        assertEquals("已选中2台设备", home.findViewById<TextView>(R.id.tv_selection_count)!!.text.toString())
        click(home.findViewById(R.id.selection_bottom_bar)!!, "恢复出厂")
        // A factory reset needs two confirmations: the batch dialog, then a final check.
        assertEquals("批量恢复出厂", dialog().findViewById<TextView>(R.id.tv_dialog_title)!!.text.toString())
        click(dialog(), "确定")
        assertEquals("最终确认", dialog().findViewById<TextView>(R.id.tv_dialog_title)!!.text.toString())
        click(dialog(), "确定")
        StandIn.awaitMain {
            Home.standInDevices().filter { it.offline_hint == "恢复出厂中" }.map { it.phone_id } == listOf(1001, 1003)
        }
        // After the reset the selection is cleared.
        StandIn.awaitMain { home.findViewById<TextView>(R.id.tv_selection_count)!!.text.toString() == "已选中0台设备" }
    }

    @Test
    fun cleansTheBackgroundOfSelectedPhones() {
        val home = Home.open()
        click(home.findViewById(R.id.top_bar)!!, "批量")
        click(card(home, "云机-01"), R.id.iv_select)
        click(home.findViewById(R.id.selection_bottom_bar)!!, "更多")
        click(dialog(), "清理后台")
        assertEquals("确定批量执行清理后台操作吗？", dialog().findViewById<TextView>(R.id.tv_dialog_message)!!.text.toString())
        click(dialog(), "确定")
        // The stand-in's reply, and the selection is done with.
        StandIn.awaitMain { Home.toast() == "后台清理完成" }
        assertEquals("已选中0台设备", home.findViewById<TextView>(R.id.tv_selection_count)!!.text.toString())
    }

    @Test
    fun createsAGroupFromTheGroupMenu() {
        val home = Home.open()
        click(home, R.id.btn_group_menu)
        click(popup(), "新建分组")
        // The group name dialog is found by its only EditText.
        Home.find(dialog()) { it is EditText }!!.let { (it as EditText).setText("直播组") }
        click(dialog(), "确定")
        // The group menu is read only after the toast and the list reload, so the new group's
        // count is current.
        StandIn.awaitMain { Home.toast() == "添加分组成功" && !home.isDeviceRefreshInFlight }
        click(home, R.id.layout_group_mode)
        // The new group is listed with no devices.
        assertTrue(Home.texts(popup()).contains("直播组(0)"))
    }

    @Test
    fun newUserClaimsTheFreeTrialPhone() {
        val home = Home.open(Home.SECOND_PHONE)
        // The trial tap comes after the packages have loaded, otherwise the dialog might lack the
        // package.
        Home.awaitTrialPackages(home)
        click(home, R.id.btn_experience)
        StandIn.awaitMain { Home.latestDialog()?.isShowing == true && Home.texts(dialog()).contains("立即领取") }
        assertTrue(Home.texts(dialog()).contains("新人体验6小时 · 6小时"))
        click(dialog(), "立即领取")
        StandIn.awaitMain { Home.latestDialog()?.isShowing == true && Home.texts(dialog()).contains("领取成功") }
        assertTrue(Home.texts(dialog()).contains("新人福利已到账，已为你分配1台设备"))
        click(dialog(), "我知道了")
        StandIn.awaitMain { names(home).size == 3 }
        assertEquals(2, Home.standInDevices(10002).size)
    }

    @Test
    fun showsTheAppNoticeOnceAndRollsTheNotices() {
        var home = Home.open(readNotice = false)
        StandIn.awaitMain { Home.latestDialog()?.isShowing == true }
        // The app notice is shown as a system notice dialog with the seed's message.
        assertEquals("系统通知", dialog().findViewById<TextView>(R.id.tv_dialog_title)!!.text.toString())
        assertEquals("欢迎使用云手机（测试环境）", dialog().findViewById<TextView>(R.id.tv_dialog_message)!!.text.toString())
        click(dialog(), "我知道了")

        val notice = home.findViewById<TextView>(R.id.tv_announcement)!!
        assertEquals("这是测试环境的公告", notice.text.trim())
        // Moves the clock forward 500 ms at a time, at most 20 times, until the banner rolls on to
        // the next notice.
        repeat(20) { if (notice.text.trim() == "这是测试环境的公告") Home.advance(500) }
        assertEquals("云机维护期间将无法连接", notice.text.trim())
        click(home, R.id.btn_close_announcement)
        // Closing the banner hides its whole layout.
        assertEquals(android.view.View.GONE, home.findViewById<android.view.View>(R.id.announcement_layout)!!.visibility)

        // A "once" notice does not come back in a later session.
        home.finish()
        // A new session, so only a notice marked once would stay hidden.
        com.valtanex.app.utils.AppNoticeSessionHelper.reset()
        home = Home.open(readNotice = false)
        // Real sleeps with idling let the background loads finish before the test checks that no
        // dialog appeared.
        repeat(10) { Thread.sleep(50); Home.idle() }
        assertTrue(Home.latestDialog()?.isShowing != true)
    }

    @Test
    fun aSessionEndedElsewhereLogsOutAtTheNextCheck() {
        val home = Home.open()
        val app = RuntimeEnvironment.getApplication()
        // The list reload would meet the ended session too: hold it, and the app's other polls.
        home.isDeviceRefreshInFlight = true
        Home.holdingOtherPolls {
            StandIn.kickUser(AppFlow.USER_ID)
            // Moves the clock forward five seconds so the screen's session check runs and meets
            // the ended session.
            Home.advance(5_000)
            // Waits until some activity has been started, without taking it off the queue.
            StandIn.awaitMain { shadowOf(app).peekNextStartedActivity() != null }
        }
        assertEquals(com.valtanex.app.LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // user_id reads 0, the default, so the stored user is gone.
        assertEquals(0, AppFlow.prefs().getInt("user_id", 0))
    }
}
