// Stand-in for the app's servers, for running and testing the app where the real servers can't be
// had. This file: the cloud disk and its upload host. Files are kept as name, size and hash only
// (the bytes are counted, not stored); pushing a file records it on the devices, an APK installs.
package standin

object Cloud {
    private const val SLICE = 4L * 1024 * 1024
    private const val PUSH_MS = 1_500L

    fun install() = with(Api) {
        route("GET api/app/cloud/get") { r ->
            r.own(r.q("user_id"))
            val files = Store.table("files").filter { it.i("user_id") == r.uid }.reversed().map { it.public() }
            val byType = files.groupBy { category(it.s("type_file")) }
            val wanted = r.q("type_path").orEmpty()
            obj("list" to if (wanted.isBlank()) files else byType[category(wanted)].orEmpty(),
                "application_files" to byType["apk"].orEmpty(), "image_files" to byType["img"].orEmpty(), "document_files" to byType["doc"].orEmpty(),
                "counts" to obj("apk" to byType["apk"].orEmpty().size, "img" to byType["img"].orEmpty().size, "doc" to byType["doc"].orEmpty().size, "total" to files.size),
                "disk_nodes" to listOf(obj("id" to 1, "node_id" to 1, "service_id" to "node-1", "service_name" to "本机节点", "status" to 1)))
        }
        route("GET api/app/cloud/logs") { r ->
            r.own(r.q("user_id"))
            Store.table("cloud_logs").filter { it.i("user_id") == r.uid }.reversed().map { logView(it) }
        }
        route("DELETE api/app/cloud/del") { r ->
            r.own(r.body["user_id"])
            Store.table("files").remove(file(r, r.body.i("file_id")))
            Reply(msg = "删除成功")
        }
        route("POST api/app/cloud/pushFile") { r -> push(r) }
        route("GET api/app/cloud/push/status") { r ->
            val task = Store.table("push_tasks").firstOrNull { it.i("task_id") == r.q("task_id").asInt() && it.i("user_id") == r.uid }
                ?: fail(404, "推送任务不存在")
            obj("task_id" to task.i("task_id"), "status" to status(task), "success_count" to task.i("success_count"),
                "total" to task.i("total"), "results" to task["results"], "error" to task["error"])
        }
        route("POST api/app/cloud/123pan/upload/init") { r -> initUpload(r) }
        route("POST api/app/cloud/123pan/upload/proxy/single") { r ->
            val session = session(r, r.field("preupload_id"))
            val bytes = r.parts["file"]?.bytes?.size?.toLong() ?: fail(400, "缺少文件")
            if (bytes != session.d("file_size").toLong()) fail(400, "文件大小不符")
            session.o("_slices")!!["1"] = bytes
            obj("completed" to true, "file_id" to "P${session.i("session_id")}")
        }
        route("POST api/app/cloud/123pan/upload/proxy/slice") { r ->
            val session = session(r, r.field("preupload_id"))
            val slice = r.field("sliceNo").asInt().takeIf { it > 0 } ?: fail(400, "分片序号无效")
            session.o("_slices")!![slice.toString()] = r.parts["slice"]?.bytes?.size?.toLong() ?: fail(400, "缺少分片")
            val done = received(session) >= session.d("file_size").toLong()
            obj("completed" to done, "file_id" to if (done) "P${session.i("session_id")}" else "")
        }
        route("POST api/app/cloud/123pan/upload/complete") { r ->
            r.own(r.body["user_id"])
            val session = session(r, r.body.s("preupload_id"))
            if (received(session) < session.d("file_size").toLong()) fail(400, "文件未上传完成")
            Store.table("uploads").remove(session)
            val file = store(r, session.s("file_name"), session.d("file_size").toLong(), session.s("hash_file"), session.s("type_file"))
            Reply(msg = "上传成功", data = file.public().apply { this["completed"] = true; this["file_id"] = file.i("id") })
        }
        route("POST api/app/cloud/123pan/upload/status") { r ->
            r.own(r.body["user_id"])
            val file = Store.table("files").firstOrNull { it.i("user_id") == r.uid && it.s("hash_file") == r.body.s("hash_file") }
            obj("completed" to (file != null), "file_id" to file?.i("id"))
        }
        route("PUT api/app/cloud/putApk") { r -> putApk(r) }
    }

