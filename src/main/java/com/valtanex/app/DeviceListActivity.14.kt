/*
 * Drives a batch-rename dialog for the devices the user has selected, working from a row of
 * segment states and a few shared counters. The dialog's mutable state (active segment index,
 * mode, number width and start, the open popup) lives in Ref holders, so every handler sees and
 * changes the same values. Each handler first changes that state and then redraws in a fixed
 * order: updateSegmentViews, refreshEditors, renderPreviewList fed by buildRulePreviewNames, and
 * finally syncBatchRenamePreviewScrollbar. Confirming builds the final names either from the rule
 * segments or from typed lines. It checks them, asks for confirmation, sends one nickname item per
 * device and clears the adapters' selection on success.
 */
package com.valtanex.app

import android.app.Dialog
import android.graphics.Color
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.valtanex.app.adapter.DeviceGridAdapter
import com.valtanex.app.adapter.DeviceListAdapter
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.network.model.UpdateDeviceNickNameItem
import com.valtanex.app.utils.CustomToast
import kotlin.jvm.internal.Ref

/**
 * Holds the two device adapters and the batch-rename handlers. The handlers take every view and
 * Ref they touch as parameters instead of reading fields.
 */
class DeviceListActivity : AppCompatActivity() {

    /**
     * Both adapters are lateinit and onBatchRenameConfirm checks each with isInitialized, so code
     * here must not assume either one has been assigned.
     */
    private lateinit var gridAdapter: DeviceGridAdapter
    private lateinit var listAdapter: DeviceListAdapter

    /**
     * RULE composes names from the segment row. CUSTOM takes one name per line of namesInput. The
     * segment highlight is drawn only in RULE.
     */
    private enum class BatchRenameMode {
        RULE,
        CUSTOM
    }

    /**
     * The label is what a segment shows once it has a type: always for NUMBER, and for the text
     * types only while their value is blank.
     */
    private enum class RenameSegmentType(val label: String) {
        NUMBER("数字"),
        ENGLISH("英文"),
        CHINESE("中文")
    }

    /**
     * Assigns a type picked from the popup menu to segment index, makes that segment active,
     * redraws everything and then closes the popup.
     */
    private fun onRenameTypeChosen(
        type: RenameSegmentType,
        segments: MutableList<RenameSegmentState>,
        index: Int,
        activeSegmentIndexRef: Ref.IntRef,
        segmentLayouts: Array<LinearLayout>,
        segmentTexts: Array<TextView>,
        segmentClearButtons: Array<ImageView>,
        segmentHints: Array<String>,
        currentModeRef: Ref.ObjectRef<BatchRenameMode>,
        previewContainer: LinearLayout,
        previewSection: View,
        selectedDevices: List<DeviceInfo>,
        numberDigitsRef: Ref.IntRef,
        numberStartRef: Ref.IntRef,
        previewScrollView: ScrollView,
        scrollTrack: View,
        scrollThumb: View,
        popupWindowRef: Ref.ObjectRef<PopupWindow?>,
        ruleSection: View,
        customSection: View,
        numberDigitsText: TextView,
        numberStartText: TextView,
        customCountText: TextView,
        namesInput: EditText,
        ruleTextWatcher: TextWatcher
    ) {
        // Only one segment may hold the number type at a time
        if (type == RenameSegmentType.NUMBER) {
            // Keeps at most one NUMBER segment. If segment 0 is NUMBER and the user picks NUMBER
            // for segment 2, segment 0 goes back to untyped with an empty value.
            segments.forEachIndexed { segmentIndex, segmentState ->
                if (segmentIndex != index && segmentState.type == RenameSegmentType.NUMBER) {
                    segmentState.type = null
                    segmentState.value = ""
                }
            }
        }
        // The type is set after the loop, so the loop's index check is what stops this segment
        // from clearing itself.
        segments[index].type = type
        // Setting the active index before redrawing is what lets updateSegmentViews highlight the
        // newly typed segment.
        activeSegmentIndexRef.element = index
        // Views and editors are refreshed before the preview, so the preview reflects the same
        // segment list just drawn.
        updateSegmentViews(
            segmentLayouts,
            segmentTexts,
            segmentClearButtons,
            segments,
            segmentHints,
            activeSegmentIndexRef.element,
            currentModeRef.element
        )
        refreshEditors(
            currentModeRef,
            activeSegmentIndexRef,
            segments,
            ruleSection,
            customSection,
            numberDigitsText,
            numberDigitsRef,
            numberStartText,
            numberStartRef,
            segmentHints,
            customCountText,
            namesInput,
            ruleTextWatcher
        )
        // The preview is rebuilt from scratch with the current digit width and start. It gets an
        // empty list when no segment yields text.
        renderPreviewList(
            previewContainer,
            previewSection,
            buildRulePreviewNames(
                selectedDevices.size,
                segments,
                numberDigitsRef.element,
                numberStartRef.element
            )
        )
        // Called after renderPreviewList so the scrollbar is measured against the new preview
        // content.
        syncBatchRenamePreviewScrollbar(
            previewScrollView,
            previewContainer,
            scrollTrack,
            scrollThumb
        )
        // Null-safe, so this is a no-op when no popup is stored in the Ref.
        popupWindowRef.element?.dismiss()
    }

