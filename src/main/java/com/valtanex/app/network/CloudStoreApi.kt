/*
 * Uploads a file picked through a content Uri to the cloud store and pushes stored files to
 * devices, using blocking OkHttp calls and Thread.sleep, so every public method is meant for a
 * background thread. uploadFile copies the Uri into a cache file and hashes it, then asks the init
 * endpoint how to proceed. From there it takes one of four paths: the chunked cloud-disk PUT, an
 * immediate return on a hash match, or gateway, proxy-slice or single proxy uploads followed by a
 * complete call. Upload requests share the activeUploadCalls and cancelledUploadTasks maps with
 * cancelUpload, so another thread can stop a task by id. After a retryable network failure,
 * uploadFile asks the server whether the file arrived anyway, and push calls submit a task and
 * then poll its status until it ends.
 */
package com.valtanex.app.network

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.valtanex.app.utils.CustomToast
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The class has no instance members; all behavior and shared state live in the companion object,
 * so every caller works against the same clients and task maps.
 */
class CloudStoreApi {
    /**
     * Hex digests of the whole temp file, computed once in calculateFileHashes. sha256 is sent as
     * hash_file and md5 as etag to init, complete and the proxy uploads.
     */
    private data class FileHashes(
        val sha256: String,
        val md5: String
    )

    /**
     * Parsed init response that picks the upload path in uploadFile. The checks run in order:
     * fallbackToCloudDisk, completed, gatewayUploadSupported, then file size against sliceSize.
     * The session and gateway fields keep their defaults on the fallback and hash-match paths, so
     * sessionId is 0 whenever a later status query is made from those cases.
     */
    private data class UploadInitPayload(
        val preuploadId: String,
        val uploadDomain: String,
        val sliceSize: Long,
        val parentFileId: String,
        val providerFileName: String,
        val fileId: String,
        val completed: Boolean,
        val raw: JSONObject,
        val sessionId: Long = 0L,
        val gatewayUploadSupported: Boolean = false,
        val gatewayUploadUrl: String = "",
        val uploadToken: String = "",
        val fallbackToCloudDisk: Boolean = false,
        val fallbackReason: String = ""
    )

    /**
     * What a proxy or gateway upload step reports: whether the provider already treats the file as
     * complete, and its file id, which may be blank. Both values are forwarded to completeUpload,
     * and kept for reconcileUploadResult.
     */
    private data class ProxyUploadResult(
        val completed: Boolean,
        val fileId: String
    )

    /**
     * Result of reading fallback_to_cloud_disk and fallback_reason from the init data; reason may
     * be blank.
     */
    private data class CloudUploadFallback(
        val required: Boolean,
        val reason: String
    )

    /**
     * Holds the only mutable shared state: two concurrent task maps and three lazily built
     * clients. Any thread may call in at the same time.
     */
    companion object {
        private const val TAG = "CloudStoreApi"
        private const val PREFS_NAME = "cloud_storage_config"
        private const val APP_PREFS_NAME = "app_prefs"
        private const val TOKEN_KEY = "token"
        private const val KEY_SERVER_URL = "server_url"
        /**
         * Absolute URLs go through the rebase branch of buildUrl with UPLOAD_HOST. The relative
         * paths below are appended to cloudServerBaseUrl instead.
         */
        private const val INIT_PATH = "https://upload.example/test/api/app/cloud/123pan/upload/init"
        private const val PROXY_SINGLE_PATH = "https://upload.example/test/api/app/cloud/123pan/upload/proxy/single"
        private const val PROXY_SLICE_PATH = "https://upload.example/test/api/app/cloud/123pan/upload/proxy/slice"
        private const val COMPLETE_PATH = "https://upload.example/test/api/app/cloud/123pan/upload/complete"
        private const val STATUS_PATH = "https://upload.example/test/api/app/cloud/123pan/upload/status"
        private const val DELETE_PATH = "api/app/cloud/del"
        private const val CLOUD_DISK_UPLOAD_PATH = "api/app/cloud/putApk"
        private const val PUSH_PATH = "api/app/cloud/pushFile"
        private const val PUSH_STATUS_PATH = "api/app/cloud/push/status"
        /**
         * Together with PUSH_STATUS_MAX_POLL_COUNT this bounds push polling at 3600 × 2 s = 7200 s
         * of sleeping, plus the time each status request takes.
         */
        private const val PUSH_STATUS_POLL_INTERVAL_MS = 2_000L
        private const val PUSH_STATUS_MAX_POLL_COUNT = 3600
        private const val DEFAULT_PARENT_FILE_ID = "0"
        /**
         * 8 × 1024 × 1024 = 8,388,608 bytes per cloud-disk chunk; this size is fixed on the client
         * and does not come from the server.
         */
        private const val CLOUD_DISK_CHUNK_SIZE = 8L * 1024L * 1024L

        /**
         * Passed as the second argument to ServerSetting.rebase for every absolute path in
         * buildUrl.
         */
        private const val UPLOAD_HOST = "https://upload.example/test/"

        /**
         * Evaluated once when the companion is initialized, falling back to the literal when
         * baseUrl() returns null. A server setting changed later is not seen by requests built
         * here.
         */
        private val cloudServerBaseUrl = (ServerSetting.baseUrl() ?: "https://cloud.example/test/").trimEnd(*charArrayOf())

        /**
         * Chooses a client by substring match on the full URL, and the first matching branch wins.
         * For example, the proxy slice URL contains "/upload/proxy/" and gets the long-timeout
         * client. The push status URL ends in "?task_id=…", so it matches nothing and uses the
         * default client.
         */
        private fun getClientForRequest(url: String): OkHttpClient {
            return when {
                // 只为分片、完成上传这些长耗时接口放宽超时。
                url.contains("/cloud/123pan/upload/proxy/") ||
                    url.contains("/v1/upload-sessions/") ||
                    url.endsWith("/cloud/putApk") -> longTimeoutClient
                // Complete and status calls can wait on server-side merging, so they get 180 s
                // read and write limits instead of 60 s.
                url.endsWith("/cloud/123pan/upload/complete") ||
                    url.endsWith("/cloud/123pan/upload/status") -> completeClient
                else -> client
            }
        }

        // 创建 OkHttpClient 实例（普通接口）
        private val client: OkHttpClient by lazy {
            // Baseline client: 60 s connect, read and write limits, and OkHttp's own retry on
            // connection failure. The other two clients are derived from it.
            OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()
        }

        /**
         * newBuilder shares the connection pool and dispatcher with client. The 60 s connect
         * timeout is kept, while read and write each allow 1900 s. A call timeout of 0 removes
         * OkHttp's limit on the whole call, so a slow slice can run as long as bytes keep moving.
         */
        private val longTimeoutClient: OkHttpClient by lazy {
            client.newBuilder()
                .readTimeout(1900, TimeUnit.SECONDS)
                .writeTimeout(1900, TimeUnit.SECONDS)
                .callTimeout(0, TimeUnit.SECONDS)
                .build()
        }

        /**
         * Same as client except 180 s read and write limits.
         */
        private val completeClient: OkHttpClient by lazy {
            client.newBuilder()
                .readTimeout(180, TimeUnit.SECONDS)
                .writeTimeout(180, TimeUnit.SECONDS)
                .build()
        }

        /**
         * Carries the HTTP status so isRetryableUploadFailure can retry 408, 429 and 5xx
         * responses.
         */
        private class UploadHttpException(val statusCode: Int, message: String) : IOException(message)
        /**
         * Raised when the body's code field is not 200. It is never in the retryable list, so a
         * business rejection fails at once and uploadFile does not try to reconcile.
         */
        private class UploadBusinessException(message: String) : IOException(message)
        /**
         * At most one in-flight Call per task id. executeJsonResponse sets the entry and removes
         * it afterwards, and cancelUpload takes the entry out and cancels it.
         */
        private val activeUploadCalls = ConcurrentHashMap<String, Call>()
        /**
         * Cancellation flags checked before each request attempt, after each failure and before
         * each cloud-disk chunk. uploadFile clears a task's flag both when it starts and when it
         * ends, so a cancel issued before the upload begins is discarded.
         */
        private val cancelledUploadTasks = ConcurrentHashMap.newKeySet<String>()
        /**
         * Wait before retry n is entry n−1, clamped to the last index. With maxAttempts 3, the
         * waits are 1 s after the first failure and 3 s after the second; the third failure
         * throws.
         */
        private val retryDelaysMillis = longArrayOf(1_000L, 3_000L, 8_000L)

        /**
         * Writes the URL with apply, so the disk write completes asynchronously. Request building
         * here uses cloudServerBaseUrl, which the log line reports.
         */
        fun saveCloudStoreUrl(context: Context, url: String) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit().putString(KEY_SERVER_URL, url).apply()
            Log.d(TAG, "已忽略云盘节点地址缓存，当前统一使用云服务器: $cloudServerBaseUrl")
        }

