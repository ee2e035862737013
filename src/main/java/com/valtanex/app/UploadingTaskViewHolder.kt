/*
 * Fills one list row for an in-progress UploadTask, showing its percentage, file name, message
 * line, progress bar and status line. Progress is clamped first, so the text and the bar always
 * agree. A PREPARING task shows waiting text, and any other status shows the progress and the
 * start time as HH:mm.
 */
package com.valtanex.app

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valtanex.app.manager.UploadStatus
import com.valtanex.app.manager.UploadTask
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class UploadingTaskViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val progressPercentTextView: TextView = itemView.findViewById(R.id.tv_progress_percent)
    private val uploadStatusTextView: TextView = itemView.findViewById(R.id.tv_upload_status)
    private val fileNameTextView: TextView = itemView.findViewById(R.id.tv_file_name)
    private val uploadMessageTextView: TextView = itemView.findViewById(R.id.tv_upload_message)
    private val progressBar: ProgressBar = itemView.findViewById(R.id.progress_bar)
    /**
     * Created once per holder and reused on each bind; it formats in the device's default locale
     * and time zone.
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    fun bind(task: UploadTask) {
        // Clamps out-of-range values; for example, 130 becomes 100 and -5 becomes 0.
        val progress = task.progress.coerceIn(0, 100)
        progressPercentTextView.text = "${progress}%"
        fileNameTextView.text = task.fileName
        uploadMessageTextView.text = if (task.status == UploadStatus.PREPARING) {
            "正在准备上传，请稍候..."
        } else {
            "上传进度 ${progress}%"
        }
        progressBar.progress = progress
        uploadStatusTextView.text = if (task.status == UploadStatus.PREPARING) {
            "准备中"
        } else {
            "${timeFormat.format(Date(task.startTime))} 开始"
        }
    }
}
