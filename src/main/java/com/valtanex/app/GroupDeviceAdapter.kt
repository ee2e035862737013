/*
 * Shows a list of DeviceInfo records as RecyclerView rows, one row per device. onCreateViewHolder
 * inflates the row layout and the ViewHolder finds its text views. onBindViewHolder then fills
 * those views from the device at the given position. It colours the level label by level string
 * and the remaining-time text by the result from TimeDisplayUtils. A tap on the row or on the
 * change-group label passes that device to the matching constructor callback.
 */
package com.valtanex.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.utils.TimeDisplayUtils
import java.util.Locale

class GroupDeviceAdapter(
    private val devices: List<DeviceInfo>,
    private val onItemClick: (DeviceInfo) -> Unit,
    private val onChangeGroupClick: (DeviceInfo) -> Unit
) : RecyclerView.Adapter<GroupDeviceAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * View ids are looked up by resource name at runtime, not through generated R constants;
         * the same holds for the row layout in onCreateViewHolder.
         */
        val tvVipLevel: TextView = view.findViewById(view.resources.getIdentifier("tv_vip_level", "id", view.context.packageName))
        val tvDeviceName: TextView = view.findViewById(view.resources.getIdentifier("tv_device_name", "id", view.context.packageName))
        val tvDeviceId: TextView = view.findViewById(view.resources.getIdentifier("tv_device_id", "id", view.context.packageName))
        val tvRemainingTime: TextView = view.findViewById(view.resources.getIdentifier("tv_remaining_time", "id", view.context.packageName))
        val tvAndroidVersion: TextView = view.findViewById(view.resources.getIdentifier("tv_android_version", "id", view.context.packageName))
        val tvChangeGroup: TextView = view.findViewById(view.resources.getIdentifier("tv_change_group", "id", view.context.packageName))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutId = parent.resources.getIdentifier("item_group_device", "layout", parent.context.packageName)
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is passed only so the layout params are resolved.
        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val device = devices[position]

        // A null configText becomes an empty string, so the label reads as the level followed by a
        // trailing space.
        holder.tvVipLevel.text = "${device.vip_level} ${device.configText ?: ""}"
        
        // 根据VIP等级设置不同的颜色
        when (device.vip_level.lowercase(Locale.ROOT)) {
            "vip" -> holder.tvVipLevel.setTextColor(holder.itemView.resources.getColor(android.R.color.holo_orange_light))
            "gvip" -> holder.tvVipLevel.setTextColor(holder.itemView.resources.getColor(android.R.color.holo_green_light))
            "svip" -> holder.tvVipLevel.setTextColor(holder.itemView.resources.getColor(android.R.color.holo_purple))
            "xvip" -> holder.tvVipLevel.setTextColor(holder.itemView.resources.getColor(android.R.color.holo_blue_bright))
            else -> holder.tvVipLevel.setTextColor(holder.itemView.resources.getColor(android.R.color.holo_blue_light))
        }

        holder.tvDeviceName.text = device.nick_name
        holder.tvDeviceId.text = "ID ${device.device_designation}"
        holder.tvAndroidVersion.text = "安卓${device.android_version}"

        // 使用统一的时间显示方法
        val timeDisplay = TimeDisplayUtils.formatRemainingTime(device.over_time)
        holder.tvRemainingTime.text = timeDisplay.text

        // 根据时间状态设置不同的颜色
        if (timeDisplay.isExpired) {
            // Expired devices are always red, whatever remainingMillis holds.
            holder.tvRemainingTime.setTextColor(holder.itemView.resources.getColor(android.R.color.holo_red_dark))
        } else {
            // A missing remainingMillis counts as zero, which lands in the red branch below.
            val remainingTime = timeDisplay.remainingMillis ?: 0L
            // Equals 86,400,000 ms; the hour constant below equals 3,600,000 ms.
            val oneDayInMillis = 24 * 60 * 60 * 1000L
            val oneHourInMillis = 60 * 60 * 1000L

            when {
                // Branches run from largest threshold down: 25 hours left is green, 3 hours is
                // orange, 30 minutes is red.
                remainingTime >= oneDayInMillis -> {
                    holder.tvRemainingTime.setTextColor(holder.itemView.resources.getColor(android.R.color.holo_green_dark))
                }
                remainingTime >= oneHourInMillis -> {
                    holder.tvRemainingTime.setTextColor(holder.itemView.resources.getColor(android.R.color.holo_orange_dark))
                }
                else -> {
                    holder.tvRemainingTime.setTextColor(holder.itemView.resources.getColor(android.R.color.holo_red_dark))
                }
            }
        }

        // Listeners are set again on every bind so a recycled holder reports its current device,
        // not the one it showed before.
        holder.itemView.setOnClickListener { onItemClick(device) }
        holder.tvChangeGroup.setOnClickListener { onChangeGroupClick(device) }
    }

    /**
     * The count follows the list passed in; the adapter never changes that list.
     */
    override fun getItemCount(): Int = devices.size
}
