/*
 * Forwards a click to DeviceListActivity.onRenameSegmentClear for the segment at index in items,
 * along with the rename dialog's views and shared state. The fixed index ties each listener to one
 * segment slot. By contrast, counter, position and selectedIndex are shared Ref cells whose
 * current values the handler reads at click time.
 */
package com.valtanex.app

import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.valtanex.app.network.model.DeviceInfo
import kotlin.jvm.internal.Ref

class RenameSegmentOptionClickListener(
    private val items: MutableList<DeviceListActivity.RenameSegmentState>, private val index: Int, private val counter: Ref.IntRef, private val activity: DeviceListActivity,
    private val layouts: Array<LinearLayout>, private val textViews: Array<TextView>, private val imageViews: Array<ImageView>, private val names: Array<String>,
    private val nameRef: Ref.ObjectRef<DeviceListActivity.BatchRenameMode>, private val layout: LinearLayout, private val view: View, private val subItems: List<DeviceInfo>,
    private val position: Ref.IntRef, private val selectedIndex: Ref.IntRef, private val scrollView: ScrollView, private val divider: View,
    private val anchor: View, private val panel: View, private val footer: View, private val titleText: TextView,
    private val subtitleText: TextView, private val previewText: TextView, private val ruleInput: EditText, private val ruleWatcher: TextWatcher) : View.OnClickListener {
    /**
     * The onClick parameter shadows the field, so this.view is needed to pass the constructor's
     * view rather than the clicked one.
     */
    override fun onClick(view: View) = activity.onRenameSegmentClear(items, index, counter, layouts, textViews, imageViews, names,
        nameRef, layout, this.view, subItems, position, selectedIndex, scrollView, divider,
        anchor, panel, footer, titleText, subtitleText, previewText,
        ruleInput, ruleWatcher)
}
