/*
 * Shows a fixed list of devices as checkable rows for picking file-push targets, and keeps the
 * chosen devices in an insertion-ordered set that callers read through selectedDevices. Each bind
 * resolves the device status, greys out and locks disabled rows, and sends both row and checkbox
 * clicks to one toggle that updates the set, syncs the box and fires onSelectionChanged.
 */
package com.valtanex.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valtanex.app.R
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.utils.CustomToast
import com.valtanex.app.utils.DeviceStatusHelper

class FilePushSelectAdapter(
    private val devices: List<DeviceInfo>,
    private val onSelectionChanged: () -> Unit
) : RecyclerView.Adapter<FilePushSelectAdapter.DeviceViewHolder>() {

    /**
     * Membership uses DeviceInfo's equals, and the linked set keeps devices in the order they were
     * picked.
     */
    private val selectedDeviceSet = linkedSetOf<DeviceInfo>()

    /**
     * Returns a new set on each read, so a caller's copy does not change with later toggles.
     */
    val selectedDevices: Set<DeviceInfo>
        get() = selectedDeviceSet.toSet()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_batch_restart_device, parent, false)
        return DeviceViewHolder(view)
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        holder.bind(devices[position])
    }

    override fun getItemCount() = devices.size

    inner class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val cbDevice: CheckBox = itemView.findViewById(R.id.checkbox)
        private val tvDeviceName: TextView = itemView.findViewById(R.id.tv_device_name)
        private val tvDeviceConfig: TextView = itemView.findViewById(R.id.tv_device_info)
        private val tvDeviceStatus: TextView = itemView.findViewById(R.id.tv_status)

        fun bind(device: DeviceInfo) {
            val statusValue = DeviceStatusHelper.resolveStatusValue(device)
            // Status value 4 marks a disabled device
            val isDisabled = statusValue == 4

            // A null or empty nickname falls back to the fixed default label.
            tvDeviceName.text = device.nick_name?.takeIf { it.isNotEmpty() } ?: "我的设备"
            // phone_id is shown only when device_designation is null; an empty designation is
            // still shown as it is.
            tvDeviceConfig.text = "${device.vip_level} | ${device.android_version} | ${device.device_designation ?: device.phone_id}"

            // Disabled takes priority, so a device that is disabled and online shows the disabled
            // label.
            val statusText = when {
                isDisabled -> "禁用"
                device.online_status -> "在线"
                else -> "离线"
            }
            tvDeviceStatus.text = statusText
            // Green only when the device is both enabled and online; disabled or offline rows are
            // grey.
            tvDeviceStatus.setTextColor(
                itemView.context.resources.getColor(
                    if (!isDisabled && device.online_status) android.R.color.holo_green_light else android.R.color.darker_gray,
                    null
                )
            )
            cbDevice.isEnabled = !isDisabled
            cbDevice.isChecked = !isDisabled && selectedDeviceSet.contains(device)
            itemView.alpha = if (isDisabled) 0.48f else 1f

            // Listeners are set again on every bind because a recycled holder gets a different
            // device; only the row click tells the user why a disabled device can't be picked.
            itemView.setOnClickListener {
                if (isDisabled) {
                    CustomToast.showShort(itemView.context, "设备已禁用，无法推送文件")
                    return@setOnClickListener
                }
                toggleSelection(device)
            }
            // The checkbox flips itself on click, and toggleSelection then sets it explicitly so
            // it matches the set.
            cbDevice.setOnClickListener {
                if (isDisabled) return@setOnClickListener
                toggleSelection(device)
            }
        }

        private fun toggleSelection(device: DeviceInfo) {
            if (selectedDeviceSet.contains(device)) {
                selectedDeviceSet.remove(device)
                cbDevice.isChecked = false
            } else {
                selectedDeviceSet.add(device)
                cbDevice.isChecked = true
            }
            onSelectionChanged()
        }
    }
}
