/*
 * Lets the user confirm and send reboot, factory-reset and other operations to selected devices,
 * rename devices, and connect to a device after checking its status and expiry. Successful reboot
 * or reset requests record a 30-second pending entry per device, and `applyPendingDeviceOperation`
 * overlays it on both `allDeviceList` and `groupDevicesById` so the device shows offline with a
 * hint. Both adapters track selection, and `currentPreviewIndex` decides which one supplies the
 * selected count. Network calls are asynchronous: loading is shown before the request and hidden
 * in every callback path.
 */
package com.valtanex.app

import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.valtanex.app.adapter.DeviceGridAdapter
import com.valtanex.app.adapter.DeviceListAdapter
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.BatchOperationRequest
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.network.model.UpdateDeviceNickNameItem
import com.valtanex.app.network.model.UpdateDeviceNickNameRequest
import com.valtanex.app.utils.CustomToast
import com.valtanex.app.utils.DeviceStatusHelper
import retrofit2.Callback
import retrofit2.Call
import retrofit2.Response

class DeviceListActivity : AppCompatActivity() {

    private lateinit var gridAdapter: DeviceGridAdapter
    private lateinit var listAdapter: DeviceListAdapter
    /**
     * Per-group device lists, keyed by group id; rewritten with pending overlays whenever an
     * operation succeeds.
     */
    private val groupDevicesById = mutableMapOf<Int, List<DeviceInfo>>()
    /**
     * Replaced with a new list, not edited in place, whenever pending overlays are reapplied.
     */
    private var allDeviceList = mutableListOf<DeviceInfo>()
    /**
     * Keyed by phone_id; an entry lives until it expires or the server itself reports the device
     * offline with the matching hint.
     */
    private val pendingDeviceOperations = mutableMapOf<Int, PendingDeviceOperation>()
    /**
     * Value 0 reads selections from the list adapter; any other value, including the default 2,
     * reads from the grid adapter.
     */
    private var currentPreviewIndex: Int = 2

