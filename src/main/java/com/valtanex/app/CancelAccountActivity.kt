/*
 * Cancels the signed-in account in two steps. First, an SMS code is requested for the phone saved
 * in app_prefs, which starts a 60-second resend countdown. On submit, the code is verified, and
 * only then is an update request with cancel_account sent. A successful cancel clears the session
 * and restarts the task at LoginActivity, while isCountingDown and isSubmitting keep a second code
 * request or submission from starting while one is pending.
 */
package com.valtanex.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.SmsScene
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.UpdateUserData
import com.valtanex.app.network.model.UpdateUserRequest
import com.valtanex.app.utils.CustomToast
import com.valtanex.app.utils.SessionLogoutHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 注销账号：验证码发送至当前绑定手机号，校验通过后提交注销，并像账号中心的退出登录一样清除会话。
 */
class CancelAccountActivity : AppCompatActivity() {

    companion object {
        /**
         * Countdown length in milliseconds: 60 ticks of one second each.
         */
        private const val COUNTDOWN_TIME = 60000L
    }

    private lateinit var headerLayout: View
    private lateinit var etCode: EditText
    private lateinit var tvGetCode: TextView
    private lateinit var btnCancelAccount: View
    private var countDownTimer: CountDownTimer? = null
    private var isCountingDown = false
    private var isSubmitting = false
    /**
     * The trimmed stored phone, or an empty string when none is saved; both requests check it with
     * isValidPhone first.
     */
    private var currentPhone = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws under the status bar; the insets listener below pads the header by the
        // status bar height instead.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true

        setContentView(R.layout.activity_cancel_account)

        headerLayout = findViewById(R.id.header_layout)
        etCode = findViewById(R.id.et_code)
        tvGetCode = findViewById(R.id.tv_get_code)
        btnCancelAccount = findViewById(R.id.btn_cancel_account)

