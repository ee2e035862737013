/*
 * Binds a list of DeviceInfo to grid cards, each showing a name line, a remaining-time badge, a
 * status overlay, a selection icon and a screenshot preview. Each device gets a string key built
 * from its ids, and that key drives stable item ids, diffing, the selection set, every screenshot
 * map and the ImageView tag that tells async work whether a view still shows the same device.
 * Screenshots arrive as Base64 text through the onLoadScreenshot callback. They are kept per
 * adapter, decoded and rotated to the current orientation on background threads, then stored in a
 * Bitmap cache shared by all adapter instances. A generation counter, bumped on each orientation
 * switch, keeps stale decodes out of that cache, and results for views rebound in the meantime
 * come back through a PAYLOAD_IMAGE_UPDATE partial rebind.
 */
package com.valtanex.app.adapter

import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.valtanex.app.R
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.utils.DeviceStatusHelper
import com.valtanex.app.utils.PublicPreviewImageHelper
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * 设备网格适配器
 */
class DeviceGridAdapter(
    private var devices: List<DeviceInfo>,
    private val onItemClick: (DeviceInfo) -> Unit,
    private val onSettingsClick: (DeviceInfo) -> Unit,
    private val onLoadScreenshot: ((DeviceInfo, (String?) -> Unit) -> Unit)? = null,
    private val onSelectionChanged: (Int) -> Unit = {}  // 选中项变化回调，参数为选中数量
) : RecyclerView.Adapter<DeviceGridAdapter.ViewHolder>() {

    // State here is shared by every adapter instance. A clear or a generation bump from one
    // adapter therefore affects the previews of all of them.
    companion object {
        private const val TAG = "DeviceGridAdapter"
        // 截图请求冷却时间，避免频繁重复请求
        private const val SCREENSHOT_SUCCESS_COOLDOWN_MS = 12_000L
        /**
         * The success cooldown is only checked for forced refreshes, while the failure cooldown
         * blocks every request. For example, a failure at t=100000 ms blocks requests until
         * t=106000 ms.
         */
        private const val SCREENSHOT_FAILURE_COOLDOWN_MS = 6_000L
        // Bitmap缓存，避免相同Base64重复解码（静态变量，跨Adapter实例共享）
        private val bitmapCache = Collections.synchronizedMap(mutableMapOf<String, android.graphics.Bitmap>())
        /**
         * The generation is not bumped here, so a decode already in flight can still write its
         * bitmap after this clear.
         */
        fun clearGlobalBitmapCache() {
            bitmapCache.clear()
        }
        // Shared like bitmapCache, so an orientation switch on any adapter drops every decode begun before it.
        @Volatile
        private var bitmapGeneration: Int = 0
    }
    
    // Read by bind, the placeholder code and decodeAndRotateBitmap, which may run on a background
    // thread. A change here only reaches the preview images through setForceLandscape.
    private var forceLandscapeMode: Boolean = false
    // Only blocks new screenshot requests in loadDeviceScreenshot and refreshScreenshot. Bitmaps
    // and Base64 text already cached are still shown.
    private var isPaused: Boolean = false  // 是否暂停，暂停后不请求截图

    // 记录选中设备的唯一标识
    private val selectedSet = mutableSetOf<String>()

    /** 当前列数，影响名称显示逻辑 */
    private var columnCount: Int = 2

    // The first identifier present wins, in this order: phone_id, then designation, then rent id,
    // then phone_identify. For example, phone_id 0 with designation "A12" gives "designation:A12".
    // The same device must always map to the same key, or its selection and cached images are
    // lost.
    private fun buildDeviceStableKey(device: DeviceInfo): String {
        return when {
            device.phone_id > 0 -> "phone_id:${device.phone_id}"
            !device.device_designation.isNullOrBlank() -> "designation:${device.device_designation}"
            device.id > 0 -> "rent_id:${device.id}"
            !device.phone_identify.isNullOrBlank() -> "identify:${device.phone_identify}"
            else -> "fallback:${device.hashCode()}"
        }
    }

    /**
     * 设备截图缓存
     * Key: 设备标识（优先使用phone_id，其次外部编号，最后rent id），Value: Base64编码的图片
     */
    private val screenshotCache = mutableMapOf<String, String>()

    /**
     * 跟踪设备截图刷新时间/状态
     */
    private val deviceScreenshotSuccessAt = mutableMapOf<String, Long>()
    // Time of the last null screenshot per key. It is cleared when a later request for that key
    // succeeds.
    private val deviceScreenshotFailureAt = mutableMapOf<String, Long>()
    // Keys whose request is in flight. The key is added before the callback is invoked and removed
    // when the callback answers, so the same device is never asked twice at once.
    private val pendingScreenshotRequests = mutableSetOf<String>()

    // Stable ids let RecyclerView match holders to items across updates, so a card that only moved
    // keeps its view and image.
    init {
        setHasStableIds(true)
    }

    // Returns NO_ID for an out-of-range position instead of throwing.
    override fun getItemId(position: Int): Long {
        return if (position !in 0 until devices.size) {
            RecyclerView.NO_ID
        } else {
            buildStableItemId(devices[position])
        }
    }

    /**
     * 使用 DiffUtil 增量更新设备列表，避免整表重绘导致截图重新加载
     */
    fun updateDevicesWithDiff(newDevices: List<DeviceInfo>) {
        // This copy fixes the old side of the diff at the current contents. devices is then
        // replaced by the new list before the updates are dispatched.
        val oldDevices = devices.toList()
        // Logs the first item of each list, which helps trace why a diff moved or replaced cells.
        Log.d(
            TAG,
            "updateDevicesWithDiff: old=${oldDevices.size}, new=${newDevices.size}, " +
                "backing=${devices.size}, oldFirst=${oldDevices.firstOrNull()?.let { buildDebugDeviceLabel(it) } ?: "none"}, " +
                "newFirst=${newDevices.firstOrNull()?.let { buildDebugDeviceLabel(it) } ?: "none"}"
        )
        // The final argument true enables move detection, so reordered devices are dispatched as
        // moves rather than remove and insert pairs.
        val diffResult = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = oldDevices.size

            override fun getNewListSize(): Int = newDevices.size

            // Items match when their stable keys hash the same, which is the same rule getItemId
            // uses.
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val oldDevice = oldDevices[oldItemPosition]
                val newDevice = newDevices[newItemPosition]
                return buildStableItemId(oldDevice) == buildStableItemId(newDevice)
            }

            // Content is compared through the render signature. Any difference causes a full
            // rebind of that cell.
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val oldDevice = oldDevices[oldItemPosition]
                val newDevice = newDevices[newItemPosition]
                return buildRenderSignature(oldDevice) == buildRenderSignature(newDevice)
            }
        }, true)
        // The list must be replaced before dispatching, because the notify calls trigger binds
        // that read devices at the new positions.
        devices = newDevices
        diffResult.dispatchUpdatesTo(this)
    }

    // The String hash is a 32-bit value widened to Long, so this id equals the key's hashCode.
    private fun buildStableItemId(device: DeviceInfo): Long {
        return buildDeviceStableKey(device).hashCode().toLong()
    }

    // Joins every field the card renders with "|". A change in any of them counts as a content
    // change, while a field left out, such as phone_identify, never causes a rebind by itself.
    private fun buildRenderSignature(device: DeviceInfo): String {
        return listOf(
            device.id.toString(),
            device.phone_id.toString(),
            device.nick_name,
            device.device_designation ?: "",
            device.vip_level,
            device.vip_id.toString(),
            device.android_version,
            device.over_time,
            device.online_status.toString(),
            device.permission.toString(),
            device.status.toString(),
            device.status_mode.toString(),
            device.status_name,
        ).joinToString("|")
    }

    // Keeps the text before the first full-width bar or slash, then trims it. For example,
    // "VIP/monthly" becomes "VIP". A blank or null value becomes "设备", and if the cut leaves
    // nothing, the whole trimmed value is used.
    private fun getDeviceTypeLabel(vipLevel: String?): String {
        val raw = vipLevel.orEmpty().trim()
        if (raw.isBlank()) return "设备"
        return raw.substringBefore('｜')
            .substringBefore('/')
            .trim()
            .ifBlank { raw }
    }

    /**
     * 切换列数，列数有变化时刷新列表
     */
    fun setColumnCount(count: Int) {
        // A full refresh is needed because bindText decides on the type prefix from columnCount
        // for every visible cell.
        if (columnCount != count) {
            columnCount = count
            notifyDataSetChanged()
        }
    }

    // 选择控制方法
    fun clearSelection() {
        // Returns early when nothing is selected, so no redraw or callback fires.
        if (selectedSet.isEmpty()) return
        selectedSet.clear()
        notifyDataSetChanged()
        onSelectionChanged(0)
    }

    // Devices with permission 1 are never selectable, so they are skipped here. The callback
    // reports the number actually added, not the list size.
    fun selectAll() {
        selectedSet.clear()
        devices.forEach { device ->
            if (device.permission != 1) {
                selectedSet.add(buildDeviceStableKey(device))
            }
        }
        notifyDataSetChanged()
        onSelectionChanged(selectedSet.size)
    }

    fun getSelectedCount(): Int = selectedSet.size

    fun getSelectedDevices(): List<DeviceInfo> {
        // Keeps list order and drops keys of devices no longer in the list.
        return devices.filter { device -> selectedSet.contains(buildDeviceStableKey(device)) }
    }

    // Returns the adapter's own mutable set, typed as Set, so a caller sees later selection
    // changes through it.
    fun getSelectedKeys(): Set<String> = selectedSet

    // Only keys of selectable devices now in the list are kept. For example, restoring
    // {"phone_id:5", "phone_id:9"} while only device 5 is listed and selectable leaves a count of
    // 1.
    fun setSelectedKeys(keys: Set<String>) {
        selectedSet.clear()
        val selectableKeys = devices.filter { it.permission != 1 }.map(::buildDeviceStableKey).toSet()
        selectedSet.addAll(keys.filter { it in selectableKeys })
        notifyDataSetChanged()
        onSelectionChanged(selectedSet.size)
    }
    
    /**
     * 切换横竖屏显示模式
     * @param landscape 是否强制横屏模式
     */
    fun setForceLandscape(landscape: Boolean) {
        // Returns early when the mode is unchanged, so the caches are not thrown away for nothing.
        if (forceLandscapeMode == landscape) return
        forceLandscapeMode = landscape
        // The bump and the clear happen under the same lock that cacheBitmapIfCurrent takes. A
        // decode that began earlier can therefore never store a wrongly rotated bitmap after the
        // clear.
        synchronized(bitmapCache) {
            bitmapGeneration++
            bitmapCache.clear()
        }
        // Captured after the bump, so if a second switch happens while this thread runs, its
        // results are dropped too.
        val generation = bitmapGeneration
        val cachedEntries = screenshotCache.toMap()
        // With no Base64 to re-decode, the cells are redrawn at once and fall back to placeholders
        // or new requests.
        if (cachedEntries.isEmpty()) {
            notifyDataSetChanged()
            return
        }
        val adapter = this
        // Re-decodes every cached screenshot in the new orientation off the main thread, working
        // on a snapshot so later writes to screenshotCache do not disturb the loop.
        Thread {
            var remaining = cachedEntries.size
            cachedEntries.forEach { (key, base64) ->
                try {
                    val bitmap = adapter.decodeAndRotateBitmap(base64)
                    if (bitmap != null) {
                        adapter.cacheBitmapIfCurrent(key, bitmap, generation)
                    }
                } catch (e: Exception) {
                    // 忽略单个设备的转换失败
                }
                // The count is decremented whether decoding succeeded, returned null or threw, so
                // the final refresh is posted exactly once, after the last entry.
                remaining--
                if (remaining == 0) {
                    Handler(Looper.getMainLooper()).post {
                        adapter.notifyDataSetChanged()
                    }
                }
            }
        }.start()
    }
    
    /**
     * 清除所有缓存的截图
     */
    fun clearScreenshotCache() {
        // Also empties the shared bitmapCache, so other adapter instances lose their decoded
        // previews too. No redraw is triggered here.
        screenshotCache.clear()
        deviceScreenshotSuccessAt.clear()
        deviceScreenshotFailureAt.clear()
        pendingScreenshotRequests.clear()
        bitmapCache.clear()
    }

    /**
     * 清空挂起中的截图请求
     */
    fun clearPendingScreenshotRequests() {
        // Requests still in flight will still run their callbacks. Their results are stored as
        // usual, and the same keys may be requested again meanwhile.
        pendingScreenshotRequests.clear()
    }

    /**
     * 设置暂停状态
     * @param paused 是否暂停
     */
    fun setPaused(paused: Boolean) {
        // The flag is only stored, and the next bind or refresh reads it.
        if (isPaused == paused) return
        isPaused = paused
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_device_grid, parent, false)
        return ViewHolder(view)
    }
    
    // Clearing the tag makes the next bind see a key change, so a placeholder replaces the old
    // image when the new device has no cached bitmap.
    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)
        // 清除图片显示，清除旧的bitmap以避免复用
        holder.imgPreview.setImageDrawable(null)
        // 清除tag，避免旧缓存被复用
        holder.imgPreview.tag = null
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position !in devices.indices) {
            Log.e(
                TAG,
                "onBindViewHolder position out of bounds: position=$position, size=${devices.size}, itemCount=${itemCount}"
            )
        }
        // Full bind: layout ratio and texts first, then the selection icon and listeners, then the
        // screenshot, which may be served from cache or requested.
        val device = devices[position]
        holder.bind(device)

        // 选择逻辑
        val key = buildDeviceStableKey(device)
        val isSelected = selectedSet.contains(key)

        // 根据选中状态设置右下角图标
        holder.ivSelect.setImageResource(
            if (isSelected) R.drawable.liebiao_selected else R.drawable.liebiao_select
        )
        // Unselectable devices show a faded icon but still receive the click listener, which
        // ignores them.
        holder.ivSelect.alpha = if (device.permission == 1) 0.35f else 1f

        // 点击选中图标区域切换选中状态
        holder.ivSelect.setOnClickListener {
            // Listeners read the holder's current position at click time, because diffs with moves
            // can shift an item after it was bound.
            val currentPosition = holder.adapterPosition
            if (currentPosition == RecyclerView.NO_POSITION || currentPosition !in devices.indices) return@setOnClickListener
            val currentDevice = devices[currentPosition]
            val itemKey = buildDeviceStableKey(currentDevice)
            // Both the device bound here and the device now at the position are checked, so a
            // click on a cell whose item was replaced still respects permission.
            if (device.permission == 1) return@setOnClickListener
            if (currentDevice.permission == 1) return@setOnClickListener
            if (selectedSet.contains(itemKey)) {
                selectedSet.remove(itemKey)
            } else {
                selectedSet.add(itemKey)
            }
            onSelectionChanged(selectedSet.size)
            // The selection payload only swaps the icon, avoiding a screenshot reload for a
            // selection change.
            notifyItemChanged(currentPosition, "PAYLOAD_SELECTION")
        }

        holder.cardView.setOnClickListener {
            val currentPosition = holder.adapterPosition
            if (currentPosition == RecyclerView.NO_POSITION || currentPosition !in devices.indices) return@setOnClickListener
            onItemClick(devices[currentPosition])
        }
        holder.btnSettings.setOnClickListener { view ->
            view.isClickable = true
            val currentPosition = holder.adapterPosition
            if (currentPosition == RecyclerView.NO_POSITION || currentPosition !in devices.indices) return@setOnClickListener
            onSettingsClick(devices[currentPosition])
        }
        // A tap on the preview behaves like a tap on the card.
        holder.imgPreview.setOnClickListener { 
            val currentPosition = holder.adapterPosition
            if (currentPosition == RecyclerView.NO_POSITION || currentPosition !in devices.indices) return@setOnClickListener
            onItemClick(devices[currentPosition])
        }
        
        // 加载设备截图（使用缓存或请求新截图）
        loadDeviceScreenshot(device, holder.imgPreview)
    }
    
    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        // Several payloads can arrive merged into one bind, so each one is handled in turn. A full
        // bind runs only when none of them is recognised.
        if (payloads.isNotEmpty()) {
            var handledPayload = false
            payloads.forEach { payload ->
                when (payload) {
                    "PAYLOAD_IMAGE_UPDATE" -> {
                        // 静默刷新图片，不触发全量布局与回调
                        if (position !in devices.indices) {
                            Log.e(
                                TAG,
                                "payload image position out of bounds: position=$position, size=${devices.size}, itemCount=${itemCount}"
                            )
                        }
                        // Reads only the shared Bitmap cache and never starts a request. If no
                        // live bitmap is there, the cell keeps its current image.
                        val deviceKey = buildDeviceStableKey(devices[position])
                        val bitmap = bitmapCache[deviceKey]
                        if (bitmap != null && !bitmap.isRecycled) {
                            holder.imgPreview.tag = deviceKey
                            // Cancels any Glide placeholder load on this view, so a late
                            // placeholder cannot overwrite the screenshot.
                            Glide.with(holder.imgPreview).clear(holder.imgPreview)
                            holder.imgPreview.setImageBitmap(bitmap)
                            Log.d(TAG, "通过Payload静默刷新图片: $deviceKey")
                        }
                        handledPayload = true
                    }
                    "PAYLOAD_SELECTION" -> {
                        if (position !in devices.indices) {
                            Log.e(
                                TAG,
                                "payload selection position out of bounds: position=$position, size=${devices.size}, itemCount=${itemCount}"
                            )
                        }
                        val key = buildDeviceStableKey(devices[position])
                        val isSelected = selectedSet.contains(key)
                        holder.ivSelect.setImageResource(
                            if (isSelected) R.drawable.liebiao_selected else R.drawable.liebiao_select
                        )
                        handledPayload = true
                    }
                }
            }
            if (!handledPayload) {
                super.onBindViewHolder(holder, position, payloads)
            }
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    override fun getItemCount(): Int = devices.size
    
    private fun buildDebugDeviceLabel(device: DeviceInfo): String {
        return "id=${device.id},phoneId=${device.phone_id},designation=${device.device_designation},identify=${device.phone_identify},name=${device.nick_name}"
    }
    
    /**
     * 加载设备截图（带缓存和横竖屏切换支持）
     * 优先使用缓存，缓存未命中时再请求新截图
     * @param device 设备信息
     * @param imageView 图片视图
     * @param forceRefresh 是否强制刷新（命中缓存后仍继续请求）
     */
    private fun loadDeviceScreenshot(device: DeviceInfo, imageView: ImageView, forceRefresh: Boolean = false) {
        // Unavailable devices never trigger a request. They show a cached bitmap if one exists,
        // otherwise the cover placeholder.
        if (!DeviceStatusHelper.isDeviceAvailable(device)) {
            val deviceKey = buildDeviceStableKey(device)
            imageView.tag = deviceKey
            if (applyCachedBitmapIfPresent(imageView, deviceKey)) {
                return
            }
            Log.d(TAG, "设备不可用，显示封面图: deviceKey=$deviceKey, oldTag=${imageView.tag}")
            showPreviewPlaceholder(imageView, deviceKey)
            return
        }

        val deviceKey = buildDeviceStableKey(device)
        // The previous tag is compared below to tell a rebind of the same device from a recycled
        // view that showed another device.
        val oldTag = imageView.tag

        // 先设置tag，确保ImageView和设备唯一标识的绑定关系
        // 这样可以防止ImageView复用时显示错误的图片
        imageView.tag = deviceKey

        // 1. 优先检查Bitmap缓存（最快，无需解码）
        // 注意：缓存是和deviceKey绑定的，所以不存在新旧交叉问题
        val cachedBitmap = bitmapCache[deviceKey]
        // A recycled bitmap counts as a miss here. With forceRefresh, the cached image stays on
        // screen while a new screenshot is fetched.
        if (cachedBitmap != null && !cachedBitmap.isRecycled) {
            Log.d(TAG, "命中Bitmap缓存: deviceKey=$deviceKey, forceRefresh=$forceRefresh, oldTag=$oldTag")
            imageView.rotation = 0f
            Glide.with(imageView).clear(imageView)
            imageView.setImageBitmap(cachedBitmap)
            if (!forceRefresh) {
                // 不强制刷新，直接使用缓存，不请求
                return
            }
        } else {
            // Bitmap缓存未命中，如果tag已变化，说明这是复用的ImageView，先显示封面图作为过渡
            if (oldTag != deviceKey) {
                // Only a view that showed a different device is reset to the placeholder.
                // Rebinding the same device keeps its current image until the decode finishes.
                val hasCache = screenshotCache.containsKey(deviceKey)
                Log.d(TAG, "未命中Bitmap缓存且View复用，先显示封面图: deviceKey=$deviceKey, oldTag=$oldTag, forceRefresh=$forceRefresh, hasBase64=$hasCache")
                showPreviewPlaceholder(imageView, deviceKey)
            }
        }
        
        // 2. 检查Base64缓存（需要解码）
        val cachedScreenshot = screenshotCache[deviceKey]
        // Base64 is decoded only when no bitmap object was cached. A forced refresh goes on to
        // request a new screenshot after the decode starts.
        if (cachedScreenshot != null && cachedBitmap == null) {
            Log.d(TAG, "命中Base64缓存，开始解码: deviceKey=$deviceKey, oldTag=$oldTag, forceRefresh=$forceRefresh, base64Length=${cachedScreenshot.length}")
            // 使用缓存，在后台线程解码
            loadImageFromBase64(cachedScreenshot, imageView, deviceKey)
            if (!forceRefresh) {
                return
            }
        } else if (cachedScreenshot != null && !forceRefresh) {
            // 有缓存且不需要强制刷新，直接使用缓存
            Log.d(TAG, "命中Base64缓存且无需强制刷新，跳过请求: deviceKey=$deviceKey, oldTag=$oldTag")
            return
        }

        // 如果适配器已暂停，不请求截图（但使用已有缓存）
        if (isPaused) {
            Log.d(TAG, "适配器已暂停，跳过截图请求: deviceKey=$deviceKey")
            return
        }
        
        // 3. 如果没有缓存，判断是否需要请求新截图
        // 避免重复请求：检查是否已经在请求中
        if (pendingScreenshotRequests.contains(deviceKey)) {
            Log.d(TAG, "跳过重复截图请求: $deviceKey")
            return
        }
        
        // Cooldown example: a success at t=50000 ms blocks forced refreshes until t=62000 ms.
        // Ordinary binds ignore the success time and only wait out a failure.
        val now = System.currentTimeMillis()
        if (forceRefresh) {
            val lastSuccess = deviceScreenshotSuccessAt[deviceKey] ?: 0L
            if (lastSuccess > 0 && (now - lastSuccess) < SCREENSHOT_SUCCESS_COOLDOWN_MS) {
                Log.d(TAG, "跳过截图刷新(成功冷却中): $deviceKey")
                return
            }
        }
        val lastFailure = deviceScreenshotFailureAt[deviceKey] ?: 0L
        if (lastFailure > 0 && (now - lastFailure) < SCREENSHOT_FAILURE_COOLDOWN_MS) {
            Log.d(TAG, "跳过截图刷新(失败冷却中): $deviceKey")
            return
        }
        
        requestNewScreenshot(device, imageView, deviceKey)
    }
    
    /**
     * 请求新的截图并缓存
     */
    private fun requestNewScreenshot(device: DeviceInfo, imageView: ImageView, deviceKey: String) {
        // Without a callback there is no source of screenshots, so only a cached bitmap or the
        // placeholder can be shown.
        if (onLoadScreenshot == null) {
            Log.e(TAG, "onLoadScreenshot为null，使用默认图片")
            if (applyCachedBitmapIfPresent(imageView, deviceKey)) {
                return
            }
            Log.d(TAG, "截图回调为空，显示封面图: deviceKey=$deviceKey, currentTag=${imageView.tag}")
            showPreviewPlaceholder(imageView, deviceKey)
            return
        }
        
        // 标记请求中
        Log.d(TAG, "请求截图: $deviceKey")
        // Marked before invoking, so a synchronous answer removes the mark again right away.
        pendingScreenshotRequests.add(deviceKey)
        
        onLoadScreenshot.invoke(device) { screenshot: String? ->
            // 无论成功失败，都从pending中移除
            pendingScreenshotRequests.remove(deviceKey)
            
            // 截图返回为null时显示封面图
            if (screenshot == null) {
                // The failure time starts the six-second cooldown checked in loadDeviceScreenshot.
                deviceScreenshotFailureAt[deviceKey] = System.currentTimeMillis()
                Log.w(TAG, "截图为null: $deviceKey")
                // View work is posted to the main thread, and the tag is checked there because the
                // view may be rebound to another device before the post runs.
                Handler(Looper.getMainLooper()).post {
                    // 确保当前ImageView仍然绑定到这个设备
                    if (imageView.tag == deviceKey) {
                        // 没有缓存的Bitmap时显示封面图
                        if (!applyCachedBitmapIfPresent(imageView, deviceKey)) {
                            Log.d(TAG, "截图为空且无缓存，显示封面图: deviceKey=$deviceKey, currentTag=${imageView.tag}")
                            showPreviewPlaceholder(imageView, deviceKey)
                        }
                    }
                }
            } else {
                Log.d(TAG, "收到截图回调: $deviceKey, 长度=${screenshot.length}")
                // 缓存截图
                screenshotCache[deviceKey] = screenshot
                deviceScreenshotSuccessAt[deviceKey] = System.currentTimeMillis()
                // A success cancels any failure cooldown for this key.
                deviceScreenshotFailureAt.remove(deviceKey)
                
                // 检查ImageView是否仍然绑定到这个设备
                val currentTag = imageView.tag as? String
                if (currentTag == deviceKey) {
                    Log.d(TAG, "准备加载图片到ImageView: $deviceKey")
                    // 在主线程显示（会发起异步解码）
                    Handler(Looper.getMainLooper()).post {
                        // 再次检查，确保tag没有变化
                        if (imageView.tag == deviceKey) {
                            // The tag is checked a second time, because it can change between the
                            // check above and this posted block.
                            loadImageFromBase64(screenshot, imageView, deviceKey)
                        }
                    }
                } else {
                    // ImageView已被复用，只更新缓存，并同步刷新对应位置的图片
                    Log.d(TAG, "ImageView已被复用，后台解码并刷新: 期望=$deviceKey, 实际=$currentTag")
                    // 触发后台解码并缓存，避免滚动时重复解码
                    val generation = bitmapGeneration
                    // The view now shows another device, so the bitmap is decoded here and stored
                    // under the generation taken before the thread started. The device's current
                    // position, if it is still listed, is then refreshed through the image
                    // payload.
                    Thread {
                        try {
                            val bitmap = decodeAndRotateBitmap(screenshot)
                            if (bitmap != null) {
                                cacheBitmapIfCurrent(deviceKey, bitmap, generation)
                                Log.d(TAG, "后台解码成功，通知刷新: $deviceKey")
                                Handler(Looper.getMainLooper()).post {
                                    val position = findPositionByDeviceKey(deviceKey)
                                    if (position >= 0) {
                                        notifyItemChanged(position, "PAYLOAD_IMAGE_UPDATE")
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "后台解码失败: ${e.message}")
                        }
                    }.start()
                }
            }
        }
    }

    private fun showPreviewPlaceholder(imageView: ImageView, deviceKey: String) {
        // A decoded screenshot always takes precedence over the cover image.
        if (applyCachedBitmapIfPresent(imageView, deviceKey)) {
            Log.d(TAG, "显示封面图前命中Bitmap缓存，取消封面图: deviceKey=$deviceKey")
            return
        }
        // The cover URL comes from PublicPreviewImageHelper. A null or blank value falls back to
        // the bundled default drawable.
        val previewUrl = PublicPreviewImageHelper.getCachedPreviewImageUrl(imageView.context)
        if (previewUrl.isNullOrBlank()) {
            Log.d(TAG, "封面图URL为空，回退默认图: deviceKey=$deviceKey")
            showFallbackPlaceholder(imageView)
            return
        }
        val currentTag = imageView.tag
        Log.d(TAG, "开始显示封面图: deviceKey=$deviceKey, currentTag=$currentTag, forceLandscape=$forceLandscapeMode, previewUrl=$previewUrl")
        imageView.rotation = 0f
        // In landscape the cover is loaded as a bitmap and turned 90 degrees to fit the 16:9 cell.
        // The tag check in setResource drops results meant for a view that was rebound.
        if (forceLandscapeMode) {
            Glide.with(imageView)
                .asBitmap()
                .load(previewUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(object : com.bumptech.glide.request.target.BitmapImageViewTarget(imageView) {
                    override fun setResource(resource: android.graphics.Bitmap?) {
                        if (imageView.tag != deviceKey) return
                        val rotatedBitmap = resource?.let { rotateBitmapForLandscape(it) }
                        if (rotatedBitmap != null) {
                            imageView.rotation = 0f
                            imageView.setImageBitmap(rotatedBitmap)
                        } else {
                            showFallbackPlaceholder(imageView)
                        }
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        super.onLoadFailed(errorDrawable)
                        if (imageView.tag == deviceKey) {
                            showFallbackPlaceholder(imageView)
                        }
                    }
                })
        } else {
            // Portrait shows the cover unrotated, with the default drawable both while loading and
            // on error.
            Glide.with(imageView)
                .load(previewUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.bg_device_default)
                .error(R.drawable.bg_device_default)
                .into(imageView)
        }
    }

    private fun showFallbackPlaceholder(imageView: ImageView) {
        imageView.rotation = 0f
        // The default drawable is rendered to a bitmap and rotated in landscape. If that fails, it
        // is shown unrotated.
        if (forceLandscapeMode) {
            val placeholder = ContextCompat.getDrawable(imageView.context, R.drawable.bg_device_default)
            val rotatedBitmap = placeholder?.let { rotateDrawableForLandscape(it) }
            if (rotatedBitmap != null) {
                imageView.setImageBitmap(rotatedBitmap)
            } else {
                imageView.setImageResource(R.drawable.bg_device_default)
            }
        } else {
            imageView.setImageResource(R.drawable.bg_device_default)
        }
    }

    // A positive angle turns the image clockwise and swaps its sides, so 720x1280 becomes
    // 1280x720. Returns null on an exception, and the caller then shows the fallback.
    private fun rotateBitmapForLandscape(bitmap: android.graphics.Bitmap): android.graphics.Bitmap? {
        return try {
            val matrix = Matrix()
            matrix.postRotate(90f)
            android.graphics.Bitmap.createBitmap(
                bitmap,
                0,
                0,
                bitmap.width,
                bitmap.height,
                matrix,
                true
            )
        } catch (e: Exception) {
            null
        }
    }

    private fun rotateDrawableForLandscape(drawable: android.graphics.drawable.Drawable): android.graphics.Bitmap? {
        return try {
            // Drawables without an intrinsic size report -1, so each side is forced to at least 1
            // pixel to keep createBitmap valid.
            val width = drawable.intrinsicWidth.coerceAtLeast(1)
            val height = drawable.intrinsicHeight.coerceAtLeast(1)
            val bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
            val canvas = android.graphics.Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            val matrix = Matrix()
            matrix.postRotate(90f)
            val rotated = android.graphics.Bitmap.createBitmap(
                bitmap,
                0,
                0,
                bitmap.width,
                bitmap.height,
                matrix,
                true
            )
            // The intermediate bitmap is recycled once the rotated copy exists, and only the
            // rotated copy is returned.
            bitmap.recycle()
            rotated
        } catch (e: Exception) {
            null
        }
    }
    
    /**
     * 单个设备截图刷新（供Fragment调用）
     * 强制刷新，重新加载截图
     */
    fun refreshScreenshot(recyclerView: RecyclerView, position: Int) {
        // While paused, even a forced refresh is skipped.
        if (isPaused) {
            return
        }
        
        // Works only for a cell that is on screen. Positions without a holder are skipped, and
        // their next bind loads normally.
        val viewHolder = recyclerView.findViewHolderForAdapterPosition(position) as? ViewHolder
        if (viewHolder != null && position in devices.indices) {
            val device = devices[position]
            val imageView = viewHolder.imgPreview
            
            // 强制刷新截图
            loadDeviceScreenshot(device, imageView, forceRefresh = true)
        }
    }
    
    /**
     * 应用缓存的Bitmap到ImageView（如果存在且未被回收）
     */
    private fun applyCachedBitmapIfPresent(imageView: ImageView, deviceKey: String): Boolean {
        // Shared by the bind, placeholder and callback paths. It returns true only when a live
        // bitmap was applied to the view.
        val cached = bitmapCache[deviceKey]
        if (cached != null && !cached.isRecycled) {
            Log.d(TAG, "applyCachedBitmapIfPresent命中: deviceKey=$deviceKey")
            // Cached bitmaps are already rotated for the current mode, so view rotation is reset
            // to avoid turning them twice.
            imageView.rotation = 0f  // 已经在缓存中烘焙了旋转，使用ImageView时不需要旋转
            Glide.with(imageView).clear(imageView)
            imageView.setImageBitmap(cached)
            return true
        }
        Log.d(TAG, "applyCachedBitmapIfPresent未命中: deviceKey=$deviceKey")
        return false
    }
    
    /**
     * 从Base64加载图片，支持横竖屏切换旋转
     * 优化：缓存Bitmap，避免相同Base64重复解码
     */
    private fun loadImageFromBase64(base64Image: String, imageView: ImageView, deviceKey: String) {
        try {
            Log.d(TAG, "开始解码图片: $deviceKey, base64长度: ${base64Image.length}")
            val adapter = this
            // The generation is captured on the calling thread before decoding starts. If an
            // orientation switch lands mid-decode, the result is not cached.
            val generation = bitmapGeneration
            Thread {
                try {
                    val bitmap = adapter.decodeAndRotateBitmap(base64Image)
                    if (bitmap != null) {
                        Log.d(TAG, "Bitmap解码成功: ${bitmap.width}x${bitmap.height}")
                        // 缓存解码后的Bitmap
                        adapter.cacheBitmapIfCurrent(deviceKey, bitmap, generation)
                        Handler(Looper.getMainLooper()).post {
                            // The tag decides whether the view still shows this device. If not,
                            // the item is found by key, since its position may have changed since
                            // the request.
                            if (imageView.tag == deviceKey) {
                                Log.d(TAG, "设置Bitmap到ImageView: $deviceKey")
                                imageView.rotation = 0f  // 已经在缓存中烘焙了旋转
                                Glide.with(imageView).clear(imageView)
                                imageView.setImageBitmap(bitmap)
                            } else {
                                Log.d(TAG, "ImageView tag不匹配，通知刷新: 期望=$deviceKey, 实际=${imageView.tag}")
                                // ImageView已被复用，通知对应位置刷新
                                val position = findPositionByDeviceKey(deviceKey)
                                if (position >= 0) {
                                    notifyItemChanged(position, "PAYLOAD_IMAGE_UPDATE")
                                }
                            }
                        }
                    } else {
                        Log.e(TAG, "Bitmap解码失败: $deviceKey")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "解码异常: ${e.message}")
                }
            }.start()
        } catch (e: Exception) {
            Log.e(TAG, "loadImageFromBase64异常: ${e.message}")
        }
    }
    

    // A bitmap decoded before an orientation switch is not stored, since its rotation is stale.
    private fun cacheBitmapIfCurrent(deviceKey: String, bitmap: android.graphics.Bitmap, generation: Int) {
        synchronized(bitmapCache) {
            // The check and the write happen together under the lock, so no write can slip in
            // between a generation bump and the cache clear.
            if (generation == bitmapGeneration) bitmapCache[deviceKey] = bitmap
        }
    }

    /**
     * 根据设备唯一标识获取当前列表位置
     * 用于异步解码完成后精准刷新对应项
     */
    private fun findPositionByDeviceKey(deviceKey: String): Int {
        // Linear scan of the current list. Returns -1 once the device is gone, and callers then
        // skip the refresh.
        return devices.indexOfFirst { buildDeviceStableKey(it) == deviceKey }
    }
    
    /**
     * 解码Base64图片并根据当前模式旋转
     * 检测图片的实际方向，与当前模式不一致时旋转90度
     */
    private fun decodeAndRotateBitmap(base64Image: String): android.graphics.Bitmap? {
        return try {
            // Drops any data-URI prefix up to "base64,". A string without that marker is decoded
            // whole.
            val base64 = base64Image.substringAfter("base64,")
            val decodedBytes = android.util.Base64.decode(base64, android.util.Base64.DEFAULT)
            
            var bitmap = android.graphics.BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
            if (bitmap == null) {
                return null
            }
            
            // 判断当前bitmap是否已经是横向（宽度>高度）
            val isLandscape = bitmap.width > bitmap.height
            
            // 判断该bitmap应该在哪个方向显示
            val shouldRotate = (forceLandscapeMode && !isLandscape) || (!forceLandscapeMode && isLandscape)
            
            // 如果需要旋转，创建旋转后的新bitmap
            if (shouldRotate) {
                val matrix = Matrix()
                matrix.postRotate(90f)
                val rotatedBitmap = android.graphics.Bitmap.createBitmap(
                    bitmap,
                    0,
                    0,
                    bitmap.width,
                    bitmap.height,
                    matrix,
                    true
                )
                // The source is recycled only when createBitmap produced a new object, so the
                // returned bitmap is never one that was recycled.
                if (rotatedBitmap != bitmap) {
                    bitmap.recycle()
                    bitmap = rotatedBitmap
                }
            }
            
            bitmap
        } catch (e: Exception) {
            Log.e(TAG, "解码/旋转图片失败: ${e.message}")
            null
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cardView: CardView = itemView.findViewById(R.id.card_device)
        val imgPreview: ImageView = itemView.findViewById(R.id.img_device_preview)
        private val tvTime: TextView = itemView.findViewById(R.id.tv_device_time)
        private val tvName: TextView = itemView.findViewById(R.id.tv_device_name)
        val btnSettings: ImageView = itemView.findViewById(R.id.btn_device_settings)
        private val offlineOverlay: View = itemView.findViewById(R.id.offline_overlay)
        private val statusOverlay: View = itemView.findViewById(R.id.status_overlay)
        private val tvStatusOverlayTitle: TextView = itemView.findViewById(R.id.tv_status_overlay_title)
        private val tvStatusOverlayDesc: TextView = itemView.findViewById(R.id.tv_status_overlay_desc)

        // 右下角选中图标
        val ivSelect: ImageView = itemView.findViewById(R.id.iv_select)

        fun bind(device: DeviceInfo) {
            // 动态设置图片尺寸：横屏时使用16:9，竖屏时使用9:16
            val layoutParams = imgPreview.layoutParams as androidx.constraintlayout.widget.ConstraintLayout.LayoutParams
            // The cell's aspect ratio follows the mode, 16:9 in landscape and 9:16 in portrait,
            // matching the rotation applied to decoded screenshots.
            if (forceLandscapeMode) {
                layoutParams.dimensionRatio = "16:9"
            } else {
                layoutParams.dimensionRatio = "9:16"
            }
            imgPreview.layoutParams = layoutParams
            
            bindText(device)
            bindTime(device)
            bindStatus(device)
        }

        /**
         * 绑定设备名称信息
         * <p>
         * 显示格式：{类型} {名称}（{设备编号}）
         * 示例：今日头条（95042）
         */
        private fun bindText(device: DeviceInfo) {
            // For example, type "VIP", name "Box" and designation "A1" give "VIP Box（A1）", with
            // the first three characters coloured. In the four-column layout the text is "Box（A1）"
            // without colour, and an empty designation leaves empty brackets.
            val deviceTypeLabel = this@DeviceGridAdapter.getDeviceTypeLabel(device.vip_level)
            val deviceName = device.nick_name.takeIf { it.isNotBlank() } ?: "设备"
            val deviceCode = device.device_designation?.takeIf { it.isNotBlank() } ?: ""
            // 设备名称（编号）格式
            val nameWithCode = "$deviceName（$deviceCode）"
            val finalContent = "$deviceTypeLabel $nameWithCode"
            val ssb = SpannableString(finalContent)
            val primaryColor = ContextCompat.getColor(itemView.context, R.color.coupon_tag_blue)
            // 4列模式仅展示名称与编号，不展示名称前的type
            if (this@DeviceGridAdapter.columnCount == 4) {
                tvName.text = nameWithCode
            } else {
                ssb.setSpan(
                    ForegroundColorSpan(primaryColor),
                    0,
                    deviceTypeLabel.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                tvName.text = ssb
            }
        }

        private fun bindTime(device: DeviceInfo) {
            try {
                // over_time must match this pattern. A parse failure shows "未知" and leaves the
                // previous background in place.
                val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val date = format.parse(device.over_time)
                val now = Date()

                val cornerRadius = itemView.resources.displayMetrics.density * 4f
                val bgRed = 0xFFF86D5E.toInt()
                fun createBackground(color: Int): GradientDrawable {
                    return GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        setColor(color)
                        this.cornerRadius = cornerRadius
                    }
                }

                if (date != null && date.after(now)) {
                    val diff = date.time - now.time
                    val hours = TimeUnit.MILLISECONDS.toHours(diff)
                    // Whole units, rounded down. For example, 50 hours shows "2天", 5 hours shows
                    // "5h" and 40 minutes shows "40m".
                    val minutes = TimeUnit.MILLISECONDS.toMinutes(diff)
                    val text = when {
                        hours >= 24 -> "${hours / 24}天"
                        hours >= 1 -> "${hours}h"
                        else -> "${minutes}m"
                    }
                    // Colour bands: 24 hours or less is red, so exactly 24 hours shows "1天" in
                    // red. Up to 72 hours is orange, and anything longer is blue.
                    val color = when {
                        hours <= 24 -> bgRed
                        hours <= 72 -> 0xFFFFA726.toInt()
                        else -> 0xFF529CFF.toInt()
                    }

                    tvTime.text = text
                    tvTime.background = createBackground(color)
                } else {
                    // A date that could not be read, or one already passed, is shown as expired in
                    // red.
                    tvTime.text = "到期"
                    tvTime.background = createBackground(bgRed)
                }
            } catch (e: Exception) {
                tvTime.text = "未知"
            }
        }

        private fun bindStatus(device: DeviceInfo) {
            // The status overlay and the offline overlay are never shown together. Unavailable
            // devices get the status overlay with helper-built texts, and available ones get the
            // offline overlay only when online_status is false.
            val unavailable = !DeviceStatusHelper.isDeviceAvailable(device)
            if (unavailable) {
                offlineOverlay.visibility = View.GONE
                statusOverlay.visibility = View.VISIBLE
                tvStatusOverlayTitle.text = DeviceStatusHelper.buildOverlayTitle(device)
                tvStatusOverlayDesc.text = DeviceStatusHelper.buildOverlayDescription(device)
            } else {
                statusOverlay.visibility = View.GONE
                offlineOverlay.visibility = if (device.online_status) View.GONE else View.VISIBLE
            }
        }
    }
}