    /**
     * Handles a tap on a segment box. An untyped segment opens the type menu anchored to
     * segmentLayout. A typed one just becomes active so its editor is shown.
     */
    private fun onRenameSegmentClick(
        activeSegmentIndexRef: Ref.IntRef,
        index: Int,
        segments: MutableList<RenameSegmentState>,
        segmentLayout: LinearLayout,
        segmentLayouts: Array<LinearLayout>,
        segmentTexts: Array<TextView>,
        segmentClearButtons: Array<ImageView>,
        segmentHints: Array<String>,
        currentModeRef: Ref.ObjectRef<BatchRenameMode>,
        popupWindowRef: Ref.ObjectRef<PopupWindow?>,
        previewContainer: LinearLayout,
        previewSection: View,
        selectedDevices: List<DeviceInfo>,
        numberDigitsRef: Ref.IntRef,
        numberStartRef: Ref.IntRef,
        previewScrollView: ScrollView,
        scrollTrack: View,
        scrollThumb: View,
        ruleSection: View,
        customSection: View,
        numberDigitsText: TextView,
        numberStartText: TextView,
        customCountText: TextView,
        namesInput: EditText,
        ruleTextWatcher: TextWatcher
    ) {
        // Set before either branch, so a type chosen from the menu lands on this index.
        activeSegmentIndexRef.element = index
        // An empty segment asks for its type first
        if (segments[index].type == null) {
            showTypeMenu(
                popupWindowRef,
                this,
                segments,
                activeSegmentIndexRef,
                segmentLayouts,
                segmentTexts,
                segmentClearButtons,
                segmentHints,
                currentModeRef,
                previewContainer,
                previewSection,
                selectedDevices,
                numberDigitsRef,
                numberStartRef,
                previewScrollView,
                scrollTrack,
                scrollThumb,
                ruleSection,
                customSection,
                numberDigitsText,
                numberStartText,
                customCountText,
                namesInput,
                ruleTextWatcher,
                index,
                segmentLayout
            )
        } else {
            // No preview rebuild here, because selecting a segment changes which one is active but
            // not the names it produces.
            updateSegmentViews(
                segmentLayouts,
                segmentTexts,
                segmentClearButtons,
                segments,
                segmentHints,
                activeSegmentIndexRef.element,
                currentModeRef.element
            )
            refreshEditors(
                currentModeRef,
                activeSegmentIndexRef,
                segments,
                ruleSection,
                customSection,
                numberDigitsText,
                numberDigitsRef,
                numberStartText,
                numberStartRef,
                segmentHints,
                customCountText,
                namesInput,
                ruleTextWatcher
            )
        }
    }

