// Stand-in for the app's servers, for running and testing the app where the real servers can't be
// had. This file: the API host's dispatcher (port 18080), sign-in and tokens, the account calls.
package standin

import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.util.concurrent.TimeUnit

/** A refused call: the business code and message the app's callers check. */
class Fail(val code: Int, message: String) : Exception(message)

fun fail(code: Int, message: String): Nothing = throw Fail(code, message)

/** A reply other than the plain success (code 200): another code or message. */
class Reply(val code: Int = 200, val msg: String = "操作成功", val data: Any? = null)

class Part(val name: String, val fileName: String?, val bytes: ByteArray) {
    val text get() = String(bytes, Charsets.UTF_8)
}

class Req(rec: RecordedRequest) {
    val url = rec.requestUrl!!
    val method = rec.method ?: "GET"
    val path = url.encodedPath.trim('/')
    val headers = rec.headers
    val raw: ByteArray = rec.body.readByteArray()
    val body: J by lazy { parseObj(String(raw, Charsets.UTF_8)) }
    lateinit var user: J
    val uid get() = user.i("id")

    fun q(name: String) = url.queryParameter(name)

    /** Form fields and files of a multipart body. */
    val parts: Map<String, Part> by lazy {
        val boundary = headers["Content-Type"]?.substringAfter("boundary=", "")?.trim('"').orEmpty()
        if (boundary.isEmpty()) return@lazy emptyMap()
        val result = LinkedHashMap<String, Part>()
        MultipartReader(Buffer().write(raw), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("\\bname=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty()
                val file = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                result[name] = Part(name, file, part.body.readByteArray())
            }
        }
        result
    }

    fun field(name: String) = parts[name]?.text ?: body[name]?.toString()

    /** The caller's own user id where a call names one: another user's id is refused. */
    fun own(userId: Any?) {
        if (userId != null && userId.toString().isNotBlank() && userId.asInt() != uid) fail(403, "无权访问其他用户的数据")
    }
}

typealias Handler = (Req) -> Any?

object Api : Dispatcher() {
    private val routes = HashMap<String, Handler>()
    private val open = HashSet<String>()
    lateinit var server: MockWebServer

    /** Registers "METHOD path"; open routes need no token (sign-in, public settings). */
    fun route(key: String, public: Boolean = false, handler: Handler) {
        routes[key] = handler
        if (public) open += key
    }

    init {
        Account.install(); Devices.install(); Billing.install(); Sharing.install(); Cloud.install()
    }

    @Volatile private var lastAppCall = 0L

    override fun dispatch(request: RecordedRequest): MockResponse {
        while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit // keep no history
        val req = Req(request)
        val key = listOf(req.path, "${req.path.substringBeforeLast('/')}/*", "*").map { "${req.method} $it" }.firstOrNull { it in routes }
            ?: "${req.method} ${req.path}"
        val control = req.path.startsWith("__standin/")
        if (!control) lastAppCall = System.currentTimeMillis()
        // A test's reset waits until the calls a previous test left under way have landed, so they
        // meet the state they were made in rather than the fresh seed.
        if (req.path == "__standin/reset") {
            val deadline = System.currentTimeMillis() + 3_000
            while (System.currentTimeMillis() - lastAppCall < 300 && System.currentTimeMillis() < deadline) Thread.sleep(50)
        }
        val handler: Handler = if (control) Control::handle else routes[key] ?: return json(404, Reply(404, "接口不存在: ${req.method} /${req.path}"))
        val reply = try {
            synchronized(Store) {
                if (key !in open && !control) authorize(req)
                when (val result = handler(req)) {
                    is Reply -> result
                    is MockResponse -> return result
                    else -> Reply(data = result)
                }
            }
        } catch (e: Fail) {
            Reply(e.code, e.message.orEmpty())
        } catch (e: Exception) {
            log("!! ${req.method} /${req.path}: $e")
            Reply(500, "服务器内部错误: ${e.message}")
        }
        if (!control) log("${req.method} /${req.path} -> ${reply.code} ${if (reply.code == 200) "" else reply.msg}")
        return json(200, reply)
    }

    fun json(status: Int, reply: Reply) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(gson.toJson(obj("code" to reply.code, "msg" to reply.msg, "data" to reply.data)))

