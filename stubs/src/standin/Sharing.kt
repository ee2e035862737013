// Stand-in for the app's servers, for running and testing the app where the real servers can't be
// had. This file: authorizations to other users, transfers, device swaps, customer-service requests.
package standin

object Sharing {
    fun install() = with(Api) {
        route("POST api/app/auth/authorize") { r -> authorize(r) }
        route("POST api/app/auth/cancel") { r ->
            val auth = auth(r, r.body.i("auth_id"))
            auth["auth_status"] = 3
            auth["updated_at"] = fmt(now())
            Reply(msg = "已取消授权")
        }
        route("POST api/app/auth/extend") { r ->
            val auth = auth(r, r.body.i("auth_id"))
            if (r.body.i("duration") <= 0) fail(400, "请输入延长时长")
            val end = parseTime(auth.s("end_time")) + durationMs(r.body.i("duration"), r.body["duration_unit"])
            if (end > parseTime(Store.device(auth.i("phone_id"))?.s("over_time"))) fail(400, "授权时长不能超过设备剩余时长")
            auth["end_time"] = fmt(end)
            obj("new_expired_at" to fmt(end))
        }
        route("POST api/app/auth/records") { r ->
            val status = r.body.i("status")
            val records = Store.table("auths").filter { it.i("grantor_id") == r.uid || it.i("grantee_id") == r.uid }
                .map { a -> a.public().also { if (a.i("auth_status") == 1 && parseTime(a.s("end_time")) < now()) it["auth_status"] = 2 } }
                .filter { status == 0 || it.i("auth_status") == status }.reversed()
            page(records, r.body.i("page"), r.body.i("pageSize"))
        }
        route("POST api/app/transfer/validate") { r -> transferable(r); Reply(msg = "可以转移") }
        route("POST api/app/transfer/initiate") { r -> initiate(r) }
        route("POST api/app/transfer/confirm") { r ->
            val records = pending(r.body.s("transfer_code")).filter { it.i("to_user_id") == r.uid }.ifEmpty { fail(404, "转移码无效或已过期") }
            records.forEach { complete(it) }
            obj("transferred_count" to records.size)
        }
        route("POST api/app/transfer/cancel") { r ->
            val records = pending(r.body.s("transfer_code")).filter { it.i("from_user_id") == r.uid }.ifEmpty { fail(404, "转移记录不存在或已处理") }
            records.forEach { it["status"] = 2 }
            Reply(msg = "已取消转移")
        }
        route("POST api/app/transfer/records") { r ->
            val direction = r.body.i("direction")
            val status = r.body["status"]?.asInt()
            val keyword = r.body.s("keyword")
            val records = Store.table("transfers").map { t -> t.public().also { if (t.i("status") == 0 && parseTime(t.s("expired_at")) < now()) it["status"] = 2 } }
                .filter { t ->
                    (if (direction == 2) t.i("to_user_id") == r.uid else t.i("from_user_id") == r.uid) &&
                        (status == null || t.i("status") == status) &&
                        listOf("transfer_no", "device_cloud_id", "device_name", "to_user_phone").any { t.s(it).contains(keyword, true) }
                }.reversed()
            page(records, r.body.i("page"), r.body.i("pageSize"))
        }
        route("POST api/app/swap/records") { r ->
            page(Store.table("swaps").filter { it.i("user_id") == r.uid }.reversed(), r.body.i("page"), r.body.i("pageSize"))
        }
        route("POST api/app/swap/preview") { r ->
            val devices = Devices.usable(r, r.body["old_phone_id"].ints())
            val list = devices.map { d ->
                val days = maxOf(0.0, (parseTime(d.s("over_time")) - now()).toDouble() / DAY)
                // The new device keeps the package, so it keeps the daily price and the remaining value.
                val daily = Store.pkg(d.i("_package_id"))?.let { Billing.daily(it) } ?: 0.0
                obj("old_phone_id" to d.i("phone_id"), "old_device_name" to d.s("nick_name"), "old_over_time" to d.s("over_time"),
                    "old_cloud_id" to d.s("device_designation"), "remaining_days" to days, "old_daily_price" to daily,
                    "remaining_value" to Billing.round(days * daily), "new_daily_price" to daily, "new_days" to days, "new_over_time" to d.s("over_time"))
            }
            obj("device_list" to list, "swap_count" to list.size, "total_remaining_days" to list.sumOf { it.d("remaining_days") },
                "total_remaining_value" to Billing.round(list.sumOf { it.d("remaining_value") }),
                "node_list" to Store.table("swap_nodes").map { it.public() }, "reason_list" to Store.table("swap_reasons").map { it.public() })
        }
        route("POST api/app/swap/confirm") { r ->
            val devices = Devices.usable(r, r.body["old_phone_id"].ints())
            devices.firstOrNull { Store.expired(it) }?.let { fail(400, "${it.s("device_designation")}: 设备已过期，无法换机") }
            val swaps = devices.map { swap(it) }
            obj("node_id" to r.body.i("node_id"), "reason_id" to r.body.i("reason_id"), "swap_count" to swaps.size,
                "list" to swaps.map { obj("old_phone_id" to it["old_phone_id"], "new_phone_id" to it["new_phone_id"], "new_cloud_id" to it["new_cloud_id"], "new_over_time" to it["new_over_time"]) })
        }
        route("GET api/app/customerService/pending") { r ->
            obj("list" to Store.table("cs_requests").filter { it.i("_user_id") == r.uid && it.s("_status") == "pending" && parseTime(it.s("expires_at")) > now() }
                .map { it.public() })
        }
        route("POST api/app/customerService/respond") { r ->
            val request = Store.table("cs_requests").firstOrNull {
                it.i("id") == r.body.i("request_id") && it.i("_user_id") == r.uid && it.s("_status") == "pending" && parseTime(it.s("expires_at")) > now()
            } ?: fail(404, "申请不存在或已过期")
            val decision = r.body.s("decision")
            if (decision != "approve" && decision != "reject") fail(400, "无效的处理结果")
            if (decision == "approve" && request.s("request_type") == "swap") {
                val devices = request["_phone_ids"].ints().map { Store.device(it)?.takeIf { d -> d.i("user_id") == r.uid } ?: fail(400, "换机失败：设备不存在") }
                devices.firstOrNull { Store.expired(it) || Store.busy(it) }?.let { fail(400, "换机失败：${it.s("device_designation")} 当前不可换机") }
                devices.forEach { swap(it) }
            }
            request["_status"] = if (decision == "approve") "approved" else "rejected"
            Reply(msg = if (decision == "approve") "已同意" else "已拒绝")
        }
    }

