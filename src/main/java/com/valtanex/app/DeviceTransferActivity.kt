/*
 * Transfers one or more devices to another user ID. The flow runs in this order: pick devices,
 * enter the target ID, validate on the server, confirm in a dialog, then initiate. Devices arrive
 * through the launching intent or from DeviceTransferSelectActivity through onActivityResult, and
 * both paths replace selectedDevices and redraw the device rows. The factoryReset and
 * needTransferCode options are only toggled locally and are read when the initiate request is
 * built. isSubmitting and the confirm button's enabled state always change together through
 * setSubmitting, which blocks a second submit while a call is running.
 */
package com.valtanex.app

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.network.model.TransferInitiateData
import com.valtanex.app.network.model.TransferInitiateRequest
import com.valtanex.app.network.model.TransferValidateRequest
import com.valtanex.app.utils.CustomToast
import com.valtanex.app.utils.TimeDisplayUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 设备转移：选择设备和接收方用户ID，先校验再发起转移；接收方凭转移码在转移记录中接收。
 */
class DeviceTransferActivity : AppCompatActivity() {

    companion object {
        /**
         * Request code that onActivityResult matches to recognise the picker's result.
         */
        private const val REQUEST_SELECT_DEVICES = 1004
    }

    private val selectedDevices = mutableListOf<DeviceInfo>()
    /**
     * Starts false, so the "no reset" radio is shown selected at first.
     */
    private var factoryReset = false
    /**
     * Starts true. It is sent as the last field of TransferInitiateRequest.
     */
    private var needTransferCode = true
    /**
     * True while a validate or initiate call is in flight. validateAndConfirm returns early while
     * it is set.
     */
    private var isSubmitting = false

