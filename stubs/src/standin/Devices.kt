// Stand-in for the app's servers, for running and testing the app where the real servers can't be
// had. This file: the rented cloud phones, groups, device operations and apps, public settings.
package standin

import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

object Devices {
    private val sortable = setOf("device_designation", "over_time", "nick_name")

    fun install() = with(Api) {
        route("GET api/app/rent/allPhone") { r ->
            r.own(r.q("user_id"))
            deviceList(r.uid, sorted(owned(r.uid), r.q("sort_by"), r.q("sort")), authorizedTo(r.uid))
        }
        route("GET api/app/auth/devices") { r -> obj("nonExpiredIDsData" to authorizedTo(r.uid)) }
        route("GET api/app/group/get") { r ->
            r.own(r.q("user_id"))
            val group = group(r, r.q("group_id").asInt())
            val devices = owned(r.uid).filter { it.i("group_id") == group.i("id") }
            sorted(devices, r.q("sort_by"), r.q("sort")).take(r.q("limit").asInt().takeIf { it > 0 } ?: Int.MAX_VALUE).map { Store.deviceView(it) }
        }
        route("POST api/app/group/add") { r ->
            r.own(r.q("user_id"))
            val name = groupName(r, r.q("group_name"), null)
            val group = obj("id" to Store.newId(), "user_id" to r.uid, "group_name" to name)
            Store.table("groups").add(group)
            Reply(msg = "分组已创建", data = group.public())
        }
        route("PUT api/app/group/update") { r ->
            r.own(r.body["user_id"])
            val group = group(r, r.body.i("id"))
            if (r.body["group_name"] != null) group["group_name"] = groupName(r, r.body.s("group_name"), group)
            r.body.o("group_phone")?.let { members ->
                val ids = members.keys.map { it.asInt() }.toSet()
                val mine = owned(r.uid)
                ids.firstOrNull { id -> mine.none { it.i("phone_id") == id } }?.let { fail(404, "设备不存在: $it") }
                mine.forEach { d ->
                    if (d.i("phone_id") in ids) d["group_id"] = group.i("id")
                    else if (d.i("group_id") == group.i("id")) d["group_id"] = -1
                }
            }
            Reply(msg = "分组已更新")
        }
        route("DELETE api/app/group/del") { r ->
            r.own(r.q("user_id"))
            val group = group(r, r.q("group_id").asInt())
            Store.table("groups").remove(group)
            owned(r.uid).filter { it.i("group_id") == group.i("id") }.forEach { it["group_id"] = -1 }
            Reply(msg = "分组已删除")
        }
        route("POST api/app/rent/updateNickName") { r ->
            val items = r.body.list("items")
            if (items.isEmpty()) fail(400, "请选择要修改的设备")
            val changes = items.map { item ->
                val device = owned(r.uid).firstOrNull { it.i("id") == item.i("rent_id") } ?: fail(404, "设备不存在: ${item.i("rent_id")}")
                val name = item.s("nick_name").trim()
                if (name.isEmpty() || name.length > 30) fail(400, "设备名称长度应为1-30个字符")
                device to name
            }
            changes.forEach { (device, name) -> device["nick_name"] = name }
            Reply(msg = "修改成功", data = obj("count" to changes.size))
        }
        route("POST api/app/operation/batch") { r -> operate(r) }
        route("POST api/app/deviceApp/list") { r ->
            val devices = usable(r, r.body["device_ids"].ints())
            val apps = devices.flatMap { it.list("_apps") }.distinctBy { it.s("package_name") }.map { it.public() }
            obj("apps" to apps, "total" to apps.size, "node_results" to listOf(node(devices.size, true, null)))
        }
        route("POST api/app/deviceApp/operate") { r -> operateApps(r) }
        route("GET api/node/get") { Store.db.o("nodes") ?: obj() }
        route("POST api/app/systemSetting/list", true) { r ->
            val page = r.body.i("page").coerceAtLeast(1)
            val size = r.body.i("pageSize").takeIf { it > 0 } ?: 20
            val items = Store.table("settings").filter { item ->
                item.i("is_public") == 1 &&
                    (r.body.s("category").isBlank() || item.s("category") == r.body.s("category")) &&
                    (r.body.s("keyword").isBlank() || item.s("key").contains(r.body.s("keyword")) || item.s("name").contains(r.body.s("keyword")))
            }
            obj("list" to items.drop((page - 1) * size).take(size), "page" to page, "pageSize" to size, "total" to items.size)
        }
        route("GET api/config/*", true) { r ->
            val id = r.path.substringAfterLast('/')
            val config = Store.db.o("configs")?.get(id) ?: fail(404, "配置不存在")
            obj("id" to id.asInt(), "config_info" to gson.toJson(config))
        }
        // The file an update's download_link (config 2) names: a stand-in package, not an app.
        route("GET download/*", true) { r ->
            MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                .setBody("stand-in package ${r.path.substringAfterLast('/')}")
        }
        // Pictures and pages that the state names by path (settings, campaigns): a picture drawn
        // here, or a page titled as the record that names it.
        route("GET *", true) { r -> namedFile(r.path) }
        route("POST api/dashboard/traffic/save", true) { r ->
            Store.table("traffic").apply { add(r.body); if (size > 1000) removeAt(0) }
            Reply(msg = "保存成功")
        }
    }

