/*
 * Collects a real name and an ID number, checks them locally, then sends both through the API
 * service's updateUser call. submitRealNameAuth runs its checks in order and stops at the first
 * failure with a toast. Only after all checks pass does setSubmitting(true) disable the button,
 * and both callback paths enable it again. A body code of 200 records verification through
 * RealNameGuard and closes the screen. Every other outcome keeps the screen open so the user can
 * retry.
 */
package com.valtanex.app

import android.graphics.Color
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
import com.valtanex.app.utils.RealNameGuard
import org.json.JSONObject

class RealNameAuthActivity : AppCompatActivity() {
    private lateinit var headerLayout: View
    private lateinit var ivBack: ImageView
    private lateinit var etRealName: EditText
    private lateinit var etIdCard: EditText
    private lateinit var btnSubmitAuth: View

    /**
     * Blocks a second submission while a request is pending; it is changed only through
     * setSubmitting, so it stays in step with the button state.
     */
    private var isSubmitting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Content draws behind the status bar, so the insets listener below has to pad the header
        // or it would sit under the bar.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true

        setContentView(R.layout.activity_real_name_auth)

        headerLayout = findViewById(R.id.header_layout)
        ivBack = findViewById(R.id.iv_back)
        etRealName = findViewById(R.id.et_real_name)
        etIdCard = findViewById(R.id.et_id_card)
        btnSubmitAuth = findViewById(R.id.btn_submit_auth)

        ivBack.setOnClickListener { finish() }
        btnSubmitAuth.setOnClickListener { submitRealNameAuth() }

        // Only the status-bar top inset is applied, and only to the header; the insets are
        // returned unconsumed so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            headerLayout.setPadding(0, systemBars.top, 0, 0)
            insets
        }
    }

    private fun submitRealNameAuth() {
        // A tap while a request is pending is dropped, not queued.
        if (isSubmitting) return
        // Input is trimmed, so a field holding only spaces counts as empty.
        val realName = etRealName.text?.toString()?.trim().orEmpty()
        val idCard = etIdCard.text?.toString()?.trim().orEmpty()

        if (realName.isEmpty()) {
            CustomToast.showShort(this, "请输入真实姓名")
            return
        }
        if (idCard.isEmpty()) {
            CustomToast.showShort(this, "请输入身份证号")
            return
        }
        // For example, 17 digits followed by 'x' passes, while a 16-character value fails on
        // length alone.
        if (!isValidIdCard(idCard)) {
            CustomToast.showShort(this, "请输入正确的身份证号")
            return
        }

        setSubmitting(true)
        RetrofitManager.apiService
            .updateUser(
                UpdateUserRequest(
                    real_name = realName,
                    id_card = idCard
                )
            )
            .enqueue(object : retrofit2.Callback<BaseResponse<UpdateUserData>> {
                override fun onResponse(
                    call: retrofit2.Call<BaseResponse<UpdateUserData>>,
                    response: retrofit2.Response<BaseResponse<UpdateUserData>>
                ) {
                    // Re-enabled before any branch, so every outcome, including the early returns
                    // below, lets the user try again.
                    setSubmitting(false)
                    if (!response.isSuccessful) {
                        // On an HTTP error, the server's own message from the error body is
                        // preferred; without one, a status of 500 shows 提交失败(500).
                        val backendMsg = parseErrorMsg(response)
                        CustomToast.showShort(this@RealNameAuthActivity, backendMsg ?: "提交失败(${response.code()})")
                        return
                    }
                    val body = response.body()
                    if (body == null) {
                        CustomToast.showShort(this@RealNameAuthActivity, "提交失败，请稍后重试")
                        return
                    }
                    // Only a body code of 200 counts as success; an HTTP 2xx carrying any other
                    // code shows the body's message instead.
                    if (body.code == 200) {
                        RealNameGuard.markRealNameVerified(this@RealNameAuthActivity)
                        // The toast text falls through three levels: the first updated_messages
                        // entry, then body.msg, then a fixed text, each skipped when blank.
                        val tip = body.data.updated_messages.firstOrNull().orEmpty().ifBlank {
                            body.msg.ifBlank { "提交成功" }
                        }
                        CustomToast.showShort(this@RealNameAuthActivity, tip)
                        finish()
                    } else {
                        CustomToast.showShort(this@RealNameAuthActivity, body.msg.ifBlank { "提交失败" })
                    }
                }

                override fun onFailure(call: retrofit2.Call<BaseResponse<UpdateUserData>>, t: Throwable) {
                    // A transport or conversion failure only re-enables the button and shows a
                    // generic toast.
                    setSubmitting(false)
                    CustomToast.showShort(this@RealNameAuthActivity, "网络异常，请稍后重试")
                }
            })
    }

    private fun setSubmitting(submitting: Boolean) {
        isSubmitting = submitting
        btnSubmitAuth.isEnabled = !submitting
        btnSubmitAuth.alpha = if (submitting) 0.6f else 1f
    }

    // 15位全数字，或18位且前17位为数字、末位为数字或X
    private fun isValidIdCard(idCard: String): Boolean {
        // Any length other than 15 or 18, for example 16 or 17, falls through to false.
        if (idCard.length == 15) {
            return idCard.all { it.isDigit() }
        }
        if (idCard.length == 18) {
            val body = idCard.substring(0, 17)
            val tail = idCard.last()
            return body.all { it.isDigit() } && (tail.isDigit() || tail == 'X' || tail == 'x')
        }
        return false
    }

    private fun parseErrorMsg(response: retrofit2.Response<*>): String? {
        return try {
            // A null or blank error body returns null, so the caller shows the status-code text
            // instead.
            val body = response.errorBody()?.string().orEmpty()
            if (body.isBlank()) return null
            val json = JSONObject(body)
            // optString gives an empty string for a missing key, so when both msg and message are
            // absent the result is null.
            json.optString("msg").ifBlank { json.optString("message") }.ifBlank { null }
        } catch (e: Exception) {
            null
        }
    }
}
