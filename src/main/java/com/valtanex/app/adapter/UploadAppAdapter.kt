/*
 * Lists installed apps in the upload grid and records which ones are picked; it also formats byte
 * sizes for all upload lists. Picks are kept in a map keyed by package name, apart from the
 * displayed list. When updateData swaps in a filtered list, earlier picks stay and show as checked
 * again. Each tap toggles the map entry, rebinds that row and calls onSelectionChange, so the
 * screen can read getSelectedApps again.
 */
package com.valtanex.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valtanex.app.R

/**
 * 本地应用网格（上传页“应用”标签）。选中状态按包名保存，搜索过滤后仍保留。
 */
class UploadAppAdapter(
    private var apps: List<LocalAppInfo>,
    private val onSelectionChange: () -> Unit
) : RecyclerView.Adapter<UploadAppAdapter.ViewHolder>() {

    /**
     * Keeps insertion order, so picks come back in the order they were made. An app unpicked and
     * picked again moves to the end.
     */
    private val selectedApps = linkedMapOf<String, LocalAppInfo>()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivIcon: ImageView = view.findViewById(R.id.iv_app_icon)
        val tvName: TextView = view.findViewById(R.id.tv_app_name)
        val tvSize: TextView = view.findViewById(R.id.tv_app_size)
        val ivSelect: ImageView = view.findViewById(R.id.iv_select)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_upload_app, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val app = apps[position]
        val isSelected = selectedApps.containsKey(app.packageName)
        holder.ivIcon.setImageDrawable(app.icon)
        holder.tvName.text = app.name
        holder.tvSize.text = formatUploadSize(app.size)
        holder.ivSelect.setImageResource(
            if (isSelected) R.drawable.ic_checkbox_selected else R.drawable.ic_checkbox_unselected
        )
        holder.itemView.setOnClickListener {
            // remove returns null only when the package was not picked, so one call both unpicks
            // and detects a new pick.
            if (selectedApps.remove(app.packageName) == null) {
                selectedApps[app.packageName] = app
            }
            // Reads the holder's position at click time, because the position captured at bind can
            // be stale after list changes.
            notifyItemChanged(holder.bindingAdapterPosition)
            onSelectionChange()
        }
    }

    override fun getItemCount(): Int = apps.size

    fun updateData(newApps: List<LocalAppInfo>) {
        apps = newApps
        notifyDataSetChanged()
    }

    /**
     * Returns a copy, so later taps do not change a list already handed out.
     */
    fun getSelectedApps(): List<LocalAppInfo> = selectedApps.values.toList()
}

/**
 * 1536 gives "1.50KB"; zero or negative sizes give "0B".
 */
internal fun formatUploadSize(size: Long): String {
    if (size <= 0) return "0B"
    val units = arrayOf("B", "KB", "MB", "GB", "TB")
    // This is the power of 1024 below size. For 1536, log1024 is about 1.06, so the result is 1
    // and the unit is "KB". Sizes from 1 to 1023 give 0 and "B", e.g. 5 gives "5.00B".
    val digitGroups = (Math.log10(size.toDouble()) / Math.log10(1024.0)).toInt()
    return "%.2f%s".format(size / Math.pow(1024.0, digitGroups.toDouble()), units[digitGroups])
}
