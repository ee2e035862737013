/*
 * Shows activation-code exchange records in a RecyclerView, one row per record, with code,
 * duration, target device, VIP text and time. The VIP cell uses the record's packageName when it
 * is non-blank; otherwise it looks up the target device in the list given to updateUserDevices,
 * and if none matches it falls back to a level label plus devicePool. updateData and
 * updateUserDevices each replace their list in place and redraw every row. A copy tap goes to the
 * optional callback if one was given, else to the system clipboard with a toast.
 */
package com.valtanex.app.adapter

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.valtanex.app.R
import com.valtanex.app.network.model.ActivateCodeRecord
import com.valtanex.app.network.model.DeviceInfo

/**
 * The adapter clears and refills this same list in updateData, so a list passed in here is changed
 * by later updates.
 */
class ExchangeRecordAdapter(
    private val records: MutableList<ActivateCodeRecord> = mutableListOf(),
    private val onCopyClick: ((String) -> Unit)? = null  // 可选：自定义复制行为
) : RecyclerView.Adapter<ExchangeRecordAdapter.ViewHolder>() {

    // 保存用户拥有的设备信息（用于 fallback）
    private val userDevices = mutableListOf<DeviceInfo>()

    // 更新用户设备列表
    fun updateUserDevices(devices: List<DeviceInfo>) {
        userDevices.clear()
        userDevices.addAll(devices)
        // Every row is redrawn because the VIP text of any row without packageName can depend on
        // this device list.
        notifyDataSetChanged() // 刷新显示（因为 fallback 逻辑改变）
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvExchangeCode: TextView = view.findViewById(R.id.tv_exchange_code)
        val tvDuration: TextView = view.findViewById(R.id.tv_duration)
        val tvDevice: TextView = view.findViewById(R.id.tv_device)
        val tvVipLevel: TextView = view.findViewById(R.id.tv_vip_level)
        val tvExchangeTime: TextView = view.findViewById(R.id.tv_exchange_time)
        val btnCopy: TextView = view.findViewById(R.id.btn_copy)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_exchange_record, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = records.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val record = records[position]
        val context = holder.itemView.context

        // 1. 设置兑换码
        val exchangeCode = (record.uuid ?: "").ifBlank { "未知" }
        // A null or blank uuid shows 未知, and that same text is what the copy button copies.
        holder.tvExchangeCode.text = exchangeCode

        // 2. 设置时长
        val timeUnit = if (record.timeType == 0) "小时" else "天"
        // timeType 0 means hours and any other value means days, e.g. buyDay 30, timeType 1,
        // buyNum 2 gives 30天/2台.
        holder.tvDuration.text = "${record.buyDay}${timeUnit}/${record.buyNum}台"

        // 3. 设置设备
        holder.tvDevice.text = (record.targetDeviceNo ?: "").ifBlank { "--" }

        // 4. VIP等级：优先用 packageName → 否则用设备列表中的等级和配置 → 否则用 packageLevelId 和 devicePool
        val displayVip = when (record.packageLevelId) {
            // Level 0 shows --, 1 to 10 map to 畅玩 N, and any other value shows VIP plus the
            // number, e.g. 12 gives VIP12.
            0 -> "--"
            1 -> "畅玩 1"
            2 -> "畅玩 2"
            3 -> "畅玩 3"
            4 -> "畅玩 4"
            5 -> "畅玩 5"
            6 -> "畅玩 6"
            7 -> "畅玩 7"
            8 -> "畅玩 8"
            9 -> "畅玩 9"
            10 -> "畅玩 10"
            else -> "VIP${record.packageLevelId}"
        }
        var packageName = record.packageName
        if (packageName.isNullOrBlank()){
            // 从用户设备中查找与 targetDeviceNo 对应的设备配置
            val device = userDevices.find { it.device_designation == record.targetDeviceNo }
            // The first device whose device_designation equals targetDeviceNo is used.
            packageName = if (device != null) {
                // A non-blank vip_level on the device wins over the record's level label, and
                // configText is appended in parentheses only when non-blank, e.g. 畅玩 3 with config
                // 8G gives 畅玩 3 (8G).
                val vip = device.vip_level.takeIf { it.isNotBlank() } ?: displayVip
                val config = device.configText?: ""
                "$vip" + if (config.isNotBlank()) " ($config)" else ""
            } else {
                // 否则显示套餐池
                val pool = record.devicePool ?: ""
                // With no matching device, level 2 and pool A give 畅玩 2 (A), and a blank pool
                // leaves only 畅玩 2.
                displayVip + if (pool.isNotBlank()) " ($pool)" else ""
            }
        }
        holder.tvVipLevel.text = packageName

        // 5. 设置兑换时间
        val displayTime = record.activatedAt ?: record.createdAt ?: "--"
        // activatedAt is preferred and createdAt is used only when it is null.
        holder.tvExchangeTime.text = displayTime

        // 6. 设置复制按钮点击事件
        holder.btnCopy.setOnClickListener {
            // The code text captured at bind time is passed, so the callback receives exactly what
            // the row shows.
            if (onCopyClick != null) {
                onCopyClick.invoke(exchangeCode)
            } else {
                copyToClipboard(context, exchangeCode)
            }
        }
    }

    // 辅助函数：复制到剪贴板
    private fun copyToClipboard(context: Context, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("兑换码", text)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(context, "已复制到剪贴板", Toast.LENGTH_SHORT).show()
    }

    fun updateData(newData: List<ActivateCodeRecord>) {
        records.clear()
        records.addAll(newData)
        notifyDataSetChanged()
    }
}