    /**
     * Opens the type menu for a segment even when it already has a type, so the user can change
     * it. The menu is always anchored to segmentLayouts[index].
     */
    private fun onRenameSegmentMenuClick(
        activeSegmentIndexRef: Ref.IntRef,
        index: Int,
        segmentLayouts: Array<LinearLayout>,
        popupWindowRef: Ref.ObjectRef<PopupWindow?>,
        segments: MutableList<RenameSegmentState>,
        segmentTexts: Array<TextView>,
        segmentClearButtons: Array<ImageView>,
        segmentHints: Array<String>,
        currentModeRef: Ref.ObjectRef<BatchRenameMode>,
        previewContainer: LinearLayout,
        previewSection: View,
        selectedDevices: List<DeviceInfo>,
        numberDigitsRef: Ref.IntRef,
        numberStartRef: Ref.IntRef,
        previewScrollView: ScrollView,
        scrollTrack: View,
        scrollThumb: View,
        ruleSection: View,
        customSection: View,
        numberDigitsText: TextView,
        numberStartText: TextView,
        customCountText: TextView,
        namesInput: EditText,
        ruleTextWatcher: TextWatcher
    ) {
        // The menu's later callback relies on this index already being the active one.
        activeSegmentIndexRef.element = index
        showTypeMenu(
            popupWindowRef,
            this,
            segments,
            activeSegmentIndexRef,
            segmentLayouts,
            segmentTexts,
            segmentClearButtons,
            segmentHints,
            currentModeRef,
            previewContainer,
            previewSection,
            selectedDevices,
            numberDigitsRef,
            numberStartRef,
            previewScrollView,
            scrollTrack,
            scrollThumb,
            ruleSection,
            customSection,
            numberDigitsText,
            numberStartText,
            customCountText,
            namesInput,
            ruleTextWatcher,
            index,
            segmentLayouts[index]
        )
    }

    /**
     * Turns a segment back into an empty slot and rebuilds everything that depends on it.
     */
    private fun onRenameSegmentClear(
        segments: MutableList<RenameSegmentState>,
        index: Int,
        activeSegmentIndexRef: Ref.IntRef,
        segmentLayouts: Array<LinearLayout>,
        segmentTexts: Array<TextView>,
        segmentClearButtons: Array<ImageView>,
        segmentHints: Array<String>,
        currentModeRef: Ref.ObjectRef<BatchRenameMode>,
        previewContainer: LinearLayout,
        previewSection: View,
        selectedDevices: List<DeviceInfo>,
        numberDigitsRef: Ref.IntRef,
        numberStartRef: Ref.IntRef,
        previewScrollView: ScrollView,
        scrollTrack: View,
        scrollThumb: View,
        ruleSection: View,
        customSection: View,
        numberDigitsText: TextView,
        numberStartText: TextView,
        customCountText: TextView,
        namesInput: EditText,
        ruleTextWatcher: TextWatcher
    ) {
        // Both type and value are reset, so a later type change cannot bring back stale text.
        segments[index].type = null
        segments[index].value = ""
        // Only the cleared segment loses focus. Clearing a different segment leaves the active
        // index alone.
        if (activeSegmentIndexRef.element == index) {
            // -1 matches no layout index in updateSegmentViews, so no segment is highlighted
            // afterwards.
            activeSegmentIndexRef.element = -1
        }
        updateSegmentViews(
            segmentLayouts,
            segmentTexts,
            segmentClearButtons,
            segments,
            segmentHints,
            activeSegmentIndexRef.element,
            currentModeRef.element
        )
        refreshEditors(
            currentModeRef,
            activeSegmentIndexRef,
            segments,
            ruleSection,
            customSection,
            numberDigitsText,
            numberDigitsRef,
            numberStartText,
            numberStartRef,
            segmentHints,
            customCountText,
            namesInput,
            ruleTextWatcher
        )
        // Removing a segment can drop the last source of text, in which case buildRulePreviewNames
        // returns an empty list and the preview is emptied.
        renderPreviewList(
            previewContainer,
            previewSection,
            buildRulePreviewNames(
                selectedDevices.size,
                segments,
                numberDigitsRef.element,
                numberStartRef.element
            )
        )
        syncBatchRenamePreviewScrollbar(
            previewScrollView,
            previewContainer,
            scrollTrack,
            scrollThumb
        )
    }

