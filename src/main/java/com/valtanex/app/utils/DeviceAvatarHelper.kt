/*
 * Fetches a map from config id to image URL once, copies matching URLs onto DeviceInfo objects,
 * and loads those URLs into ImageViews with Glide. Callers ask for the map through
 * ensureConfigImageMap. It either answers from the cache, queues the caller behind a request
 * already in flight, or starts the request, and dispatchCallbacks later drains the queue. Only a
 * non-empty map is cached, so an empty or failed load lets the next caller retry. The cache, the
 * loading flag and the queue are guarded by the object's monitor.
 */
package com.valtanex.app.utils

import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.valtanex.app.R
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.ServerSetting
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.network.model.PurchasePackageResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object DeviceAvatarHelper {

    private const val PACKAGE_SIDE_ANDROID = 4

    private var cachedConfigImageMap: Map<Int, String>? = null
    private var isLoading = false
    private val pendingCallbacks = mutableListOf<(Map<Int, String>) -> Unit>()

    fun enrichDevices(devices: Iterable<DeviceInfo>, onComplete: (() -> Unit)? = null) {
        // A device with no entry or a blank URL keeps its current configImageUrl. onComplete still
        // runs when the load failed and the map is empty.
        ensureConfigImageMap { configImageMap ->
            devices.forEach { device ->
                configImageMap[device.vip_id]
                    ?.takeIf { it.isNotBlank() }
                    ?.let { device.configImageUrl = it }
            }
            onComplete?.invoke()
        }
    }

    fun bindDeviceAvatar(
        imageView: ImageView,
        device: DeviceInfo,
        @DrawableRes placeholderRes: Int = R.drawable.bg_device_default
    ) {
        val imageUrl = device.configImageUrl.trim()
        // Clearing first cancels any earlier Glide load into this view, so a reused view shows the
        // placeholder rather than another device's image.
        if (imageUrl.isBlank()) {
            Glide.with(imageView).clear(imageView)
            imageView.setImageResource(placeholderRes)
            return
        }

        Glide.with(imageView)
            .load(imageUrl)
            .placeholder(placeholderRes)
            .error(placeholderRes)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .centerCrop()
            .into(imageView)
    }

    @Synchronized
    private fun ensureConfigImageMap(callback: (Map<Int, String>) -> Unit) {
        // With a cached map, the callback runs at once on the calling thread while the lock is
        // held.
        cachedConfigImageMap?.let {
            callback(it)
            return
        }

        pendingCallbacks += callback
        // A request is already in flight, and the queued callback will be served when that request
        // finishes.
        if (isLoading) {
            return
        }
        isLoading = true

        RetrofitManager.apiService.getPurchasePackageDisplayAll(PACKAGE_SIDE_ANDROID)
            .enqueue(object : Callback<BaseResponse<PurchasePackageResponse>> {
                override fun onResponse(
                    call: Call<BaseResponse<PurchasePackageResponse>>,
                    response: Response<BaseResponse<PurchasePackageResponse>>
                ) {
                    val configImageMap = if (response.isSuccessful) {
                        response.body()
                            ?.takeIf { it.code == 200 || it.code == 0 }
                            ?.data
                            ?.let(::buildConfigImageMap)
                            ?: emptyMap()
                    } else {
                        emptyMap()
                    }
                    dispatchCallbacks(configImageMap, cacheResult = configImageMap.isNotEmpty())
                }

                override fun onFailure(call: Call<BaseResponse<PurchasePackageResponse>>, t: Throwable) {
                    dispatchCallbacks(emptyMap(), cacheResult = false)
                }
            })
    }

    @Synchronized
    internal fun dispatchCallbacks(configImageMap: Map<Int, String>, cacheResult: Boolean) {
        if (cacheResult) {
            cachedConfigImageMap = configImageMap
        }
        isLoading = false
        val callbacks = pendingCallbacks.toList()
        pendingCallbacks.clear()
        // Iterating over a copy lets a callback call ensureConfigImageMap again, which may add to
        // pendingCallbacks, without disturbing this loop.
        callbacks.forEach { it(configImageMap) }
    }

    internal fun buildConfigImageMap(data: PurchasePackageResponse?): Map<Int, String> {
        return data?.display?.tabs.orEmpty()
            .flatMap { tab ->
                tab.versions.mapNotNull { version ->
                    val imageUrl = resolvePublicUrl(version.config_img.ifBlank { tab.product_img })
                    // An entry is dropped when config_id is null or not positive, or when the
                    // resolved URL is blank. toMap keeps the last URL seen for a repeated
                    // config_id.
                    val configId = version.config_id
                        ?.takeIf { it > 0 }
                        ?.takeIf { imageUrl.isNotBlank() }
                    configId?.to(imageUrl)
                }
            }
            .toMap()
    }

    private fun resolvePublicUrl(rawUrl: String): String {
        if (rawUrl.isBlank()) {
            return ""
        }
        // Absolute URLs pass through unchanged. Other paths are joined to the trimmed server base
        // with exactly one slash, so with base B both "/a.png" and "a.png" become B/a.png.
        if (rawUrl.startsWith("http://") || rawUrl.startsWith("https://")) {
            return rawUrl
        }
        val base = (ServerSetting.baseUrl() ?: "https://app.example/test/").trimEnd('/')
        return if (rawUrl.startsWith("/")) {
            base + rawUrl
        } else {
            "$base/$rawUrl"
        }
    }
}