    /** The first record of the state with a value naming [path] (a leading "/" aside). */
    private fun namer(v: Any?, path: String): J? = when (v) {
        is MutableMap<*, *> -> @Suppress("UNCHECKED_CAST") (v as J).takeIf { m -> m.values.any { it is String && it.trimStart('/') == path } }
            ?: v.values.firstNotNullOfOrNull { namer(it, path) }
        is List<*> -> v.firstNotNullOfOrNull { namer(it, path) }
        else -> null
    }

    private fun namedFile(path: String): MockResponse {
        val record = namer(Store.db, path) ?: return Api.json(404, Reply(404, "文件不存在: /$path"))
        log("GET /$path (named by the state)")
        if (path.endsWith(".html")) {
            val title = record.s("title").ifBlank { record.s("name") }.ifBlank { path }
            return MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title></head><body><h1>$title</h1></body></html>")
        }
        val image = BufferedImage(480, 320, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.getHSBColor((path.hashCode() and 0xff) / 255f, 0.45f, 0.95f); g.fillRect(0, 0, 480, 320)
        g.color = Color.BLACK; g.font = Font(Font.SANS_SERIF, Font.BOLD, 24); g.drawString(path.substringAfterLast('/'), 24, 170)
        g.dispose()
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png))
    }

    fun owned(userId: Int) = Store.table("devices").filter { it.i("user_id") == userId }

    /** Devices others authorized to the user, as the grantee sees them (until the grant ends). */
    fun authorizedTo(userId: Int): List<J> = Store.activeAuths().filter { it.i("grantee_id") == userId }.mapNotNull { auth ->
        val device = Store.device(auth.i("phone_id"))?.takeIf { it.i("user_id") == auth.i("grantor_id") } ?: return@mapNotNull null
        Store.deviceView(device, auth.i("permission")).also {
            it["over_time"] = minOf(auth.s("end_time"), device.s("over_time"))
            it["isAuthorizedDevice"] = true
            it["group_id"] = -2
        }
    }

    fun deviceList(userId: Int, mine: List<J>, authorized: List<J>) = obj(
        "group" to Store.table("groups").filter { it.i("user_id") == userId }.map { obj("id" to it.i("id"), "group_name" to it.s("group_name")) },
        "node" to (Store.db.o("nodes")?.values?.toList() ?: emptyList<Any>()),
        "authorizedIDsData" to authorized,
        "nonExpiredIDsData" to mine.map { Store.deviceView(it) },
        "service_ip" to "127.0.0.1", "user_isp" to "本地网络", "user_region" to "本机"
    )

    private fun sorted(devices: List<J>, sortBy: String?, order: String?): List<J> {
        if (sortBy !in sortable) return devices.sortedBy { it.i("id") }
        val byField = devices.sortedBy { it.s(sortBy!!) }
        return if (order.equals("desc", true)) byField.reversed() else byField
    }

    private fun group(r: Req, id: Int) =
        Store.table("groups").firstOrNull { it.i("id") == id && it.i("user_id") == r.uid } ?: fail(404, "分组不存在")

    private fun groupName(r: Req, raw: String?, self: J?): String {
        val name = raw.orEmpty().trim()
        if (name.isEmpty() || name.length > 20) fail(400, "分组名称长度应为1-20个字符")
        if (Store.table("groups").any { it !== self && it.i("user_id") == r.uid && it.s("group_name") == name }) fail(400, "分组名称已存在")
        return name
    }

    /** The caller's devices among the ids, each fit for an operation unless [anyState]. */
    fun usable(r: Req, ids: List<Int>, anyState: Boolean = true): List<J> {
        if (ids.isEmpty()) fail(400, "请选择设备")
        return ids.distinct().map { id ->
            val device = Store.device(id)?.takeIf { it.i("user_id") == r.uid } ?: fail(404, "设备不存在或无权操作: $id")
            if (!anyState) unusableReason(device)?.let { fail(400, "${device.s("device_designation")}: $it") }
            device
        }
    }

    fun unusableReason(device: J): String? = when {
        Store.expired(device) -> "设备已过期"
        device.i("status") != 1 -> "设备${if (device.i("status") == 2) "维护中" else "不可用"}"
        Store.busy(device) -> device.s("_hint").ifBlank { "设备处理中" }
        else -> null
    }

    private fun operate(r: Req): Reply {
        val operation = r.body.s("operation")
        val (hint, busyMs, done) = when (operation) {
            "reboot" -> Triple("设备重启中", Store.REBOOT_MS, "重启指令已下发")
            "factory_reset" -> Triple("恢复出厂中", Store.RESET_MS, "恢复出厂指令已下发")
            "clean_bg" -> Triple("", 0L, "后台清理完成")
            else -> fail(400, "不支持的操作: $operation")
        }
        val devices = usable(r, r.body["phone_id"].ints(), false)
        devices.forEach { d ->
            d.items("_running").clear()
            if (busyMs > 0) { d["_busy_until"] = now() + busyMs; d["_hint"] = hint }
            if (operation == "factory_reset") factoryReset(d)
        }
        log("$operation ${devices.map { it.s("device_designation") }}")
        return Reply(msg = done, data = obj("success_count" to devices.size))
    }

    fun factoryReset(device: J) {
        device["_apps"] = deepCopy(Store.table("base_apps"))
        device.list("_files").clear()
        device.items("_running").clear()
        Node.screens.remove(device.s("phone_identify"))
    }

    private fun operateApps(r: Req): Reply {
        val operation = r.body.s("operation")
        if (operation !in setOf("start", "stop", "uninstall")) fail(400, "不支持的操作: $operation")
        val packages = r.body["packages"] as? List<*> ?: emptyList<Any>()
        if (packages.isEmpty()) fail(400, "请选择应用")
        val devices = usable(r, r.body["device_ids"].ints())
        val results = devices.flatMap { d ->
            packages.map { pkg ->
                val app = d.list("_apps").firstOrNull { it.s("package_name") == pkg }
                val error = unusableReason(d) ?: when {
                    app == null -> "应用未安装"
                    operation == "uninstall" && app.b("_system") -> "系统应用不可卸载"
                    else -> null
                }
                if (error == null) when (operation) {
                    "start" -> if (pkg !in d.items("_running")) d.items("_running").add(pkg)
                    "stop" -> d.items("_running").remove(pkg)
                    else -> { d.list("_apps").remove(app); d.items("_running").remove(pkg) }
                }
                obj("device" to d.s("device_designation"), "package" to pkg, "operation" to operation,
                    "success" to (error == null), "message" to (error ?: "成功"))
            }
        }
        val ok = results.count { it["success"] == true }
        val node = node(devices.size, ok == results.size, null).apply {
            putAll(obj("message" to "完成", "success_count" to ok, "fail_count" to results.size - ok, "results" to results))
        }
        return Reply(msg = "操作完成", data = obj("operation" to operation, "success_count" to ok, "fail_count" to results.size - ok, "node_results" to listOf(node)))
    }

    private fun node(count: Int, success: Boolean, error: String?): J {
        val node = Store.db.o("nodes")?.values?.firstOrNull() as? J
        return obj("node_id" to 1, "service_id" to node?.s("service_id").orEmpty(), "service_name" to node?.s("service_name").orEmpty(),
            "success" to success, "device_count" to count, "error" to error)
    }
}
