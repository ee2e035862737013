/*
 * Drives a signed-in user's About and contact-service screens against the StandIn server. An
 * offered update is shown, handed to DownloadManager and installed; only higher version strings
 * count as updates; the user agreement opens in a WebView; and the cached public settings give the
 * contact screen its QR code and link. setUp resets StandIn and signs in before each test. offer
 * rewrites the seed's version and signs in again, because the reset drops tokens.
 */
package com.valtanex.app.account

import android.app.DownloadManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.valtanex.app.AboutActivity
import com.valtanex.app.ProfileActivity
import com.valtanex.app.R
import com.valtanex.app.manager.UpdateManager
import com.valtanex.app.testing.AppFlow
import com.valtanex.app.testing.StandIn
import com.valtanex.app.utils.PublicAgreementHelper
import java.io.File
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** About with the update check and the legal documents, and contacting customer service. */
@RunWith(RobolectricTestRunner::class)
class AboutAndSupportTest {

    /**
     * Read through the getter each time, because Robolectric gives each test a new application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandIn.reset()
        AppFlow.signIn()
    }

    /** The stand-in's config 2 offers [version] (the app is 1.0.6); sign-in again, as a reset drops tokens. */
    private fun offer(version: String) {
        // Every occurrence of 1.0.6 in the seed text is replaced before StandIn is reset with it.
        AccountFlow.reseed { it.replace("1.0.6", version) }
        AppFlow.signIn()
    }

    /**
     * Opens About from the profile's about button. The cast fails if the click starts any other
     * screen.
     */
    private fun about() = AccountFlow.open(AppFlow.launch(ProfileActivity::class.java), R.id.btn_about_us) as AboutActivity

    private fun android.app.Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun newerVersionIsOfferedDownloadedAndInstalled() {
        offer("1.0.7")
        val about = about()
        about.findViewById<View>(R.id.row_check_update).performClick()
        // Waits until the newest dialog is the update offer, recognised by its version view.
        StandIn.awaitMain { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.tv_update_version) != null }
        val offerDialog = ShadowDialog.getLatestDialog()
        assertEquals("1.0.7", offerDialog.text(R.id.tv_update_version))
        assertEquals("1.0.6", offerDialog.text(R.id.tv_update_current_version))
        offerDialog.findViewById<View>(R.id.btn_update_confirm).performClick()

        // The system's download manager has the link; it fetches the file and reports success.
        val downloads = about.getSystemService(DownloadManager::class.java)
        // Takes the id from the first row of the download manager's list, the request the confirm
        // click queued.
        val id = downloads.query(DownloadManager.Query()).use { it.moveToFirst(); it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) }
        val request = shadowOf(shadowOf(downloads).getRequest(id))
        assertEquals("${StandIn.API}download/app-1.0.7.apk", request.uri.toString())
        // Plays the download manager's part. It fetches the APK from the requested URL, writes it
        // to the requested destination and then marks the request successful.
        File(request.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(URL(request.uri.toString()).readBytes())
        request.status = DownloadManager.STATUS_SUCCESSFUL
        // Gives the app 600 ms of main-looper time to handle the finished download before the
        // prompt is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))

        val prompt = ShadowDialog.getLatestDialog()
        assertEquals("1.0.7 已下载完成，是否立即安装？", prompt.text(R.id.tv_dialog_message))
        prompt.findViewById<View>(R.id.btn_dialog_confirm).performClick()
        val install = shadowOf(about).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The install intent views the file with the APK mime type.
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun onlyAHigherVersionNumberCountsAsAnUpdate() {
        val cases = linkedMapOf(
            "1.0.10" to true, "1.1" to true, "1.0.6.1" to true, "2" to true,
            "1.0.6" to false, "1.0.5" to false, "0.9.9" to false, "1.0" to false
        )
        cases.forEach { (version, newer) ->
            offer(version)
            var result: Boolean? = null
            UpdateManager.forceCheckForUpdate(app) { hasUpdate, _ -> result = hasUpdate }
            StandIn.awaitMain { result != null }
            // The version string is the assertion message, so a failure names its case.
            assertEquals(version, newer, result)
        }
    }

    @Test
    fun aboutShowsTheVersionAndOpensTheUserAgreementOfThePublicSettings() {
        val about = about()
        assertEquals("版本号 1.0.6", about.findViewById<TextView>(R.id.tv_version).text.toString())
        about.findViewById<View>(R.id.row_user_agreement).performClick()
        // The row click starts the agreement page asynchronously, so the test waits until a
        // started activity is queued.
        StandIn.awaitMain { shadowOf(about).peekNextStartedActivity() != null }

        val page = AppFlow.next(about)
        assertEquals("用户协议", page.findViewById<TextView>(R.id.tv_title).text.toString())
        // The page loads the agreement's URL from StandIn into its WebView.
        assertEquals(StandIn.API + "agreement/user.html", shadowOf(page.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }

    @Test
    fun contactServiceShowsTheConfiguredCodeAndOpensItsLink() {
        // The public settings are cached at start, as SplashActivity does.
        var cached = false
        // The contact screen needs the settings cache filled first, so the test waits for the
        // callback before opening it.
        PublicAgreementHelper.fetchAndCachePublicSettings(app) { cached = true }
        StandIn.awaitMain { cached }
        val link = Uri.parse("https://example.com/customer-service")
        // The last assertion expects the click to start a VIEW of this link, so a browser that
        // resolves it is registered.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        )

        val contact = AccountFlow.open(AppFlow.launch(ProfileActivity::class.java), R.id.btn_contact_service)
        assertEquals(View.VISIBLE, contact.findViewById<View>(R.id.card_qr_container).visibility)
        assertEquals(View.GONE, contact.findViewById<View>(R.id.tv_empty_state).visibility)
        val qr = contact.findViewById<ImageView>(R.id.iv_qr_code)
        // The QR image arrives later than the screen, so the test waits for a bitmap before
        // clicking.
        StandIn.awaitMain { qr.drawable is BitmapDrawable }
        contact.findViewById<View>(R.id.btn_save_and_open_wechat).performClick()
        assertEquals(link, shadowOf(contact).nextStartedActivity.data)
    }
}