        /**
         * Blocks until the file is stored or an exception escapes. The result is the complete
         * response, the init response on a hash match, the cloud-disk response, or a recovered
         * status response. progressCallback runs on the calling thread; an empty message means
         * only the percentage changed. Cancellation surfaces as InterruptedException.
         */
        fun uploadFile(
            context: Context,
            userId: Int,
            fileUri: Uri,
            fileName: String,
            typeFile: String,
            taskId: String = "",
            progressCallback: (Int, String) -> Unit
        ): JSONObject {
            // Drops a stale cancel flag left from an earlier run that reused this task id.
            if (taskId.isNotBlank()) {
                cancelledUploadTasks.remove(taskId)
            }
            // These are declared outside the try so the catch block knows how far the upload got.
            // proxyUploadResult stays null unless an upload step returned.
            var tempFile: File? = null
            var fileHashes: FileHashes? = null
            var fileSize = 0L
            var initPayload: UploadInitPayload? = null
            var proxyUploadResult: ProxyUploadResult? = null

            try {
                // Everything later reads this cache copy, so the hashes, size and uploaded bytes
                // all describe the same content even if the Uri source changes.
                tempFile = createTempFileFromUri(context, fileUri, fileName)
                progressCallback(0, "计算文件特征值...")
                fileHashes = calculateFileHashes(tempFile)
                fileSize = tempFile.length()

                progressCallback(8, "")
                // This step can throw a plain IOException for a missing preupload id or upload
                // domain. That is not retryable, so it goes straight to the rethrow.
                initPayload = initUpload(context, userId, fileName, fileSize, fileHashes, typeFile, taskId)

                // The cloud-disk path sends only the sha256 and never calls completeUpload. Its
                // own response is the result.
                if (initPayload.fallbackToCloudDisk) {
                    progressCallback(10, initPayload.fallbackReason.ifBlank { "正在切换普通云盘上传..." })
                    return uploadFileThroughCloudDisk(
                        context = context,
                        userId = userId,
                        sourceFile = tempFile,
                        fileName = fileName,
                        fileSize = fileSize,
                        fileHash = fileHashes.sha256,
                        typeFile = typeFile,
                        taskId = taskId,
                        progressCallback = progressCallback
                    )
                }

                // The server already holds a file with this hash, so nothing is sent and the raw
                // init response is returned.
                if (initPayload.completed) {
                    progressCallback(100, "")
                    return initPayload.raw
                }

                // Path example with sliceSize 8 MiB and no gateway: a 20 MiB file is sent as three
                // proxy slices, while an 8 MiB file is not greater than sliceSize and goes as one
                // proxy request.
                val uploadResult = if (initPayload.gatewayUploadSupported) {
                    gatewaySliceUpload(
                        initPayload = initPayload,
                        sourceFile = tempFile,
                        fileName = fileName,
                        progressCallback = progressCallback,
                        taskId = taskId
                    )
                } else if (fileSize > initPayload.sliceSize) {
                    proxySliceUpload(
                        context = context,
                        uploadDomain = initPayload.uploadDomain,
                        preuploadId = initPayload.preuploadId,
                        parentFileId = initPayload.parentFileId,
                        sourceFile = tempFile,
                        providerFileName = initPayload.providerFileName,
                        sliceSize = initPayload.sliceSize,
                        fileMd5 = fileHashes.md5,
                        progressCallback = progressCallback,
                        taskId = taskId
                    )
                } else {
                    progressCallback(40, "")
                    proxySingleUpload(
                        context = context,
                        uploadDomain = initPayload.uploadDomain,
                        preuploadId = initPayload.preuploadId,
                        parentFileId = initPayload.parentFileId,
                        sourceFile = tempFile,
                        providerFileName = initPayload.providerFileName,
                        fileMd5 = fileHashes.md5,
                        taskId = taskId,
                        progressCallback = progressCallback
                    )
                }
                // Recorded only after the upload step succeeds, so that a failure during complete
                // can still pass the provider file id and completed flag to reconcileUploadResult.
                proxyUploadResult = uploadResult

                progressCallback(95, "合并上传结果...")
                // A blank provider id falls back to the init file id. The gateway path always
                // returns a blank id, so it relies on the init value.
                return completeUpload(
                    context = context,
                    sessionId = initPayload.sessionId,
                    userId = userId,
                    fileName = fileName,
                    fileSize = fileSize,
                    fileHashes = fileHashes,
                    typeFile = typeFile,
                    parentFileId = initPayload.parentFileId,
                    providerFileId = uploadResult.fileId.ifBlank { initPayload.fileId },
                    preuploadId = initPayload.preuploadId,
                    uploadDomain = initPayload.uploadDomain,
                    providerCompleted = uploadResult.completed,
                    taskId = taskId
                ).also {
                    progressCallback(100, "")
                }
            } catch (e: InterruptedException) {
                // Cancellation, or an interrupt during a retry sleep, skips reconciliation. The
                // finally block still clears the task entries and deletes the temp file.
                throw e
            } catch (e: Exception) {
                // 网络类失败时，上传可能已在服务端完成，先尝试确认结果再报错
                if (fileHashes != null && fileSize > 0L && isRetryableUploadFailure(e)) {
                    // Recovery runs only when hashing finished, the file is not empty and the
                    // error is a network failure or a 408, 429 or 5xx response; anything else
                    // falls through to the rethrow.
                    progressCallback(96, "网络波动，正在确认上传结果...")
                    val recoveredPayload = reconcileUploadResult(
                        context = context,
                        userId = userId,
                        fileName = fileName,
                        fileSize = fileSize,
                        fileHashes = fileHashes,
                        typeFile = typeFile,
                        initPayload = initPayload,
                        proxyResult = proxyUploadResult,
                        taskId = taskId
                    )
                    // Null means neither a fresh complete call nor the status query confirmed the
                    // file, so the original error is rethrown below.
                    if (recoveredPayload != null) {
                        progressCallback(100, "")
                        return recoveredPayload
                    }
                }
                Log.e(TAG, "上传文件失败: $fileName", e)
                // The original exception is rethrown, not any error raised during reconciliation;
                // those errors are only logged inside reconcileUploadResult.
                throw e
            } finally {
                // Runs on every exit, including cancellation. Chunk and slice files are deleted by
                // their own loops, so only the temp copy remains to remove here.
                if (taskId.isNotBlank()) {
                    activeUploadCalls.remove(taskId)
                    cancelledUploadTasks.remove(taskId)
                }
                tempFile?.delete()
            }
        }

