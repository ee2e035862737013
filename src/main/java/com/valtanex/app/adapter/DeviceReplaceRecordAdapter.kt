/*
 * Shows device replacement records in a RecyclerView. Each row is inflated from
 * item_device_replace_record, and its four text views are filled as-is from one
 * DeviceReplaceRecordItem. The list is held by reference and changes only through updateData.
 */
package com.valtanex.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.valtanex.app.R

class DeviceReplaceRecordAdapter(
    private var records: List<DeviceReplaceRecordItem>
) : RecyclerView.Adapter<DeviceReplaceRecordAdapter.ViewHolder>() {

    /**
     * Looks up the four text views once per inflated row, so binding only has to set text.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTimestamp: TextView = view.findViewById(R.id.tv_timestamp)
        val tvDeviceName: TextView = view.findViewById(R.id.tv_device_name)
        val tvNewId: TextView = view.findViewById(R.id.tv_new_id)
        val tvOldId: TextView = view.findViewById(R.id.tv_old_id)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_device_replace_record, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = records[position]
        holder.tvTimestamp.text = item.timestamp
        holder.tvDeviceName.text = item.deviceName
        holder.tvNewId.text = item.newId
        holder.tvOldId.text = item.oldId
    }

    override fun getItemCount(): Int = records.size

    /**
     * Swaps the list reference without copying or diffing, then notifyDataSetChanged rebinds every
     * visible row from the new list.
     */
    fun updateData(newRecords: List<DeviceReplaceRecordItem>) {
        records = newRecords
        notifyDataSetChanged()
    }
}
