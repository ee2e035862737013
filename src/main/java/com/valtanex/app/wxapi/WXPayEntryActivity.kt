/*
 * Handles WeChat Pay results: onCreate builds the IWXAPI from the app id stored in "app_prefs" and
 * passes the launching intent to it, onNewIntent does the same for later intents, and the SDK then
 * calls onResp. For pay responses, onResp shows a toast for the error code, asks the server to
 * confirm the order on success, clears the in-progress flag, and then returnToSourceActivity
 * reopens the screen named under "payment_source_activity" and finishes. The keys current_order_id
 * and payment_source_activity are only read here. When they are missing, the server is not
 * notified and DeviceListActivity is shown instead.
 */
package com.valtanex.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.valtanex.app.DeviceListActivity
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.utils.CustomToast
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 微信支付回调Activity
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    private val TAG = "WXPayEntryActivity"
    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val sharedPreferences = getSharedPreferences("app_prefs", MODE_PRIVATE)
        // If the key was never stored, this falls back to an empty string, and the elvis operator
        // also turns a null result into that string.
        val appId = sharedPreferences.getString("wx_app_id", "") ?: ""

        api = WXAPIFactory.createWXAPI(this, appId, false)

        // If handleIntent throws, the activity finishes at once, so no toast or navigation happens
        // for that intent.
        try {
            api.handleIntent(intent, this)
        } catch (e: Exception) {
            Log.e(TAG, "处理微信支付结果异常", e)
            finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent() in step with the newest delivery. api was already set up in
        // onCreate, which always runs before this.
        setIntent(intent)
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {
        Log.d(TAG, "微信请求: ${req.type}")
    }

    override fun onResp(resp: BaseResp) {
        Log.d(TAG, "微信支付结果: errCode = ${resp.errCode}")

        // Only pay responses are handled. Any other response type gets no toast or navigation, and
        // the activity stays open.
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // The codes follow the SDK's BaseResp.ErrCode values: 0 is OK, -1 a common error, -2 a
            // user cancel and -4 an auth denial.
            when (resp.errCode) {
                0 -> {
                    Log.i(TAG, "支付成功")
                    CustomToast.showShort(this, "支付成功")
                    notifyPaymentSuccess()
                }
                -1 -> {
                    Log.w(TAG, "签名验证失败（测试模式）: ${resp.errStr}")
                    val orderId = getSharedPreferences("app_prefs", MODE_PRIVATE)
                        .getString("current_order_id", "") ?: ""
                    // For -1, an order id starting with "test_order_" gets a long toast that
                    // treats the error as expected, and any other id gets a failure toast. Neither
                    // case notifies the server.
                    if (orderId.startsWith("test_order_")) {
                        CustomToast.showLong(this, "测试模式：签名错误正常，支付流程测试完成")
                        Log.i(TAG, "测试支付回调完成")
                    } else {
                        CustomToast.showShort(this, "签名验证失败")
                    }
                }
                -2 -> {
                    Log.i(TAG, "用户取消支付")
                    CustomToast.showShort(this, "支付已取消")
                }
                -4 -> {
                    Log.i(TAG, "支付认证被拒绝")
                    CustomToast.showShort(this, "支付认证被拒绝")
                }
                else -> {
                    Log.i(TAG, "支付失败: ${resp.errCode}, ${resp.errStr}")
                    CustomToast.showShort(this, "支付失败: ${resp.errStr}")
                }
            }

            // The in-progress flag is cleared for every pay result, successful or not, before
            // navigating away.
            getSharedPreferences("app_prefs", MODE_PRIVATE)
                .edit().remove("is_payment_in_progress").apply()
            Log.d(TAG, "已清除支付状态标记")

            // 支付完成后自动返回到支付来源Activity
            returnToSourceActivity()
        }
    }

    /**
     * 支付完成后返回到支付来源Activity
     */
    private fun returnToSourceActivity() {
        try {
            val sharedPreferences = getSharedPreferences("app_prefs", MODE_PRIVATE)
            val sourceActivityClassName = sharedPreferences.getString("payment_source_activity", "")

            if (!sourceActivityClassName.isNullOrEmpty()) {
                Log.d(TAG, "返回到支付来源Activity: $sourceActivityClassName")

                // Only these three class names are recognised. Any other stored value leads to
                // DeviceListActivity, so a new paying screen has to be added here to be returned
                // to.
                val intent = when (sourceActivityClassName) {
                    "com.valtanex.app.DeviceUpgradeActivity" -> {
                        Intent(this, Class.forName("com.valtanex.app.DeviceUpgradeActivity"))
                    }
                    "com.valtanex.app.RenewPackageActivity" -> {
                        Intent(this, Class.forName("com.valtanex.app.RenewPackageActivity"))
                    }
                    "com.valtanex.app.PurchaseActivity" -> {
                        Intent(this, Class.forName("com.valtanex.app.PurchaseActivity"))
                    }
                    else -> {
                        Log.w(TAG, "未知的源Activity: $sourceActivityClassName，返回到设备列表页面")
                        Intent(this, DeviceListActivity::class.java)
                    }
                }

                // If the target is already in the back stack, the activities above it are removed
                // and the existing instance receives onNewIntent rather than being recreated.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            } else {
                Log.w(TAG, "未找到支付来源Activity，返回到设备列表页面")
                val intent = Intent(this, DeviceListActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            }

            // The source key is removed only after startActivity succeeds. On the exception path
            // it stays stored.
            sharedPreferences.edit().remove("payment_source_activity").apply()
            finish()

        } catch (e: Exception) {
            // Any failure, such as Class.forName not finding the class, falls back to
            // DeviceListActivity so the user is not left on this blank screen.
            Log.e(TAG, "返回源Activity时出错", e)
            val intent = Intent(this, DeviceListActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
            finish()
        }
    }

    /**
     * 通知服务器支付成功
     */
    private fun notifyPaymentSuccess() {
        // The order id is read again from preferences rather than passed in from onResp.
        val orderId = getSharedPreferences("app_prefs", MODE_PRIVATE)
            .getString("current_order_id", "") ?: ""

        if (orderId.isEmpty()) {
            Log.e(TAG, "订单ID为空，无法通知服务器支付成功")
            return
        }

        val apiService = RetrofitManager.apiService

        val call = apiService.notifyPaymentSuccess(orderId)
        // The call runs asynchronously and the activity finishes right afterwards in
        // returnToSourceActivity, so the outcome is only logged. Success needs both an HTTP
        // success and a body code of 200, and a null body counts as a failure.
        call.enqueue(object : Callback<BaseResponse<Any>> {
            override fun onResponse(
                call: Call<BaseResponse<Any>>,
                response: Response<BaseResponse<Any>>
            ) {
                if (response.isSuccessful) {
                    val responseBody = response.body()
                    if (responseBody?.code == 200) {
                        Log.d(TAG, "通知服务器支付成功")
                    } else {
                        Log.e(TAG, "通知服务器支付失败: ${responseBody?.msg}")
                    }
                } else {
                    Log.e(TAG, "通知服务器支付失败: ${response.code()}")
                }
            }

            override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                Log.e(TAG, "通知服务器支付失败", t)
            }
        })
    }
}