        /**
         * May be called from any thread. The flag is set before the call is cancelled on purpose:
         * the cancelled execute throws an IOException, and the retry loop sees the flag and turns
         * it into InterruptedException. A blank id cannot be cancelled.
         */
        fun cancelUpload(taskId: String) {
            if (taskId.isBlank()) {
                return
            }
            cancelledUploadTasks.add(taskId)
            activeUploadCalls.remove(taskId)?.cancel()
        }

        /**
         * One attempt, with no task id, so it cannot be cancelled and is not retried. The JSON
         * body travels with the DELETE request.
         */
        fun deleteFile(context: Context, userId: Int, fileId: Int): JSONObject {
            val payload = JSONObject()
                .put("user_id", userId)
                .put("file_id", fileId)

            Log.d(TAG, "删除云盘文件: user_id=$userId, file_id=$fileId, url=${buildUrl(DELETE_PATH)}")

            return executeJsonRequest(
                context = context,
                url = buildUrl(DELETE_PATH),
                method = "DELETE",
                payload = payload
            )
        }

        /**
         * Blocks through both submission and status polling, which can take up to two hours; see
         * waitForPushTask.
         */
        fun pushFileToDevices(context: Context, userId: Int, fileId: Int, deviceIds: List<Int>): JSONObject {
            return sendPushRequest(
                context = context,
                userId = userId,
                fileId = fileId,
                deviceIds = deviceIds
            )
        }

        /**
         * user_id and file_id must be Number instances. A String such as "5" throws, and a Long is
         * narrowed with toInt. Device ids that reduce to an empty list make sendPushRequest throw.
         */
        fun installAppToDevice(context: Context, params: Map<String, Any?>): JSONObject {
            val userId = (params["user_id"] as? Number)?.toInt() ?: throw IOException("缺少 user_id")
            val fileId = (params["file_id"] as? Number)?.toInt() ?: throw IOException("缺少 file_id")
            val deviceIds = extractDeviceIds(params["device_id"])

            return sendPushRequest(
                context = context,
                userId = userId,
                fileId = fileId,
                deviceIds = deviceIds
            )
        }

        /**
         * Allows two attempts, so at most one retry after a 1 s wait. The response data decides
         * between cloud-disk fallback, hash match and a normal upload session.
         */
        private fun initUpload(
            context: Context,
            userId: Int,
            fileName: String,
            fileSize: Long,
            fileHashes: FileHashes,
            typeFile: String,
            taskId: String
        ): UploadInitPayload {
            // The folder is always sent as DEFAULT_PARENT_FILE_ID; the server may return a
            // different parent_file_id for the session.
            val payload = JSONObject()
                .put("user_id", userId)
                .put("file_name", fileName)
                .put("file_size", fileSize)
                .put("hash_file", fileHashes.sha256)
                .put("etag", fileHashes.md5)
                .put("", fileHashes.md5)
                .put("type_file", typeFile)
                .put("parent_file_id", DEFAULT_PARENT_FILE_ID)

            val body = payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            val response = executeJsonResponseWithRetry(
                request = authorizedRequestBuilder(context, buildUrl(INIT_PATH))
                    .header("Content-Type", "application/json; charset=UTF-8")
                    .post(body)
                    .build(),
                fallback = "初始化上传失败",
                taskId = taskId,
                maxAttempts = 2
            )
            // A missing data object becomes an empty one. It then fails the preupload_id check
            // below, unless completion or fallback flags were present.
            val data = response.optJSONObject("data") ?: JSONObject()
            val cloudFallback = parseCloudUploadFallback(data)
            // The fallback is checked before completion, so a response carrying both flags still
            // switches to the cloud-disk upload.
            if (cloudFallback.required) {
                return UploadInitPayload(
                    preuploadId = "",
                    uploadDomain = "",
                    sliceSize = fileSize.coerceAtLeast(1L),
                    parentFileId = DEFAULT_PARENT_FILE_ID,
                    providerFileName = fileName,
                    fileId = "",
                    completed = false,
                    raw = response,
                    fallbackToCloudDisk = true,
                    fallbackReason = cloudFallback.reason
                )
            }
            // Either key marks a hash match; both default to false when absent.
            val completedByHash = data.optBoolean("completed", false) || data.optBoolean("isComplete", false)

            if (completedByHash) {
                // The parent, name and id come from the nested file object when present and
                // non-blank, otherwise from the defaults. fileId can end up empty.
                return UploadInitPayload(
                    preuploadId = "",
                    uploadDomain = "",
                    sliceSize = fileSize.coerceAtLeast(1L),
                    parentFileId = data.optJSONObject("file")?.optString("provider_parent_id")?.takeIf { it.isNotBlank() } ?: DEFAULT_PARENT_FILE_ID,
                    providerFileName = data.optJSONObject("file")?.optString("provider_path")?.takeIf { it.isNotBlank() } ?: fileName,
                    fileId = data.optJSONObject("file")?.optString("provider_file_id").orEmpty(),
                    completed = true,
                    raw = response
                )
            }

            val preuploadId = data.optString("preupload_id")
            // This plain IOException is not retryable, so uploadFile fails without reconciling.
            if (preuploadId.isBlank()) {
                throw IOException("")
            }

            // When upload_domain is blank, the first entry of the servers array is used.
            val uploadDomain = data.optString("upload_domain").ifBlank {
                data.optJSONArray("servers")?.optString(0).orEmpty()
            }
            if (uploadDomain.isBlank()) {
                throw IOException("")
            }

            // A missing, zero or negative slice_size becomes 8 MiB.
            val sliceSize = data.optLong("slice_size", 0L).takeIf { it > 0L } ?: 8L * 1024L * 1024L

            val gatewayUploadSupported = data.optBoolean("gateway_upload_supported", false)
            val sessionId = data.optLong("session_id", 0L)
            val gatewayUploadUrl = data.optString("gateway_upload_url")
            val uploadToken = data.optString("upload_token")
            // The gateway path needs a positive session id, a URL and a token; a missing one fails
            // here instead of partway through the slices.
            if (gatewayUploadSupported && (sessionId <= 0L || gatewayUploadUrl.isBlank() || uploadToken.isBlank())) {
                throw IOException("初始化上传失败: 缺少上传网关会话参数")
            }

            // Blank parent and provider names fall back to the defaults and the local file name.
            return UploadInitPayload(
                preuploadId = preuploadId,
                uploadDomain = uploadDomain,
                sliceSize = sliceSize,
                parentFileId = data.optString("parent_file_id").ifBlank { DEFAULT_PARENT_FILE_ID },
                providerFileName = data.optString("provider_file_name").ifBlank { fileName },
                fileId = data.optString("file_id"),
                completed = false,
                raw = response,
                sessionId = sessionId,
                gatewayUploadSupported = gatewayUploadSupported,
                gatewayUploadUrl = gatewayUploadUrl,
                uploadToken = uploadToken
            )
        }

