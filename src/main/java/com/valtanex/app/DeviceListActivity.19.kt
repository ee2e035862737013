/*
 * Runs parts of a device list screen: a horizontally scrolling announcement banner that steps
 * through rolling notices, a node-location label fetched over Retrofit, rotation of base64 images,
 * an update check, and repair of malformed device nicknames. The banner methods share one handler,
 * runnable, config and notice index, and every restart passes through stopAnnouncementAutoScroll
 * so only one scroll loop is live. Node info flows from the loadNodeInfo callback into
 * findMatchingNodeService or showNodeInfoError, and each path writes the label on the UI thread.
 * Nickname repair returns the corrected list at once and sends the changed names to
 * updateDeviceNames.
 */
package com.valtanex.app

import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.valtanex.app.manager.UpdateManager
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.DeviceInfo
import java.util.regex.Pattern

class DeviceListActivity : AppCompatActivity() {

    /**
     * Its scrollX is advanced in small steps while tvAnnouncement is wider than this view.
     */
    private lateinit var announcementScrollView: android.widget.HorizontalScrollView

    private lateinit var announcementLayout: android.widget.LinearLayout
    private lateinit var tvAnnouncement: TextView
    /**
     * The handler and runnable belong to the current scroll loop; stopAnnouncementAutoScroll sets
     * both back to null.
     */
    private var announcementScrollHandler: android.os.Handler? = null
    private var announcementScrollRunnable: Runnable? = null

    private var rollingNoticeConfig: RollingNoticeConfig? = null
    /**
     * Index into the current config's notices; it wraps with modulo, so it stays in range as long
     * as the list is not empty.
     */
    private var rollingNoticeIndex = 0

    companion object {
        /**
         * Held in the companion object, so every instance of the activity shares it; while it is
         * true, hideAnnouncement returns without doing anything.
         */
        private var isAnnouncementClosed = false
    }

    // 顶部公告轮播容器和自动滚动控制。
    private fun startAnnouncementAutoScroll() {
        // Without a config there is nothing to scroll, and the existing loop is left as it is.
        val config = rollingNoticeConfig ?: return
        // Stopping first removes any earlier loop, so two runnables never advance the same view at
        // once.
        stopAnnouncementAutoScroll()
        announcementScrollHandler = android.os.Handler(android.os.Looper.getMainLooper())

        announcementScrollRunnable = object : Runnable {
            override fun run() {
                // This is checked on every tick, so hiding the layout ends the loop because
                // nothing is posted again.
                if (announcementLayout.visibility != View.VISIBLE) return

                val textWidth = tvAnnouncement.width
                val scrollViewWidth = announcementScrollView.width
                // Example: a 900px text in a 600px view gives maxScroll 300, and at 2px per tick
                // it takes about 150 ticks, spaced by scrollSpeedMs, to reach the end.
                val maxScroll = textWidth - scrollViewWidth
                val currentScroll = announcementScrollView.scrollX

                if (maxScroll > 0 && currentScroll < maxScroll) {
                    announcementScrollView.smoothScrollBy(2, 0)
                    announcementScrollHandler?.postDelayed(this, config.scrollSpeedMs)
                } else {
                    // This branch is reached at the end of the text or when the text fits
                    // (maxScroll <= 0). With several notices, it waits displayIntervalMs and then
                    // moves to the next one.
                    if (config.notices.size > 1) {
                        announcementScrollHandler?.postDelayed({
                            // Reads rollingNoticeConfig again, because the config may have been
                            // replaced or cleared during the delay.
                            val latestConfig = rollingNoticeConfig ?: return@postDelayed
                            if (announcementLayout.visibility != View.VISIBLE || latestConfig.notices.isEmpty()) return@postDelayed
                            // With 3 notices, index 2 becomes (2 + 1) % 3 = 0, so the banner
                            // returns to the first notice.
                            rollingNoticeIndex = (rollingNoticeIndex + 1) % latestConfig.notices.size
                            renderCurrentRollingNotice()
                        }, config.displayIntervalMs)
                    } else if (maxScroll > 0) {
                        announcementScrollHandler?.postDelayed({
                            announcementScrollView.scrollTo(0, 0)
                            startAnnouncementAutoScroll()
                        }, config.displayIntervalMs)
                    }
                }
            }
        }
        // The first tick runs 500 ms after start; the widths read in run() are taken at tick time.
        announcementScrollHandler?.postDelayed(announcementScrollRunnable!!, 500)
    }

