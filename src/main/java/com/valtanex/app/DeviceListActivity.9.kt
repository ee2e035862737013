/*
 * Shows the device list in one of six view modes and lets the user switch device groups through a
 * popup. updatePreviewModeUI maps currentPreviewIndex to a layout manager, adapter, padding and
 * snap behaviour on the shared recyclerView: index 0 is a vertical list, 1 is a horizontal paged
 * preview, and 2 and up are grids. showGroupModePopup builds one row per group from allDeviceList
 * and groupList. Picking a row updates currentGroupId and currentGroupName, then calls
 * saveSettings and applyAllFilters. The views and both adapters must be assigned before
 * updatePreviewModeUI runs.
 */
package com.valtanex.app

import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.valtanex.app.adapter.DeviceGridAdapter
import com.valtanex.app.adapter.DeviceListAdapter
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.network.model.GroupInfo
import kotlin.math.abs
import kotlin.math.max

/**
 * 设备列表界面，支持多种视图模式和群组切换。
 */
class DeviceListActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var tvGroupMode: TextView
    private lateinit var tvPreviewMode: TextView
    private lateinit var tvPreviewIndicator: TextView

    /**
     * Shared by preview mode and every grid mode; only its column count and landscape flag change
     * between them.
     */
    lateinit var gridAdapter: DeviceGridAdapter
    lateinit var listAdapter: DeviceListAdapter

    /**
     * Index into the mode labels in updatePreviewModeUI; the default 2 selects the single-column
     * grid.
     */
    private var currentPreviewIndex: Int = 2

    var currentGroupId: Int = -1 // -1 means All
    private var currentGroupName: String = "全部设备"
    
    /**
     * Its size is the count shown on the "all devices" entry of the group popup.
     */
    private var allDeviceList: List<DeviceInfo> = ArrayList()
    private var groupList: List<GroupInfo> = ArrayList()
    /**
     * Created the first time preview mode is entered and kept afterwards; other modes only detach
     * it.
     */
    private var pagerSnapHelper: PagerSnapHelper? = null

    private fun updatePreviewModeUI() {
        val modes = listOf("列表","预览","单列","双列","三列","四列")
        val count = modes.size
        
        // 更新预览模式文本
        if (currentPreviewIndex in 0 until count) {
            tvPreviewMode.text = modes[currentPreviewIndex]
        } else {
            tvPreviewMode.text = "预览"
        }

        // A negative index matches no branch, so only the label falls back and the current layout
        // stays as it was.
        when (currentPreviewIndex) {
            0 -> { // 列表模式
                // Detaching the snap helper lets the vertical list scroll freely instead of
                // stopping on single items.
                pagerSnapHelper?.attachToRecyclerView(null)
                tvPreviewIndicator.visibility = android.view.View.GONE
                // 列表模式底部留出额外padding
                val paddingPx = dpToPx(100)
                recyclerView.setPadding(0, 0, 0, paddingPx)
                // With clipping off, items scroll through the 100dp bottom padding rather than
                // being cut off at it.
                recyclerView.clipToPadding = false
                recyclerView.layoutManager = LinearLayoutManager(this)
                listAdapter.setShowFooter(true)
                recyclerView.adapter = listAdapter
            }
            1 -> { // 预览模式（横向滑动）
                // Reused on later entries into preview mode so only one snap helper is ever
                // attached.
                if (pagerSnapHelper == null) pagerSnapHelper = PagerSnapHelper()

                // 横向 LinearLayoutManager，布局和滑动时按子项与中心的距离缩放
                val layoutManager = object : androidx.recyclerview.widget.LinearLayoutManager(
                    this, androidx.recyclerview.widget.LinearLayoutManager.HORIZONTAL, false
                ) {
                    override fun onLayoutChildren(recycler: androidx.recyclerview.widget.RecyclerView.Recycler, state: androidx.recyclerview.widget.RecyclerView.State) {
                        super.onLayoutChildren(recycler, state)
                        // Scaling right after layout means the first frame already shows the
                        // centre item enlarged.
                        scaleChildren()
                    }

                    override fun scrollHorizontallyBy(dx: Int, recycler: androidx.recyclerview.widget.RecyclerView.Recycler, state: androidx.recyclerview.widget.RecyclerView.State): Int {
                        // Rescales on every scroll step, so sizes track the finger continuously.
                        val scrolled = super.scrollHorizontallyBy(dx, recycler, state)
                        scaleChildren()
                        return scrolled
                    }

                    private fun scaleChildren() {
                        val parentCenterX = width / 2f
                        for (i in 0 until childCount) {
                            val child = getChildAt(i) ?: continue
                            val childCenterX = (getDecoratedLeft(child) + getDecoratedRight(child)) / 2f
                            val distance = abs(parentCenterX - childCenterX)
                            val dim = parentCenterX
                            // Scale runs linearly from 1.05 at the centre down to 0.9 at one
                            // half-width away, then stays at 0.9. Example: width 1000 gives a
                            // centre of 500. A child centred at 750 is 250 away, so the scale is
                            // 1.05 − 0.5 × 0.15 = 0.975.
                            val scale = max(0.9f, 1.05f - (distance / dim) * (1.05f - 0.9f))
                            child.scaleX = scale
                            child.scaleY = scale
                        }
                        // The indicator follows whichever child the snap helper would settle on,
                        // shown as 1-based position over total.
                        val snapView = pagerSnapHelper?.findSnapView(this)
                        if (snapView != null) {
                            val pos = getPosition(snapView)
                            val total = itemCount
                            // Posting defers the text change until after the current layout or
                            // scroll pass instead of running inside it.
                            tvPreviewIndicator.post {
                                tvPreviewIndicator.text = "${pos + 1}/${total}"
                            }
                        }
                    }
                }

                recyclerView.layoutManager = layoutManager
                recyclerView.adapter = gridAdapter
                // 左右各留40dp，底部留出额外空间
                val sidePx = dpToPx(40)
                // The 40dp side padding, together with clipToPadding off, lets the neighbouring
                // cards show at the edges of the centred one.
                recyclerView.setPadding(sidePx, dpToPx(8), sidePx, dpToPx(100))
                recyclerView.clipToPadding = false

                // Attached only after the horizontal layout manager is set, because the snap
                // helper finds its targets through it.
                pagerSnapHelper?.attachToRecyclerView(recyclerView)
                // 预览模式始终显示预览指示器
                tvPreviewIndicator.visibility = android.view.View.VISIBLE
                val itemCount = gridAdapter.itemCount
                // Starting text is 1/N, or 0/0 when there are no devices, until scaleChildren
                // replaces it.
                val currentIndex = if (itemCount > 0) 1 else 0
                tvPreviewIndicator.text = "${currentIndex}/${itemCount}"
                if (::gridAdapter.isInitialized) {
                    // 预览模式：只显示1个设备
                    gridAdapter.setColumnCount(1)
                    gridAdapter.setForceLandscape(false)
                }
            }
            in 2..Int.MAX_VALUE -> { // 网格模式：按列数使用 GridLayoutManager
                pagerSnapHelper?.attachToRecyclerView(null)
                tvPreviewIndicator.visibility = android.view.View.GONE
                recyclerView.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(100))
                recyclerView.clipToPadding = false
                // Labels from index 2 are one, two, three and four columns, so the column count is
                // index − 1; for example, index 4 gives 3 columns.
                val columns = currentPreviewIndex - 1
                recyclerView.layoutManager = GridLayoutManager(this, columns)
                recyclerView.adapter = gridAdapter
                if (::gridAdapter.isInitialized) {
                    gridAdapter.setColumnCount(columns)
                    // 单列强制横屏
                    gridAdapter.setForceLandscape(columns == 1)
                }
            }
        }
    }

    /** 群组切换 Popup 窗口 */
    private var _groupPopup: PopupWindow? = null

    /**
     * 显示群组切换悬浮窗：三角形箭头 + 白色圆角卡片 + 居中选项。
     */
    private fun showGroupModePopup(anchorView: View) {
        val density = resources.displayMetrics.density

        // 构建列表项
        data class GroupItem(val id: Int, val name: String, val count: Int) {
            val label: String
                get() = "$name($count)"
        }
        val items = mutableListOf<GroupItem>()
        // Id −1 is the "all devices" entry and matches the value that currentGroupId uses for it.
        items.add(GroupItem(-1, "全部设备", allDeviceList.size))
        groupList.forEach { group ->
            items.add(GroupItem(group.id, group.group_name, getGroupDeviceCount(group)))
        }

        // 计算弹窗宽度
        val popupWidth = calculateGroupPopupWidth(items.map { it.label }, density)

        // 定位：以 anchorView 为参考居中对齐
        val metrics = resources.displayMetrics
        val padPx = (8 * density).toInt()

        // 锚点在屏幕中的位置
        val anchorLoc = IntArray(2)
        anchorView.getLocationOnScreen(anchorLoc)
        val anchorWidth = anchorView.width
        // Centres the popup under the anchor. Example: anchor at x = 300 with width 100 and a
        // popup width of 300 gives rawX = 300 + (100 − 300) / 2 = 200.
        val rawX = anchorLoc[0] + (anchorWidth - popupWidth) / 2
        // The upper bound is raised to padPx so the range never inverts, which coerceIn would
        // reject, when the popup is nearly as wide as the screen.
        val popupX = rawX.coerceIn(padPx, (metrics.widthPixels - popupWidth - padPx).coerceAtLeast(padPx))
        // showAsDropDown 的 xoff 是相对于 anchor 左上角的偏移
        val xoff = popupX - anchorLoc[0]

        val itemHeight = (24 * density).toInt()
        val arrowWidth = (16 * density).toInt()
        val arrowHeight = (4 * density).toInt()
        val visibleFrame = Rect().also { anchorView.getWindowVisibleDisplayFrame(it) }
        // Height is capped at 360dp and at two thirds of the visible window, but never below one
        // row.
        val maxPopupHeightPx = minOf((360 * density).toInt(), (visibleFrame.height() * 2 / 3).coerceAtLeast(itemHeight))
        // Rows have a fixed height, so content height is known without measuring.
        val listContentHeight = items.size * itemHeight + arrowHeight
        val listHeight = listContentHeight.coerceAtMost(maxPopupHeightPx)

        // 箭头水平位置：让箭头中心尽量对齐 anchorView 中心，再换算到弹窗局部坐标。
        val anchorCenterX = anchorLoc[0] + anchorWidth / 2
        // Example at density 3: anchor centre 350, popupX 200 and arrow width 48 give 350 − 200 −
        // 24 = 126px from the popup's left edge, clamped so the arrow stays inside the card.
        val arrowLeft = (anchorCenterX - popupX - arrowWidth / 2)
            .coerceIn(0, (popupWidth - arrowWidth).coerceAtLeast(0))

        // 整体容器：箭头 + 选项面板
        val outerLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }

        // 箭头：白色三角形 Drawable（底边在下、尖端朝上）
        val arrowView = View(this).also { av ->
            val lp = LinearLayout.LayoutParams(arrowWidth, padPx).apply {
                marginStart = arrowLeft
            }
            av.layoutParams = lp
            av.background = object : Drawable() {
                private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

                override fun draw(canvas: Canvas) {
                    val b = bounds
                    val path = Path().apply {
                        moveTo(b.left.toFloat(), b.bottom.toFloat())
                        lineTo(b.exactCenterX(), b.top.toFloat())
                        lineTo(b.right.toFloat(), b.bottom.toFloat())
                        close()
                    }
                    canvas.drawPath(path, paint)
                }

                override fun setAlpha(alpha: Int) {
                    paint.alpha = alpha
                }

                override fun setColorFilter(colorFilter: ColorFilter?) {
                    paint.colorFilter = colorFilter
                }

                // Translucent, because the areas beside the triangle are left undrawn.
                override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
            }
        }
        outerLayout.addView(arrowView)

        // 选项面板（白色圆角，上下留内边距）
        val listLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                cornerRadius = 12f * density
                setColor(Color.WHITE)
            }
            setPadding(0, (2 * density).toInt(), 0, (2 * density).toInt())
        }

        // 逐项渲染
        items.forEach { item ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                setPadding(padPx, 0, padPx, 0)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, itemHeight
                )
                isClickable = true
                isFocusable = true

                val value = TypedValue()
                // Resolves the theme's selectable-item background so rows show touch feedback.
                theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)
                background = getDrawable(value.resourceId)
            }

            row.addView(TextView(this).apply {
                text = item.label
                textSize = 14f
                setTextColor(0xFF333333.toInt())
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                gravity = Gravity.CENTER
                maxLines = 1
            })

            row.setOnClickListener {
                // The stored name for −1 is the fixed label rather than the one in the row, which
                // also carries a count.
                if (item.id == -1) {
                    currentGroupId = -1
                    currentGroupName = "全部设备"
                } else {
                    currentGroupId = item.id
                    currentGroupName = item.name
                }
                tvGroupMode.text = currentGroupName
                // The new id and name are assigned first, so saveSettings and applyAllFilters both
                // run after the fields hold the selection.
                saveSettings()
                applyAllFilters()
                _groupPopup?.dismiss()
            }
            listLayout.addView(row)
        }

        val scrollView = ScrollView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                listHeight
            )
            // The scrollbar is enabled only when rows are cut off by the height cap.
            isVerticalScrollBarEnabled = listContentHeight > listHeight
            isScrollbarFadingEnabled = false
        }
        scrollView.addView(
            listLayout,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )

        outerLayout.addView(scrollView)

        // Focusable, so the popup takes touches and closes on an outside tap. The transparent
        // background keeps the card's own rounded shape and the arrow visible.
        _groupPopup = PopupWindow(outerLayout, popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            elevation = 20f
        }

        // The vertical offset of arrowHeight opens a small gap between the anchor and the arrow
        // tip.
        _groupPopup!!.showAsDropDown(anchorView, xoff, arrowHeight)
    }

    /** 计算群组弹窗宽度 */
    private fun calculateGroupPopupWidth(labels: List<String>, density: Float): Int {
        // Text is measured at 14sp to match the 14sp row labels, so the width follows the user's
        // font scale.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 14f * resources.displayMetrics.scaledDensity
        }
        val maxTextWidth = labels.maxOfOrNull { paint.measureText(it).toInt() } ?: 0
        val minWidth = (112 * density).toInt()
        val maxWidth = resources.displayMetrics.widthPixels - (16 * density).toInt()
        val horizontalPadding = (24 * density).toInt()
        val desired = maxTextWidth + horizontalPadding
        // Text width plus 24dp, kept between 112dp and the screen width minus 16dp. If the screen
        // is narrower than that minimum, the result is 112dp. Example at density 2: a 150px label
        // gives 198px, which is raised to 224px.
        return desired.coerceIn(minWidth, maxWidth.coerceAtLeast(minWidth))
    }

    /** 群组管理菜单浮出窗口（新建群组、群组管理） */
    private fun showGroupMenuPopup(anchorView: View) {
        // No parent is given, so the root's layout params from the XML are not applied; the window
        // sizes are set below instead.
        val popupView = LayoutInflater.from(this).inflate(R.layout.popup_group_menu, null)
        val popupWindow = PopupWindow(
            popupView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        )
        popupWindow.setBackgroundDrawable(null)
        popupWindow.elevation = 10f

        popupView.findViewById<android.widget.LinearLayout>(R.id.layout_new_group)
            .setOnClickListener {
                showAddGroupDialog()
                popupWindow.dismiss()
            }
        popupView.findViewById<android.widget.LinearLayout>(R.id.layout_manage_group)
            .setOnClickListener {
                startActivity(Intent(this, GroupManageActivity::class.java))
                popupWindow.dismiss()
            }

        // Measuring ahead of showing gives the popup's width, which is needed to compute the
        // offset.
        popupView.measure(
            View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED
        )
        // The offset lines up the popup's right edge with the anchor's right edge.
        val xOff = anchorView.width - popupView.measuredWidth
        popupWindow.showAsDropDown(anchorView, xOff, 0)
    }
}
