/*
 * Applies a chosen segment type: a click calls DeviceListActivity.onRenameTypeChosen with the
 * RenameSegmentType fixed at construction and the index of the segment it targets. Because both
 * are captured as constants, one instance is needed for each offered type and segment pair. The
 * mutable selection, counters and popup holder arrive as shared Ref cells that the handler can
 * update for every listener holding them.
 */
package com.valtanex.app

import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView
import com.valtanex.app.network.model.DeviceInfo
import kotlin.jvm.internal.Ref

class RenameSegmentTypeClickListener(
    private val type: DeviceListActivity.RenameSegmentType, private val items: MutableList<DeviceListActivity.RenameSegmentState>, private val index: Int, private val selectedIndex: Ref.IntRef,
    private val activity: DeviceListActivity, private val layouts: Array<LinearLayout>, private val textViews: Array<TextView>, private val imageViews: Array<ImageView>,
    private val names: Array<String>, private val nameRef: Ref.ObjectRef<DeviceListActivity.BatchRenameMode>, private val layout: LinearLayout, private val view: View,
    private val subItems: List<DeviceInfo>, private val counter: Ref.IntRef, private val position: Ref.IntRef, private val scrollView: ScrollView,
    private val divider: View, private val anchor: View, private val selectedRef: Ref.ObjectRef<PopupWindow?>, private val header: View,
    private val footer: View, private val titleText: TextView, private val subtitleText: TextView, private val previewText: TextView,
    private val ruleInput: EditText, private val ruleWatcher: TextWatcher) : View.OnClickListener {
    /**
     * Forwards the constructor's view via this.view; the clicked view from the parameter is not
     * used.
     */
    override fun onClick(view: View) = activity.onRenameTypeChosen(type, items, index, selectedIndex, layouts, textViews, imageViews,
        names, nameRef, layout, this.view, subItems, counter, position, scrollView,
        divider, anchor, selectedRef, header, footer, titleText, subtitleText,
        previewText, ruleInput, ruleWatcher)
}
