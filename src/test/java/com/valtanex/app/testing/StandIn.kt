package com.valtanex.app.testing

import android.os.Looper
import com.google.gson.JsonParser
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * The stand-in server of stubs/ for tests: started once per test JVM as a separate process (with
 * the test class path) unless it already listens, and stopped when the JVM exits. Its control
 * calls reset the state, read SMS codes and push stream messages.
 */
object StandIn {
    const val API = "http://127.0.0.1:18080/"
    private const val API_PORT = 18080
    private const val NODE_PORT = 18081
    private var process: Process? = null
    private val client = OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).build()

    @Synchronized
    fun start() {
        if (listening(API_PORT) && listening(NODE_PORT)) return
        val classPath = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
        val java = File(System.getProperty("java.home"), "bin/java").path
        val started = ProcessBuilder(
            java, "-Xmx512m", "-Djava.awt.headless=true", "-Dstandin.seed=" + File("stubs/seed.json").absolutePath,
            "-cp", classPath, "standin.MainKt"
        ).redirectErrorStream(true).redirectOutput(File("target/standin.log")).start()
        process = started
        Runtime.getRuntime().addShutdownHook(Thread { started.destroy() })
        val deadline = System.currentTimeMillis() + 60_000
        while (!listening(API_PORT) || !listening(NODE_PORT)) {
            check(started.isAlive) { "the stand-in exited; see target/standin.log" }
            check(System.currentTimeMillis() < deadline) { "the stand-in did not start within 60 s" }
            Thread.sleep(100)
        }
    }

    /**
     * Restores the seed state (users, devices, orders …) and drops every token. In an app's test
     * ([app]), what calls of an earlier test posted to the main looper on landing late runs first,
     * and the reset waits for the calls that makes, until nothing is left (run after the test's
     * sign-in, they would end its session); the screens they started and their toasts are forgotten.
     * A [seed] (the JSON of stubs/seed.json's form) replaces the seed file.
     */
    fun reset(app: Boolean = true, seed: String? = null) {
        start()
        if (!app) {
            control("POST", "reset", seed)
            return
        }
        for (round in 1..5) {
            ShadowLooper.idleMainLooper()
            control("POST", "reset", seed)
            if (Shadows.shadowOf(Looper.getMainLooper()).isIdle) break
        }
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        ShadowToast.reset()
    }

    /** The last SMS code the stand-in sent to [phone]. */
    fun smsCode(phone: String): String = data(control("GET", "sms?phone=$phone")).get("code").asString

    /** Sets the device's end time to now: its open streams get 401. */
    fun expireDevice(phoneId: Int) = control("POST", "device/$phoneId/expire")

    /** Takes the device back from its owner: its open streams get 403. */
    fun reclaimDevice(phoneId: Int) = control("POST", "device/$phoneId/reclaim")

    /** Ends the user's session: the token gets 310, open streams of the user's devices get 402. */
    fun kickUser(userId: Int) = control("POST", "user/$userId/kick")

    /** Files a pending customer-service request ("control" or "swap") for the user's devices. */
    fun customerServiceRequest(userId: Int, type: String, phoneIds: List<Int>): Int =
        data(control("POST", "cs-request", """{"user_id":$userId,"request_type":"$type","phone_ids":$phoneIds}""")).get("id").asInt

    /** Runs the main looper (where the app's Retrofit callbacks land) until [condition] holds. */
    fun awaitMain(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            if (System.currentTimeMillis() > deadline) throw AssertionError("condition not met within $timeoutMs ms")
            Thread.sleep(20)
        }
    }

    private fun data(reply: String) = JsonParser.parseString(reply).asJsonObject.getAsJsonObject("data")

    private fun control(method: String, path: String, json: String? = null): String {
        val body = if (method == "GET") null else (json ?: "").toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url("${API}__standin/$path").method(method, body).build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            check(JsonParser.parseString(text).asJsonObject.get("code").asInt == 200) { "stand-in $path: $text" }
            return text
        }
    }

    private fun listening(port: Int) = try {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 200) }
        true
    } catch (e: Exception) {
        false
    }
}