        /**
         * Two-phase protocol on the same endpoint. A metadata-only PUT first tells the client
         * whether the file is complete and which chunk indexes are already stored. Each missing
         * chunk is then PUT separately until a response reports completion.
         */
        private fun uploadFileThroughCloudDisk(
            context: Context,
            userId: Int,
            sourceFile: File,
            fileName: String,
            fileSize: Long,
            fileHash: String,
            typeFile: String,
            taskId: String,
            progressCallback: (Int, String) -> Unit
        ): JSONObject {
            // Ceiling division with a floor of 1. A 20 MiB file gives (20 + 8 − 1) / 8 = 3 chunks,
            // and a 0-byte file gives 1 empty chunk.
            val chunkTotal = maxOf(1, ((fileSize + CLOUD_DISK_CHUNK_SIZE - 1) / CLOUD_DISK_CHUNK_SIZE).toInt())
            val initRequest = buildChunkRequest(
                userId = userId,
                fileName = fileName,
                fileSize = fileSize,
                fileHash = fileHash,
                chunkTotal = chunkTotal,
                typeFile = typeFile,
                context = context
            )
            // Three attempts. The probe request has no chunk_index and no file part.
            val initResponse = executeJsonResponseWithRetry(initRequest, "", taskId, 3)
            val initData = initResponse.optJSONObject("data") ?: JSONObject()
            if (initData.optBoolean("completed", false) || initData.optBoolean("isComplete", false)) {
                return initResponse
            }

            // Indexes the server already has. Entries that are not numbers are stored as −1, which
            // never matches a chunk index.
            val uploadedChunks = linkedSetOf<Int>()
            val uploadedArray = initData.optJSONArray("uploadedChunks")
            if (uploadedArray != null) {
                for (index in 0 until uploadedArray.length()) {
                    uploadedChunks.add(uploadedArray.optInt(index, -1))
                }
            }

            for (chunkIndex in 0 until chunkTotal) {
                // Checked once per chunk, so a cancel takes effect at the next chunk boundary or
                // inside the retry loop.
                if (taskId.isNotBlank() && cancelledUploadTasks.contains(taskId)) {
                    throw InterruptedException("")
                }
                if (uploadedChunks.contains(chunkIndex)) {
                    continue
                }
                val chunkStart = chunkIndex.toLong() * CLOUD_DISK_CHUNK_SIZE
                // The last chunk gets only the remainder. For a 20 MiB file, chunk 2 starts at 16
                // MiB and is 4 MiB long.
                val chunkSize = minOf(CLOUD_DISK_CHUNK_SIZE, fileSize - chunkStart)
                // The file name goes into createChunkFile's providerFileName parameter, which is
                // used only in its log line.
                val chunkFile = createChunkFile(sourceFile, fileName, chunkIndex, chunkStart, chunkSize)
                try {
                    val request = buildChunkRequest(
                        userId = userId,
                        fileName = fileName,
                        fileSize = fileSize,
                        fileHash = fileHash,
                        chunkTotal = chunkTotal,
                        typeFile = typeFile,
                        context = context,
                        chunkIndex = chunkIndex,
                        chunkFile = chunkFile
                    )
                    val response = executeJsonResponseWithRetry(request, "", taskId, 3)
                    val responseData = response.optJSONObject("data") ?: JSONObject()
                    val uploadCompleted = responseData.optBoolean("completed", false) ||
                        responseData.optBoolean("isComplete", false)
                    // This path's progress starts from zero. With 3 chunks it reports 33, then 66,
                    // then 99 (capped) unless the response marks the upload complete, which
                    // reports 100.
                    val progress = if (uploadCompleted) 100 else minOf(99, (chunkIndex + 1) * 100 / chunkTotal)
                    progressCallback(
                        progress,
                        if (uploadCompleted) "" else "正在上传分片 ${chunkIndex + 1}/$chunkTotal"
                    )
                    if (uploadCompleted) {
                        return response
                    }
                } finally {
                    // The chunk copy is removed whether the request succeeded or threw.
                    chunkFile.delete()
                }
            }

            // Every missing chunk was sent but no response reported completion.
            throw IOException("普通云盘上传未完成，请重试")
        }

        /**
         * Builds the multipart PUT for both phases. chunk_index and the file part are added only
         * when given, so calling it without them produces the probe request.
         */
        private fun buildChunkRequest(
            userId: Int,
            fileName: String,
            fileSize: Long,
            fileHash: String,
            chunkTotal: Int,
            typeFile: String,
            context: Context,
            chunkIndex: Int? = null,
            chunkFile: File? = null
        ): Request {
            val multipartBuilder = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("user_id", userId.toString())
                .addFormDataPart("file_name", fileName)
                .addFormDataPart("file_size", fileSize.toString())
                .addFormDataPart("file_hash", fileHash)
                .addFormDataPart("chunk_total", chunkTotal.toString())
                .addFormDataPart("chunk_size", "")
                .addFormDataPart("type_file", typeFile)

            if (chunkIndex != null) {
                multipartBuilder.addFormDataPart("chunk_index", chunkIndex.toString())
            }

            if (chunkFile != null) {
                multipartBuilder.addFormDataPart(
                    "file",
                    fileName,
                    chunkFile.asRequestBody("application/octet-stream".toMediaType())
                )
            }

            return authorizedRequestBuilder(context, buildUrl(CLOUD_DISK_UPLOAD_PATH))
                .put(multipartBuilder.build())
                .build()
        }

        /**
         * Sends the whole file in one multipart POST. The ids appear under both snake_case and
         * camelCase field names. A retry resends the body by reading the file again, and the retry
         * callback keeps progress at 40 while waiting.
         */
        private fun proxySingleUpload(
            context: Context,
            uploadDomain: String,
            preuploadId: String,
            parentFileId: String,
            sourceFile: File,
            providerFileName: String,
            fileMd5: String,
            taskId: String,
            progressCallback: (Int, String) -> Unit
        ): ProxyUploadResult {
            val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("filename", providerFileName)
                .addFormDataPart("etag", fileMd5)
                .addFormDataPart("size", sourceFile.length().toString())
                .addFormDataPart("preupload_id", preuploadId)
                .addFormDataPart("upload_domain", uploadDomain)
                .addFormDataPart("preuploadID", preuploadId)
                .addFormDataPart("parentFileID", parentFileId)
                .addFormDataPart("parent_file_id", parentFileId)
                .addFormDataPart(
                    "file",
                    providerFileName,
                    sourceFile.asRequestBody("application/octet-stream".toMediaType())
                )
                .build()

            val request = authorizedRequestBuilder(context, buildUrl(PROXY_SINGLE_PATH))
                .post(requestBody)
                .build()
            val response = executeJsonResponseWithRetry(request, "上传文件失败", taskId, 3) { attempt, _, _ ->
                progressCallback(40, "网络波动，正在第 $attempt")
            }
            return parseProxyUploadResult(response)
        }

