/*
 * Runs a dialog that renames several selected devices at once, either from a three-segment rule
 * (prefix, sequence number, suffix) or from names typed one per line. All dialog state is held in
 * local variables of showBatchRenameDialog: segment states, mode, selected segment index, digit
 * count and start number. The text watcher, click listeners and nested functions capture and
 * change these variables. After each change the code calls updateSegmentViews, refreshEditors,
 * renderPreviewList fed by buildRulePreviewNames, and syncBatchRenamePreviewScrollbar, in that
 * order. Confirm builds the final name list and passes it to applyBatchRename.
 */
package com.valtanex.app

import android.app.Dialog
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.utils.CustomToast

/**
 * 设备列表页面
 */
class DeviceListActivity : AppCompatActivity() {

    // 批量改名模式：按规则生成 / 自定义名称
    private enum class BatchRenameMode {
        /**
         * RULE builds names from the three segments and the number settings; CUSTOM takes one name
         * per non-blank line of the custom text box.
         */
        RULE,
        CUSTOM
    }

    // 规则分段类型
    private enum class RenameSegmentType(val label: String) {
        /**
         * The label is shown as a row in the type menu and is also placed in the text editor hint.
         */
        NUMBER("数字"),
        ENGLISH("英文"),
        CHINESE("中文")
    }

    // ==================== 批量改名 ====================
    private fun showBatchRenameDialog(selectedDevices: List<DeviceInfo>) {
        // With an empty selection the user gets a toast and no dialog is built.
        if (selectedDevices.isEmpty()) {
            CustomToast.showShort(this, "请至少选择一台设备")
            return
        }
        // The transparent window background lets the layout draw its own background, and the rest
        // of the screen is dimmed to 45%.
        val dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar)
        dialog.setContentView(R.layout.dialog_batch_rename)
        dialog.window?.let { window ->
            window.setBackgroundDrawableResource(android.R.color.transparent)
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window.setDimAmount(0.45f)
            window.setGravity(Gravity.CENTER)
            val attributes = window.attributes
            // The width is 88% of the screen width, for example 1080 px * 0.88 = 950.4, truncated
            // to 950 px.
            attributes.width = (resources.displayMetrics.widthPixels * 0.88f).toInt()
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
            window.attributes = attributes
        }

        val modeSwitchBtn = dialog.findViewById<ImageView>(R.id.btn_rename_mode_switch)
        val ruleModeLayout = dialog.findViewById<View>(R.id.layout_rule_mode)
        val customModeLayout = dialog.findViewById<View>(R.id.layout_custom_mode)
        val textEditorLayout = dialog.findViewById<View>(R.id.layout_text_editor)
        val numberEditorLayout = dialog.findViewById<View>(R.id.layout_number_editor)
        val previewSection = dialog.findViewById<View>(R.id.layout_preview_section)
        val previewScroll = dialog.findViewById<ScrollView>(R.id.scroll_preview)
        val previewList = dialog.findViewById<LinearLayout>(R.id.layout_preview_list)
        val scrollbarTrack = dialog.findViewById<View>(R.id.view_preview_scrollbar_track)
        val scrollbarThumb = dialog.findViewById<View>(R.id.view_preview_scrollbar_thumb)
        val ruleEditorLabel = dialog.findViewById<TextView>(R.id.tv_rule_editor_label)
        val ruleTextEdit = dialog.findViewById<EditText>(R.id.et_rule_text)
        val customNamesEdit = dialog.findViewById<EditText>(R.id.et_custom_names)
        val digitsValueText = dialog.findViewById<TextView>(R.id.tv_digits_value)
        val startValueText = dialog.findViewById<TextView>(R.id.tv_start_value)
        // The segment arrays, segmentTitles and segments are all indexed 0..2 in the same order,
        // so one index addresses the same segment in each.
        val segmentLayouts = arrayOf(
            dialog.findViewById<LinearLayout>(R.id.layout_segment_1),
            dialog.findViewById<LinearLayout>(R.id.layout_segment_2),
            dialog.findViewById<LinearLayout>(R.id.layout_segment_3)
        )
        val segmentTexts = arrayOf(
            dialog.findViewById<TextView>(R.id.tv_segment_1),
            dialog.findViewById<TextView>(R.id.tv_segment_2),
            dialog.findViewById<TextView>(R.id.tv_segment_3)
        )
        val segmentClearBtns = arrayOf(
            dialog.findViewById<ImageView>(R.id.btn_segment_1_clear),
            dialog.findViewById<ImageView>(R.id.btn_segment_2_clear),
            dialog.findViewById<ImageView>(R.id.btn_segment_3_clear)
        )
        val segmentArrowBtns = arrayOf(
            dialog.findViewById<ImageView>(R.id.btn_segment_1_arrow),
            dialog.findViewById<ImageView>(R.id.btn_segment_2_arrow),
            dialog.findViewById<ImageView>(R.id.btn_segment_3_arrow)
        )
        val segmentTitles = arrayOf("前缀", "序号", "后缀")
        // Every segment starts from a default RenameSegmentState; a null type means the segment is
        // unset and has no editor.
        val segments = MutableList(3) { RenameSegmentState() }
        // These vars are captured and changed by the closures below. selectedSegmentIndex is -1
        // until a segment is tapped.
        var mode = BatchRenameMode.RULE
        var selectedSegmentIndex = -1
        // The minus buttons keep numberDigits at 1 or more and numberStart at 0 or more; the plus
        // buttons have no upper bound.
        var numberDigits = 1
        var numberStart = 1