        currentPhone = getSharedPreferences("app_prefs", MODE_PRIVATE).getString("phone", "")?.trim().orEmpty()
        // Only an 11-character value is masked, e.g. 13812345678 shows as 138****5678; other
        // values show as they are, and a blank one as --.
        val masked = if (currentPhone.length == 11) "${currentPhone.substring(0, 3)}****${currentPhone.substring(7)}" else currentPhone
        findViewById<TextView>(R.id.tv_current_phone).text = "验证码将发送至当前绑定手机号：${masked.ifBlank { "--" }}"

        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        tvGetCode.setOnClickListener { requestSmsCode() }
        btnCancelAccount.setOnClickListener { submitCancelAccount() }

        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { _, insets ->
            headerLayout.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top, 0, 0)
            insets
        }
    }

    /**
     * Cancels the countdown so that its ticks do not touch views of a destroyed activity.
     */
    override fun onDestroy() {
        countDownTimer?.cancel()
        countDownTimer = null
        super.onDestroy()
    }

    /**
     * Requires exactly 11 characters, each a digit by Char.isDigit.
     */
    private fun isValidPhone(phone: String) = phone.length == 11 && phone.all { it.isDigit() }

    private fun requestSmsCode() {
        if (isCountingDown) return
        if (!isValidPhone(currentPhone)) {
            CustomToast.showShort(this, "当前账号手机号异常")
            return
        }
        // The button stays disabled while the request runs; failures re-enable it, and on success
        // the countdown keeps it disabled.
        tvGetCode.isEnabled = false
        RetrofitManager.getApiService().generateCode(currentPhone, SmsScene.CANCEL_ACCOUNT)
            .enqueue(object : Callback<BaseResponse<Any>> {
                override fun onResponse(call: Call<BaseResponse<Any>>, response: Response<BaseResponse<Any>>) {
                    if (!response.isSuccessful || response.body()?.code != 200) {
                        tvGetCode.isEnabled = true
                        CustomToast.showShort(this@CancelAccountActivity, response.body()?.msg ?: "发送失败")
                        return
                    }
                    CustomToast.showShort(this@CancelAccountActivity, "验证码已发送")
                    startCountDown()
                }

                override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                    tvGetCode.isEnabled = true
                    CustomToast.showShort(this@CancelAccountActivity, "网络异常，请稍后重试")
                }
            })
    }

    private fun startCountDown() {
        // Any earlier timer is cancelled first so that two timers never update the button at once.
        countDownTimer?.cancel()
        isCountingDown = true
        tvGetCode.isEnabled = false
        countDownTimer = object : CountDownTimer(COUNTDOWN_TIME, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Whole seconds left by integer division, e.g. 59400 ms shows as 59s.
                tvGetCode.text = "${millisUntilFinished / 1000}s"
            }

            override fun onFinish() {
                isCountingDown = false
                tvGetCode.isEnabled = true
                tvGetCode.text = "获取验证码"
            }
        }.start()
    }

    private fun submitCancelAccount() {
        if (isSubmitting) return
        val smsCode = etCode.text?.toString()?.trim().orEmpty()
        // The phone is checked before the code, so an invalid stored phone is reported even when a
        // code was typed.
        if (!isValidPhone(currentPhone)) {
            CustomToast.showShort(this, "当前账号手机号异常")
            return
        }
        if (smsCode.isEmpty()) {
            CustomToast.showShort(this, "请输入验证码")
            return
        }
        // Submission stays locked across both requests; it is released on a failed verify or once
        // the cancel request answers.
        setSubmitting(true)
        RetrofitManager.getApiService().verifyCode(currentPhone, smsCode)
            .enqueue(object : Callback<BaseResponse<Any>> {
                override fun onResponse(call: Call<BaseResponse<Any>>, response: Response<BaseResponse<Any>>) {
                    if (!response.isSuccessful || response.body()?.code != 200) {
                        setSubmitting(false)
                        CustomToast.showShort(this@CancelAccountActivity, response.body()?.msg ?: "验证码错误")
                        return
                    }
                    // Only a verified code leads to the cancel request.
                    submitCancel()
                }

                override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                    setSubmitting(false)
                    CustomToast.showShort(this@CancelAccountActivity, "网络异常，请稍后重试")
                }
            })
    }

    private fun submitCancel() {
        RetrofitManager.getApiService().updateUser(UpdateUserRequest(cancel_account = true))
            .enqueue(object : Callback<BaseResponse<UpdateUserData>> {
                override fun onResponse(
                    call: Call<BaseResponse<UpdateUserData>>,
                    response: Response<BaseResponse<UpdateUserData>>
                ) {
                    // Unlocks on any reply, so the button can be pressed again after a failed
                    // cancel.
                    setSubmitting(false)
                    val body = response.body()
                    if (!response.isSuccessful || body == null || body.code != 200) {
                        // A blank server message falls back to the default text rather than an
                        // empty toast.
                        CustomToast.showShort(this@CancelAccountActivity, body?.msg?.ifBlank { null } ?: "注销失败")
                        return
                    }
                    // The session is cleared before LoginActivity starts, so the new screen sees a
                    // signed-out state.
                    SessionLogoutHelper.clearSessionPreservingLoginMemory(this@CancelAccountActivity)
                    CustomToast.showShort(this@CancelAccountActivity, "账号已注销")
                    startActivity(Intent(this@CancelAccountActivity, LoginActivity::class.java).apply {
                        // Clearing the task removes this screen and those below it, so Back cannot
                        // return into the cancelled account.
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    })
                    finish()
                }

                override fun onFailure(call: Call<BaseResponse<UpdateUserData>>, t: Throwable) {
                    setSubmitting(false)
                    CustomToast.showShort(this@CancelAccountActivity, "网络异常，请稍后重试")
                }
            })
    }

    /**
     * Also dims the button to 60% opacity while a request is pending.
     */
    private fun setSubmitting(submitting: Boolean) {
        isSubmitting = submitting
        btnCancelAccount.isEnabled = !submitting
        btnCancelAccount.alpha = if (submitting) 0.6f else 1f
    }
}
