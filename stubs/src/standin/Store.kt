// Stand-in for the app's servers, for running and testing the app where the real servers can't be
// had. This file: the stand-in's state, held in memory and seeded from stubs/seed.json.
package standin

import java.io.File
import java.security.SecureRandom

/** Every table of the stand-in. Callers hold the lock on Store while they read or change it. */
object Store {
    /** Where the app reaches the stand-in (ServerSetting's app.server) and the phones' node. */
    const val BASE = "http://127.0.0.1:18080/"
    const val NODE = "127.0.0.1:18081"
    const val TOKEN_LIFETIME = 7 * DAY
    const val REBOOT_MS = 15_000L
    const val RESET_MS = 30_000L

    private val random = SecureRandom()
    lateinit var db: J
    private var nextId = 100_000

    /** Issued tokens: token to (user id, issued at). A user's latest token is the only one accepted. */
    val tokens = HashMap<String, Pair<Int, Long>>()
    /** Last SMS code per phone: (code, scene, expires at). */
    val smsCodes = HashMap<String, Triple<String, String, Long>>()
    /** Phones whose SMS code was verified, until when (for a password reset or a phone change). */
    val verifiedPhones = HashMap<String, Long>()
    /** Uploaded avatars by URL path. */
    val blobs = HashMap<String, ByteArray>()

    fun seedFile() = File(System.getProperty("standin.seed", "stubs/seed.json"))

    /** Restores the seed (the file, or the given seed text). */
    @Synchronized
    fun reset(seedText: String? = null) {
        val seed = parseObj(seedText ?: seedFile().readText())
        db = resolveTimes(seed) as J
        tokens.clear(); smsCodes.clear(); verifiedPhones.clear(); blobs.clear()
        nextId = 100_000
        val baseApps = db.list("base_apps")
        db.list("devices").forEach { d ->
            if (d["_apps"] == null) d["_apps"] = deepCopy(baseApps)
            d.list("_files"); d.items("_running")
        }
        Node.screens.clear()
    }

    /** Seed times written as "+30d", "-2d", "+12h" or "+5m" become times relative to now. */
    private fun resolveTimes(v: Any?): Any? = when (v) {
        is MutableMap<*, *> -> { @Suppress("UNCHECKED_CAST") val m = v as J; m.entries.forEach { it.setValue(resolveTimes(it.value)) }; m }
        is MutableList<*> -> { @Suppress("UNCHECKED_CAST") val l = v as MutableList<Any?>; l.indices.forEach { l[it] = resolveTimes(l[it]) }; l }
        is String -> Regex("^([+-]\\d+)([dhm])$").find(v)?.let {
            val unit = when (it.groupValues[2]) { "d" -> DAY; "h" -> HOUR; else -> 60_000L }
            fmt(now() + it.groupValues[1].toLong() * unit)
        } ?: v
        else -> v
    }

    fun newId() = ++nextId
    fun table(name: String) = db.list(name)
    fun digits(n: Int) = (1..n).joinToString("") { random.nextInt(10).toString() }
    fun token(): String = (1..32).joinToString("") { "%x".format(random.nextInt(16)) }

    fun user(id: Int) = table("users").firstOrNull { it.i("id") == id }
    fun userByPhone(phone: String) = table("users").firstOrNull { it.s("phone") == phone }
    fun device(phoneId: Int) = table("devices").firstOrNull { it.i("phone_id") == phoneId }
    fun deviceByIdentify(identify: String) = table("devices").firstOrNull { it.s("phone_identify") == identify }
    fun pkg(id: Int): J? = table("package_levels").flatMap { it.list("phone_package") }.firstOrNull { it.i("id") == id }
    fun level(id: Int) = table("package_levels").firstOrNull { it.i("id") == id }
    fun setting(key: String) = table("settings").firstOrNull { it.s("key") == key }

    /** Hands out a new token: the user's earlier token now gets "logged in elsewhere" (310). */
    fun login(user: J): String {
        val token = token()
        tokens[token] = user.i("id") to now()
        user["_token"] = token
        user["_epoch"] = user.i("_epoch") + 1
        return token
    }

    /** Ends the user's session: open streams get 402 and the token gets 310. */
    fun kick(user: J) {
        user["_token"] = null
        user["_epoch"] = user.i("_epoch") + 1
    }

    fun expired(device: J) = parseTime(device.s("over_time")) < now()
    fun busy(device: J) = device["_busy_until"].asDouble() > now()

    /** Active authorizations of a device (or of all devices), now. */
    fun activeAuths() = table("auths").filter { it.i("auth_status") == 1 && parseTime(it.s("end_time")) > now() }

    /** The device as DeviceInfo reads it, seen by its owner (permission 2) or a grantee. */
    fun deviceView(d: J, permission: Int = 2): J {
        val view = d.public()
        val busy = busy(d)
        view["online_status"] = !busy && d.i("status") == 1
        view["offline_hint"] = if (busy) d.s("_hint") else ""
        view["permission"] = permission
        view["updated_at"] = fmt(now())
        view["consul_id"] = d.s("consul_id").ifBlank { NODE }
        return view
    }

    /** Bytes of the user's cloud-disk files. */
    fun fileUsage(userId: Int) = table("files").filter { it.i("user_id") == userId }.sumOf { it["file_size"].asDouble().toLong() }

    /** A fresh device for the user, on the node, as a purchase, code or trial hands one out. */
    fun newDevice(user: J, pkg: J, overTime: Long): J {
        val id = newId()
        val level = level(pkg.i("vip_level"))
        val device = obj(
            "id" to id, "phone_id" to id, "user_id" to user.i("id"),
            "nick_name" to "云机$id", "phone_identify" to "SI$id", "consul_id" to NODE,
            "created_at" to fmt(now()), "rent_created_at" to fmt(now()), "over_time" to fmt(overTime),
            "android_version" to pkg.s("system_version"), "vip_level" to level?.s("vip_name").orEmpty(),
            "vip_id" to pkg.i("vip_level"), "device_designation" to "CP$id", "group_id" to -1,
            "status" to 1, "status_mode" to 1, "_package_id" to pkg.i("id"),
            "_apps" to deepCopy(table("base_apps")), "_files" to ArrayList<J>(), "_running" to ArrayList<Any?>()
        )
        table("devices").add(device)
        return device
    }
}