        // 文本分段内容变化时写回分段状态并刷新预览
        val ruleTextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // The index is read when the edit happens, so typing goes into whichever segment
                // is selected at that moment; -1 ignores the edit.
                val index = selectedSegmentIndex
                if (index < 0 || index >= segments.size) return
                segments[index].value = s?.toString().orEmpty()
                updateSegmentViews(segmentLayouts, segmentTexts, segmentClearBtns, segments, segmentTitles, index, mode)
                // The preview is redrawn only in RULE mode, because CUSTOM mode hides the preview
                // section.
                if (mode == BatchRenameMode.RULE) {
                    renderPreviewList(
                        previewList, previewSection,
                        buildRulePreviewNames(selectedDevices.size, segments, numberDigits, numberStart)
                    )
                    syncBatchRenamePreviewScrollbar(previewScroll, previewList, scrollbarTrack, scrollbarThumb)
                }
            }
        }
        // refreshEditors removes this same watcher object and adds it back around setText, so it
        // must be attached before refreshEditors runs.
        ruleTextEdit.addTextChangedListener(ruleTextWatcher)
        // The popup reference is kept so that opening a new menu closes the previous one and a
        // tapped item can close its own menu.
        var typeMenuPopup: PopupWindow? = null

        // 规则模式下按选中分段的类型切换文本/数字编辑器
        fun refreshEditors() {
            // An editor is shown only in RULE mode with a valid selected segment; every other case
            // falls through and hides both editors.
            if (mode == BatchRenameMode.RULE && selectedSegmentIndex >= 0 && selectedSegmentIndex < segments.size) {
                when (segments[selectedSegmentIndex].type) {
                    null -> {
                        textEditorLayout.visibility = View.GONE
                        numberEditorLayout.visibility = View.GONE
                    }
                    // A NUMBER segment edits the shared numberDigits and numberStart, not the
                    // segment's own value text.
                    RenameSegmentType.NUMBER -> {
                        textEditorLayout.visibility = View.GONE
                        numberEditorLayout.visibility = View.VISIBLE
                        digitsValueText.text = numberDigits.toString()
                        startValueText.text = numberStart.toString()
                    }
                    RenameSegmentType.ENGLISH, RenameSegmentType.CHINESE -> {
                        textEditorLayout.visibility = View.VISIBLE
                        numberEditorLayout.visibility = View.GONE
                        val title = segmentTitles[selectedSegmentIndex]
                        // The hint joins the type label and the segment title: an ENGLISH prefix
                        // gets the hint "请输入英文前缀".
                        val typeLabel = segments[selectedSegmentIndex].type?.label ?: ""
                        ruleEditorLabel.text = "${title}内容"
                        // 回填内容时暂时移除监听，避免触发写回
                        ruleTextEdit.removeTextChangedListener(ruleTextWatcher)
                        ruleTextEdit.hint = "请输入$typeLabel$title"
                        ruleTextEdit.setText(segments[selectedSegmentIndex].value)
                        // The cursor is placed after the refilled text so that typing continues at
                        // the end.
                        ruleTextEdit.setSelection(ruleTextEdit.text.length)
                        ruleTextEdit.addTextChangedListener(ruleTextWatcher)
                    }
                }
                return
            }
            textEditorLayout.visibility = View.GONE
            numberEditorLayout.visibility = View.GONE
        }

        // The switch icon turns 180 degrees in CUSTOM mode. The preview is rebuilt in RULE mode
        // and hidden in CUSTOM mode.
        fun updateModeUi() {
            ruleModeLayout.visibility = if (mode == BatchRenameMode.RULE) View.VISIBLE else View.GONE
            customModeLayout.visibility = if (mode == BatchRenameMode.CUSTOM) View.VISIBLE else View.GONE
            modeSwitchBtn.rotation = if (mode == BatchRenameMode.RULE) 0f else 180f
            refreshEditors()
            if (mode == BatchRenameMode.RULE) {
                renderPreviewList(
                    previewList, previewSection,
                    buildRulePreviewNames(selectedDevices.size, segments, numberDigits, numberStart)
                )
                syncBatchRenamePreviewScrollbar(previewScroll, previewList, scrollbarTrack, scrollbarThumb)
            } else {
                previewSection.visibility = View.GONE
            }
        }

        // 分段类型选择弹出菜单
        fun showTypeMenu(index: Int, anchor: View) {
            // Only one type menu is open at a time.
            typeMenuPopup?.dismiss()
            val density = resources.displayMetrics.density
            // At density 3 the menu is 252 px wide and the arrow 48 px, so the arrow's start
            // margin is (252 - 48) / 2 = 102 px, which centres it over the menu.
            val menuWidth = (84 * density).toInt()
            val arrowWidth = (16 * density).toInt()
            val container = LinearLayout(this)
            container.orientation = LinearLayout.VERTICAL

            // 菜单顶部指向锚点的小三角
            val arrowView = View(this)
            val arrowParams = LinearLayout.LayoutParams(arrowWidth, (8 * density).toInt())
            arrowParams.marginStart = ((menuWidth - arrowWidth) / 2f).toInt().coerceAtLeast(0)
            arrowView.layoutParams = arrowParams
            arrowView.background = object : Drawable() {
                private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
                private val path = Path()

                // The path is a triangle with its apex at the top centre and its base along the
                // bottom edge. It is white to match the menu body, so the two read as one callout.
                override fun draw(canvas: Canvas) {
                    path.reset()
                    path.moveTo(bounds.width() / 2f, 0f)
                    path.lineTo(0f, bounds.height().toFloat())
                    path.lineTo(bounds.width().toFloat(), bounds.height().toFloat())
                    path.close()
                    canvas.drawPath(path, paint)
                }

                // Alpha and color filter requests are ignored, so the arrow always draws opaque
                // white.
                override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

                override fun setAlpha(alpha: Int) {}

                override fun setColorFilter(colorFilter: ColorFilter?) {}
            }
            container.addView(arrowView)

            val menuLayout = LinearLayout(this)
            menuLayout.orientation = LinearLayout.VERTICAL
            val menuBackground = GradientDrawable()
            menuBackground.cornerRadius = 12f * density
            menuBackground.setColor(Color.WHITE)
            menuLayout.background = menuBackground
            val verticalPadding = (4 * density).toInt()
            menuLayout.setPadding(0, verticalPadding, 0, verticalPadding)

            // There is one row per enum constant, in declaration order: 数字, 英文, 中文.
            for (type in RenameSegmentType.values()) {
                val item = LinearLayout(this)
                item.gravity = Gravity.CENTER_VERTICAL
                item.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (32 * density).toInt())
                val horizontalPadding = (18 * density).toInt()
                item.setPadding(horizontalPadding, 0, horizontalPadding, 0)
                item.isClickable = true
                item.isFocusable = true
                val outValue = TypedValue()
                // The theme's selectableItemBackground gives each row the standard touch feedback.
                theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
                item.background = getDrawable(outValue.resourceId)
                val label = TextView(this)
                label.text = type.label
                label.textSize = 14f
                label.setTextColor(0xFF333333.toInt())
                label.maxLines = 1
                label.ellipsize = TextUtils.TruncateAt.END
                item.addView(label)
                // Choosing a type also selects that segment and refreshes it. The segment's
                // existing value is kept when its type changes.
                item.setOnClickListener {
                    segments[index].type = type
                    selectedSegmentIndex = index
                    updateSegmentViews(segmentLayouts, segmentTexts, segmentClearBtns, segments, segmentTitles, selectedSegmentIndex, mode)
                    refreshEditors()
                    renderPreviewList(
                        previewList, previewSection,
                        buildRulePreviewNames(selectedDevices.size, segments, numberDigits, numberStart)
                    )
                    syncBatchRenamePreviewScrollbar(previewScroll, previewList, scrollbarTrack, scrollbarThumb)
                    typeMenuPopup?.dismiss()
                }
                menuLayout.addView(item)
            }
            container.addView(menuLayout)

            // A focusable popup with a transparent background and outside touch enabled closes
            // when the user taps outside it.
            val popup = PopupWindow(container, menuWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true)
            popup.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            popup.isOutsideTouchable = true
            popup.elevation = 20f
            typeMenuPopup = popup
            // The x offset centres the menu under the anchor: a 300 px anchor with a 252 px menu
            // gives (300 - 252) / 2 = 24. The offset is negative when the anchor is narrower than
            // the menu.
            popup.showAsDropDown(anchor, (anchor.width - menuWidth) / 2, verticalPadding)
        }

        // Tapping a segment body opens the type menu only if the segment has no type yet; the
        // arrow button below always opens it.
        segmentLayouts.forEachIndexed { index, layout ->
            layout.setOnClickListener {
                selectedSegmentIndex = index
                updateSegmentViews(segmentLayouts, segmentTexts, segmentClearBtns, segments, segmentTitles, selectedSegmentIndex, mode)
                refreshEditors()
                if (segments[index].type == null) showTypeMenu(index, layout)
            }
        }
        segmentArrowBtns.forEachIndexed { index, arrowBtn ->
            arrowBtn.setOnClickListener {
                selectedSegmentIndex = index
                updateSegmentViews(segmentLayouts, segmentTexts, segmentClearBtns, segments, segmentTitles, selectedSegmentIndex, mode)
                refreshEditors()
                showTypeMenu(index, segmentLayouts[index])
            }
        }
        // Clearing resets the segment's type and value but keeps the current selection. If the
        // cleared segment was selected, refreshEditors then hides both editors because its type is
        // now null.
        segmentClearBtns.forEachIndexed { index, clearBtn ->
            clearBtn.setOnClickListener {
                segments[index].type = null
                segments[index].value = ""
                updateSegmentViews(segmentLayouts, segmentTexts, segmentClearBtns, segments, segmentTitles, selectedSegmentIndex, mode)
                refreshEditors()
                renderPreviewList(
                    previewList, previewSection,
                    buildRulePreviewNames(selectedDevices.size, segments, numberDigits, numberStart)
                )
                syncBatchRenamePreviewScrollbar(previewScroll, previewList, scrollbarTrack, scrollbarThumb)
            }
        }

        // 序号位数 / 起始值调整
        dialog.findViewById<View>(R.id.btn_digits_minus).setOnClickListener {
            // Every change to the number settings redraws the preview straight away, in any mode.
            numberDigits = (numberDigits - 1).coerceAtLeast(1)
            digitsValueText.text = numberDigits.toString()
            renderPreviewList(
                previewList, previewSection,
                buildRulePreviewNames(selectedDevices.size, segments, numberDigits, numberStart)
            )
            syncBatchRenamePreviewScrollbar(previewScroll, previewList, scrollbarTrack, scrollbarThumb)
        }
        dialog.findViewById<View>(R.id.btn_digits_plus).setOnClickListener {
            numberDigits += 1
            digitsValueText.text = numberDigits.toString()
            renderPreviewList(
                previewList, previewSection,
                buildRulePreviewNames(selectedDevices.size, segments, numberDigits, numberStart)
            )
            syncBatchRenamePreviewScrollbar(previewScroll, previewList, scrollbarTrack, scrollbarThumb)
        }
        dialog.findViewById<View>(R.id.btn_start_minus).setOnClickListener {
            // The start value stops at 0.
            numberStart = (numberStart - 1).coerceAtLeast(0)
            startValueText.text = numberStart.toString()
            renderPreviewList(
                previewList, previewSection,
                buildRulePreviewNames(selectedDevices.size, segments, numberDigits, numberStart)
            )
            syncBatchRenamePreviewScrollbar(previewScroll, previewList, scrollbarTrack, scrollbarThumb)
        }
        dialog.findViewById<View>(R.id.btn_start_plus).setOnClickListener {
            numberStart += 1
            startValueText.text = numberStart.toString()
            renderPreviewList(
                previewList, previewSection,
                buildRulePreviewNames(selectedDevices.size, segments, numberDigits, numberStart)
            )
            syncBatchRenamePreviewScrollbar(previewScroll, previewList, scrollbarTrack, scrollbarThumb)
        }

        // The mode is passed to updateSegmentViews before updateModeUi, so the segment views
        // reflect the new mode.
        modeSwitchBtn.setOnClickListener {
            mode = if (mode == BatchRenameMode.RULE) BatchRenameMode.CUSTOM else BatchRenameMode.RULE
            updateSegmentViews(segmentLayouts, segmentTexts, segmentClearBtns, segments, segmentTitles, selectedSegmentIndex, mode)
            updateModeUi()
        }

        dialog.findViewById<View>(R.id.btn_batch_rename_cancel).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<View>(R.id.btn_batch_rename_confirm).setOnClickListener {
            // RULE mode uses the same builder as the preview, so the applied names match what was
            // shown. CUSTOM mode splits the text into lines, trims them and drops blanks: "A\n\n B
            // " gives [A, B]. That list can differ in length from selectedDevices.
            val newNames = if (mode == BatchRenameMode.RULE) {
                buildRulePreviewNames(selectedDevices.size, segments, numberDigits, numberStart)
            } else {
                customNamesEdit.text.toString().lines().map { it.trim() }.filter { it.isNotEmpty() }
            }
            applyBatchRename(selectedDevices, newNames)
            dialog.dismiss()
        }

        // The first render happens before the dialog is shown, so it opens in RULE mode with no
        // segment selected.
        updateSegmentViews(segmentLayouts, segmentTexts, segmentClearBtns, segments, segmentTitles, selectedSegmentIndex, mode)
        updateModeUi()

        // 预览列表滚动时同步自定义滚动条
        previewScroll.viewTreeObserver.addOnScrollChangedListener {
            syncBatchRenamePreviewScrollbar(previewScroll, previewList, scrollbarTrack, scrollbarThumb)
        }
        // The first sync is posted, so it runs on a later message-loop pass than the dialog setup
        // and gets another chance to size the thumb after the preview is laid out.
        previewScroll.post {
            syncBatchRenamePreviewScrollbar(previewScroll, previewList, scrollbarTrack, scrollbarThumb)
        }
        dialog.show()
    }
}
