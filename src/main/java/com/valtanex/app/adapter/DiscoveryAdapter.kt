/*
 * Shows discovery entries as rows of image, title, summary and date, with an optional click
 * callback. The item list is replaced as a whole through updateData, which redraws every row.
 * onBindViewHolder sets the text directly and loads the image with Glide.
 */
package com.valtanex.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.valtanex.app.R

class DiscoveryAdapter(
    private var items: List<DiscoveryItem>,
    private val onItemClick: ((DiscoveryItem) -> Unit)? = null
) : RecyclerView.Adapter<DiscoveryAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivImage: ImageView = view.findViewById(R.id.iv_discovery_image)
        val tvTitle: TextView = view.findViewById(R.id.tv_discovery_title)
        val tvDesc: TextView = view.findViewById(R.id.tv_discovery_desc)
        val tvDate: TextView = view.findViewById(R.id.tv_discovery_date)
    }

    /**
     * Swaps the list reference without diffing, so every row is rebound.
     */
    fun updateData(newItems: List<DiscoveryItem>) {
        items = newItems
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_discovery, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.tvTitle.text = item.title
        holder.tvDesc.text = item.desc
        holder.tvDate.text = item.date

        val imgUrl = item.imageUrl
        // A null or blank URL skips the load. The same empty-state drawable covers loading, failure
        // and the missing URL.
        if (!imgUrl.isNullOrBlank()) {
            Glide.with(holder.itemView.context)
                .load(imgUrl)
                .placeholder(R.drawable.bg_empty_state)
                .error(R.drawable.bg_empty_state)
                .into(holder.ivImage)
        } else {
            // Clearing cancels any pending Glide request on the recycled ImageView, so an earlier
            // row's image cannot arrive after the empty-state drawable is set.
            Glide.with(holder.itemView.context).clear(holder.ivImage)
            holder.ivImage.setImageResource(R.drawable.bg_empty_state)
        }

        // The listener is reset on each bind so it captures this row's item. With no callback, the
        // click does nothing.
        holder.itemView.setOnClickListener {
            onItemClick?.invoke(item)
        }
    }

    override fun getItemCount(): Int = items.size
}
