/*
 * Presents devices as checkable rows and tracks the selected phone_id values in single-select or
 * multi-select mode. Selection lives in the adapter-wide selectedDevices set, which starts from
 * preselectedDeviceIds and can be replaced through updateSelectionState. Each bind reads that set
 * to set the checkbox and the highlight. Taps on the row or on the checkbox end in
 * updateSelection, which edits the set, repaints that row and reports the change to
 * onDeviceSelected.
 */
package com.valtanex.app.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.valtanex.app.R
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.utils.DeviceAvatarHelper
import com.valtanex.app.utils.TimeDisplayUtils

class DeviceTransferSelectAdapter(
    private val deviceList: List<DeviceInfo>,
    preselectedDeviceIds: Set<Int> = emptySet(),
    private val singleSelect: Boolean = false,
    private val onDeviceSelected: (DeviceInfo, Boolean) -> Unit
) : RecyclerView.Adapter<DeviceTransferSelectAdapter.DeviceViewHolder>() {

    // 记录已选中的设备ID
    private val selectedDevices = preselectedDeviceIds.toMutableSet()



    inner class DeviceViewHolder(itemView: android.view.View) : RecyclerView.ViewHolder(itemView) {
        private val itemRoot: android.view.View = itemView.findViewById(R.id.ll_item_root)
        private val checkBox: CheckBox = itemView.findViewById(R.id.cb_select)
        private val tvDeviceName: TextView = itemView.findViewById(R.id.tv_device_name)
        private val tvDeviceId: TextView = itemView.findViewById(R.id.tv_device_id)
        private val tvRemainingTime: TextView = itemView.findViewById(R.id.tv_remaining_time)
        private val ivAvatar: ImageView = itemView.findViewById(R.id.iv_device_avatar)

        fun bind(device: DeviceInfo) {
            tvDeviceName.text = device.nick_name.ifBlank { "设备名" }

            DeviceAvatarHelper.bindDeviceAvatar(ivAvatar, device)

            // Prefers a non-blank device_designation. A null or blank one falls back to phone_id,
            // so null with phone_id 42 shows "ID:42".
            val deviceId = device.device_designation?.takeIf { it.isNotBlank() } ?: device.phone_id.toString()
            tvDeviceId.text = "ID:$deviceId"

            val timeDisplay = TimeDisplayUtils.formatRemainingTime(device.over_time)
            // The 剩余 prefix is added only when the time is neither expired nor missing its
            // millisecond count. Otherwise the helper's text is shown unchanged.
            tvRemainingTime.text = if (timeDisplay.isExpired || timeDisplay.remainingMillis == null) {
                timeDisplay.text
            } else {
                "剩余：${timeDisplay.text}"
            }
            tvRemainingTime.setTextColor(Color.parseColor("#999999"))

            // Checkbox and background come from selectedDevices on every bind, so a recycled view
            // does not keep another row's state.
            val isSelected = selectedDevices.contains(device.phone_id)
            checkBox.isChecked = isSelected
            itemRoot.setBackgroundColor(if (isSelected) Color.parseColor("#F5F8FF") else Color.WHITE)

            // Listeners are reassigned on each bind so they capture the device now bound to this
            // holder.
            itemView.setOnClickListener {
                toggleSelection(device)
            }
            itemRoot.setOnClickListener {
                toggleSelection(device)
            }
            // The CheckBox has already flipped itself when this runs, so its new state is passed
            // on rather than toggled again.
            checkBox.setOnClickListener {
                updateSelection(device, checkBox.isChecked)
            }
        }

        private fun toggleSelection(device: DeviceInfo) {
            // Row taps invert the checkbox by hand, because only the box toggles itself on a
            // click.
            val isSelected = !checkBox.isChecked
            checkBox.isChecked = isSelected
            updateSelection(device, isSelected)
        }

        private fun updateSelection(device: DeviceInfo, isSelected: Boolean) {
            if (isSelected) {
                // In single-select mode the set is emptied before the add, so afterwards it holds
                // only this id.
                if (singleSelect) {
                    selectedDevices.clear()
                }
                selectedDevices.add(device.phone_id)
            } else {
                selectedDevices.remove(device.phone_id)
            }
            itemRoot.setBackgroundColor(if (isSelected) Color.parseColor("#F5F8FF") else Color.WHITE)
            onDeviceSelected(device, isSelected)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_device_select, parent, false)
        return DeviceViewHolder(view)
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        holder.bind(deviceList[position])
    }

    override fun getItemCount(): Int = deviceList.size

    // 外部更新选中状态
    fun updateSelectionState(selectedIds: Set<Int>) {
        // Replaces the selection rather than merging into it, then rebinds every row so the
        // checkboxes and highlights match the given ids.
        selectedDevices.clear()
        selectedDevices.addAll(selectedIds)
        notifyDataSetChanged()
    }

}
