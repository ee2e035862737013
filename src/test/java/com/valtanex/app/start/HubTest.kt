/*
 * Signs in and launches the app through Host to the home screen, then checks the profile hub, the
 * bottom tabs and the discovery screen. Host only starts a screen once the app has asked for one,
 * so each tap is followed by awaitNext, which waits for the request and builds that activity.
 * Profile entries are instead checked by reading the recorded Intent, so the profile stays the
 * current screen for the whole loop. Text that arrives from the server is polled before it is
 * read.
 */
package com.valtanex.app.start

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.valtanex.app.DeviceListActivity
import com.valtanex.app.DiscoveryActivity
import com.valtanex.app.ProfileActivity
import com.valtanex.app.R
import com.valtanex.app.WebViewActivity
import com.valtanex.app.testing.AppFlow
import com.valtanex.app.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The profile hub and the bottom navigation, discovery; signed in, from the launcher. */
@RunWith(RobolectricTestRunner::class)
class HubTest {
    private val host = Host()

    @Before
    fun signIn() {
        StandIn.reset()
        AppFlow.signIn()
        // When the user is signed in, the launcher must route straight to the home screen.
        assertTrue(host.launch() is DeviceListActivity)
    }

    @Test
    fun profileShowsTheUserAndOpensItsScreens() {
        host.click(R.id.nav_profile)
        assertTrue(host.awaitNext() is ProfileActivity)
        // The user's details load after the screen opens, so the masked phone number is awaited
        // before the other fields are read.
        StandIn.awaitMain { host.text(R.id.tv_username) == "138****0001" }
        assertEquals("ID: ${AppFlow.USER_ID}", host.text(R.id.tv_user_id))
        assertEquals("已实名", host.text(R.id.tv_verified_status))
        assertEquals("已使用0.01GB/10GB", host.text(R.id.tv_storage_usage))

        // Each entry is a view on the profile screen and the activity it must ask for; three
        // different views lead to the account screen.
        val entries = mapOf(
            R.id.btn_header_arrow to "AccountCenterActivity", R.id.layout_profile_header to "AccountCenterActivity",
            R.id.iv_avatar to "AccountCenterActivity", R.id.btn_buy_device to "PurchaseActivity",
            R.id.btn_renew_device to "RenewPackageActivity", R.id.btn_cloud_disk to "CloudDiskActivity",
            R.id.btn_upload_entry to "FileUploadActivity", R.id.btn_contact_service to "ContactServiceActivity",
            R.id.btn_order_record to "OrderListActivity", R.id.btn_exchange_record to "ExchangeRecordActivity",
            R.id.btn_transfer_record_grid to "TransferRecordActivity", R.id.btn_auth_record_grid to "AuthRecordActivity",
            R.id.btn_replace_record_grid to "DeviceReplaceRecordActivity", R.id.btn_coupons to "CouponActivity",
            R.id.btn_redeem_device to "RedemptionTypeActivity", R.id.btn_upgrade_device to "DeviceTransferSelectActivity",
            R.id.btn_device_auth_list to "DeviceAuthActivity", R.id.btn_device_transfer_list to "DeviceTransferActivity",
            R.id.layout_settings to "SettingsActivity", R.id.btn_about_us to "AboutActivity"
        )
        val app = shadowOf(RuntimeEnvironment.getApplication())
        for ((id, target) in entries) {
            host.click(id)
            // nextStartedActivity removes the Intent it returns, so each pass sees only the
            // request made by its own click. shortClassName starts with "." for classes in the
            // app's package, so that dot is stripped.
            assertEquals(target, app.nextStartedActivity?.component?.shortClassName?.removePrefix("."))
        }
    }

    @Test
    fun bottomNavigationSwitchesTabs() {
        // The walk goes back and forth between all three tabs, including returns to the home tab.
        val walk = listOf(
            R.id.nav_discovery to DiscoveryActivity::class.java, R.id.nav_profile to ProfileActivity::class.java,
            R.id.nav_discovery to DiscoveryActivity::class.java, R.id.nav_home to DeviceListActivity::class.java,
            R.id.nav_profile to ProfileActivity::class.java, R.id.nav_home to DeviceListActivity::class.java
        )
        for ((tab, screen) in walk) {
            val from = host.screen
            host.click(tab)
            assertEquals(screen, host.awaitNext().javaClass)
            // Leaving a tab must finish it; Host.start then stops and destroys it.
            assertTrue(from.isFinishing)
            // The next tap comes once the profile shows its user, as a person's would.
            if (screen == ProfileActivity::class.java) StandIn.awaitMain { host.text(R.id.tv_username) == "138****0001" }
        }
    }

    @Test
    fun discoveryListsCampaignsAndOpensThem() {
        host.click(R.id.nav_discovery)
        assertTrue(host.awaitNext() is DiscoveryActivity)
        val banner = host.screen.findViewById<ViewPager2>(R.id.view_pager_banner)
        val list = host.screen.findViewById<RecyclerView>(R.id.recycler_view)
        // The banner and the campaign list each wait for their single item from the server.
        StandIn.awaitMain { banner.adapter!!.itemCount == 1 && list.adapter!!.itemCount == 1 }
        // The banner shows the stand-in's picture (480 x 320), not the square empty-state one.
        val slide = { (banner.getChildAt(0) as RecyclerView).getChildAt(0)?.findViewById<ImageView>(R.id.iv_banner_item)?.drawable }
        // A loaded picture is wider than it is tall, which tells it apart from the square
        // empty-state picture.
        StandIn.awaitMain { (slide() as? BitmapDrawable)?.bitmap.let { it != null && it.width > it.height } }
        // Lays the screen out so the list rows exist before their text is read.
        host.layout()
        // Each row's texts are joined by newlines, so this matches the title, summary and type
        // line of one feed item in that order.
        assertTrue(host.visibleText().contains("新人福利\n新用户免费体验6小时\n类型：公告"))

        host.click(R.id.layout_tab_activity)
        host.layout()
        assertTrue(host.visibleText().contains("月卡优惠"))
        // Tapping the first campaign row must open the web page with that campaign's HTML, which
        // contains its price, 49.9.
        list.getChildAt(0).performClick()
        val page = host.awaitNext()
        assertTrue(page is WebViewActivity)
        assertEquals("活动详情", host.text(R.id.tv_title))
        assertTrue(page.intent.getStringExtra("extra_html_content")!!.contains("49.9"))
    }
}