    private fun category(type: String) = when (type.lowercase()) {
        "apk", "app", "application" -> "apk"
        "img", "image", "jpg", "jpeg", "png", "gif", "webp" -> "img"
        else -> "doc"
    }

    private fun file(r: Req, id: Int) = Store.table("files").firstOrNull { it.i("id") == id && it.i("user_id") == r.uid } ?: fail(404, "文件不存在")

    private fun checkSpace(r: Req, size: Long) {
        if (size <= 0) fail(400, "文件为空")
        if (Store.fileUsage(r.uid) + size > r.user["max_storage"].asDouble().toLong()) fail(400, "云盘空间不足")
    }

    private fun initUpload(r: Req): J {
        r.own(r.body["user_id"])
        val name = r.body.s("file_name").trim().ifEmpty { fail(400, "缺少文件名") }
        val size = r.body.d("file_size").toLong()
        Store.table("files").firstOrNull { it.i("user_id") == r.uid && it.s("hash_file") == r.body.s("hash_file") }?.let {
            return obj("completed" to true, "file_id" to it.i("id"),
                "file" to obj("provider_parent_id" to "0", "provider_path" to it.s("file_name"), "provider_file_id" to it.i("id").toString()))
        }
        checkSpace(r, size)
        val id = Store.newId()
        Store.table("uploads").add(obj("session_id" to id, "preupload_id" to "PRE$id", "user_id" to r.uid, "file_name" to name,
            "file_size" to size, "hash_file" to r.body.s("hash_file"), "type_file" to r.body.s("type_file"), "_slices" to obj()))
        return obj("completed" to false, "preupload_id" to "PRE$id", "upload_domain" to Store.BASE, "slice_size" to SLICE,
            "gateway_upload_supported" to false, "session_id" to id, "parent_file_id" to "0", "provider_file_name" to name, "file_id" to "")
    }

    private fun session(r: Req, preuploadId: String?) =
        Store.table("uploads").firstOrNull { it.s("preupload_id") == preuploadId && it.i("user_id") == r.uid } ?: fail(404, "上传会话不存在")

    private fun received(session: J) = session.o("_slices")!!.values.sumOf { it.asDouble().toLong() }

    /** Keeps an uploaded file (name, size, hash) and logs the upload. */
    private fun store(r: Req, name: String, size: Long, hash: String, type: String): J {
        val apk = category(type) == "apk"
        val file = obj("id" to Store.newId(), "user_id" to r.uid, "file_name" to name, "file_path" to "/$name", "file_size" to size,
            "hash_file" to hash, "type_file" to type, "created_at" to fmt(now()), "updated_at" to fmt(now()),
            "package_name" to if (apk) "upload." + name.substringBeforeLast('.').lowercase().replace(Regex("[^a-z0-9]+"), "_") else null,
            "version_name" to if (apk) "1.0" else null, "version_code" to if (apk) 1 else null)
        Store.table("files").add(file)
        Store.table("cloud_logs").add(obj("id" to Store.newId(), "user_id" to r.uid, "file_id" to file.i("id"), "action_type" to 1,
            "action_type_text" to "上传", "file_name" to name, "file_size" to size, "type_file" to type, "action_status" to "completed",
            "created_at" to fmt(now()), "completed_at" to fmt(now())))
        log("upload $name ($size bytes) by user ${r.uid}")
        return file
    }