    /** Bearer token check, with the replies the app's ResponseInterceptor handles. */
    private fun authorize(req: Req) {
        val token = req.headers["Authorization"]?.removePrefix("Bearer")?.trim().orEmpty()
        val (userId, issued) = Store.tokens[token] ?: fail(401, "未授权，请重新登录")
        val user = Store.user(userId) ?: fail(401, "未授权，请重新登录")
        if (user["_token"] != token) fail(310, "账户已在其他设备登录")
        if (now() - issued > Store.TOKEN_LIFETIME) fail(309, "Token已过期，请重新登录")
        if (user["status"] == false) fail(0, "您的账号已被封禁，请联系客服")
        req.user = user
    }
}

fun log(line: String) = println("[stand-in ${fmt(now()).substring(11)}] $line")

object Account {
    private val phonePattern = Regex("^1\\d{10}$")

    fun install() = with(Api) {
        route("POST api/clientUser/register", true) { r -> register(r.body) }
        route("GET api/clientUser/inspectPhone", true) { r ->
            val user = Store.userByPhone(r.q("phone").orEmpty().trim()) ?: fail(234, "手机号未注册")
            checkBan(user)
            obj("is_password_set" to user.s("password").isNotEmpty(), "need_set_password" to user.s("password").isEmpty())
        }
        route("GET generateCode", true) { r -> sendCode(r.q("phone").orEmpty().trim(), r.q("scene").orEmpty()) }
        route("GET verifyCode", true) { r ->
            val phone = r.q("phone").orEmpty().trim()
            useCode(phone, r.q("code").orEmpty())
            Store.verifiedPhones[phone] = now() + 10 * 60_000L
            Reply(msg = "验证成功")
        }
        route("POST api/clientUser/resetPassword", true) { r ->
            val phone = r.body.s("phone").trim()
            val user = Store.userByPhone(phone) ?: fail(234, "手机号未注册")
            if ((Store.verifiedPhones.remove(phone) ?: 0L) < now()) fail(400, "请先完成验证码验证")
            user["password"] = checkPassword(r.body.s("password"))
            Reply(msg = "密码重置成功")
        }
        route("GET api/app/clientUser/userInfo") { r -> r.own(r.q("id")); userView(r.user) }
        route("GET api/app/clientUser/userSingleLogin") { Reply(msg = "登录状态正常") }
        route("POST api/app/clientUser/update") { r -> update(r.user, r.body) }
        route("POST api/app/clientUser/uploadAvatar") { r ->
            val part = r.parts.values.firstOrNull { it.fileName != null } ?: fail(400, "请选择头像文件")
            if (part.bytes.isEmpty()) fail(400, "头像文件为空")
            val path = "uploads/avatar/${r.uid}-${Store.newId()}.${part.fileName!!.substringAfterLast('.', "jpg")}"
            Store.blobs[path] = part.bytes
            r.user["head_img_url"] = Store.BASE + path
            Reply(msg = "头像上传成功", data = obj("url" to Store.BASE + path))
        }
        route("GET uploads/avatar/*", true) { r ->
            val bytes = Store.blobs[r.path] ?: fail(404, "文件不存在")
            MockResponse().setHeader("Content-Type", "image/jpeg").setBody(Buffer().write(bytes))
        }
    }

    private fun checkBan(user: J) {
        if (user["status"] == false) fail(0, "您的账号已被封禁，请联系客服")
    }

    private fun checkPassword(password: String): String {
        if (password.length < 6) fail(400, "密码长度不能少于6位")
        return password
    }

    /** Password sign-in (type "Login"), or SMS-code sign-in that registers an unknown phone. */
    private fun register(b: J): Reply {
        val phone = b.s("phone").trim()
        val user: J
        if (b.s("type").equals("login", ignoreCase = true)) {
            user = Store.userByPhone(phone)
                ?: Store.table("users").firstOrNull { b.s("user_login_name").isNotBlank() && it.s("user_login_name") == b.s("user_login_name") }
                ?: fail(400, "账号不存在")
            checkBan(user)
            if (user.s("password").isEmpty()) fail(400, "该账号未设置密码，请使用验证码登录")
            if (user.s("password") != b.s("password")) fail(400, "账号或密码错误")
        } else {
            useCode(phone, b.s("code"))
            user = Store.userByPhone(phone) ?: newUser(phone, b.s("password"))
            checkBan(user)
        }
        val token = Store.login(user)
        log("login ${user.s("phone")} (user ${user.i("id")})")
        return Reply(msg = "登录成功", data = obj("userid" to user.i("id"), "tokne" to token, "need_set_password" to user.s("password").isEmpty()))
    }