    private lateinit var etTargetUser: EditText
    private lateinit var btnConfirm: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_transfer)

        etTargetUser = findViewById(R.id.et_target_phone)
        btnConfirm = findViewById(R.id.btn_confirm_transfer)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<View>(R.id.layout_select_device).setOnClickListener {
            val intent = Intent(this, DeviceTransferSelectActivity::class.java)
            // Hands the current selection to the picker under the picker's own key.
            intent.putParcelableArrayListExtra(DeviceTransferSelectActivity.EXTRA_SELECTED_DEVICES, ArrayList(selectedDevices))
            startActivityForResult(intent, REQUEST_SELECT_DEVICES)
        }
        findViewById<View>(R.id.ll_no_reset).setOnClickListener {
            factoryReset = false
            updateOptionsUI()
        }
        findViewById<View>(R.id.ll_reset).setOnClickListener {
            factoryReset = true
            updateOptionsUI()
        }
        findViewById<View>(R.id.iv_switch_transfer_code).setOnClickListener {
            needTransferCode = !needTransferCode
            updateOptionsUI()
        }
        btnConfirm.setOnClickListener { validateAndConfirm() }

        // API 33 and above use the typed overload, and older releases use the deprecated one. A
        // missing extra yields null and leaves the list empty.
        val devices = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayListExtra("selected_devices", DeviceInfo::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableArrayListExtra<DeviceInfo>("selected_devices")
        }
        devices?.let { selectedDevices.addAll(it) }
        updateSelectedDevicesUI()
        updateOptionsUI()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes and cancelled results are ignored.
        if (requestCode != REQUEST_SELECT_DEVICES || resultCode != RESULT_OK) return
        val devices = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            data?.getParcelableArrayListExtra(DeviceTransferSelectActivity.EXTRA_SELECTED_DEVICES, DeviceInfo::class.java)
        } else {
            @Suppress("DEPRECATION")
            data?.getParcelableArrayListExtra<DeviceInfo>(DeviceTransferSelectActivity.EXTRA_SELECTED_DEVICES)
        }
        // A missing or empty result keeps the previous selection rather than clearing it.
        if (!devices.isNullOrEmpty()) {
            selectedDevices.clear()
            selectedDevices.addAll(devices)
            updateSelectedDevicesUI()
        }
    }

    /**
     * Both radio icons come from the one factoryReset flag, so exactly one of them shows as
     * selected.
     */
    private fun updateOptionsUI() {
        findViewById<ImageView>(R.id.iv_no_reset).setImageResource(
            if (factoryReset) R.drawable.ic_custom_radio_unselected else R.drawable.ic_custom_radio_selected
        )
        findViewById<ImageView>(R.id.iv_reset).setImageResource(
            if (factoryReset) R.drawable.ic_custom_radio_selected else R.drawable.ic_custom_radio_unselected
        )
        findViewById<ImageView>(R.id.iv_switch_transfer_code).setImageResource(
            if (needTransferCode) R.drawable.ic_custom_checkbox_selected else R.drawable.ic_custom_checkbox_unselected
        )
    }

    /**
     * The header reads "未选择设备" when the list is empty and otherwise shows the count, for example
     * "已选择3台设备".
     */
    private fun updateSelectedDevicesUI() {
        findViewById<TextView>(R.id.tv_selected_device_count).text =
            if (selectedDevices.isEmpty()) "未选择设备" else "已选择${selectedDevices.size}台设备"
        val container = findViewById<LinearLayout>(R.id.ll_selected_devices_container)
        // Rows are rebuilt from scratch, so old rows must go first or each update would add
        // duplicates.
        container.removeAllViews()
        selectedDevices.forEach { device ->
            val row = layoutInflater.inflate(R.layout.item_device_transfer, container, false)
            // A blank nickname shows the default "云手机".
            row.findViewById<TextView>(R.id.tv_device_name).text = device.nick_name.ifBlank { "云手机" }
            // device_designation is used unless it is null or blank, and then phone_id is used.
            row.findViewById<TextView>(R.id.tv_device_id).text =
                "ID:${device.device_designation?.takeIf { it.isNotBlank() } ?: device.phone_id}"
            row.findViewById<TextView>(R.id.tv_remaining_time).text =
                TimeDisplayUtils.formatRemainingTime(device.over_time).text
            container.addView(row)
        }
    }

    /**
     * Checks run in a fixed order: busy, no devices, then empty target. Only when all pass does it
     * enter the busy state and ask the server to validate.
     */
    private fun validateAndConfirm() {
        if (isSubmitting) return
        if (selectedDevices.isEmpty()) {
            CustomToast.showShort(this, "请选择要转移的设备")
            return
        }
        // The input is trimmed, so an ID made only of spaces counts as empty.
        val targetUserId = etTargetUser.text.toString().trim()
        if (targetUserId.isEmpty()) {
            CustomToast.showShort(this, "请输入对方的用户ID")
            return
        }
        // These ids are captured once and passed through the dialog to initiateTransfer. The
        // request then carries the validated devices even if selectedDevices is replaced in
        // between.
        val phoneIds = selectedDevices.map { it.phone_id }
        setSubmitting(true)
        RetrofitManager.apiService.validateTransfer(TransferValidateRequest(phoneIds, targetUserId))
            .enqueue(object : Callback<BaseResponse<Any>> {
                override fun onResponse(call: Call<BaseResponse<Any>>, response: Response<BaseResponse<Any>>) {
                    // The busy state ends before the dialog opens, so the confirm button is
                    // enabled again while the dialog is shown.
                    setSubmitting(false)
                    val body = response.body()
                    // Success needs both an HTTP success and a body code of 200. Anything else
                    // shows the server message or the fallback text.
                    if (response.isSuccessful && body?.code == 200) {
                        // Showing a dialog on a finishing or destroyed activity would throw, so
                        // the dialog is skipped if the screen went away during the call.
                        if (!isFinishing && !isDestroyed) showConfirmDialog(phoneIds, targetUserId)
                    } else {
                        CustomToast.showShort(this@DeviceTransferActivity, body?.msg ?: "转移校验失败")
                    }
                }

                override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                    setSubmitting(false)
                    CustomToast.showShort(this@DeviceTransferActivity, "网络连接失败")
                }
            })
    }

    private fun showConfirmDialog(phoneIds: List<Int>, targetUserId: String) {
        // The view is inflated with no parent because the dialog becomes its parent through
        // setView.
        val dialogView = layoutInflater.inflate(R.layout.dialog_batch_confirm, null)
        val dialog = AlertDialog.Builder(this).setView(dialogView).create()
        // A transparent window lets the inflated layout's own background and shape show.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialogView.findViewById<TextView>(R.id.tv_dialog_title).text = "确认转移"
        dialogView.findViewById<TextView>(R.id.tv_dialog_message).text = buildString {
            append("确定将 ${phoneIds.size} 台设备转移给用户ID:$targetUserId 吗？")
            // The data-loss warning is added only when factory reset is chosen.
            if (factoryReset) append("\n\n转移前将恢复出厂设置，设备上的数据将被清除！")
        }
        // Cancel only closes the dialog. Nothing is sent and the selection stays.
        dialogView.findViewById<View>(R.id.btn_dialog_cancel).setOnClickListener { dialog.dismiss() }
        dialogView.findViewById<View>(R.id.btn_dialog_confirm).setOnClickListener {
            dialog.dismiss()
            initiateTransfer(phoneIds, targetUserId)
        }
        dialog.show()
    }

    private fun initiateTransfer(phoneIds: List<Int>, targetUserId: String) {
        // factoryReset and needTransferCode are read here, at confirm time, not at validation
        // time.
        setSubmitting(true)
        val request = TransferInitiateRequest(phoneIds, targetUserId, factoryReset, needTransferCode)
        RetrofitManager.apiService.initiateTransfer(request)
            .enqueue(object : Callback<BaseResponse<TransferInitiateData>> {
                override fun onResponse(
                    call: Call<BaseResponse<TransferInitiateData>>,
                    response: Response<BaseResponse<TransferInitiateData>>
                ) {
                    setSubmitting(false)
                    val body = response.body()
                    if (response.isSuccessful && body?.code == 200) {
                        // A blank or missing code counts as none. For example, "" gives the plain
                        // "转移请求已发起" message, while a non-blank code is added to the message.
                        val code = body.data?.transfer_code?.takeIf { it.isNotBlank() }
                        CustomToast.showLong(
                            this@DeviceTransferActivity,
                            if (code != null) "转移请求已发起，转移码：$code" else "转移请求已发起"
                        )
                        // The screen closes only on success. A failure keeps the input so the user
                        // can try again.
                        finish()
                    } else {
                        CustomToast.showShort(this@DeviceTransferActivity, body?.msg ?: "发起转移失败")
                    }
                }

                override fun onFailure(call: Call<BaseResponse<TransferInitiateData>>, t: Throwable) {
                    setSubmitting(false)
                    CustomToast.showShort(this@DeviceTransferActivity, "网络连接失败")
                }
            })
    }

    /**
     * The flag and the button state always change together. The button is the only submit path
     * guarded here.
     */
    private fun setSubmitting(submitting: Boolean) {
        isSubmitting = submitting
        btnConfirm.isEnabled = !submitting
    }
}