    private fun hideAnnouncement() {
        if (isAnnouncementClosed) return
        // Wrapped in runOnUiThread so it can be called from callback threads while views are only
        // touched on the main thread.
        runOnUiThread {
            stopAnnouncementAutoScroll()
            // Clearing the config also makes any advance callback that still runs return early,
            // because it reads a null config.
            rollingNoticeConfig = null
            rollingNoticeIndex = 0
            announcementScrollView.scrollTo(0, 0)
            announcementLayout.visibility = View.GONE
        }
    }

    private fun stopAnnouncementAutoScroll() {
        announcementScrollRunnable?.let {
            announcementScrollHandler?.removeCallbacks(it)
        }
        // Passing null removes every message on this handler, including the notice-advance and
        // rewind lambdas, which removeCallbacks on the runnable would not match.
        announcementScrollHandler?.removeCallbacksAndMessages(null)
        announcementScrollHandler = null
        announcementScrollRunnable = null
        Log.d("DeviceListActivity", "停止公告自动滚动")
    }


    // 加载节点信息
    private fun loadNodeInfo(device: DeviceInfo, layoutNodeInfo: LinearLayout, tvNodeInfo: TextView) {
        // enqueue is asynchronous; all three outcomes (match, no match, error) end by making
        // layoutNodeInfo visible.
        com.valtanex.app.network.RetrofitManager.apiService.getNodeServices().enqueue(object : retrofit2.Callback<BaseResponse<Map<String, com.valtanex.app.network.model.NodeService>>> {
            override fun onResponse(
                call: retrofit2.Call<BaseResponse<Map<String, com.valtanex.app.network.model.NodeService>>>,
                response: retrofit2.Response<BaseResponse<Map<String, com.valtanex.app.network.model.NodeService>>>
            ) {
                if (response.isSuccessful) {
                    val body = response.body()
                    // Both HTTP success and a body code of 200 are required; anything else shows
                    // the error label.
                    if (body != null && body.code == 200) {
                        Log.d("DeviceListActivity", "节点服务API调用成功，开始查找匹配的节点")
                        findMatchingNodeService(device, body.data, layoutNodeInfo, tvNodeInfo)
                    } else {
                        Log.e("DeviceListActivity", "获取节点服务信息失败: ${body?.msg}")
                        showNodeInfoError(layoutNodeInfo, tvNodeInfo)
                    }
                } else {
                    Log.e("DeviceListActivity", "获取节点服务信息网络请求失败: ${response.code()}")
                    showNodeInfoError(layoutNodeInfo, tvNodeInfo)
                }
            }

            override fun onFailure(
                call: retrofit2.Call<BaseResponse<Map<String, com.valtanex.app.network.model.NodeService>>>,
                t: Throwable
            ) {
                Log.e("DeviceListActivity", "获取节点服务信息网络连接失败", t)
                showNodeInfoError(layoutNodeInfo, tvNodeInfo)
            }
        })
    }

