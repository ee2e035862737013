package com.valtanex.app.account

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.valtanex.app.R
import com.valtanex.app.testing.AppFlow
import com.valtanex.app.testing.StandIn
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** What the account area's tests share: the stand-in's state as the signed-in user sees it, toasts, taps. */
object AccountFlow {
    private val client = OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).build()

    /** Restores the stand-in from the seed after [edit] changed its text (e.g. the offered app version). */
    fun reseed(edit: (String) -> String) = post("__standin/reset", edit(File("stubs/seed.json").readText()))

    /** Bans the user at the stand-in: the user's next call gets the ban reply. */
    fun ban(userId: Int) = post("__standin/user/$userId/ban", "")

    /** A call of the signed-in user (token from app_prefs) at the stand-in; its data object. */
    fun get(path: String): JsonObject {
        val token = AppFlow.prefs().getString("token", "")
        val request = Request.Builder().url(StandIn.API + path).header("Authorization", "Bearer $token").build()
        return client.newCall(request).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
            .getAsJsonObject("data")
    }

    /** The signed-in user as the stand-in holds it. */
    fun me(): JsonObject = get("api/app/clientUser/userInfo?id=${AppFlow.prefs().getInt("user_id", 0)}")

    /** Whether a password sign-in of [phone] succeeds at the stand-in. */
    fun canSignIn(phone: String, password: String): Boolean {
        val body = """{"type":"Login","phone":"$phone","password":"$password"}""".toRequestBody(JSON)
        val request = Request.Builder().url("${StandIn.API}api/clientUser/register").post(body).build()
        return client.newCall(request).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject.get("code").asInt == 200 }
    }

    /** The text of the last CustomToast, or null when none was shown. */
    fun toast(): String? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.toast_text)?.text?.toString()

    /** Clicks [id] on [from] and starts the screen it asked for. */
    fun open(from: Activity, id: Int): Activity {
        from.findViewById<View>(id).performClick()
        return AppFlow.next(from)
    }

    /** A finger tap on [view], through the window as the system delivers it. */
    fun tap(activity: Activity, view: View) {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val x = location[0] + view.width / 2f
        val y = location[1] + view.height / 2f
        val window = activity.window.decorView
        check(x < window.width && y < window.height) { "the view lies off the screen" }
        val time = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { action ->
            val event = MotionEvent.obtain(time, time, action, x, y, 0)
            window.dispatchTouchEvent(event)
            event.recycle()
        }
        ShadowLooper.idleMainLooper()
    }

    private val JSON = "application/json".toMediaType()

    private fun post(path: String, json: String) {
        val request = Request.Builder().url(StandIn.API + path).post(json.toRequestBody(JSON)).build()
        client.newCall(request).execute().use { check(it.isSuccessful) { "stand-in $path: ${it.code}" } }
    }
}
