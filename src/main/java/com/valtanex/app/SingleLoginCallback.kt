package com.valtanex.app

import android.util.Log
import com.valtanex.app.network.model.BaseResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Result of the periodic single-login check. A session taken over on another device comes back as
 * code 309/310/401, which ResponseInterceptor turns into a logout, so here the outcome is logged.
 */
class SingleLoginCallback : Callback<BaseResponse<Any>> {
    override fun onResponse(call: Call<BaseResponse<Any>>, response: Response<BaseResponse<Any>>) {
        Log.d("DeviceListActivity", "单点登录检查结果: http=${response.code()}, code=${response.body()?.code}")
    }

    override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
        Log.e("DeviceListActivity", "单点登录检查失败", t)
    }
}