    // 查找匹配的节点服务
    private fun findMatchingNodeService(device: DeviceInfo, nodeServices: Map<String, com.valtanex.app.network.model.NodeService>, layoutNodeInfo: LinearLayout, tvNodeInfo: TextView) {
        try {
            // A match is exact string equality with "serviceAddr:servicePort"; serviceAddr "a"
            // with servicePort 80 compares as "a:80".
            val deviceConsulId = device.consul_id
            Log.d("DeviceListActivity", "设备 ${device.nick_name} 的 consul_id: '$deviceConsulId'")
            Log.d("DeviceListActivity", "节点服务总数: ${nodeServices.size}")

            // 查找匹配的节点服务
            for ((nodeId, nodeService) in nodeServices) {
                // 构建节点的service_addr:service_port格式
                val nodeConsulId = "${nodeService.serviceAddr}:${nodeService.servicePort}"

                Log.d("DeviceListActivity", "比较节点服务 $nodeId: '$nodeConsulId' vs '$deviceConsulId'")
                Log.d("DeviceListActivity", "  - service_addr: '${nodeService.serviceAddr}'")
                Log.d("DeviceListActivity", "  - service_port: ${nodeService.servicePort}")
                Log.d("DeviceListActivity", "  - tags: ${nodeService.tags}")

                // The first entry that matches wins, in the map's iteration order.
                if (deviceConsulId == nodeConsulId) {
                    // 找到匹配的节点，显示标签
                    val nodeInfo = nodeService.tags.joinToString(", ")

                    Log.d("DeviceListActivity", "✅ 找到匹配的节点服务: $nodeId, 标签: $nodeInfo")

                    runOnUiThread {
                        // 标签为空时显示节点ID
                        tvNodeInfo.text = if (nodeInfo.isNotEmpty()) nodeInfo else nodeId
                        layoutNodeInfo.visibility = View.VISIBLE
                    }
                    // Returning here skips the fallback label below.
                    return
                }
            }

            // 没有找到匹配的节点
            Log.d("DeviceListActivity", "❌ 未找到匹配的节点服务")
            runOnUiThread {
                // Also reached when nodeServices is empty.
                tvNodeInfo.text = "未知机房"
                layoutNodeInfo.visibility = View.VISIBLE
            }

        } catch (e: Exception) {
            // Any exception thrown while matching falls back to the same error label as a network
            // failure.
            Log.e("DeviceListActivity", "查找节点服务失败", e)
            showNodeInfoError(layoutNodeInfo, tvNodeInfo)
        }
    }

    // 显示节点信息错误
    private fun showNodeInfoError(layoutNodeInfo: LinearLayout, tvNodeInfo: TextView) {
        runOnUiThread {
            tvNodeInfo.text = "获取失败"
            layoutNodeInfo.visibility = View.VISIBLE
        }
    }