        /**
         * Sends the file as consecutive slices of sliceSize bytes, each one retried on its own.
         * Progress moves from 10 to 90 across the slices.
         */
        private fun proxySliceUpload(
            context: Context,
            uploadDomain: String,
            preuploadId: String,
            parentFileId: String,
            sourceFile: File,
            providerFileName: String,
            sliceSize: Long,
            fileMd5: String,
            progressCallback: (Int, String) -> Unit,
            taskId: String
        ): ProxyUploadResult {
            // Ceiling division: a 20 MiB file with 8 MiB slices gives 3 slices.
            val totalSlices = ((sourceFile.length() + sliceSize - 1) / sliceSize).toInt().coerceAtLeast(1)
            // completed reflects only the last slice's response. fileId keeps the most recent
            // non-blank id seen across slices.
            var lastResult = ProxyUploadResult(false, "")

            for (sliceIndex in 0 until totalSlices) {
                // The slice is copied to a sibling file named after the temp file plus ".part" and
                // the index, then deleted in the finally block.
                val chunkFile = createChunkFile(
                    sourceFile = sourceFile,
                    providerFileName = providerFileName,
                    sliceIndex = sliceIndex,
                    start = sliceIndex.toLong() * sliceSize,
                    sliceSize = sliceSize
                )
                try {
                    // The slice digest is sent as sliceMD5, while etag keeps the whole-file value.
                    // sliceNo is the 1-based slice index.
                    val sliceMd5 = calculateFileHash(chunkFile, "")
                    val requestBody = MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("filename", providerFileName)
                        .addFormDataPart("etag", fileMd5)
                        .addFormDataPart("size", sourceFile.length().toString())
                        .addFormDataPart("preupload_id", preuploadId)
                        .addFormDataPart("upload_domain", uploadDomain)
                        .addFormDataPart("preuploadID", preuploadId)
                        .addFormDataPart("parentFileID", parentFileId)
                        .addFormDataPart("parent_file_id", parentFileId)
                        .addFormDataPart("sliceNo", (sliceIndex + 1).toString())
                        .addFormDataPart("sliceMD5", sliceMd5)
                        .addFormDataPart(
                            "slice",
                            chunkFile.name,
                            chunkFile.asRequestBody("application/octet-stream".toMediaType())
                        )
                        .build()

                    val request = authorizedRequestBuilder(context, buildUrl(PROXY_SLICE_PATH))
                        .post(requestBody)
                        .build()
                    // During a retry, progress shows the slice's starting point, not its end.
                    val response = executeJsonResponseWithRetry(request, "上传分片失败", taskId, 3) { attempt, _, _ ->
                        val sliceProgress = 10 + ((sliceIndex.toFloat() / totalSlices.toFloat()) * 80f).toInt()
                        progressCallback(
                            sliceProgress.coerceIn(10, 90),
                            "${sliceIndex + 1}/$totalSlices 个分片网络波动，正在第 $attempt"
                        )
                    }
                    val sliceResult = parseProxyUploadResult(response)
                    lastResult = ProxyUploadResult(
                        completed = sliceResult.completed,
                        fileId = sliceResult.fileId.ifBlank { lastResult.fileId }
                    )
                    // With 3 slices, progress after each one is 10 + 26 = 36, then 10 + 53 = 63,
                    // then 90.
                    val progress = 10 + (((sliceIndex + 1).toFloat() / totalSlices.toFloat()) * 80f).toInt()
                    progressCallback(progress.coerceIn(10, 90), "${sliceIndex + 1}/$totalSlices")
                } finally {
                    chunkFile.delete()
                }
            }

            return lastResult
        }

        /**
         * Sends each slice as a raw PUT to the session URL using the init upload token. The
         * request is built directly, so it has no Bearer header or User-Agent. Responses are
         * checked only for success and code 200. The result is always blank and not completed, so
         * completeUpload relies on the init file id.
         */
        private fun gatewaySliceUpload(
            initPayload: UploadInitPayload,
            sourceFile: File,
            fileName: String,
            progressCallback: (Int, String) -> Unit,
            taskId: String
        ): ProxyUploadResult {
            val sliceSize = initPayload.sliceSize
            val totalSlices = ((sourceFile.length() + sliceSize - 1) / sliceSize).toInt().coerceAtLeast(1)
            for (sliceIndex in 0 until totalSlices) {
                val chunkFile = createChunkFile(
                    sourceFile = sourceFile,
                    providerFileName = fileName,
                    sliceIndex = sliceIndex,
                    start = sliceIndex.toLong() * sliceSize,
                    sliceSize = sliceSize
                )
                try {
                    val sliceMd5 = calculateFileHash(chunkFile, "")
                    // Slice numbers in the URL are 1-based: index 0 goes to
                    // "<gatewayUploadUrl>/1".
                    val request = Request.Builder()
                        .url("${initPayload.gatewayUploadUrl.trimEnd(*charArrayOf())}/${sliceIndex + 1}")
                        .header("Accept", "application/json")
                        .header("Authorization", "Upload ${initPayload.uploadToken}")
                        .header("X-Slice-MD5", sliceMd5)
                        .put(chunkFile.asRequestBody("application/octet-stream".toMediaType()))
                        .build()
                    executeJsonResponseWithRetry(request, "上传分片失败", taskId, 3) { attempt, _, _ ->
                        val sliceProgress = 10 + ((sliceIndex.toFloat() / totalSlices.toFloat()) * 80f).toInt()
                        progressCallback(
                            sliceProgress.coerceIn(10, 90),
                            "${sliceIndex + 1}/$totalSlices 个分片网络波动，正在第 $attempt"
                        )
                    }
                    val progress = 10 + ((sliceIndex + 1).toFloat() / totalSlices.toFloat() * 80f).toInt()
                    progressCallback(progress.coerceIn(10, 90), "${sliceIndex + 1}/$totalSlices")
                } finally {
                    chunkFile.delete()
                }
            }
            return ProxyUploadResult(false, "")
        }

        /**
         * Finalizes the session with the same hashes sent at init, plus the provider's id and
         * completion flag. It allows three attempts and may also be called a second time by
         * reconcileUploadResult.
         */
        private fun completeUpload(
            context: Context,
            sessionId: Long,
            userId: Int,
            fileName: String,
            fileSize: Long,
            fileHashes: FileHashes,
            typeFile: String,
            parentFileId: String,
            providerFileId: String,
            preuploadId: String,
            uploadDomain: String,
            providerCompleted: Boolean,
            taskId: String
        ): JSONObject {
            val payload = JSONObject()
                .put("session_id", sessionId)
                .put("user_id", userId)
                .put("file_name", fileName)
                .put("file_size", fileSize)
                .put("hash_file", fileHashes.sha256)
                .put("etag", fileHashes.md5)
                .put("", fileHashes.md5)
                .put("type_file", typeFile)
                .put("parent_file_id", parentFileId.ifBlank { DEFAULT_PARENT_FILE_ID })
                .put("preupload_id", preuploadId)
                .put("upload_domain", uploadDomain)
                .put("provider_completed", providerCompleted)

            // "0" is the default parent id, so it is treated the same as a missing file id and not
            // sent.
            if (providerFileId.isNotBlank() && providerFileId != DEFAULT_PARENT_FILE_ID) {
                payload.put("file_id", providerFileId)
            }

            val body = payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            return executeJsonResponseWithRetry(
                request = authorizedRequestBuilder(context, buildUrl(COMPLETE_PATH))
                    .header("Content-Type", "application/json; charset=UTF-8")
                    .post(body)
                    .build(),
                fallback = "完成上传失败",
                taskId = taskId,
                maxAttempts = 3
            )
        }

