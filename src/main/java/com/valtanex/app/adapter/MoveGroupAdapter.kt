/*
 * Shows a list of groups, each labelled with its name and device count, and lets the user pick one
 * at a time. A single index, selectedPosition, is the shared state. Clicking a row replaces it,
 * both the old and new rows are redrawn so only one looks selected, and the caller is told of the
 * choice. getSelectedGroup reads the same index.
 */
package com.valtanex.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valtanex.app.R

class MoveGroupAdapter(
    private val groups: List<GroupData>,
    private val onGroupSelected: (GroupData) -> Unit
) : RecyclerView.Adapter<MoveGroupAdapter.ViewHolder>() {

    /**
     * -1 means nothing is picked yet; getSelectedGroup then returns null because -1 is outside
     * groups.indices.
     */
    private var selectedPosition = -1

    fun getSelectedGroup(): GroupData? {
        return if (selectedPosition in groups.indices) {
            groups[selectedPosition]
        } else {
            null
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvGroupName: TextView = view.findViewById(R.id.tv_group_name)
    }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_move_group, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount() = groups.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val data = groups[position]
            val group = data.group

            // For a group named A with three devices the label reads A(共3台).
            holder.tvGroupName.text = "${group.group_name}(共${data.devices.size}台)"

            // 设置选中状态
            if (position == selectedPosition) {
                // 选中状态：浅蓝背景，蓝色粗体文字
                holder.tvGroupName.setBackgroundResource(R.drawable.bg_blue_light_round)
                holder.tvGroupName.setTextColor(android.graphics.Color.parseColor("#2D68FF"))
                holder.tvGroupName.setTypeface(null, android.graphics.Typeface.BOLD)
            } else {
                // 未选中状态：灰色背景，深灰文字
                holder.tvGroupName.setBackgroundResource(R.drawable.bg_gray_round)
                holder.tvGroupName.setTextColor(android.graphics.Color.parseColor("#333333"))
                holder.tvGroupName.setTypeface(null, android.graphics.Typeface.NORMAL)
            }

            holder.itemView.setOnClickListener {
                val previousPosition = selectedPosition
                // adapterPosition is read at click time rather than the bound position, so the
                // index stays current if rows shifted after this holder was bound.
                selectedPosition = holder.adapterPosition
                notifyItemChanged(previousPosition)
                notifyItemChanged(selectedPosition)
                onGroupSelected(data)
            }
        }
    }
