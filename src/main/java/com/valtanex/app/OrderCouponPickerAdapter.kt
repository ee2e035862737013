/*
 * Shows a fixed list of coupon options as rows in a RecyclerView. The row whose id matches the
 * given selection is highlighted, and rows for unavailable coupons are dimmed and show why they
 * can't be used. A tap on an available row is passed to the click callback. The list and the
 * selection are private vals with no setters, so showing a different selection means building a
 * new adapter.
 */
package com.valtanex.app

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

/**
 * A null selectedCouponId means no row is highlighted. The callback only ever receives options
 * whose available flag is true.
 */
class OrderCouponPickerAdapter(
    private val coupons: List<OrderCouponOption>,
    private val selectedCouponId: Int?,
    private val onItemClick: (OrderCouponOption) -> Unit
) : RecyclerView.Adapter<OrderCouponPickerAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_order_coupon_option, parent, false)
        return ViewHolder(view)
    }

    /**
     * Recycled rows keep whatever styling they last had, so every background, color, alpha and
     * listener is set in both the available and unavailable paths.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val option = coupons[position]
        val context: Context = holder.itemView.context
        // Only an available coupon can be shown as selected
        val isSelected = option.available && selectedCouponId != null && option.couponId == selectedCouponId

        holder.tvTag.text = option.typeLabel
        holder.tvTitle.text = option.title
        holder.tvCondition.text = option.conditionText
        holder.tvValidity.text = "有效期至${option.validityText}"
        holder.tvValue.text = option.displayValue
        // Unavailable options get a fixed prefix before the same reasonText that available options
        // show unchanged.
        holder.tvReason.text = if (option.available) {
            option.reasonText
        } else {
            "不可用：${option.reasonText}"
        }

        holder.root.setBackgroundResource(
            if (isSelected) R.drawable.bg_coupon_picker_item_selected else R.drawable.bg_coupon_picker_item
        )
        holder.ivCheck.setImageResource(
            if (isSelected) R.drawable.ic_custom_radio_selected else R.drawable.ic_custom_radio_unselected
        )

        // Available rows return to full opacity and normal colors, which clears any dimming left
        // from an earlier unavailable item.
        if (option.available) {
            holder.root.alpha = 1f
            holder.tvTag.setBackgroundResource(R.drawable.bg_coupon_tag)
            holder.tvTag.setTextColor(ContextCompat.getColor(context, R.color.white))
            holder.tvTitle.setTextColor(ContextCompat.getColor(context, R.color.colorTextPrimary))
            holder.tvCondition.setTextColor(ContextCompat.getColor(context, R.color.colorTextSecondary))
            holder.tvValidity.setTextColor(ContextCompat.getColor(context, R.color.colorTextSecondary))
            holder.tvReason.setTextColor(ContextCompat.getColor(context, R.color.coupon_blue))
            holder.tvValue.setTextColor(ContextCompat.getColor(context, R.color.coupon_blue))
        } else {
            // Lowering the whole row's alpha dims every child view on top of the grey text colors
            // set below.
            holder.root.alpha = 0.72f
            // The tag gets a plain color here but a drawable in the available branch. Either call
            // replaces the previous background.
            holder.tvTag.setBackgroundColor(ContextCompat.getColor(context, R.color.coupon_expired))
            holder.tvTag.setTextColor(ContextCompat.getColor(context, R.color.white))
            holder.tvTitle.setTextColor(ContextCompat.getColor(context, R.color.colorTextSecondary))
            holder.tvCondition.setTextColor(ContextCompat.getColor(context, R.color.coupon_text_expired))
            holder.tvValidity.setTextColor(ContextCompat.getColor(context, R.color.coupon_text_expired))
            holder.tvReason.setTextColor(ContextCompat.getColor(context, R.color.coupon_text_expired))
            holder.tvValue.setTextColor(ContextCompat.getColor(context, R.color.coupon_expired))
        }

        // Unavailable rows still receive clicks, but the check inside the listener drops them.
        holder.root.setOnClickListener {
            if (option.available) {
                onItemClick(option)
            }
        }
    }

    override fun getItemCount(): Int = coupons.size

    /**
     * Looks up each child view once per inflated row, so binding doesn't search the layout again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val root: View = view.findViewById(R.id.layout_coupon_item)
        val tvTag: TextView = view.findViewById(R.id.tv_coupon_tag)
        val tvTitle: TextView = view.findViewById(R.id.tv_coupon_title)
        val tvCondition: TextView = view.findViewById(R.id.tv_coupon_condition)
        val tvReason: TextView = view.findViewById(R.id.tv_coupon_reason)
        val tvValidity: TextView = view.findViewById(R.id.tv_coupon_validity)
        val tvValue: TextView = view.findViewById(R.id.tv_coupon_value)
        val ivCheck: ImageView = view.findViewById(R.id.iv_coupon_check)
    }
}