    /**
     * Narrows the zero-padded number width; the lower bound is 1.
     */
    private fun onNumberDigitsDecrease(
        numberDigitsRef: Ref.IntRef,
        numberDigitsText: TextView,
        previewContainer: LinearLayout,
        previewSection: View,
        selectedDevices: List<DeviceInfo>,
        segments: List<RenameSegmentState>,
        numberStartRef: Ref.IntRef,
        previewScrollView: ScrollView,
        scrollTrack: View,
        scrollThumb: View
    ) {
        // At 1 the tap does nothing, not even a redraw.
        if (numberDigitsRef.element > 1) {
            numberDigitsRef.element--
            numberDigitsText.text = numberDigitsRef.element.toString()
            renderPreviewList(
                previewContainer,
                previewSection,
                buildRulePreviewNames(
                    selectedDevices.size,
                    segments,
                    numberDigitsRef.element,
                    numberStartRef.element
                )
            )
            syncBatchRenamePreviewScrollbar(
                previewScrollView,
                previewContainer,
                scrollTrack,
                scrollThumb
            )
        }
    }

    /**
     * Widens the zero-padded number width. With width 3 and start 1 the first number reads 001.
     */
    private fun onNumberDigitsIncrease(
        numberDigitsRef: Ref.IntRef,
        numberDigitsText: TextView,
        previewContainer: LinearLayout,
        previewSection: View,
        selectedDevices: List<DeviceInfo>,
        segments: List<RenameSegmentState>,
        numberStartRef: Ref.IntRef,
        previewScrollView: ScrollView,
        scrollTrack: View,
        scrollThumb: View
    ) {
        // The upper bound is 6, so width stays within 1..6.
        if (numberDigitsRef.element < 6) {
            numberDigitsRef.element++
            numberDigitsText.text = numberDigitsRef.element.toString()
            renderPreviewList(
                previewContainer,
                previewSection,
                buildRulePreviewNames(
                    selectedDevices.size,
                    segments,
                    numberDigitsRef.element,
                    numberStartRef.element
                )
            )
            syncBatchRenamePreviewScrollbar(
                previewScrollView,
                previewContainer,
                scrollTrack,
                scrollThumb
            )
        }
    }

    /**
     * Lowers the first sequence number, which never goes below 1.
     */
    private fun onNumberStartDecrease(
        numberStartRef: Ref.IntRef,
        numberStartText: TextView,
        previewContainer: LinearLayout,
        previewSection: View,
        selectedDevices: List<DeviceInfo>,
        segments: List<RenameSegmentState>,
        numberDigitsRef: Ref.IntRef,
        previewScrollView: ScrollView,
        scrollTrack: View,
        scrollThumb: View
    ) {
        // At 1 nothing changes and the preview is not redrawn.
        if (numberStartRef.element > 1) {
            numberStartRef.element--
            numberStartText.text = numberStartRef.element.toString()
            renderPreviewList(
                previewContainer,
                previewSection,
                buildRulePreviewNames(
                    selectedDevices.size,
                    segments,
                    numberDigitsRef.element,
                    numberStartRef.element
                )
            )
            syncBatchRenamePreviewScrollbar(
                previewScrollView,
                previewContainer,
                scrollTrack,
                scrollThumb
            )
        }
    }

    /**
     * Raises the first sequence number. There is no upper limit, unlike the width.
     */
    private fun onNumberStartIncrease(
        numberStartRef: Ref.IntRef,
        numberStartText: TextView,
        previewContainer: LinearLayout,
        previewSection: View,
        selectedDevices: List<DeviceInfo>,
        segments: List<RenameSegmentState>,
        numberDigitsRef: Ref.IntRef,
        previewScrollView: ScrollView,
        scrollTrack: View,
        scrollThumb: View
    ) {
        // Each step shifts every device's number by one. With start 9 and width 2, three devices
        // preview as 09, 10, 11.
        numberStartRef.element++
        numberStartText.text = numberStartRef.element.toString()
        renderPreviewList(
            previewContainer,
            previewSection,
            buildRulePreviewNames(
                selectedDevices.size,
                segments,
                numberDigitsRef.element,
                numberStartRef.element
            )
        )
        syncBatchRenamePreviewScrollbar(
            previewScrollView,
            previewContainer,
            scrollTrack,
            scrollThumb
        )
    }

