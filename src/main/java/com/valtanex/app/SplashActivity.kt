/*
 * Runs the launch screen: after an 800 ms delay it asks PublicAgreementHelper to fetch public
 * settings, then shows an agreement dialog unless "has_agreed_to_policy" is already set in
 * "app_prefs". Agreeing stores that flag and continues. Declining opens a confirmation dialog that
 * either closes the task or reopens the agreement dialog. Continuing requests the cloud storage
 * config through Retrofit and saves a derived server URL when one can be read. Both the response
 * and failure callbacks then open DeviceListActivity or LoginActivity based on the stored user_id.
 * Most steps recheck isFinishing/isDestroyed because they can run from delayed or network
 * callbacks after the activity has gone.
 */
package com.valtanex.app

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.valtanex.app.manager.UpdateManager
import com.valtanex.app.network.CloudStoreApi
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.CloudStorageConfigResponse
import com.valtanex.app.utils.PublicAgreementHelper
import com.google.gson.Gson
import org.json.JSONArray
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SplashActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "SplashActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 设置全屏显示
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        )
        
        // 设置透明状态栏
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        
        // 设置竖屏方向
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        
        setContentView(R.layout.activity_splash)

        UpdateManager.resetUpdateSessionState()

        // The posted lambda runs on the main thread 800 ms later and holds this activity, so the
        // activity may already be closing by the time it or the settings callback runs.
        Handler(Looper.getMainLooper()).postDelayed({
            PublicAgreementHelper.fetchAndCachePublicSettings(this) {
                // The settings callback can arrive after the user has left, and showing a dialog
                // on a finishing or destroyed activity can fail, so the agreement step is skipped
                // then.
                if (!isFinishing && !isDestroyed) {
                    checkAndShowAgreement()
                }
            }
        }, 800)
    }

    private fun checkAndShowAgreement() {
        if (isFinishing || isDestroyed) return

        // 检查是否已经同意过协议
        val sharedPref = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        // The default of false means a fresh install or cleared app data always sees the agreement
        // dialog.
        val hasAgreed = sharedPref.getBoolean("has_agreed_to_policy", false)

        if (hasAgreed) {
            // 用户已经同意过协议，直接跳转
            proceedToNextActivity()
        } else {
            // 用户第一次进入，显示协议对话框
            showAgreementDialog()
        }
    }

    private fun showAgreementDialog() {
        if (isFinishing || isDestroyed) return
        // 创建自定义对话框布局
        val dialogView = layoutInflater.inflate(R.layout.dialog_agreement, null)
        
        // 获取对话框中的视图
        val tvTitle = dialogView.findViewById<TextView>(R.id.tv_dialog_title)
        val tvContent = dialogView.findViewById<TextView>(R.id.tv_dialog_content)
        val btnAgree = dialogView.findViewById<Button>(R.id.btn_agree)
        val btnDisagree = dialogView.findViewById<Button>(R.id.btn_disagree)

        // 设置标题
        tvTitle.text = "用户协议及隐私政策"
        
        // Each title is wrapped in 《》 so that bindAgreementSpan can find exactly that quoted text
        // inside the message.
        val labels = PublicAgreementHelper.getAgreementLabels(this)
        val quoteUser = "《${labels.userTitle}》"
        val quotePrivacy = "《${labels.privacyTitle}》"
        val quoteDisclaimer = "《${labels.disclaimerTitle}》"
        val plainContent = "欢迎使用我们的应用！在使用之前，请您仔细阅读并同意$quoteUser、${quotePrivacy}和$quoteDisclaimer。\n\n您的隐私对我们很重要，我们会按照相关法律法规保护您的个人信息安全。"
        val spannable = SpannableString(plainContent)
        // The keys passed here are what openAgreement receives when the matching link is tapped,
        // with the plain title as its fallback.
        bindAgreementSpan(spannable, plainContent, quoteUser, "agreement.user", labels.userTitle)
        bindAgreementSpan(spannable, plainContent, quotePrivacy, "agreement.privacy", labels.privacyTitle)
        bindAgreementSpan(spannable, plainContent, quoteDisclaimer, "agreement.disclaimer", labels.disclaimerTitle)
        tvContent.text = spannable
        // Without LinkMovementMethod the TextView would not deliver taps to the ClickableSpans.
        tvContent.movementMethod = LinkMovementMethod.getInstance()

        // 创建对话框
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(false)
            .create()

        // 设置同意按钮事件
        btnAgree.setOnClickListener {
            // The dialog is dismissed before the flag is saved and the config fetch starts, so it
            // is not left attached while navigation proceeds.
            dialog.dismiss()
            // 保存同意状态到SharedPreferences
            saveAgreementStatus(true)
            proceedToNextActivity()
        }

        // 设置不同意按钮事件
        btnDisagree.setOnClickListener {
            // Only one dialog is visible at a time. Cancelling the confirmation calls
            // showAgreementDialog again, which inflates a fresh layout rather than reusing this
            // one.
            dialog.dismiss()
            // 显示确认提示对话框
            showConfirmExitDialog()
        }

        dialog.show()
    }

    /**
     * 弹出确认提示对话框，询问用户是否真的拒绝协议
     */
    private fun showConfirmExitDialog() {
        if (isFinishing || isDestroyed) return
        val dialogView = layoutInflater.inflate(R.layout.dialog_confirm_exit, null)

        val tvTitle = dialogView.findViewById<TextView>(R.id.tv_dialog_title)
        val tvContent = dialogView.findViewById<TextView>(R.id.tv_dialog_content)
        val btnConfirm = dialogView.findViewById<Button>(R.id.btn_confirm)
        val btnCancel = dialogView.findViewById<Button>(R.id.btn_cancel)

        tvTitle.text = "用户须知"
        tvContent.text = "是否确定拒绝协议？\n拒绝后将退出应用。"

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(false)
            .create()

        // finishAffinity closes this activity and the activities below it in the task that share
        // its affinity, so declining leaves no screen of the app open.
        btnConfirm.setOnClickListener {
            dialog.dismiss()
            // 退出当前应用
            finishAffinity()
        }

        btnCancel.setOnClickListener {
            dialog.dismiss()
            // 重新显示协议弹窗
            showAgreementDialog()
        }

        dialog.show()
    }

    /**
     * 保存用户是否同意协议的状态到SharedPreferences
     */
    private fun saveAgreementStatus(agreed: Boolean) {
        val sharedPref = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        editor.putBoolean("has_agreed_to_policy", agreed)
        // apply writes to disk asynchronously, but the new value is visible at once to later reads
        // through SharedPreferences in this process.
        editor.apply()
        
        Log.d("SplashActivity", "保存协议状态: $agreed")
    }

    /**
     * Colours and makes clickable the first occurrence of targetText in content, which must be the
     * same text the SpannableString was built from. If the text is absent, indexOf gives -1 and
     * nothing is styled.
     */
    private fun bindAgreementSpan(
        spannableString: SpannableString,
        content: String,
        targetText: String,
        agreementKey: String,
        defaultTitle: String
    ) {
        val start = content.indexOf(targetText)
        if (start < 0) return
        // The end offset is exclusive. For example, a three-character "《X》" found at index 20
        // spans offsets 20 to 23.
        val end = start + targetText.length
        spannableString.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(this, android.R.color.holo_blue_dark)),
            start,
            end,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // The click span covers the same range as the colour span, so the whole quoted title,
        // brackets included, is both blue and tappable.
        spannableString.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    PublicAgreementHelper.openAgreement(this@SplashActivity, agreementKey, defaultTitle)
                }
            },
            start,
            end,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    /**
     * This is also reached from the agree button, after a dialog dismissal, so the liveness check
     * guards a late tap.
     */
    private fun proceedToNextActivity() {
        if (isFinishing || isDestroyed) return
        
        // 获取云存储服务器配置
        fetchCloudStorageConfig()
    }

    /**
     * 获取云存储服务器配置并更新本地保存的地址
     */
    private fun fetchCloudStorageConfig() {
        val apiService = RetrofitManager.getApiService()
        
        apiService.getCloudStorageConfig().enqueue(object : Callback<BaseResponse<CloudStorageConfigResponse>> {
            override fun onResponse(call: Call<BaseResponse<CloudStorageConfigResponse>>, response: Response<BaseResponse<CloudStorageConfigResponse>>) {
                // Only an HTTP success whose body code is 200 is parsed. Any other response skips
                // straight to navigation without touching the saved URL.
                if (response.isSuccessful && response.body()?.code == 200) {
                    try {
                        val data = response.body()?.data
                        val configInfo = data?.config_info
                        
                        if (configInfo != null) {
                            var cloudStorageServer: String? = null
                            
                            // config_info is handled as a JSON string, as a list, or as any other
                            // object. In each case only the first element's cloud_storage_server
                            // is read, and an empty array leaves it null.
                            if (configInfo is String) {
                                Log.d(TAG, "云存储配置为字符串格式: $configInfo")
                                // JSONArray throws if the string is not a JSON array, and
                                // getString throws if the key is missing. Both are caught below,
                                // so the flow still navigates.
                                val jsonArray = JSONArray(configInfo)
                                if (jsonArray.length() > 0) {
                                    val obj = jsonArray.getJSONObject(0)
                                    cloudStorageServer = obj.getString("cloud_storage_server")
                                }
                            } else if (configInfo is List<*>) {
                                Log.d(TAG, "云存储配置为数组格式: $configInfo")
                                val firstItem = configInfo.firstOrNull()
                                if (firstItem is Map<*, *>) {
                                    // A value that is not a String becomes null through as?, and
                                    // the save below is then skipped.
                                    cloudStorageServer = firstItem["cloud_storage_server"] as? String
                                }
                            } else {
                                // 尝试通过 Gson 序列化再解析
                                Log.d(TAG, "云存储配置为其他格式: ${configInfo::class.java.simpleName}")
                                val gson = Gson()
                                // Other shapes are turned back into JSON text so that they can go
                                // through the same JSONArray path as the string case.
                                val jsonStr = gson.toJson(configInfo)
                                val jsonArray = JSONArray(jsonStr)
                                if (jsonArray.length() > 0) {
                                    val obj = jsonArray.getJSONObject(0)
                                    cloudStorageServer = obj.getString("cloud_storage_server")
                                }
                            }
                            
                            if (!cloudStorageServer.isNullOrEmpty()) {
                                val finalUrl = if (cloudStorageServer.contains(":")) {
                                    "http://$cloudStorageServer"
                                } else {
                                    "http://$cloudStorageServer:9090"
                                }
                                Log.d(TAG, "✅ 云存储服务器地址已更新: $finalUrl")
                                // saveCloudStoreUrl is called only when a non-empty server value
                                // was found.
                                CloudStoreApi.saveCloudStoreUrl(this@SplashActivity, finalUrl)
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "解析云存储配置失败", e)
                    }
                }
                // 无论成功失败，最终都跳转
                navigateToNextScreen()
            }

            // A network failure still moves on, so the splash screen never waits on this request.
            override fun onFailure(call: Call<BaseResponse<CloudStorageConfigResponse>>, t: Throwable) {
                navigateToNextScreen()
            }
        })
    }

    private fun navigateToNextScreen() {
        // The Retrofit callback can arrive after the activity has finished, and starting
        // activities from it then would open a second next screen.
        if (isFinishing || isDestroyed) return
        
        // 验证用户登录状态并跳转
        val sharedPref = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        // A missing id reads as 0, so only a positive stored user_id counts as logged in.
        val userId = sharedPref.getInt("user_id", 0)
        if (userId > 0) {
            startActivity(Intent(this, DeviceListActivity::class.java))
        } else {
            startActivity(Intent(this, LoginActivity::class.java))
        }
        // Finishing removes the splash from the back stack, so Back on the next screen does not
        // return here.
        finish()
    }

    /**
     * Runs the same config-fetch-then-navigate path as proceedToNextActivity.
     */
    private fun checkLoginStatus() {
        proceedToNextActivity()
    }
}
