/*
 * Shows a list of authorization records as RecyclerView rows and opens the device-management
 * screen for the record whose button is tapped. Each bind sets the action label and its arrow
 * colour from authStatus and fills the text fields directly from the record. The button's Intent
 * carries the record's identifying fields plus a flag that decides whether the next screen opens
 * in management mode. The list is swapped wholesale through updateData, which redraws every row.
 */
package com.valtanex.app.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valtanex.app.AuthDeviceManageActivity
import com.valtanex.app.R

/**
 * Positions index straight into records, so the list must not change without a call to updateData.
 */
class AuthRecordAdapter(
    private var records: List<AuthRecord>
) : RecyclerView.Adapter<AuthRecordAdapter.ViewHolder>() {

    /**
     * Views are looked up once per inflated row, so rebinding a recycled row does not search the
     * view tree again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvOrderId: TextView = view.findViewById(R.id.tv_order_id)
        val tvActionText: TextView = view.findViewById(R.id.tv_action_text)
        val ivActionArrow: ImageView = view.findViewById(R.id.iv_action_arrow)
        val tvType: TextView = view.findViewById(R.id.tv_type)
        val tvAuthUserLabel: TextView = view.findViewById(R.id.tv_auth_user_label)
        val tvAuthUser: TextView = view.findViewById(R.id.tv_auth_user)
        val tvStartTime: TextView = view.findViewById(R.id.tv_start_time)
        val tvEndTime: TextView = view.findViewById(R.id.tv_end_time)
        val tvRemainingTime: TextView = view.findViewById(R.id.tv_remaining_time)
        val tvPermission: TextView = view.findViewById(R.id.tv_permission)
        val tvDeviceLabel: TextView = view.findViewById(R.id.tv_device_label)
        val tvDeviceId: TextView = view.findViewById(R.id.tv_device_id)
        val btnAction: View = view.findViewById(R.id.btn_action)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_auth_record, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val record = records[position]
        val ctx = holder.itemView.context
        
        // 根据授权状态确定操作类型
        val authStatus = record.authStatus
        // Only status 1 counts as active; it alone gets the blue colour and can enter management
        // mode.
        val isActiveAuth = authStatus == 1
        
        // Status 1 shows the management text and 3 shows cancelled; any other value, such as 2 or
        // 0, falls through to expired.
        val actionText = when (authStatus) {
            1 -> "授权管理"
            3 -> "已取消"
            else -> "已失效"
        }
        
        // 颜色：有效授权用蓝色，其他用灰色
        val textColor = if (isActiveAuth) 
            ctx.getColor(R.color.coupon_blue) 
        else 
            ctx.getColor(R.color.colorTextSecondary)
        
        // 基本信息
        holder.tvOrderId.text = record.orderId
        holder.tvActionText.text = actionText
        holder.tvActionText.setTextColor(textColor)
        // The arrow is tinted with the same colour as the label, so an inactive row greys out
        // both.
        holder.ivActionArrow.setColorFilter(textColor)
        holder.tvType.text = record.typeLabel
        
        // 授权用户标签及用户
        holder.tvAuthUserLabel.text = record.authUserLabel
        holder.tvAuthUser.text = record.authUser
        
        // 时间信息
        holder.tvStartTime.text = record.startTime
        holder.tvEndTime.text = record.endTime
        holder.tvRemainingTime.text = record.remainingTime
        
        // 授权权限
        holder.tvPermission.text = record.permissionLabel
        
        // 设备标签
        holder.tvDeviceLabel.text = record.deviceLabel
        holder.tvDeviceId.text = record.deviceValue

        
        // Button click listener
        holder.btnAction.setOnClickListener {
            // The listener captures this bind's record and isActiveAuth, and is replaced on every
            // bind, so a recycled row never opens a stale record. For example, status 1 with
            // isReceivedAuth true sends is_management false.
            val intent = Intent(ctx, AuthDeviceManageActivity::class.java).apply {
                // 进入管理模式条件：授权有效且非我收到的 (!isReceivedAuth)
                putExtra("is_management", isActiveAuth && !record.isReceivedAuth)
                putExtra("order_id", record.orderId)
                putExtra("auth_user", record.authUser)
                putExtra("auth_status", record.authStatus)
                putExtra("is_received_auth", record.isReceivedAuth)
                putExtra("auth_type_label", record.typeLabel)
                putExtra("auth_permission_label", record.permissionLabel)
            }
            // Uses the row's context to start the activity.
            ctx.startActivity(intent)
        }
    }

    override fun getItemCount(): Int = records.size

    fun updateData(newRecords: List<AuthRecord>) {
        records = newRecords
        // Every row is rebound because no diff is computed between the old list and the new one.
        notifyDataSetChanged()
    }
}
