/*
 * Renders groups of devices as expandable cards with per-device and select-all checkboxes, plus an
 * edit mode that hides the selection controls and shows rename and delete actions. The GroupData
 * objects are shared mutable state: clicks change isExpanded, isAllSelected and the
 * selectedDevices id set in place, then call notifyItemChanged so the card rebinds from that
 * state, and onSelectionChanged lets the owner read getSelectedDevices again. Edit-mode switches
 * use a payload that updates only visibility, while a full bind rebuilds the nested device rows
 * each time.
 */
package com.valtanex.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valtanex.app.R
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.utils.DeviceAvatarHelper
import com.valtanex.app.utils.TimeDisplayUtils

class GroupCardAdapter(
    private val onSelectionChanged: () -> Unit,
    private val onRenameGroup: (GroupData) -> Unit,
    private val onDeleteGroup: (GroupData) -> Unit
) : RecyclerView.Adapter<GroupCardAdapter.ViewHolder>() {

    /**
     * The list holds the caller's GroupData references, so the cards write selection and expansion
     * changes straight into those objects.
     */
    private val groups = mutableListOf<GroupData>()
    private var isEditMode = false
    /**
     * Set when setData runs during edit mode, because binds in edit mode skip building device rows
     * and leave them stale.
     */
    private var dataChangedWhileEditing = false

    fun setData(newGroups: List<GroupData>) {
        groups.clear()
        groups.addAll(newGroups)
        if (isEditMode) dataChangedWhileEditing = true
        notifyDataSetChanged()
    }

    fun setEditMode(enabled: Boolean) {
        // Leaving edit mode after a data change needs a full rebind to rebuild the skipped device
        // rows; otherwise the payload update only flips visibility.
        val shouldFullRefresh = !enabled && dataChangedWhileEditing
        isEditMode = enabled
        if (enabled) {
            // Entering edit mode collapses every card, so all groups appear collapsed when edit
            // mode ends.
            groups.forEach { it.isExpanded = false }
        }
        if (shouldFullRefresh) {
            dataChangedWhileEditing = false
            notifyDataSetChanged()
        } else {
            // The payload makes onBindViewHolder call only updateEditMode, so titles, check icons
            // and device rows stay as they are.
            notifyItemRangeChanged(0, groups.size, PAYLOAD_EDIT_MODE)
        }
    }

    fun getSelectedDevices(): List<DeviceInfo> {
        val selectedList = mutableListOf<DeviceInfo>()
        // Keeps group order, then device order within each group; a device listed in two groups,
        // with its id selected in both, is returned twice.
        groups.forEach { group ->
            selectedList.addAll(group.devices.filter { it.id in group.selectedDevices })
        }
        return selectedList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_group_nested, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return groups.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(groups[position])
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        // Any other payload, or none, falls through to the full bind.
        if (payloads.contains(PAYLOAD_EDIT_MODE)) {
            holder.updateEditMode(groups[position])
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvGroupTitle: TextView = itemView.findViewById(R.id.tv_group_title)
        private val imgExpand: ImageView = itemView.findViewById(R.id.img_expand)
        private val tvSelectAll: TextView = itemView.findViewById(R.id.tv_select_all)
        private val imgCheckAll: ImageView = itemView.findViewById(R.id.img_check_all)
        private val layoutHeader: View = itemView.findViewById(R.id.layout_header)
        private val layoutDevices: LinearLayout = itemView.findViewById(R.id.layout_devices)
        private val layoutGroupActions: LinearLayout = itemView.findViewById(R.id.layout_group_actions)
        private val imgRenameGroup: ImageView = itemView.findViewById(R.id.img_rename_group)
        private val imgDeleteGroup: ImageView = itemView.findViewById(R.id.img_delete_group)

        private fun isSystemGroup(data: GroupData): Boolean {
            val group = data.group
            // Ids of zero or below, or either of the two fixed names, mark groups whose rename and
            // delete actions are hidden.
            return group.id <= 0 ||
                setOf("未分组", "被授权设备").contains(group.group_name)
        }

        fun updateEditMode(data: GroupData) {
            imgExpand.rotation = if (data.isExpanded) 0f else -90f
            imgExpand.visibility = if (isEditMode) View.GONE else View.VISIBLE
            tvSelectAll.visibility = if (isEditMode) View.GONE else View.VISIBLE
            imgCheckAll.visibility = if (isEditMode) View.GONE else View.VISIBLE
            layoutGroupActions.visibility = when {
                !isEditMode -> View.GONE
                // INVISIBLE rather than GONE keeps the space the actions take in the header.
                isSystemGroup(data) -> View.INVISIBLE
                else -> View.VISIBLE
            }

            // 默认保持收起，仅展开态显示设备列表；编辑态不展示嵌套设备。
            layoutDevices.visibility = if (!isEditMode && data.isExpanded) View.VISIBLE else View.GONE
        }

        fun bind(data: GroupData) {
            tvGroupTitle.text = "${data.group.group_name}(共${data.devices.size}台 已选${data.selectedDevices.size}台)"
            imgExpand.rotation = if (data.isExpanded) 0f else -90f
            imgCheckAll.setImageResource(if (data.isAllSelected) R.drawable.ic_checkbox_selected else R.drawable.ic_checkbox_unselected)
            updateEditMode(data)

            // Expansion is ignored in edit mode; a toggle rebinds the whole card, and that rebind
            // builds the device rows when the card is expanded.
            val toggleExpand = {
                if (!isEditMode) {
                    data.isExpanded = !data.isExpanded
                    notifyItemChanged(adapterPosition)
                }
            }

            layoutHeader.setOnClickListener {
                toggleExpand()
            }

            imgExpand.setOnClickListener {
                toggleExpand()
            }

            // Turning select-all on adds every device id, and turning it off clears the set,
            // including ids that were picked one by one.
            val toggleAllSelection = {
                data.isAllSelected = !data.isAllSelected
                if (data.isAllSelected) {
                    data.selectedDevices.addAll(data.devices.map { it.id })
                } else {
                    data.selectedDevices.clear()
                }
                notifyItemChanged(adapterPosition)
                onSelectionChanged()
            }

            tvSelectAll.setOnClickListener {
                toggleAllSelection()
            }

            imgCheckAll.setOnClickListener {
                toggleAllSelection()
            }

            imgRenameGroup.setOnClickListener { onRenameGroup(data) }
            imgDeleteGroup.setOnClickListener { onDeleteGroup(data) }

            if (isEditMode) {
                // 编辑态不创建也不绑定设备行。
                return
            }

            // Rows are rebuilt from scratch on every full bind, so a recycled card never keeps
            // rows from another group.
            layoutDevices.removeAllViews()
            data.devices.forEachIndexed { index, device ->
                val deviceView = LayoutInflater.from(itemView.context).inflate(R.layout.item_group_device_nested, layoutDevices, false)
                val tvDeviceName = deviceView.findViewById<TextView>(R.id.tv_device_name)
                val tvDeviceId = deviceView.findViewById<TextView>(R.id.tv_device_id)
                val tvExpire = deviceView.findViewById<TextView>(R.id.tv_expire)
                val imgCheckDevice = deviceView.findViewById<ImageView>(R.id.img_check_device)
                val viewAvatar = deviceView.findViewById<ImageView>(R.id.view_avatar)
                val viewDivider = deviceView.findViewById<View>(R.id.view_divider)

                tvDeviceName.text = device.nick_name?.takeIf { it.isNotBlank() } ?: "设备"
                tvDeviceId.text = "编号:${device.device_designation?.takeIf { it.isNotBlank() } ?: "--"}"
                // A null or blank over_time leaves the expiry text empty instead of formatting it.
                val expireText = device.over_time?.takeIf { it.isNotBlank() }?.let {
                    "剩余: ${TimeDisplayUtils.formatRemainingTime(it).text}"
                } ?: ""
                tvExpire.text = expireText
                DeviceAvatarHelper.bindDeviceAvatar(viewAvatar, device)
                imgCheckDevice.setImageResource(if (data.selectedDevices.contains(device.id)) R.drawable.ic_checkbox_selected else R.drawable.ic_checkbox_unselected)
                // The last row hides its divider but keeps its space.
                viewDivider.visibility = if (index == data.devices.size - 1) View.INVISIBLE else View.VISIBLE

                // The select-all flag is then recomputed by counting ids; for example, with 3
                // devices, picking the third sets it true, removing any one sets it false, and an
                // empty group stays false.
                val toggleDeviceSelection = {
                    if (data.selectedDevices.contains(device.id)) {
                        data.selectedDevices.remove(device.id)
                    } else {
                        data.selectedDevices.add(device.id)
                    }
                    data.isAllSelected = data.selectedDevices.size == data.devices.size && data.devices.isNotEmpty()
                    notifyItemChanged(adapterPosition)
                    onSelectionChanged()
                }

                deviceView.setOnClickListener {
                    toggleDeviceSelection()
                }

                imgCheckDevice.setOnClickListener {
                    toggleDeviceSelection()
                }

                layoutDevices.addView(deviceView)
            }
        }
    }

    companion object {
        private const val PAYLOAD_EDIT_MODE = "payload_edit_mode"
    }
}
