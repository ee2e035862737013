// Stand-in for the app's servers, for running and testing the app where the real servers can't be
// had. This file: packages, orders, coupons, activation codes, the new-user trial, campaigns.
// Payment never completes here: every order is created unpaid, and nothing marks it paid.
package standin

object Billing {
    fun install() = with(Api) {
        route("GET api/package/all", true) { r ->
            val levels = Store.table("package_levels").map { it.public() }
            if (r.q("side").asInt() == 4) obj("list" to levels, "display" to obj("tabs" to displayTabs())) else levels
        }
        route("POST api/app/pay/genCode") { r -> buy(r) }
        route("POST api/app/rent/RenewRentPhone") { r -> renew(r) }
        route("POST api/app/packageChange/preview") { r -> changePreview(r).first }
        route("POST api/app/packageChange/confirm") { r -> changeConfirm(r) }
        route("POST api/order/notify_payment") { r ->
            val order = Store.table("orders").firstOrNull { it.s("order_num") == r.q("order_id") && it.i("_user_id") == r.uid }
                ?: fail(404, "订单不存在")
            if (order.i("status") == 1) fail(400, "订单尚未支付")
            Reply(msg = order.s("status_text"))
        }
        route("GET api/app/orderClient/getOrder") { r ->
            Store.table("orders").filter { it.i("_user_id") == r.uid && (r.q("orderNum").isNullOrBlank() || it.s("order_num") == r.q("orderNum")) }
                .reversed().map { it.public() }
        }
        route("POST api/clientUser/userOrder") { r ->
            r.own(r.body["user_id"])
            val page = r.body.i("page").coerceAtLeast(1)
            val size = r.body.i("page_size").takeIf { it > 0 } ?: 10
            val designation = r.body.o("where")?.s("device_designation").orEmpty()
            val records = Store.table("consumptions").filter {
                it.i("_user_id") == r.uid && (r.body.s("pay_way").isBlank() || it.s("pay_way") == r.body.s("pay_way")) &&
                    it.s("device_designation").contains(designation)
            }.reversed()
            obj("list" to records.drop((page - 1) * size).take(size).map { it.public() }, "page" to page, "pageSize" to size,
                "total" to records.size, "user" to r.user.s("phone"))
        }
        route("POST api/app/ucoupon/list") { r ->
            r.own(r.body["user_id"])
            val status = r.body.o("where")?.s("status").orEmpty()
            val list = coupons(r.uid).filter { status.isBlank() || it["status"] == status }
            obj("total" to list.size, "list" to list)
        }
        route("POST api/app/ucoupon/claim") { r ->
            r.own(r.body["user_id"])
            val coupon = coupons(r.uid).firstOrNull { it.i("coupon_id") == r.body.i("coupon_id") && it["status"] == "UNCLAIMED" }
                ?: fail(400, "优惠券不可领取")
            Store.table("user_coupons").add(obj("user_coupon_id" to Store.newId(), "coupon_id" to coupon.i("coupon_id"),
                "user_id" to r.uid, "status" to "UNUSED", "obtained_at" to fmt(now())))
            Reply(msg = "领取成功", data = obj("user_id" to r.uid, "coupon_id" to coupon.i("coupon_id")))
        }
        route("POST api/app/activateCode/activate") { r -> redeem(r, false) }
        route("POST api/app/activateCode/renew") { r -> redeem(r, true) }
        route("POST api/app/activateCode/records/page") { r ->
            val page = r.body.i("page").coerceAtLeast(1)
            val size = r.body.i("page_size").takeIf { it > 0 } ?: 30
            val keyword = r.body.s("keyword")
            val used = Store.table("codes").filter {
                it.i("user_id") == r.uid && it.i("is_use") == 1 && (it.s("uuid").contains(keyword, true) || it.s("target_device_no").contains(keyword, true))
            }.sortedByDescending { it.s("activated_at") }
            obj("list" to used.drop((page - 1) * size).take(size).map { it.public() }, "total" to used.size, "page" to page,
                "page_size" to size, "has_more" to (page * size < used.size))
        }
        route("GET api/app/newUserFreeTrial/info") { r -> trialInfo(r.user) }
        route("POST api/app/newUserFreeTrial/claim") { r -> claimTrial(r) }
        route("GET api/app/activate/all") { Store.table("activities") }
        route("GET api/app/activateSlide/all") {
            Store.table("slides").map { slide -> slide.public().also { it["activate_info"] = Store.table("activities").firstOrNull { a -> a.i("id") == slide.i("activate_info_id") } } }
        }
    }

