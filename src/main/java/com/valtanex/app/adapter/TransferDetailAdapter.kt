/*
 * Shows transfer device details, each row with its ID, name and type. A copy control in each row
 * puts the device ID on the system clipboard and confirms with a short toast. updateData replaces
 * the list reference itself, so the adapter reads whatever list it was last given, and every row
 * is rebound after a swap.
 */
package com.valtanex.app.adapter

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valtanex.app.R
import com.valtanex.app.utils.CustomToast

class TransferDetailAdapter(
    private var devices: List<TransferDeviceDetail>
) : RecyclerView.Adapter<TransferDetailAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvDeviceId: TextView = itemView.findViewById(R.id.tv_device_id)
        val tvDeviceName: TextView = itemView.findViewById(R.id.tv_device_name)
        val tvDeviceType: TextView = itemView.findViewById(R.id.tv_device_type)
        val llCopyId: View = itemView.findViewById(R.id.ll_copy_id)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_transfer_detail_device, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val device = devices[position]
        holder.tvDeviceId.text = "ID:${device.deviceId}"
        holder.tvDeviceName.text = device.deviceName
        holder.tvDeviceType.text = device.deviceType

        holder.llCopyId.setOnClickListener {
            // The clicked view's context is used to reach the clipboard service, so the adapter
            // stores no context of its own.
            val clipboard = it.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // DeviceID is only the clip's label; the bare id is copied, without the ID: prefix
            // shown in the row.
            val clip = ClipData.newPlainText("DeviceID", device.deviceId)
            clipboard.setPrimaryClip(clip)
            CustomToast.showShort(it.context, "设备ID已复制")
        }
    }

    override fun getItemCount(): Int = devices.size

    fun updateData(newDevices: List<TransferDeviceDetail>) {
        devices = newDevices
        notifyDataSetChanged()
    }
}
