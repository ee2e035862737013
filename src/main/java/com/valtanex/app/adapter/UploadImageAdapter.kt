/*
 * Shows local images as thumbnails in the upload grid and records picks in a map keyed by file
 * path. The map is kept apart from the shown list, so updateData with a filtered list keeps
 * earlier picks. Each tap toggles the map entry, redraws that cell and calls onSelectionChange.
 * getSelectedImages then returns the picks in the order they were made.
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
import java.io.File

/**
 * 本地图片网格（上传页“图片”标签）。选中状态按路径保存，搜索过滤后仍保留。
 */
class UploadImageAdapter(
    private var images: List<LocalFileInfo>,
    private val onSelectionChange: () -> Unit
) : RecyclerView.Adapter<UploadImageAdapter.ViewHolder>() {

    /**
     * An image unpicked and picked again moves to the end of this order.
     */
    private val selectedImages = linkedMapOf<String, LocalFileInfo>()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivThumb: ImageView = view.findViewById(R.id.iv_image_thumb)
        val tvName: TextView = view.findViewById(R.id.tv_image_name)
        val ivSelect: ImageView = view.findViewById(R.id.iv_select)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_upload_image, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val image = images[position]
        val isSelected = selectedImages.containsKey(image.path)
        // Glide loads the file in the background. Loading into a recycled ImageView replaces its
        // earlier request, so a late thumbnail never lands in the wrong cell. Unreadable files
        // show the default image.
        Glide.with(holder.itemView)
            .load(File(image.path))
            .placeholder(R.drawable.ic_cloud_image_default)
            .error(R.drawable.ic_cloud_image_default)
            .centerCrop()
            .into(holder.ivThumb)
        holder.tvName.text = image.name
        holder.ivSelect.setImageResource(
            if (isSelected) R.drawable.ic_checkbox_selected else R.drawable.ic_checkbox_unselected
        )
        holder.itemView.setOnClickListener {
            // A null result means the path was not picked, so the tap adds it; otherwise the tap
            // has just removed it.
            if (selectedImages.remove(image.path) == null) {
                selectedImages[image.path] = image
            }
            // Uses the holder's current position, not the bound one, because rows may have moved
            // since binding.
            notifyItemChanged(holder.bindingAdapterPosition)
            onSelectionChange()
        }
    }

    override fun getItemCount(): Int = images.size

    fun updateData(newImages: List<LocalFileInfo>) {
        images = newImages
        notifyDataSetChanged()
    }

    fun getSelectedImages(): List<LocalFileInfo> = selectedImages.values.toList()
}
