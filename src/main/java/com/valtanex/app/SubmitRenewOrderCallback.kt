/*
 * Handles the result of a renewal order submission made from RenewBottomSheetDialog, cancelling
 * the loading toast first on both callback paths. On a 200 body, the loosely typed data is turned
 * into a Gson tree and read more than once. It is read first as OrderPaymentMeta to decide whether
 * anything is still owed, then as the parameter class for the dialog's chosen payment method. When
 * nothing is owed, the dialog is dismissed with a success toast. Otherwise the order meta is saved
 * on the dialog before the payment call starts. Other codes, HTTP errors and transport failures
 * only log and show a toast.
 */
package com.valtanex.app

import android.util.Log
import android.widget.Toast
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.utils.CustomToast
import com.google.gson.Gson
import java.io.EOFException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 续费订单提交回调
 */
class SubmitRenewOrderCallback(private val loadingToast: Toast, private val dialog: RenewBottomSheetDialog) : Callback<BaseResponse<Any>> {
    override fun onResponse(call: Call<BaseResponse<Any>>, response: Response<BaseResponse<Any>>) {
        // Cancelled before any branch, so the loading text does not outlive the request.
        loadingToast.cancel()
        
        if (response.isSuccessful) {
            // 获取响应体（用于成功响应）
            val responseBody = response.body()
            Log.d("RenewBottomSheet", "续费API响应: $responseBody")
            
            if (responseBody != null && responseBody.code == 200) {
                try {
                    // 解析data字段中的支付参数
                    val gson = Gson()
                    // data is typed Any, so converting it into a JsonElement lets the same payload
                    // be bound to several typed classes below.
                    val dataElement = gson.toJsonTree(responseBody.data) // 将data转换回JsonElement
                    
                    // 先解析通用字段（兼容不同支付方式）
                    val commonMeta = gson.fromJson(dataElement, OrderPaymentMeta::class.java)
                    // 无需支付、已支付或金额为0时，直接提示成功
                    if (commonMeta.payment_required == false || commonMeta.paid == true || (commonMeta.pay_amount ?: -1.0) == 0.0) {
                        // Each toast in this callback is shown only when the dialog's context is
                        // non-null.
                        dialog.context?.let {
                            CustomToast.showShort(it, "续费成功")
                        }
                        dialog.dismiss()
                        return
                    }

                    // 保存订单信息
                    dialog.saveOrderInfo(commonMeta)

                    // 根据支付方式调用相应的支付接口
                    if (dialog.paymentMethod == 2) { // 支付宝支付
                        val alipayParams = gson.fromJson(dataElement, RenewBottomSheetDialog.AlipayPayParams::class.java)
                        Log.d("RenewBottomSheet", "解析后的续费支付宝支付参数: orderNum=${alipayParams.orderNum}")
                        dialog.callAlipay(alipayParams)
                    } else { // 微信支付
                        val wechatParams = gson.fromJson(dataElement, RenewBottomSheetDialog.WechatPayParams::class.java)
                        Log.d("RenewBottomSheet", "解析后的续费支付参数:")
                        Log.d("RenewBottomSheet", "appid: ${wechatParams.appid}")
                        Log.d("RenewBottomSheet", "partnerid: ${wechatParams.partnerid}")
                        Log.d("RenewBottomSheet", "prepayid: ${wechatParams.prepayid}")
                        Log.d("RenewBottomSheet", "packageValue: ${wechatParams.packageValue}")
                        Log.d("RenewBottomSheet", "noncestr: ${wechatParams.noncestr}")
                        Log.d("RenewBottomSheet", "timestamp: ${wechatParams.timestamp}")
                        Log.d("RenewBottomSheet", "sign: ${wechatParams.sign}")
                        Log.d("RenewBottomSheet", "orderNum: ${wechatParams.orderNum}")
                        // The app id is stored on the dialog before the payment call is started.
                        dialog.saveWechatAppId(wechatParams.appid)
                        dialog.callWechatPay(wechatParams)
                    }
                } catch (e: Exception) {
                    Log.e("RenewBottomSheet", "解析支付参数失败", e)
                    dialog.context?.let {
                        CustomToast.showShort(it, "支付参数解析失败: 与服务器连接异常")
                    }
                }
            } else if (responseBody != null && responseBody.code == 422) {
                // 处理422错误，显示"设备不可用，请稍后再试"
                dialog.context?.let {
                    CustomToast.showLong(it, "设备不可用，请稍后再试")
                }
            } else {
                // 其他API错误
                val errorMessage = responseBody?.msg ?: "续费提交失败"
                dialog.context?.let { CustomToast.showShort(it, errorMessage) }
                val statusCode = responseBody?.code
                Log.e("RenewBottomSheet", "API返回错误: $errorMessage, 状态码: $statusCode")
            }
        } else {
            // HTTP请求失败
            val statusCode = response.code()
            try {
                // 尝试获取错误体
                val errorBody = response.errorBody()?.string() ?: "空错误响应"
                Log.e("RenewBottomSheet", "HTTP请求失败[${statusCode}]: $errorBody")

                dialog.context?.let { CustomToast.showShort(it, "提交失败: $errorBody") }
            } catch (e: Exception) {
                // 捕获所有异常
                Log.e("RenewBottomSheet", "解析错误响应失败[${statusCode}]", e)

                dialog.context?.let { CustomToast.showShort(it, "提交失败: 状态码 $statusCode") }
            }
        }
    }

    override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
        loadingToast.cancel()
        Log.e("RenewBottomSheet", "网络请求失败: ${t.javaClass.simpleName} - ${t.message}")
        // This toast is shown for every failure, so an EOFException leads to a second, longer
        // toast after it.
        dialog.context?.let { CustomToast.showShort(it, "网络连接失败") }

        // 特殊处理EOFException
        if (t is EOFException) {
            // The request URL is logged to show which call returned an empty or cut-off body.
            Log.e("RenewBottomSheet", "EOFException: URL=${call.request().url}")

            dialog.context?.let { CustomToast.showLong(it, "服务器返回数据格式错误，请联系客服") }
        }
    }
}