    private fun J.flag(key: String) = if (containsKey(key)) i(key) else 1
    private fun onSale(p: J) = p.flag("sales_status") == 1 && p.flag("show_status") == 1

    /** The purchase screen's tabs, computed from the package levels: one version per system. */
    private fun displayTabs() = Store.table("package_levels").filter { onSale(it) }.mapNotNull { level ->
        val versions = level.list("phone_package").filter { onSale(it) && it.i("limit_new_user") != 1 }.groupBy { it.i("system_version") }
            .map { (system, packages) ->
                obj("config_id" to level.i("id"), "config_name" to packages[0].s("config_name"), "system_version" to system,
                    "version_name" to "安卓$system", "summary" to packages[0].s("config_name"), "default_package_id" to packages[0].i("id"),
                    "packages" to packages.map { p ->
                        obj("package_id" to p.i("id"), "title" to p.s("name_user"), "duration" to p.i("duration"),
                            "duration_unit" to p.flag("duration_unit"), "price" to p.d("price_active"), "original_price" to p.d("price_list"),
                            "is_recommend" to (p.i("is_recommend") == 1), "limit_quantity" to p.i("limit_quantity"))
                    })
            }
        if (versions.isEmpty()) null else obj("vip_id" to level.i("id"), "vip_name" to level.s("vip_name"), "product_img" to level.s("product_img"),
            "intro_text" to level.s("intro_text"), "description" to (level["description"] ?: emptyList<String>()),
            "default_system" to versions[0]["system_version"], "default_config_id" to versions[0]["config_id"], "versions" to versions)
    }

    private fun pkg(id: Int) = Store.pkg(id)?.takeIf { onSale(it) } ?: fail(404, "套餐不存在或已下架")

    /** The unit price for [count]: the price step of the largest threshold reached, else the price. */
    private fun unitPrice(p: J, count: Int): Double {
        val step = p.o("price_step")?.entries?.filter { it.key.asInt() in 1..count }?.maxByOrNull { it.key.asInt() }
        return step?.value?.asDouble()?.takeIf { it > 0 } ?: p.d("price_active").takeIf { it > 0 } ?: p.d("price_list")
    }

    fun round(v: Double) = Math.round(v * 100) / 100.0

    /** The user's unused coupon of that template, checked against the order amount. */
    private fun couponDiscount(userId: Int, couponId: Int?, amount: Double): Double {
        if (couponId == null || couponId <= 0) return 0.0
        val coupon = coupons(userId).firstOrNull { it.i("coupon_id") == couponId && it["status"] == "UNUSED" } ?: fail(400, "优惠券不可用")
        if (amount < coupon.d("min_order_amount")) fail(400, "未达到优惠券使用门槛")
        return coupon.d("discount_value")
    }

    /** Creates an unpaid order and answers with the channel's payment parameters. */
    private fun order(r: Req, type: String, name: String, amount: Double, discount: Double, devices: List<J>, extra: J = obj()): J {
        val orderNum = "SO" + fmt(now()).filter { it.isDigit() } + Store.digits(4)
        val channel = r.body.s("pay_channel").ifBlank { r.body.s("type_pay") }.ifBlank { "wechat" }
        if (channel != "wechat" && channel != "alipay") fail(400, "不支持的支付方式")
        val pay = round(maxOf(0.01, amount - discount))
        Store.table("orders").add(obj("order_num" to orderNum, "created_at" to fmt(now()), "order_type" to type, "package_name" to name,
            "pay_amount" to "%.2f".format(pay), "pay_way" to if (channel == "wechat") "微信" else "支付宝",
            "device_list" to devices.map { obj("device_designation" to it.s("device_designation")) },
            "status" to 1, "status_text" to "待支付", "_user_id" to r.uid, "_coupon_id" to r.body["coupon_id"]))
        log("order $orderNum ($type $name, ¥$pay) created, unpaid")
        val payment = if (channel == "wechat") obj("appid" to "wx-standin", "partnerid" to "standin", "prepayid" to "standin-$orderNum",
            "package" to "Sign=WXPay", "noncestr" to Store.token().take(16), "timestamp" to (now() / 1000).toString(), "sign" to "unsigned-standin")
        else obj("order_string" to "standin_order=$orderNum&total_amount=$pay")
        return obj("orderNum" to orderNum, "payment_required" to true, "paid" to false, "pay_amount" to pay, "original_amount" to round(amount),
            "discount_amount" to round(amount - pay), "coupon_id" to r.body["coupon_id"], "pay_channel" to channel,
            "pay_scene" to r.body.s("pay_scene").ifBlank { "app" }).apply { putAll(payment); putAll(extra) }
    }

