/*
 * Shows the device list screen's multi-select toolbar and the status-filter dropdown.
 * updateSelectionModeUI swaps the search bar and bottom navigation for a selection bar, then wires
 * the upload, restart, factory-reset, more and renew buttons. Each button reads the current
 * selection from the list adapter or the grid adapter, depending on currentPreviewIndex.
 * enterBatchMode sets the shared batch flag, moves the selection onto the list adapter and then
 * refreshes that bar. showStatusModePopup counts devices per status, builds a popup in code, and
 * on a row tap stores the filter key, saves settings and reapplies filters.
 */
package com.valtanex.app

import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.valtanex.app.adapter.DeviceGridAdapter
import com.valtanex.app.adapter.DeviceListAdapter
import com.valtanex.app.utils.CustomToast

class DeviceListActivity : AppCompatActivity() {

    // ========== 多选模式 ==========
    companion object {
        /** 是否处于批量选择模式 */
        private var isBatchMode: Boolean = false
    }


    // ========== 控件引用 ==========
    private lateinit var gridAdapter: DeviceGridAdapter
    /**
     * Holds the selection whenever currentPreviewIndex is 0; gridAdapter holds it for every other
     * index.
     */
    private lateinit var listAdapter: DeviceListAdapter
    /**
     * Shows the label of the chosen status filter and is rewritten by each popup row tap.
     */
    private lateinit var tvStatusMode: TextView

    // ========== 筛选弹窗引用 ==========
    private var _statusPopup: android.widget.PopupWindow? = null

    // ========== 状态筛选 ==========
    private var currentStatusFilter = "ALL" // ALL, NORMAL, MAINTAIN, FAULT, DISABLED, NEW, EXPIRE
    /**
     * Only 0 is tested here: 0 routes selection reads to listAdapter, and any other value,
     * including the starting 2, routes them to gridAdapter.
     */
    private var currentPreviewIndex = 2

