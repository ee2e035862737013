/*
 * Shows the signed-in user's profile page: a masked phone number as the name, the user ID, the
 * avatar, the real-name status and cloud storage usage, plus buttons that open other screens.
 * onCreate makes the status bar transparent, binds the views, wires the click handlers and bottom
 * tabs, then fetches the profile, and onResume fetches it again. The user ID comes from the
 * "app_prefs" preferences, and the server reply fills the header and storage bar through
 * formatPhoneNumber and updateStorageUsage. The upgrade entry opens a device picker for a result
 * and passes the first chosen device to the upgrade screen, while logout and the bottom tabs
 * restart the task at another activity.
 */
package com.valtanex.app

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.network.model.UserInfo
import com.valtanex.app.utils.CustomToast
import com.valtanex.app.utils.RealNameGuard
import com.valtanex.app.utils.SessionLogoutHelper
import com.valtanex.app.utils.UserAvatarHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileActivity : AppCompatActivity() {
    
    companion object {
        private const val TAG = "ProfileActivity"
        /**
         * Request code that links the device picker opened by the upgrade entry to its result in
         * onActivityResult; onActivityResult ignores results with any other code.
         */
        private const val REQUEST_SELECT_UPGRADE_DEVICE = 1001
        /** 升降级总开关：true 时「升降级」入口提示维护中，不拉起设备选择 */
        private var IS_UPGRADE_DOWNGRADE_UNDER_MAINTENANCE = false
    }

    /**
     * These views are bound in initViews, so onCreate must call initViews before loadUserProfile;
     * reading a lateinit field before it is set throws.
     */
    private lateinit var ivAvatar: ImageView
    private lateinit var tvUsername: TextView
    private lateinit var tvUserId: TextView
    private lateinit var progressStorage: ProgressBar
    private lateinit var tvStorageUsage: TextView
    /**
     * Time in milliseconds of the last back press that showed the exit hint; it starts at 0, so
     * the first press always shows the hint.
     */
    private var lastBackPressTime: Long = 0
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 强制竖屏显示
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        
        // 设置状态栏为透明，实现沉浸式导航栏
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // Clearing the translucent flag and adding this flag lets statusBarColor take effect, so
        // the status bar becomes transparent.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        
        // 内容延伸到状态栏下方
        window.decorView.systemUiVisibility = 
            (android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
             android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        
        setContentView(R.layout.activity_profile)
        
        initViews()
        setupClickListeners()
        setupBottomNavigation()
        loadUserProfile()
    }
    
    private fun initViews() {
        ivAvatar = findViewById(R.id.iv_avatar)
        tvUsername = findViewById(R.id.tv_username)
        tvUserId = findViewById(R.id.tv_user_id)
        progressStorage = findViewById(R.id.progress_storage)
        tvStorageUsage = findViewById(R.id.tv_storage_usage)

        // 先用本地缓存的头像地址显示头像
        UserAvatarHelper.loadAvatar(ivAvatar, UserAvatarHelper.getCachedAvatarUrl(this))
    }
    
    private fun setupClickListeners() {
        // 箭头按钮 - 修改密码
        val headerArrow = findViewById<View>(R.id.btn_header_arrow)
        headerArrow?.setOnClickListener {
            val intent = Intent(this, ChangePasswordActivity::class.java)
            startActivity(intent)
        }
        
        findViewById<View>(R.id.btn_buy_device).setOnClickListener {
            startActivity(Intent(this, PurchaseActivity::class.java))
        }
        
        findViewById<View>(R.id.btn_renew_device).setOnClickListener {
            startActivity(Intent(this, RenewPackageActivity::class.java))
        }
        
        findViewById<View>(R.id.btn_cloud_disk).setOnClickListener {
            startActivity(Intent(this, CloudDiskActivity::class.java))
        }
        
        // 顶部快捷入口：上传文件
        val btnUploadEntry = findViewById<View>(R.id.btn_upload_entry)
        btnUploadEntry?.setOnClickListener {
            startActivity(Intent(this, FileUploadActivity::class.java))
        }

        val btnContactService = findViewById<View>(R.id.btn_contact_service)
        btnContactService?.setOnClickListener {
            startActivity(Intent(this, ContactServiceActivity::class.java))
        }

        // 账号中心入口：头像、头像右侧箭头
        val accountCenterClick = View.OnClickListener {
            startActivity(Intent(this, AccountCenterActivity::class.java))
        }
        // One shared listener opens the account center from both the header row and the avatar.
        findViewById<View>(R.id.layout_profile_header)?.setOnClickListener(accountCenterClick)
        headerArrow?.setOnClickListener(accountCenterClick)
        findViewById<View>(R.id.iv_avatar)?.setOnClickListener(accountCenterClick)
        
        // 订单记录 -> 订单列表（直接进入，不选择类型）
        findViewById<View>(R.id.btn_order_record)?.setOnClickListener {
            startActivity(Intent(this, OrderListActivity::class.java))
        }
        
        // 兑换记录 -> 兑换记录列表（直接进入，不选择类型）
        findViewById<View>(R.id.btn_exchange_record)?.setOnClickListener {
            startActivity(Intent(this, ExchangeRecordActivity::class.java))
        }
        
        // 转让记录
        findViewById<View>(R.id.btn_transfer_record_grid)?.setOnClickListener {
            startActivity(Intent(this, TransferRecordActivity::class.java))
        }
        
        // 授权记录
        findViewById<View>(R.id.btn_auth_record_grid)?.setOnClickListener {
            startActivity(Intent(this, AuthRecordActivity::class.java))
        }
        
        // 换货记录
        findViewById<View>(R.id.btn_replace_record_grid)?.setOnClickListener {
            startActivity(Intent(this, DeviceReplaceRecordActivity::class.java))
        }
        
        // 优惠券
        findViewById<View>(R.id.btn_coupons)?.setOnClickListener {
            startActivity(Intent(this, CouponActivity::class.java))
        }
        
        // 兑换 -> 兑换类型选择页面
        findViewById<View>(R.id.btn_redeem_device)?.setOnClickListener {
            startActivity(Intent(this, RedemptionTypeActivity::class.java))
        }

        // 升降级入口：维护时提示，不显示设备选择页
        findViewById<View>(R.id.btn_upgrade_device)?.setOnClickListener {
            // While the switch is on, a click only shows a maintenance toast and returns, so no
            // picker opens.
            if (IS_UPGRADE_DOWNGRADE_UNDER_MAINTENANCE) {
                CustomToast.showShort(this, "功能正在维护中")
                return@setOnClickListener
            }
            // These extras set the picker to single selection with its own title and
            // empty-selection hint; the chosen devices come back in onActivityResult.
            val intent = Intent(this, DeviceTransferSelectActivity::class.java)
            intent.putExtra("title", "选择升降级设备")
            intent.putExtra("single_select", true)
            intent.putExtra("empty_selection_tip", "请选择要升降级的设备")
            startActivityForResult(intent, REQUEST_SELECT_UPGRADE_DEVICE)
        }
        
        // 设备授权 -> 设备授权列表
        findViewById<View>(R.id.btn_device_auth_list)?.setOnClickListener {
            startActivity(Intent(this, DeviceAuthActivity::class.java))
        }
        
        // 设备转让 -> 设备转让列表
        findViewById<View>(R.id.btn_device_transfer_list)?.setOnClickListener {
            startActivity(Intent(this, DeviceTransferActivity::class.java))
        }
        
        findViewById<View>(R.id.layout_settings).setOnClickListener {
            val intent = Intent(this, SettingsActivity::class.java)
            startActivity(intent)
        }
        
        // 关于我们
        val btnAboutUs = findViewById<View>(R.id.btn_about_us)
        btnAboutUs?.setOnClickListener {
            val intent = Intent(this, AboutActivity::class.java)
            startActivity(intent)
        }
        
        findViewById<View>(R.id.card_logout).setOnClickListener {
            showLogoutDialog()
        }
    }
    
    private fun showLogoutDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_logout, null)
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        // A transparent window background shows only the inflated layout's own background instead
        // of the default dialog frame.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        dialogView.findViewById<View>(R.id.btn_cancel).setOnClickListener {
            dialog.dismiss()
        }

        // The dialog is dismissed first so that it is not left attached to the activity that
        // performLogout finishes.
        dialogView.findViewById<View>(R.id.btn_confirm).setOnClickListener {
            dialog.dismiss()
            performLogout()
        }

        dialog.show()
    }

    private fun performLogout() {
        SessionLogoutHelper.clearSessionPreservingLoginMemory(this)

        CustomToast.showShort(this, "已退出登录")

        // NEW_TASK with CLEAR_TASK removes this activity and every other activity from the task,
        // so pressing back on the login screen cannot return here.
        val intent = Intent(this, LoginActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
        finish()
    }
    
    /**
     * onResume also runs right after onCreate, so the profile is requested on first display and
     * again each time the user comes back from another screen.
     */
    override fun onResume() {
        super.onResume()
        // 返回页面时刷新用户信息
        loadUserProfile()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_SELECT_UPGRADE_DEVICE && resultCode == RESULT_OK) {
            // API 33 and later use the typed extra reader; older versions use the deprecated
            // generic reader with the same "selected_devices" key.
            val devices = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                data?.getParcelableArrayListExtra("selected_devices", DeviceInfo::class.java)
            } else {
                @Suppress("DEPRECATION")
                data?.getParcelableArrayListExtra<DeviceInfo>("selected_devices")
            }
            // A missing intent, a missing list or an empty list ends here with no action;
            // otherwise only the first device is passed on, wrapped in a new one-element list
            // under the same key.
            val device = devices?.firstOrNull() ?: return
            val intent = Intent(this, DeviceUpgradeActivity::class.java)
            intent.putParcelableArrayListExtra("selected_devices", arrayListOf(device))
            startActivity(intent)
        }
    }

    override fun onBackPressed() {
        val currentTime = System.currentTimeMillis()
        // The app exits only when two presses fall within 2000 ms. For example, presses at 10000
        // and 11500 differ by 1500, so the second press exits. A press at 12500 after a hint at
        // 10000 differs by 2500, so it shows the hint again and resets the timer.
        if (currentTime - lastBackPressTime > 2000) {
            CustomToast.showShort(this, "再按一次退出应用")
            lastBackPressTime = currentTime
        } else {
            super.onBackPressed()
        }
    }
    
    /**
     * Each tab clears the task and starts its screen as the only activity in it. The flag and
     * overridePendingTransition(0, 0) both turn off the animation, then this activity finishes.
     */
    private fun setupBottomNavigation() {
        // 设备中心（首页）
        findViewById<View>(R.id.nav_home).setOnClickListener {
            val intent = Intent(this, DeviceListActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            }
            startActivity(intent)
            overridePendingTransition(0, 0)
            finish()
        }
        
        // 应用中心
        findViewById<View>(R.id.nav_discovery).setOnClickListener {
            val intent = Intent(this, DiscoveryActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            }
            startActivity(intent)
            overridePendingTransition(0, 0)
            finish()
        }
    }
    
    /**
     * Returns 0 when no ID is stored, and loadUserProfile treats 0 as logged out.
     */
    private fun getUserId(): Int {
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        return prefs.getInt("user_id", 0)
    }
    
    /**
     * The ID line is written before any check, so a logged-out user sees "ID: 0". A nonzero ID
     * starts an asynchronous request, and its callback fills in the rest of the page.
     */
    private fun loadUserProfile() {

        val userId = getUserId()
        
        Log.d(TAG, "加载用户信息: userId=$userId")
        
        tvUserId.text = "ID: $userId"
        
        // No request is sent for ID 0; the name shows the not-logged-in text.
        if (userId == 0) {
            tvUsername.text = "未登录"
            return
        }
        
        // 调用API获取用户信息
        RetrofitManager.getApiService().getUserInfo(userId).enqueue(object : Callback<BaseResponse<UserInfo>> {
            // HTTP success with code 200 updates the page from data. A different code or an HTTP
            // error sets the name to "用户<id>". Code 200 with null data changes nothing, so the
            // previous text stays.
            override fun onResponse(call: Call<BaseResponse<UserInfo>>, response: Response<BaseResponse<UserInfo>>) {
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body?.code == 200) {
                        body.data?.let { userInfo ->
                            RealNameGuard.persistUserInfoState(this@ProfileActivity, userInfo)
                            // The URL is cached before the avatar loads, so initViews can show the
                            // same avatar on the next launch before the request returns.
                            UserAvatarHelper.cacheAvatarUrl(this@ProfileActivity, userInfo.head_img_url)
                            UserAvatarHelper.loadAvatar(ivAvatar, userInfo.head_img_url)

                            val phone = formatPhoneNumber(userInfo.phone)
                            tvUsername.text = phone

                            val tvVerifiedStatus = findViewById<TextView>(R.id.tv_verified_status)
                            // Green marks a completed real-name check and gold marks an incomplete
                            // one.
                            if (userInfo.hasCompletedRealName()) {
                                tvVerifiedStatus.text = "已实名"
                                tvVerifiedStatus.setTextColor(android.graphics.Color.parseColor("#4CAF50"))
                            } else {
                                tvVerifiedStatus.text = "未实名"
                                tvVerifiedStatus.setTextColor(android.graphics.Color.parseColor("#FFD700"))
                            }
                            updateStorageUsage(userInfo.used_storage, userInfo.max_storage)
                        }
                    } else {
                        Log.e(TAG, "获取用户信息失败: ${body?.msg}")
                        tvUsername.text = "用户$userId"
                    }
                } else {
                    Log.e(TAG, "获取用户信息失败: ${response.code()}")
                    tvUsername.text = "用户$userId"
                }
            }
            
            // Calls that produce no HTTP response end here instead of in onResponse; besides the
            // fallback name, the user also gets a retry toast.
            override fun onFailure(call: Call<BaseResponse<UserInfo>>, t: Throwable) {
                Log.e(TAG, "获取用户信息失败", t)
                CustomToast.showShort(this@ProfileActivity, "网络错误，请重试")
                tvUsername.text = "用户$userId"
            }
        })
    }
    
    /**
     * 更新云盘存储使用率
     */
    private fun updateStorageUsage(usedStorage: Long, maxStorage: Long) {
        // A zero or negative capacity would divide by zero in the percentage, so this case shows
        // zero usage and an empty bar instead.
        if (maxStorage <= 0) {
            tvStorageUsage.text = "已使用0.00GB/0GB"
            progressStorage.progress = 0
            return
        }
        
        // 将字节转换为GB（1GB = 1024 * 1024 * 1024 字节）
        val bytesPerGB = 1024.0 * 1024.0 * 1024.0
        // Bytes are converted to GiB by dividing by 1024^3. For example, used 5368709120 and max
        // 10737418240 give 5.00 and 10, shown as "已使用5.00GB/10GB", with a percentage of 50.
        val usedGB = usedStorage / bytesPerGB
        // The percentage below is cut down by toInt, so 99.9 becomes 99, and it has no upper cap,
        // so usage above capacity gives a value over 100.
        val maxGB = maxStorage / bytesPerGB
        
        // 计算使用百分比
        val usagePercent = ((usedStorage.toDouble() / maxStorage.toDouble()) * 100).toInt()
        
        // 更新文本显示：已使用x.xxGB/xxGB（整数显示，如 10GB）
        tvStorageUsage.text = String.format("已使用%.2fGB/%.0fGB", usedGB, maxGB)
        
        // 更新进度条
        progressStorage.progress = usagePercent
    }
    
    /**
     * 格式化手机号码为 前3位****后4位 格式
     */
    private fun formatPhoneNumber(phone: String?): String {

        // Null or empty input gets a placeholder name instead of an empty label.
        if (phone.isNullOrEmpty()) return "未知用户"
        
        // 如果手机号长度不是11位，直接返回
        if (phone.length != 11) return phone
        
        // 替换中间4位为*号：3位 + **** + 4位
        val prefix = phone.substring(0, 3)
        // substring(7) keeps indexes 7 to 10, so "13812345678" becomes "138****5678".
        val suffix = phone.substring(7)
        return "$prefix****$suffix"
    }
}