    /** The plain cloud-disk upload: 8 MiB chunks by index; the file is kept once all arrived. */
    private fun putApk(r: Req): J {
        r.own(r.field("user_id"))
        val hash = r.field("file_hash").orEmpty()
        val size = r.field("file_size").asDouble().toLong()
        val total = r.field("chunk_total").asInt().coerceAtLeast(1)
        Store.table("files").firstOrNull { it.i("user_id") == r.uid && it.s("hash_file") == hash }?.let {
            return obj("completed" to true, "file_id" to it.i("id"))
        }
        val session = Store.table("uploads").firstOrNull { it.i("user_id") == r.uid && it.s("hash_file") == hash && it.b("_chunked") }
            ?: obj("session_id" to Store.newId(), "user_id" to r.uid, "hash_file" to hash, "file_size" to size, "_chunked" to true, "_slices" to obj())
                .also { checkSpace(r, size); Store.table("uploads").add(it) }
        val index = r.field("chunk_index")
        if (index != null) session.o("_slices")!![index] = r.parts["file"]?.bytes?.size?.toLong() ?: fail(400, "缺少分片")
        val chunks = session.o("_slices")!!.keys.map { it.asInt() }
        if (chunks.size >= total && received(session) >= size) {
            Store.table("uploads").remove(session)
            val file = store(r, r.field("file_name").orEmpty(), size, hash, r.field("type_file").orEmpty())
            return obj("completed" to true, "file_id" to file.i("id"))
        }
        return obj("completed" to false, "uploadedChunks" to chunks)
    }

    /** Pushes a cloud file to devices: recorded on each device that can take it; an APK installs. */
    private fun push(r: Req): J {
        r.own(r.body["user_id"])
        val file = file(r, r.body.i("file_id"))
        val ids = r.body["device_id"].ints().ifEmpty { fail(400, "设备列表不能为空") }
        val granted = Store.activeAuths().filter { it.i("grantee_id") == r.uid && it.i("permission") == 2 }.map { it.i("phone_id") }
        val results = ids.map { id ->
            val device = Store.device(id)?.takeIf { it.i("user_id") == r.uid || id in granted }
            val error = if (device == null) "设备不存在或无权操作" else Devices.unusableReason(device)
            if (device != null && error == null) {
                device.list("_files").add(obj("file_id" to file.i("id"), "file_name" to file.s("file_name")))
                if (file["package_name"] != null) {
                    device.list("_apps").removeIf { it.s("package_name") == file.s("package_name") }
                    device.list("_apps").add(obj("package_name" to file.s("package_name"), "app_name" to file.s("file_name").substringBeforeLast('.'),
                        "version" to file.s("version_name")))
                }
            }
            obj("device_id" to id, "device_no" to device?.s("device_designation"), "success" to (error == null), "message" to (error ?: "推送成功"), "error" to error)
        }
        val ok = results.count { it["success"] == true }
        val final = when (ok) { results.size -> "completed"; 0 -> "failed"; else -> "partial_failed" }
        val taskId = Store.newId()
        val task = obj("task_id" to taskId, "user_id" to r.uid, "success_count" to ok, "total" to results.size, "results" to results,
            "error" to results.firstOrNull { it["error"] != null }?.get("error"), "_final" to final, "_done_at" to now() + PUSH_MS)
        Store.table("push_tasks").add(task)
        Store.table("cloud_logs").add(obj("id" to Store.newId(), "task_id" to taskId, "user_id" to r.uid, "file_id" to file.i("id"), "action_type" to 2,
            "action_type_text" to "推送", "file_name" to file.s("file_name"), "file_size" to file["file_size"], "type_file" to file.s("type_file"),
            "target_device_ids" to ids, "target_device_nos" to results.map { it["device_no"] }, "created_at" to fmt(now()), "_task" to task))
        log("push ${file.s("file_name")} to $ids: $final")
        return obj("task_id" to taskId)
    }

    /** A push task reports running for a moment, then its outcome. */
    private fun status(task: J) = if (task["_done_at"].asDouble() > now()) "running" else task.s("_final")

    private fun logView(entry: J): J = entry.public().also { view ->
        val task = entry.o("_task") ?: return@also
        view["action_status"] = status(task)
        if (status(task) != "running") {
            view["action_result"] = obj("results" to task["results"], "error" to task["error"])
            view["error_message"] = task["error"]
            view["completed_at"] = fmt(task["_done_at"].asDouble().toLong())
        }
    }
}
