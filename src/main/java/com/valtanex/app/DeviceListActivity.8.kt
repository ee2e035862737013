/*
 * Handles a new-user free-trial claim and two code-built menus for the device list screen. A claim
 * runs claimNewUserFreeTrial, which checks the isWelfareClaiming guard and the stored user id,
 * then sends an async request. On success it calls showWelfareClaimSuccess, which uses
 * formatWelfareOverTime and showWelfareDialog, and then reloads device data. The sort bottom sheet
 * writes currentSortMode, and the preview dropdown writes currentPreviewIndex. After changing its
 * value, each menu saves settings and refreshes the screen. The preview dropdown also copies the
 * selected keys between listAdapter and gridAdapter when switching into or out of list mode.
 */
package com.valtanex.app

import android.app.AlertDialog
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.valtanex.app.adapter.DeviceGridAdapter
import com.valtanex.app.adapter.DeviceListAdapter
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.NewUserFreeTrialClaimData
import com.valtanex.app.network.model.NewUserFreeTrialClaimRequest
import com.valtanex.app.utils.CustomToast
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeviceListActivity : AppCompatActivity() {
    /**
     * Holds the most recently shown preview dropdown so its row click listeners can dismiss it;
     * each call to showPreviewModePopup overwrites it.
     */
    private var _previewPopup: PopupWindow? = null

    // 首页预览模式顺序：列表、预览、单列、双列、三列、四列
    private var currentPreviewIndex = 2 // 0：列表样式 1：首页预览 2：单列 3：双列 4：三列 5：四列
    /**
     * Set from the sort bottom sheet by matching the clicked title, and any title without a match
     * falls back to CUSTOM.
     */
    private var currentSortMode = "CUSTOM" // REMAINING, REMARK, DESIGNATION, CUSTOM

    private lateinit var tvSortMode: TextView

    /**
     * Both adapters are lateinit, and the preview menu checks isInitialized before touching them,
     * so a mode switch can happen before either exists.
     */
    lateinit var listAdapter: DeviceListAdapter
    lateinit var gridAdapter: DeviceGridAdapter
    /**
     * Stops a second claim request while one is pending; it is set before enqueue and cleared in
     * both Retrofit callbacks.
     */
    private var isWelfareClaiming = false


    private fun claimNewUserFreeTrial(packageInfo: WelfarePackageInfo) {
        if (isWelfareClaiming) return

        // An id of 0 is the default when none is stored, so any value of 0 or below is treated as
        // not logged in and no request is sent.
        val userId = getStoredUserId()
        if (userId <= 0) {
            CustomToast.showShort(this, "请先登录后再领取新人福利")
            return
        }

        // Set before the request goes out, so repeated taps return at the top guard until a
        // callback clears it.
        isWelfareClaiming = true
        CustomToast.showShort(this, "新人福利领取中...")
        RetrofitManager.apiService.claimNewUserFreeTrial(
            NewUserFreeTrialClaimRequest(2, packageInfo.packageId)
        ).enqueue(object : Callback<BaseResponse<NewUserFreeTrialClaimData>> {
            override fun onResponse(
                call: Call<BaseResponse<NewUserFreeTrialClaimData>>,
                response: Response<BaseResponse<NewUserFreeTrialClaimData>>
            ) {
                // Cleared first so that every return path below releases the guard, including the
                // HTTP-error early return.
                isWelfareClaiming = false
                // A non-2xx status shows its code in the toast, e.g. status 500 produces
                // "领取失败(500)".
                if (!response.isSuccessful) {
                    CustomToast.showShort(this@DeviceListActivity, "领取失败(${response.code()})")
                    return
                }

                val body = response.body()
                // A null body or any business code other than 200 goes to the else branch; the
                // safe call keeps a null body from throwing there.
                if (body?.code == 200) {
                    // A blank server message is replaced with the default success text.
                    CustomToast.showShort(this@DeviceListActivity, body.msg.ifBlank { "领取成功" })
                    showWelfareClaimSuccess(packageInfo, body.data)
                    // Reloads the list after the dialog is shown so the newly assigned devices
                    // appear.
                    loadDeviceData()
                } else {
                    CustomToast.showShort(this@DeviceListActivity, body?.msg ?: "领取失败")
                }
            }

            override fun onFailure(
                call: Call<BaseResponse<NewUserFreeTrialClaimData>>,
                t: Throwable
            ) {
                isWelfareClaiming = false
                Log.e("DeviceListActivity", "claimNewUserFreeTrial failed", t)
                CustomToast.showShort(this@DeviceListActivity, "网络连接失败")
            }
        })
    }

    private fun showWelfareClaimSuccess(
        packageInfo: WelfarePackageInfo,
        claimData: NewUserFreeTrialClaimData
    ) {
        val assignedCount = claimData.phoneIds.size
        // The message depends on how many phone ids were returned: 3 ids name 3 assigned devices,
        // and an empty list tells the user to check the device list.
        val message = if (assignedCount > 0) {
            "新人福利已到账，已为你分配${assignedCount}台设备"
        } else {
            "新人福利已到账，请在设备列表查看"
        }
        // The label depends only on whether the raw overTime is non-blank. An unparseable but
        // non-blank value still comes back non-blank from formatWelfareOverTime, so the label and
        // text stay consistent.
        val durationLabel = if (claimData.overTime.isNotBlank()) "到期时间" else "体验时长"
        // When overTime is blank, the formatter returns an empty string and the package's
        // durationText is shown instead.
        val overTimeText = formatWelfareOverTime(claimData.overTime).ifBlank { packageInfo.durationText }

        showWelfareDialog(
            title = "领取成功",
            message = message,
            packageName = packageInfo.configurationName,
            durationLabel = durationLabel,
            durationText = overTimeText,
            confirmText = "我知道了",
            showCancel = false,
            onConfirm = null
        )
    }

    /**
     * 将服务端返回的到期时间转换为北京时间 yyyy-MM-dd HH:mm:ss，无法解析时原样返回
     */
    private fun formatWelfareOverTime(rawTime: String): String {
        val trimmed = rawTime.trim()
        if (trimmed.isBlank()) return ""

        // 小数秒截断为三位，以便 SimpleDateFormat 解析
        val normalized = Regex("\\.(\\d{3})\\d+(?=Z|[+-]\\d{2}:?\\d{2}$)").replace(trimmed, ".$1")
        val shanghaiZone = TimeZone.getTimeZone("Asia/Shanghai")
        // The order matters. Patterns with milliseconds are tried before those without, and XXX
        // (offset with a colon, or Z) before XX. The last pattern, without T or a zone, handles
        // plain local timestamps.
        val patterns = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXX",
            "yyyy-MM-dd'T'HH:mm:ssXX",
            "yyyy-MM-dd HH:mm:ss"
        )
        for (pattern in patterns) {
            try {
                val parser = SimpleDateFormat(pattern, Locale.CHINA)
                // 不带时区的格式按北京时间解析
                if (!pattern.contains("X")) {
                    parser.timeZone = shanghaiZone
                }
                // A failed parse throws ParseException, which the catch below swallows, so the
                // loop simply moves to the next pattern.
                val date: Date = parser.parse(normalized) ?: continue
                val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                formatter.timeZone = shanghaiZone
                // Output is always rendered in Shanghai time, so an input ending "T00:00:00Z"
                // prints as 08:00:00 on the same day.
                return formatter.format(date)
            } catch (e: Exception) {
                // 尝试下一种格式
            }
        }
        // If no pattern matches, the trimmed original is returned unchanged, never an empty
        // string.
        return trimmed
    }

    /**
     * Fills the shared welfare layout with the given texts; when showCancel is false, only the
     * confirm button is visible.
     */
    private fun showWelfareDialog(
        title: String,
        message: String,
        packageName: String,
        durationLabel: String,
        durationText: String,
        confirmText: String,
        showCancel: Boolean,
        onConfirm: (() -> Unit)?
    ) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_welfare_claim, null)
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        dialogView.findViewById<TextView>(R.id.tv_dialog_title).text = title
        dialogView.findViewById<TextView>(R.id.tv_dialog_message).text = message
        dialogView.findViewById<TextView>(R.id.tv_welfare_package_name).text = packageName
        dialogView.findViewById<TextView>(R.id.tv_welfare_duration_label).text = durationLabel
        dialogView.findViewById<TextView>(R.id.tv_welfare_duration).text = durationText

        val btnCancel = dialogView.findViewById<TextView>(R.id.btn_dialog_cancel)
        val btnConfirm = dialogView.findViewById<TextView>(R.id.btn_dialog_confirm)
        val buttonDivider = dialogView.findViewById<View>(R.id.view_button_divider)

        btnConfirm.text = confirmText
        // The cancel button and its divider are shown or hidden together, so a single confirm
        // button has no stray separator.
        btnCancel.visibility = if (showCancel) View.VISIBLE else View.GONE
        buttonDivider.visibility = if (showCancel) View.VISIBLE else View.GONE

        btnCancel.setOnClickListener {
            dialog.dismiss()
        }
        btnConfirm.setOnClickListener {
            // The dialog is dismissed before onConfirm runs, so the callback never sees it on
            // screen.
            dialog.dismiss()
            onConfirm?.invoke()
        }

        dialog.show()
        // The window exists only after show(), so its default frame background is made transparent
        // here so the layout's own background shows.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    private fun getStoredUserId(): Int {
        return getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            .getInt("user_id", 0)
    }

    private fun showAddGroupDialog() {
        val input = EditText(this).apply {
            hint = "请输入分组名称"
            inputType = android.text.InputType.TYPE_CLASS_TEXT
            setPadding(50, 30, 50, 30)
        }
        AlertDialog.Builder(this)
            .setTitle("添加分组")
            .setView(input)
            .setPositiveButton("确定") { _, _ ->
                val groupName = input.text.toString().trim()
                // The trimmed name is passed as is, so an all-space input reaches addGroup as an
                // empty string.
                addGroup(groupName)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * 弹出排序模式选择列表
     */
    private fun showSortModePopup(anchorView: View) {
        val bottomSheetDialog = BottomSheetDialog(this, R.style.BottomSheetDialogTheme)
        val density = resources.displayMetrics.density
        
        // 动态根布局构造
        val rootLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(Color.WHITE)
                val cr = 24f * density
                // The radii come in x/y pairs starting top-left and going clockwise, so only the
                // two top corners get the 24dp rounding.
                cornerRadii = floatArrayOf(cr, cr, cr, cr, 0f, 0f, 0f, 0f)
            }
            // dp values are turned into pixels with the density: at density 3, the top padding is
            // 36px and the bottom padding is 72px.
            setPadding(0, (12 * density).toInt(), 0, (24 * density).toInt())
        }

        // 顶部拖拽条
        val handleView = View(this).apply {
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(0xFFE0E0E0.toInt())
                cornerRadius = 2f * density
            }
            layoutParams = LinearLayout.LayoutParams(
                (40 * density).toInt(),
                (4 * density).toInt()
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                bottomMargin = (16 * density).toInt()
            }
        }
        rootLayout.addView(handleView)

        // The click listener maps these exact titles to mode keys, so renaming a title without
        // updating the when below would silently select CUSTOM.
        val sortModes = listOf("自定义排序", "按剩余时间排序", "按备注排序", "按云号排序")
        sortModes.forEach { title ->
            val modeBtn = TextView(this).apply {
                text = title
                textSize = 16f
                setTextColor(0xFF333333.toInt())
                setPadding((32 * density).toInt(), (16 * density).toInt(), (32 * density).toInt(), (16 * density).toInt())
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                val outValue = android.util.TypedValue()
                theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
                setBackgroundResource(outValue.resourceId)
                isClickable = true
                
                setOnClickListener {
                    val mode = when (title) {
                        "按剩余时间排序" -> "REMAINING"
                        "按备注排序" -> "REMARK"
                        "按云号排序" -> "DESIGNATION"
                        else -> "CUSTOM"
                    }
                    // The order is: store the mode, update the label, persist, refetch, and only
                    // then close the sheet.
                    currentSortMode = mode
                    tvSortMode.text = getSortModeLabel(currentSortMode)
                    saveSettings()
                    fetchCombinedDeviceData(true)
                    bottomSheetDialog.dismiss()
                }
            }
            rootLayout.addView(modeBtn)
        }

        bottomSheetDialog.setContentView(rootLayout)
        bottomSheetDialog.show()
    }

    /**
     * 弹出首页预览模式三角形选卡下拉菜单
     */
    private fun showPreviewModePopup(anchorView: View) {
        val density = resources.displayMetrics.density
        
        val context = this@DeviceListActivity
        val rootLayout = android.widget.LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }

        // 1. 上方三角形小箭头 (16x8 dp)
        val arrowView = android.view.View(context).apply {
            layoutParams = android.widget.LinearLayout.LayoutParams(
                (16 * density).toInt(),
                (8 * density).toInt()
            ).apply {
                // Shifts the arrow 24dp from the popup's start edge so it points at the anchor.
                marginStart = (24 * density).toInt()
            }
            // Draw a triangle shape
            background = object : Drawable() {
                private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
                private val path = Path()

                override fun draw(canvas: Canvas) {
                    val area = bounds
                    path.reset()
                    path.moveTo(area.exactCenterX(), area.top.toFloat())
                    path.lineTo(area.right.toFloat(), area.bottom.toFloat())
                    path.lineTo(area.left.toFloat(), area.bottom.toFloat())
                    path.close()
                    canvas.drawPath(path, paint)
                }

                override fun setAlpha(alpha: Int) {
                    paint.alpha = alpha
                }

                override fun setColorFilter(colorFilter: ColorFilter?) {
                    paint.colorFilter = colorFilter
                }

                // Reported as translucent because the area outside the triangle stays transparent.
                override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
            }
        }
        rootLayout.addView(arrowView)

        // 2. 中间圆角白面板
        val menuBoxView = android.widget.LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = android.graphics.drawable.GradientDrawable().apply {
                cornerRadius = 12f * density
                setColor(0xFFFFFFFF.toInt())
            }
            setPadding(0, (2 * density).toInt(), 0, (2 * density).toInt())
        }

        val previewItems = listOf("列表", "预览", "单列", "双列", "三列", "四列")
        previewItems.forEachIndexed { index, title ->
            val itemRow = android.widget.LinearLayout(context).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER
                setPadding((8 * density).toInt(), 0, (8 * density).toInt(), 0)
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (24 * density).toInt()
                )
                isClickable = true
                isFocusable = true
                val outValue = android.util.TypedValue()
                theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
                background = getDrawable(outValue.resourceId)

                // 纯文字
                val titleView = android.widget.TextView(context).apply {
                    text = title
                    textSize = 14f
                    setTextColor(0xFF333333.toInt())
                    layoutParams = android.widget.LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    gravity = android.view.Gravity.CENTER
                    maxLines = 1
                    ellipsize = android.text.TextUtils.TruncateAt.END
                }
                addView(titleView)
                
                setOnClickListener {
                    // Selected keys are copied only when crossing the list/non-list boundary.
                    // Going from 0 to 3 copies the list selection into the grid, while going from
                    // 2 to 4 copies nothing.
                    val oldIsList = currentPreviewIndex == 0
                    val newIsList = index == 0
                    
                    if (oldIsList && !newIsList) {
                        if (::gridAdapter.isInitialized && ::listAdapter.isInitialized) {
                            gridAdapter.setSelectedKeys(listAdapter.getSelectedKeys())
                        }
                    } else if (!oldIsList && newIsList) {
                        if (::listAdapter.isInitialized && ::gridAdapter.isInitialized) {
                            listAdapter.setSelectedKeys(gridAdapter.getSelectedKeys())
                        }
                    }

                    // Assigned after the copy step because oldIsList is read from the previous
                    // value.
                    currentPreviewIndex = index
                    saveSettings()
                    updatePreviewModeUI()
                    _previewPopup?.dismiss()
                }
            }
            menuBoxView.addView(itemRow)
        }

        rootLayout.addView(menuBoxView)

        // The width is fixed at 48dp, so the popup must hold both the arrow and the item text.
        // Passing true for focusable lets a touch outside the popup close it.
        val popup = android.widget.PopupWindow(
            rootLayout,
            (48 * density).toInt(), // 弹窗宽度设为 48dp
            LinearLayout.LayoutParams.WRAP_CONTENT,
            true
        ).apply {
            // A transparent background keeps the arrow and the rounded panel as the only visible
            // parts.
            setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
            elevation = 20f
        }
        // Stored before showing so that the row listeners, which read _previewPopup, dismiss this
        // instance.
        _previewPopup = popup

        // Placed below the anchor with a 4dp gap; the start margin puts the arrow 24dp in from the
        // popup's start edge.
        popup.showAsDropDown(anchorView, 0, (4 * density).toInt())
    }
}