    /**
     * Flips between RULE and CUSTOM and redraws the segment row and the mode-dependent UI.
     */
    private fun onBatchRenameModeToggle(
        currentModeRef: Ref.ObjectRef<BatchRenameMode>,
        segmentLayouts: Array<LinearLayout>,
        segmentTexts: Array<TextView>,
        segmentClearButtons: Array<ImageView>,
        segments: MutableList<RenameSegmentState>,
        segmentHints: Array<String>,
        activeSegmentIndexRef: Ref.IntRef,
        modeSwitchView: View,
        modeSwitchTrack: View,
        modeSwitchIcon: ImageView,
        previewContainer: LinearLayout,
        previewSection: View,
        selectedDevices: List<DeviceInfo>,
        numberDigitsRef: Ref.IntRef,
        numberStartRef: Ref.IntRef,
        previewScrollView: ScrollView,
        scrollTrack: View,
        scrollThumb: View,
        ruleSection: View,
        customSection: View,
        numberDigitsText: TextView,
        numberStartText: TextView,
        customCountText: TextView,
        namesInput: EditText,
        ruleTextWatcher: TextWatcher
    ) {
        // Only two modes exist, so flipping is a plain swap.
        currentModeRef.element = if (currentModeRef.element == BatchRenameMode.RULE) {
            BatchRenameMode.CUSTOM
        } else {
            BatchRenameMode.RULE
        }
        // Redrawn with the new mode because the active highlight depends on it and vanishes in
        // CUSTOM.
        updateSegmentViews(
            segmentLayouts,
            segmentTexts,
            segmentClearButtons,
            segments,
            segmentHints,
            activeSegmentIndexRef.element,
            currentModeRef.element
        )
        updateModeUi(
            modeSwitchView,
            currentModeRef,
            modeSwitchTrack,
            modeSwitchIcon,
            this,
            previewContainer,
            previewSection,
            selectedDevices,
            segments,
            numberDigitsRef,
            numberStartRef,
            previewScrollView,
            scrollTrack,
            scrollThumb,
            activeSegmentIndexRef,
            ruleSection,
            customSection,
            numberDigitsText,
            numberStartText,
            segmentHints,
            customCountText,
            namesInput,
            ruleTextWatcher
        )
    }

    /**
     * Produces one name per selected device, checks it and, after a second confirmation, sends the
     * renames.
     */
    private fun onBatchRenameConfirm(
        currentModeRef: Ref.ObjectRef<BatchRenameMode>,
        selectedDevices: List<DeviceInfo>,
        segments: List<RenameSegmentState>,
        numberDigitsRef: Ref.IntRef,
        numberStartRef: Ref.IntRef,
        namesInput: EditText,
        dialog: Dialog
    ) {
        // Rule names come back either empty or exactly one per device, because
        // buildRulePreviewNames returns early on any blank name.
        val names = if (currentModeRef.element == BatchRenameMode.RULE) {
            buildRulePreviewNames(
                selectedDevices.size,
                segments,
                numberDigitsRef.element,
                numberStartRef.element
            )
        } else {
            // Custom names are one per line, trimmed, with blank lines dropped. "A\n\n B " gives
            // [A, B].
            namesInput.text.toString()
                .split('\n')
                .map { it.trim() }
                .filter { it.isNotEmpty() }
        }
        // The empty-list message depends on the mode: an incomplete rule, or no names typed.
        if (names.isEmpty()) {
            CustomToast.showShort(
                this,
                if (currentModeRef.element == BatchRenameMode.RULE) "请先完善命名规则" else "请至少输入一个设备名称"
            )
        } else if (names.size != selectedDevices.size) {
            CustomToast.showShort(this, "当前已选${selectedDevices.size}台设备，请输入对应数量的名称")
        } else {
            // The length check runs before the dialog is dismissed, so the user can fix names in
            // place. It counts String length, so "Camera0001" with 10 characters passes.
            if (names.any { it.length > 10 }) {
                CustomToast.showShort(this, "单个设备名称不能超过10个字")
                return
            }
            // The rename dialog closes before the confirmation dialog opens, so backing out of the
            // confirmation does not return to it.
            dialog.dismiss()
            showOperationConfirmDialog("重命名", true) {
                // zip pairs devices and names by position, and both lists have the same size at
                // this point. Device order therefore decides which name each device gets.
                val items = selectedDevices.zip(names).map { (device, name) ->
                    UpdateDeviceNickNameItem(device.id, name)
                }
                // Selection is cleared only in the success callback, and only on adapters that
                // were initialized.
                updateDeviceNames(items, successMessage = "重命名成功") {
                    if (::listAdapter.isInitialized) {
                        listAdapter.clearSelection()
                    }
                    if (::gridAdapter.isInitialized) {
                        gridAdapter.clearSelection()
                    }
                }
            }
        }
    }