        /**
         * Used only during recovery. It identifies the upload by session and hash, adding
         * preupload_id only when one exists.
         */
        private fun queryUploadStatus(
            context: Context,
            sessionId: Long,
            userId: Int,
            fileSize: Long,
            hashFile: String,
            preuploadId: String,
            taskId: String
        ): JSONObject {
            val payload = JSONObject()
                .put("session_id", sessionId)
                .put("user_id", userId)
                .put("file_size", fileSize)
                .put("hash_file", hashFile)
            if (preuploadId.isNotBlank()) {
                payload.put("preupload_id", preuploadId)
            }
            val request = authorizedRequestBuilder(context, buildUrl(STATUS_PATH))
                .header("Content-Type", "application/json; charset=UTF-8")
                .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            return executeJsonResponseWithRetry(request, "查询上传状态失败", taskId, 3)
        }

        /**
         * Two recovery steps. When init produced an upload session, complete is attempted again;
         * then, if that did not succeed, the status endpoint is asked whether the file is done.
         * Returns null when nothing confirms completion. initPayload is null when init itself
         * failed, which leaves only the status query with session 0.
         */
        private fun reconcileUploadResult(
            context: Context,
            userId: Int,
            fileName: String,
            fileSize: Long,
            fileHashes: FileHashes,
            typeFile: String,
            initPayload: UploadInitPayload?,
            proxyResult: ProxyUploadResult?,
            taskId: String
        ): JSONObject? {
            if (initPayload != null && initPayload.preuploadId.isNotBlank()) {
                try {
                    // This complete call retries up to three times by itself, so recovery may take
                    // several round trips before reaching the status query.
                    return completeUpload(
                        context = context,
                        sessionId = initPayload.sessionId,
                        userId = userId,
                        fileName = fileName,
                        fileSize = fileSize,
                        fileHashes = fileHashes,
                        typeFile = typeFile,
                        parentFileId = initPayload.parentFileId,
                        providerFileId = proxyResult?.fileId?.ifBlank { initPayload.fileId } ?: initPayload.fileId,
                        preuploadId = initPayload.preuploadId,
                        uploadDomain = initPayload.uploadDomain,
                        providerCompleted = proxyResult?.completed == true,
                        taskId = taskId
                    )
                } catch (completeError: Exception) {
                    // The complete error is only logged; the status query below decides the
                    // outcome.
                    Log.w(TAG, "网络异常后重新完成上传未成功，继续查询服务端状态", completeError)
                }
            }
            return try {
                val statusResponse = queryUploadStatus(
                    context = context,
                    sessionId = initPayload?.sessionId ?: 0L,
                    userId = userId,
                    fileSize = fileSize,
                    hashFile = fileHashes.sha256,
                    preuploadId = initPayload?.preuploadId.orEmpty(),
                    taskId = taskId
                )
                val responseData = statusResponse.optJSONObject("data") ?: JSONObject()
                val completed = responseData.optBoolean("completed", false) ||
                    responseData.optBoolean("isComplete", false)
                // A successful status response that is not marked complete still counts as not
                // recovered.
                if (completed) statusResponse else null
            } catch (statusError: Exception) {
                Log.w(TAG, "", statusError)
                null
            }
        }

        /**
         * Runs the request until it succeeds or a stop condition is hit. It stops on cancellation,
         * on running out of attempts, or on an error that is not retryable. The same Request
         * object is executed again on each attempt.
         */
        private fun executeJsonResponseWithRetry(
            request: Request,
            fallback: String,
            taskId: String,
            maxAttempts: Int,
            onRetry: ((attempt: Int, delayMillis: Long, throwable: Exception) -> Unit)? = null
        ): JSONObject {
            var attempt = 1
            while (true) {
                // Checked before every attempt, including the first, so a task cancelled during
                // the retry sleep stops here.
                if (taskId.isNotBlank() && cancelledUploadTasks.contains(taskId)) {
                    throw InterruptedException("")
                }
                try {
                    return executeJsonResponse(request, fallback, taskId)
                } catch (error: Exception) {
                    // An interrupt, a cancel flag, the last attempt or a non-retryable error all
                    // end the loop.
                    if (
                        error is InterruptedException ||
                        (taskId.isNotBlank() && cancelledUploadTasks.contains(taskId)) ||
                        attempt >= maxAttempts ||
                        !isRetryableUploadFailure(error)
                    ) {
                        // A cancelled OkHttp call fails with an IOException. This check turns it
                        // into InterruptedException, so uploadFile skips reconciliation.
                        if (taskId.isNotBlank() && cancelledUploadTasks.contains(taskId)) {
                            throw InterruptedException("")
                        }
                        throw error
                    }
                    // Example: after the first failure, index 0 gives 1000 ms and attempt becomes
                    // 2.
                    val delayMillis = retryDelaysMillis[(attempt - 1).coerceIn(0, retryDelaysMillis.lastIndex)]
                    attempt++
                    Log.w(TAG, "$fallback$delayMillis$attempt", error)
                    // The callback receives the number of the attempt about to run, which is 2 on
                    // the first retry.
                    onRetry?.invoke(attempt, delayMillis, error)
                    // The sleep is not interrupted by cancelUpload; the flag is seen when the
                    // sleep ends. A thread interrupt throws InterruptedException out of this
                    // method.
                    Thread.sleep(delayMillis)
                }
            }
        }

        /**
         * One attempt. When a task id is given, the call is registered so cancelUpload can abort
         * it mid-transfer.
         */
        private fun executeJsonResponse(
            request: Request,
            fallback: String,
            taskId: String = ""
        ): JSONObject {
            Log.d(TAG, "${request.method} ${request.url}")
            val call = getClientForRequest(request.url.toString()).newCall(request)
            if (taskId.isNotBlank()) {
                // Replaces any earlier call for the task; only one request per task runs at a
                // time.
                activeUploadCalls[taskId] = call
            }
            try {
                call.execute().use { response ->
                    val bodyString = response.body?.string().orEmpty()
                    Log.d(TAG, "${request.url} | HTTP Code: ${response.code} | Body: $bodyString")
                    if (!response.isSuccessful) {
                        // The message is the body's msg when it is JSON, otherwise the fallback
                        // followed by the HTTP code.
                        throw UploadHttpException(response.code, extractResponseMessage(response.code, bodyString, fallback))
                    }
                    // A blank body becomes {}. It has no code field, so optInt returns 0 and the
                    // check below raises a business error.
                    val json = JSONObject(bodyString.ifBlank { "{}" })
                    if (json.optInt("code") != 200) {
                        throw UploadBusinessException(json.optString("msg", fallback))
                    }
                    return json
                }
            } finally {
                if (taskId.isNotBlank()) {
                    // The two-argument remove drops the entry only if it still points at this
                    // call, so a newer call registered under the same task stays tracked.
                    activeUploadCalls.remove(taskId, call)
                }
            }
        }

        /**
         * Retryable means timeouts, refused or broken connections, DNS failures, early end of
         * stream, and HTTP 408, 429 or 5xx. Business errors, plain IOException and a cancelled
         * call are not retryable.
         */
        private fun isRetryableUploadFailure(throwable: Throwable): Boolean {
            return when (throwable) {
                is UploadHttpException -> throwable.statusCode == 408 ||
                    throwable.statusCode == 429 ||
                    throwable.statusCode >= 500
                is SocketTimeoutException,
                is ConnectException,
                is UnknownHostException,
                is SocketException,
                is EOFException -> true
                else -> false
            }
        }

