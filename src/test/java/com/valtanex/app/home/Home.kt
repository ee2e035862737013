package com.valtanex.app.home

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valtanex.app.DeviceListActivity
import com.valtanex.app.R
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.testing.AppFlow
import com.valtanex.app.testing.StandIn
import com.valtanex.app.utils.AppNoticeSessionHelper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.time.Duration
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The home screen as a user reaches it: signed in, the screen LoginActivity opens, its notice read. */
object Home {
    const val SECOND_PHONE = "13800000002"

    /** Seed state at the stand-in; the session-wide flags of the app back to a fresh start. */
    fun reset() {
        StandIn.reset()
        AppNoticeSessionHelper.reset()
        listOf("isBatchMode", "isAnnouncementClosed").forEach { name ->
            DeviceListActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.setBoolean(null, false)
        }
    }

    /** Restores the stand-in to stubs/seed.json as [edit] changes it. */
    fun resetWith(edit: (JsonObject) -> Unit) {
        StandIn.start()
        val seed = JsonParser.parseString(File("stubs/seed.json").readText()).asJsonObject.also(edit)
        val request = Request.Builder().url("${StandIn.API}__standin/reset")
            .post(seed.toString().toRequestBody("application/json".toMediaType())).build()
        OkHttpClient().newCall(request).execute().use { check(it.isSuccessful) }
    }

    /** Signs in, opens the home screen, waits for the list and, unless asked not to, closes the notice. */
    fun open(phone: String = AppFlow.PHONE, readNotice: Boolean = true): DeviceListActivity {
        AppFlow.signIn(phone)
        val home = AppFlow.launch(DeviceListActivity::class.java)
        StandIn.awaitMain(10_000) { !home.isDeviceRefreshInFlight && list(home).adapter!!.itemCount > 0 }
        if (readNotice) {
            StandIn.awaitMain { ShadowDialog.getLatestDialog()?.isShowing == true }
            click(dialog(), "我知道了")
        }
        return home
    }

    /** Waits for the screen's own load of the free trial's packages: a tap on the trial comes after it, as a person's would. */
    fun awaitTrialPackages(home: DeviceListActivity) {
        fun field(name: String) = DeviceListActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(home)
        StandIn.awaitMain {
            field("isWelfareConfigLoading") == false && field("isWelfarePackageLoading") == false &&
                (field("welfarePackageInfos") as List<*>).isNotEmpty()
        }
    }

    /**
     * Runs [block] while the app's other session pollers (real-name state, customer-service
     * requests) stay quiet, so only the home screen's own checks reach the stand-in.
     */
    fun holdingOtherPolls(block: () -> Unit) {
        fun set(type: Class<*>, field: String, value: Boolean) =
            type.getDeclaredField(field).apply { isAccessible = true }.setBoolean(null, value)
        set(com.valtanex.app.utils.RealNameGuard::class.java, "isPollingScheduled", false)
        set(com.valtanex.app.CustomerServiceRequestManager::class.java, "polling", true)
        try {
            block()
        } finally {
            set(com.valtanex.app.CustomerServiceRequestManager::class.java, "polling", false)
        }
    }

    fun list(home: DeviceListActivity): RecyclerView = home.findViewById(R.id.recycler_view)!!

    /** The device names the visible cards or rows show, in order. */
    fun names(home: DeviceListActivity): List<String> {
        idle()
        val list = list(home)
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.tv_device_name)?.text?.toString() }
    }

    /** The card or row that shows [name]. */
    fun card(home: DeviceListActivity, name: String): View {
        idle()
        val list = list(home)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_device_name)?.text?.contains(name) == true }
    }

    fun dialog(): View = ShadowDialog.getLatestDialog()!!.also { check(it.isShowing) { "no dialog showing" } }.window!!.decorView

    fun popup(): View = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow!!.contentView

    /** Taps the view that shows [text] (or the nearest clickable view holding it), as a finger would. */
    fun click(root: View, text: String) {
        var view: View? = find(root) { it is TextView && it.isShown && it.text.toString() == text }
            ?: throw AssertionError("no \"$text\" on screen")
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        view!!.performClick()
        idle()
    }

    fun click(root: View, id: Int) {
        root.findViewById<View>(id)!!.performClick()
        idle()
    }

    /** Opens the filter bar's [header] menu and picks [option]. */
    fun choose(home: DeviceListActivity, header: Int, option: String) {
        click(home, header)
        click(if (header == R.id.layout_sort_mode) dialog() else popup(), option)
    }

    /** The device codes of the visible cards, in order. */
    fun codes(home: DeviceListActivity) = names(home).map { it.substringAfter('（').substringBefore('）') }

    fun click(screen: android.app.Activity, id: Int) = click(screen.window.decorView, id)

    fun find(root: View, test: (View) -> Boolean): View? {
        if (test(root)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), test)?.let { return it }
        return null
    }

    fun texts(root: View): List<String> {
        val found = mutableListOf<String>()
        fun walk(v: View) {
            if (v is TextView && v.isShown) found += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return found
    }

    fun toast(): String? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.toast_text)?.text?.toString()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The user's own devices as the stand-in holds them now. */
    fun standInDevices(userId: Int = AppFlow.USER_ID): List<DeviceInfo> =
        RetrofitManager.apiService.getAllPhones(userId, null, null).execute().body()!!.data.nonExpiredIDsData!!

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()
}
