/*
 * Renders a list of consumption records in a RecyclerView, one row per record, with a title,
 * content text and a colored amount or duration chosen by payment method, plus a colored status
 * badge. onCreateViewHolder inflates the row layout, ViewHolder resolves its child views by name,
 * and onBindViewHolder fills them from records[position], joining plan names and configs from
 * vipLevels for app-paid rows. Each bind collapses the details section, and toggleDetails expands
 * or collapses it on tap. The expanded state lives only in the views, so it is lost whenever a row
 * is rebound.
 */
package com.valtanex.app.adapter

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valtanex.app.network.model.ConsumptionRecord
import com.valtanex.app.network.model.VipLevel
import org.json.JSONObject

/**
 * The adapter only reads both lists. With the default empty vipLevels, app-paid rows show "VIP<n>"
 * with no config suffix.
 */
class ConsumptionRecordAdapter(
    private val records: List<ConsumptionRecord>,
    private val vipLevels: List<VipLevel> = emptyList() // VIP配置数据
) : RecyclerView.Adapter<ConsumptionRecordAdapter.ViewHolder>() {

    /**
     * These strings go through Color.parseColor, which throws on a malformed value; inside the
     * bind that exception is caught and logged.
     */
    private val COLOR_PRIMARY = "#529cff" // 主题蓝
    private val COLOR_ACCENT = "#FF5722"  // 橘色时长
    private val COLOR_BLACK = "#333333"

    /**
     * Every id is resolved by name through getIdentifier at runtime, so renaming a view in the
     * layout is not caught at compile time.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(view.resources.getIdentifier("tv_record_title", "id", view.context.packageName))
        val tvTime: TextView = view.findViewById(view.resources.getIdentifier("tv_record_time", "id", view.context.packageName))
        val tvOrderStatus: TextView = view.findViewById(view.resources.getIdentifier("tv_order_status", "id", view.context.packageName))
        val tvContent: TextView = view.findViewById(view.resources.getIdentifier("tv_record_content", "id", view.context.packageName))
        val tvDuration: TextView = view.findViewById(view.resources.getIdentifier("tv_record_duration", "id", view.context.packageName))
        val layoutDetails: LinearLayout = view.findViewById(view.resources.getIdentifier("layout_details", "id", view.context.packageName))
        val tvDeviceCode: TextView = view.findViewById(view.resources.getIdentifier("tv_device_code", "id", view.context.packageName))
        val ivExpand: ImageView = view.findViewById(view.resources.getIdentifier("iv_expand", "id", view.context.packageName))
    }

    /**
     * attachToRoot is false so the RecyclerView attaches the row itself, while layout params still
     * come from the parent.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(parent.resources.getIdentifier("item_consumption_record", "layout", parent.context.packageName), parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = records.size

    /**
     * The whole bind sits in one try. If any step throws, the rest of the row keeps the text left
     * over from the record it last showed.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        try {
            val item = records[position]

            // 设置基础信息
            holder.tvTime.text = item.createTime

            // 设置订单状态
            setOrderStatus(holder.tvOrderStatus, item.status)

            // 按支付方式显示标题、内容和时长
            when (item.payWay) {
                "zhifubao", "wechat" -> {
                    // Only isRenew == 1 counts as a renewal; any other value reads as a new
                    // purchase.
                    val actionTitle = if (item.isRenew == 1) "续费" else "新增"
                    holder.tvTitle.text = "${actionTitle}购买分配成功"

                    // Plans are matched by id. With no match the name falls back, for example vip
                    // 3 gives "VIP3".
                    val targetVip = vipLevels.find { it.id == item.vip }
                    val vipName = targetVip?.vip_name ?: "VIP${item.vip}"

                    var configStr = ""
                    if (targetVip != null) {
                        try {
                            // The config suffix needs both keys. For example, memory "4G" and
                            // storage "64G" give "(4G+64G)", so the content reads "VIP3(4G+64G)
                            // 30天*2". If either key is empty, or the JSON fails to parse, there is
                            // no suffix and the row still binds.
                            val configJson = JSONObject(targetVip.device_json)
                            val storage = configJson.optString("storage", "")
                            val memory = configJson.optString("memory", "")
                            if (storage.isNotEmpty() && memory.isNotEmpty()) {
                                configStr = "($memory+$storage)"
                            }
                        } catch (e: Exception) {
                            Log.e("ConsumptionAdapter", "解析设备配置失败", e)
                        }
                    }

                    // 主界面显示套餐详细信息
                    holder.tvContent.text = "$vipName$configStr ${item.buyDay}天*${item.buyNum}"
                    // For app payments the duration view holds the total price rather than a time
                    // span.
                    holder.tvDuration.text = "￥${item.totalPrice}"
                    
                    // WeChat uses the theme blue. The only other case reaching here, zhifubao,
                    // uses a different blue.
                    val channelColor = if (item.payWay == "wechat") COLOR_PRIMARY else "#1E88E5"
                    holder.tvDuration.setTextColor(Color.parseColor(channelColor))
                }
                "activateCode" -> {
                    holder.tvTitle.text = "兑换码新增设备"
                    // 优先使用顶级uuid字段，如果没有再使用activateCodes中的uuid
                    var activateCodeUuid = item.uuid
                    if (activateCodeUuid == null) {
                        activateCodeUuid = item.activateCodes?.firstOrNull()?.uuid
                    }
                    // If neither the top-level uuid nor the first activate code has one, a
                    // placeholder is shown.
                    val codeInfo = activateCodeUuid ?: "无兑换码信息"
                    holder.tvContent.text = codeInfo
                    // timeType 0 means hours and any other value means days; for example, buyDay
                    // 24 with timeType 0 shows "24小时".
                    val typeStr = if (item.timeType == 0) "小时" else "天"
                    holder.tvDuration.text = "${item.buyDay}$typeStr"
                    holder.tvDuration.setTextColor(Color.parseColor(COLOR_ACCENT))
                }
                "translatePhone" -> {
                    holder.tvTitle.text = "转移云机"
                    // 显示设备名称列表
                    var deviceDisplay = "设备信息不可用"
                    // Precedence is the whole designation list, then the first device's name or
                    // its id, then deviceIdList printed as a list.
                    if (!item.deviceDesignations.isNullOrEmpty()) {
                        // 如果有deviceDesignations字段
                        deviceDisplay = "设备: ${item.deviceDesignations.joinToString(", ")}"
                    } else if (!item.devices.isNullOrEmpty()) {
                        // 如果有devices字段，取第一个
                        val firstDevice = item.devices.first()
                        deviceDisplay = "设备: ${firstDevice.deviceDesignation ?: firstDevice.id.toString()}"
                    } else if (!item.deviceIdList.isNullOrEmpty()) {
                        // 使用deviceIdList字段
                        deviceDisplay = "设备ID: ${item.deviceIdList}"
                    }
                    holder.tvContent.text = deviceDisplay
                    // 显示转移相关信息
                    val transferInfo = if (item.targetTranslateId != null) "转移到${item.targetTranslateId}" else "转移完成"
                    holder.tvDuration.text = transferInfo
                    holder.tvDuration.setTextColor(Color.parseColor("#9C27B0")) // 紫色表示转移操作
                }
                "activateRenewPay" -> {
                    // This branch matches the redeem-code branch except for its title and its
                    // green color.
                    holder.tvTitle.text = "兑换码续费设备"
                    // 优先使用顶级uuid字段，如果没有再使用activateCodes中的uuid
                    var activateCodeUuid = item.uuid
                    if (activateCodeUuid == null) {
                        activateCodeUuid = item.activateCodes?.firstOrNull()?.uuid
                    }
                    val codeInfo = activateCodeUuid ?: "无兑换码信息"
                    holder.tvContent.text = codeInfo
                    val typeStr = if (item.timeType == 0) "小时" else "天"
                    holder.tvDuration.text = "${item.buyDay}$typeStr"
                    holder.tvDuration.setTextColor(Color.parseColor("#4CAF50"))
                }
                else -> {
                    // Unrecognised pay ways show the server-provided content and duration as is,
                    // or empty when they are null.
                    holder.tvTitle.text = "未知消费记录"
                    holder.tvContent.text = item.content ?: ""
                    holder.tvDuration.text = item.duration ?: ""
                    holder.tvDuration.setTextColor(Color.parseColor(COLOR_BLACK))
                }
            }

            // 设备编号处理 - 状态7和1只显示订单号，其他状态显示设备编号和订单号
            if (item.status == 7 || item.status == 1) {
                // 已取消状态(7)或待支付状态(1)只显示订单号
                holder.tvDeviceCode.text = "订单号：${item.orderNum}"
            } else {
                // 其他状态显示设备编号
                var deviceCodeDisplay = "无设备信息"
                // The order differs from the transfer branch: here the single deviceDesignation
                // field is the last fallback, and a first device with an empty designation falls
                // back to its id.
                if (!item.deviceDesignations.isNullOrEmpty()) {
                    // 优先使用deviceDesignations字段
                    deviceCodeDisplay = item.deviceDesignations.joinToString(", ")
                } else if (!item.devices.isNullOrEmpty()) {
                    // 如果有devices字段，获取第一个
                    val firstDevice = item.devices.firstOrNull()
                    deviceCodeDisplay = if (firstDevice != null && !firstDevice.deviceDesignation.isNullOrEmpty()) {
                        firstDevice.deviceDesignation
                    } else {
                        "设备ID: ${firstDevice?.id?.toString() ?: "未知"}"
                    }
                } else if (item.deviceDesignation != null) {
                    // 使用单个deviceDesignation字段
                    deviceCodeDisplay = item.deviceDesignation
                }
                // Device code and order number share one TextView, on two lines.
                holder.tvDeviceCode.text = "设备编号：$deviceCodeDisplay\n订单号：${item.orderNum}"
            }

            // 展开/收起逻辑
            val toggleAction = View.OnClickListener { toggleDetails(holder) }
            holder.tvTitle.setOnClickListener(toggleAction)
            holder.ivExpand.setOnClickListener(toggleAction)

            // 重置展开状态
            holder.layoutDetails.visibility = View.GONE
            holder.ivExpand.setImageResource(
                holder.ivExpand.context.resources.getIdentifier("ic_arrow_down", "drawable", holder.ivExpand.context.packageName)
            )

        } catch (e: Exception) {
            Log.e("ConsumptionAdapter", "绑定数据失败: 与服务器连接异常", e)
        }
    }

    /**
     * The next state comes from the current visibility, and the arrow icon is looked up by name to
     * match it. A failure is logged and leaves the views as they were.
     */
    private fun toggleDetails(holder: ViewHolder) {
        try {
            val context = holder.itemView.context
            if (holder.layoutDetails.visibility == View.VISIBLE) {
                holder.layoutDetails.visibility = View.GONE
                holder.ivExpand.setImageResource(context.resources.getIdentifier("ic_arrow_down", "drawable", context.packageName))
            } else {
                holder.layoutDetails.visibility = View.VISIBLE
                holder.ivExpand.setImageResource(context.resources.getIdentifier("ic_arrow_up", "drawable", context.packageName))
            }
        } catch (e: Exception) {
            Log.e("ConsumptionAdapter", "切换详情失败: 与服务器连接异常", e)
        }
    }

    /**
     * Text color and background are chosen separately. Codes not listed, such as 3, show "状态3" in
     * gray. Statuses 1 and 5 share the orange text and tint, and 7 falls to the gray background.
     */
    private fun setOrderStatus(textView: TextView, status: Int) {
        val (statusText, statusColor) = when (status) {
            1 -> Pair("待支付", "#FFA726")
            2 -> Pair("处理中", "#42A5F5")
            4 -> Pair("支付失败", "#EF5350")
            5 -> Pair("未完成", "#FFA726")
            6 -> Pair("已完成", "#66BB6A")
            7 -> Pair("已取消", "#999999")
            else -> Pair("状态$status", "#999999")
        }

        textView.text = statusText
        textView.setTextColor(Color.parseColor(statusColor))

        // 状态背景色
        val bgColor = when (status) {
            1, 5 -> "#FFF3E0"
            2 -> "#E3F2FD"
            4 -> "#FFEBEE"
            6 -> "#E8F5E9"
            else -> "#F5F5F5"
        }

        val drawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(Color.parseColor(bgColor))
            // The 12 is in dp and is scaled to pixels; for example, a density of 3 gives a 36px
            // radius.
            cornerRadius = 12f * textView.context.resources.displayMetrics.density
        }
        textView.background = drawable
    }
}
