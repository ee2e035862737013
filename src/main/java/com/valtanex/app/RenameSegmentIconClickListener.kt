/*
 * Forwards a click on the batch rename mode control to DeviceListActivity.onBatchRenameModeToggle,
 * passing every view and state holder captured when the listener was built. The Ref holders are
 * mutable cells. Whatever the handler writes to them, such as the mode in nameRef or the counter
 * and indexes, is seen by any other listener built with the same holders.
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

class RenameSegmentIconClickListener(
    private val nameRef: Ref.ObjectRef<DeviceListActivity.BatchRenameMode>, private val activity: DeviceListActivity, private val layouts: Array<LinearLayout>, private val textViews: Array<TextView>,
    private val imageViews: Array<ImageView>, private val items: MutableList<DeviceListActivity.RenameSegmentState>, private val names: Array<String>, private val counter: Ref.IntRef,
    private val view: View, private val anchor: View, private val icon: ImageView, private val layout: LinearLayout,
    private val panel: View, private val subItems: List<DeviceInfo>, private val position: Ref.IntRef, private val selectedIndex: Ref.IntRef,
    private val scrollView: ScrollView, private val divider: View, private val header: View, private val footer: View,
    private val bottomBar: View, private val titleText: TextView, private val subtitleText: TextView, private val previewText: TextView,
    private val ruleInput: EditText, private val ruleWatcher: TextWatcher) : View.OnClickListener {
    /**
     * The clicked view is ignored; this.view passes the view given to the constructor instead.
     */
    override fun onClick(view: View) = activity.onBatchRenameModeToggle(nameRef, layouts, textViews, imageViews, items,
        names, counter, this.view, anchor, icon, layout,
        panel, subItems, position, selectedIndex, scrollView, divider,
        header, footer, bottomBar, titleText, subtitleText, previewText,
        ruleInput, ruleWatcher)
}