    /**
     * 更新多选模式UI
     * 根据已选设备数量切换操作栏和搜索栏的显示
     */
    /**
     * 统一的多选模式 UI 更新
     * 当选中设备 > 0 或手动触发批量模式时进入多选模式
     */
    private fun updateSelectionModeUI(selectedCount: Int) {
        // Views are looked up again on every call, and each of these ids must exist in the content
        // view, because their properties are set without a null check.
        val searchBar = findViewById<android.view.View>(R.id.layout_search_bar)
        val btnBatch = findViewById<android.view.View>(R.id.btn_batch_operation)
        val btnCancel = findViewById<android.view.View>(R.id.btn_selection_cancel)
        val selectionCount = findViewById<TextView>(R.id.tv_selection_count)
        val btnSelectAll = findViewById<android.view.View>(R.id.btn_select_all)
        val bottomNav = findViewById<android.view.View>(R.id.bottom_nav_container)
        val selectionBottomBar = findViewById<android.view.View>(R.id.selection_bottom_bar)

        // Normal mode needs both an empty selection and the batch flag off. With 0 selected and
        // isBatchMode true, the multi-select bar still shows "已选中0台设备". The flag lives in the
        // companion object, so every instance of this activity shares it and it outlives activity
        // recreation within the process.
        if (selectedCount <= 0 && !isBatchMode) {
            // 正常模式
            searchBar.visibility = android.view.View.VISIBLE
            btnBatch.visibility = android.view.View.VISIBLE
            btnCancel.visibility = android.view.View.GONE
            selectionCount.visibility = android.view.View.GONE
            btnSelectAll.visibility = android.view.View.GONE
            // 底部导航栏显示
            bottomNav.visibility = android.view.View.VISIBLE
            selectionBottomBar.visibility = android.view.View.GONE
        } else {
            // 多选模式：搜索栏替换为操作栏
            searchBar.visibility = android.view.View.GONE
            btnBatch.visibility = android.view.View.GONE
            btnCancel.visibility = android.view.View.VISIBLE
            selectionCount.visibility = android.view.View.VISIBLE
            selectionCount.text = "已选中${selectedCount}台设备"
            btnSelectAll.visibility = android.view.View.VISIBLE
            // 隐藏底部导航栏，显示多选底部操作栏
            bottomNav.visibility = android.view.View.GONE
            selectionBottomBar.visibility = android.view.View.VISIBLE

            // 设置底部操作栏按钮点击事件
            val activity = this@DeviceListActivity

            // 推送按钮
            findViewById<android.view.View>(R.id.btn_action_upload).setOnClickListener {
                val selected = if (activity.currentPreviewIndex == 0) {
                    activity.listAdapter.getSelectedDevices()
                } else {
                    activity.gridAdapter.getSelectedDevices()
                }
                if (selected.isEmpty()) {
                    CustomToast.showShort(activity, "请至少选择一台设备")
                    return@setOnClickListener
                }
                // 检查选中设备中是否有禁用状态的
                val hasDisabled = selected.any { com.valtanex.app.utils.DeviceStatusHelper.resolveStatusValue(it) == 4 }
                if (hasDisabled) {
                    CustomToast.showShort(activity, "设备已禁用，无法推送文件")
                    return@setOnClickListener
                }
                // Upload targets phone_id values sent as an IntArray, while the user id is passed
                // as a String extra.
                val deviceIds = selected.map { it.phone_id }.toIntArray()
                val userId = activity.getUserId_2()
                val intent = android.content.Intent(activity, CloudDiskActivity::class.java).apply {
                    putExtra("extra_entry_mode", "scrcpy")
                    putExtra("extra_target_user_id", userId.toString())
                    putExtra("extra_target_phone_ids", deviceIds)
                }
                activity.startActivity(intent)
            }

            // 重启按钮
            findViewById<android.view.View>(R.id.btn_action_restart).setOnClickListener {
                val selected = if (activity.currentPreviewIndex == 0) {
                    activity.listAdapter.getSelectedDevices()
                } else {
                    activity.gridAdapter.getSelectedDevices()
                }
                if (selected.isEmpty()) {
                    CustomToast.showShort(activity, "请至少选择一台设备")
                    return@setOnClickListener
                }
                val hasDisabled = selected.any { com.valtanex.app.utils.DeviceStatusHelper.resolveStatusValue(it) == 4 }
                if (hasDisabled) {
                    CustomToast.showShort(activity, "设备已禁用，无法重启")
                    return@setOnClickListener
                }
                // The selection captured before the dialog is what the confirm callback sends,
                // even if the selection changes while the dialog is open.
                activity.showOperationConfirmDialog("重启", isBatch = true) {
                    val deviceIds = selected.map { it.phone_id }
                    activity.executeBatchDeviceOperation(deviceIds, "reboot", "重启")
                }
            }

            // 恢复出厂按钮
            findViewById<android.view.View>(R.id.btn_action_factory_reset).setOnClickListener {
                val selected = if (activity.currentPreviewIndex == 0) {
                    activity.listAdapter.getSelectedDevices()
                } else {
                    activity.gridAdapter.getSelectedDevices()
                }
                if (selected.isEmpty()) {
                    CustomToast.showShort(activity, "请至少选择一台设备")
                    return@setOnClickListener
                }
                val hasDisabled = selected.any { com.valtanex.app.utils.DeviceStatusHelper.resolveStatusValue(it) == 4 }
                if (hasDisabled) {
                    CustomToast.showShort(activity, "设备已禁用，无法恢复出厂")
                    return@setOnClickListener
                }
                activity.showOperationConfirmDialog("恢复出厂", isBatch = true) {
                    val deviceIds = selected.map { it.phone_id }
                    activity.executeBatchDeviceOperation(deviceIds, "factory_reset", "恢复出厂")
                }
            }

            // 更多按钮
            findViewById<android.view.View>(R.id.btn_action_more).setOnClickListener {
                // This button does not check for an empty selection itself.
                activity.showBatchMoreDialog()
            }

            // 续费按钮
            findViewById<android.view.View>(R.id.btn_action_renew).setOnClickListener {
                val selected = if (activity.currentPreviewIndex == 0) {
                    activity.listAdapter.getSelectedDevices()
                } else {
                    activity.gridAdapter.getSelectedDevices()
                }
                if (selected.isEmpty()) {
                    CustomToast.showShort(activity, "请至少选择一台设备")
                    return@setOnClickListener
                }
                // 跳转到续费套餐页面
                val intent = android.content.Intent(activity, RenewPackageActivity::class.java).apply {
                    // Renew passes the full device objects as a parcelable list plus their id
                    // values, not their phone_id values. vipId is taken from the first selected
                    // device only, and SINGLE_TOP reuses an existing renew screen at the top of
                    // the stack.
                    putParcelableArrayListExtra("selectedDevices", ArrayList(selected))
                    putExtra("selectedDeviceIds", selected.map { it.id }.toIntArray())
                    putExtra("vipId", selected[0].vip_id)
                    addFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                activity.startActivity(intent)
            }
        }
    }

    /**
     * 进入批量模式
     * 自动切换到列表模式，确保批量选择时列表已展开
     */
    private fun enterBatchMode() {
        // The flag is set first so that the refresh at the end stays in multi-select mode even
        // when nothing is selected yet.
        isBatchMode = true
        // 自动切换到列表模式，复用已有的选中状态
        if (currentPreviewIndex != 0) {
            // 传递已选中的 key 给新适配器
            if (::gridAdapter.isInitialized && ::listAdapter.isInitialized) {
                // Keys are copied only when both adapters exist; otherwise the list keeps whatever
                // selection it already had.
                listAdapter.setSelectedKeys(gridAdapter.getSelectedKeys())
            }
            currentPreviewIndex = 0
            saveSettings()
            // The index is changed and saved before updatePreviewModeUI runs, so that call sees
            // the list mode.
            updatePreviewModeUI()
        }
        // listAdapter is read here without an initialization check, so it must be set up before
        // batch mode is entered.
        updateSelectionModeUI(listAdapter.getSelectedCount())
    }

    private fun showStatusModePopup(anchor: android.view.View) {
        // Counts are taken once when the popup opens and are not refreshed while it stays open.
        val filteredDevices = getGroupFilteredDevices()
        // The total of the group-filtered devices feeds the "全部" row.
        val normalCount = filteredDevices.size

        val maintainCount = filteredDevices.count {
            com.valtanex.app.utils.DeviceStatusHelper.resolveStatusValue(it) == 1 // NORMAL
        }
        val faultCount = filteredDevices.count {
            com.valtanex.app.utils.DeviceStatusHelper.resolveStatusValue(it) == 2 // MAINTAIN
        }
        val disabledCount = filteredDevices.count {
            com.valtanex.app.utils.DeviceStatusHelper.resolveStatusValue(it) == 3 // FAULT
        }
        val specialCount = filteredDevices.count {
            com.valtanex.app.utils.DeviceStatusHelper.resolveStatusValue(it) == 4 // DISABLED
        }
        // The new and expiring counts overlap the status counts, so the rows need not add up to
        // the total. Expiry is checked with a window of 1 day.
        val newCount = filteredDevices.count { isNewDevice(it) }
        val expiringCount = filteredDevices.count { isExpiringWithinDays(it, 1) }

        // Each row shows a label and a count, and its key becomes currentStatusFilter when tapped.
        data class Item(val label: String, val count: Int, val key: String)
        val items = listOf(
            Item("全部", normalCount, "ALL"),
            Item("正常", maintainCount, "NORMAL"),
            Item("维护", faultCount, "MAINTAIN"),
            Item("故障", disabledCount, "FAULT"),
            Item("禁用", specialCount, "DISABLED"),
            Item("新增", newCount, "NEW"),
            Item("到期", expiringCount, "EXPIRE")
        )

        // Converts dp to pixels. At density 3.0, 16dp becomes 48 px.
        val dp = resources.displayMetrics.density

        val root = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
        }

        // 箭头视图，距起始边 24dp
        val arrowView = android.view.View(this).apply {
            // At density 2.0 the arrow is 32×16 px and sits 48 px from the start edge.
            val arrowWidth = (16 * dp).toInt()
            val arrowHeight = (8 * dp).toInt()
            layoutParams = android.widget.LinearLayout.LayoutParams(arrowWidth, arrowHeight).apply {
                marginStart = (24 * dp).toInt()
            }
            // 绘制一个向上的箭头
            background = object : android.graphics.drawable.Drawable() {
                private val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                    color = 0xFFFFFFFF.toInt()
                    style = android.graphics.Paint.Style.FILL
                }

                override fun draw(canvas: android.graphics.Canvas) {
                    val b = bounds
                    val path = android.graphics.Path().apply {
                        // The tip is at the top centre and the base runs along the bottom edge, so
                        // the triangle points up toward the anchor.
                        moveTo(b.exactCenterX(), b.top.toFloat())
                        lineTo(b.right.toFloat(), b.bottom.toFloat())
                        lineTo(b.left.toFloat(), b.bottom.toFloat())
                        close()
                    }
                    canvas.drawPath(path, paint)
                }

                override fun setAlpha(alpha: Int) {
                    paint.alpha = alpha
                }

                override fun setColorFilter(colorFilter: android.graphics.ColorFilter?) {
                    paint.colorFilter = colorFilter
                }

                // Reports translucent because the area outside the triangle is left undrawn.
                @Deprecated("Deprecated in Java")
                override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT
            }
        }
        root.addView(arrowView)

