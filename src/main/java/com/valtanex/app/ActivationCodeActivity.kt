/*
 * Lets a user redeem activation codes typed one per line, either for new devices or, when the
 * launching intent carries mode "renew", for renewing devices picked in DeviceSelectActivity.
 * submitExchange checks the user id and the code list. In renew mode it also checks that the
 * picked devices pair one to one with the codes, then sends one of two Retrofit requests. Either
 * reply goes through handleExchangeResponse and buildExchangeSummary into an ExchangeSummary,
 * which ExchangeResultDialog displays. The isSubmitting flag is written only by
 * updateActivateButtonState and blocks a second submit or a device pick while a request is
 * pending.
 */
package com.valtanex.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.valtanex.app.dialog.ExchangeResultDialog
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.ActivateCodeActivateRequest
import com.valtanex.app.network.model.ActivateCodeProcessData
import com.valtanex.app.network.model.ActivateCodeProcessDetail
import com.valtanex.app.network.model.ActivateCodeRenewRequest
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.utils.CustomToast
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ActivationCodeActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "ActivationCodeActivity"
        private const val REQUEST_CODE_SELECT_DEVICE = 1001
        /**
         * Sent unchanged as tagSide on every activate and renew request, single or batch.
         */
        private const val ACTIVATE_TAG_SIDE = 4
        /**
         * Checked after blank lines are dropped, so 101 non-empty lines are rejected before any
         * request is built.
         */
        private const val MAX_BATCH_CODES = 100
        /**
         * Category keys produced by resolveFailureCategory and passed as plain strings to
         * ExchangeResultDialog; invalid is also the default when no other keyword matches.
         */
        private const val FAILURE_CATEGORY_INVALID = "invalid"
        private const val FAILURE_CATEGORY_EXPIRED = "expired"
        private const val FAILURE_CATEGORY_USED = "used"
        private const val FAILURE_CATEGORY_NO_DEVICE = "no_device"
    }

    /**
     * One failed code with its category and display message; a list of these is split into three
     * parallel lists for the dialog.
     */
    private data class ExchangeFailureItem(
        val category: String,
        val code: String,
        val message: String
    )

    /**
     * Result of reconciling the server's declared counts with its per-code details; failCount is
     * built so that it is never less than failureItems.size.
     */
    private data class ExchangeSummary(
        val successCount: Int,
        val failCount: Int,
        val invalidCount: Int,
        val expiredCount: Int,
        val usedCount: Int,
        val noDeviceCount: Int,
        val failureItems: List<ExchangeFailureItem>
    )

    private lateinit var etActivationCodes: EditText   // 输入兑换码
    private lateinit var btnActivate: Button           // 兑换按钮
    private lateinit var cardSelectDevice: CardView    // 设备选择区域
    private lateinit var llSelectRenewDevice: LinearLayout
    private lateinit var tvSelectedDevice: TextView

    /**
     * Assigned only in onCreate, before initViews, which reads it to pick the title, the device
     * card and the instructions.
     */
    private var isRenewMode = false  // 是否为续费模式
    /**
     * True from the moment a request is enqueued until one of its callbacks runs; both click
     * listeners return early while it is set.
     */
    private var isSubmitting = false // 提交中防重复点击

    // 续费模式下选中的设备列表（支持多选，与兑换码一一对应）
    private val selectedDevicesForRenew: MutableList<DeviceInfo> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 强制竖屏
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_activation_code)
        
        // Any other value, including a missing extra, gives new-activation mode.
        isRenewMode = intent.getStringExtra("mode") == "renew"
        
        // Must run after isRenewMode is set, since every mode-dependent view state is chosen
        // inside initViews.
        initViews()
        setupClickListeners()
    }

    private fun initViews() {
        etActivationCodes = findViewById(R.id.et_activation_codes)
        btnActivate = findViewById(R.id.btn_activate)
        cardSelectDevice = findViewById(R.id.card_select_device)
        
        // 初始化续费模式相关视图
        llSelectRenewDevice = findViewById(R.id.ll_select_renew_device)
        tvSelectedDevice = findViewById(R.id.tv_selected_device_count)
        
        // 返回按钮
        val ivBack = findViewById<ImageView>(R.id.iv_back)
        ivBack.setOnClickListener {
            finish()
        }

        // 记录按钮
        val ivRecords = findViewById<ImageView>(R.id.iv_records)
        // The records icon is looked up with a nullable call, so a layout without it simply gets
        // no listener.
        ivRecords?.setOnClickListener {
            startActivity(Intent(this, ExchangeRecordActivity::class.java))
        }
        
        // 更新标题
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        tvTitle.text = if (isRenewMode) "续费兑换" else "新增兑换"
        
        // 显示/隐藏续费选择区域
        cardSelectDevice.visibility = if (isRenewMode) View.VISIBLE else View.GONE
        
        // 续费模式下隐藏兑换说明
        val llInstructions = findViewById<View?>(R.id.ll_instructions)
        llInstructions?.visibility = if (isRenewMode) View.GONE else View.VISIBLE

        updateSelectedDeviceDisplay()
        // Sets the idle label for the current mode and clears isSubmitting.
        updateActivateButtonState(false)
    }

    private fun setupClickListeners() {
        // 续费模式下选择设备
        llSelectRenewDevice.setOnClickListener {
            // Ignored in activation mode and while a request is pending, so a new device pick
            // cannot start mid-request.
            if (!isRenewMode || isSubmitting) {
                return@setOnClickListener
            }
            val intent = Intent(this, DeviceSelectActivity::class.java).apply {
                putExtra("title", "选择续费设备")
            }
            // The chosen devices come back through onActivityResult under this request code.
            startActivityForResult(intent, REQUEST_CODE_SELECT_DEVICE)
        }

        btnActivate.setOnClickListener {
            if (isSubmitting) {
                return@setOnClickListener
            }
            submitExchange()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_SELECT_DEVICE && resultCode == RESULT_OK) {
            // API 33 and later use the typed overload; older versions fall back to the untyped
            // one.
            val selected = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                data?.getParcelableArrayListExtra("selected_devices", DeviceInfo::class.java)
            } else {
                @Suppress("DEPRECATION")
                data?.getParcelableArrayListExtra("selected_devices")
            }
            // The previous selection is replaced, never merged; an empty or missing list leaves
            // nothing selected. A cancelled pick (not RESULT_OK) keeps the old selection.
            selectedDevicesForRenew.clear()
            if (!selected.isNullOrEmpty()) {
                selectedDevicesForRenew.addAll(selected)
            }
            updateSelectedDeviceDisplay()
        }
    }

    // 统一提交入口：激活与续费走不同接口
    private fun submitExchange() {
        val userId = getUserId()
        // user_id defaults to 0 when it is absent from prefs, so a missing login stops here.
        if (userId <= 0) {
            CustomToast.showShort(this, "用户信息异常，请重新登录")
            return
        }

        val codes = parseActivationCodes()
        if (codes.isEmpty()) {
            CustomToast.showShort(this, "请输入有效的兑换码")
            return
        }

        if (codes.size > MAX_BATCH_CODES) {
            CustomToast.showShort(this, "单次最多支持兑换 $MAX_BATCH_CODES 个兑换码")
            return
        }

        if (isRenewMode) {
            if (selectedDevicesForRenew.isEmpty()) {
                CustomToast.showShort(this, "请选择要续费的设备")
                return
            }
            // Renewal pairs codes and devices by position, so 3 codes with 2 devices are rejected
            // before any request.
            if (selectedDevicesForRenew.size != codes.size) {
                CustomToast.showShort(
                    this,
                    "兑换码数量(${codes.size})与设备数量(${selectedDevicesForRenew.size})不匹配"
                )
                return
            }
            submitRenewExchange(userId, codes)
            return
        }

        submitActivateExchange(userId, codes)
    }

    private fun submitActivateExchange(userId: Int, codes: List<String>) {
        // The button is disabled before enqueue, and both callbacks re-enable it before doing
        // anything else.
        updateActivateButtonState(true)
        // One code goes in activate_code; several go in activate_code_list.
        val request = if (codes.size == 1) {
            ActivateCodeActivateRequest(
                userId = userId,
                activateCode = codes.first(),
                tagSide = ACTIVATE_TAG_SIDE
            )
        } else {
            ActivateCodeActivateRequest(
                userId = userId,
                activateCodeList = codes,
                tagSide = ACTIVATE_TAG_SIDE
            )
        }

        // enqueue returns at once; on Android, Retrofit delivers these callbacks on the main
        // thread, which is why they can touch views directly.
        RetrofitManager.getApiService().activateCodeExchange(request).enqueue(
            object : Callback<BaseResponse<ActivateCodeProcessData>> {
                override fun onResponse(
                    call: Call<BaseResponse<ActivateCodeProcessData>>,
                    response: Response<BaseResponse<ActivateCodeProcessData>>
                ) {
                    updateActivateButtonState(false)
                    // The submitted codes are passed along so the summary can still name codes
                    // when the server sends counts without per-code details.
                    handleExchangeResponse(response, codes)
                }

                override fun onFailure(call: Call<BaseResponse<ActivateCodeProcessData>>, t: Throwable) {
                    updateActivateButtonState(false)
                    Log.e(TAG, "activateCodeExchange failed", t)
                    CustomToast.showShort(
                        this@ActivationCodeActivity,
                        parseThrowableMessage(t, "兑换失败，请稍后重试")
                    )
                }
            }
        )
    }

    private fun submitRenewExchange(userId: Int, codes: List<String>) {
        updateActivateButtonState(true)
        // 续费：phone_id_list 与 activate_code_list 一一对应；phone_id 无效时退回设备 id
        val machineIds: List<Int> = selectedDevicesForRenew.map { device ->
            device.phone_id.takeIf { it > 0 } ?: device.id
        }
        // machineIds uses phone_id when positive and the device id otherwise; for example,
        // phone_id 0 with id 57 sends 57. The single form is used only for one code and one
        // device; submitExchange has already made the two sizes equal.
        val request = if (codes.size == 1 && machineIds.size == 1) {
            ActivateCodeRenewRequest(
                userId = userId,
                phoneId = machineIds.first(),
                activateCode = codes.first(),
                tagSide = ACTIVATE_TAG_SIDE
            )
        } else {
            ActivateCodeRenewRequest(
                userId = userId,
                phoneIdList = machineIds,
                activateCodeList = codes,
                tagSide = ACTIVATE_TAG_SIDE
            )
        }

        RetrofitManager.getApiService().renewCodeExchange(request).enqueue(
            object : Callback<BaseResponse<ActivateCodeProcessData>> {
                override fun onResponse(
                    call: Call<BaseResponse<ActivateCodeProcessData>>,
                    response: Response<BaseResponse<ActivateCodeProcessData>>
                ) {
                    updateActivateButtonState(false)
                    handleExchangeResponse(response, codes)
                }

                override fun onFailure(call: Call<BaseResponse<ActivateCodeProcessData>>, t: Throwable) {
                    updateActivateButtonState(false)
                    Log.e(TAG, "renewCodeExchange failed", t)
                    CustomToast.showShort(
                        this@ActivationCodeActivity,
                        parseThrowableMessage(t, "续费失败，请稍后重试")
                    )
                }
            }
        )
    }

    /**
     * An HTTP error shows the message parsed from the error body, or else the mode's default, and
     * a missing body shows the default. In every other case a summary is built and the result
     * dialog opens, even when body.code is not 200.
     */
    private fun handleExchangeResponse(
        response: Response<BaseResponse<ActivateCodeProcessData>>,
        submittedCodes: List<String>
    ) {
        if (!response.isSuccessful) {
            CustomToast.showShort(this, parseErrorMsg(response) ?: defaultFailureMessage())
            return
        }

        val body = response.body()
        if (body == null) {
            CustomToast.showShort(this, defaultFailureMessage())
            return
        }

        val summary = buildExchangeSummary(body.data, submittedCodes, body.msg)

        // 单条提交或接口返回失败时直接提示
        if (submittedCodes.size == 1 || body.code != 200) {
            // Single-code submissions and any non-200 business code get a toast; batch successes
            // rely on the dialog alone. A blank msg falls back to the mode's default.
            CustomToast.showShort(this, body.msg.ifBlank { defaultFailureMessage() })
        }

        // One success is enough to clear the input and the renew selection, even in a mixed batch,
        // so failed codes remain visible only in the dialog.
        if (summary.successCount > 0) {
            // 有成功项时清空输入
            etActivationCodes.setText("")
            if (isRenewMode) {
                selectedDevicesForRenew.clear()
                updateSelectedDeviceDisplay()
            }
        }

        showExchangeResultBottomDialog(summary)
    }

    private fun buildExchangeSummary(
        data: ActivateCodeProcessData,
        submittedCodes: List<String>,
        fallbackMessage: String?
    ): ExchangeSummary {
        // A detail counts as success when isSuccessResult accepts it; every other detail is
        // treated as a failure.
        val successDetails = data.details.filter { isSuccessResult(it) }
        val failureDetails = data.details.filter { !isSuccessResult(it) }

        // A positive declared successCount wins; 0 or less falls back to the number of success
        // details.
        val successCount = data.successCount.takeIf { it > 0 } ?: successDetails.size
        // The four declared category counts win when their sum is positive, otherwise the number
        // of failure details is used. For example, invalid 1 and used 2 give 3 even if only one
        // failure detail arrived.
        val failCount = when {
            data.invalidCount + data.expiredCount + data.usedCount + data.noDeviceCount > 0 -> {
                data.invalidCount + data.expiredCount + data.usedCount + data.noDeviceCount
            }
            failureDetails.isNotEmpty() -> failureDetails.size
            else -> 0
        }

        // Details without a code are dropped. If none remain and failCount is positive, the first
        // failCount submitted codes are listed as invalid with the server msg or default. For
        // example, 5 codes with failCount 2 list codes 1 and 2 by position, not from per-code
        // server data.
        val failureItems = failureDetails.mapNotNull { detail ->
            toExchangeFailureItem(detail)
        }.ifEmpty {
            val fallback = fallbackMessage?.takeIf { it.isNotBlank() } ?: defaultFailureMessage()
            if (failCount <= 0) {
                emptyList()
            } else {
                submittedCodes.take(failCount).map { code ->
                    ExchangeFailureItem(
                        category = FAILURE_CATEGORY_INVALID,
                        code = code,
                        message = fallback
                    )
                }
            }
        }

        // Each category keeps the server's positive count, otherwise the number of rows in that
        // category.
        val invalidCount = normalizeFailureCount(
            declaredCount = data.invalidCount,
            derivedCount = failureItems.count { it.category == FAILURE_CATEGORY_INVALID }
        )
        val expiredCount = normalizeFailureCount(
            declaredCount = data.expiredCount,
            derivedCount = failureItems.count { it.category == FAILURE_CATEGORY_EXPIRED }
        )
        val usedCount = normalizeFailureCount(
            declaredCount = data.usedCount,
            derivedCount = failureItems.count { it.category == FAILURE_CATEGORY_USED }
        )
        val noDeviceCount = normalizeFailureCount(
            declaredCount = data.noDeviceCount,
            derivedCount = failureItems.count { it.category == FAILURE_CATEGORY_NO_DEVICE }
        )

        // failCount is raised to at least the number of rows, so the total shown is never smaller
        // than the list beneath it.
        return ExchangeSummary(
            successCount = successCount,
            failCount = failCount.coerceAtLeast(failureItems.size),
            invalidCount = invalidCount,
            expiredCount = expiredCount,
            usedCount = usedCount,
            noDeviceCount = noDeviceCount,
            failureItems = failureItems
        )
    }

    /**
     * A declared count of 0 or below is treated as absent.
     */
    private fun normalizeFailureCount(declaredCount: Int, derivedCount: Int): Int {
        return if (declaredCount > 0) declaredCount else derivedCount
    }

    /**
     * The three failure lists are mapped from the same list, so they share order and length, and
     * index i describes one code.
     */
    private fun showExchangeResultBottomDialog(summary: ExchangeSummary) {
        val failureItems = summary.failureItems
        val dialog = ExchangeResultDialog.newInstance(
            successCount = summary.successCount,
            failCount = summary.failCount,
            invalidCount = summary.invalidCount,
            expiredCount = summary.expiredCount,
            usedCount = summary.usedCount,
            noDeviceCount = summary.noDeviceCount,
            failureCategories = failureItems.map { it.category },
            failureCodes = failureItems.map { it.code },
            failureMessages = failureItems.map { it.message }
        )
        // commitAllowingStateLoss lets the dialog be added even when the reply arrives after the
        // activity's state was saved; such a dialog is not restored afterwards.
        supportFragmentManager.beginTransaction()
            .add(dialog, "ExchangeResultDialog")
            .commitAllowingStateLoss()
    }

    // 解析输入：按行拆分、去空白、去空串
    private fun parseActivationCodes(): List<String> {
        val raw = etActivationCodes.text.toString()
        // Splits on any run of CR or LF characters, so Windows line endings and blank lines yield
        // no empty codes. Inner spaces are kept and duplicates are not removed; for example,
        // "A\r\n\r\n B " gives [A, B].
        return raw.split(Regex("[\\r\\n]+"))
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    private fun updateSelectedDeviceDisplay() {
        if (selectedDevicesForRenew.isEmpty()) {
            tvSelectedDevice.text = "请选择设备"
            tvSelectedDevice.setTextColor(ContextCompat.getColor(this, android.R.color.darker_gray))
            return
        }

        if (selectedDevicesForRenew.size == 1) {
            val selected = selectedDevicesForRenew.first()
            // Shows device_designation when it is non-null, otherwise phone_id.
            val carrierNo = selected.device_designation ?: selected.phone_id
            tvSelectedDevice.text = "${selected.nick_name} (云号: $carrierNo)"
        } else {
            tvSelectedDevice.text = "已选择 ${selectedDevicesForRenew.size} 台设备"
        }
        tvSelectedDevice.setTextColor(ContextCompat.getColor(this, android.R.color.black))
    }

    // 提交中统一禁用主按钮，避免重复提交
    private fun updateActivateButtonState(submitting: Boolean) {
        isSubmitting = submitting
        btnActivate.isEnabled = !submitting
        // Four labels, from mode and state: renewing, submitting, renew idle and activate idle.
        btnActivate.text = when {
            submitting && isRenewMode -> "续费中..."
            submitting -> "兑换中..."
            isRenewMode -> "续费设备"
            else -> "激活设备"
        }
    }

    private fun getUserId(): Int {
        return getSharedPreferences("app_prefs", MODE_PRIVATE).getInt("user_id", 0)
    }

    private fun defaultFailureMessage(): String {
        return if (isRenewMode) "续费失败，请稍后重试" else "兑换失败，请稍后重试"
    }

    // 从 errorBody 中提取错误信息
    private fun parseErrorMsg(response: Response<*>): String? {
        return try {
            // errorBody().string() consumes the stream, so it can be read only once; any exception
            // here yields null.
            val raw = response.errorBody()?.string().orEmpty()
            parseJsonMessage(raw)
        } catch (_: Exception) {
            null
        }
    }

    // 网络层异常信息兜底解析，优先显示用户可读文案
    private fun parseThrowableMessage(throwable: Throwable, fallback: String): String {
        // A network exception's message may carry a server JSON body; when it has no readable msg,
        // the caller's fallback text is used.
        val parsed = parseJsonMessage(throwable.message).orEmpty()
        return if (parsed.isNotBlank()) parsed else fallback
    }

    private fun parseJsonMessage(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        return try {
            // Text before the first brace is dropped, so a message such as a prefix followed by a
            // JSON object can still parse.
            val jsonText = raw.indexOf('{').let { idx ->
                if (idx >= 0) raw.substring(idx) else raw
            }
            val json = JSONObject(jsonText)
            // msg is preferred, then message; if both are missing or blank the result is null, and
            // unparsable text also gives null.
            json.optString("msg").ifBlank { json.optString("message") }.ifBlank { null }
        } catch (_: Exception) {
            null
        }
    }

    private fun isSuccessResult(detail: ActivateCodeProcessDetail): Boolean {
        // Success means an exact result match or a message containing the success word; a null
        // message never matches by itself.
        return detail.result == "已成功" || detail.message?.contains("成功") == true
    }

    private fun toExchangeFailureItem(detail: ActivateCodeProcessDetail): ExchangeFailureItem? {
        // A detail with a blank or missing code yields null, so buildExchangeSummary omits it from
        // the rows.
        val code = detail.activateCode.orEmpty().trim()
        if (code.isBlank()) {
            return null
        }
        // The message falls back to the result text, then to the mode's default, so a row never
        // has a blank message.
        val message = detail.message.orEmpty().trim().ifBlank {
            detail.result.orEmpty().trim().ifBlank { defaultFailureMessage() }
        }
        return ExchangeFailureItem(
            category = resolveFailureCategory(detail.result, message),
            code = code,
            message = message
        )
    }

    /**
     * The checks run in order: the expiry keyword beats used, which beats the no-device keywords,
     * and anything else is invalid. The no-device check also accepts two phrases that are tested
     * only in the message.
     */
    private fun resolveFailureCategory(result: String?, message: String): String {
        val resultText = result.orEmpty()
        return when {
            resultText.contains("过期") || message.contains("过期") -> FAILURE_CATEGORY_EXPIRED
            resultText.contains("已使用") || message.contains("已使用") -> FAILURE_CATEGORY_USED
            resultText.contains("无设备分配") || message.contains("无设备分配") ||
                message.contains("设备不足") || message.contains("分配失败") -> FAILURE_CATEGORY_NO_DEVICE
            else -> FAILURE_CATEGORY_INVALID
        }
    }
}