    private fun newUser(phone: String, password: String): J {
        if (!phonePattern.matches(phone)) fail(400, "手机号格式不正确")
        if (password.isNotEmpty()) checkPassword(password)
        val id = Store.newId()
        return obj(
            "id" to id, "phone" to phone, "password" to password, "nick_name" to "用户${phone.takeLast(4)}",
            "username" to "", "created_at" to fmt(now()), "status" to true, "is_new_user" to true,
            "max_storage" to 2L * 1024 * 1024 * 1024, "real_name" to null, "real_name_limit" to 0
        ).also { Store.table("users").add(it) }
    }

    private fun sendCode(phone: String, scene: String): Reply {
        if (!phonePattern.matches(phone)) fail(400, "手机号格式不正确")
        val user = Store.userByPhone(phone)
        when (scene) {
            "register" -> if (user != null) fail(400, "该手机号已注册")
            "login" -> {}
            else -> if (user == null) fail(234, "手机号未注册")
        }
        user?.let { checkBan(it) }
        val code = Store.digits(6)
        Store.smsCodes[phone] = Triple(code, scene, now() + 5 * 60_000L)
        log("SMS to $phone ($scene): $code")
        return Reply(msg = "验证码已发送")
    }

    private fun useCode(phone: String, code: String) {
        val sent = Store.smsCodes[phone]
        if (sent == null || sent.first != code.trim() || sent.third < now()) fail(400, "验证码错误或已过期")
        Store.smsCodes.remove(phone)
    }

    fun userView(user: J): J = user.public().also {
        it["password"] = ""
        it["used_storage"] = Store.fileUsage(user.i("id"))
        it["login_token"] = ""
    }

    private fun update(user: J, b: J): Reply {
        val fields = ArrayList<String>()
        val messages = ArrayList<String>()
        fun set(key: String, value: Any?, message: String) { user[key] = value; fields += key; messages += message }
        b.s("nick_name").takeIf { b["nick_name"] != null }?.let {
            if (it.isBlank() || it.length > 20) fail(400, "昵称长度应为1-20个字符")
            set("nick_name", it.trim(), "昵称已更新")
        }
        b.s("username").takeIf { b["username"] != null }?.let {
            if (it.isBlank()) fail(400, "用户名不能为空")
            if (Store.table("users").any { u -> u !== user && u.s("username") == it }) fail(400, "用户名已被使用")
            set("username", it.trim(), "用户名已更新")
        }
        if (b["email"] != null) set("email", b.s("email"), "邮箱已更新")
        if (b["real_name"] != null || b["id_card"] != null) {
            if (b.s("real_name").isBlank()) fail(400, "请输入真实姓名")
            if (!Regex("^(\\d{15}|\\d{17}[\\dXx])$").matches(b.s("id_card"))) fail(400, "身份证号格式不正确")
            set("real_name", b.s("real_name"), "实名认证成功")
            set("id_card", b.s("id_card"), "身份证已登记")
        }
        if (b["password"] != null) {
            if (user.s("password").isNotEmpty() && user.s("password") != b.s("old_password")) fail(400, "原密码错误")
            if (b.s("password") == b.s("old_password")) fail(400, "新密码不能与原密码相同")
            set("password", checkPassword(b.s("password")), "密码已修改")
        }
        if (b["phone"] != null) {
            val phone = b.s("phone").trim()
            if (!phonePattern.matches(phone)) fail(400, "手机号格式不正确")
            if (Store.userByPhone(phone) != null) fail(400, "该手机号已被使用")
            if ((Store.verifiedPhones.remove(user.s("phone")) ?: 0L) < now()) fail(400, "请先验证当前手机号")
            set("phone", phone, "手机号已更换")
        }
        if (b.b("cancel_account")) {
            if ((Store.verifiedPhones.remove(user.s("phone")) ?: 0L) < now()) fail(400, "请先验证当前手机号")
            if (Store.table("devices").any { it.i("user_id") == user.i("id") && !Store.expired(it) }) fail(400, "账号下仍有未到期设备，无法注销")
            Store.kick(user)
            Store.table("users").remove(user)
            fields += "cancel_account"; messages += "账号已注销"
        }
        if (fields.isEmpty()) fail(400, "没有需要更新的内容")
        return Reply(msg = messages.joinToString("，"), data = obj("user_id" to user.i("id"), "updated_fields" to fields, "updated_messages" to messages))
    }
}
