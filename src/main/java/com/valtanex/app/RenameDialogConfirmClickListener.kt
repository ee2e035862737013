package com.valtanex.app

import android.app.AlertDialog
import android.view.View
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Confirm button of the app notice dialog. It forwards the dialog and its views so the handler can
 * act on them.
 */
class RenameDialogConfirmClickListener(private val activity: DeviceListActivity, private val items: List<DeviceListActivity.AppNoticeConfig>, private val counter: Ref.IntRef, private val index: Int, private val dialog: AlertDialog, private val titleText: TextView, private val subtitleText: TextView, private val confirmText: TextView, private val cancelText: TextView, private val panel: View, private val footer: View, private val icon: ImageView, private val scrollView: ScrollView, private val previewText: TextView) : View.OnClickListener {
    /**
     * counter is a shared box, so its value is read at click time, not when the listener was
     * built.
     */
    override fun onClick(view: View) = activity.onAppNoticeConfirmClick(items, counter, index, dialog, titleText, subtitleText, confirmText, cancelText, panel, footer, icon, scrollView, previewText)
}
