/*
 * Binds a list of AuthDevice rows to a RecyclerView and copies a device ID to the clipboard from
 * each row. In management mode a check icon is shown, and tapping a row toggles that device's
 * isSelected flag. Selection lives on the AuthDevice objects themselves, so selectAll,
 * getSelectedDevices and isAllSelected all read and write the list being shown.
 * updateManagementMode clears every flag when management mode is switched off. Each toggle fires
 * onSelectionChanged so the host can refresh controls that depend on the selection.
 */
package com.valtanex.app.adapter

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.valtanex.app.R

/**
 * The list is swapped as a whole by updateData, while selection flags are changed on its elements,
 * so any caller holding the same objects sees those changes.
 */
class AuthDeviceManageAdapter(
    private var devices: List<AuthDevice>,
    private var isManagement: Boolean,
    private val onSelectionChanged: (() -> Unit)? = null
) : RecyclerView.Adapter<AuthDeviceManageAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvDeviceId: TextView = view.findViewById(R.id.tv_device_id)
        val tvDeviceName: TextView = view.findViewById(R.id.tv_device_name)
        val tvPermission: TextView = view.findViewById(R.id.tv_permission)
        val tvStartTime: TextView = view.findViewById(R.id.tv_start_time)
        val tvRemainingTime: TextView = view.findViewById(R.id.tv_remaining_time)
        val tvEndTime: TextView = view.findViewById(R.id.tv_end_time)
        val btnCopy: View = view.findViewById(R.id.btn_copy_id)
        val ivCheck: ImageView = view.findViewById(R.id.iv_check)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_auth_device_manage, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val device = devices[position]
        // The label shows the ID with an "ID:" prefix, but the copy button copies the raw
        // device.id without it.
        holder.tvDeviceId.text = "ID:${device.id}"
        holder.tvDeviceName.text = device.name
        holder.tvPermission.text = device.permissionLabel
        holder.tvStartTime.text = device.startTime
        holder.tvRemainingTime.text = device.remainingTime
        holder.tvEndTime.text = device.endTime

        if (isManagement) {
            holder.ivCheck.visibility = View.VISIBLE
            holder.ivCheck.setImageResource(if (device.isSelected) R.drawable.ic_auth_checked else R.drawable.ic_auth_unchecked)
            holder.itemView.setOnClickListener {
                // The model is changed first, then notifyItemChanged rebinds this row to redraw
                // the icon, and the callback runs last so the host reads the updated state.
                device.isSelected = !device.isSelected
                notifyItemChanged(position)
                onSelectionChanged?.invoke()
            }
        } else {
            holder.ivCheck.visibility = View.GONE
            // Holders are recycled, so the listener must be cleared here, or a holder last bound
            // in management mode would keep toggling selection.
            holder.itemView.setOnClickListener(null)
        }

        holder.btnCopy.setOnClickListener {
            val context = holder.itemView.context
            copyToClipboard(context, device.id)
        }
    }

    override fun getItemCount(): Int = devices.size

    fun updateData(newDevices: List<AuthDevice>) {
        devices = newDevices
        notifyDataSetChanged()
    }

    fun updateManagementMode(management: Boolean) {
        isManagement = management
        if (!management) {
            // Leaving management mode resets every flag, so selection starts empty the next time
            // the mode is entered.
            devices.forEach { it.isSelected = false }
        }
        notifyDataSetChanged()
    }

    fun selectAll(select: Boolean) {
        devices.forEach { it.isSelected = select }
        notifyDataSetChanged()
    }

    fun getSelectedDevices(): List<AuthDevice> = devices.filter { it.isSelected }

    /**
     * An empty list returns false, so a select-all control does not show as checked when there are
     * no rows.
     */
    fun isAllSelected(): Boolean = devices.isNotEmpty() && devices.all { it.isSelected }

    /**
     * Puts the text on the clipboard as a plain-text clip labelled "DeviceID" and confirms with a
     * short toast.
     */
    private fun copyToClipboard(context: Context, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("DeviceID", text)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(context, "设备ID已复制", Toast.LENGTH_SHORT).show()
    }
}