    private fun buy(r: Req): J {
        r.own(r.body["user_id"])
        val p = pkg(r.body.i("package_id"))
        val count = r.body.i("buy_number")
        if (count < 1) fail(400, "购买数量至少为1")
        if (p.i("limit_quantity") in 1 until count) fail(400, "该套餐每次最多购买${p.i("limit_quantity")}台")
        if (count > Store.db.i("device_stock")) fail(422, "设备不足，请减少购买数量或稍后再试")
        val amount = unitPrice(p, count) * count
        return order(r, "购买", p.s("name_user"), amount, couponDiscount(r.uid, r.body["coupon_id"]?.asInt(), amount), emptyList())
    }

    private fun renew(r: Req): J {
        r.own(r.body["user_id"])
        val devices = Devices.usable(r, r.body["id_list"].ints())
        val p = pkg(r.body.i("package_id"))
        devices.firstOrNull { it.i("vip_id") != p.i("vip_level") }?.let { fail(400, "${it.s("device_designation")} 与所选套餐等级不符") }
        val amount = unitPrice(p, devices.size) * devices.size
        return order(r, "续费", p.s("name_user"), amount, couponDiscount(r.uid, r.body["coupon_id"]?.asInt(), amount), devices)
    }

    fun daily(p: J) = p.d("price_active").takeIf { it > 0 }.let { (it ?: p.d("price_list")) / (durationMs(p.i("duration"), p.flag("duration_unit")).toDouble() / DAY) }

    /** What a package change costs: the remaining value moves to the target package. */
    private fun changePreview(r: Req): Pair<J, J> {
        val device = Devices.usable(r, listOf(r.body.i("phone_id")), false).first()
        val current = Store.pkg(device.i("_package_id")) ?: fail(400, "当前套餐不支持变更")
        val target = pkg(r.body.i("target_package_id"))
        if (target.i("id") == current.i("id")) fail(400, "目标套餐与当前套餐相同")
        val days = (parseTime(device.s("over_time")) - now()).toDouble() / DAY
        val value = round(days * daily(current))
        val zeroDays = value / daily(target)
        val mode = { supported: Boolean, pay: Double, d: Double ->
            obj("supported" to supported, "pay_amount" to round(pay), "target_duration_days" to round(d), "target_duration_hours" to round(d * 24),
                "target_over_time" to fmt(now() + (d * DAY).toLong()))
        }
        return obj("phone_id" to device.i("phone_id"), "tag_side" to r.body.i("tag_side"),
            "change_type" to if (target.i("vip_level") < current.i("vip_level")) "downgrade" else "upgrade",
            "current_package_id" to current.i("id"), "current_package_name" to current.s("name_user"), "current_device_designation" to device.s("device_designation"),
            "current_over_time" to device.s("over_time"), "remaining_days" to round(days), "remaining_hours" to round(days * 24),
            "current_daily_price" to round(daily(current)), "current_remaining_value" to value, "target_package_id" to target.i("id"),
            "target_package_name" to target.s("name_user"), "target_android_version" to target.s("system_version"),
            "target_daily_price" to round(daily(target)), "target_available" to true,
            "zero_cost_mode" to mode(true, 0.0, zeroDays), "keep_time_mode" to mode(true, maxOf(0.01, days * daily(target) - value), days)) to device
    }

