/*
 * Shows the signed-in user's account page: profile fields fetched from the server, a cached
 * avatar, and entry points to edit the profile or sign out. onCreate wires the views and click
 * handlers once. onResume calls loadUserInfo each time the screen returns, so changes made in
 * other screens show up. Picking an image runs uploadAvatar, which checks and reads the file,
 * posts it as multipart, then caches the returned URL and reloads the profile. The
 * isUploadingAvatar flag is changed only through setAvatarUploading and stops a second upload from
 * starting while one is in flight.
 */
package com.valtanex.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.UploadAvatarData
import com.valtanex.app.utils.CustomToast
import com.valtanex.app.utils.RealNameGuard
import com.valtanex.app.utils.SessionLogoutHelper
import com.valtanex.app.utils.UserAvatarHelper
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AccountCenterActivity : AppCompatActivity() {

    private lateinit var headerLayout: View
    private lateinit var ivBack: ImageView
    private lateinit var ivCenterAvatar: ImageView
    /**
     * True from setAvatarUploading(true) until either upload callback runs; both the avatar button
     * handler and uploadAvatar check it.
     */
    private var isUploadingAvatar = false

    /**
     * Registered as a property initializer so registration happens before the activity starts, as
     * the Activity Result API requires. A null URI means the user backed out of the picker, and
     * nothing is uploaded.
     */
    private val avatarPickerLauncher =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            uri?.let { uploadAvatar(it) }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Content is drawn under the status bar with a transparent background and dark icons. The
        // insets listener below then pushes the header down by the status bar height.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        insetsController.isAppearanceLightStatusBars = true

        setContentView(R.layout.activity_account_center)

        headerLayout = findViewById(R.id.header_layout)
        ivBack = findViewById(R.id.iv_back)
        ivCenterAvatar = findViewById(R.id.iv_center_avatar)

        ivBack.setOnClickListener { finish() }

        // Shows the last cached URL right away, so the avatar is not blank while loadUserInfo's
        // request is pending.
        UserAvatarHelper.loadAvatar(
            ivCenterAvatar,
            UserAvatarHelper.getCachedAvatarUrl(this)
        )

        // Only the top status-bar inset is applied, and the insets are returned unconsumed so
        // other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            headerLayout.setPadding(0, systemBars.top, 0, 0)
            insets
        }

        findViewById<View>(R.id.card_center_logout)?.setOnClickListener {
            // After the session is cleared, the login activity is started with CLEAR_TASK and
            // NEW_TASK so the back stack is emptied and back cannot return to this screen.
            SessionLogoutHelper.clearSessionPreservingLoginMemory(this)
            CustomToast.showShort(this, "已退出登录")
            val intent = Intent(this, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        }

        findViewById<View>(R.id.btn_center_nickname)?.setOnClickListener {
            // The placeholder "未设置" is mapped back to null, so the editor opens empty instead of
            // prefilled with the placeholder text.
            val current = findViewById<TextView>(R.id.tv_center_nickname)?.text?.toString()
                ?.takeIf { it != "未设置" }
            startActivity(EditProfileFieldActivity.createIntent(this, "nick_name", current))
        }

        findViewById<View>(R.id.btn_center_username)?.setOnClickListener {
            val current = findViewById<TextView>(R.id.tv_center_username)?.text?.toString()
                ?.takeIf { it != "未设置" }
            startActivity(EditProfileFieldActivity.createIntent(this, "username", current))
        }

        findViewById<View>(R.id.btn_center_phone)?.setOnClickListener {
            startActivity(Intent(this, ChangePhoneActivity::class.java))
        }

        findViewById<View>(R.id.btn_center_real_name)?.setOnClickListener {
            startActivity(Intent(this, RealNameAuthActivity::class.java))
        }

        findViewById<View>(R.id.btn_center_password)?.setOnClickListener {
            startActivity(Intent(this, ChangePasswordActivity::class.java))
        }

        findViewById<View>(R.id.btn_center_cancel_account)?.setOnClickListener {
            startActivity(Intent(this, CancelAccountActivity::class.java))
        }

        findViewById<View>(R.id.btn_avatar)?.setOnClickListener {
            // Taps are ignored while an upload is running; setAvatarUploading also disables the
            // button then.
            if (!isUploadingAvatar) {
                avatarPickerLauncher.launch("image/*")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading here rather than in onCreate refreshes values changed by the editing screens
        // started above.
        loadUserInfo()
    }

    private fun loadUserInfo() {
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        // A stored id of 0 is treated as not signed in, and no request is made.
        val userId = prefs.getInt("user_id", 0)

        if (userId == 0) return

        RetrofitManager.apiService.getUserInfo(userId).enqueue(object : Callback<BaseResponse<com.valtanex.app.network.model.UserInfo>> {
            override fun onResponse(
                call: Call<BaseResponse<com.valtanex.app.network.model.UserInfo>>,
                response: Response<BaseResponse<com.valtanex.app.network.model.UserInfo>>
            ) {
                // The screen is updated only for a successful HTTP status with body code 200 and
                // non-null data. Any other response, and onFailure, leave the current values in
                // place with no message.
                if (response.isSuccessful && response.body()?.code == 200) {
                    val user = response.body()?.data ?: return
                    // Real-name state and avatar URL are saved locally before the views are
                    // updated, so other screens that read the cache see the fresh values.
                    RealNameGuard.persistUserInfoState(this@AccountCenterActivity, user)
                    UserAvatarHelper.cacheAvatarUrl(this@AccountCenterActivity, user.head_img_url)
                    UserAvatarHelper.loadAvatar(ivCenterAvatar, user.head_img_url)


                    findViewById<TextView>(R.id.tv_center_nickname)?.text =
                        if (user.nick_name.isNotEmpty()) user.nick_name else "未设置"


                    // The login name takes priority over username. Null or blank values fall
                    // through to the next option, ending in the placeholder.
                    val displayUsername = when {
                        !user.user_login_name.isNullOrBlank() -> user.user_login_name!!
                        user.username.isNotBlank() -> user.username
                        else -> "未设置"
                    }
                    findViewById<TextView>(R.id.tv_center_username)?.text = displayUsername


                    val phone = user.phone
                    // An 11-character phone keeps the first three and last four characters, e.g.
                    // 13812345678 becomes 138****5678. Any other length is shown unmasked, or as
                    // "未绑定" when empty.
                    if (phone.length == 11) {
                        val formatted = phone.substring(0, 3) + "****" + phone.substring(7)
                        findViewById<TextView>(R.id.tv_center_phone)?.text = formatted
                    } else {
                        findViewById<TextView>(R.id.tv_center_phone)?.text = phone.ifEmpty { "未绑定" }
                    }


                    findViewById<TextView>(R.id.tv_center_reg_time)?.text = user.created_at


                    val tvRealNameStatus = findViewById<TextView>(R.id.tv_center_real_name_status)
                    if (user.hasCompletedRealName()) {
                        tvRealNameStatus?.text = "已实名"
                        // Green marks verified and gold marks not verified.
                        tvRealNameStatus?.setTextColor(android.graphics.Color.parseColor("#4CAF50"))
                    } else {
                        tvRealNameStatus?.text = "未实名"
                        tvRealNameStatus?.setTextColor(android.graphics.Color.parseColor("#FFD700"))
                    }
                }
            }

            override fun onFailure(
                call: Call<BaseResponse<com.valtanex.app.network.model.UserInfo>>,
                t: Throwable
            ) {

            }
        })
    }

    /**
     * Rejects anything the content resolver does not type as JPEG or PNG, reads the whole file
     * into memory, names the part, then sends it with the busy flag set.
     */
    private fun uploadAvatar(uri: Uri) {
        if (isUploadingAvatar) return
        // A missing type becomes an empty string and so fails the check below.
        val mimeType = contentResolver.getType(uri).orEmpty().trim().lowercase()
        if (mimeType != "image/jpeg" && mimeType != "image/png") {
            CustomToast.showShort(this, "仅支持 JPG 或 PNG 图片")
            return
        }

        // Read exceptions and a null stream both give null, and an empty file is handled the same
        // way, so all three lead to one retry message.
        val bytes = try {
            contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (_: Exception) {
            null
        }
        if (bytes == null || bytes.isEmpty()) {
            CustomToast.showShort(this, "读取图片失败，请重试")
            return
        }

        // When the provider gives no name, a name is built from the current milliseconds and an
        // extension matching the MIME type, e.g. avatar_<millis>.png.
        val displayName = queryDisplayName(uri).ifBlank {
            val ext = if (mimeType == "image/png") "png" else "jpg"
            "avatar_${System.currentTimeMillis()}.$ext"
        }
        val requestBody = bytes.toRequestBody(mimeType.toMediaTypeOrNull())
        // The request carries the image under the form field name "file".
        val part = MultipartBody.Part.createFormData("file", displayName, requestBody)

        setAvatarUploading(true)
        RetrofitManager.apiService.uploadAvatar(part).enqueue(object : Callback<BaseResponse<UploadAvatarData>> {
            override fun onResponse(
                call: Call<BaseResponse<UploadAvatarData>>,
                response: Response<BaseResponse<UploadAvatarData>>
            ) {
                // Both callbacks clear the busy flag first, so every outcome re-enables the
                // button.
                setAvatarUploading(false)
                if (!response.isSuccessful) {
                    CustomToast.showShort(this@AccountCenterActivity, "头像上传失败(${response.code()})")
                    return
                }

                val body = response.body()
                val url = body?.data?.url.orEmpty().trim()
                // A 2xx response still counts as a failure when the body code isn't 200 or no URL
                // came back. The server's message is shown when it is non-blank.
                if (body?.code != 200 || url.isBlank()) {
                    CustomToast.showShort(
                        this@AccountCenterActivity,
                        body?.msg?.takeIf { it.isNotBlank() } ?: "头像上传失败"
                    )
                    return
                }

                UserAvatarHelper.cacheAvatarUrl(this@AccountCenterActivity, url)
                UserAvatarHelper.loadAvatar(ivCenterAvatar, url)
                CustomToast.showShort(this@AccountCenterActivity, "头像更新成功")
                // Refetches the profile so the other fields and the cached state match the server
                // after the change.
                loadUserInfo()
            }

            override fun onFailure(call: Call<BaseResponse<UploadAvatarData>>, t: Throwable) {
                setAvatarUploading(false)
                CustomToast.showShort(this@AccountCenterActivity, "网络异常，请稍后重试")
            }
        })
    }

    private fun queryDisplayName(uri: Uri): String {
        // Returns an empty string when the query returns null, the column is absent or there are
        // no rows. use closes the cursor.
        return contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (index >= 0 && cursor.moveToFirst()) cursor.getString(index).orEmpty() else ""
            }
            .orEmpty()
    }

    /**
     * Keeps the flag and the button's enabled state in step; a toast is shown only when an upload
     * starts.
     */
    private fun setAvatarUploading(uploading: Boolean) {
        isUploadingAvatar = uploading
        findViewById<View>(R.id.btn_avatar)?.isEnabled = !uploading
        if (uploading) {
            CustomToast.showShort(this, "头像上传中...")
        }
    }
}
