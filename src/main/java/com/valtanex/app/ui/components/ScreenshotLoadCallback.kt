/*
 * Converts a screenshot reply into a JPEG data URI and passes it to the supplied callback. The
 * callback receives null on a failed call, a non-success body or a missing image, and each
 * response or failure calls it exactly once.
 */
package com.valtanex.app.ui.components

import com.valtanex.app.network.model.BaseResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class ScreenshotLoadCallback(private val callback: (String?) -> Unit) :
        Callback<BaseResponse<*>> {
    override fun onResponse(call: Call<BaseResponse<*>>, response: Response<BaseResponse<*>>) {
        if (response.isSuccessful) {
            val body = response.body()
            val isSuccess = body?.code == 0 || body?.msg?.contains("成功") == true
            if (body != null && isSuccess) {
                // data must be a map holding a non-empty "image" string; anything else falls
                // through to callback(null).
                val data = body.data as? Map<*, *>
                val imageBase64 = data?.get("image") as? String
                if (!imageBase64.isNullOrEmpty()) {
                    callback("data:image/jpeg;base64,$imageBase64")
                    return
                }
            }
        }
        callback(null)
    }

    override fun onFailure(call: Call<BaseResponse<*>>, t: Throwable) {
        // 加载失败时回调 null
        callback(null)
    }
}
