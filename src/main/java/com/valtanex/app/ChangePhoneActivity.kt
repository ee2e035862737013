/*
 * Rebinds the signed-in account to a new phone number, using the number stored under "phone" in
 * the "app_prefs" preferences as the current one. An SMS code is requested for that current
 * number, and then a 60-second countdown blocks resending. On submit, the code is checked with
 * verifyCode, and only if that passes is updateUser called with the new number. A full success
 * writes the new number back to preferences and closes the screen. Two flags guard the flow:
 * isCountingDown blocks repeat code requests, and isSubmitting blocks a second submit while either
 * of the two chained calls is in flight.
 */
package com.valtanex.app

import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.UpdateUserData
import com.valtanex.app.network.model.UpdateUserRequest
import com.valtanex.app.utils.CustomToast
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChangePhoneActivity : AppCompatActivity() {

    companion object {
        /**
         * Total countdown in milliseconds; with the 1000 ms tick below, the label shows whole
         * seconds left.
         */
        private const val COUNTDOWN_TIME = 60000L // 60 seconds
    }

    private lateinit var headerLayout: View
    private lateinit var ivBack: ImageView
    private lateinit var etPhone: EditText
    private lateinit var etCode: EditText
    private lateinit var tvGetCode: TextView
    private lateinit var tvCurrentPhoneHint: TextView
    private lateinit var btnChangePhone: View
    /**
     * Kept so onDestroy can cancel it and startCountDown can replace it.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Set only by startCountDown and cleared only in the timer's onFinish.
     */
    private var isCountingDown = false
    /**
     * Changed only through setSubmitting, which also keeps the submit button's state in step.
     */
    private var isSubmitting = false
    /**
     * Empty until onCreate reads preferences; an empty or malformed value makes both
     * requestSmsCode and submitChangePhone stop with the abnormal-number toast.
     */
    private var currentPhone: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 首先设置状态栏颜色为透明
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // With decor fitting turned off, content draws under the transparent status bar, so the
        // insets listener below pads the header instead.
        window.statusBarColor = Color.TRANSPARENT
        
        // 状态栏使用深色图标
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.isAppearanceLightStatusBars = true
        
        setContentView(R.layout.activity_change_phone)

        headerLayout = findViewById(R.id.header_layout)
        ivBack = findViewById(R.id.iv_back)
        etPhone = findViewById(R.id.et_phone)
        etCode = findViewById(R.id.et_code)
        tvGetCode = findViewById(R.id.tv_get_code)
        tvCurrentPhoneHint = findViewById(R.id.tv_current_phone_hint)
        btnChangePhone = findViewById(R.id.btn_change_phone)

        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        // A missing or null stored value becomes "", not null.
        currentPhone = prefs.getString("phone", "")?.trim().orEmpty()
        // A current number of "" masks to "" and is shown as "--".
        tvCurrentPhoneHint.text = "验证码将发送至当前绑定手机号：${maskPhone(currentPhone).ifBlank { "--" }}"

        ivBack.setOnClickListener {
            finish()
        }

        tvGetCode.setOnClickListener {
            requestSmsCode()
        }

        btnChangePhone.setOnClickListener {
            submitChangePhone()
        }

        // 处理窗口 inset，让状态栏不覆盖标题
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { _, insets ->
            val statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            // 为标题区域添加状态栏高度的 padding
            headerLayout.setPadding(0, statusBarInsets.top, 0, 0)
            // The insets are returned unconsumed, so other views still receive them.
            insets
        }
    }

    override fun onDestroy() {
        // Cancelling stops onTick and onFinish from touching views after the activity is gone.
        countDownTimer?.cancel()
        countDownTimer = null
        super.onDestroy()
    }

    private fun submitChangePhone() {
        // Repeat taps are ignored from the first request until an outcome resets the flag.
        if (isSubmitting) return
        val targetPhone = etPhone.text?.toString()?.trim().orEmpty()
        val smsCode = etCode.text?.toString()?.trim().orEmpty()

        // The checks run in a fixed order, and the first failure shows its toast and stops:
        // current number, new number present, its format, differs from current, then code present.
        if (!isValidMainlandPhone(currentPhone)) {
            CustomToast.showShort(this, "当前账号手机号异常")
            return
        }
        if (targetPhone.isEmpty()) {
            CustomToast.showShort(this, "请输入需要更换的手机号")
            return
        }
        if (!isValidMainlandPhone(targetPhone)) {
            CustomToast.showShort(this, "请输入正确的11位手机号")
            return
        }
        if (targetPhone == currentPhone) {
            CustomToast.showShort(this, "新手机号不能与当前手机号相同")
            return
        }
        if (smsCode.isEmpty()) {
            CustomToast.showShort(this, "请输入验证码")
            return
        }

        // Every failure path of both calls sets this back to false; a full success closes the
        // screen.
        setSubmitting(true)
        // 验证码发送至当前手机号，先校验当前手机号的验证码
        RetrofitManager.getApiService()
            .verifyCode(currentPhone, smsCode)
            .enqueue(object : Callback<BaseResponse<Any>> {
                override fun onResponse(call: Call<BaseResponse<Any>>, response: Response<BaseResponse<Any>>) {
                    // An HTTP error and a non-200 business code are treated the same; the server's
                    // msg is shown if there is a body, otherwise the default wrong-code text.
                    if (!response.isSuccessful || response.body()?.code != 200) {
                        setSubmitting(false)
                        val msg = response.body()?.msg ?: "验证码错误"
                        CustomToast.showShort(this@ChangePhoneActivity, msg)
                        return
                    }
                    // Runs only after the code is accepted, with isSubmitting still true.
                    submitPhoneUpdate(targetPhone)
                }

                override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                    setSubmitting(false)
                    CustomToast.showShort(this@ChangePhoneActivity, "网络异常，请稍后重试")
                }
            })
    }

    private fun submitPhoneUpdate(targetPhone: String) {
        RetrofitManager.getApiService()
            .updateUser(UpdateUserRequest(targetPhone))
            .enqueue(object : Callback<BaseResponse<UpdateUserData>> {
                override fun onResponse(
                    call: Call<BaseResponse<UpdateUserData>>,
                    response: Response<BaseResponse<UpdateUserData>>
                ) {
                    // Reset before branching, so every response outcome re-enables the button.
                    setSubmitting(false)
                    if (!response.isSuccessful) {
                        // On HTTP errors the JSON error body is tried first, then a message with
                        // the status code, e.g. 500 gives "修改失败(500)".
                        val errMsg = parseErrorMsg(response)
                        CustomToast.showShort(this@ChangePhoneActivity, errMsg ?: "修改失败(${response.code()})")
                        return
                    }
                    val body = response.body()
                    if (body == null) {
                        CustomToast.showShort(this@ChangePhoneActivity, "修改失败，请稍后重试")
                        return
                    }
                    if (body.code == 200) {
                        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
                        // Saved so the next visit treats the new number as the current one.
                        prefs.edit { putString("phone", targetPhone) }
                        // Fallback chain: first updated_messages entry, else body.msg, else
                        // "修改成功"; an empty list gives null, then "", so msg is used.
                        val message = body.data.updated_messages.firstOrNull().orEmpty()
                            .ifBlank { body.msg.ifBlank { "修改成功" } }
                        CustomToast.showShort(this@ChangePhoneActivity, message)
                        finish()
                    } else {
                        CustomToast.showShort(this@ChangePhoneActivity, body.msg.ifBlank { "修改失败" })
                    }
                }

                override fun onFailure(call: Call<BaseResponse<UpdateUserData>>, t: Throwable) {
                    setSubmitting(false)
                    CustomToast.showShort(this@ChangePhoneActivity, "网络异常，请稍后重试")
                }
            })
    }

    private fun requestSmsCode() {
        if (isCountingDown) return
        // The code always goes to the stored current number, never to the typed new one, and uses
        // the "change_phone" purpose.
        if (!isValidMainlandPhone(currentPhone)) {
            CustomToast.showShort(this, "当前账号手机号异常")
            return
        }

        // Disabled while the request is in flight; failure re-enables it, and success keeps it
        // disabled through the countdown.
        tvGetCode.isEnabled = false
        RetrofitManager.getApiService()
            .generateCode(currentPhone, "change_phone")
            .enqueue(object : Callback<BaseResponse<Any>> {
                override fun onResponse(call: Call<BaseResponse<Any>>, response: Response<BaseResponse<Any>>) {
                    if (!response.isSuccessful || response.body()?.code != 200) {
                        tvGetCode.isEnabled = true
                        CustomToast.showShort(this@ChangePhoneActivity, response.body()?.msg ?: "发送失败")
                        return
                    }
                    CustomToast.showShort(this@ChangePhoneActivity, "验证码已发送")
                    startCountDown()
                }

                override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                    tvGetCode.isEnabled = true
                    CustomToast.showShort(this@ChangePhoneActivity, "网络异常，请稍后重试")
                }
            })
    }

    private fun startCountDown() {
        // Any running timer is stopped first so two timers never write the label at once.
        countDownTimer?.cancel()
        isCountingDown = true
        tvGetCode.isEnabled = false
        countDownTimer = object : CountDownTimer(COUNTDOWN_TIME, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so 45300 ms remaining shows "45s".
                tvGetCode.text = "${millisUntilFinished / 1000}s"
            }

            // Clears the flag and restores the button and its label so a new code can be
            // requested.
            override fun onFinish() {
                isCountingDown = false
                tvGetCode.isEnabled = true
                tvGetCode.text = "获取验证码"
            }
        }.start()
    }

    private fun setSubmitting(value: Boolean) {
        isSubmitting = value
        btnChangePhone.isEnabled = !value
        // Dimming gives a visual disabled state alongside isEnabled.
        btnChangePhone.alpha = if (value) 0.6f else 1f
    }

    private fun isValidMainlandPhone(phone: String): Boolean {
        // True only for exactly 11 characters that are all digits; Char.isDigit also accepts
        // non-ASCII Unicode digits.
        return phone.length == 11 && phone.all { it.isDigit() }
    }

    private fun maskPhone(phone: String): String {
        // "13812345678" becomes "138" + "****" + "5678"; any other length, including empty, is
        // returned unchanged.
        return if (phone.length == 11) {
            "${phone.substring(0, 3)}****${phone.substring(7)}"
        } else {
            phone
        }
    }

    private fun parseErrorMsg(response: Response<*>): String? {
        return try {
            // Reads the raw error body; a blank body yields null before any JSON parsing is tried.
            val body = response.errorBody()?.string().orEmpty()
            if (body.isBlank()) return null
            val json = JSONObject(body)
            // optString gives "" for a missing key, so "msg" wins when present, then "message",
            // else null.
            json.optString("msg").ifBlank { json.optString("message").takeIf { it.isNotBlank() } }
        } catch (_: Exception) {
            // Bodies that are not JSON objects fall back to null, and the caller then shows its
            // status-code message.
            null
        }
    }
}
