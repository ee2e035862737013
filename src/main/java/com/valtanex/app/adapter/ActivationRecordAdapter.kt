/*
 * Binds ConsumptionRecord items to the item_activation_record layout, showing the id, a
 * renewal-or-new tag, the joined activation code uuids, a reformatted time and any device names.
 * updateRecords replaces the list, appendRecords grows it and clearRecords empties it, and each
 * sends the matching RecyclerView notification so rows stay in step with records. Tag styling uses
 * named drawables when they exist and falls back to fixed colors.
 */
package com.valtanex.app.adapter

import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.valtanex.app.R
import com.valtanex.app.network.model.ConsumptionRecord

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * records holds a read-only list; the update methods assign a new list rather than mutating the
 * old one.
 */
class ActivationRecordAdapter(
    private var records: List<ConsumptionRecord>
) : RecyclerView.Adapter<ActivationRecordAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvId: TextView = view.findViewById(R.id.tv_record_id)
        val tvType: TextView = view.findViewById(R.id.tv_record_type)
        val tvTime: TextView = view.findViewById(R.id.tv_record_time)
        val tvCode: TextView = view.findViewById(R.id.tv_activation_code)
        val tvDevice: TextView = view.findViewById(R.id.tv_device_id)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_activation_record, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val record = records[position]
        val context = holder.itemView.context
        
        // 显示序号
        holder.tvId.text = "#${record.id}"
        
        // 显示操作类型标签，并设置样式
        val isRenew = record.payWay == "activateRenewPay" || record.isRenew == 1
        // A record counts as a renewal if either payWay names the renewal payment or isRenew is 1;
        // any other combination shows as new.
        holder.tvType.text = if (isRenew) "续费" else "新增"
        
        // 调试信息，检查这个记录是否是续费类型
        Log.d("ActivationRecordAdapter", "记录#${record.id}: payWay=${record.payWay}, isRenew=${record.isRenew}, 显示类型=" + 
                           (if (isRenew) "续费" else "新增"))
        
        // 获取资源
        val resources = holder.itemView.resources
        
        // 按名称查找背景资源ID
        val tagRenewId = resources.getIdentifier("bg_tag_renew", "drawable", holder.itemView.context.packageName)
        val tagAddId = resources.getIdentifier("bg_tag_add", "drawable", holder.itemView.context.packageName)
        
        // getIdentifier returns 0 when no drawable has that name, so each branch checks for 0
        // before using the id.
        if (isRenew) {
            // 如果找到了资源ID，则使用资源
            if (tagRenewId != 0) {
                holder.tvType.setBackgroundResource(tagRenewId)
            } else {
                // 否则直接设置一个背景色
                holder.tvType.setBackgroundColor(Color.parseColor("#FFF3E0"))
            }
            // 设置文字颜色
            holder.tvType.setTextColor(Color.parseColor("#FF9800"))
        } else {
            // 如果找到了资源ID，则使用资源
            if (tagAddId != 0) {
                holder.tvType.setBackgroundResource(tagAddId)
            } else {
                // 否则直接设置一个背景色
                holder.tvType.setBackgroundColor(Color.parseColor("#E3F2FD"))
            }
            // 设置文字颜色
            holder.tvType.setTextColor(Color.parseColor("#2196F3"))
        }
        
        // 显示激活码，多个激活码用逗号分隔
        val activationCodesText = if (!record.activateCodes.isNullOrEmpty()) {
            // Only each code's uuid is shown, and a null or empty list sets blank text so a
            // recycled row does not keep its old codes.
            record.activateCodes.joinToString(", ") { it.uuid }
        } else {
            ""
        }
        holder.tvCode.text = activationCodesText
        
        // 格式化并显示时间
        val formattedTime = formatTime(record.createTime)
        holder.tvTime.text = formattedTime
        
        // 显示设备ID（如果有）
        when {
            // deviceDesignation takes precedence over deviceDesignations, and every branch sets
            // visibility because a reused holder may have been hidden before.
            !record.deviceDesignation.isNullOrEmpty() -> {
                holder.tvDevice.visibility = View.VISIBLE
                holder.tvDevice.text = record.deviceDesignation
            }
            !record.deviceDesignations.isNullOrEmpty() -> {
                holder.tvDevice.visibility = View.VISIBLE
                holder.tvDevice.text = record.deviceDesignations.joinToString(", ")
            }
            else -> {
                holder.tvDevice.visibility = View.GONE
            }
        }
    }

    override fun getItemCount() = records.size

    fun updateRecords(newRecords: List<ConsumptionRecord>) {
        records = newRecords
        // A full refresh is signalled because the new list may differ from the old one at any
        // position.
        notifyDataSetChanged()
    }
    
    fun appendRecords(newRecords: List<ConsumptionRecord>) {
        // The start is taken before concatenation, so with 20 rows and 5 new ones, positions 20 to
        // 24 are reported as inserted.
        val startPosition = records.size
        records = records + newRecords
        notifyItemRangeInserted(startPosition, newRecords.size)
    }
    
    fun clearRecords() {
        // The count is read before clearing, because afterwards records.size is 0 and the removed
        // range would be empty.
        val itemCount = records.size
        records = emptyList()
        notifyItemRangeRemoved(0, itemCount)
    }
    
    // 根据支付方式生成标题
    private fun generateTitle(record: ConsumptionRecord): String {
        // Known payWay values get specific titles, and any other value gets the generic record
        // title.
        return when (record.payWay) {
            "directTopUp" -> "直充"
            "activateNewPay" -> "激活新设备"
            "activateRenewPay" -> "续费设备"
            else -> "兑换记录"
        }
    }
    
    // 生成内容摘要
    private fun generateContent(record: ConsumptionRecord): String {
        return if (!record.activateCodes.isNullOrEmpty()) {
            record.activateCodes.joinToString(", ") { it.uuid }
        } else {
            ""
        }
    }
    
    // 格式化时间
    private fun formatTime(timeStr: String): String {
        // Turns dash-separated, second-precision input into slash-separated, minute-precision
        // output, and any exception during parsing returns the input unchanged.
        return try {
            val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
            val outputFormat = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.CHINA)
            val date = inputFormat.parse(timeStr)
            outputFormat.format(date!!)
        } catch (e: Exception) {
            timeStr // 如果解析失败，返回原始字符串
        }
    }
}
