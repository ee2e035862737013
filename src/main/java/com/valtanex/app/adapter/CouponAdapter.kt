/*
 * Renders a list of Coupon records as cards in a RecyclerView. Each card's button label,
 * background, enabled state and colour scheme come from the coupon's status code. The adapter
 * holds a mutable list, which updateData replaces wholesale, and a single claimingCouponId, which
 * setClaimingCouponId sets. Both trigger a full rebind through notifyDataSetChanged. While a CLAIM
 * coupon's id matches claimingCouponId, its button reads "领取中" and is disabled until the id is
 * changed or cleared with null. Only enabled buttons get a click listener, which passes the bound
 * coupon to onActionClick.
 */
package com.valtanex.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.valtanex.app.R

/**
 * The list passed in is kept and mutated in place by updateData, so a caller holding the same
 * MutableList sees the clear and addAll too.
 */
class CouponAdapter(
    private val coupons: MutableList<Coupon> = mutableListOf(),
    private val onActionClick: ((Coupon) -> Unit)? = null
) : RecyclerView.Adapter<CouponAdapter.ViewHolder>() {

    // 正在领取中的优惠券 ID，防止重复点击和并发领取同一张券。
    private var claimingCouponId: Int? = null

    /**
     * Looks up every row view once per inflated item so binding only sets properties; because each
     * property is declared non-null, a missing id in item_coupon throws when the holder is built.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTag: TextView = view.findViewById(R.id.tv_coupon_tag)
        val tvTitle: TextView = view.findViewById(R.id.tv_coupon_title)
        val tvValidity: TextView = view.findViewById(R.id.tv_coupon_validity)
        val tvDesc: TextView = view.findViewById(R.id.tv_coupon_desc)
        val tvUnitLeft: TextView = view.findViewById(R.id.tv_coupon_unit_left) // ￥
        val tvValueNum: TextView = view.findViewById(R.id.tv_coupon_value_num) // 5
        val tvUnitRight: TextView = view.findViewById(R.id.tv_coupon_unit_right) // 小时/张
        val tvCondition: TextView = view.findViewById(R.id.tv_coupon_condition)
        val btnAction: TextView = view.findViewById(R.id.btn_coupon_action)
        val vDivider: View = view.findViewById(R.id.v_divider)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_coupon, parent, false)
        return ViewHolder(view)
    }

    /**
     * Rows are recycled, so every property that any branch touches (both unit visibilities, button
     * text, background, colour and enabled state, value colours) is set again on each bind to keep
     * state from a previous coupon from showing through.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // 分割线使用软件绘制层
        holder.vDivider.setLayerType(View.LAYER_TYPE_SOFTWARE, null)

        val coupon = coupons[position]

        // 基础数据绑定
        holder.tvTag.text = coupon.type
        holder.tvTitle.text = coupon.title
        // The validity string is inserted as-is after the prefix, with no parsing.
        holder.tvValidity.text = "有效期至${coupon.validity}"
        holder.tvDesc.text = coupon.desc
        // 绑定中间数值和单位
        holder.tvValueNum.text = coupon.valueNum

        // 简单的单位位置处理：如果是￥则在左，否则在右
        if (coupon.valueUnit == "¥") {
            // Only an exact "¥" unit goes on the left; tvUnitLeft's text is never set here, so it
            // shows whatever the layout gives it. Any other unit, such as "小时", is written into
            // tvUnitRight instead.
            holder.tvUnitLeft.visibility = View.VISIBLE
            holder.tvUnitRight.visibility = View.GONE
        } else {
            holder.tvUnitLeft.visibility = View.GONE
            holder.tvUnitRight.visibility = View.VISIBLE
            holder.tvUnitRight.text = coupon.valueUnit
        }

        holder.tvCondition.text = coupon.condition

        // 按钮文字与状态逻辑
        when (coupon.status) {
            CouponUiStatus.CLAIM -> {
                // Example: with claimingCouponId = 7, a CLAIM coupon with id 7 shows "领取中" and is
                // disabled, while one with id 8 shows "领取" and stays clickable.
                holder.btnAction.text = if (claimingCouponId == coupon.id) "领取中" else "领取"
                holder.btnAction.setBackgroundResource(R.drawable.bg_coupon_btn_solid)
                holder.btnAction.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.white))
                holder.btnAction.isEnabled = claimingCouponId != coupon.id
                updateActiveColors(holder)
            }
            // This button stays enabled and uses the same onActionClick as claiming, so the
            // callback must read coupon.status to tell the two actions apart.
            CouponUiStatus.USE -> {
                holder.btnAction.text = "去使用"
                holder.btnAction.setBackgroundResource(R.drawable.bg_coupon_btn_outline)
                holder.btnAction.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.coupon_blue))
                holder.btnAction.isEnabled = true
                updateActiveColors(holder)
            }
            // USED and EXPIRED differ only in button text; both disable the button and switch to
            // the grey scheme.
            CouponUiStatus.USED -> {
                holder.btnAction.text = "已使用"
                holder.btnAction.setBackgroundResource(R.drawable.bg_coupon_btn_disabled)
                holder.btnAction.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.coupon_text_expired))
                holder.btnAction.isEnabled = false
                updateExpiredColors(holder)
            }
            CouponUiStatus.EXPIRED -> {
                holder.btnAction.text = "已过期"
                holder.btnAction.setBackgroundResource(R.drawable.bg_coupon_btn_disabled)
                holder.btnAction.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.coupon_text_expired))
                holder.btnAction.isEnabled = false
                updateExpiredColors(holder)
            }
            else -> {
                holder.btnAction.text = "领取"
                holder.btnAction.setBackgroundResource(R.drawable.bg_coupon_btn_solid)
                holder.btnAction.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.white))
                holder.btnAction.isEnabled = true
                updateActiveColors(holder)
            }
        }

        // Clearing first drops a listener that captured an earlier coupon on this recycled holder.
        // A new one, capturing the current coupon, is attached only when the branch above left the
        // button enabled.
        holder.btnAction.setOnClickListener(null)
        if (holder.btnAction.isEnabled) {
            holder.btnAction.setOnClickListener {
                onActionClick?.invoke(coupon)
            }
        }
    }

    // 辅助方法：恢复有效券的颜色
    private fun updateActiveColors(holder: ViewHolder) {
        val context = holder.itemView.context
        // 标签背景
        holder.tvTag.setBackgroundResource(R.drawable.bg_coupon_tag)
        // 数值颜色变回蓝色
        holder.tvValueNum.setTextColor(ContextCompat.getColor(context, R.color.coupon_blue))
        // 单位颜色变回蓝色
        holder.tvUnitLeft.setTextColor(ContextCompat.getColor(context, R.color.coupon_blue))
        holder.tvUnitRight.setTextColor(ContextCompat.getColor(context, R.color.coupon_blue))
    }

    // 辅助方法：设置失效券的灰色
    private fun updateExpiredColors(holder: ViewHolder) {
        val context = holder.itemView.context
        // 标签背景变灰
        holder.tvTag.setBackgroundColor(ContextCompat.getColor(context, R.color.coupon_expired))
        // 数值变灰
        holder.tvValueNum.setTextColor(ContextCompat.getColor(context, R.color.coupon_expired))
        // 单位变灰
        holder.tvUnitLeft.setTextColor(ContextCompat.getColor(context, R.color.coupon_expired))
        holder.tvUnitRight.setTextColor(ContextCompat.getColor(context, R.color.coupon_expired))
    }

    override fun getItemCount(): Int = coupons.size

    /**
     * 更新优惠券列表数据
     */
    fun updateData(newData: List<Coupon>) {
        // notifyDataSetChanged rebinds every visible row, with no per-item change animations.
        coupons.clear()
        coupons.addAll(newData)
        notifyDataSetChanged()
    }

    /**
     * 更新正在领取中的优惠券，让按钮在领取中和可点击态之间切换。
     */
    fun setClaimingCouponId(couponId: Int?) {
        // The adapter does not track which position holds this id, so it rebinds everything.
        // Passing null re-enables every CLAIM button, and all coupons sharing the id switch
        // together.
        claimingCouponId = couponId
        notifyDataSetChanged()
    }
}
