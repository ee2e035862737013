/*
 * Shows a fixed list of devices in a RecyclerView where each row can be checked, and keeps the
 * checked devices in a set owned by the adapter. The layout and its views are looked up by
 * resource name at runtime. Each bind fills a row, colours its level and remaining time, and wires
 * the checkbox so that every toggle first updates the set and then reports to the caller's
 * callback. Callers read the selection through the count and map accessors and reset it with
 * clearSelections.
 */
package com.valtanex.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.utils.TimeDisplayUtils
import java.util.Locale

class SelectableGroupDeviceAdapter(
    private val devices: List<DeviceInfo>,
    private val onItemCheckedChange: (DeviceInfo, Boolean) -> Unit
) : RecyclerView.Adapter<SelectableGroupDeviceAdapter.ViewHolder>() {

    /**
     * Membership uses DeviceInfo's equals and hashCode. Each bind restores the checkbox from this
     * set, so selection survives row recycling.
     */
    private val selectedDevices = mutableSetOf<DeviceInfo>()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        // Each view is found by its id name. If the layout has no view with that name, the lookup
        // finds nothing and building the holder fails on the non-null property.
        val cbSelect: CheckBox =
            view.findViewById(
                view.resources.getIdentifier(
                    "cb_select",
                    "id",
                    view.context.packageName
                )
            )
        val tvVipLevel: TextView =
            view.findViewById(
                view.resources.getIdentifier(
                    "tv_vip_level",
                    "id",
                    view.context.packageName
                )
            )
        val tvDeviceName: TextView =
            view.findViewById(
                view.resources.getIdentifier(
                    "tv_device_name",
                    "id",
                    view.context.packageName
                )
            )
        val tvDeviceId: TextView =
            view.findViewById(
                view.resources.getIdentifier(
                    "tv_device_id",
                    "id",
                    view.context.packageName
                )
            )
        val tvRemainingTime: TextView =
            view.findViewById(
                view.resources.getIdentifier(
                    "tv_remaining_time",
                    "id",
                    view.context.packageName
                )
            )
        val tvAndroidVersion: TextView =
            view.findViewById(
                view.resources.getIdentifier(
                    "tv_android_version",
                    "id",
                    view.context.packageName
                )
            )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The layout is resolved by name too, so renaming the layout file breaks inflation here.
        val layoutId = parent.resources.getIdentifier(
            "item_selectable_group_device",
            "layout",
            parent.context.packageName
        )
        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val device = devices[position]
        
        // 设置 vip_level + configText 数据，并根据等级设置不同颜色
        val vipLevel = device.vip_level
        val config = device.configText ?: ""
        // A null configText becomes empty, so level "SVIP" with no config shows "SVIP " with a
        // trailing space.
        val vipText = "$vipLevel $config"
        holder.tvVipLevel.text = vipText
        
        // Lowercasing with Locale.ROOT lets "SVIP" match "svip" whatever the device locale is. Any
        // other level falls to the else colour.
        val vipLevelLower = vipLevel.lowercase(Locale.ROOT)
        when (vipLevelLower) {
            "vip" -> holder.tvVipLevel.setTextColor(holder.itemView.resources.getColor(android.R.color.holo_orange_light))
            "gvip" -> holder.tvVipLevel.setTextColor(holder.itemView.resources.getColor(android.R.color.holo_green_light))
            "svip" -> holder.tvVipLevel.setTextColor(holder.itemView.resources.getColor(android.R.color.holo_purple))
            "xvip" -> holder.tvVipLevel.setTextColor(holder.itemView.resources.getColor(android.R.color.holo_blue_bright))
            else -> holder.tvVipLevel.setTextColor(holder.itemView.resources.getColor(android.R.color.holo_blue_light))
        }
        
        holder.tvDeviceName.text = device.nick_name
        holder.tvDeviceId.text = "ID ${device.device_designation}"
        holder.tvAndroidVersion.text = "安卓${device.android_version}"

        val timeDisplay = TimeDisplayUtils.formatRemainingTime(device.over_time)
        holder.tvRemainingTime.text = timeDisplay.text

        if (timeDisplay.isExpired) {
            holder.tvRemainingTime.setTextColor(holder.itemView.resources.getColor(android.R.color.holo_red_dark))
        } else {
            // A missing remaining time counts as 0 and so gets the under-an-hour colour.
            val millis = timeDisplay.remainingMillis ?: 0L
            when {
                // One day is 86,400,000 ms and one hour is 3,600,000 ms. For example, 5 hours
                // (18,000,000 ms) is below a day but at least an hour, so it is shown in dark
                // orange.
                millis >= 24 * 60 * 60 * 1000 -> holder.tvRemainingTime.setTextColor(
                    holder.itemView.resources.getColor(
                        android.R.color.holo_green_dark
                    )
                )

                millis >= 60 * 60 * 1000 -> holder.tvRemainingTime.setTextColor(
                    holder.itemView.resources.getColor(
                        android.R.color.holo_orange_dark
                    )
                )

                else -> holder.tvRemainingTime.setTextColor(
                    holder.itemView.resources.getColor(
                        android.R.color.holo_red_dark
                    )
                )
            }
        }

        // 设置复选框状态（先移除复用视图上旧的监听器）
        holder.cbSelect.setOnCheckedChangeListener(null)
        // The old listener was removed just above. Without that, setting the state on a recycled
        // view would fire the previous row's listener and change the set for the wrong device.
        holder.cbSelect.isChecked = selectedDevices.contains(device)

        // 设置复选框点击事件
        holder.cbSelect.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                selectedDevices.add(device)
            } else {
                selectedDevices.remove(device)
            }
            // The set is updated before the callback runs, so getSelectedCount called inside the
            // callback already includes this change.
            onItemCheckedChange(device, isChecked)
        }

        // 设置整个项目点击事件
        holder.itemView.setOnClickListener {
            // A row tap flips the checkbox, which fires the listener above. Tapping the row and
            // tapping the box therefore take the same update path.
            holder.cbSelect.isChecked = !holder.cbSelect.isChecked
        }
    }

    override fun getItemCount(): Int = devices.size

    fun getSelectedCount(): Int = selectedDevices.size

    fun getSelectedDevices(): Map<Int, String> {
        // The set keeps insertion order. If two selected devices share a phone_id, the later one
        // overwrites the earlier, so the map can hold fewer entries than getSelectedCount.
        return selectedDevices.associate { it.phone_id to it.over_time }
    }

    fun clearSelections() {
        selectedDevices.clear()
        // The full rebind unchecks every visible box from the now-empty set. Because each bind
        // removes the listener first, this does not invoke the callback.
        notifyDataSetChanged()
    }
}
