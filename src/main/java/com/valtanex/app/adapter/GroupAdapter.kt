/*
 * Lists groups in a RecyclerView, each row showing the group name and its device count in
 * parentheses, and passes the tapped GroupInfo to onItemClick. Counts come from a map keyed by
 * group id. Both the groups and the counts are fixed at construction, so showing new data needs a
 * new adapter.
 */
package com.valtanex.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valtanex.app.R
import com.valtanex.app.network.model.GroupInfo

class GroupAdapter(
    private val groups: List<GroupInfo>,
    private val deviceCounts: Map<Int, Int>,
    private val onItemClick: (GroupInfo) -> Unit
) : RecyclerView.Adapter<GroupAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_group, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val group = groups[position]
        // A group id with no entry in the map shows (0), e.g. id 5 missing gives (0).
        val count = deviceCounts[group.id] ?: 0
        holder.bind(group, count)
        // The listener is set again on each bind so a recycled row reports the group it now shows.
        holder.itemView.setOnClickListener { onItemClick(group) }
    }

    override fun getItemCount(): Int = groups.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvGroupName: TextView = itemView.findViewById(R.id.tv_group_name)
        private val tvDeviceCount: TextView = itemView.findViewById(R.id.tv_device_count)

        fun bind(group: GroupInfo, count: Int) {
            tvGroupName.text = group.group_name
            tvDeviceCount.text = "($count)"
        }
    }
}
