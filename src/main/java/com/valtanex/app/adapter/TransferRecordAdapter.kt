/*
 * Turns a list of transfer records into RecyclerView rows, choosing labels by transfer direction,
 * a coloured status line by status code, and which optional rows show. updateData replaces the
 * list and rebinds every row, while appendData adds to the end and reports only the new range, so
 * paged loading should append. Tapping a row passes that row's item to the constructor callback.
 * Each update swaps the list reference for a new list instead of changing the old one.
 */
package com.valtanex.app.adapter

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valtanex.app.R

class TransferRecordAdapter(
    private var records: List<TransferRecordItem>,
    private val onItemClick: (TransferRecordItem) -> Unit
) : RecyclerView.Adapter<TransferRecordAdapter.ViewHolder>() {

    /**
     * No diff is computed, so every visible row is rebound even if most items are unchanged.
     */
    fun updateData(newRecords: List<TransferRecordItem>) {
        records = newRecords
        notifyDataSetChanged()
    }

    fun appendData(moreRecords: List<TransferRecordItem>) {
        // The size is read before joining the lists; for example, 20 existing items plus 10 new
        // ones reports an insert at positions 20 to 29.
        val startPosition = records.size
        records = records + moreRecords
        notifyItemRangeInserted(startPosition, moreRecords.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_transfer_record, parent, false)
        return ViewHolder(view)
    }

    /**
     * Every view's text and visibility is set on each bind because holders are reused, so a
     * skipped branch would leave values from an earlier record.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = records[position]
        
        holder.tvOrderNo.text = item.orderNo
        holder.tvTime.text = item.time

        if (item.isTransferOut) {
            holder.tvDeviceLabel.text = "转出设备"
            holder.tvPartyLabel.text = "接收方"
        } else {
            holder.tvDeviceLabel.text = "转入设备"
            holder.tvPartyLabel.text = "转移方"
        }
        holder.tvPartyValue.text = item.targetAccount

        // Any status code other than 0, 1 or 2 gets the same text and colour as status 1.
        val statusAndCount = when (item.status) {
            1 -> Pair("转移成功 ${item.deviceCount} 台", Color.parseColor("#2B68FF")) // 蓝色
            0 -> Pair("待确认 ${item.deviceCount} 台", Color.parseColor("#FA8C16")) // 橙色
            2 -> Pair("已取消/过期 ${item.deviceCount} 台", Color.parseColor("#999999")) // 灰色
            else -> Pair("转移成功 ${item.deviceCount} 台", Color.parseColor("#2B68FF"))
        }

        val spannable = SpannableString(statusAndCount.first)
        // Only the first run of digits is coloured, which is the device count because the label
        // before it has no digits; in "待确认 12 台" the match covers indexes 4 to 5.
        val regex = "\\d+".toRegex()
        val matchResult = regex.find(statusAndCount.first)
        if (matchResult != null) {
            // The span end is exclusive, hence range.last + 1.
            spannable.setSpan(ForegroundColorSpan(statusAndCount.second), matchResult.range.first, matchResult.range.last + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        holder.tvStatusCount.text = spannable

        // 展示待确认相关信息区块
        val showPendingInfo = item.status == 0 && !item.expiredAt.isNullOrBlank() 
        holder.layoutPendingInfo.visibility = if (showPendingInfo) View.VISIBLE else View.GONE

        // 转移码展示行（仅转出时展示）
        val showTransferCodeRow = item.isTransferOut
        holder.layoutTransferCodeRow.visibility = if (showTransferCodeRow) View.VISIBLE else View.GONE
        // The code text is set even when the row is hidden for incoming transfers, so a reused
        // holder is still reset.
        holder.tvTransferCodeValue.text = if (item.needTransferCode) {
            item.transferCode?.takeIf { it.isNotBlank() } ?: "--"
        } else {
            "无需转移码"
        }

        // Unlike the pending block, this row depends only on expiredAt and not on status.
        holder.layoutExpiredAt.visibility = if (item.expiredAt.isNullOrBlank()) View.GONE else View.VISIBLE
        holder.tvExpiredAtValue.text = item.expiredAt?.takeIf { it.isNotBlank() } ?: "--"

        // The listener is replaced on each bind so a reused holder reports its current item.
        holder.itemView.setOnClickListener {
            onItemClick(item)
        }
    }

    override fun getItemCount() = records.size

    /**
     * Each view is looked up once when the holder is created, not on every bind.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvOrderNo: TextView = itemView.findViewById(R.id.tv_order_no)
        val tvTime: TextView = itemView.findViewById(R.id.tv_time)
        val tvDeviceLabel: TextView = itemView.findViewById(R.id.tv_deviceLabel)
        val tvStatusCount: TextView = itemView.findViewById(R.id.tv_status_count)
        val tvPartyLabel: TextView = itemView.findViewById(R.id.tv_partyLabel)
        val tvPartyValue: TextView = itemView.findViewById(R.id.tv_partyValue)
        val layoutTransferCodeRow: View = itemView.findViewById(R.id.layout_transfer_code_row)
        val tvTransferCodeValue: TextView = itemView.findViewById(R.id.tv_transfer_code_value)
        val layoutPendingInfo: View = itemView.findViewById(R.id.layout_pending_info)
        val layoutExpiredAt: View = itemView.findViewById(R.id.layout_expired_at)
        val tvExpiredAtValue: TextView = itemView.findViewById(R.id.tv_expired_at_value)
    }
}