    /**
     * 执行设备操作的通用方法
     * @param phoneIds 设备ID列表
     * @param operation 操作类型
     * @param operationName 操作名称（用于日志和提示）
     * @param isBatch 是否为批量操作
     * @param onSuccess 成功后的回调
     */
    private fun executeDeviceOperation(
        phoneIds: List<Int>,
        operation: String,
        operationName: String,
        content: List<String> = emptyList(),
        isBatch: Boolean,
        onSuccess: (() -> Unit)? = null
    ) {
        // Returns before any loading indicator or request, so an empty selection causes no network
        // traffic.
        if (phoneIds.isEmpty()) {
            CustomToast.showShort(this, "请至少选择一台设备")
            return
        }

        // Only reboot and factory_reset are blocked, and only when some selected device resolves
        // to status value 4; other operations go through regardless.
        if ((operation == "reboot" || operation == "factory_reset") &&
            allDeviceList.any { device ->
                device.phone_id in phoneIds && DeviceStatusHelper.resolveStatusValue(device) == 4
            }
        ) {
            CustomToast.showShort(
                this,
                if (operation == "reboot") "设备已禁用，无法重启" else "设备已禁用，无法恢复出厂"
            )
            return
        }

        showLoading()

        val request = BatchOperationRequest(
            phone_ids = phoneIds,
            operation = operation,
            content = content
        )

        Log.d(
            "DeviceListActivity", 
            "执行${if (isBatch) "批量" else "单台"}${operationName}操作, operation=$operation, phoneIds=$phoneIds, content=$content"
        )
        
        // The request is queued asynchronously; the callbacks below run after this method has
        // returned.
        RetrofitManager.apiService.batchDeviceOperation(request).enqueue(object : Callback<BaseResponse<Any>> {
            override fun onResponse(
                call: Call<BaseResponse<Any>>,
                response: Response<BaseResponse<Any>>
            ) {
                hideLoading()
                if (response.isSuccessful) {
                    val body = response.body()
                    // A null body fails this check and falls to the else branch, which then shows
                    // the generic failure text.
                    if (body?.code == 200) {
                        // Marks devices before the toast and onSuccess, so any refresh done in
                        // onSuccess already sees the pending overlay.
                        markDevicesAsProcessing(phoneIds, operation)
                        CustomToast.showShort(
                            this@DeviceListActivity,
                            body.msg.ifBlank { "${operationName}成功" }
                        )
                        onSuccess?.invoke()
                    } else {
                        CustomToast.showShort(
                            this@DeviceListActivity,
                            body?.msg ?: "${operationName}失败"
                        )
                    }
                } else {
                    CustomToast.showShort(
                        this@DeviceListActivity,
                        "网络请求失败: ${response.code()}"
                    )
                }
            }

            // Covers transport errors only; HTTP error codes arrive in onResponse instead.
            override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                hideLoading()
                Log.e("DeviceListActivity", "${operationName}失败", t)
                CustomToast.showShort(
                    this@DeviceListActivity,
                    "网络连接失败"
                )
            }
        })
    }

    /**
     * Operations other than reboot and factory_reset return from the when expression, leaving
     * state untouched.
     */
    private fun markDevicesAsProcessing(phoneIds: List<Int>, operation: String) {
        val hint = when (operation) {
            "reboot" -> "重启"
            "factory_reset" -> "恢复出厂"
            else -> return
        }
        // Example: a reboot confirmed at time 1,000 ms gets expiresAt 31,000 ms; any lookup at or
        // after that drops the entry.
        val expiresAt = System.currentTimeMillis() + 30_000L
        phoneIds.forEach { phoneId ->
            pendingDeviceOperations[phoneId] = PendingDeviceOperation(hint, expiresAt)
        }
        allDeviceList = allDeviceList.map { applyPendingDeviceOperation(it) }.toMutableList()
        // Iterates a snapshot of the entries, so values are replaced without writing to the map
        // while walking its live entry set.
        groupDevicesById.entries.toList().forEach { (groupId, devices) ->
            groupDevicesById[groupId] = devices.map { applyPendingDeviceOperation(it) }
        }
        applyAllFilters()
    }

    /**
     * Returns the device unchanged when no pending entry exists. It also returns it unchanged, and
     * removes the entry, once the entry expires.
     */
    fun applyPendingDeviceOperation(device: DeviceInfo): DeviceInfo {
        val pending = pendingDeviceOperations[device.phone_id] ?: return device
        if (System.currentTimeMillis() >= pending.expiresAt) {
            pendingDeviceOperations.remove(device.phone_id)
            return device
        }
        // Once the server data already shows the device offline with this hint, the overlay is
        // redundant, so the entry is cleared.
        if (!device.online_status && device.offline_hint.contains(pending.hint)) {
            pendingDeviceOperations.remove(device.phone_id)
            return device
        }
        // Returns a copy rather than changing the passed object; callers must store the result.
        return device.copy(online_status = false, offline_hint = pending.hint)
    }

    /**
     * 显示操作确认对话框
     * @param operationName 操作名称
     * @param isBatch 是否为批量操作
     * @param onConfirm 确认后的回调
     */
    private fun showOperationConfirmDialog(
        operationName: String, 
        isBatch: Boolean, 
        onConfirm: () -> Unit
    ) {
        // Factory reset needs two confirmations in a row; the count is computed once, before the
        // first dialog opens.
        if (operationName == "恢复出厂") {
            val selectedCount = if (isBatch) {
                when (currentPreviewIndex) {
                    0 -> listAdapter.getSelectedDevices().size
                    else -> gridAdapter.getSelectedDevices().size
                }
            } else {
                1
            }

            showBatchConfirmDialog(
                if (isBatch) "批量恢复出厂" else "恢复出厂确认",
                if (isBatch) {
                    "确定要将选中的 $selectedCount 台设备恢复出厂设置吗？\n\n警告：此操作将清除设备上的所有数据，包括已安装的应用、用户数据等，且无法恢复！"
                } else {
                    "确定要将该设备恢复出厂设置吗？\n\n警告：此操作将清除设备上的所有数据，包括已安装的应用、用户数据等，且无法恢复！"
                }
            ) {
                // Opened from the first dialog's confirm button, so onConfirm runs only after both
                // confirmations.
                showBatchConfirmDialog(
                    "最终确认",
                    if (isBatch) {
                        "您即将清除 $selectedCount 台设备的所有数据，此操作不可逆！\n\n请再次确认是否继续？"
                    } else {
                        "您即将清除该设备的所有数据，此操作不可逆！\n\n请再次确认是否继续？"
                    },
                    onConfirm
                )
            }
            return
        }

        showBatchConfirmDialog(
            if (isBatch) "批量操作确认" else "操作确认",
            if (isBatch) "确定批量执行${operationName}操作吗？" else "确定要执行${operationName}操作吗？",
            onConfirm
        )
    }

    /**
     * 显示批量操作确认对话框
     */
    private fun showBatchConfirmDialog(title: String, message: String, onConfirm: () -> Unit) {
        // Inflated without a parent because the dialog supplies its own window; the transparent
        // background lets the layout draw its own frame.
        val dialogView = layoutInflater.inflate(R.layout.dialog_batch_confirm, null)
        val dialog = androidx.appcompat.app.AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        // 设置标题和消息
        dialogView.findViewById<android.widget.TextView>(R.id.tv_dialog_title).text = title
        dialogView.findViewById<android.widget.TextView>(R.id.tv_dialog_message).text = message

        // 设置取消按钮
        dialogView.findViewById<View>(R.id.btn_dialog_cancel).setOnClickListener {
            dialog.dismiss()
        }

        // 设置确认按钮
        dialogView.findViewById<View>(R.id.btn_dialog_confirm).setOnClickListener {
            // Dismisses before running onConfirm, so a callback that opens another dialog, like
            // the second factory-reset confirmation, is not covered by this one.
            dialog.dismiss()
            onConfirm()
        }

        // 设置对话框背景透明
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
    }

    /**
     * 通用的更新设备名称方法
     */
    private fun updateDeviceNames(
        items: List<UpdateDeviceNickNameItem>,
        showLoading: Boolean = true,
        refresh: Boolean = true,
        successMessage: String = "修改设备名称成功",
        onSuccess: (() -> Unit)? = null
    ) {
        // With showLoading false, empty input returns silently, so background callers get no
        // toast.
        if (items.isEmpty()) {
            if (showLoading) {
                CustomToast.showShort(this, "未找到可修改的设备")
            }
            return
        }

        if (showLoading) {
            this.showLoading()
        }
        val request = UpdateDeviceNickNameRequest(items = items)
        // The callback receives the same flags and items, so it can hide loading, refresh and
        // report using the caller's choices.
        RetrofitManager.apiService.updateDeviceNames(request)
            .enqueue(
                UpdateDeviceNamesCallback(
                    showLoading,
                    this,
                    items,
                    refresh,
                    onSuccess,
                    successMessage
                )
            )
    }

    /**
     * Checks run in order: availability, view-only notice, expiry, then the ADB connection; any
     * exception in this chain shows one generic toast.
     */
    private fun connectToDevice(deviceInfo: DeviceInfo) {
        try {
            Log.d("DeviceListActivity", "连接到设备: ${deviceInfo.nick_name} (${deviceInfo.phone_identify})")
            
            // 检查设备状态
            if (!DeviceStatusHelper.isDeviceAvailable(deviceInfo)) {
                // 显示状态不可用的提示
                val statusMessage = DeviceStatusHelper.buildUnavailableMessage(deviceInfo)
                CustomToast.showShort(this, statusMessage)
                return
            }

            // View-only access only triggers a notice; it does not stop the connection.
            if (isViewOnlyDevice(deviceInfo)) {
                CustomToast.showShort(this, "当前设备为仅观看权限，仅支持查看画面")
            }
            
            // 检查设备过期时间
            if (isDeviceExpired(deviceInfo)) {
                // 过期时间已到，显示提示信息
                CustomToast.showLong(this, "设备「${deviceInfo.nick_name}」已过期，无法连接。请续费后再试。")
                return
            }
            
            // 设备可用且未过期，进行ADB连接
            connectWithAdb(deviceInfo)
            
        } catch (e: Exception) {
            Log.e("DeviceListActivity", "连接设备失败", e)
            CustomToast.showShort(this, "连接设备失败: 与服务器连接异常")
        }
    }

    private fun isDeviceExpired(deviceInfo: DeviceInfo): Boolean {
        // Returns true, meaning expired, in three cases: over_time parses to a time before now,
        // parse returns null, or parsing throws. Example: "2020-01-01 00:00:00" parses to a past
        // date, so before() gives true and the result is true.
        return try {
            val dateFormat = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
            val overTimeDate = dateFormat.parse(deviceInfo.over_time)
            val currentDate = java.util.Date()
            
            // 过期时间无法解析或早于当前时间时视为已过期
            overTimeDate?.before(currentDate) != false
        } catch (e: Exception) {
            // A malformed over_time therefore blocks the connection rather than allowing it.
            Log.e("DeviceListActivity", "解析设备过期时间失败", e)
            // 解析失败时假设设备已过期
            true
        }
    }

}
