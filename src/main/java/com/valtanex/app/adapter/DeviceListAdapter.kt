/*
 * Shows devices in a RecyclerView, optionally followed by one text footer row, and keeps a
 * multi-selection that survives list refreshes. Each device is reduced to a prefixed string key.
 * The hash of that key becomes the item id, and selectedSet stores the same key, so a selection
 * follows its device when the device's position changes. updateDevicesWithDiff compares the old
 * and new lists by that id and by a field signature, swaps the backing list, then dispatches
 * fine-grained updates. Click listeners re-read the holder's position at click time, so they act
 * on the device now shown in that row.
 */
package com.valtanex.app.adapter

import android.content.ClipData
import android.content.ClipboardManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.valtanex.app.R
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.network.model.VipLevel
import com.valtanex.app.utils.DeviceAvatarHelper
import com.valtanex.app.utils.DeviceStatusHelper
import com.valtanex.app.utils.TimeDisplayUtils
import java.util.concurrent.TimeUnit

/**
 * Item, settings and renew callbacks receive the device currently at the clicked row.
 * onSelectionChanged receives the new selected count after each selection change made here, and by
 * default does nothing.
 */
class DeviceListAdapter(
    private var devices: List<DeviceInfo>,
    private val onItemClick: (DeviceInfo) -> Unit,
    private val onSettingsClick: (DeviceInfo) -> Unit,
    private val onRenewClick: (DeviceInfo) -> Unit,
    private val onSelectionChanged: (Int) -> Unit = {}
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    
    // VIP等级列表，用于查找显示名称
    private var vipLevelList: List<VipLevel> = emptyList()
    
    // Every row is rebound because rows without a nick_name take their display name from this list
    // during binding.
    fun setVipLevelList(list: List<VipLevel>) {
        this.vipLevelList = list
        notifyDataSetChanged()
    }
    
    // 控制是否显示页脚
    private var showFooter: Boolean = false
    
    // The footer changes getItemCount by one, and position devices.size switches between footer
    // and nothing; the whole list is refreshed rather than one row inserted or removed.
    fun setShowFooter(show: Boolean) {
        this.showFooter = show
        notifyDataSetChanged()
    }
    
    companion object {
        private const val VIEW_TYPE_ITEM = 0
        private const val VIEW_TYPE_FOOTER = 1
        /**
         * Thresholds in whole hours: at most 24 remaining is red, at most 72 is orange, and
         * anything above is grey.
         */
        private const val EXPIRY_DANGER_HOURS = 24L
        private const val EXPIRY_WARNING_HOURS = 72L
        private const val TAG = "DeviceListAdapter"
    }

    // 多选状态：使用稳定业务键记录已选设备
    private val selectedSet: MutableSet<String> = mutableSetOf()

    // Takes the first usable identity in a fixed priority order and prefixes it with its source,
    // so phone_id 0 with designation "A1" gives "designation:A1", which differs from any
    // "identify:" key with the same text. Reordering the branches changes every key, which drops
    // stored selections and changes item ids. The last branch matches across refreshes only while
    // DeviceInfo.hashCode stays equal for the new object.
    private fun buildDeviceStableKey(device: DeviceInfo): String {
        return when {
            device.phone_id > 0 -> "phone_id:${device.phone_id}"
            !device.device_designation.isNullOrBlank() -> "designation:${device.device_designation}"
            device.id > 0 -> "rent_id:${device.id}"
            device.phone_identify.isNotBlank() -> "identify:${device.phone_identify}"
            else -> "fallback:${device.hashCode()}"
        }
    }

    init {
        // With stable ids, getItemId must return the same value for the same device after each
        // refresh, which buildStableItemId provides.
        setHasStableIds(true)
    }

    // Rebinds every row so all check marks clear, then reports a count of 0.
    fun clearSelection() {
        selectedSet.clear()
        notifyDataSetChanged()
        onSelectionChanged(0)
    }

    fun selectAll() {
        // Devices with permission 1 are skipped. Because the set holds no duplicates, a second
        // call reports the same count.
        devices.forEach { device ->
            if (device.permission != 1) {
                selectedSet.add(buildDeviceStableKey(device))
            }
        }
        notifyDataSetChanged()
        onSelectionChanged(selectedSet.size)
    }

    fun getSelectedCount(): Int = selectedSet.size

    // Recomputes each current device's key, so the result keeps list order and leaves out selected
    // keys whose device is no longer listed.
    fun getSelectedDevices(): List<DeviceInfo> = devices.filter { selectedSet.contains(buildDeviceStableKey(it)) }

    // The getter exposes the live set under a read-only type. The setter keeps only keys of
    // currently listed devices whose permission is not 1, so restoring a selection before the
    // devices are set yields an empty selection.
    var selectedKeys: Set<String>
        get() = selectedSet
        set(value) {
            selectedSet.clear()
            val selectableKeys = devices.filter { it.permission != 1 }.map { buildDeviceStableKey(it) }.toSet()
            selectedSet.addAll(value.filter { it in selectableKeys })
            notifyDataSetChanged()
            onSelectionChanged(selectedSet.size)
        }
    
    override fun getItemViewType(position: Int): Int {
        // The footer occupies the single slot after the last device, at position devices.size, and
        // only while showFooter is true.
        return if (showFooter && position == devices.size) VIEW_TYPE_FOOTER else VIEW_TYPE_ITEM
    }

    override fun getItemId(position: Int): Long {
        if (showFooter && position == devices.size) {
            // Device ids are String.hashCode values widened to Long, so they stay within the Int
            // range and never equal this footer id.
            return Long.MAX_VALUE
        }
        if (position !in devices.indices) {
            // Positions outside the list report NO_ID instead of throwing.
            return RecyclerView.NO_ID
        }
        return buildStableItemId(devices[position])
    }

    fun updateDevicesWithDiff(newDevices: List<DeviceInfo>) {
        // The diff callback reads this snapshot, and devices is replaced only after the diff has
        // been calculated.
        val oldDevices = devices.toList()
        // This method never changes showFooter, so the footer is counted in both list sizes or in
        // neither.
        val oldShowFooter = showFooter
        Log.d(
            TAG,
            "updateDevicesWithDiff: old=${oldDevices.size}, new=${newDevices.size}, backing=${devices.size}, showFooter=$showFooter, oldShowFooter=$oldShowFooter, oldFirst=${oldDevices.firstOrNull()?.buildDebugDeviceLabel() ?: "none"}, newFirst=${newDevices.firstOrNull()?.buildDebugDeviceLabel() ?: "none"}"
        )
        // detectMoves is true, so a device that changes position is dispatched as a move. Items
        // pair up by stable id, and paired items are rebound only when their render signatures
        // differ.
        val diffResult = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = oldDevices.size + if (oldShowFooter) 1 else 0

            override fun getNewListSize(): Int = newDevices.size + if (showFooter) 1 else 0

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                // The footer sits at index list size. It matches only the other footer and never a
                // device; all other indices are device indices.
                val oldIsFooter = oldShowFooter && oldItemPosition == oldDevices.size
                val newIsFooter = showFooter && newItemPosition == newDevices.size
                return if (oldIsFooter || newIsFooter) {
                    oldIsFooter && newIsFooter
                } else {
                    buildStableItemId(oldDevices[oldItemPosition]) == buildStableItemId(newDevices[newItemPosition])
                }
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val oldIsFooter = oldShowFooter && oldItemPosition == oldDevices.size
                val newIsFooter = showFooter && newItemPosition == newDevices.size
                return if (oldIsFooter || newIsFooter) {
                    oldIsFooter && newIsFooter
                } else {
                    // A change to a field missing from the signature does not rebind the row.
                    buildRenderSignature(oldDevices[oldItemPosition]) == buildRenderSignature(newDevices[newItemPosition])
                }
            }
        }, true)
        // devices is assigned before dispatch because the dispatched notifications can trigger
        // binds, and those binds read devices at the new positions.
        devices = newDevices
        diffResult.dispatchUpdatesTo(this)
    }

    // Example: the key "phone_id:7" becomes that string's 32-bit hash, widened to Long.
    private fun buildStableItemId(device: DeviceInfo): Long {
        // 优先使用 phone_id / designation 等业务稳定键；缺少时才退化到 rent id。
        return buildDeviceStableKey(device).hashCode().toLong()
    }

    // Joins the listed fields with "|", with a null designation written as an empty string. A
    // change to over_time alone, for example, yields a different string and so rebinds that row.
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
            device.configImageUrl
        ).joinToString("|")
    }
    
    // Every view in item_device_list is looked up once, when the holder is created, so binding
    // only sets values.
    class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivDeviceIcon: ImageView = view.findViewById(R.id.iv_device_icon)
        val tvDeviceName: TextView = view.findViewById(R.id.tv_device_name)
        val tvExpiryBadge: TextView = view.findViewById(R.id.tv_expiry_badge)
        val tvDeviceId: TextView = view.findViewById(R.id.tv_device_id)
        val layoutIdRow: View = view.findViewById(R.id.layout_id_row)
        val btnCopyId: ImageView = view.findViewById(R.id.btn_copy_id)
        val tvRemainingTime: TextView = view.findViewById(R.id.tv_remaining_time)
        val btnSettings: ImageView = view.findViewById(R.id.btn_settings)
        val btnRenew: ImageView = view.findViewById(R.id.btn_renew)
        val ivSelect: ImageView = view.findViewById(R.id.iv_select)
        val statusOverlay: View = view.findViewById(R.id.layout_status_overlay)
        val tvStatusOverlay: TextView = view.findViewById(R.id.tv_status_overlay)
    }
    
    class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view)
    
    // Footers are built in code and items are inflated from item_device_list; getItemViewType
    // decides which.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_FOOTER -> {
                // 创建页脚视图
                val view = TextView(parent.context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    text = "我是有底线的～"
                    textSize = 12f
                    gravity = android.view.Gravity.CENTER
                    setTextColor(0xFF999999.toInt())
                    // 16 dp in pixels, doubled for top and bottom: at density 2 this gives 32 px,
                    // so each side gets 64 px.
                    val padding = (16 * parent.context.resources.displayMetrics.density).toInt()
                    setPadding(0, padding * 2, 0, padding * 2)
                }
                FooterViewHolder(view)
            }
            else -> {
                // attachToRoot is false because RecyclerView adds the row itself; parent still
                // supplies the layout params.
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_device_list, parent, false)
                ItemViewHolder(view)
            }
        }
    }
    
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is FooterViewHolder -> {
                // 页脚视图不需要绑定数据
            }
            is ItemViewHolder -> {
                // Logs the position, size, item count and footer flag when the position lies
                // outside the device list.
                if (position !in devices.indices) {
                    Log.e(
                        TAG,
                        "onBindViewHolder position out of bounds: position=$position, size=${devices.size}, itemCount=$itemCount, showFooter=$showFooter"
                    )
                }
                val device = devices[position]
                val stableKey = buildDeviceStableKey(device)
                // The ID that is shown and copied is the designation when it is not blank,
                // otherwise phone_id; a null designation with phone_id 15 shows "ID:15".
                val designationDisplay = device.device_designation?.takeIf { it.isNotBlank() } ?: device.phone_id.toString()

                // 设置设备名称（如果API没有返回，则显示套餐类型+安卓版本）
                val displayName = device.nick_name.ifBlank {
                    // Looks up the VIP level whose id equals vip_id; if none is found, for example
                    // before setVipLevelList runs, buildDisplayName falls back to
                    // device.vip_level.
                    val vipInfo = vipLevelList.find { it.id == device.vip_id }
                    buildDisplayName(device, vipInfo)
                }
                holder.tvDeviceName.text = displayName
                
                // 设置设备编号
                holder.tvDeviceId.text = "ID:${designationDisplay}"

                DeviceAvatarHelper.bindDeviceAvatar(holder.ivDeviceIcon, device)

                // 点击编号区域或复制按钮时复制编号
                val copyIdClickListener = View.OnClickListener { v ->
                    val clipboard = v.context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("device_designation", designationDisplay)
                    clipboard.setPrimaryClip(clip)
                    Toast.makeText(v.context, "编号已复制", Toast.LENGTH_SHORT).show()
                }
                holder.layoutIdRow.setOnClickListener(copyIdClickListener)
                holder.btnCopyId.setOnClickListener(copyIdClickListener)
                
                // 设置剩余时间
                val displayTime = TimeDisplayUtils.formatRemainingTime(device.over_time)
                // The three branches are expired, known remaining time, and neither. Each branch
                // sets the badge visibility, so a reused holder keeps no badge from its previous
                // device.
                val remainingMillis = displayTime.remainingMillis
                if (displayTime.isExpired) {
                    holder.tvRemainingTime.text = displayTime.text
                    holder.tvRemainingTime.setTextColor(0xFFFF4444.toInt())
                    holder.tvExpiryBadge.visibility = View.VISIBLE
                    holder.tvExpiryBadge.text = "已到期"
                    holder.tvExpiryBadge.setTextColor(0xFFFF4444.toInt())
                } else if (remainingMillis != null) {
                    // toHours truncates, so 24 h 59 min gives 24 and shows red, 25 h shows orange,
                    // and 73 h shows grey.
                    val remainingHours = TimeUnit.MILLISECONDS.toHours(remainingMillis)
                    holder.tvRemainingTime.text = "剩余：${displayTime.text}"
                    when {
                        remainingHours <= EXPIRY_DANGER_HOURS -> {
                            holder.tvRemainingTime.setTextColor(0xFFFF4444.toInt())
                            holder.tvExpiryBadge.visibility = View.VISIBLE
                            holder.tvExpiryBadge.text = "即将到期"
                            holder.tvExpiryBadge.setTextColor(0xFFFF4444.toInt())
                        }
                        remainingHours <= EXPIRY_WARNING_HOURS -> {
                            holder.tvRemainingTime.setTextColor(0xFFFFA726.toInt())
                            holder.tvExpiryBadge.visibility = View.VISIBLE
                            holder.tvExpiryBadge.text = "即将到期"
                            holder.tvExpiryBadge.setTextColor(0xFFFFA726.toInt())
                        }
                        else -> {
                            holder.tvRemainingTime.setTextColor(0xFF666666.toInt())
                            holder.tvExpiryBadge.visibility = View.GONE
                        }
                    }
                } else {
                    holder.tvRemainingTime.text = displayTime.text
                    holder.tvRemainingTime.setTextColor(0xFF666666.toInt())
                    holder.tvExpiryBadge.visibility = View.GONE
                }

                // Both the overlay and the alpha are set in each branch because holders are
                // reused.
                val isAvailable = DeviceStatusHelper.isDeviceAvailable(device)
                if (isAvailable) {
                    holder.statusOverlay.visibility = View.GONE
                    holder.itemView.alpha = 1f
                } else {
                    holder.statusOverlay.visibility = View.VISIBLE
                    holder.tvStatusOverlay.text = DeviceStatusHelper.buildOverlayDescription(device)
                    holder.itemView.alpha = 0.88f
                }
                
                // 设置选择状态（圆圈/对勾）；permission 为 1 的设备不可选择，置灰显示
                val isSelected = selectedSet.contains(stableKey)
                // Check state is looked up by key, not by position. Devices with permission 1 show
                // a faded selector that ignores taps.
                holder.ivSelect.setImageResource(if (isSelected) R.drawable.liebiao_selected else R.drawable.liebiao_select)
                holder.ivSelect.alpha = if (device.permission == 1) 0.35f else 1.0f
                holder.ivSelect.setOnClickListener {
                    // The position is read at click time because the item may have moved since
                    // binding; NO_POSITION or an index past the list ends the click.
                    val currentPosition = holder.adapterPosition
                    if (currentPosition == RecyclerView.NO_POSITION || currentPosition !in devices.indices) return@setOnClickListener
                    val currentDevice = devices[currentPosition]
                    val currentStableKey = buildDeviceStableKey(currentDevice)
                    // A toggle is blocked if either the device from this bind or the device now at
                    // that position has permission 1.
                    if (device.permission == 1) return@setOnClickListener
                    if (currentDevice.permission == 1) return@setOnClickListener
                    if (selectedSet.contains(currentStableKey)) selectedSet.remove(currentStableKey) else selectedSet.add(currentStableKey)
                    // Only this row is rebound, then the owner receives the new total.
                    notifyItemChanged(currentPosition)
                    onSelectionChanged(selectedSet.size)
                }
                // 点击 item 回调
                holder.itemView.setOnClickListener {
                    // Same position check as the selector, so the callback receives the device
                    // currently shown in this row.
                    val currentPosition = holder.adapterPosition
                    if (currentPosition == RecyclerView.NO_POSITION || currentPosition !in devices.indices) return@setOnClickListener
                    onItemClick(devices[currentPosition])
                }
                
                // 设备设置按钮
                holder.btnSettings.setOnClickListener {
                    val currentPosition = holder.adapterPosition
                    if (currentPosition == RecyclerView.NO_POSITION || currentPosition !in devices.indices) return@setOnClickListener
                    onSettingsClick(devices[currentPosition])
                }
                
                // 设备续费按钮
                holder.btnRenew.setOnClickListener {
                    val currentPosition = holder.adapterPosition
                    if (currentPosition == RecyclerView.NO_POSITION || currentPosition !in devices.indices) return@setOnClickListener
                    onRenewClick(devices[currentPosition])
                }
            }
        }
    }
    
    override fun getItemCount(): Int {
        // The extra footer row is the last index, which getItemViewType and getItemId both treat
        // as the footer.
        return devices.size + if (showFooter) 1 else 0
    }

    /**
     * 构建显示名称：套餐类型+安卓版本
     * 例如：套餐1 Android 10, 套餐2 Android 13, 套餐3 Android 10
     */
    private fun buildDisplayName(device: DeviceInfo, vipInfo: VipLevel?): String {
        // A blank or missing vip_name falls back to vip_level: vip_level "V1" with a blank
        // android_version gives just "V1".
        val vipName = vipInfo?.vip_name?.takeIf { it.isNotBlank() } ?: device.vip_level
        val androidVersion = device.android_version
        return if (androidVersion.isNotBlank()) {
            "$vipName Android $androidVersion"
        } else {
            vipName
        }
    }

    // Used only by the diff log line to identify the first old and first new device.
    private fun DeviceInfo.buildDebugDeviceLabel(): String {
        return "id=$id,phoneId=$phone_id,designation=$device_designation,identify=$phone_identify,name=$nick_name"
    }
}
