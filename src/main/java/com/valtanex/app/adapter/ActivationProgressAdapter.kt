/*
 * Displays a fixed list of ActivationProgress entries in a RecyclerView using the platform
 * two-line list item, with the code in the first line and the status in the second. Entries are
 * read at bind time, so a changed status appears only after the adapter is notified.
 */
package com.valtanex.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class ActivationProgressAdapter(private val progressList: List<ActivationProgress>) :
    RecyclerView.Adapter<ActivationProgressAdapter.ViewHolder>() {

    /**
     * Looks up both text views once per holder so that binding only sets text.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvCode: TextView = view.findViewById(android.R.id.text1)
        val tvStatus: TextView = view.findViewById(android.R.id.text2)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_2, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val progress = progressList[position]
        holder.tvCode.text = progress.code
        holder.tvStatus.text = progress.status
    }

    override fun getItemCount() = progressList.size

    data class ActivationProgress(
        val code: String,
        var status: String = "",
        var isSuccess: Boolean = false
    )
}
