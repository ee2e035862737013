/*
 * Lets the user change their password. onCreate lays the screen out edge to edge and wires the
 * back and submit controls. submitChangePassword validates the three fields locally, then sends
 * the old and new password through updateUser. The isSubmitting flag is set before the request and
 * cleared at the start of both callbacks, which blocks repeat submits while a call is pending.
 * Every outcome is shown as a short toast, and only a body code of 200 closes the screen.
 */
package com.valtanex.app

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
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

class ChangePasswordActivity : AppCompatActivity() {
    private lateinit var headerLayout: View
    private lateinit var ivBack: ImageView
    private lateinit var etOldPwd: EditText
    private lateinit var etNewPwd: EditText
    private lateinit var etConfirmPwd: EditText
    private lateinit var btnSubmitPwd: View

    /**
     * Blocks double submits; only setSubmitting changes it.
     */
    private var isSubmitting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Content draws under the status bar, so the insets listener below pads the header to keep
        // it clear.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        insetsController.isAppearanceLightStatusBars = true

        setContentView(R.layout.activity_change_password)

        headerLayout = findViewById(R.id.header_layout)
        ivBack       = findViewById(R.id.iv_back)
        etOldPwd     = findViewById(R.id.et_old_pwd)
        etNewPwd     = findViewById(R.id.et_new_pwd)
        etConfirmPwd = findViewById(R.id.et_confirm_pwd)
        btnSubmitPwd = findViewById(R.id.btn_submit_pwd)

        ivBack.setOnClickListener { finish() }
        btnSubmitPwd.setOnClickListener { submitChangePassword() }

        // The header's top padding tracks the status bar inset, and the insets are returned
        // unconsumed so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { _, windowInsets ->
            val statusBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars())
            headerLayout.setPadding(0, statusBarInsets.top, 0, 0)
            windowInsets
        }
    }

    private fun submitChangePassword() {
        if (isSubmitting) return

        // Null text becomes empty and surrounding spaces are trimmed, so "12345 " counts as five
        // characters.
        val oldPwd     = etOldPwd.text?.toString()?.trim() ?: ""
        val newPwd     = etNewPwd.text?.toString()?.trim() ?: ""
        val confirmPwd = etConfirmPwd.text?.toString()?.trim() ?: ""

        // 本地校验
        when {
            // Checks run in order and only the first failure is shown, so an empty old password is
            // reported before any problem with the new one.
            oldPwd.isEmpty() -> {
                CustomToast.showShort(this, "请输入旧密码")
                return
            }
            newPwd.isEmpty() -> {
                CustomToast.showShort(this, "请输入新密码")
                return
            }
            newPwd.length < 6 -> {
                CustomToast.showShort(this, "新密码不能少于6位")
                return
            }
            confirmPwd != newPwd -> {
                CustomToast.showShort(this, "两次输入的新密码不一致")
                return
            }
            // This runs last, so a mismatched confirmation is reported before reuse of the old
            // password.
            oldPwd == newPwd -> {
                CustomToast.showShort(this, "新密码不能与旧密码一致")
                return
            }
        }

        // The button is disabled before the call is queued, so a second tap in the meantime
        // returns at the guard.
        setSubmitting(true)

        RetrofitManager.apiService.updateUser(
            UpdateUserRequest(
                old_password = oldPwd,
                password     = newPwd
            )
        ).enqueue(object : Callback<BaseResponse<UpdateUserData>> {
            override fun onResponse(
                call: Call<BaseResponse<UpdateUserData>>,
                response: Response<BaseResponse<UpdateUserData>>
            ) {
                setSubmitting(false)

                // For a non-2xx status, the server's message is preferred; otherwise the status
                // code is shown, e.g. "修改失败(401)".
                if (!response.isSuccessful) {
                    CustomToast.showShort(
                        this@ChangePasswordActivity,
                        parseErrorMsg(response) ?: "修改失败(${response.code()})"
                    )
                    return
                }

                val body = response.body()
                if (body == null) {
                    CustomToast.showShort(this@ChangePasswordActivity, "修改失败，请稍后重试")
                    return
                }

                // An HTTP success can still carry an application-level failure code.
                if (body.code != 200) {
                    CustomToast.showShort(
                        this@ChangePasswordActivity,
                        body.msg.ifBlank { "修改失败" }
                    )
                    return
                }

                // The success text falls back from the first updated message, to the body message,
                // to a fixed default.
                val msg = body.data.updated_messages.firstOrNull().orEmpty()
                CustomToast.showShort(
                    this@ChangePasswordActivity,
                    msg.ifBlank { body.msg.ifBlank { "修改成功" } }
                )
                finish()
            }

            override fun onFailure(call: Call<BaseResponse<UpdateUserData>>, t: Throwable) {
                setSubmitting(false)
                CustomToast.showShort(this@ChangePasswordActivity, "网络异常，请稍后重试")
            }
        })
    }

    private fun setSubmitting(submitting: Boolean) {
        isSubmitting = submitting
        btnSubmitPwd.isEnabled = !submitting
        btnSubmitPwd.alpha = if (submitting) 0.6f else 1f
    }

    private fun parseErrorMsg(response: Response<*>): String? {
        return try {
            // A try wraps the error-body read and JSON parsing, so malformed or non-JSON bodies
            // yield null.
            val raw = response.errorBody()?.string().orEmpty()
            if (raw.isBlank()) return null
            val json = JSONObject(raw)
            // "msg" is checked before "message"; optString gives an empty string for missing keys,
            // so if both are blank the result is null.
            json.optString("msg").ifBlank { json.optString("message").ifBlank { null } }
        } catch (e: Exception) {
            null
        }
    }
}
