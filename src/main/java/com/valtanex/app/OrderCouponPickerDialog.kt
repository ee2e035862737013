/*
 * Builds and shows a new bottom sheet on each call to show(), for choosing one coupon or choosing
 * none. The sheet has a "no coupon" row, a hint line, and either the coupon list or an empty
 * message. Tapping the "no coupon" row calls onClearSelection, and tapping an available coupon
 * calls onCouponSelected. Either tap then dismisses the sheet. The dialog is a local value and is
 * not kept between calls.
 */
package com.valtanex.app

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

class OrderCouponPickerDialog(
    private val context: Context,
    private val coupons: List<OrderCouponOption>,
    private val selectedCouponId: Int?,
    private val onClearSelection: () -> Unit,
    private val onCouponSelected: (OrderCouponOption) -> Unit
) {
    fun show() {
        val dialog = BottomSheetDialog(context)
        val view = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_coupon_picker, null)
        dialog.setContentView(view)

        val tvHint = view.findViewById<TextView>(R.id.tv_coupon_picker_hint)
        val rowNoCoupon = view.findViewById<View>(R.id.row_no_coupon)
        val tvNoCouponDesc = view.findViewById<TextView>(R.id.tv_no_coupon_desc)
        val ivNoCouponCheck = view.findViewById<ImageView>(R.id.iv_no_coupon_check)
        val rvCoupons = view.findViewById<RecyclerView>(R.id.rv_coupon_list)
        val tvCouponEmpty = view.findViewById<TextView>(R.id.tv_coupon_empty)

        // The hint text depends only on whether at least one option is available, not on the
        // selection.
        val hasAvailable = coupons.any { it.available }
        tvHint.text = if (hasAvailable) {
            "可用优惠券支持直接选择，不可用优惠券会显示原因"
        } else {
            "当前没有可用优惠券，可查看全部优惠券及不可用原因"
        }

        // The "no coupon" row appears checked exactly when no coupon id is selected.
        tvNoCouponDesc.text = if (selectedCouponId == null) "当前未使用优惠券" else "恢复原价支付"
        ivNoCouponCheck.setImageResource(
            if (selectedCouponId == null) R.drawable.ic_custom_radio_selected else R.drawable.ic_custom_radio_unselected
        )
        // onClearSelection runs even when nothing was selected, and it runs before the sheet is
        // dismissed.
        rowNoCoupon.setOnClickListener {
            onClearSelection()
            dialog.dismiss()
        }

        // An empty list hides the RecyclerView and shows the empty message. The "no coupon" row
        // stays usable.
        if (coupons.isEmpty()) {
            rvCoupons.visibility = View.GONE
            tvCouponEmpty.visibility = View.VISIBLE
        } else {
            rvCoupons.visibility = View.VISIBLE
            tvCouponEmpty.visibility = View.GONE
            rvCoupons.layoutManager = LinearLayoutManager(context)
            rvCoupons.adapter = OrderCouponPickerAdapter(coupons, selectedCouponId) { option ->
                if (!option.available) return@OrderCouponPickerAdapter
                // The choice is reported first, and the sheet is dismissed afterwards.
                onCouponSelected(option)
                dialog.dismiss()
            }
        }

        // Make the sheet transparent and fully expanded once shown
        dialog.setOnShowListener {
            // If the Material sheet container isn't found, the sheet keeps its default background
            // and starting state.
            val bottomSheet = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            if (bottomSheet != null) {
                bottomSheet.setBackgroundColor(android.graphics.Color.TRANSPARENT)
                BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

        dialog.show()
    }
}
