/*
 * Lists devices with checkboxes and tracks which ones are ticked by phone_id in a set, so
 * selection survives row recycling and scrolling. Each bind first drops the old checkbox listener,
 * sets the box from the set, then installs a new listener that updates the set and notifies the
 * caller. Tapping the row just flips the box, which goes through that listener. selectAll,
 * deselectAll and the getters all work on the same set.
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
import com.valtanex.app.utils.TimeDisplayUtils

class SelectableDeviceAdapter(
    private val devices: List<DeviceInfo>,
    private val onItemCheckedChange: (DeviceInfo, Boolean) -> Unit
) : RecyclerView.Adapter<SelectableDeviceAdapter.ViewHolder>() {

    /**
     * Holds phone_id values, so devices sharing an id count once in getSelectedCount.
     */
    private val selectedDevices = mutableSetOf<Int>()

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val checkbox: CheckBox = itemView.findViewById(R.id.checkbox)
            val tvDeviceName: TextView = itemView.findViewById(R.id.tv_device_name)
            val tvDeviceId: TextView = itemView.findViewById(R.id.tv_device_id)
            val tvTimeLeft: TextView = itemView.findViewById(R.id.tv_time_left)

            fun bind(device: DeviceInfo, isSelected: Boolean) {
                checkbox.isChecked = isSelected

                tvDeviceName.text = device.nick_name
                tvDeviceId.text = "ID ${device.phone_id}"

                val timeLeft = calculateTimeLeft(device.over_time)
                tvTimeLeft.text = "剩余时长 $timeLeft"
            }

            private fun calculateTimeLeft(overTimeStr: String): String {
                return TimeDisplayUtils.formatRemainingTime(overTimeStr).text
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_selectable_device, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val device = devices[position]
            // Detach the listener of a recycled holder so binding does not toggle its previous device
            holder.checkbox.setOnCheckedChangeListener(null)
            holder.bind(device, selectedDevices.contains(device.phone_id))

            holder.itemView.setOnClickListener {
                // Flipping the box rather than the set routes the change through the checkbox
                // listener below, so the set and the callback stay in step.
                holder.checkbox.isChecked = !holder.checkbox.isChecked
            }

            holder.checkbox.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    selectedDevices.add(device.phone_id)
                } else {
                    selectedDevices.remove(device.phone_id)
                }
                onItemCheckedChange(device, isChecked)
            }
        }

        override fun getItemCount() = devices.size

    /**
     * Returns phone_id to over_time for selected devices in list order; if two devices share a
     * phone_id, the later one's over_time is kept.
     */
    fun getSelectedDevices(): Map<Int, String> {
        return devices.filter { selectedDevices.contains(it.phone_id) }
            .associate { it.phone_id to it.over_time }
    }

    fun getSelectedCount(): Int = selectedDevices.size

    fun selectAll() {
        // selectAll and deselectAll change the set directly and rebind every row;
        // onItemCheckedChange is not called for these because listeners are detached while
        // binding.
        devices.forEach { selectedDevices.add(it.phone_id) }
        notifyDataSetChanged()
    }

    fun deselectAll() {
        selectedDevices.clear()
        notifyDataSetChanged()
    }
}