    fun page(records: List<J>, page: Int, size: Int): J {
        val p = page.coerceAtLeast(1)
        val s = size.takeIf { it > 0 } ?: 10
        return obj("list" to records.drop((p - 1) * s).take(s), "total" to records.size, "page" to p, "size" to s)
    }

    private fun target(r: Req, raw: String): J {
        val user = Store.user(raw.trim().asInt()) ?: Store.userByPhone(raw.trim()) ?: fail(404, "目标用户不存在")
        if (user.i("id") == r.uid) fail(400, "不能选择自己")
        return user
    }

    private fun authorize(r: Req): J {
        val grantee = target(r, r.body.s("target_user_id"))
        val permission = r.body.i("permission")
        if (permission != 1 && permission != 2) fail(400, "无效的授权权限")
        if (r.body.i("duration") <= 0) fail(400, "请输入授权时长")
        val end = now() + durationMs(r.body.i("duration"), r.body["duration_unit"])
        val devices = Devices.usable(r, r.body["phone_id"].ints(), false)
        devices.forEach { d ->
            if (end > parseTime(d.s("over_time"))) fail(400, "${d.s("device_designation")}: 授权时长不能超过设备剩余时长")
            if (Store.activeAuths().any { it.i("phone_id") == d.i("phone_id") }) fail(400, "${d.s("device_designation")}: 设备已授权给其他用户")
        }
        val authNo = "AU" + fmt(now()).filter { it.isDigit() } + Store.digits(3)
        devices.forEach { d ->
            Store.table("auths").add(obj("id" to Store.newId(), "created_at" to fmt(now()), "updated_at" to fmt(now()), "auth_no" to authNo,
                "phone_id" to d.i("phone_id"), "device_designation" to d.s("device_designation"), "device_name" to d.s("nick_name"),
                "grantor_id" to r.uid, "grantor_phone" to r.user.s("phone"), "grantee_id" to grantee.i("id"), "grantee_phone" to grantee.s("phone"),
                "permission" to permission, "auth_status" to 1, "start_time" to fmt(now()), "end_time" to fmt(end), "remark" to ""))
        }
        return obj("auth_count" to devices.size, "expired_at" to fmt(end))
    }