    private fun changeConfirm(r: Req): J {
        val (preview, device) = changePreview(r)
        val mode = (if (r.body.i("change_mode") == 1) preview["zero_cost_mode"] else preview["keep_time_mode"]) as J
        if (r.body.i("change_mode") == 1) {
            // The remaining value moves to the target package: nothing to pay, the change is made now.
            val target = pkg(preview.i("target_package_id"))
            device.putAll(obj("_package_id" to target.i("id"), "vip_id" to target.i("vip_level"), "android_version" to target.s("system_version"),
                "vip_level" to Store.level(target.i("vip_level"))?.s("vip_name").orEmpty(), "over_time" to mode.s("target_over_time")))
            log("device ${device.s("device_designation")} changed to ${target.s("name_user")} at no cost")
            return obj("payment_required" to false, "paid" to false, "pay_amount" to 0.0, "change_type" to preview["change_type"],
                "change_mode" to 1, "target_package_id" to target.i("id"), "target_package_name" to target.s("name_user"),
                "target_device_no" to device.s("device_designation"), "target_over_time" to mode["target_over_time"])
        }
        val created = order(r, "变更", preview.s("target_package_name"), maxOf(0.01, mode.d("pay_amount")), 0.0, listOf(device))
        return created.apply {
            putAll(obj("change_type" to preview["change_type"], "change_mode" to r.body.i("change_mode"), "target_package_id" to preview["target_package_id"],
                "target_package_name" to preview["target_package_name"], "target_device_no" to device.s("device_designation"),
                "target_over_time" to mode["target_over_time"], "target_duration_days" to mode["target_duration_days"],
                "target_duration_hours" to mode["target_duration_hours"], "target_android_version" to preview["target_android_version"],
                "buy_day" to mode.d("target_duration_days").toInt()))
        }
    }

    /** The user's coupons (claimed ones with their state) and the templates still to claim. */
    private fun coupons(userId: Int): List<J> {
        val templates = Store.table("coupons")
        val mine = Store.table("user_coupons").filter { it.i("user_id") == userId }
        val claimed = mine.mapNotNull { uc ->
            val t = templates.firstOrNull { it.i("coupon_id") == uc.i("coupon_id") } ?: return@mapNotNull null
            val expired = parseTime(t.s("end_date")) < now()
            t.public().apply {
                putAll(uc.public())
                this["status"] = if (uc.s("status") == "USED") "USED" else if (expired) "EXPIRED" else "UNUSED"
                this["is_expired"] = expired; this["is_claimed"] = true; this["is_active"] = this["status"] == "UNUSED"
            }
        }
        val open = templates.filter { t -> t.b("claimable") && parseTime(t.s("end_date")) > now() && mine.none { it.i("coupon_id") == t.i("coupon_id") } }
            .map { it.public().apply { this["status"] = "UNCLAIMED"; this["is_active"] = true } }
        return claimed + open
    }

    /** Redeems activation codes: a new device per "new" code, or days added to the paired device. */
    private fun redeem(r: Req, renewal: Boolean): Reply {
        r.own(r.body["user_id"])
        val codes = (r.body["activate_code_list"] as? List<*>)?.map { it.toString().trim() } ?: listOf(r.body.s("activate_code").trim())
        if (codes.all { it.isEmpty() }) fail(400, "请输入兑换码")
        val targets = if (!renewal) emptyList() else (r.body["phone_id_list"] ?: r.body["phone_id"]).ints().let { ids ->
            when (ids.size) { codes.size -> ids; 1 -> List(codes.size) { ids[0] }; else -> fail(400, "设备与兑换码数量不匹配") }
        }.map { Devices.usable(r, listOf(it)).first() }
        val counts = mutableMapOf("success" to 0, "invalid" to 0, "expired" to 0, "used" to 0)
        val details = codes.mapIndexed { index, text ->
            val code = Store.table("codes").firstOrNull { it.s("uuid").equals(text, true) && it.s("kind") == if (renewal) "renew" else "new" }
            val p = code?.let { Store.pkg(it.i("package_id")) }
            val problem = when {
                code == null || (!renewal && p == null) -> "invalid" to "兑换码无效"
                code.i("is_use") == 1 -> "used" to "兑换码已使用"
                parseTime(code.s("expire_at")) < now() -> "expired" to "兑换码已过期"
                else -> null
            }
            if (problem != null) {
                counts.merge(problem.first, 1, Int::plus)
                return@mapIndexed obj("activate_code" to text, "result" to problem.second, "message" to problem.second)
            }
            val days = durationMs(code!!.i("buy_day"), code["time_type"])
            val device = if (renewal) targets[index].also { it["over_time"] = fmt(maxOf(now(), parseTime(it.s("over_time"))) + days) }
                else Store.newDevice(r.user, p!!, now() + days)
            code.putAll(obj("is_use" to 1, "user_id" to r.uid, "activated_at" to fmt(now()), "target_device_no" to device.s("device_designation"), "buy_num" to 1))
            consumption(r.uid, if (renewal) "activateRenewPay" else "activateCode", device, code.i("buy_day"), code.s("uuid"), code)
            counts.merge("success", 1, Int::plus)
            obj("activate_code" to text, "phone_id" to device.i("phone_id"), "result" to "已成功", "message" to "兑换成功",
                "target_device_no" to device.s("device_designation"))
        }
        val data = obj("success_count" to counts["success"], "invalid_count" to counts["invalid"], "expired_count" to counts["expired"],
            "used_count" to counts["used"], "no_device_count" to 0, "details" to details)
        return if (counts["success"]!! > 0) Reply(msg = "兑换成功${counts["success"]}个", data = data)
        else Reply(400, details.first().s("message"), data)
    }

