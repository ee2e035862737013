/*
 * Runs the sign-in screen in four modes held in currentState: password login, SMS-code login,
 * registration and password reset. updateUIState decides which input groups and button labels are
 * shown. The primary button first passes the agreement check, then performActionByState validates
 * the fields and sends that mode's Retrofit call. Each callback either reports an error, through
 * the ban dialog or a toast, or passes the user id and token to saveUserInfo, which writes
 * credentials and a most-recent-first JSON login history to app_prefs, opens DeviceListActivity
 * and finishes. At start, loadSavedCredentials reads that history back to prefill the phone and
 * any remembered password, and a popup lets the user pick another stored account.
 */
package com.valtanex.app

import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.ListPopupWindow
import androidx.core.content.ContextCompat

import com.valtanex.app.manager.UpdateManager
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.interceptor.NetworkInterceptorHelper
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.InspectPhoneData
import com.valtanex.app.network.model.LoginRequest
import com.valtanex.app.network.model.LoginResponse
import com.valtanex.app.network.model.ResetPasswordRequest
import com.valtanex.app.utils.CustomToast
import com.valtanex.app.utils.PublicAgreementHelper
import com.valtanex.app.utils.RealNameGuard
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds every piece of login state in fields, so the methods below read and change the same
 * currentState, loginHistoryItems, timer and dialog references rather than passing them as
 * arguments.
 */
class LoginActivity : AppCompatActivity() {

    /**
     * Preference keys shared by saveUserInfo, loadSavedCredentials and loadLoginHistory.
     * KEY_SAVED_USERNAME must stay equal to the literal "saved_username" that saveUserInfo writes,
     * or the saved account would no longer be found on the next launch.
     */
    companion object {
        private const val TAG = "LoginActivity"
        private const val APP_PREFS_NAME = "app_prefs"
        private const val KEY_SAVED_USERNAME = "saved_username"
        private const val KEY_SAVED_PASSWORD = "saved_password"
        private const val KEY_REMEMBER_PASSWORD = "remember_password"
        private const val KEY_LOGIN_HISTORY = "login_history"
        /**
         * Length of the lock on the get-code button after a code is sent. startCountDown ticks it
         * once per 1000 ms.
         */
        private const val COUNTDOWN_TIME = 60 * 1000L // 60秒
    }

    /**
     * Each value is laid out by updateUIState and mapped to a validator chain and request by
     * performActionByState. The switch link and the secondary button move between these values.
     */
    enum class LoginState {
        PASSWORD_LOGIN,   // 账号密码登录（默认）
        CODE_LOGIN,       // 手机号验证码登录
        REGISTER,         // 注册
        FORGOT_PASSWORD   // 忘记密码/重置密码
    }

    /**
     * Element type of the JSON list stored under KEY_LOGIN_HISTORY. password stays empty unless
     * the user chose to remember it. A lastLoginTime of 0 marks an entry rebuilt from the older
     * single-account keys, and formatLoginHistoryTime shows it as having no record.
     */
    data class LoginHistoryItem(
        val phone: String,
        val password: String = "",
        val rememberPassword: Boolean = false,
        val lastLoginTime: Long = 0L
    )

    /**
     * Read by the listeners, by saveUserInfo (a password is remembered only in PASSWORD_LOGIN) and
     * by applyPhoneSelection (the password field is touched only in PASSWORD_LOGIN).
     */
    private var currentState = LoginState.PASSWORD_LOGIN
    private var isPasswordVisible = false
    private var countDownTimer: CountDownTimer? = null
    /**
     * Set true by startCountDown and false in its onFinish. getVerificationCode returns early
     * while it is true.
     */
    private var isCountingDown = false

    // 视图组件
    private lateinit var tvWelcomeTitle: TextView
    private lateinit var etPhone: EditText
    private lateinit var etCode: EditText
    private lateinit var etPassword: EditText
    private lateinit var layoutPhoneInput: View
    private lateinit var ivPhoneHistory: ImageView
    private lateinit var tvGetCode: TextView
    private lateinit var ivPwdEye: ImageView
    private lateinit var cbRememberPassword: CheckBox
    private lateinit var layoutRememberPassword: View
    private lateinit var tvForgotPassword: TextView
    private lateinit var cbAgreement: CheckBox
    private lateinit var tvAgreementText: TextView
    private lateinit var btnPrimary: Button
    private lateinit var btnSecondary: Button
    private lateinit var tvVersion: TextView
    private lateinit var tvSwitchLoginType: TextView

    // 控制区域的显隐
    private lateinit var groupPhone: View
    private lateinit var groupCode: View
    private lateinit var groupPassword: View
    private lateinit var groupOptions: View
    private lateinit var groupAgreement: View

