// Stand-in for the app's servers, for running and testing the app where the real servers can't be
// had: the account/device/billing API with the cloud-disk and upload hosts on 127.0.0.1:18080, the
// cloud phones' node on 127.0.0.1:18081. Start: mvn -q -B test-compile exec:java
// -Dexec.mainClass=standin.MainKt -Dexec.classpathScope=test ; point the app at it with
// -Dapp.server=http://127.0.0.1:18080/ . State is in memory, seeded from stubs/seed.json.
package standin

import okhttp3.mockwebserver.MockWebServer
import java.net.InetAddress
import java.util.logging.Level
import java.util.logging.Logger

fun main() {
    System.setProperty("java.awt.headless", "true")
    Logger.getLogger(MockWebServer::class.java.name).level = Level.SEVERE
    Store.reset()
    val loopback = InetAddress.getByName("127.0.0.1")
    Api.server = MockWebServer().apply { dispatcher = Api; start(loopback, 18080) }
    Node.server = MockWebServer().apply { dispatcher = Node; start(loopback, 18081) }
    log("stand-in servers (not the real ones) listening on 127.0.0.1 only:")
    log("  http://127.0.0.1:18080/  account/device/billing API, cloud disk, upload host; control calls under /__standin/")
    log("  http://127.0.0.1:18081/  cloud phones' node: GET /api/adb/getFrame?device=<id>, websocket /ws/<id>")
    log("  seed ${Store.seedFile().absolutePath}; users:")
    synchronized(Store) {
        Store.table("users").forEach { log("    ${it.s("phone")} / ${it.s("password")}  (user ${it.i("id")}${if (it["status"] == false) ", banned" else ""})") }
    }
    log("  SMS codes are printed here as they are sent.")
    Thread.sleep(Long.MAX_VALUE)
}
