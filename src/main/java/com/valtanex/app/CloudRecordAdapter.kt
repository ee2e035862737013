/*
 * Shows a mixed list of upload tasks and log entries in a RecyclerView. getItemViewType maps each
 * CloudRecordItem case to a type code. onCreateViewHolder inflates the layout for that code.
 * onBindViewHolder then casts the holder back and binds the item's payload.
 */
package com.valtanex.app

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

internal class CloudRecordAdapter(
    private val items: List<CloudRecordItem>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val VIEW_TYPE_TASK = 1
        private const val VIEW_TYPE_LOG = 2
    }

    /**
     * The when must cover every CloudRecordItem case, so a new case will not compile until it gets
     * a type code.
     */
    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is CloudRecordItem.UploadingTaskItem -> VIEW_TYPE_TASK
            is CloudRecordItem.LogItem -> VIEW_TYPE_LOG
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any code other than VIEW_TYPE_TASK gets the log layout and holder.
        return if (viewType == VIEW_TYPE_TASK) {
            UploadingTaskViewHolder(inflater.inflate(R.layout.item_cloud_uploading_task, parent, false))
        } else {
            CloudLogViewHolder(inflater.inflate(R.layout.item_cloud_log, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts rely on the items list not changing between view-type lookup and binding.
        when (val item = items[position]) {
            is CloudRecordItem.UploadingTaskItem -> (holder as UploadingTaskViewHolder).bind(item.task)
            is CloudRecordItem.LogItem -> (holder as CloudLogViewHolder).bind(item.log)
        }
    }

    override fun getItemCount(): Int = items.size
}
