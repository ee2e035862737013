/*
 * Passes a click on a segment's menu control to DeviceListActivity.onRenameSegmentMenuClick,
 * together with the segment index and the rename dialog's views and shared holders. The listener
 * keeps no logic of its own, so its effect depends wholly on that handler and on the Ref cells it
 * is given.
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

/**
 * Here nameRef holds the optional PopupWindow and selectedRef holds the BatchRenameMode, the
 * reverse of the other segment listeners, so the holders must be matched by type when constructing
 * it.
 */
class RenameSegmentTabClickListener(
    private val counter: Ref.IntRef, private val index: Int, private val layouts: Array<LinearLayout>, private val nameRef: Ref.ObjectRef<PopupWindow?>,
    private val activity: DeviceListActivity, private val items: MutableList<DeviceListActivity.RenameSegmentState>, private val textViews: Array<TextView>, private val imageViews: Array<ImageView>,
    private val names: Array<String>, private val selectedRef: Ref.ObjectRef<DeviceListActivity.BatchRenameMode>, private val layout: LinearLayout, private val view: View,
    private val subItems: List<DeviceInfo>, private val position: Ref.IntRef, private val selectedIndex: Ref.IntRef, private val scrollView: ScrollView,
    private val divider: View, private val anchor: View, private val panel: View, private val footer: View,
    private val titleText: TextView, private val subtitleText: TextView, private val previewText: TextView, private val ruleInput: EditText,
    private val ruleWatcher: TextWatcher) : View.OnClickListener {
    /**
     * This.view, not the clicked view, is forwarded, and the popup holder goes fourth and the mode
     * holder ninth, as the handler expects.
     */
    override fun onClick(view: View) = activity.onRenameSegmentMenuClick(counter, index, layouts, nameRef, items, textViews, imageViews,
        names, selectedRef, layout, this.view, subItems, position, selectedIndex, scrollView,
        divider, anchor, panel, footer, titleText, subtitleText,
        previewText, ruleInput, ruleWatcher)
}
