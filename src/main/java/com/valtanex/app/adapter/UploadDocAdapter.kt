/*
 * Shows one folder level of local files on the upload screen. Folder rows, including navigation
 * rows, have no checkbox; a tap on one goes to onItemClick, so the screen can load another level
 * through updateData. File rows flip the isSelected flag on the LocalFileInfo object itself. They
 * then report that object through onSelectionChange, so the screen sees the change on its own
 * copy.
 */
package com.valtanex.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valtanex.app.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 文件浏览列表（上传页“文档”标签）：返回上一级与文件夹点击后进入，文件点击后切换选中，
 * 选中状态由页面按路径保存。
 */
class UploadDocAdapter(
    private var docs: List<LocalFileInfo>,
    private val onSelectionChange: (LocalFileInfo) -> Unit,
    private val onItemClick: (LocalFileInfo) -> Unit
) : RecyclerView.Adapter<UploadDocAdapter.ViewHolder>() {

    /**
     * One formatter per adapter in the device locale, used only while binding on the main thread,
     * because SimpleDateFormat is not thread-safe.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivIcon: ImageView = view.findViewById(R.id.iv_file_icon)
        val tvName: TextView = view.findViewById(R.id.tv_file_name)
        val tvInfo: TextView = view.findViewById(R.id.tv_file_info)
        val ivSelect: ImageView = view.findViewById(R.id.iv_select)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_upload_doc, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val doc = docs[position]
        holder.tvName.text = doc.name
        if (doc.isDirectory) {
            holder.ivIcon.setImageResource(R.drawable.ic_folder)
            // Navigation rows show their target path in place of a modification date.
            holder.tvInfo.text = if (doc.isNavigation) doc.path else dateFormat.format(Date(doc.lastModified))
            holder.ivSelect.visibility = View.GONE
            holder.itemView.setOnClickListener { onItemClick(doc) }
            // Returns early, so folder rows get no file icon or toggle listener. Because of this
            // the file branch must make the recycled checkbox visible again.
            return
        }
        // Extensions not listed here get the generic file icon.
        holder.ivIcon.setImageResource(
            when (doc.extension) {
                "pdf" -> R.drawable.ic_file_pdf
                "doc", "docx" -> R.drawable.ic_file_doc
                "ppt", "pptx" -> R.drawable.ic_file_ppt
                "txt" -> R.drawable.ic_file_txt
                "xls", "xlsx" -> R.drawable.ic_file_xls
                else -> R.drawable.ic_cloud_other_default
            }
        )
        // Shows size then modification time, e.g. 1536 bytes shows as "1.50KB | " followed by the
        // date.
        holder.tvInfo.text = "${formatUploadSize(doc.size)} | ${dateFormat.format(Date(doc.lastModified))}"
        holder.ivSelect.visibility = View.VISIBLE
        holder.ivSelect.setImageResource(
            if (doc.isSelected) R.drawable.ic_checkbox_selected else R.drawable.ic_checkbox_unselected
        )
        holder.itemView.setOnClickListener {
            // Mutates the shared object, so the screen's reference already holds the new state
            // when onSelectionChange runs.
            doc.isSelected = !doc.isSelected
            notifyItemChanged(holder.bindingAdapterPosition)
            onSelectionChange(doc)
        }
    }

    override fun getItemCount(): Int = docs.size

    /**
     * Replaces the whole list and rebinds every row, since entering a folder changes all rows.
     */
    fun updateData(newDocs: List<LocalFileInfo>) {
        docs = newDocs
        notifyDataSetChanged()
    }
}