    /**
     * Redraws every segment box from its state. It indexes segments by layout position, so
     * segments must be at least as long as segmentLayouts.
     */
    private fun updateSegmentViews(
        segmentLayouts: Array<LinearLayout>,
        segmentTexts: Array<TextView>,
        segmentClearButtons: Array<ImageView>,
        segments: List<RenameSegmentState>,
        segmentHints: Array<String>,
        activeSegmentIndex: Int,
        currentMode: BatchRenameMode
    ) {
        segmentLayouts.forEachIndexed { index, layout ->
            val segment = segments[index]
            val hasType = segment.type != null
            // The active background appears only in RULE mode and only for the active index, so -1
            // or CUSTOM mode leaves every box plain.
            layout.setBackgroundResource(
                if (currentMode == BatchRenameMode.RULE && activeSegmentIndex == index) {
                    R.drawable.bg_batch_rename_segment_active
                } else {
                    R.drawable.bg_batch_rename_segment
                }
            )
            // Untyped segments show their hint, NUMBER shows its label, and a text type shows its
            // value or its label while blank.
            segmentTexts[index].text = when (val type = segment.type) {
                null -> segmentHints[index]
                RenameSegmentType.NUMBER -> type.label
                else -> if (segment.value.isBlank()) type.label else segment.value
            }
            // Gray text marks a placeholder hint, dark text a typed segment.
            segmentTexts[index].setTextColor(Color.parseColor(if (hasType) "#333333" else "#B3B3B3"))
            // GONE rather than INVISIBLE, so untyped boxes take up no space for the clear button.
            segmentClearButtons[index].visibility = if (hasType) View.VISIBLE else View.GONE
        }
    }

    /**
     * Builds one name per device by joining the segments left to right. With ENGLISH "Cam",
     * NUMBER, start 1 and width 3, two devices give Cam001 and Cam002.
     */
    private fun buildRulePreviewNames(
        deviceCount: Int,
        segments: List<RenameSegmentState>,
        numberDigits: Int,
        numberStart: Int
    ): List<String> {
        // A text-typed segment with a blank value counts as neither number nor text, so a row
        // holding only that yields no names.
        val hasNumber = segments.any { it.type == RenameSegmentType.NUMBER }
        val hasCustomText = segments.any {
            it.type != null && it.type != RenameSegmentType.NUMBER && it.value.isNotBlank()
        }
        // The empty list signals that the rule is incomplete.
        if (!hasNumber && !hasCustomText) return emptyList()

        val previewNames = mutableListOf<String>()
        for (deviceIndex in 0 until deviceCount) {
            val nameBuilder = StringBuilder()
            segments.forEach { segment ->
                when (segment.type) {
                    RenameSegmentType.NUMBER -> {
                        // padStart only pads and never truncates. Start 98, width 2 and
                        // deviceIndex 3 give 101, not 01.
                        val number = (numberStart + deviceIndex).toString().padStart(numberDigits, '0')
                        nameBuilder.append(number)
                    }

                    // Text values are trimmed before joining, so " Cam " and "Cam" produce the
                    // same name.
                    RenameSegmentType.ENGLISH, RenameSegmentType.CHINESE -> nameBuilder.append(segment.value.trim())
                    // Untyped segments add nothing, so gaps in the row do not leave gaps in the
                    // name.
                    null -> Unit
                }
            }
            // The joined name is trimmed as a whole as well.
            val finalName = nameBuilder.toString().trim()
            // One blank name makes the whole result empty, so callers never get a partial list. A
            // deviceCount of 0 also ends up with an empty list.
            if (finalName.isBlank()) return emptyList()
            previewNames.add(finalName)
        }
        return previewNames
    }
}
