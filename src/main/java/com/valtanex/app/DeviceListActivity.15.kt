/*
 * Manages a device list screen: it builds name preview rows, keeps a custom scrollbar thumb in
 * step with a scroll view, opens batch pages through intents, restarts data and screenshot
 * refreshes, and loads clarity (bitrate) options from a system settings request. The bitrate path
 * runs loadBitrateConfig, then handleBitrateConfig, then buildBitrateConfigsFromSettings. That
 * last step fills bitrateConfigsByConfigId as a side effect while it returns the flat list, and
 * handleBitrateConfig then picks defaultBitrateConfig. Any request, response or parse failure ends
 * in applyFallbackBitrateConfig. gridAdapter and progressBar must be set before refreshAllData or
 * hideLoading runs.
 */
package com.valtanex.app

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.valtanex.app.adapter.DeviceGridAdapter
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.BitrateConfig
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.network.model.PurchasePackageUiMapper
import com.valtanex.app.network.model.SystemSettingItem
import com.valtanex.app.network.model.SystemSettingListData
import com.valtanex.app.network.model.SystemSettingListRequest
import com.valtanex.app.utils.PublicAgreementHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeviceListActivity : AppCompatActivity() {
    internal lateinit var gridAdapter: DeviceGridAdapter
    private lateinit var progressBar: ProgressBar
    /**
     * Flat list of clarity options. handleBitrateConfig refills it in place, so the list instance
     * itself never changes.
     */
    private var bitrateConfigList = mutableListOf<BitrateConfig>()
    /**
     * Option lists keyed by a profile's positive config_id. The map is rebuilt on each parse and
     * emptied when parsing throws.
     */
    private val bitrateConfigsByConfigId = mutableMapOf<Int, List<BitrateConfig>>()
    /**
     * Set to the entry whose name matches the saved quality name, otherwise the first entry. It
     * stays null until a non-empty list has been handled.
     */
    private var defaultBitrateConfig: BitrateConfig? = null

    /**
     * The container is cleared on every call, so repeated calls replace rows instead of adding to
     * them. An empty list hides the whole section.
     */
    internal fun renderPreviewList(previewContainer: LinearLayout, previewSection: View, names: List<String>) {
        previewContainer.removeAllViews()
        if (names.isEmpty()) {
            previewSection.visibility = View.GONE
            return
        }
        previewSection.visibility = View.VISIBLE
        names.forEachIndexed { index, name ->
            previewContainer.addView(TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    34.dpToPx()
                ).apply {
                    // Only rows after the first get the 8dp top margin, so spacing appears between
                    // rows and never above the first one.
                    if (index > 0) topMargin = 8.dpToPx()
                }
                gravity = Gravity.CENTER_VERTICAL
                setPadding(8.dpToPx(), 0, 8.dpToPx(), 0)
                text = name
                textSize = 15f
                setTextColor(Color.parseColor("#555555"))
            })
        }
    }

    internal fun syncBatchRenamePreviewScrollbar(
        scrollView: ScrollView,
        contentView: View,
        trackView: View,
        thumbView: View
    ) {
        // Runs after the next layout pass, so the measured heights used below are current rather
        // than zero.
        scrollView.post {
            val viewportHeight = scrollView.height
            val contentHeight = contentView.height
            val maxScroll = (contentHeight - viewportHeight).coerceAtLeast(0)
            // The scrollbar is hidden when the views are unmeasured or the content fits, which
            // also keeps maxScroll from being zero in the division below.
            if (viewportHeight <= 0 || contentHeight <= viewportHeight || maxScroll == 0) {
                trackView.visibility = View.GONE
                thumbView.visibility = View.GONE
                return@post
            }

            trackView.visibility = View.VISIBLE
            thumbView.visibility = View.VISIBLE

            // Falls back to the viewport height minus 48dp while the track has no measured height.
            val trackHeight = trackView.height.takeIf { it > 0 } ?: (viewportHeight - 48.dpToPx())
            // Thumb size is proportional to the visible fraction. For example, viewport 400,
            // content 1000 and track 352 give 140.8, truncated to 140, then clamped to at least
            // 36dp and at most the track.
            val thumbHeight = (viewportHeight.toFloat() / contentHeight * trackHeight)
                .toInt()
                .coerceAtLeast(36.dpToPx())
                .coerceAtMost(trackHeight)
            val thumbTravel = (trackHeight - thumbHeight).coerceAtLeast(0)
            // Thumb offset is its free travel scaled by scroll progress. For example, travel 212
            // with scrollY 300 of maxScroll 600 gives 106.
            val thumbTop = (thumbTravel * (scrollView.scrollY.toFloat() / maxScroll.toFloat())).toInt()

            val layoutParams = thumbView.layoutParams as FrameLayout.LayoutParams
            layoutParams.height = thumbHeight
            // The cast requires the thumb to sit in a FrameLayout. Adding trackView.top places the
            // thumb relative to the track, not the parent's top edge.
            layoutParams.topMargin = trackView.top + thumbTop
            thumbView.layoutParams = layoutParams
        }
    }

    private fun openBatchAppOperationPage(selectedDevices: List<DeviceInfo>, operationMode: String) {
        val intent = Intent(this, BatchUninstallActivity::class.java)
        // Only the phone_id values are passed, as an int array, together with the mode string for
        // the target page.
        intent.putExtra("extra_selected_device_ids", selectedDevices.map { it.phone_id }.toIntArray())
        intent.putExtra("extra_operation_mode", operationMode)
        startActivity(intent)
    }

    private fun refreshAllData() {
        showLoading()
        // The settings callback redraws the grid only while the activity is not finishing or
        // destroyed.
        PublicAgreementHelper.fetchAndCachePublicSettings(this) {
            if (!isFinishing && !isDestroyed) {
                gridAdapter.notifyDataSetChanged()
            }
        }
        // Periodic work is stopped and pending screenshot requests cancelled before the cache is
        // cleared. Only after that are visible screenshots requested again.
        stopPeriodicDeviceRefresh()
        stopPeriodicScreenshotRefresh()
        cancelAllScreenshotRequests()
        gridAdapter.clearScreenshotCache()
        refreshVisibleDevicesScreenshots(true)
        // The device reload and both periodic refreshes restart 150 ms later on the main looper,
        // after the clearing steps above.
        Handler(Looper.getMainLooper()).postDelayed({
            loadDeviceData()
            startPeriodicDeviceRefresh()
            startPeriodicScreenshotRefresh()
        }, 150L)
    }

    private fun showBatchOperationDialog() {
        // Bottom sheet style dialog. Each button below starts its own activity and then dismisses
        // the dialog.
        val dialog = Dialog(this, R.style.BottomDialogStyle)
        val view = layoutInflater.inflate(R.layout.dialog_batch_operation, null)
        dialog.setContentView(view)

        val window = dialog.window
        // The window can be null, so size and gravity are applied only when it exists. Width fills
        // the screen and height wraps the content.
        window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        window?.setGravity(Gravity.BOTTOM)

        view.findViewById<View>(R.id.btn_close).setOnClickListener { dialog.dismiss() }

        view.findViewById<View>(R.id.btn_batch_buy).setOnClickListener {
            startActivity(Intent(this, PurchaseActivity::class.java))
            dialog.dismiss()
        }

        view.findViewById<View>(R.id.btn_batch_spend).setOnClickListener {
            startActivity(Intent(this, BatchRenewActivity::class.java))
            dialog.dismiss()
        }

        view.findViewById<View>(R.id.btn_upload_file).setOnClickListener {
            startActivity(Intent(this, CloudDiskActivity::class.java))
            dialog.dismiss()
        }

        view.findViewById<View>(R.id.btn_restart_device).setOnClickListener {
            startActivity(Intent(this, BatchRestartActivity::class.java))
            dialog.dismiss()
        }

        view.findViewById<View>(R.id.btn_batch_manage).setOnClickListener {
            startActivity(Intent(this, GroupManageActivity::class.java))
            dialog.dismiss()
        }

        view.findViewById<View>(R.id.btn_restore_factory).setOnClickListener {
            startActivity(Intent(this, BatchRestoreFactoryActivity::class.java))
            dialog.dismiss()
        }

        dialog.show()
    }

    internal fun hideLoading() {
        progressBar.visibility = View.GONE
    }


    /**
     * 加载码率配置
     */
    private fun loadBitrateConfig() {
        // Asks the settings endpoint for the display clarity entries. Any result ends in either
        // handleBitrateConfig or the fallback.
        RetrofitManager.apiService.getSystemSettingList(
            SystemSettingListRequest(
                "display",
                "clarity",
                1,
                20
            )
        ).enqueue(object : Callback<BaseResponse<SystemSettingListData>> {
            override fun onResponse(
                call: Call<BaseResponse<SystemSettingListData>>,
                response: Response<BaseResponse<SystemSettingListData>>
            ) {
                // An HTTP error, a null body, or a code that PurchasePackageUiMapper does not
                // accept as success each leads to applyFallbackBitrateConfig.
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null && PurchasePackageUiMapper.isSuccess(body.code)) {
                        val data = body.data
                        handleBitrateConfig(data.list)
                    } else {
                        Log.e("DeviceListActivity", "获取码率配置失败: ${body?.msg}")
                        // 使用兜底配置
                        applyFallbackBitrateConfig()
                    }
                } else {
                    Log.e("DeviceListActivity", "获取码率配置网络请求失败: ${response.code()}")
                    // 使用兜底配置
                    applyFallbackBitrateConfig()
                }
            }

            // Connection errors or exceptions thrown by the call also fall back, so the screen
            // always ends up with some configuration.
            override fun onFailure(call: Call<BaseResponse<SystemSettingListData>>, t: Throwable) {
                Log.e("DeviceListActivity", "获取码率配置网络连接失败", t)
                // 使用兜底配置
                applyFallbackBitrateConfig()
            }
        })
    }

    /**
     * 处理码率配置
     */
    private fun handleBitrateConfig(settings: List<SystemSettingItem>) {
        val fetchedConfigs = buildBitrateConfigsFromSettings(settings)
        // An empty parse result triggers the fallback and leaves bitrateConfigList as it was.
        if (fetchedConfigs.isEmpty()) {
            Log.e("DeviceListActivity", "公共配置画质为空，使用兜底配置")
            applyFallbackBitrateConfig()
            return
        }
        
        bitrateConfigList.clear()
        bitrateConfigList.addAll(fetchedConfigs)
        
        Log.d("DeviceListActivity", "公共配置画质数量: ${bitrateConfigList.size}")
        
        // 打印所有画质信息
        bitrateConfigList.forEachIndexed { index, config ->
            Log.d("DeviceListActivity", "配置 ${index + 1}:")
            Log.d("DeviceListActivity", "  ID: ${config.id}")
            Log.d("DeviceListActivity", "  名称: ${config.name}")
            Log.d("DeviceListActivity", "  最大分辨率: ${config.maxSize}")
            Log.d("DeviceListActivity", "  视频码率: ${config.videoBitRate}")
            Log.d("DeviceListActivity", "  音频码率: ${config.audioBitRate}")
            Log.d("DeviceListActivity", "  帧率: ${config.fps}")
            Log.d("DeviceListActivity", "----------------------------------------")
        }
        
        // 查找保存的清晰度名称对应的配置
        val lastStreamQualityName = getLastStreamQualityName()
        // If the saved name is, for example, missing from the list, the first entry is chosen.
        // Saving that name afterwards means the stored name matches a real entry whenever the list
        // is non-empty.
        defaultBitrateConfig = bitrateConfigList.find { it.name == lastStreamQualityName }
            ?: bitrateConfigList.firstOrNull() // 如果找不到匹配的，使用第一个
        
        // 保存当前选择的清晰度名称
        defaultBitrateConfig?.name?.let { saveLastStreamQualityName(it) }
        
        Log.d("DeviceListActivity", "设置默认码率配置: ${defaultBitrateConfig?.name}")
    }

    private fun buildBitrateConfigsFromSettings(settings: List<SystemSettingItem>): List<BitrateConfig> {
        // Uses the first setting that is enabled and public and whose key is either exactly
        // display.clarity or contains clarity under the display category. If none matches, the
        // result is an empty list.
        val clarity = settings.firstOrNull {
            it.enabled == 1 &&
                it.isPublic == 1 &&
                (it.key == "display.clarity" || (it.category == "display" && it.key.contains("clarity")))
        } ?: return emptyList()

        return try {
            // A missing or non-object value returns empty before the map is cleared, so existing
            // map entries stay in place in that case.
            val jsonObject = clarity.value?.takeIf { it.isJsonObject }?.asJsonObject ?: return emptyList()
            val resultList = mutableListOf<BitrateConfig>()
            bitrateConfigsByConfigId.clear()
            val maxSizes = jsonObject.getAsJsonArray("option_max_sizes")
            val options = jsonObject.getAsJsonArray("options")
            options?.forEachIndexed { index, item ->
                val raw = item.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
                val fallbackName = "画质${index + 1}"
                // option_max_sizes is matched to options by index. A missing, non-numeric or
                // non-positive entry becomes 1080.
                val maxSize = maxSizes
                    ?.takeIf { index < it.size() }
                    ?.get(index)
                    ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
                    ?.asInt
                    ?.takeIf { it > 0 }
                    ?: 1080
                // The id is clarity.id × 100 + index + 1, so clarity id 7 and option index 2 give
                // 703. Options that cannot be parsed are skipped.
                parseClarityConfigText(raw, clarity.id * 100 + index + 1, fallbackName, maxSize)
                    ?.let { resultList.add(it) }
            }

            jsonObject.getAsJsonArray("profiles")?.forEachIndexed { profileIndex, profileElement ->
                val profile = profileElement.takeIf { it.isJsonObject }?.asJsonObject ?: return@forEachIndexed
                // A profile is skipped unless it is an object with a positive numeric config_id.
                val configId = profile.get("config_id")
                    ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
                    ?.asInt
                    ?.takeIf { it > 0 } ?: return@forEachIndexed
                val profileConfigs = mutableListOf<BitrateConfig>()
                profile.getAsJsonArray("options")?.forEachIndexed { optionIndex, optionElement ->
                    parseClarityProfileOption(
                        optionElement,
                        clarity.id * 10000 + profileIndex * 100 + optionIndex + 1,
                        "画质${optionIndex + 1}"
                    )?.let { profileConfigs.add(it) }
                }
                // Profiles with no parsable options are not stored, so every map value is
                // non-empty.
                if (profileConfigs.isNotEmpty()) {
                    bitrateConfigsByConfigId[configId] = profileConfigs
                }
            }

            if (resultList.isEmpty()) {
                // When there are no flat options, the first stored profile's list is used.
                // mutableMapOf keeps insertion order, so this is the earliest valid profile.
                bitrateConfigsByConfigId.values.firstOrNull() ?: emptyList()
            } else {
                resultList
            }
        } catch (e: Exception) {
            Log.e("DeviceListActivity", "解析公共配置画质失败", e)
            // Any parse exception empties the map and returns an empty list, which makes
            // handleBitrateConfig use the fallback.
            bitrateConfigsByConfigId.clear()
            emptyList()
        }
    }
}
