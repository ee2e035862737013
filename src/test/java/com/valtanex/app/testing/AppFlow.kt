package com.valtanex.app.testing

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * What tests share beyond the stand-in: a signed-in session stored where the app keeps it, and the
 * host's part of starting the screens the app asks for (Robolectric only records startActivity).
 */
object AppFlow {
    const val PHONE = "13800000001"
    const val PASSWORD = "123456"
    const val USER_ID = 10001

    private val client = OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).build()

    /**
     * Signs in at the stand-in with the app's login request and stores the session as
     * LoginActivity does (app_prefs: user_id, token, phone), with the first-run consent given.
     */
    fun signIn(phone: String = PHONE, password: String = PASSWORD): Int {
        StandIn.start()
        val body = """{"type":"Login","phone":"$phone","password":"$password"}"""
            .toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url("${StandIn.API}api/clientUser/register").post(body).build()
        val data = client.newCall(request).execute().use { response ->
            JsonParser.parseString(response.body!!.string()).asJsonObject.getAsJsonObject("data")
        }
        val userId = data.get("userid").asInt
        prefs().edit()
            .putBoolean("has_agreed_to_policy", true)
            .putInt("user_id", userId)
            .putString("token", data.get("tokne").asString)
            .putString("phone", phone)
            .commit()
        return userId
    }

    fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    /** Creates, starts and resumes [type] from [intent], as the system would. */
    fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent(RuntimeEnvironment.getApplication(), type)): T =
        Robolectric.buildActivity(type, intent).setup().get()

    /** Starts the screen that [from] asked for last, or fails when it asked for none. */
    fun next(from: Activity): Activity {
        val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("${from.javaClass.simpleName} started no screen")
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return launch(type, intent)
    }
}
