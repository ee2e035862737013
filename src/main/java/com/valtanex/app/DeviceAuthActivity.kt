/*
 * Lets the user grant another user timed access to one or more of their devices, with either
 * control or view-only permission, and submits that grant to the server. Devices arrive from the
 * launching intent or from the device picker, and both paths replace the selected list and redraw
 * its rows. The duration field is clamped to 23 in hour mode or 999 in day mode, both while typing
 * and when the unit toggles. The confirm button runs an ordered chain of checks and then sends one
 * request, with a submitting flag keeping a second tap from sending another.
 */
package com.valtanex.app

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.AuthAuthorizeData
import com.valtanex.app.network.model.AuthAuthorizeRequest
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.utils.AuthErrorMessageUtils
import com.valtanex.app.utils.CustomToast
import com.valtanex.app.utils.DeviceStatusHelper
import com.valtanex.app.utils.PublicAgreementHelper
import com.valtanex.app.utils.TimeDisplayUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeviceAuthActivity : AppCompatActivity() {

    private lateinit var ivAgreementCheck: ImageView
    private lateinit var etAuthAccount: EditText
    private lateinit var etAuthDuration: EditText
    private lateinit var tvDurationHint: TextView
    private lateinit var btnConfirmAuth: Button
    
    /**
     * Flipped only by toggleAgreement; confirmation is refused while false.
     */
    private var isAgreementChecked = false
    /**
     * Sent as permission code 2 when true and 1 when false.
     */
    private var isControlPerm = true // true: 控制权限, false: 查看权限
    /**
     * Decides the duration cap, the unit label, the hint text and the unit string sent to the
     * server.
     */
    private var isHoursUnit = false // false = 天, true = 小时
    /**
     * Set around the programmatic setText in clampDurationToCurrentMax so the watcher skips the
     * change it triggers.
     */
    private var isAdjustingDurationText = false
    /**
     * True from request start until onResponse or onFailure; taps in between are ignored.
     */
    private var isSubmitting = false

    /**
     * Replaced as a whole, never merged, each time a non-empty device list arrives.
     */
    private val selectedDevices: MutableList<DeviceInfo> = mutableListOf()

    companion object {
        // Matched in onActivityResult to recognise the device picker's result.
        private const val REQUEST_SELECT_DEVICES = 1003
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_auth)

        setupImmersion()
        initViews()
        initSelectedDevicesFromIntent()
    }

    private fun setupImmersion() {
        // 沉浸式状态栏
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.WHITE
        window.navigationBarColor = Color.TRANSPARENT
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
    }

    private fun initViews() {
        // 返回按钮
        findViewById<View>(R.id.btn_back).setOnClickListener {
            finish()
        }

        // 历史记录
        findViewById<View>(R.id.btn_history).setOnClickListener {
            val intent = Intent(this, AuthRecordActivity::class.java)
            startActivity(intent)
        }

        // These lateinit views must be bound before updateDurationUnitUI and the listeners below
        // read them.
        tvDurationHint = findViewById(R.id.tv_auth_duration_hint)
        etAuthAccount = findViewById(R.id.et_auth_account)
        etAuthDuration = findViewById(R.id.et_auth_duration)
        btnConfirmAuth = findViewById(R.id.btn_confirm_auth)

        val unitText = findViewById<TextView>(R.id.tv_auth_unit)
        updateDurationUnitUI(unitText)
        findViewById<View>(R.id.btn_unit_selector).setOnClickListener {
            // 切换单位
            isHoursUnit = !isHoursUnit
            updateDurationUnitUI(unitText)
            // Re-clamps the current value after a unit switch, e.g. 30 in day mode becomes 23 once
            // hours are selected.
            clampDurationToCurrentMax()
        }

        etAuthDuration.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Skips the nested callback caused by the clamp's own setText.
                if (isAdjustingDurationText) return
                clampDurationToCurrentMax()
            }
        })

        // 选择授权设备 (跳转至 DeviceSelectActivity)
        findViewById<View?>(R.id.layout_select_device)?.setOnClickListener {
            val intent = Intent(this, DeviceSelectActivity::class.java)
            intent.putExtra("title", "选择授权设备")
            intent.putExtra("exclude_disabled_devices", true)
            startActivityForResult(intent, REQUEST_SELECT_DEVICES)
        }

        // 权限选择
        val ivControlCheck = findViewById<ImageView>(R.id.iv_perm_control_check)
        val ivViewCheck = findViewById<ImageView>(R.id.iv_perm_view_check)
        findViewById<View>(R.id.item_perm_control).setOnClickListener {
            isControlPerm = true
            updatePermUI(ivControlCheck, ivViewCheck)
        }
        findViewById<View>(R.id.item_perm_view).setOnClickListener {
            isControlPerm = false
            updatePermUI(ivControlCheck, ivViewCheck)
        }

        // 同意协议
        ivAgreementCheck = findViewById(R.id.iv_agreement_check)
        findViewById<View>(R.id.layout_agreement).setOnClickListener {
            toggleAgreement()
        }
        ivAgreementCheck.setOnClickListener {
            toggleAgreement()
        }

        tvAgreementLink = findViewById(R.id.tv_agreement_link)
        tvAgreementLink.text = PublicAgreementHelper.getWrappedAgreementTitle(
            this,
            "agreement.auth_service",
            "星桥用户使用许可协议"
        )
        tvAgreementLink.setOnClickListener {
            PublicAgreementHelper.openAgreement(
                this,
                "agreement.auth_service",
                "星桥用户使用许可协议"
            )
        }
        updateAgreementUI()

        // 确认授权
        btnConfirmAuth.setOnClickListener {
            if (isSubmitting) return@setOnClickListener
            if (selectedDevices.isEmpty()) {
                CustomToast.showShort(this, "请先选择授权设备")
                return@setOnClickListener
            }

            // 已禁用设备不允许授权
            val hasDisabledDevice = selectedDevices.any {
                // A resolved status of 4 blocks the whole request, even if only one selected
                // device has it.
                DeviceStatusHelper.resolveStatusValue(it) == 4
            }
            if (hasDisabledDevice) {
                CustomToast.showShort(this, "设备已禁用，无法授权")
                return@setOnClickListener
            }

            val accountStr = etAuthAccount.text.toString().trim()
            if (accountStr.isEmpty()) {
                CustomToast.showShort(this, "请输入对方的用户ID")
                return@setOnClickListener
            }
            // Accepts only digits with a non-zero first digit, so "0123" and "12a" are rejected.
            if (!accountStr.matches(Regex("^[1-9]\\d*$"))) {
                CustomToast.showShort(this, "用户ID格式不正确，请输入数字用户ID")
                return@setOnClickListener
            }

            val durationStr = etAuthDuration.text.toString().trim()
            // Text that does not parse as an Int, including values beyond Int range, becomes 0 and
            // fails the check below.
            val duration = durationStr.toIntOrNull() ?: 0
            if (duration <= 0) {
                CustomToast.showShort(this, "授权时长必须大于0")
                return@setOnClickListener
            }
            if (duration > getCurrentDurationMax()) {
                CustomToast.showShort(
                    this,
                    if (isHoursUnit) "小时模式下最多只能填写23小时" else "天模式下最多只能填写999天"
                )
                return@setOnClickListener
            }

            // 禁止发起授权时间大于设备剩余的授权时长
            val requestDurationMillis = duration * (if (isHoursUnit) 1000L * 60 * 60 else 1000L * 60 * 60 * 24)
            // Devices whose remaining time resolves to null are not limited here; the first device
            // with less remaining time than requested is reported.
            val overDurationDevice = selectedDevices.firstOrNull { device ->
                val overTimeMillis = TimeDisplayUtils.getRemainingMillis(device.over_time)
                overTimeMillis != null && requestDurationMillis > overTimeMillis
            }
            if (overDurationDevice != null) {
                // Falls back from nickname to designation to phone_id, skipping blank strings.
                val deviceName = overDurationDevice.nick_name?.takeIf { it.isNotBlank() }
                    ?: overDurationDevice.device_designation?.takeIf { it.isNotBlank() }
                    ?: overDurationDevice.phone_id.toString()
                CustomToast.showShort(this, "您授权的时长超过设备“${deviceName}”的剩余时长，请调整")
                return@setOnClickListener
            }

            // The agreement is checked last, so the messages about devices, account and duration
            // appear first.
            if (!isAgreementChecked) {
                CustomToast.showShort(this, "请先阅读并同意${tvAgreementLink.text}")
                return@setOnClickListener
            }

            // 满足以上条件，发起网络请求
            submitAuthorizeRequest(accountStr, duration)
        }
    }

    private fun toggleAgreement() {
        isAgreementChecked = !isAgreementChecked
        updateAgreementUI()
    }

    /**
     * Set in initViews and read again when the agreement-missing message quotes the link text.
     */
    private lateinit var tvAgreementLink: TextView

    /**
     * Only swaps the checkbox icon; the flag itself changes in toggleAgreement.
     */
    private fun updateAgreementUI() {
        val resId = if (isAgreementChecked) R.drawable.ic_auth_checked else R.drawable.ic_auth_unchecked
        ivAgreementCheck.setImageResource(resId)
    }

    private fun updatePermUI(ivControl: ImageView, ivView: ImageView) {
        if (isControlPerm) {
            ivControl.setImageResource(R.drawable.ic_auth_checked)
            ivView.setImageResource(R.drawable.ic_auth_unchecked)
        } else {
            ivControl.setImageResource(R.drawable.ic_auth_unchecked)
            ivView.setImageResource(R.drawable.ic_auth_checked)
        }
    }

    private fun updateDurationUnitUI(tvUnit: TextView) {
        tvUnit.text = if (isHoursUnit) "小时" else "天"
        tvDurationHint.text = if (isHoursUnit) "*小时模式最大可填写23小时" else "*单次授权天数不得超过999天"
    }

    /**
     * A single source for the cap used by the clamp and the confirm check.
     */
    private fun getCurrentDurationMax(): Int = if (isHoursUnit) 23 else 999

    /**
     * Empty or non-numeric text is left alone; only a parsed value above the cap is rewritten,
     * e.g. "1200" in day mode becomes "999" with the cursor moved to the end.
     */
    private fun clampDurationToCurrentMax() {
        val rawText = etAuthDuration.text?.toString()?.trim().orEmpty()
        if (rawText.isEmpty()) return

        val value = rawText.toIntOrNull() ?: return
        val maxValue = getCurrentDurationMax()
        if (value <= maxValue) return

        isAdjustingDurationText = true
        etAuthDuration.setText(maxValue.toString())
        etAuthDuration.setSelection(etAuthDuration.text.length)
        isAdjustingDurationText = false
    }

    /**
     * 初始化上个页面透传过来的 DeviceInfo 列表
     */
    private fun initSelectedDevicesFromIntent() {
        // Accepts either extra key, trying "selectedDevices" before "selected_devices"; API 33 and
        // above use the typed lookup.
        val devices = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayListExtra("selectedDevices", DeviceInfo::class.java)
                ?: intent.getParcelableArrayListExtra("selected_devices", DeviceInfo::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableArrayListExtra<DeviceInfo>("selectedDevices")
                ?: intent.getParcelableArrayListExtra<DeviceInfo>("selected_devices")
        }
        // A missing or empty list leaves the selection empty and the rows untouched.
        if (!devices.isNullOrEmpty()) {
            selectedDevices.clear()
            selectedDevices.addAll(devices)
            updateSelectedDevicesUI()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or an empty returned list keeps the previous selection.
        if (requestCode == REQUEST_SELECT_DEVICES && resultCode == RESULT_OK) {
            val devices = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                data?.getParcelableArrayListExtra("selected_devices", DeviceInfo::class.java)
            } else {
                @Suppress("DEPRECATION")
                data?.getParcelableArrayListExtra<DeviceInfo>("selected_devices")
            }
            if (!devices.isNullOrEmpty()) {
                selectedDevices.clear()
                selectedDevices.addAll(devices)
                updateSelectedDevicesUI()
            }
        }
    }

    /**
     * Rebuilds the rows from scratch each time, so repeated calls never duplicate views.
     */
    private fun updateSelectedDevicesUI() {
        val tvCount = findViewById<TextView>(R.id.tv_auth_selected_count)
        tvCount.text = if (selectedDevices.isEmpty()) "未选中设备" else "已选择${selectedDevices.size}台设备"

        // 动态更新列表区域
        val container = findViewById<LinearLayout>(R.id.ll_selected_devices_container)
        container.removeAllViews()

        selectedDevices.forEachIndexed { index, device ->
            val view = layoutInflater.inflate(R.layout.item_device_select, container, false)
            val tvDeviceName = view.findViewById<TextView>(R.id.tv_device_name)
            val tvDeviceId = view.findViewById<TextView>(R.id.tv_device_id)
            val tvRemainingTime = view.findViewById<TextView>(R.id.tv_remaining_time)
            // The picker's row layout is reused here, with its checkbox hidden.
            view.findViewById<View>(R.id.cb_select).visibility = View.GONE

            tvDeviceName.text = device.nick_name.takeIf { !it.isNullOrBlank() } ?: "设备名"
            // Shows the designation if it is non-blank, otherwise the numeric phone_id.
            val infoId = device.device_designation.takeIf { !it.isNullOrBlank() } ?: device.phone_id
            tvDeviceId.text = "ID:${infoId}"

            val remainingDisplay = TimeDisplayUtils.formatRemainingTime(device.over_time)
            // Expired or unknown remaining time is shown as formatted, without the "remaining"
            // prefix.
            tvRemainingTime.text = if (remainingDisplay.isExpired || remainingDisplay.remainingMillis == null) {
                remainingDisplay.text
            } else {
                "剩余: ${remainingDisplay.text}"
            }

            container.addView(view)
            // Adds dividers only between rows, so n devices get n − 1 dividers.
            if (index < selectedDevices.size - 1) {
                val divider = View(this)
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    1 // 1px 线宽
                )
                // 分割线左侧缩进 76dp，右侧 16dp
                val density = resources.displayMetrics.density
                // Converts dp to pixels; at density 3 the margins are 228 px on the left and 48 px
                // on the right.
                params.setMargins((76 * density).toInt(), 0, (16 * density).toInt(), 0)
                divider.layoutParams = params
                divider.setBackgroundColor(Color.parseColor("#EAEAEA"))
                container.addView(divider)
            }
        }
    }

    private fun submitAuthorizeRequest(targetAccount: String, duration: Int) {
        // Uses phone_id when positive, otherwise id, then drops non-positive and repeated values;
        // phone_ids 7, 0 (with id 12) and 7 give [7, 12].
        val phoneIds = selectedDevices
            .map { if (it.phone_id > 0) it.phone_id else it.id }
            .filter { it > 0 }
            .distinct()

        // Reached only if every selected device lacks a positive identifier.
        if (phoneIds.isEmpty()) {
            CustomToast.showShort(this, "未找到可授权的设备ID")
            return
        }

        val requestBody = AuthAuthorizeRequest(
            phoneIds,
            targetAccount,
            duration,
            if (isHoursUnit) "hour" else "day",
            if (isControlPerm) 2 else 1
        )

        // The button is disabled and relabelled before the call is queued, and both callbacks
        // restore it.
        isSubmitting = true
        btnConfirmAuth.isEnabled = false
        btnConfirmAuth.text = "授权中..."

        // Retrofit delivers enqueue callbacks on the main thread on Android, so the views are
        // updated directly.
        RetrofitManager.apiService.authorizeDevices(requestBody).enqueue(object : Callback<BaseResponse<AuthAuthorizeData>> {
            override fun onResponse(
                call: Call<BaseResponse<AuthAuthorizeData>>,
                response: Response<BaseResponse<AuthAuthorizeData>>
            ) {
                // State is reset before the result is inspected, so every response path re-enables
                // the button.
                isSubmitting = false
                btnConfirmAuth.isEnabled = true
                btnConfirmAuth.text = "确认授权"

                if (response.isSuccessful) {
                    val body = response.body()
                    // Success requires both an HTTP success status and a body code of 200;
                    // anything else shows the server message through AuthErrorMessageUtils or a
                    // default.
                    if (body?.code == 200) {
                        val authCount = body.data.auth_count
                        // A blank expiry is treated as absent, which gives the shorter success
                        // message.
                        val expiredAt = body.data.expired_at?.takeIf { it.isNotBlank() }
                        val msg = if (expiredAt != null) {
                            "授权成功 $authCount 台，统一到期：$expiredAt"
                        } else {
                            "授权成功 $authCount 台"
                        }
                        CustomToast.showShort(this@DeviceAuthActivity, msg)
                    } else {
                        CustomToast.showShort(
                            this@DeviceAuthActivity,
                            AuthErrorMessageUtils.readable(body?.msg, "授权失败，请稍后重试")
                        )
                    }
                } else {
                    // A non-2xx HTTP status gets the same network-failure message as onFailure.
                    CustomToast.showShort(this@DeviceAuthActivity, "授权失败，请检查网络后重试")
                }
            }

            // Called for transport errors or failed conversion; it clears the submitting state
            // just as onResponse does.
            override fun onFailure(call: Call<BaseResponse<AuthAuthorizeData>>, t: Throwable) {
                isSubmitting = false
                btnConfirmAuth.isEnabled = true
                btnConfirmAuth.text = "确认授权"
                CustomToast.showShort(this@DeviceAuthActivity, "授权失败，请检查网络后重试")
            }
        })
    }
}
