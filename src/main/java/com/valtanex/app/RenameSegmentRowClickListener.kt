/*
 * Routes a tap on one rename segment row to DeviceListActivity.onRenameSegmentClick with the
 * segment index and the full set of dialog views. Besides the shared counters, it carries
 * selectedRef, a mutable holder for a PopupWindow that may be null. Through it the handler can
 * read or replace the popup for segments, and other listeners holding the same Ref see that popup.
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

class RenameSegmentRowClickListener(
    private val counter: Ref.IntRef, private val index: Int, private val items: MutableList<DeviceListActivity.RenameSegmentState>, private val header: LinearLayout,
    private val activity: DeviceListActivity, private val layouts: Array<LinearLayout>, private val textViews: Array<TextView>, private val imageViews: Array<ImageView>,
    private val names: Array<String>, private val nameRef: Ref.ObjectRef<DeviceListActivity.BatchRenameMode>, private val selectedRef: Ref.ObjectRef<PopupWindow?>, private val layout: LinearLayout,
    private val view: View, private val subItems: List<DeviceInfo>, private val position: Ref.IntRef, private val selectedIndex: Ref.IntRef,
    private val scrollView: ScrollView, private val divider: View, private val anchor: View, private val panel: View,
    private val footer: View, private val titleText: TextView, private val subtitleText: TextView, private val previewText: TextView,
    private val ruleInput: EditText, private val ruleWatcher: TextWatcher) : View.OnClickListener {
    /**
     * The argument order differs from the constructor's, with header passed fourth; this.view, not
     * the clicked view, is passed on.
     */
    override fun onClick(view: View) = activity.onRenameSegmentClick(counter, index, items, header, layouts, textViews, imageViews,
        names, nameRef, selectedRef, layout, this.view, subItems, position, selectedIndex,
        scrollView, divider, anchor, panel, footer, titleText,
        subtitleText, previewText, ruleInput, ruleWatcher)
}