        /**
         * Not retried. The submit response must carry a positive data.task_id; after that a toast
         * is posted and the thread blocks in polling.
         */
        private fun sendPushRequest(context: Context, userId: Int, fileId: Int, deviceIds: List<Int>): JSONObject {
            if (deviceIds.isEmpty()) {
                throw IOException("设备列表不能为空")
            }

            val deviceArray = JSONArray().apply {
                deviceIds.forEach { put(it) }
            }

            val payload = JSONObject()
                .put("user_id", userId)
                .put("file_id", fileId)
                .put("device_id", deviceArray)

            Log.d(TAG, "推送云盘文件: user_id=$userId, file_id=$fileId, device_ids=$deviceIds, url=${buildUrl(PUSH_PATH)}")

            val acceptedResponse = executeJsonRequest(
                context = context,
                url = buildUrl(PUSH_PATH),
                method = "POST",
                payload = payload
            )
            val taskId = acceptedResponse.optJSONObject("data")?.optLong("task_id", 0L) ?: 0L
            if (taskId <= 0L) {
                throw IOException("")
            }

            // Posting to the main looper keeps the toast on the UI thread while this thread goes
            // on polling.
            Handler(Looper.getMainLooper()).post {
                CustomToast.showShort(context, "推送任务已提交")
            }

            return waitForPushTask(context, taskId)
        }

        /**
         * Polls up to 3600 times with a 2 s sleep after each poll. A successful poll resets the
         * failure count, and five failures in a row throw with the last error's message. An
         * unknown or pending status keeps polling. The returns inside repeat exit this method,
         * because repeat is inline.
         */
        private fun waitForPushTask(context: Context, taskId: Long): JSONObject {
            var pollFailures = 0
            repeat(PUSH_STATUS_MAX_POLL_COUNT) {
                try {
                    val request = authorizedRequestBuilder(context, "${buildUrl(PUSH_STATUS_PATH)}?task_id=$taskId")
                        .get()
                        .build()
                    // Status is read by a plain call, not through executeJsonResponse. It is not
                    // registered under any upload task and cannot be cancelled.
                    val response = getClientForRequest(request.url.toString()).newCall(request).execute().use { resp ->
                        val bodyString = resp.body?.string().orEmpty()
                        if (!resp.isSuccessful) {
                            throw IOException(extractResponseMessage(resp.code, bodyString, ""))
                        }
                        // A body code other than 200 counts as a failed poll, so it is tolerated
                        // up to four times in a row.
                        JSONObject(bodyString.ifBlank { "{}" }).also {
                            if (it.optInt("code", -1) != 200) {
                                throw IOException(it.optString("msg", ""))
                            }
                        }
                    }
                    // The count tracks consecutive failures, so a successful poll starts it again
                    // from zero.
                    pollFailures = 0

                    val data = response.optJSONObject("data") ?: JSONObject()
                    val status = data.optString("status")
                    when (status) {
                        "completed" -> return response.put("msg", "")
                        "partial_failed" -> {
                            val successCount = data.optInt("success_count", 0)
                            val total = data.optInt("total", 0)
                            // The server response object itself is modified and returned, with
                            // code 207 and a message built from success_count and total.
                            return response.put("code", 207).put("msg", "部分成功：成功${successCount}${total}")
                        }
                        "failed" -> {
                            val taskError = firstPushTaskError(data)
                            // A failed task is returned with code 422 and the first error that
                            // firstPushTaskError finds.
                            return response.put("code", 422).put("msg", taskError)
                        }
                        else -> {}
                    }
                } catch (e: Exception) {
                    pollFailures++
                    if (pollFailures >= 5) {
                        // After the fifth consecutive failure the last error is wrapped and
                        // thrown; the poll sleep is skipped for this final failure.
                        throw IOException("${e.message}", e)
                    }
                }
                Thread.sleep(PUSH_STATUS_POLL_INTERVAL_MS)
            }
            throw IOException("推送状态查询超时")
        }

        /**
         * Scans results in order and returns the first failed item's message, or its error when
         * message is absent. Failed items with blank text are skipped, and the data-level error is
         * the last fallback.
         */
        private fun firstPushTaskError(data: JSONObject): String {
            val results = data.optJSONArray("results")
            if (results != null) {
                for (i in 0 until results.length()) {
                    val item = results.optJSONObject(i) ?: continue
                    if (!item.optBoolean("success", false)) {
                        val message = item.optString("message", item.optString("error", ""))
                        if (message.isNotBlank()) return message
                    }
                }
            }
            return data.optString("error", "").ifBlank { "" }
        }

        /**
         * Single attempt, with no retry and no task registration. The method name is matched
         * case-insensitively, and anything other than PUT, POST or DELETE throws
         * IllegalArgumentException before any I/O.
         */
        private fun executeJsonRequest(
            context: Context,
            url: String,
            method: String,
            payload: JSONObject
        ): JSONObject {
            val body = payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            val requestBuilder = authorizedRequestBuilder(context, url)
                .header("Content-Type", "application/json; charset=UTF-8")

            when (method.uppercase()) {
                "PUT" -> requestBuilder.put(body)
                "POST" -> requestBuilder.post(body)
                "DELETE" -> requestBuilder.delete(body)
                else -> throw IllegalArgumentException("不支持的请求方法: $method")
            }

            Log.d(TAG, "$method $url | Payload: $payload")
            val request = requestBuilder.build()

            return getClientForRequest(url).newCall(request).execute().use { response ->
                val bodyString = response.body?.string().orEmpty()
                Log.d(TAG, "$url | HTTP Code: ${response.code} | Body: $bodyString")
                if (!response.isSuccessful) {
                    throw IOException(extractResponseMessage(response.code, bodyString, ""))
                }

                // Like executeJsonResponse, a blank body becomes {} and fails the code check with
                // code 0.
                JSONObject(bodyString.ifBlank { "{}" }).also { json ->
                    if (json.optInt("code") != 200) {
                        throw IOException(json.optString("msg", ""))
                    }
                }
            }
        }

        /**
         * Reads the token again on every call, so a changed token is used by the next request.
         * When the token is missing or blank, no Authorization header is sent.
         */
        private fun authorizedRequestBuilder(context: Context, url: String): Request.Builder {
            val builder = Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("User-Agent", "AndroidApp")

            val token = context.getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE)
                .getString(TOKEN_KEY, null)
            if (!token.isNullOrBlank()) {
                builder.header("Authorization", "Bearer $token")
            }

