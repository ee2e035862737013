/*
 * Reacts to edits in the batch-rename rule field of DeviceListActivity. After each change it
 * stores the trimmed text in the active rename segment. It then redraws the segment row, rebuilds
 * the preview names for the selected devices and resyncs the preview scrollbar, in that order. The
 * Ref holders let the activity change the active index, mode, digit count and start number after
 * the watcher is built, and each edit reads their current values. Number segments are never
 * changed by typing, and edits are ignored while no valid segment is active.
 */
package com.valtanex.app

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.valtanex.app.network.model.DeviceInfo
import kotlin.jvm.internal.Ref

class RuleTextWatcher(
    private val activeSegmentIndex: Ref.IntRef,
    private val segments: List<DeviceListActivity.RenameSegmentState>,
    private val activity: DeviceListActivity,
    private val segmentLayouts: Array<LinearLayout>,
    private val segmentTexts: Array<TextView>,
    private val segmentClearButtons: Array<ImageView>,
    private val segmentHints: Array<String>,
    private val currentMode: Ref.ObjectRef<DeviceListActivity.BatchRenameMode>,
    private val layoutPreviewList: LinearLayout?,
    private val layoutPreviewSection: View?,
    private val selectedDevices: List<DeviceInfo>,
    private val numberDigits: Ref.IntRef,
    private val numberStart: Ref.IntRef,
    private val scrollPreview: ScrollView?,
    private val previewScrollbarTrack: View?,
    private val previewScrollbarThumb: View?
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // A negative or out-of-range index means no segment is selected, so nothing is updated.
        if (activeSegmentIndex.element >= 0 && activeSegmentIndex.element < segments.size) {
            val segment = segments[activeSegmentIndex.element]
            if (segment.type == DeviceListActivity.RenameSegmentType.NUMBER) return
            // A null Editable or whitespace-only text stores an empty value.
            segment.value = s?.toString()?.trim().orEmpty()
            activity.updateSegmentViews(
                segmentLayouts,
                segmentTexts,
                segmentClearButtons,
                segments,
                segmentHints,
                activeSegmentIndex.element,
                currentMode.element
            )
            // The preview views must be non-null here; the names are built for as many devices as
            // are selected.
            activity.renderPreviewList(
                layoutPreviewList!!,
                layoutPreviewSection!!,
                activity.buildRulePreviewNames(
                    selectedDevices.size,
                    segments,
                    numberDigits.element,
                    numberStart.element
                )
            )
            activity.syncBatchRenamePreviewScrollbar(
                scrollPreview!!,
                layoutPreviewList!!,
                previewScrollbarTrack!!,
                previewScrollbarThumb!!
            )
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
