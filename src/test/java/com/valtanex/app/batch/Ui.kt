package com.valtanex.app.batch

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.valtanex.app.DeviceListActivity
import com.valtanex.app.R
import com.valtanex.app.testing.AppFlow
import com.valtanex.app.testing.StandIn
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Screen and stand-in helpers of the files and batch tests. */
object Ui {
    fun toast(): String =
        ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.toast_text)?.text?.toString().orEmpty()

    fun awaitToast(text: String, timeoutMs: Long = 10_000) = try {
        StandIn.awaitMain(timeoutMs) { toast().contains(text) }
    } catch (e: AssertionError) {
        throw AssertionError("no toast \"$text\"; last was \"${toast()}\"")
    }

    /** Every text shown under [view]. */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The list's rows, laid out tall enough that every row is bound. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20_000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun rowTexts(list: RecyclerView) = rows(list).map { texts(it).joinToString(" ") }

    fun row(list: RecyclerView, text: String): View =
        rows(list).firstOrNull { row -> texts(row).any { it.contains(text) } } ?: throw AssertionError("no row \"$text\" in ${rowTexts(list)}")

    fun awaitRow(list: RecyclerView, text: String, timeoutMs: Long = 10_000): View {
        StandIn.awaitMain(timeoutMs) { rows(list).any { row -> texts(row).any { it.contains(text) } } }
        return row(list, text)
    }

    fun dialog(): Dialog = ShadowDialog.getLatestDialog() ?: throw AssertionError("no dialog")

    /** Waits for a shown dialog with [text] in it. */
    fun awaitDialog(text: String): Dialog {
        val found = { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && texts(it.window!!.decorView).any { t -> text in t } } }
        try {
            StandIn.awaitMain { found() != null }
        } catch (e: AssertionError) {
            throw AssertionError("no dialog \"$text\"; last toast \"${toast()}\"")
        }
        return found()!!
    }

    /** Presses the confirm button of the app's shared confirm dialog. */
    fun confirm() = dialog().findViewById<View>(R.id.btn_dialog_confirm).performClick()

    /** Starts the screen [from] asked for with a result, as the system does. */
    fun nextForResult(from: Activity): Pair<Intent, Activity> {
        val request = shadowOf(from).nextStartedActivityForResult ?: throw AssertionError("no screen started for a result")
        @Suppress("UNCHECKED_CAST")
        return request.intent to AppFlow.launch(Class.forName(request.intent.component!!.className) as Class<Activity>, request.intent)
    }

    /** Hands the result [picker] set back to [from]. */
    fun returnResult(from: Activity, request: Intent, picker: Activity) {
        val picked = shadowOf(picker)
        shadowOf(from).receiveResult(request, picked.resultCode, picked.resultIntent)
    }

    /** The home screen, signed in, with its device list shown. */
    fun home(): DeviceListActivity {
        val home = AppFlow.launch(DeviceListActivity::class.java)
        awaitRow(home.findViewById(R.id.recycler_view), "CP1001")
        return home
    }

    /** Enters the home screen's batch mode and ticks the devices. */
    fun selectOnHome(home: DeviceListActivity, vararg designations: String) {
        home.findViewById<View>(R.id.btn_batch_operation).performClick()
        val list = home.findViewById<RecyclerView>(R.id.recycler_view)
        designations.forEach { row(list, "ID:$it").findViewById<View>(R.id.iv_select).performClick() }
    }

    /** Opens the batch "more" sheet and presses [button]; returns the screen it opened. */
    fun batchMore(home: DeviceListActivity, button: Int): Activity {
        home.findViewById<View>(R.id.btn_action_more).performClick()
        dialog().findViewById<View>(button).performClick()
        return AppFlow.next(home)
    }
}

/** Direct calls to the stand-in, to arrange and to check its state. */
object Server {
    private val client = OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).build()

    fun appToken(): String = AppFlow.prefs().getString("token", "")!!

    fun call(method: String, path: String, json: String? = null, token: String = appToken()): JsonObject {
        val body = json?.toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url(StandIn.API + path).method(method, body).header("Authorization", "Bearer $token").build()
        client.newCall(request).execute().use { return JsonParser.parseString(it.body!!.string()).asJsonObject }
    }

    fun data(method: String, path: String, json: String? = null, token: String = appToken()): JsonObject {
        val reply = call(method, path, json, token)
        check(reply.get("code").asInt == 200) { "$path: $reply" }
        return reply.get("data").takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
    }

    /** A session of the second user (10002), beside the app's own. */
    fun secondUser(): String =
        call("POST", "api/clientUser/register", """{"type":"Login","phone":"13800000002","password":"123456"}""", "")
            .getAsJsonObject("data").get("tokne").asString

    fun phones(userId: Int = AppFlow.USER_ID, token: String = appToken()) = data("GET", "api/app/rent/allPhone?user_id=$userId", token = token)

    fun device(phoneId: Int): JsonObject =
        phones().getAsJsonArray("nonExpiredIDsData").map { it.asJsonObject }.first { it.get("phone_id").asInt == phoneId }

    fun apps(phoneId: Int): List<String> = data("POST", "api/app/deviceApp/list", """{"device_ids":[$phoneId]}""")
        .getAsJsonArray("apps").map { it.asJsonObject.get("package_name").asString }

    /** Restores the seed with [change] applied to it (for states the seed lacks). */
    fun seed(change: (JsonObject) -> Unit) {
        StandIn.start()
        val seed = JsonParser.parseString(File("stubs/seed.json").readText()).asJsonObject.also(change)
        val request = Request.Builder().url(StandIn.API + "__standin/reset")
            .post(seed.toString().toRequestBody("application/json".toMediaType())).build()
        client.newCall(request).execute().close()
    }
}