    /** A completed record (status 6); a code's record carries the code and its time unit. */
    fun consumption(userId: Int, payWay: String, device: J, days: Int, title: String, code: J? = null) {
        Store.table("consumptions").add(obj("id" to Store.newId(), "title" to title, "created_at" to fmt(now()), "pay_way" to payWay,
            "device_designation" to device.s("device_designation"), "device_id" to device.i("phone_id"), "buy_day" to days,
            "buy_num" to 1, "order_num" to "", "status" to 6, "uuid" to code?.s("uuid"), "time_type" to code?.get("time_type"), "_user_id" to userId))
    }

    private fun trialSetting() = Store.setting("marketing.new_user_free_trial")?.takeIf { it.i("enabled") == 1 }

    private fun trialInfo(user: J): J {
        val setting = trialSetting() ?: fail(400, "新人福利活动未开启")
        val value = setting.o("value") ?: obj()
        val packages = value["gift_package_ids"].ints().mapNotNull { Store.pkg(it) }.map { p ->
            p.public().apply { this["can_claim"] = user.b("is_new_user"); this["disabled_reason"] = if (user.b("is_new_user")) "" else "仅限新用户领取" }
        }
        val trial = Store.table("devices").firstOrNull { it.i("user_id") == user.i("id") && it.b("_trial") && !Store.expired(it) }
        return obj("id" to setting.i("id"), "setting_key" to setting.s("key"), "name" to setting.s("name"), "status" to 1,
            "allowed_phone_segments" to (value["allowed_phone_segments"] ?: emptyList<String>()), "gift_package_id" to (packages.firstOrNull()?.i("id") ?: 0),
            "gift_package" to packages.firstOrNull(), "gift_package_ids" to packages.map { it.i("id") }, "gift_packages" to packages,
            "has_active_trial" to (trial != null), "active_trial_over_time" to trial?.s("over_time").orEmpty())
    }

    private fun claimTrial(r: Req): J {
        val info = trialInfo(r.user)
        if (!r.user.b("is_new_user")) fail(400, "仅限新用户领取")
        if (r.user.s("phone") in (info["allowed_phone_segments"] as List<*>)) fail(400, "该手机号暂不支持领取")
        val p = (info["gift_packages"] as List<*>).map { it as J }.firstOrNull { it.i("id") == r.body.i("gift_package_id") } ?: fail(400, "福利套餐不存在")
        val device = Store.newDevice(r.user, Store.pkg(p.i("id"))!!, now() + durationMs(p.i("duration"), p["duration_unit"] ?: 1)).also { it["_trial"] = true }
        r.user["is_new_user"] = false
        consumption(r.uid, "newUserFreeTrial", device, p.i("duration"), p.s("name_user"))
        return obj("order_id" to 0, "order_num" to "", "user_id" to r.uid, "phone_ids" to listOf(device.i("phone_id")),
            "over_time" to device.s("over_time"), "gift_package_id" to p.i("id"), "gift_package" to p)
    }
}
