/*
 * Lists devices in list or grid previews, loads screenshots of online devices over HTTP, starts
 * streaming with codec settings built into a WebSocket URL, and offers a dialog of batch actions
 * on the selected devices. A screenshot request goes from fetchDeviceScreenshot, which checks the
 * device, to getDeviceFrame, which queues the callback in pendingScreenshotCallbacks and starts at
 * most one call per device key in activeScreenshotCalls. dispatchScreenshotCallbacks empties both
 * maps for that key when the current call ends. cancelAllScreenshotRequests clears both maps
 * before cancelling, so the late callbacks of cancelled calls are ignored.
 */
package com.valtanex.app

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.valtanex.app.adapter.DeviceGridAdapter
import com.valtanex.app.adapter.DeviceListAdapter
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.utils.CustomToast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.ArrayList

class DeviceListActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "DeviceListActivity"
    }

    private lateinit var listAdapter: DeviceListAdapter
    private lateinit var gridAdapter: DeviceGridAdapter

    /**
     * When true, fetchDeviceScreenshot answers null at once, and responses that arrive are passed
     * to waiting callbacks as null.
     */
    private var isActivityPaused = false
    /**
     * In showBatchMoreDialog, 0 selects the list adapter; any other value, including the starting
     * 2, selects the grid adapter.
     */
    private var currentPreviewIndex = 2
    /**
     * Holds one in-flight call per device key; the stored object's identity is how
     * dispatchScreenshotCallbacks spots stale responses.
     */
    private val activeScreenshotCalls = mutableMapOf<String, Call<*>>()
    /**
     * Every callback waiting on one device key; all of them receive the same result from a single
     * request.
     */
    private val pendingScreenshotCallbacks = mutableMapOf<String, MutableList<(String?) -> Unit>>()

    /**
     * The calls are copied before the maps are cleared. Each cancelled call's onFailure then finds
     * no matching entry and is dropped, so pending callbacks are discarded rather than called with
     * null. The gridAdapter check guards a lateinit that may not be set yet.
     */
    private fun cancelAllScreenshotRequests() {
        val callsSnapshot = ArrayList(activeScreenshotCalls.values)
        activeScreenshotCalls.clear()
        pendingScreenshotCallbacks.clear()
        if (::gridAdapter.isInitialized) {
            gridAdapter.clearPendingScreenshotRequests()
        }

        if (callsSnapshot.isNotEmpty()) {
            Log.d(TAG, "立即取消 ${callsSnapshot.size} 个正在进行的截图请求")
            callsSnapshot.forEach { call ->
                if (!call.isCanceled) {
                    call.cancel()
                }
            }
        }
    }
    /**
     * 获取设备截图
     * 调用接口: http://<consul_id>/api/adb/getFrame?device={phone_identify}
     */
    private fun fetchDeviceScreenshot(
        deviceInfo: DeviceInfo,
        callback: (String?) -> Unit
    ) {
        // Every early exit calls the callback with null once, so a caller is not left waiting.
        if (isActivityPaused) {
            callback(null)
            return
        }
        try {

            // 在线设备才获取截图
            if (!deviceInfo.online_status) {
                Log.d(TAG, "设备离线，不获取截图: ${deviceInfo.nick_name}")
                callback(null)
                return
            }

            // Both values become parts of the request URL; if either is null or empty, the request
            // stops here.
            val consulId = deviceInfo.consul_id
            val phoneIdentify = deviceInfo.phone_identify

            // 检查必要参数
            if (consulId.isNullOrEmpty() || phoneIdentify.isNullOrEmpty()) {
                Log.e(TAG, "获取设备截图失败: 缺少必要参数")
                callback(null)
                return
            }

            // 调用单个获取设备截图接口
            getDeviceFrame(phoneIdentify, consulId) { imageData ->
                callback(imageData)
            }

        } catch (e: Exception) {
            // Turns any exception during the checks into a null result; getDeviceFrame has its own
            // catch for request setup.
            Log.e(TAG, "获取设备截图异常", e)
            callback(null)
        }
    }

    /**
     * 获取设备截图图片
     * 调用接口: http://<consul_id>/api/adb/getFrame?device={phone_identify}
     * @param deviceKey 设备标识（phone_identify）
     * @param consulId 设备所在节点地址
     */
    private fun getDeviceFrame(deviceKey: String, consulId: String, callback: (String?) -> Unit) {
        try {
            // 构建获取设备截图的 URL
            val url = "http://$consulId/api/adb/getFrame?device=$deviceKey"

            Log.d(TAG, "获取设备截图请求: $url")
            // The callback is registered before the in-flight check, so a later request for the
            // same key joins the running one. Example: two fetches for key A make one HTTP call,
            // and both callbacks get the same data URI.
            pendingScreenshotCallbacks.getOrPut(deviceKey) { mutableListOf() }.add(callback)
            if (activeScreenshotCalls.containsKey(deviceKey)) {
                Log.d(TAG, "复用进行中的截图请求: $deviceKey")
                return
            }
            // The call is stored before enqueue so that dispatch treats it as the current call for
            // this key.
            val call = RetrofitManager.getApiService().getDeviceFrame(url)
            activeScreenshotCalls[deviceKey] = call
            call.enqueue(object : Callback<BaseResponse<Map<String, Any>>> {
                override fun onResponse(
                    call: Call<BaseResponse<Map<String, Any>>>,
                    response: Response<BaseResponse<Map<String, Any>>>
                ) {
                    // While paused, the result is thrown away, but callbacks still get null and
                    // the key's entries are removed.
                    if (isActivityPaused) {
                        dispatchScreenshotCallbacks(deviceKey, null, call)
                        return
                    }
                    if (response.isSuccessful) {
                        val responseBody = response.body()
                        // Counts as success when the body is non-null and either code is 0 or msg
                        // contains the literal checked here.
                        if (responseBody != null && (responseBody.code == 0 || responseBody.msg?.contains("成功") == true)) {
                            // 获取图片数据（base64编码）
                            val imageBase64 = responseBody.data?.get("image") as? String
                            // A missing "image" entry, or one that is not a String, fails the safe
                            // cast and falls through to the null dispatch.
                            if (!imageBase64.isNullOrEmpty()) {
                                Log.d(TAG, "成功获取设备截图: $deviceKey")
                                // 返回base64数据
                                dispatchScreenshotCallbacks(
                                    deviceKey,
                                    "data:image/jpeg;base64,$imageBase64",
                                    call
                                )
                                // Returning here skips the null dispatch at the end of onResponse.
                                return
                            } else {
                                Log.e(TAG, "获取设备截图失败: 返回数据中没有image字段或为空")
                            }
                        } else {
                            Log.e(TAG, "获取设备截图失败: ${responseBody?.msg}")
                        }
                    } else {
                        try {
                            // Reading errorBody can throw, so it is caught and the final dispatch
                            // still runs.
                            val errorMsg = response.errorBody()?.string() ?: "未知错误"
                            Log.e(TAG, "获取设备截图请求失败: $errorMsg")
                        } catch (e: Exception) {
                            Log.e(TAG, "解析错误响应失败", e)
                        }
                    }
                    // Every branch that is not a success ends here with null.
                    dispatchScreenshotCallbacks(deviceKey, null, call)
                }

                override fun onFailure(call: Call<BaseResponse<Map<String, Any>>>, t: Throwable) {
                    // Cancelled calls also arrive in onFailure; only real failures are logged, and
                    // dispatch still runs its staleness check.
                    if (!call.isCanceled) {
                        Log.e(TAG, "获取设备截图网络请求失败: ${t.message}")
                    }
                    dispatchScreenshotCallbacks(deviceKey, null, call)
                }
            })
        } catch (e: Exception) {
            Log.e(TAG, "获取设备截图异常", e)
            // There is no sourceCall here, so the staleness check is skipped and every callback
            // pending for the key, including the one just added, gets null.
            dispatchScreenshotCallbacks(deviceKey, null)
        }
    }

    // 回调来自已被替换或取消的请求时忽略，否则将结果分发给该设备的所有等待回调
    private fun dispatchScreenshotCallbacks(
        deviceKey: String,
        image: String?,
        sourceCall: Call<*>? = null
    ) {
        // Identity comparison. Example: call X is cancelled and cleared, then call Y is stored for
        // the same key. X's late onFailure sees Y, returns, and leaves Y's callbacks untouched.
        if (sourceCall != null && activeScreenshotCalls[deviceKey] !== sourceCall) {
            Log.d(TAG, "忽略已失效的截图请求回调: $deviceKey")
            return
        }
        // Both entries are removed before callbacks run, so a callback that starts a new fetch for
        // this key creates a fresh call instead of joining the finished one.
        activeScreenshotCalls.remove(deviceKey)
        val callbacks = pendingScreenshotCallbacks.remove(deviceKey).orEmpty()
        callbacks.forEach { it(image) }
    }

    /**
     * 构建带编码参数的 WebSocket 地址并启动投屏页面
     */
    private fun connectWithAdb(deviceInfo: DeviceInfo) {
        val bitrateConfigs = resolveBitrateConfigs(deviceInfo.vip_id)
        val preferredConfig = resolvePreferredBitrateConfig(deviceInfo.vip_id)
        val androidMajorVersion = parseAndroidMajorVersion(deviceInfo.android_version)
        // Audio is on only when a major version parses and is at least 12. "11" or an unparsable
        // value gives false.
        val audioEnabled = androidMajorVersion != null && androidMajorVersion >= 12

        val configJson = org.json.JSONObject()
        configJson.put("audio", audioEnabled)
        if (audioEnabled) {
            configJson.put("audio_codec", "aac")
            configJson.put("audio_source", "output")
        }
        // The bitrate, fps and size fields are left out of the JSON when no preferred config is
        // found.
        if (preferredConfig != null) {
            configJson.put("video_bit_rate", preferredConfig.videoBitRate)
            configJson.put("audio_bit_rate", preferredConfig.audioBitRate)
            configJson.put("max_fps", preferredConfig.fps)
            configJson.put("max_size", preferredConfig.maxSize)
        }

        // The JSON is form-encoded into one query value. For example, {"audio":false} becomes
        // %7B%22audio%22%3Afalse%7D.
        val configParam = java.net.URLEncoder.encode(configJson.toString(), "UTF-8")
        val wsUrl = "ws://${deviceInfo.consul_id}/ws/${deviceInfo.phone_identify}?config=$configParam"

        Log.d(TAG, "设备WebSocket URL: $wsUrl")
        Log.d(TAG, "音频状态: ${if (audioEnabled) "启用" else "禁用"}")
        Log.d(TAG, "编码参数: $configJson")

        val userId = getUserId_2()
        val phoneId = deviceInfo.phone_id.toString()
        // The configs are copied into an ArrayList for the launch call.
        val bitrateConfigArrayList = ArrayList<com.valtanex.app.network.model.BitrateConfig>().apply {
            addAll(bitrateConfigs)
        }

        launchStreamingActivityWithTrafficHint(
            deviceInfo = deviceInfo,
            wsUrl = wsUrl,
            bitrateConfigArrayList = bitrateConfigArrayList,
            userId = userId.toString(),
            phoneId = phoneId
        )
    }

    /**
     * 显示批量更多底部弹出框
     */
    private fun showBatchMoreDialog() {
        // Reads the selection from whichever adapter matches the current preview mode.
        val selected = if (currentPreviewIndex == 0) {
            listAdapter.getSelectedDevices()
        } else {
            gridAdapter.getSelectedDevices()
        }
        if (selected.isEmpty()) {
            CustomToast.showShort(this, "请至少选择一台设备")
            return
        }

        // Bottom dialog: full width, wrapping height, anchored to the bottom, with a transparent
        // window so the layout's own background shows.
        val dialog = Dialog(this, R.style.BottomDialogStyle)
        val view = layoutInflater.inflate(R.layout.dialog_batch_more, null)
        dialog.setContentView(view)

        dialog.window?.apply {
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
            setBackgroundDrawableResource(android.R.color.transparent)
        }

        // Every listener uses the selection taken when the dialog opened; later selection changes
        // do not affect it.
        view.findViewById<View>(R.id.btn_more_rename).setOnClickListener {
            dialog.dismiss()
            showBatchRenameDialog(selected)
        }

        view.findViewById<View>(R.id.btn_more_copy_id).setOnClickListener {
            // Uses phone_id when device_designation is null. Designation "A1" plus a null one with
            // id 42 gives "A1, 42".
            val ids = selected.joinToString(", ") { item ->
                item.device_designation ?: item.phone_id.toString()
            }
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("设备编码", ids)
            clipboard.setPrimaryClip(clip)
            CustomToast.showShort(this, "已复制 ${selected.size} 个设备编码")
            dialog.dismiss()
        }

        view.findViewById<View>(R.id.btn_more_change).setOnClickListener {
            val intent = Intent(this, DeviceReplaceActivity::class.java)
            // putParcelableArrayListExtra needs an ArrayList, so the selection is copied into one.
            intent.putParcelableArrayListExtra("selected_devices", ArrayList(selected))
            startActivity(intent)
            dialog.dismiss()
        }

        view.findViewById<View>(R.id.btn_more_group).setOnClickListener {
            // Opens group management without passing the selection.
            val intent = Intent(this, GroupManageActivity::class.java)
            startActivity(intent)
            dialog.dismiss()
        }

        view.findViewById<View>(R.id.btn_more_start).setOnClickListener {
            dialog.dismiss()
            // The start, stop and uninstall actions differ only in the operation string they pass.
            openBatchAppOperationPage(selected, "batch_start")
        }
        view.findViewById<View>(R.id.btn_more_stop).setOnClickListener {
            dialog.dismiss()
            openBatchAppOperationPage(selected, "batch_stop")
        }
        view.findViewById<View>(R.id.btn_more_uninstall).setOnClickListener {
            dialog.dismiss()
            openBatchAppOperationPage(selected, "batch_uninstall")
        }

        view.findViewById<View>(R.id.btn_more_clean).setOnClickListener {
            dialog.dismiss()
            // Cleaning needs confirmation first, and only the phone_id values are sent.
            showOperationConfirmDialog("清理后台", true) {
                executeBatchDeviceOperation(selected.map { it.phone_id }, "clean_bg", "清理后台")
            }
        }

        view.findViewById<View>(R.id.btn_more_auth).setOnClickListener {
            val intent = Intent(this, DeviceAuthActivity::class.java)
            intent.putParcelableArrayListExtra("selected_devices", ArrayList(selected))
            startActivity(intent)
            dialog.dismiss()
        }

        view.findViewById<View>(R.id.btn_more_transfer).setOnClickListener {
            val intent = Intent(this, com.valtanex.app.DeviceTransferActivity::class.java)
            intent.putParcelableArrayListExtra("selected_devices", ArrayList(selected))
            startActivity(intent)
            dialog.dismiss()
        }

        dialog.show()
    }
}