    private val gson = Gson()
    /**
     * The TypeToken keeps the generic element type so Gson rebuilds LoginHistoryItem objects
     * rather than untyped maps.
     */
    private val loginHistoryType = object : TypeToken<MutableList<LoginHistoryItem>>() {}.type
    /**
     * In-memory copy of the stored history. Its index order is the popup's row order, so item
     * clicks look up entries by position in this list.
     */
    private var loginHistoryItems: MutableList<LoginHistoryItem> = mutableListOf()
    /**
     * Non-null only while a popup is open. togglePhoneHistoryPopup uses this to decide between
     * opening and closing, so every dismiss path must reset it.
     */
    private var phoneHistoryPopup: ListPopupWindow? = null
    /**
     * Kept so that a second ban error while the dialog is open updates its text through
     * banDialogMessageView instead of stacking another dialog.
     */
    private var banDialog: AlertDialog? = null
    private var banDialogMessageView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 固定竖屏
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // 让状态栏透明
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        // 内容延伸到状态栏下方
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                )
        // 状态栏图标用深色
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        setContentView(R.layout.activity_login)

        // initViews has to run before the listeners and the state update because they use the
        // lateinit views. initViews already loads saved credentials while currentState still holds
        // its default PASSWORD_LOGIN, so a remembered password is filled in at that point.
        initViews()
        setupListeners()
        // Runs with clearWhenNoHistory false, so the fields prefilled by loadSavedCredentials are
        // not cleared again.
        updateUIState(LoginState.PASSWORD_LOGIN)
        checkForUpdate()
    }

    private fun initViews() {
        tvWelcomeTitle = findViewById(R.id.tv_welcome_title)
        etPhone = findViewById(R.id.et_phone)
        etCode = findViewById(R.id.et_code)
        etPassword = findViewById(R.id.et_password)
        layoutPhoneInput = findViewById(R.id.layout_phone_input)
        ivPhoneHistory = findViewById(R.id.iv_phone_history)
        tvGetCode = findViewById(R.id.btn_get_code)
        ivPwdEye = findViewById(R.id.iv_pwd_eye)
        cbRememberPassword = findViewById(R.id.cb_remember_password)
        layoutRememberPassword = findViewById(R.id.layout_remember_password)
        tvForgotPassword = findViewById(R.id.tv_forgot_password)
        cbAgreement = findViewById(R.id.cb_agreement)
        tvAgreementText = findViewById(R.id.tv_agreement_text)
        btnPrimary = findViewById(R.id.btn_primary)
        btnSecondary = findViewById(R.id.btn_secondary)
        tvVersion = findViewById(R.id.tv_version)
        tvSwitchLoginType = findViewById(R.id.tv_switch_login_type)

        // 分组容器
        groupPhone = findViewById(R.id.group_phone)
        groupCode = findViewById(R.id.group_code)
        groupPassword = findViewById(R.id.group_password)
        groupOptions = findViewById(R.id.group_options)
        groupAgreement = findViewById(R.id.group_agreement)

        // 显示版本号
        try {
            // If the package lookup throws, the catch block below shows a fixed label instead of
            // the installed version name.
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            tvVersion.text = "版本号 ${pInfo.versionName}"
        } catch (e: Exception) {
            tvVersion.text = "版本号 2.0.3"
        }

        setupAgreementText()
        // Must run after every view above is assigned, because applyPhoneSelection writes to
        // etPhone, etPassword and cbRememberPassword.
        loadSavedCredentials()
    }

    /**
     * 根据状态更新 UI 显示
     */
    private fun updateUIState(state: LoginState) {
        currentState = state
        // Any mode change closes an open history popup first, so it never stays open over a layout
        // whose fields have changed.
        dismissPhoneHistoryPopup()
        when (state) {
            LoginState.PASSWORD_LOGIN -> {
                tvWelcomeTitle.text = "您好！\n欢迎使用星桥投屏"
                tvSwitchLoginType.text = "验证码登录"
                tvSwitchLoginType.visibility = View.VISIBLE
                groupPhone.visibility = View.VISIBLE
                groupCode.visibility = View.GONE
                groupPassword.visibility = View.VISIBLE
                groupOptions.visibility = View.VISIBLE // 显示记住密码和忘记密码
                groupAgreement.visibility = View.VISIBLE
                btnPrimary.text = "登录"
                btnSecondary.text = "注册"
                btnSecondary.visibility = View.VISIBLE
            }
            LoginState.CODE_LOGIN -> {
                tvWelcomeTitle.text = "您好！\n欢迎使用星桥投屏"
                tvSwitchLoginType.text = "密码登录"
                tvSwitchLoginType.visibility = View.VISIBLE
                groupPhone.visibility = View.VISIBLE
                groupCode.visibility = View.VISIBLE
                groupPassword.visibility = View.GONE
                groupOptions.visibility = View.GONE // 隐藏记住密码和忘记密码
                groupAgreement.visibility = View.VISIBLE
                btnPrimary.text = "登录"
                btnSecondary.text = "注册"
                btnSecondary.visibility = View.VISIBLE
            }
            LoginState.REGISTER -> {
                tvWelcomeTitle.text = "您好！\n欢迎注册星桥投屏"
                tvSwitchLoginType.text = "去登录"
                tvSwitchLoginType.visibility = View.VISIBLE
                groupPhone.visibility = View.VISIBLE
                groupCode.visibility = View.VISIBLE
                groupPassword.visibility = View.VISIBLE
                groupOptions.visibility = View.GONE // 隐藏忘记密码
                groupAgreement.visibility = View.VISIBLE
                btnPrimary.text = "注册"
                btnSecondary.visibility = View.GONE
            }
            LoginState.FORGOT_PASSWORD -> {
                tvWelcomeTitle.text = "您好！\n找回您的密码"
                tvSwitchLoginType.text = "去登录"
                tvSwitchLoginType.visibility = View.VISIBLE
                groupPhone.visibility = View.VISIBLE
                groupCode.visibility = View.VISIBLE
                groupPassword.visibility = View.VISIBLE
                groupOptions.visibility = View.GONE // 隐藏忘记密码
                groupAgreement.visibility = View.VISIBLE
                btnPrimary.text = "重置密码"
                btnSecondary.visibility = View.GONE
            }
        }
        // Only password mode refills the password from history. With clearWhenNoHistory false, a
        // phone that has no remembered entry keeps whatever is in the password field. A phone with
        // a remembered entry has the field overwritten, for example when returning from REGISTER.
        if (state == LoginState.PASSWORD_LOGIN) {
            applyRememberedPasswordForCurrentPhone(clearWhenNoHistory = false)
        }
    }

    private fun setupListeners() {
        // 手机号历史下拉
        ivPhoneHistory.setOnClickListener {
            togglePhoneHistoryPopup()
        }

        // 切换登录类型
        tvSwitchLoginType.setOnClickListener {
            // Password and code login switch between each other. Register and reset both return to
            // password login.
            when (currentState) {
                LoginState.PASSWORD_LOGIN -> updateUIState(LoginState.CODE_LOGIN)
                LoginState.CODE_LOGIN -> updateUIState(LoginState.PASSWORD_LOGIN)
                LoginState.REGISTER, LoginState.FORGOT_PASSWORD -> updateUIState(LoginState.PASSWORD_LOGIN)
            }
        }

        // 忘记密码
        tvForgotPassword.setOnClickListener {
            updateUIState(LoginState.FORGOT_PASSWORD)
        }

        // 记住密码
        layoutRememberPassword.setOnClickListener {
            // Lets the whole remember-password row toggle the checkbox, not only the box itself.
            cbRememberPassword.isChecked = !cbRememberPassword.isChecked
        }

        // 密码显示/隐藏
        ivPwdEye.setOnClickListener {
            isPasswordVisible = !isPasswordVisible
            if (isPasswordVisible) {
                ivPwdEye.setImageResource(R.drawable.ic_eye_visible)
                etPassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                ivPwdEye.setImageResource(R.drawable.ic_eye_invisible)
                etPassword.transformationMethod = PasswordTransformationMethod.getInstance()
            }
            // Puts the cursor back at the end of the text after the transformation method is
            // swapped.
            etPassword.setSelection(etPassword.text.length)
        }

        // 获取验证码
        tvGetCode.setOnClickListener {
            // The phone length check runs before any request, so a malformed number never reaches
            // getVerificationCode.
            if (validatePhone()) {
                getVerificationCode()
            }
        }

        // 主按钮操作
        btnPrimary.setOnClickListener {
            handlePrimaryAction()
        }

        // 次按钮操作
        btnSecondary.setOnClickListener {
            handleSecondaryAction()
        }
    }

    /**
     * Reset mode skips the agreement check. In the other modes an unchecked box opens the dialog,
     * and the chosen action runs only if the user taps agree there.
     */
    private fun handlePrimaryAction() {
        // 检查协议勾选状态
        if (!cbAgreement.isChecked && currentState != LoginState.FORGOT_PASSWORD) {
            showAgreementDialog {
                performActionByState()
            }
        } else {
            performActionByState()
        }
    }

    /**
     * The validators are chained with &&, so only the first failing field shows its toast.
     * Register and reset need phone, code and password. Each login mode checks only its own two
     * fields.
     */
    private fun performActionByState() {
        when (currentState) {
            LoginState.PASSWORD_LOGIN -> {
                if (validatePhone() && validatePassword()) {
                    loginWithAccount()
                }
            }
            LoginState.CODE_LOGIN -> {
                if (validatePhone() && validateCode()) {
                    loginWithPhone()
                }
            }
            LoginState.REGISTER -> {
                if (validatePhone() && validateCode() && validatePassword()) {
                    registerAccount()
                }
            }
            LoginState.FORGOT_PASSWORD -> {
                if (validatePhone() && validateCode() && validatePassword()) {
                    changePassword()
                }
            }
        }
    }

    /**
     * The secondary button is GONE in REGISTER and FORGOT_PASSWORD (see updateUIState), so in
     * practice it takes the first branch and opens registration.
     */
    private fun handleSecondaryAction() {
        when (currentState) {
            LoginState.PASSWORD_LOGIN, LoginState.CODE_LOGIN -> {
                updateUIState(LoginState.REGISTER)
            }
            LoginState.REGISTER, LoginState.FORGOT_PASSWORD -> {
                updateUIState(LoginState.PASSWORD_LOGIN)
            }
        }
    }

    // --- 校验逻辑 ---

    private fun validatePhone(): Boolean {
        // Only the length after trimming is checked, with no digit test. trim removes only leading
        // and trailing spaces, so "138 0000 0000" is still 13 characters and is rejected.
        val phone = etPhone.text.toString().trim()
        if (phone.length != 11) {
            CustomToast.showShort(this, "请输入正确的手机号")
            return false
        }
        return true
    }

    /**
     * Any non-blank code passes. The server decides whether it is correct.
     */
    private fun validateCode(): Boolean {
        val code = etCode.text.toString().trim()
        if (code.isEmpty()) {
            CustomToast.showShort(this, "请输入验证码")
            return false
        }
        return true
    }

    /**
     * The length is taken after trimming, so "  abc12 " becomes five characters and fails. The
     * request methods trim the same way, so the checked value is the value sent.
     */
    private fun validatePassword(): Boolean {
        val password = etPassword.text.toString().trim()
        if (password.length < 6) {
            CustomToast.showShort(this, "密码不能少于6位")
            return false
        }
        return true
    }

    // --- 核心业务流程 ---

    private fun getVerificationCode() {
        // Returns silently while a countdown runs. tvGetCode is also disabled during that time, so
        // this is a second guard.
        if (isCountingDown) return

        val phone = etPhone.text.toString().trim()
        // Chooses the SMS scene from the current mode. CODE_LOGIN hands off to
        // inspectPhoneBeforeCodeLogin and returns, because that callback decides later which
        // scene, if any, to request.
        val scene = when (currentState) {
            LoginState.PASSWORD_LOGIN -> "login"
            LoginState.CODE_LOGIN -> {
                inspectPhoneBeforeCodeLogin(phone)
                return
            }
            LoginState.REGISTER -> "register"
            LoginState.FORGOT_PASSWORD -> "change_password"
        }

        requestSmsCode(phone, scene)
    }

    /**
     * Asks the server about the phone before sending a login code, with three outcomes: a login
     * code is sent, the screen moves to password reset with no code sent, or the screen moves to
     * registration and a register code is sent at once.
     */
    private fun inspectPhoneBeforeCodeLogin(phone: String) {
        RetrofitManager.apiService.inspectPhone(phone).enqueue(object : Callback<BaseResponse<InspectPhoneData>> {
            override fun onResponse(
                call: Call<BaseResponse<InspectPhoneData>>,
                response: Response<BaseResponse<InspectPhoneData>>
            ) {
                val result = response.body()
                if (response.isSuccessful && result != null && result.code == 200) {
                    val data = result.data
                    // An account without a password is sent to FORGOT_PASSWORD and no code is
                    // requested here. The user has to tap get-code again, and getVerificationCode
                    // then uses the "change_password" scene.
                    if (data.needSetPassword || !data.isPasswordSet) {
                        CustomToast.showShort(this@LoginActivity, "请设置密码")
                        updateUIState(LoginState.FORGOT_PASSWORD)
                        etCode.text?.clear()
                        etPassword.text?.clear()
                        etPassword.requestFocus()
                        return
                    }

                    requestSmsCode(phone, "login")
                } else if (result?.code == 234) {
                    updateUIState(LoginState.REGISTER)
                    etCode.text?.clear()
                    etPassword.text?.clear()
                    etPassword.requestFocus()
                    requestSmsCode(phone, "register")
                } else {
                    // Any other outcome, including an unsuccessful HTTP response with no body,
                    // first goes through the ban check. Only when that check shows nothing does a
                    // toast appear, falling back to a generic text.
                    if (!showBanDialogIfNeeded(result?.code, result?.msg)) {
                        CustomToast.showShort(this@LoginActivity, result?.msg ?: "手机号校验失败")
                    }
                }
            }

            override fun onFailure(call: Call<BaseResponse<InspectPhoneData>>, t: Throwable) {
                CustomToast.showShort(this@LoginActivity, "网络错误")
            }
        })
    }

    /**
     * The countdown starts only on a 200 code. On any failure the get-code button stays enabled so
     * the user can retry at once.
     */
    private fun requestSmsCode(phone: String, scene: String) {
        RetrofitManager.apiService.generateCode(phone, scene).enqueue(object : Callback<BaseResponse<Any>> {
            override fun onResponse(call: Call<BaseResponse<Any>>, response: Response<BaseResponse<Any>>) {
                val result = response.body()
                if (response.isSuccessful && result?.code == 200) {
                    CustomToast.showShort(this@LoginActivity, "验证码已发送")
                    startCountDown()
                } else {
                    if (!showBanDialogIfNeeded(result?.code, result?.msg)) {
                        CustomToast.showShort(this@LoginActivity, result?.msg ?: "发送失败")
                    }
                }
            }

            override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                CustomToast.showShort(this@LoginActivity, "网络错误")
            }
        })
    }

    /**
     * The timer is stored so onDestroy can cancel it. onTick gets the remaining milliseconds, and
     * integer division turns 59,400 into "59s".
     */
    private fun startCountDown() {
        isCountingDown = true
        tvGetCode.isEnabled = false
        countDownTimer = object : CountDownTimer(COUNTDOWN_TIME, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val seconds = millisUntilFinished / 1000
                tvGetCode.text = "${seconds}s"
            }

            override fun onFinish() {
                isCountingDown = false
                tvGetCode.isEnabled = true
                tvGetCode.text = "获取验证码"
            }
        }.start()
    }

    /**
     * Password login sends a LoginRequest with type "Login" and the password. On a 200 code with a
     * non-null data object, it passes data's userid and tokne to saveUserInfo. When data is null,
     * the callback shows nothing.
     */
    private fun loginWithAccount() {
        val account = etPhone.text.toString().trim()
        val password = etPassword.text.toString().trim()
        val request = LoginRequest("Login", account, password = password)
        
        RetrofitManager.apiService.register(request).enqueue(object : Callback<BaseResponse<LoginResponse>> {
            override fun onResponse(call: Call<BaseResponse<LoginResponse>>, response: Response<BaseResponse<LoginResponse>>) {
                val result = response.body()
                if (response.isSuccessful && result != null && result.code == 200) {
                    result.data?.let {
                        saveUserInfo(it.userid, it.tokne)
                    }
                } else {
                    // The fallback text is used both for the ban check and for the toast, so a
                    // failure without a message still shows something.
                    val message = result?.msg ?: "账号或密码错误"
                    if (!showBanDialogIfNeeded(result?.code, message)) {
                        CustomToast.showShort(this@LoginActivity, message)
                    }
                }
            }

            override fun onFailure(call: Call<BaseResponse<LoginResponse>>, t: Throwable) {
                CustomToast.showShort(this@LoginActivity, "网络错误")
            }
        })
    }

    /**
     * Code login sends type "phone" with the code. An account flagged needSetPassword is sent to
     * the reset flow instead of being logged in, so nothing is saved in that case.
     */
    private fun loginWithPhone() {
        val phone = etPhone.text.toString().trim()
        val code = etCode.text.toString().trim()
        val request = LoginRequest("phone", phone, code = code)

        RetrofitManager.apiService.register(request).enqueue(object : Callback<BaseResponse<LoginResponse>> {
            override fun onResponse(call: Call<BaseResponse<LoginResponse>>, response: Response<BaseResponse<LoginResponse>>) {
                val result = response.body()
                if (response.isSuccessful && result != null && result.code == 200) {
                    result.data?.let {
                        if (it.needSetPassword) {
                            handleNeedSetPasswordAfterCodeLogin()
                        } else {
                            saveUserInfo(it.userid, it.tokne)
                        }
                        return@let
                    }
                } else {
                    if (!showBanDialogIfNeeded(result?.code, result?.msg)) {
                        CustomToast.showShort(this@LoginActivity, result?.msg ?: "验证码错误")
                    }
                }
            }

            override fun onFailure(call: Call<BaseResponse<LoginResponse>>, t: Throwable) {
                CustomToast.showShort(this@LoginActivity, "网络错误")
            }
        })
    }

    /**
     * Registration uses the same request type as code login but also carries the password. On
     * success it logs the user straight in through saveUserInfo.
     */
    private fun registerAccount() {
        val phone = etPhone.text.toString().trim()
        val code = etCode.text.toString().trim()
        val password = etPassword.text.toString().trim()
        val request = LoginRequest("phone", phone, code = code, password = password)

        RetrofitManager.apiService.register(request).enqueue(object : Callback<BaseResponse<LoginResponse>> {
            override fun onResponse(call: Call<BaseResponse<LoginResponse>>, response: Response<BaseResponse<LoginResponse>>) {
                val result = response.body()
                if (response.isSuccessful && result != null && result.code == 200) {
                    result.data?.let {
                        saveUserInfo(it.userid, it.tokne)
                    }
                } else {
                    if (!showBanDialogIfNeeded(result?.code, result?.msg)) {
                        CustomToast.showShort(this@LoginActivity, result?.msg ?: "注册失败")
                    }
                }
            }

            override fun onFailure(call: Call<BaseResponse<LoginResponse>>, t: Throwable) {
                CustomToast.showShort(this@LoginActivity, "网络错误")
            }
        })
    }

    /**
     * Reset runs in two steps: verifyCode checks the phone and code, and only on a 200 code does
     * submitResetPassword send the new password. The reset request itself carries no code.
     */
    private fun changePassword() {
        val phone = etPhone.text.toString().trim()
        val code = etCode.text.toString().trim()
        val newPassword = etPassword.text.toString().trim()

        RetrofitManager.apiService.verifyCode(phone, code).enqueue(object : Callback<BaseResponse<Any>> {
            override fun onResponse(call: Call<BaseResponse<Any>>, response: Response<BaseResponse<Any>>) {
                val result = response.body()
                if (response.isSuccessful && result?.code == 200) {
                    submitResetPassword(phone, newPassword)
                } else {
                    if (!showBanDialogIfNeeded(result?.code, result?.msg)) {
                        CustomToast.showShort(this@LoginActivity, result?.msg ?: "验证码错误")
                    }
                }
            }

            override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                CustomToast.showShort(this@LoginActivity, "网络错误")
            }
        })
    }

    /**
     * Only the password field is cleared. The phone and code stay filled, so the user can type a
     * new password and tap reset, which checks the same code again through changePassword.
     */
    private fun handleNeedSetPasswordAfterCodeLogin() {
        CustomToast.showShort(this, "请设置密码")
        updateUIState(LoginState.FORGOT_PASSWORD)
        etPassword.text?.clear()
        cbRememberPassword.isChecked = false
        etPassword.requestFocus()
    }

    /**
     * On success the code and password fields are cleared and the screen returns to password login
     * with the phone kept.
     */
    private fun submitResetPassword(phone: String, newPassword: String) {
        RetrofitManager.apiService.resetPassword(ResetPasswordRequest(phone, newPassword))
            .enqueue(object : Callback<BaseResponse<Any>> {
                override fun onResponse(call: Call<BaseResponse<Any>>, response: Response<BaseResponse<Any>>) {
                    val result = response.body()
                    if (response.isSuccessful && result?.code == 200) {
                        CustomToast.showShort(this@LoginActivity, "重置密码成功")
                        etCode.text?.clear()
                        etPassword.text?.clear()
                        updateUIState(LoginState.PASSWORD_LOGIN)
                    } else {
                        if (!showBanDialogIfNeeded(result?.code, result?.msg)) {
                            CustomToast.showShort(this@LoginActivity, result?.msg ?: "重置密码失败")
                        }
                    }
                }

                override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                    CustomToast.showShort(this@LoginActivity, "网络错误")
                }
            })
    }

    /**
     * A password is remembered only for password login with the box checked. Code login and
     * registration always store an empty password and remove KEY_SAVED_PASSWORD. For example, a
     * code login on a phone whose password was remembered rewrites that history entry with
     * rememberPassword false.
     */
    private fun saveUserInfo(userId: Int, token: String?) {
        val sharedPreferences = getSharedPreferences(APP_PREFS_NAME, MODE_PRIVATE)
        val account = etPhone.text.toString().trim()
        val password = etPassword.text.toString().trim()
        val shouldRememberPassword = currentState == LoginState.PASSWORD_LOGIN && cbRememberPassword.isChecked
        // Built from the current in-memory list before the write, so the saved JSON and
        // loginHistoryItems stay the same.
        val updatedHistory = buildUpdatedLoginHistory(account, password, shouldRememberPassword)

        sharedPreferences.edit().apply {
            putInt("user_id", userId)
            putString("token", token)
            putString("phone", account)
            putString("saved_username", account)
            if (shouldRememberPassword) {
                putString(KEY_SAVED_PASSWORD, password)
                putBoolean(KEY_REMEMBER_PASSWORD, true)
            } else {
                remove(KEY_SAVED_PASSWORD)
                putBoolean(KEY_REMEMBER_PASSWORD, false)
            }
            putString(KEY_LOGIN_HISTORY, gson.toJson(updatedHistory))
            // apply() writes in the background. The activity finishes right after, and the
            // following screen reads the same preferences.
            apply()
        }

        loginHistoryItems = updatedHistory
        updatePhoneHistoryVisibility()
        dismissPhoneHistoryPopup()
        // Cached real-name state is reset so the next screen does not reuse results from the
        // previous account.
        RealNameGuard.resetCachedState(this)

        CustomToast.showShort(this, "登录成功")
        startActivity(Intent(this, DeviceListActivity::class.java))
        finish()
    }

    /**
     * Prefers the account under KEY_SAVED_USERNAME and otherwise uses the first history entry.
     * loadLoginHistory already adds the saved username to the history when it is missing, so the
     * fallback to the separate password keys rarely applies.
     */
    private fun loadSavedCredentials() {
        val sharedPreferences = getSharedPreferences(APP_PREFS_NAME, MODE_PRIVATE)
        loginHistoryItems = loadLoginHistory(sharedPreferences)

        val savedUsername = sharedPreferences.getString(KEY_SAVED_USERNAME, "").orEmpty()
        if (savedUsername.isNotBlank()) {
            val historyItem = loginHistoryItems.firstOrNull { it.phone == savedUsername }
            // The history entry's password and flag take precedence over the separate
            // KEY_SAVED_PASSWORD and KEY_REMEMBER_PASSWORD values.
            val savedPassword = historyItem?.password ?: sharedPreferences.getString(KEY_SAVED_PASSWORD, "").orEmpty()
            val rememberPassword = historyItem?.rememberPassword
                ?: sharedPreferences.getBoolean(KEY_REMEMBER_PASSWORD, false)
            applyPhoneSelection(savedUsername, savedPassword, rememberPassword)
        } else {
            loginHistoryItems.firstOrNull()?.let { latestAccount ->
                applyPhoneSelection(
                    latestAccount.phone,
                    latestAccount.password,
                    latestAccount.rememberPassword
                )
            }
        }

        updatePhoneHistoryVisibility()
    }

    private fun loadLoginHistory(sp: SharedPreferences): MutableList<LoginHistoryItem> {
        // A missing key becomes an empty string. Gson returns null for empty input, and the elvis
        // operator below turns that into an empty list.
        val historyJson = sp.getString(KEY_LOGIN_HISTORY, null) ?: ""
        val parsedHistory = try {
            gson.fromJson<MutableList<LoginHistoryItem>>(historyJson, loginHistoryType) ?: mutableListOf()
        } catch (e: Exception) {
            // Corrupt JSON is logged and treated as no history, so the screen still opens.
            Log.w(TAG, "解析历史登录账号失败", e)
            mutableListOf()
        }

        // A LinkedHashMap keeps the stored order and only the first entry for each trimmed phone.
        // Blank phones are dropped. For example, " 13800000000" followed by "13800000000" becomes
        // one entry.
        val uniqueHistory = linkedMapOf<String, LoginHistoryItem>()
        parsedHistory.forEach { item ->
            val phone = item.phone.trim()
            if (phone.isNotEmpty() && !uniqueHistory.containsKey(phone)) {
                uniqueHistory[phone] = item.copy(phone = phone)
            }
        }

        // Accounts saved only under the single-account keys are added to the end of the list with
        // lastLoginTime 0.
        val savedUsername = sp.getString(KEY_SAVED_USERNAME, "").orEmpty().trim()
        if (savedUsername.isNotEmpty() && !uniqueHistory.containsKey(savedUsername)) {
            val rememberPassword = sp.getBoolean(KEY_REMEMBER_PASSWORD, false)
            uniqueHistory[savedUsername] = LoginHistoryItem(
                phone = savedUsername,
                password = if (rememberPassword) sp.getString(KEY_SAVED_PASSWORD, "").orEmpty() else "",
                rememberPassword = rememberPassword && sp.getString(KEY_SAVED_PASSWORD, "").orEmpty().isNotBlank(),
                lastLoginTime = 0L
            )
        }

        return uniqueHistory.values.toMutableList()
    }

    /**
     * Removes any entry for this phone and puts a fresh one first, so the list is ordered most
     * recent first. For example, [A, B, C] after logging in with B becomes [B, A, C]. No size
     * limit is applied.
     */
    private fun buildUpdatedLoginHistory(
        phone: String,
        password: String,
        shouldRememberPassword: Boolean
    ): MutableList<LoginHistoryItem> {
        val updatedHistory = loginHistoryItems
            .filterNot { it.phone == phone }
            .toMutableList()

        updatedHistory.add(
            0,
            LoginHistoryItem(
                phone = phone,
                password = if (shouldRememberPassword) password else "",
                rememberPassword = shouldRememberPassword && password.isNotBlank(),
                lastLoginTime = System.currentTimeMillis()
            )
        )

        return updatedHistory
    }

    /**
     * Returns true when a ban dialog was shown or updated, which tells callers to skip their
     * toast. The message is first passed through extractServiceMessage, falling back to the raw
     * text when that returns null.
     */
    private fun showBanDialogIfNeeded(code: Int?, rawMessage: String?): Boolean {
        val finalMessage = NetworkInterceptorHelper.extractServiceMessage(rawMessage) ?: rawMessage
        if (!NetworkInterceptorHelper.isBanError(code, finalMessage)) {
            return false
        }
        // The fixed text is used when both the extracted and the raw message are null.
        showLoginBanDialog(finalMessage ?: "您的账号被封禁，请联系管理员")
        return true
    }

    private fun showLoginBanDialog(message: String) {
        // Building a dialog on a finishing or destroyed activity would fail, so late network
        // callbacks stop here.
        if (isFinishing || isDestroyed) {
            return
        }

        if (banDialog?.isShowing == true) {
            banDialogMessageView?.text = message
            return
        }

        val dialogView = layoutInflater.inflate(R.layout.dialog_batch_confirm, null)
        val titleView = dialogView.findViewById<TextView>(R.id.tv_dialog_title)
        val messageView = dialogView.findViewById<TextView>(R.id.tv_dialog_message)
        val cancelButton = dialogView.findViewById<View>(R.id.btn_dialog_cancel)
        val confirmButton = dialogView.findViewById<TextView>(R.id.btn_dialog_confirm)

        titleView.text = "用户您好"
        messageView.text = message
        banDialogMessageView = messageView
        cancelButton.visibility = View.GONE
        ((cancelButton.parent as? ViewGroup)?.getChildAt(1))?.visibility = View.GONE
        confirmButton.text = "关闭"
        confirmButton.setOnClickListener {
            dismissBanDialog()
        }

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()
        // Back and outside taps cannot close the dialog. Only the close button can, through
        // dismissBanDialog, which also clears the references.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
        banDialog = dialog
    }

    /**
     * Clearing both references lets the next ban error build a new dialog instead of writing into
     * a dismissed one.
     */
    private fun dismissBanDialog() {
        banDialog?.dismiss()
        banDialog = null
        banDialogMessageView = null
    }

    /**
     * The phone is always set. The password field and checkbox change only in PASSWORD_LOGIN, so
     * picking an account in another mode leaves the typed password alone.
     */
    private fun applyPhoneSelection(phone: String, savedPassword: String, rememberPassword: Boolean) {
        etPhone.setText(phone)
        etPhone.setSelection(etPhone.text.length)
        if (currentState == LoginState.PASSWORD_LOGIN) {
            if (rememberPassword && savedPassword.isNotBlank()) {
                etPassword.setText(savedPassword)
                etPassword.setSelection(etPassword.text.length)
                cbRememberPassword.isChecked = true
            } else {
                etPassword.text?.clear()
                cbRememberPassword.isChecked = false
            }
        }
    }

    /**
     * Looks for an exact match on the trimmed phone. When no match is remembered, the field is
     * cleared only if clearWhenNoHistory is true, and the call in this class passes false.
     */
    private fun applyRememberedPasswordForCurrentPhone(clearWhenNoHistory: Boolean) {
        val currentPhone = etPhone.text.toString().trim()
        val historyItem = loginHistoryItems.firstOrNull { it.phone == currentPhone }
        if (historyItem != null && historyItem.rememberPassword && historyItem.password.isNotBlank()) {
            etPassword.setText(historyItem.password)
            etPassword.setSelection(etPassword.text.length)
            cbRememberPassword.isChecked = true
        } else if (clearWhenNoHistory) {
            etPassword.text?.clear()
            cbRememberPassword.isChecked = false
        }
    }

    private fun togglePhoneHistoryPopup() {
        if (phoneHistoryPopup != null) {
            dismissPhoneHistoryPopup()
        } else {
            showPhoneHistoryPopup()
        }
    }

    /**
     * Shows nothing when there is no history. The popup width is read from the anchor when it
     * opens, and the adapter and click handler both use loginHistoryItems, so a row position maps
     * to the same entry.
     */
    private fun showPhoneHistoryPopup() {
        if (loginHistoryItems.isEmpty()) {
            return
        }

        // Closes any previous popup so only one is ever attached to the anchor.
        dismissPhoneHistoryPopup()

        val popupWindow = ListPopupWindow(this).apply {
            anchorView = layoutPhoneInput
            width = layoutPhoneInput.width
            height = ViewGroup.LayoutParams.WRAP_CONTENT
            isModal = true
            verticalOffset = dpToPx(6)
            setBackgroundDrawable(ContextCompat.getDrawable(this@LoginActivity, R.drawable.popup_background))
            setAdapter(LoginHistoryAdapter(loginHistoryItems))
            setOnItemClickListener { _, _, position, _ ->
                loginHistoryItems.getOrNull(position)?.let { item ->
                    applyPhoneSelection(item.phone, item.password, item.rememberPassword)
                }
                dismissPhoneHistoryPopup()
            }
            // Also runs when the popup closes from an outside tap. It resets the arrow and the
            // field, so the next toggle opens the popup again.
            setOnDismissListener {
                ivPhoneHistory.animate().rotation(0f).setDuration(150).start()
                phoneHistoryPopup = null
            }
            show()
        }

        // Assigned after show() so the field is non-null only for a popup that is actually open.
        phoneHistoryPopup = popupWindow
        ivPhoneHistory.animate().rotation(180f).setDuration(150).start()
    }

    /**
     * Does nothing when no popup is open. It is called on every mode change and in onDestroy.
     */
    private fun dismissPhoneHistoryPopup() {
        phoneHistoryPopup?.dismiss()
        phoneHistoryPopup = null
    }

    private fun updatePhoneHistoryVisibility() {
        // The arrow is hidden when there is no history, because showPhoneHistoryPopup would show
        // nothing anyway.
        ivPhoneHistory.visibility = if (loginHistoryItems.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun dpToPx(dp: Int): Int {
        // The fractional part is dropped: 6 dp at density 2.75 gives 16.5, which becomes 16 px.
        return (dp * resources.displayMetrics.density).toInt()
    }

    private fun formatLoginHistoryTime(timestamp: Long): String {
        // Zero or negative times, as used for entries rebuilt from the single-account keys, show
        // the no-record text instead of a date.
        if (timestamp <= 0L) {
            return "最近登录: 暂无记录"
        }
        // Formats in the device's default time zone and locale. A new formatter is created for
        // each call.
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        return "最近登录: ${formatter.format(Date(timestamp))}"
    }

    /**
     * Adapter for the history popup. Rows reuse convertView when the list passes one back.
     */
    private inner class LoginHistoryAdapter(
        private val items: List<LoginHistoryItem>
    ) : BaseAdapter() {

        override fun getCount(): Int = items.size

        override fun getItem(position: Int): LoginHistoryItem = items[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: LayoutInflater.from(parent.context)
                .inflate(R.layout.item_login_history, parent, false)
            val item = getItem(position)

            view.findViewById<TextView>(R.id.tv_history_phone).text = item.phone
            view.findViewById<TextView>(R.id.tv_history_time).text = formatLoginHistoryTime(item.lastLoginTime)
            // The remembered badge uses the same test as applyPhoneSelection: flag set and
            // password not blank.
            view.findViewById<TextView>(R.id.tv_history_badge).visibility =
                if (item.rememberPassword && item.password.isNotBlank()) View.VISIBLE else View.GONE
            // The last row hides its divider so the popup ends without a trailing line.
            view.findViewById<View>(R.id.view_history_divider).visibility =
                if (position == count - 1) View.GONE else View.VISIBLE
            return view
        }
    }

    private fun checkForUpdate() {
        // A dialog is shown only when an update exists and its info is non-null. Confirming it
        // starts the download.
        UpdateManager.checkForUpdate(this) { hasUpdate, updateInfo ->
            if (hasUpdate && updateInfo != null) {
                UpdateManager.showUpdateDialog(this, updateInfo) {
                    UpdateManager.startDownload(this, updateInfo)
                }
            }
        }
    }

    /**
     * Builds one sentence that holds the three bracketed agreement titles and makes each title
     * tappable to open that agreement.
     */
    private fun setupAgreementText() {
        val labels = PublicAgreementHelper.getAgreementLabels(this)
        val userSection = "《${labels.userTitle}》"
        val privacySection = "《${labels.privacyTitle}》"
        val disclaimerSection = "《${labels.disclaimerTitle}》"
        val fullText = "阅读并同意${userSection}和${privacySection}及${disclaimerSection}"

        val spannableString = SpannableString(fullText)

        // 设置点击事件
        bindAgreementSpan(spannableString, fullText, userSection, "agreement.user", labels.userTitle)
        bindAgreementSpan(spannableString, fullText, privacySection, "agreement.privacy", labels.privacyTitle)
        bindAgreementSpan(spannableString, fullText, disclaimerSection, "agreement.disclaimer", labels.disclaimerTitle)

        tvAgreementText.text = spannableString
        // The transparent highlight stops a colored box from flashing on tap. LinkMovementMethod
        // is needed for the ClickableSpans to receive taps at all.
        tvAgreementText.highlightColor = android.graphics.Color.TRANSPARENT
        tvAgreementText.movementMethod = android.text.method.LinkMovementMethod.getInstance()
    }

    /**
     * Attaches the span to the first occurrence of targetText and returns silently when the text
     * is not found. EXCLUSIVE_EXCLUSIVE keeps the style from spreading to text inserted at either
     * edge.
     */
    private fun bindAgreementSpan(
        spannableString: SpannableString,
        fullText: String,
        targetText: String,
        agreementKey: String,
        defaultTitle: String
    ) {
        val startIndex = fullText.indexOf(targetText).takeIf { it >= 0 } ?: return
        val endIndex = startIndex + targetText.length

        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                PublicAgreementHelper.openAgreement(this@LoginActivity, agreementKey, defaultTitle)
            }

            // Replaces the default link look with a blue color and no underline.
            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(this@LoginActivity, android.R.color.holo_blue_light)
                ds.isUnderlineText = false
            }
        }, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /**
     * Agree checks cbAgreement, closes the dialog and then runs onAgreed, so later primary taps
     * skip this dialog. Disagree only closes the dialog, and nothing runs.
     */
    private fun showAgreementDialog(onAgreed: () -> Unit) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_agreement, null)
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        val tvDialogContent = dialogView.findViewById<TextView>(R.id.tv_dialog_content)
        val btnAgree = dialogView.findViewById<Button>(R.id.btn_agree)
        val btnDisagree = dialogView.findViewById<Button>(R.id.btn_disagree)

        val labels = PublicAgreementHelper.getAgreementLabels(this)
        val userTitle = "《${labels.userTitle}》"
        val privacyTitle = "《${labels.privacyTitle}》"
        val disclaimerTitle = "《${labels.disclaimerTitle}》"
        val dialogContent =
            "欢迎使用我们的应用！在使用之前，请您仔细阅读并同意$userTitle、${privacyTitle}和$disclaimerTitle。\n\n您的隐私对我们很重要，我们会按照相关法律法规保护您的个人信息安全。"

        // 设置内容和点击链接
        val spannableString = SpannableString(dialogContent)

        bindAgreementSpan(spannableString, dialogContent, userTitle, "agreement.user", labels.userTitle)
        bindAgreementSpan(spannableString, dialogContent, privacyTitle, "agreement.privacy", labels.privacyTitle)
        bindAgreementSpan(spannableString, dialogContent, disclaimerTitle, "agreement.disclaimer", labels.disclaimerTitle)

        tvDialogContent.text = spannableString
        tvDialogContent.movementMethod = android.text.method.LinkMovementMethod.getInstance()

        btnAgree.setOnClickListener {
            cbAgreement.isChecked = true
            dialog.dismiss()
            onAgreed()
        }

        btnDisagree.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()

        // 设置对话框背景透明
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    /**
     * Cancelling the timer keeps onTick and onFinish from touching views after destroy. The popup
     * and ban dialog are closed so they do not outlive the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        dismissPhoneHistoryPopup()
        countDownTimer?.cancel()
        dismissBanDialog()
    }
}
