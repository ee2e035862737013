// Stand-in for the app's servers, for running and testing the app where the real servers can't be
// had. This file: the stand-in's own control calls for tests, under /__standin/ (no app code uses
// that path): reset the state, read the last SMS code, make a device expire or be taken back, end a
// user's session or ban the user, file a customer-service request.
package standin

object Control {
    fun handle(r: Req): Any? {
        val parts = r.path.split('/')
        return when {
            r.path == "__standin/reset" -> {
                Store.reset(r.raw.takeIf { it.isNotEmpty() }?.let { String(it, Charsets.UTF_8) })
                log("state reset to the seed")
                Reply(msg = "reset")
            }
            r.path == "__standin/sms" -> Store.smsCodes[r.q("phone")]?.let { obj("phone" to r.q("phone"), "code" to it.first, "scene" to it.second) }
                ?: fail(404, "no code sent to ${r.q("phone")}")
            parts.size == 4 && parts[1] == "device" -> {
                val device = Store.device(parts[2].asInt()) ?: fail(404, "no device ${parts[2]}")
                when (parts[3]) {
                    "expire" -> device["over_time"] = fmt(now() - 1000)
                    "reclaim" -> {
                        device["user_id"] = 0
                        device["group_id"] = -1
                        Store.activeAuths().filter { it.i("phone_id") == device.i("phone_id") }.forEach { it["auth_status"] = 3 }
                    }
                    else -> fail(404, "unknown device action ${parts[3]}")
                }
                log("device ${device.s("device_designation")}: ${parts[3]}")
                device.public()
            }
            parts.size == 4 && parts[1] == "user" && parts[3] == "kick" -> {
                Store.kick(Store.user(parts[2].asInt()) ?: fail(404, "no user ${parts[2]}"))
                Reply(msg = "kicked")
            }
            parts.size == 4 && parts[1] == "user" && parts[3] == "ban" -> {
                (Store.user(parts[2].asInt()) ?: fail(404, "no user ${parts[2]}"))["status"] = false
                Reply(msg = "banned")
            }
            r.path == "__standin/cs-request" -> {
                val user = Store.user(r.body.i("user_id")) ?: fail(404, "no user")
                val devices = r.body["phone_ids"].ints().mapNotNull { Store.device(it) }.filter { it.i("user_id") == user.i("id") }
                val id = Store.newId()
                obj("id" to id, "request_no" to "CS$id", "request_type" to r.body.s("request_type").ifBlank { "control" },
                    "ticket_no" to "TK$id", "cloud_nos" to devices.map { it.s("device_designation") },
                    "device_labels" to devices.map { it.s("nick_name") }, "expires_at" to fmt(now() + 5 * 60_000L),
                    "_user_id" to user.i("id"), "_phone_ids" to devices.map { it.i("phone_id") }, "_status" to "pending")
                    .also { Store.table("cs_requests").add(it) }.public()
            }
            else -> fail(404, "unknown control call ${r.path}")
        }
    }
}
