/*
 * Displays order records as rows and passes a tapped record to the caller's onItemClick. The
 * adapter keeps its own list in orders, which updateData refills wholesale before asking the
 * RecyclerView to rebind every row.
 */
package com.valtanex.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valtanex.app.R
import com.valtanex.app.network.model.OrderRecordItem

class OrderListAdapter(
    private val onItemClick: (OrderRecordItem) -> Unit
) : RecyclerView.Adapter<OrderListAdapter.OrderViewHolder>() {

    /**
     * Starts empty, so no rows are shown until updateData is called.
     */
    private val orders = mutableListOf<OrderRecordItem>()

    class OrderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTime: TextView = view.findViewById(R.id.tv_order_time)
        val tvStatus: TextView = view.findViewById(R.id.tv_order_status)
        val tvTitle: TextView = view.findViewById(R.id.tv_order_title)
        val tvTag: TextView = view.findViewById(R.id.tv_order_tag)
        val tvPrice: TextView = view.findViewById(R.id.tv_order_price)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_order_list, parent, false)
        return OrderViewHolder(view)
    }

    override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {
        val order = orders[position]
        // Blank timestamps, package names and order types fall back to placeholder text, while
        // status and price are shown exactly as the model formats them.
        holder.tvTime.text = order.createdAt.ifBlank { "--" }
        holder.tvStatus.text = order.displayStatus()
        holder.tvTitle.text = order.displayPackageName().ifBlank { "--" }
        holder.tvTag.text = order.displayOrderType().ifBlank { "订单" }
        holder.tvPrice.text = order.displayPrice()

        holder.itemView.setOnClickListener {
            onItemClick(order)
        }
    }

    override fun getItemCount(): Int = orders.size

    fun updateData(newOrders: List<OrderRecordItem>) {
        // Clearing before adding means old rows are dropped rather than merged; passing an empty
        // list empties the view.
        orders.clear()
        orders.addAll(newOrders)
        notifyDataSetChanged()
    }
}