            return builder
        }

        /**
         * The copy lives in cacheDir under a millisecond prefix, so two uploads of the same name
         * do not collide unless they start in the same millisecond. A blank name is replaced with
         * a generated one.
         */
        private fun createTempFileFromUri(context: Context, fileUri: Uri, fileName: String): File {
            val safeFileName = fileName.ifBlank { "cloud_upload_${System.currentTimeMillis()}" }
            val tempFile = File(context.cacheDir, "${System.currentTimeMillis()}_$safeFileName")

            // A null stream from the resolver is turned into an IOException. It is not retryable,
            // and hashing has not run yet, so uploadFile does not attempt recovery.
            context.contentResolver.openInputStream(fileUri).use { inputStream ->
                FileOutputStream(tempFile).use { outputStream ->
                    if (inputStream == null) {
                        throw IOException("无法读取文件内容")
                    }
                    inputStream.copyTo(outputStream)
                }
            }

            return tempFile
        }

        /**
         * Copies the byte range [start, start + sliceSize) of the source into a new file,
         * shortened at end of file. Both the proxy and cloud-disk paths use it, and the caller
         * must delete the result.
         */
        private fun createChunkFile(
            sourceFile: File,
            providerFileName: String,
            sliceIndex: Int,
            start: Long,
            sliceSize: Long
        ): File {
            // Files for the same source and index overwrite each other. Each loop deletes its
            // chunk before creating the next.
            val chunkFile = File(sourceFile.parentFile, "${sourceFile.name}.part${sliceIndex}")
            FileInputStream(sourceFile).use { input ->
                var remainingToSkip = start
                // skip may move fewer bytes than asked, so it loops. A result of zero or less
                // means the start cannot be reached.
                while (remainingToSkip > 0) {
                    val skipped = input.skip(remainingToSkip)
                    if (skipped <= 0) {
                        throw IOException("创建分片失败: 无法定位到分片起始位置")
                    }
                    remainingToSkip -= skipped
                }

                FileOutputStream(chunkFile).use { output ->
                    var remainingInSlice = minOf(sliceSize, sourceFile.length() - start)
                    val buffer = ByteArray(8 * 1024)
                    while (remainingInSlice > 0) {
                        val readSize = input.read(buffer, 0, minOf(buffer.size.toLong(), remainingInSlice).toInt())
                        if (readSize < 0) {
                            break
                        }
                        output.write(buffer, 0, readSize)
                        remainingInSlice -= readSize.toLong()
                    }
                }
            }

            Log.d(TAG, "$providerFileName, sliceIndex=$sliceIndex, chunkSize=${chunkFile.length()}")
            return chunkFile
        }

        /**
         * Elements that are not numbers are dropped without error: listOf(1, "2", 3L) becomes [1,
         * 3]. A single Number becomes a one-element list, and any other type gives an empty list.
         */
        private fun extractDeviceIds(deviceIdValue: Any?): List<Int> {
            return when (deviceIdValue) {
                is Iterable<*> -> deviceIdValue.mapNotNull { (it as? Number)?.toInt() }
                is Array<*> -> deviceIdValue.mapNotNull { (it as? Number)?.toInt() }
                is IntArray -> deviceIdValue.toList()
                is Number -> listOf(deviceIdValue.toInt())
                else -> emptyList()
            }
        }

        /**
         * Absolute paths are handed to ServerSetting.rebase with UPLOAD_HOST. Relative ones are
         * joined to the base, e.g. DELETE_PATH becomes "<cloudServerBaseUrl>/api/app/cloud/del".
         * Query strings are appended by callers after this.
         */
        private fun buildUrl(path: String): String {
            return if (path.startsWith("http://") || path.startsWith("https://")) {
                ServerSetting.rebase(path, UPLOAD_HOST)
            } else {
                "$cloudServerBaseUrl/$path"
            }
        }

        // init 返回 fallback_to_cloud_disk 时改走普通云盘分片上传
        private fun parseCloudUploadFallback(data: JSONObject): CloudUploadFallback {
            return CloudUploadFallback(
                required = data.optBoolean("fallback_to_cloud_disk", false),
                reason = data.optString("fallback_reason")
            )
        }

        /**
         * Provider responses may nest the result. This searches data.data, then
         * data.response.data, then data itself. For completed, the first object that has the key
         * wins even when its value is false. For the file id, the first non-blank fileID or
         * file_id in that same order wins.
         */
        private fun parseProxyUploadResult(responseJson: JSONObject): ProxyUploadResult {
            val data = responseJson.optJSONObject("data")
            val nestedData = data?.optJSONObject("data")
            val responseData = data?.optJSONObject("response")?.optJSONObject("data")
            val completed = when {
                nestedData?.has("completed") == true -> nestedData.optBoolean("completed", false)
                responseData?.has("completed") == true -> responseData.optBoolean("completed", false)
                data?.has("completed") == true -> data.optBoolean("completed", false)
                else -> false
            }
            val fileId = firstNonBlank(
                jsonValueAsString(nestedData, "fileID"),
                jsonValueAsString(nestedData, "file_id"),
                jsonValueAsString(responseData, "fileID"),
                jsonValueAsString(responseData, "file_id"),
                jsonValueAsString(data, "fileID"),
                jsonValueAsString(data, "file_id")
            )
            return ProxyUploadResult(
                completed = completed,
                fileId = fileId
            )
        }

        /**
         * The body's msg is used when the body parses as JSON and msg is non-blank. Otherwise the
         * result is "<fallback>: HTTP <code>", e.g. "上传文件失败: HTTP 502".
         */
        private fun extractResponseMessage(httpCode: Int, responseBody: String, fallback: String): String {
            return runCatching {
                JSONObject(responseBody).optString("msg").ifBlank { "$fallback: HTTP $httpCode" }
            }.getOrElse {
                "$fallback: HTTP $httpCode"
            }
        }

        /**
         * Returns any present value as text, so a numeric fileID of 123 becomes "123". A missing
         * key or JSON null gives "".
         */
        private fun jsonValueAsString(jsonObject: JSONObject?, key: String): String {
            if (jsonObject == null || !jsonObject.has(key)) {
                return ""
            }
            val value = jsonObject.opt(key)
            return if (value == null || value == JSONObject.NULL) "" else value.toString()
        }

        private fun firstNonBlank(vararg values: String): String {
            return values.firstOrNull { it.isNotBlank() }.orEmpty()
        }

        /**
         * Reads the file once and feeds each buffer to both digests, so a large file is not read
         * twice.
         */
        private fun calculateFileHashes(file: File): FileHashes {
            val sha256Digest = MessageDigest.getInstance("SHA-256")
            val md5Digest = MessageDigest.getInstance("")
            val buffer = ByteArray(8192)
            file.inputStream().use { inputStream ->
                var bytes = inputStream.read(buffer)
                // read returns −1 at end of file; with a non-empty buffer it returns at least one
                // byte otherwise.
                while (bytes > 0) {
                    sha256Digest.update(buffer, 0, bytes)
                    md5Digest.update(buffer, 0, bytes)
                    bytes = inputStream.read(buffer)
                }
            }
            val fileHashes = FileHashes(
                sha256 = digestToHex(sha256Digest.digest()),
                md5 = digestToHex(md5Digest.digest())
            )
            Log.d(TAG, "文件哈希计算完成: ${file.name} (${file.length()}${fileHashes.sha256.length}${fileHashes.md5.length}")
            return fileHashes
        }

        /**
         * Single-digest version of the loop above, used for per-slice digests with the algorithm
         * the caller names.
         */
        private fun calculateFileHash(file: File, algorithm: String): String {
            val digest = MessageDigest.getInstance(algorithm)
            val buffer = ByteArray(8192)
            file.inputStream().use { inputStream ->
                var bytes = inputStream.read(buffer)
                while (bytes > 0) {
                    digest.update(buffer, 0, bytes)
                    bytes = inputStream.read(buffer)
                }
            }
            return digestToHex(digest.digest())
        }

        /**
         * Lowercase hex, two characters per byte: masking with 0xff turns byte −1 into 255 ("ff"),
         * and values under 0x10 get a leading zero, so 0x0a becomes "0a".
         */
        private fun digestToHex(hashBytes: ByteArray): String {
            val sb = StringBuilder(hashBytes.size * 2)
            for (byte in hashBytes) {
                val value = byte.toInt() and 0xff
                if (value < 0x10) {
                    sb.append('0')
                }
                sb.append(value.toString(16))
            }
            return sb.toString()
        }
    }
}