    /** An active authorization the caller granted. */
    private fun auth(r: Req, id: Int) = Store.activeAuths().firstOrNull { it.i("id") == id && it.i("grantor_id") == r.uid } ?: fail(404, "授权记录不存在或已失效")

    private fun transferable(r: Req): Pair<J, List<J>> {
        val receiver = target(r, r.body.s("target_user_id"))
        val devices = Devices.usable(r, r.body["phone_id"].ints())
        devices.forEach { d ->
            if (Store.expired(d)) fail(400, "${d.s("device_designation")}: 设备已过期")
            if (pending(null).any { it.i("phone_id") == d.i("phone_id") }) fail(400, "${d.s("device_designation")}: 设备正在转移中")
        }
        return receiver to devices
    }

    private fun initiate(r: Req): J {
        val (receiver, devices) = transferable(r)
        val code = Store.digits(6)
        val no = "TR" + fmt(now()).filter { it.isDigit() } + Store.digits(3)
        val expires = fmt(now() + DAY)
        val records = devices.map { d ->
            obj("id" to Store.newId(), "transfer_no" to no, "transfer_code" to code, "from_user_id" to r.uid, "to_user_id" to receiver.i("id"),
                "to_user_phone" to receiver.s("phone"), "phone_id" to d.i("phone_id"), "device_cloud_id" to d.s("device_designation"),
                "device_name" to d.s("nick_name"), "device_type" to d.s("vip_level"), "status" to 0, "factory_reset" to r.body.b("factory_reset"),
                "need_transfer_code" to (r.body["need_transfer_code"] != false), "created_at" to fmt(now()), "expired_at" to expires)
        }
        Store.table("transfers").addAll(records)
        if (r.body["need_transfer_code"] == false) records.forEach { complete(it) }
        return obj("transfer_code" to code, "expired_at" to expires, "device_count" to devices.size)
    }

    private fun pending(code: String?) = Store.table("transfers").filter {
        it.i("status") == 0 && parseTime(it.s("expired_at")) > now() && (code == null || it.s("transfer_code") == code.trim())
    }

    /** Hands the device to the receiver: out of the sender's groups and grants, reset if asked. */
    private fun complete(t: J) {
        val device = Store.device(t.i("phone_id"))?.takeIf { it.i("user_id") == t.i("from_user_id") }
        if (device == null) { t["status"] = 2; return }
        device["user_id"] = t.i("to_user_id")
        device["group_id"] = -1
        Store.activeAuths().filter { it.i("phone_id") == device.i("phone_id") }.forEach { it["auth_status"] = 3 }
        if (t.b("factory_reset")) Devices.factoryReset(device)
        t["status"] = 1
        t["confirmed_at"] = fmt(now())
        log("transfer ${device.s("device_designation")} ${t.i("from_user_id")} -> ${t.i("to_user_id")}")
    }

    /** Replaces the device by a new one on the node: new ids, same owner, name, group and time. */
    fun swap(old: J): J {
        val id = Store.newId()
        val record = obj("id" to Store.newId(), "created_at" to fmt(now()), "updated_at" to fmt(now()), "user_id" to old.i("user_id"),
            "old_phone_id" to old.i("phone_id"), "old_device_name" to old.s("nick_name"), "old_cloud_id" to old.s("device_designation"),
            "new_phone_id" to id, "new_cloud_id" to "CP$id", "old_over_time" to old.s("over_time"), "new_over_time" to old.s("over_time"),
            "remaining_days" to maxOf(0.0, (parseTime(old.s("over_time")) - now()).toDouble() / DAY))
        Store.activeAuths().filter { it.i("phone_id") == old.i("phone_id") }.forEach { it["auth_status"] = 3 }
        Node.screens.remove(old.s("phone_identify"))
        old.putAll(obj("id" to id, "phone_id" to id, "phone_identify" to "SI$id", "device_designation" to "CP$id", "rent_created_at" to fmt(now()),
            "_apps" to deepCopy(Store.table("base_apps")), "_files" to ArrayList<J>(), "_running" to ArrayList<Any?>()))
        Store.table("swaps").add(record)
        log("swap ${record["old_cloud_id"]} -> ${record["new_cloud_id"]}")
        return record
    }
}