    // 处理图片方向，自动旋转横屏图片为竖屏
    private fun processImageOrientation(base64Image: String): String {
        try {
            // 提取base64数据部分（去掉data:image/...;base64,前缀）
            val base64Data = if (base64Image.startsWith("data:image")) {
                // Drops everything up to and including the first comma of a data-URI prefix.
                base64Image.substring(base64Image.indexOf(",") + 1)
            } else {
                base64Image
            }

            // 解码base64为Bitmap
            val imageBytes = android.util.Base64.decode(base64Data, android.util.Base64.DEFAULT)
            // decodeByteArray returns null for bytes it cannot read as an image; Base64.decode
            // throws on malformed input, and the catch below handles that.
            val bitmap = android.graphics.BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

            if (bitmap == null) {
                return base64Image // 解码失败，返回原图
            }

            // 判断是否为横屏图片（宽度大于高度）
            if (bitmap.width > bitmap.height) {
                // 旋转90度
                val matrix = android.graphics.Matrix()
                // Rotates clockwise, so a 1200x800 image becomes 800x1200.
                matrix.postRotate(90f)
                val rotatedBitmap = android.graphics.Bitmap.createBitmap(
                    bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true
                )

                // 转回base64
                val outputStream = java.io.ByteArrayOutputStream()
                // The output is always JPEG at quality 85, whatever the input format was, which is
                // why the returned prefix says image/jpeg even if the input had no prefix.
                rotatedBitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, outputStream)
                val rotatedBytes = outputStream.toByteArray()
                // Base64.DEFAULT inserts line breaks into the encoded text.
                val rotatedBase64 = android.util.Base64.encodeToString(rotatedBytes, android.util.Base64.DEFAULT)

                // 释放资源
                if (rotatedBitmap != bitmap) {
                    // createBitmap can return the source bitmap itself, and this check stops that
                    // one object from being recycled twice.
                    rotatedBitmap.recycle()
                }
                bitmap.recycle()

                // 返回旋转后的base64（加上data:image前缀）
                return "data:image/jpeg;base64,$rotatedBase64"
            } else {
                bitmap.recycle()
                // Square images (width equal to height) also take this branch and come back
                // unchanged.
                return base64Image // 已经是竖屏，返回原图
            }
        } catch (e: Exception) {
            Log.e("DeviceListActivity", "处理图片方向失败", e)
            return base64Image // 处理失败，返回原图
        }
    }
    
    // 检查版本更新
    private fun checkForUpdate() {
        Log.d("DeviceListActivity", "开始检查版本更新...")
        // The dialog is shown only when hasUpdate is true and versionInfo is not null; the
        // download starts only from the dialog's confirm callback.
        UpdateManager.checkForUpdate(this) { hasUpdate, versionInfo ->
            if (hasUpdate && versionInfo != null) {
                Log.d("DeviceListActivity", "发现新版本: ${versionInfo.version_num}")
                UpdateManager.showUpdateDialog(this, versionInfo) {
                    // 用户点击更新，开始下载
                    UpdateManager.startDownload(this, versionInfo)
                }
            } else {
                Log.d("DeviceListActivity", "当前已是最新版本")
            }
        }
    }

    /**
     * 检查并修复异常设备名（以{开头的设备名）
     * 将末尾带数字的异常设备名修复为 "vip_level+序号" 格式
     */
    private fun checkAndFixAbnormalDeviceNames(devices: List<DeviceInfo>): List<DeviceInfo> {
        // A mutable copy of the input, so indexes from forEachIndexed point at the same devices.
        val updatedDevices = devices.toMutableList()
        val abnormalDevices = mutableListOf<com.valtanex.app.network.model.UpdateDeviceNickNameItem>()

        // 提取数字的正则表达式（提取末尾的数字）
        val numberPattern = Pattern.compile("(\\d+)$")

        devices.forEachIndexed { index, device ->
            val nickName = device.nick_name
            // 检查是否以{开头（异常格式）
            if (nickName != null && nickName.isNotBlank() && nickName.trim().startsWith("{")) {

                // 尝试从旧名称中提取数字
                val matcher = numberPattern.matcher(nickName.trim())
                // Takes the trailing digits of the trimmed name. For "{...}12" with vip_level
                // "VIP", the new name is "VIP12"; a null or empty vip_level uses the default
                // prefix instead.
                val deviceNumber = if (matcher.find()) {
                    matcher.group(1) ?: ""
                } else {
                    ""
                }

                val vipLevel = device.vip_level?.takeIf { it.isNotEmpty() } ?: "设备"

                // 使用"vip_level+序号"格式
                val newNickName = "${vipLevel}${deviceNumber}"

                // 只有提取到数字时才修复
                if (deviceNumber.isNotEmpty()) {
                    // Logs only the first 20 characters of the old name.
                    Log.d("DeviceListActivity", "自动修复设备名(优化版): ID=${device.id}, 旧名缩略=${nickName.take(20)}..., 新名=$newNickName")

                    // 添加到更新列表
                    abnormalDevices.add(
                        com.valtanex.app.network.model.UpdateDeviceNickNameItem(
                            id = device.id,
                            nick_name = newNickName
                        )
                    )

                    // 更新本地列表
                    updatedDevices[index] = device.copy(nick_name = newNickName)
                }
            }
        }

        // 如果有需要修复的设备，调用更新接口
        if (abnormalDevices.isNotEmpty()) {
            // All repaired names are sent in a single batch call.
            updateDeviceNames(abnormalDevices, false, false)
        }

        // Returns the corrected list right away, without waiting for the result of the update
        // call.
        return updatedDevices
    }

}