        // 内容区域
        val contentLayout = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            background = android.graphics.drawable.GradientDrawable().apply {
                // Rounds the white content box below the arrow; the radius is in pixels, derived
                // from 12dp.
                cornerRadius = 12 * dp
                setColor(0xFFFFFFFF.toInt())
            }
            val p = (2 * dp).toInt()
            setPadding(0, p, 0, p)
        }

        // Rows are added in list order, so "全部" is always first and "到期" last.
        items.forEach { item ->
            val row = android.widget.LinearLayout(this).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER
                val pad = (8 * dp).toInt()
                setPadding(pad, 0, pad, 0)
                // 行高 24dp
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    (24 * dp).toInt()
                )
                // Clickable and focusable let the themed selectableItemBackground show press
                // feedback.
                isClickable = true
                isFocusable = true
                val typedValue = android.util.TypedValue()
                // Resolves the theme attribute to a resource id, which getDrawable then loads for
                // the row background.
                theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
                background = getDrawable(typedValue.resourceId)
            }

            // 文字
            val textLayout = android.widget.LinearLayout(this).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }

            val tv1 = android.widget.TextView(this).apply {
                text = item.label
                textSize = 14f
                setTextColor(0xFF666666.toInt())
                gravity = android.view.Gravity.CENTER
            }
            textLayout.addView(tv1)

            val tv2 = android.widget.TextView(this).apply {
                text = item.count.toString()
                textSize = 14f
                setTypeface(null, android.graphics.Typeface.BOLD)
                setTextColor(0xFF333333.toInt())
            }
            textLayout.addView(tv2)

            val tv3 = android.widget.TextView(this).apply {
                text = " 台"
                textSize = 14f
                setTextColor(0xFF666666.toInt())
            }
            textLayout.addView(tv3)

            row.addView(textLayout)

            contentLayout.addView(row)

            // A tap stores the key, updates the header label, persists the choice and re-filters,
            // in that order.
            row.setOnClickListener {
                currentStatusFilter = item.key
                tvStatusMode.text = item.label
                saveSettings()
                applyAllFilters()
                // Reads the field at tap time; it is assigned further down, before the popup is
                // shown, so it is already set by the time any row can be tapped.
                _statusPopup?.dismiss()
            }
        }

        root.addView(contentLayout)

        // The width is fixed at 104dp; the height wraps the arrow plus seven 24dp rows and 4dp of
        // padding.
        val w = (104 * dp).toInt()
        // The last argument makes the popup focusable, so a touch outside it or the back key
        // closes it.
        val popup = android.widget.PopupWindow(
            root,
            w,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        )
        // 设置背景为透明，这样可以显示根布局的箭头
        popup.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(0))
        // Elevation is given in raw pixels, not dp.
        popup.elevation = 20f
        _statusPopup = popup

        val xoff = 0
        val yoff = (4 * dp).toInt()
        // Drops the popup 4dp below the anchor, aligned with its start edge.
        popup.showAsDropDown(anchor, xoff, yoff)
    }

}
