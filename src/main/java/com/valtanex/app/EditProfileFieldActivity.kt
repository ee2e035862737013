/*
 * Lets the user edit one profile field, either username or nickname, and save it to the server.
 * The field type and its current value arrive as intent extras built by createIntent; onCreate
 * reads them, and bindUi fills the screen's texts for that type. Tapping submit runs submitUpdate,
 * which checks the input, sends one update request and locks the button through setSubmitting
 * until a callback answers. On success the new value is written to local preferences and the
 * screen closes; on any failure a toast is shown and the user stays on the screen.
 */
package com.valtanex.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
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

class EditProfileFieldActivity : AppCompatActivity() {

    /**
     * Decides the screen texts, which request property is sent and which preference key is
     * written; it is read from the launching intent.
     */
    private var fieldType = FIELD_NICKNAME
    /**
     * Stays the value passed in at launch, so submitUpdate compares the input against it to detect
     * an unchanged edit.
     */
    private var currentValue = ""
    /**
     * Blocks a second request while one is in flight; both Retrofit callbacks clear it through
     * setSubmitting(false).
     */
    private var isSubmitting = false

    private lateinit var headerLayout: View
    private lateinit var ivBack: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var etValue: EditText
    private lateinit var tvSubmit: TextView
    private lateinit var tvTips: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With edge-to-edge drawing the layout starts under the status bar, so the insets listener
        // below pads the header to make room.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        WindowCompat.getInsetsController(window, window.decorView)?.apply {
            isAppearanceLightStatusBars = true
        }
        setContentView(R.layout.activity_edit_profile_field)

        // A missing or blank type falls back to nickname.
        fieldType = intent.getStringExtra(EXTRA_FIELD_TYPE)?.takeIf { it.isNotBlank() } ?: FIELD_NICKNAME
        currentValue = intent.getStringExtra(EXTRA_CURRENT_VALUE) ?: ""

        initViews()
        bindUi()
        ivBack.setOnClickListener { finish() }
        tvSubmit.setOnClickListener { submitUpdate() }

        // The header's top padding equals the status bar height, for example 24 when the inset top
        // is 24; the insets are passed on unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { _, insets ->
            val statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            headerLayout.setPadding(0, statusBarInsets.top, 0, 0)
            insets
        }
    }

    private fun initViews() {
        headerLayout = findViewById(R.id.header_layout)
        ivBack = findViewById(R.id.iv_back)
        tvTitle = findViewById(R.id.tv_title)
        etValue = findViewById(R.id.et_value)
        tvSubmit = findViewById(R.id.tv_submit)
        tvTips = findViewById(R.id.tv_tips)
    }

    private fun bindUi() {
        // Any type other than username gets the nickname texts.
        val config = if (fieldType == FIELD_USERNAME) {
            FieldUiConfig(
                title = "用户名",
                hint = "请输入用户名",
                submitText = "保存用户名",
                tips = "用户名修改后将用于个人资料展示"
            )
        } else {
            FieldUiConfig(
                title = "昵称",
                hint = "请输入昵称",
                submitText = "保存昵称",
                tips = "昵称修改后将在个人中心显示"
            )
        }
        tvTitle.text = config.title
        etValue.hint = config.hint
        tvSubmit.text = config.submitText
        tvTips.text = config.tips
        etValue.setText(currentValue)
        // Puts the cursor after the prefilled text, at 0 when the text is empty.
        etValue.setSelection(etValue.text?.length ?: 0)
    }

    private fun submitUpdate() {
        if (isSubmitting) return
        // Surrounding spaces are trimmed, so input made only of spaces counts as empty.
        val newValue = etValue.text?.toString()?.trim().orEmpty()
        if (newValue.isEmpty()) {
            CustomToast.showShort(this, if (fieldType == FIELD_USERNAME) "请输入用户名" else "请输入昵称")
            return
        }
        if (newValue == currentValue) {
            CustomToast.showShort(this, "内容未修改")
            return
        }

        val request = if (fieldType == FIELD_USERNAME) {
            UpdateUserRequest(username = newValue)
        } else {
            UpdateUserRequest(nick_name = newValue)
        }

        setSubmitting(true)
        // On Android, Retrofit runs these callbacks on the main thread, so they can touch views
        // directly.
        RetrofitManager.apiService.updateUser(request).enqueue(object : Callback<BaseResponse<UpdateUserData>> {
            override fun onResponse(
                call: Call<BaseResponse<UpdateUserData>>,
                response: Response<BaseResponse<UpdateUserData>>
            ) {
                setSubmitting(false)
                // For a non-2xx status, the server's message from the error body is shown; when
                // none can be read, a fallback that includes the HTTP status code is shown.
                if (!response.isSuccessful) {
                    val errMsg = parseErrorMsg(response)
                    CustomToast.showShort(this@EditProfileFieldActivity, errMsg ?: "修改失败(${response.code()})")
                    return
                }
                val body = response.body()
                if (body == null) {
                    CustomToast.showShort(this@EditProfileFieldActivity, "修改失败，请稍后重试")
                    return
                }
                // The body's own code is checked separately from the HTTP status, so a 2xx
                // response can still report a failure here.
                if (body.code == 200) {
                    saveFieldToLocal(newValue)
                    // The first non-blank entry of updated_messages is preferred, then a non-blank
                    // msg, then a default success text.
                    val message = body.data?.updated_messages?.firstOrNull()?.takeIf { it.isNotBlank() }
                        ?: body.msg.ifBlank { "修改成功" }
                    CustomToast.showShort(this@EditProfileFieldActivity, message)
                    finish()
                } else {
                    CustomToast.showShort(this@EditProfileFieldActivity, body.msg.ifBlank { "修改失败" })
                }
            }

            override fun onFailure(call: Call<BaseResponse<UpdateUserData>>, t: Throwable) {
                setSubmitting(false)
                CustomToast.showShort(this@EditProfileFieldActivity, "网络异常，请稍后重试")
            }
        })
    }

    private fun saveFieldToLocal(value: String) {
        // The keys match the field constants, so each value replaces the same entry that other
        // screens read under that name.
        val prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        prefs.edit().apply {
            when (fieldType) {
                FIELD_USERNAME -> putString("username", value)
                FIELD_NICKNAME -> putString("nick_name", value)
            }
        }.apply()
    }

    private fun setSubmitting(submitting: Boolean) {
        isSubmitting = submitting
        tvSubmit.isEnabled = !submitting
        tvSubmit.alpha = if (submitting) 0.6f else 1f
    }

    /**
     * The error body can be read only once; an empty body, text that is not JSON, or a failed read
     * all yield null.
     */
    private fun parseErrorMsg(response: Response<*>): String? {
        return try {
            val raw = response.errorBody()?.string().orEmpty()
            if (raw.isBlank()) return null
            val json = JSONObject(raw)
            // optString gives an empty string for a missing key, so msg is tried first, then
            // message, and null is returned when both are blank.
            json.optString("msg").ifBlank { json.optString("message").ifBlank { null } }
        } catch (_: Exception) {
            null
        }
    }

    private data class FieldUiConfig(
        val title: String,
        val hint: String,
        val submitText: String,
        val tips: String
    )

    companion object {
        const val FIELD_USERNAME = "username"
        const val FIELD_NICKNAME = "nick_name"
        private const val EXTRA_FIELD_TYPE = "extra_field_type"
        private const val EXTRA_CURRENT_VALUE = "extra_current_value"

        /**
         * A null current value is stored as an empty string, so the screen starts with an empty
         * field.
         */
        fun createIntent(context: Context, fieldType: String, currentValue: String?): Intent {
            return Intent(context, EditProfileFieldActivity::class.java).apply {
                putExtra(EXTRA_FIELD_TYPE, fieldType)
                putExtra(EXTRA_CURRENT_VALUE, currentValue.orEmpty())
            }
        }
    }
}
