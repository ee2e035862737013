/*
 * Signs in through the app's own ApiService built with Retrofit on ServerSetting.baseUrl, then
 * follows the signed-in user down to a phone's live stream. First a wrong password is checked to
 * fail with code 400, and the right one to return a token. That token must open the user's info,
 * while the same call without it gets an auth error code. The test then takes an online phone,
 * decodes its JPEG screenshot, reads four H.264 units from its WebSocket stream, and checks that
 * the SPS gives the same picture size as the screenshot.
 */
package com.valtanex.app.network

import com.valtanex.app.network.interceptor.NetworkInterceptorHelper
import com.valtanex.app.network.model.LoginRequest
import com.valtanex.app.testing.StandIn
import java.io.ByteArrayInputStream
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.jcodec.codecs.h264.H264Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Sign-in against the stand-in through the app's own ApiService, on the server setting's base. */
class StandInLoginTest {

    @Before
    fun resetStandIn() = StandIn.reset(app = false)

    /**
     * Builds a fresh client for each call. The Bearer header is added only when a token is given,
     * so api(null) makes an unauthenticated request.
     */
    private fun api(token: String?): ApiService {
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request().newBuilder()
            token?.let { request.header("Authorization", "Bearer $it") }
            chain.proceed(request.build())
        }.build()
        return Retrofit.Builder().baseUrl(ServerSetting.baseUrl()!!).client(client)
            .addConverterFactory(GsonConverterFactory.create()).build().create(ApiService::class.java)
    }

    @Test
    fun loginTokenOpensTheAccountWhoseDevicesStreamTheirPicture() {
        // The failure comes back as code 400 inside the response body, so body() is read in both
        // cases.
        val wrong = api(null).register(LoginRequest("Login", "13800000001", password = "000000")).execute().body()!!
        assertEquals(400, wrong.code)

        val login = api(null).register(LoginRequest("Login", "13800000001", password = "123456")).execute().body()!!
        assertEquals(200, login.code)
        val userId = login.data.userid
        val token = login.data.tokne!!

        assertEquals("13800000001", api(token).getUserInfo(userId).execute().body()!!.data.phone)
        val refused = api(null).getUserInfo(userId).execute().body()!!
        // The app's own interceptor helper decides whether the code counts as an auth error.
        assertTrue(NetworkInterceptorHelper.isAuthErrorCode(refused.code))

        val phones = api(token).getAllPhones(userId).execute().body()!!
        assertEquals(200, phones.code)
        // The first phone that is online with status 1 is used; first throws if there is none.
        val device = phones.data.nonExpiredIDsData!!.first { it.online_status && it.status == 1 }

        // The node's screenshot, fetched as the home screen fetches it, gives the picture's size.
        val frame = api(token).getDeviceFrame("http://${device.consul_id}/api/adb/getFrame?device=${device.phone_identify}")
            .execute().body()!!
        assertEquals(0, frame.code)
        // The screenshot arrives as Base64 text under "image" in the response data.
        val jpeg = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(frame.data["image"] as String)))

        val received = LinkedBlockingQueue<ByteArray>()
        // The stream config is URL-encoded JSON with audio off and at most 5 frames per second.
        val config = URLEncoder.encode("""{"audio":false,"max_fps":5}""", "UTF-8")
        val socket = OkHttpClient().newWebSocket(
            Request.Builder().url("ws://${device.consul_id}/ws/${device.phone_identify}?config=$config").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    received.add(bytes.toByteArray())
                }
            })
        // Waits up to 20 s for each of four binary messages; poll returns null on a timeout, and
        // that is turned into an AssertionError.
        val units = (1..4).map { received.poll(20, TimeUnit.SECONDS) ?: throw AssertionError("no stream data") }
        socket.cancel()

        // Each message is one unit in Annex B form, starting with the four-byte start code 00 00
        // 00 01.
        units.forEach { assertEquals(listOf<Byte>(0, 0, 0, 1), it.take(4)) }
        // SPS, PPS, an IDR slice, then a further slice.
        assertEquals(listOf(7, 8, 5), units.take(3).map { it[4].toInt() and 0x1f })
        // The unit type is the low five bits of byte 4, the byte just after the start code; the
        // fourth unit may be a non-IDR slice (1) or another IDR slice (5).
        assertTrue((units[3][4].toInt() and 0x1f) in setOf(1, 5))
        val sps = units[0]
        // The SPS body starts at offset 5, past the start code and the one-byte unit header; the
        // picture size parsed from it must match the JPEG's width and height.
        val size = H264Utils.getPicSize(H264Utils.readSPS(ByteBuffer.wrap(sps, 5, sps.size - 5)))
        assertEquals(jpeg.width to jpeg.height, size.width to size.height)
    }
}
