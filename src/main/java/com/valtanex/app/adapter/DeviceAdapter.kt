/*
 * Shows a list of DeviceInfo entries as rows with a nickname, an ID line and a remaining-time
 * line. Taps on a whole row and taps on its change-group button go to two separate callbacks. The
 * list is a read-only List held by reference, and the adapter has no method of its own for
 * replacing it. The remaining-time text comes from TimeDisplayUtils.formatRemainingTime.
 */
package com.valtanex.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.valtanex.app.R
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.utils.TimeDisplayUtils

class DeviceAdapter(
    private val devices: List<DeviceInfo>,
    private val onItemClick: (DeviceInfo) -> Unit,
    private val onChangeGroupClick: (DeviceInfo) -> Unit
) : RecyclerView.Adapter<DeviceAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_device, parent, false)
        return ViewHolder(view)
    }

    /**
     * Both listeners are reassigned on every bind so each captures the device at the current
     * position, replacing the ones a recycled holder carried.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val device = devices[position]
        holder.bind(device)

        holder.itemView.setOnClickListener {
            onItemClick(device)
        }

        holder.btnChangeGroup.setOnClickListener {
            onChangeGroupClick(device)
        }
    }

    override fun getItemCount(): Int = devices.size

    /**
     * btnChangeGroup is public because the adapter attaches its listener; the text views are set
     * only through bind.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvDeviceName: TextView = itemView.findViewById(R.id.tv_device_name)
        private val tvDeviceId: TextView = itemView.findViewById(R.id.tv_device_id)
        private val tvTimeLeft: TextView = itemView.findViewById(R.id.tv_time_left)
        val btnChangeGroup: Button = itemView.findViewById(R.id.btn_change_group)

        fun bind(device: DeviceInfo) {
            tvDeviceName.text = device.nick_name

            // 格式：ID + phone_id + 系统信息
            val systemInfo = extractSystemInfo(device.phone_identify)
            // Example: phone_id 123 gives "ID 123 安卓7.1".
            tvDeviceId.text = "ID ${device.phone_id} $systemInfo"

            // 计算剩余时长
            val timeLeft = calculateTimeLeft(device.over_time)
            tvTimeLeft.text = "剩余时长 $timeLeft"
        }

        private fun extractSystemInfo(phoneIdentify: String): String {
            // 系统信息目前固定显示
            return "安卓7.1"
        }

        /**
         * Only the text of the formatter's result is used here.
         */
        private fun calculateTimeLeft(overTimeStr: String): String {
            // 交由 TimeDisplayUtils 格式化剩余时间文案
            return TimeDisplayUtils.formatRemainingTime(overTimeStr).text
        }
    }
}
