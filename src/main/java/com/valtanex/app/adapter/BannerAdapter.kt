/*
 * Shows banner images in a RecyclerView and passes a tapped banner to an optional callback. Glide
 * loads each image, and rows with no URL show the empty-state drawable. updateData swaps the list
 * and redraws every row.
 */
package com.valtanex.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.valtanex.app.R

/**
 * With no callback, taps on a row are ignored.
 */
class BannerAdapter(
    private var items: List<BannerItem>,
    private val onItemClick: ((BannerItem) -> Unit)? = null
) : RecyclerView.Adapter<BannerAdapter.BannerViewHolder>() {

    fun updateData(newItems: List<BannerItem>) {
        items = newItems
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_banner, parent, false)
        return BannerViewHolder(view)
    }

    override fun onBindViewHolder(holder: BannerViewHolder, position: Int) {
        val item = items[position]
        
        // A null or blank URL skips the load and shows the empty-state image directly.
        if (!item.imageUrl.isNullOrBlank()) {
            // The placeholder and error drawables match the blank-URL image, so loading, failing
            // and missing look the same.
            Glide.with(holder.itemView.context)
                .load(item.imageUrl)
                .placeholder(R.drawable.bg_empty_state)
                .error(R.drawable.bg_empty_state)
                .into(holder.imageView)
        } else {
            // Clearing cancels any earlier request on this recycled view. Without it, an old image
            // could arrive after the empty-state image is set and overwrite it.
            Glide.with(holder.itemView.context).clear(holder.imageView)
            holder.imageView.setImageResource(R.drawable.bg_empty_state)
        }
        
        // Set on every bind so a recycled row reports its current item.
        holder.itemView.setOnClickListener {
            onItemClick?.invoke(item)
        }
    }

    override fun getItemCount() = items.size

    class BannerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.iv_banner_item)
    }
}
