/*
 * Lets the user pick one or more transferable devices and returns them to the caller as a
 * parcelable list under EXTRA_SELECTED_DEVICES with RESULT_OK. onCreate reads the launch extras,
 * seeds the selection from the intent, then fetches all phones. The response is narrowed to owned
 * devices in allDeviceList, and every search, group or network update runs applyAllFilters, which
 * rebuilds currentDisplayDevices, the list the adapter draws. Selection lives in two parallel
 * collections, a set of phone_id values for membership and a list of DeviceInfo for the result,
 * and every mutating path keeps them in step. Group membership arrives later through one request
 * per group, which stamps group_id onto loaded devices and refilters.
 */
package com.valtanex.app

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valtanex.app.adapter.DeviceTransferSelectAdapter
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.network.model.DeviceListResponse
import com.valtanex.app.network.model.GroupInfo
import com.valtanex.app.utils.CustomToast
import com.valtanex.app.utils.DeviceAvatarHelper
import com.google.android.material.bottomsheet.BottomSheetDialog

import java.text.Collator
import java.text.SimpleDateFormat
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeviceTransferSelectActivity : AppCompatActivity() {

    /**
     * Keys for the launch intent: EXTRA_SELECTED_DEVICES carries the preselected list in and the
     * confirmed list back out, and a blank EXTRA_EMPTY_SELECTION_TIP or EXTRA_TITLE falls back to
     * built-in text. The SORT_ values are internal modes that loadDeviceData and loadGroupDevices
     * map to server sort fields.
     */
    companion object {
        const val EXTRA_SELECTED_DEVICES = "selected_devices"
        const val EXTRA_SINGLE_SELECT = "single_select"
        const val EXTRA_EMPTY_SELECTION_TIP = "empty_selection_tip"
        const val EXTRA_TITLE = "title"
        private const val SORT_CUSTOM = "CUSTOM"
        private const val SORT_DESIGNATION = "DESIGNATION"
        private const val SORT_REMAINING = "REMAINING"
        private const val SORT_REMARK = "REMARK"
    }

    private lateinit var ivBack: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var etSearch: EditText
    private lateinit var recyclerView: RecyclerView
    private lateinit var tvGroupButton: TextView
    private lateinit var tvSortButton: TextView
    private lateinit var cbSelectAll: CheckBox
    private lateinit var selectAllContainer: View
    private lateinit var btnConfirm: Button
    private lateinit var progressBar: ProgressBar
    private var groupPopup: PopupWindow? = null

    private lateinit var adapter: DeviceTransferSelectAdapter

    /**
     * Owned devices from the last fetch, before group and search filtering; loadGroupDevices
     * replaces entries in place with their group_id set.
     */
    private val allDeviceList = mutableListOf<DeviceInfo>()
    /**
     * Filtered view handed to the adapter as its deviceList; applyAllFilters clears and refills
     * this same list rather than replacing it, then notifies the adapter.
     */
    private val currentDisplayDevices = mutableListOf<DeviceInfo>()
    private val groupList = mutableListOf<GroupInfo>()
    /**
     * Result list, kept in step with selectedDeviceIds: an id is added to the set first, and the
     * device is appended only if that add returned true, so duplicates by phone_id never enter the
     * list.
     */
    private val selectedDevices = mutableListOf<DeviceInfo>()
    private val selectedDeviceIds = mutableSetOf<Int>()

    /**
     * -1 means no group filter and matches the id of the all-devices entry in the group popup.
     */
    private var currentGroupId = -1
    private var currentGroupName = "全部设备"
    private var currentSortMode = SORT_CUSTOM
    private var currentSearchQuery = ""
    private var singleSelect = false
    private var emptySelectionTip = "请选择要转移的设备"
    /**
     * Raised while updateSelectAllState sets the checkbox, so the checkbox listener can tell its
     * own change from a user tap.
     */
    private var isUpdatingSelectAllState = false
    private val chineseCollator: Collator by lazy {
        Collator.getInstance(Locale.CHINA)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_transfer_select)

        // initViews must run before setupRecyclerView because it reads singleSelect, which the
        // adapter takes at construction. Seeding the selection before loadDeviceData means the
        // first applyAllFilters after the fetch already sees the preselected ids when it sets the
        // select-all box and the confirm count.
        initViews()
        setupRecyclerView()
        setupListeners()
        initSelectedDevicesFromIntent()
        loadDeviceData()
    }

    private fun initViews() {
        ivBack = findViewById(R.id.iv_back)
        tvTitle = findViewById(R.id.tv_title)
        etSearch = findViewById(R.id.et_search)
        recyclerView = findViewById(R.id.recycler_view)
        tvGroupButton = findViewById(R.id.btn_group)
        tvSortButton = findViewById(R.id.btn_sort)
        cbSelectAll = findViewById(R.id.cb_select_all)
        selectAllContainer = findViewById(R.id.layout_select_all)
        btnConfirm = findViewById(R.id.btn_confirm)
        progressBar = findViewById(R.id.progress_bar)

        // Read here, before the adapter exists; it also hides the select-all row and makes
        // initSelectedDevicesFromIntent keep only the first seeded device.
        singleSelect = intent.getBooleanExtra(EXTRA_SINGLE_SELECT, false)
        emptySelectionTip = intent.getStringExtra(EXTRA_EMPTY_SELECTION_TIP)
            ?.takeIf { it.isNotBlank() } ?: "请选择要转移的设备"

        val title = intent.getStringExtra(EXTRA_TITLE)?.takeIf { it.isNotBlank() } ?: "选择转移设备"
        tvTitle.text = title
        tvGroupButton.text = currentGroupName
        tvSortButton.text = getSortModeLabel(currentSortMode)
        btnConfirm.isEnabled = true
        btnConfirm.alpha = 1f
        // Starts at zero; updateConfirmButtonState rewrites the count from selectedDeviceIds after
        // every change.
        btnConfirm.text = "确定(0)"

        selectAllContainer.visibility = if (singleSelect) View.GONE else View.VISIBLE
    }

    private fun setupRecyclerView() {
        // The row callback first updates the selection collections, then refreshes the select-all
        // box and confirm count. In single-select mode updateSelectedDevices also pushes the new
        // id set back to the adapter so the previously chosen row clears.
        adapter = DeviceTransferSelectAdapter(
            deviceList = currentDisplayDevices,
            preselectedDeviceIds = selectedDeviceIds,
            singleSelect = singleSelect
        ) { device, isSelected ->
            updateSelectedDevices(device, isSelected)
            updateSelectionUi()
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun setupListeners() {
        ivBack.setOnClickListener { finish() }

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Each edit stores the raw text and refilters at once; trimming happens in
                // applyAllFilters, so a query of only spaces shows every device of the current
                // group.
                currentSearchQuery = s?.toString() ?: ""
                applyAllFilters()
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        tvGroupButton.setOnClickListener {
            showGroupModePopup(it)
        }

        tvSortButton.setOnClickListener {
            showSortModePopup()
        }

        cbSelectAll.setOnCheckedChangeListener { _, isChecked ->
            if (singleSelect) {
                return@setOnCheckedChangeListener
            }
            // Ignore changes made programmatically by updateSelectAllState()
            if (isUpdatingSelectAllState) {
                return@setOnCheckedChangeListener
            }

            // Select-all acts only on the rows currently shown. Checking adds each displayed
            // device not already selected; unchecking removes just the displayed ids, so a device
            // selected earlier under another group or search stays selected. Example: 3 rows shown
            // plus 1 hidden selected device, unchecking leaves 1 selected.
            if (isChecked) {
                currentDisplayDevices.forEach { device ->
                    if (selectedDeviceIds.add(device.phone_id)) {
                        selectedDevices.add(device)
                    }
                }
            } else {
                val currentDisplayIds = currentDisplayDevices.map { it.phone_id }.toSet()
                selectedDeviceIds.removeAll(currentDisplayIds)
                selectedDevices.removeAll { it.phone_id in currentDisplayIds }
            }

            // The adapter is given the new id set explicitly because this path changes many rows
            // at once rather than going through a row callback.
            adapter.updateSelectionState(selectedDeviceIds)
            updateSelectionUi()
        }

        btnConfirm.setOnClickListener {
            confirmSelection()
        }
    }

    private fun initSelectedDevicesFromIntent() {
        // API 33 added the type-safe overload; older versions use the deprecated untyped call. A
        // missing extra becomes an empty list.
        val seedDevices = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayListExtra(
                EXTRA_SELECTED_DEVICES,
                DeviceInfo::class.java
            )
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableArrayListExtra(EXTRA_SELECTED_DEVICES)
        }.orEmpty().let { devices ->
            if (singleSelect) devices.take(1) else devices
        }

        // Same set-first dedupe as elsewhere, so an intent list holding the same phone_id twice
        // yields one selected device.
        seedDevices.forEach { device ->
            if (selectedDeviceIds.add(device.phone_id)) {
                selectedDevices.add(device)
            }
        }
    }

    private fun loadDeviceData() {
        showLoading(true)
        // A missing user_id reads as 0 and is still sent here, whereas loadGroupDevices stops on
        // 0.
        val userId = getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getInt("user_id", 0)
        // Custom mode sends no sort field and no order; every other mode sorts ascending on its
        // field.
        val sortValue = when (currentSortMode) {
            SORT_REMARK -> "nick_name"
            SORT_REMAINING -> "over_time"
            SORT_DESIGNATION -> "device_designation"
            else -> null
        }
        val order = if (sortValue != null) "asc" else null
        RetrofitManager.apiService.getAllPhones(userId, sortValue, order)
            .enqueue(object : Callback<BaseResponse<DeviceListResponse>> {
                override fun onResponse(
                    call: Call<BaseResponse<DeviceListResponse>>,
                    response: Response<BaseResponse<DeviceListResponse>>
                ) {
                    // Loading is hidden first in both callbacks so the list comes back even on
                    // error.
                    showLoading(false)
                    if (response.isSuccessful) {
                        val body = response.body()
                        // An HTTP success can still carry an app-level failure; only code 200
                        // counts, otherwise the server msg is shown when present.
                        if (body != null && body.code == 200) {
                            handleDeviceData(body.data)
                        } else {
                            CustomToast.showShort(
                                this@DeviceTransferSelectActivity,
                                body?.msg ?: "获取设备列表失败"
                            )
                        }
                    } else {
                        CustomToast.showShort(this@DeviceTransferSelectActivity, "网络请求失败")
                    }
                }

                override fun onFailure(call: Call<BaseResponse<DeviceListResponse>>, t: Throwable) {
                    showLoading(false)
                    Log.e("DeviceTransferSelect", "获取设备列表失败", t)
                    CustomToast.showShort(this@DeviceTransferSelectActivity, "网络连接失败")
                }
            })
    }

    private fun handleDeviceData(data: DeviceListResponse?) {
        // A null payload leaves the previous lists and display untouched.
        if (data == null) return

        groupList.clear()
        groupList.addAll(data.group ?: emptyList())

        allDeviceList.clear()
        // Only devices owned outright (not authorized, permission != 1) can be transferred
        val selectableDevices = data.nonExpiredIDsData
            ?.filter { device -> !device.isAuthorizedDevice && device.permission != 1 }
            .orEmpty()
        allDeviceList.addAll(selectableDevices)

        // Its completion callback only redraws rows and does not rebuild currentDisplayDevices.
        DeviceAvatarHelper.enrichDevices(allDeviceList) {
            adapter.notifyDataSetChanged()
        }

        // Fall back to all devices if the selected group no longer exists
        if (currentGroupId != -1 && groupList.none { it.id == currentGroupId }) {
            currentGroupId = -1
            currentGroupName = "全部设备"
            tvGroupButton.text = currentGroupName
        }

        // Filtering runs first with whatever group_id values the fetch returned; loadGroupDevices
        // then refines them, refiltering as each group responds.
        applyAllFilters()
        loadGroupDevices()
    }

    private fun applyAllFilters() {
        // The order is group, then search, then sort; the result replaces the contents of
        // currentDisplayDevices, and the select-all box and count are refreshed for the new view.
        val groupFiltered = getGroupFilteredDevices()
        val searched = groupFiltered.filter { device ->
            matchesSearchQuery(device, currentSearchQuery.trim())
        }
        val sorted = applySort(searched)
        currentDisplayDevices.clear()
        currentDisplayDevices.addAll(sorted)
        adapter.notifyDataSetChanged()
        updateSelectionUi()
    }

    private fun getGroupFilteredDevices(): List<DeviceInfo> {
        return if (currentGroupId == -1) {
            // Copied so the later filter and sort steps never hold a live view of allDeviceList.
            allDeviceList.toList()
        } else {
            allDeviceList.filter { it.group_id == currentGroupId }
        }
    }

    private fun matchesSearchQuery(device: DeviceInfo, query: String): Boolean {
        // The caller trims the query, so blank means show everything.
        if (query.isBlank()) return true
        // Text fields match case-insensitively as substrings, and numeric ids match on their
        // decimal text, so query 12 matches a phone_id of 3120. A null device_designation counts
        // as empty and so never matches a non-blank query.
        return device.nick_name.contains(query, ignoreCase = true) ||
            (device.device_designation ?: "").contains(query, ignoreCase = true) ||
            device.phone_identify.contains(query, ignoreCase = true) ||
            device.phone_id.toString().contains(query, ignoreCase = true) ||
            device.id.toString().contains(query, ignoreCase = true)
    }

    /**
     * Returns the list unchanged, so rows keep the order the server returned for the sort field
     * loadDeviceData sent.
     */
    private fun applySort(input: List<DeviceInfo>): List<DeviceInfo> {
        return input
    }

    /**
     * Parses over_time as yyyy-MM-dd HH:mm:ss in the device locale and subtracts now, so a past
     * date gives a negative value and a blank or unparsable one gives null. Example: an expiry one
     * hour ahead yields about 3600000.
     */
    private fun getRemainingMillis(device: DeviceInfo): Long? {
        if (device.over_time.isBlank()) return null
        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val expire = sdf.parse(device.over_time)
            expire?.time?.minus(System.currentTimeMillis())
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Short label for the sort button; unknown modes show as custom, matching the fallback in
     * loadDeviceData.
     */
    private fun getSortModeLabel(mode: String): String {
        return when (mode) {
            SORT_REMARK -> "备注"
            SORT_REMAINING -> "剩余时间"
            SORT_DESIGNATION -> "云号"
            else -> "自定义"
        }
    }

    private fun updateSelectionUi() {
        updateSelectAllState()
        updateConfirmButtonState()
    }

    private fun updateSelectAllState() {
        // The box is checked only when at least one row is shown and every shown row is selected,
        // so an empty view leaves it unchecked. Without the flag, setting it false here would fire
        // the listener and deselect every displayed device; for example, 4 of 5 selected would
        // drop to 0.
        if (singleSelect) return
        isUpdatingSelectAllState = true
        cbSelectAll.isChecked = currentDisplayDevices.isNotEmpty() &&
            currentDisplayDevices.all { it.phone_id in selectedDeviceIds }
        isUpdatingSelectAllState = false
    }

    private fun updateConfirmButtonState() {
        // The button stays enabled at zero; confirmSelection handles an empty selection with the
        // tip instead.
        btnConfirm.isEnabled = true
        btnConfirm.alpha = 1f
        btnConfirm.text = "确定(${selectedDeviceIds.size})"
    }

    private fun confirmSelection() {
        // An empty selection shows the caller's tip and keeps the screen open.
        if (selectedDevices.isEmpty()) {
            CustomToast.showShort(this, emptySelectionTip)
            return
        }

        val data = Intent().apply {
            // Copied into an ArrayList because the extra API takes that type; the returned order
            // is the order devices were seeded or selected.
            putParcelableArrayListExtra(EXTRA_SELECTED_DEVICES, ArrayList(selectedDevices))
        }
        setResult(RESULT_OK, data)
        finish()
    }

    private fun updateSelectedDevices(device: DeviceInfo, isSelected: Boolean) {
        // Single-select replaces the whole selection, and a deselect leaves it empty; the adapter
        // gets the new set directly so the old row unchecks. Multi-select adds with the set-first
        // dedupe or removes by phone_id from both collections.
        if (singleSelect) {
            selectedDeviceIds.clear()
            selectedDevices.clear()
            if (isSelected) {
                selectedDeviceIds.add(device.phone_id)
                selectedDevices.add(device)
            }
            adapter.updateSelectionState(selectedDeviceIds)
            return
        }

        if (isSelected) {
            if (selectedDeviceIds.add(device.phone_id)) {
                selectedDevices.add(device)
            }
        } else {
            selectedDeviceIds.remove(device.phone_id)
            selectedDevices.removeAll { it.phone_id == device.phone_id }
        }
    }

    private fun showLoading(show: Boolean) {
        // Progress and list are never visible together.
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
        recyclerView.visibility = if (show) View.GONE else View.VISIBLE
    }

    private fun showSortModePopup() {
        val context = this
        // Picking an option refetches from the server rather than sorting locally, because the
        // mode only changes the sort field sent by loadDeviceData; the sheet closes once the
        // request is queued.
        val dialog = BottomSheetDialog(context, R.style.BottomSheetDialogTheme)
        val density = resources.displayMetrics.density

        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                // The eight values are x/y radius pairs for top-left, top-right, bottom-right and
                // bottom-left, so only the top corners round; at density 3 each radius is 72 px.
                cornerRadii = floatArrayOf(
                    24f * density, 24f * density,
                    24f * density, 24f * density,
                    0f, 0f, 0f, 0f
                )
            }
            setPadding(0, (12 * density).toInt(), 0, (24 * density).toInt())
        }

        // A 40 by 4 dp grey bar centred above the options.
        val indicator = View(context).apply {
            background = GradientDrawable().apply {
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
        container.addView(indicator)

        val sortOptions = listOf("自定义排序", "按剩余时间排序", "按备注排序", "按云号排序")
        sortOptions.forEachIndexed { _, title ->
            val item = TextView(context).apply {
                text = title
                textSize = 16f
                setTextColor(0xFF333333.toInt())
                val hPadding = (32 * density).toInt()
                val vPadding = (16 * density).toInt()
                setPadding(hPadding, vPadding, hPadding, vPadding)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                gravity = Gravity.CENTER
                val outValue = TypedValue()
                theme.resolveAttribute(
                    android.R.attr.selectableItemBackground,
                    outValue,
                    true
                )
                setBackgroundResource(outValue.resourceId)
                isClickable = true
                setOnClickListener {
                    // The mode is chosen by matching the displayed title text, so a renamed title
                    // must also change here or it falls back to custom.
                    currentSortMode = when (title) {
                        "按云号排序" -> SORT_DESIGNATION
                        "按备注排序" -> SORT_REMARK
                        "按剩余时间排序" -> SORT_REMAINING
                        else -> SORT_CUSTOM
                    }
                    tvSortButton.text = getSortModeLabel(currentSortMode)
                    loadDeviceData()
                    dialog.dismiss()
                }
            }
            container.addView(item)
        }

        dialog.setContentView(container)
        dialog.show()
    }

    /**
     * Drop-down group picker anchored under the group button: a small arrow above a rounded white
     * list of groups with their counts.
     */
    private fun showGroupModePopup(anchorView: View) {
        val context = this
        val density = resources.displayMetrics.density
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }

        // Small white triangle pointing up at the anchor
        val arrow = View(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                (16 * density).toInt(),
                (8 * density).toInt()
            ).apply {
                val margin = (24 * density).toInt()
                marginStart = margin
            }
            // A triangle with its apex at top centre and its base along the bottom edge, rebuilt
            // from the current bounds on each draw; alpha and colour filter are ignored.
            background = object : Drawable() {
                private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.WHITE
                }
                private val path = Path()
                override fun draw(canvas: Canvas) {
                    path.reset()
                    path.moveTo((bounds.width() / 2f), 0f)
                    path.lineTo(0f, bounds.height().toFloat())
                    path.lineTo(bounds.width().toFloat(), bounds.height().toFloat())
                    path.close()
                    canvas.drawPath(path, paint)
                }
                override fun setAlpha(alpha: Int) {}
                override fun setColorFilter(colorFilter: ColorFilter?) {}
                override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
            }
        }
        container.addView(arrow)

        val groupContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                cornerRadius = 12f * density
                setColor(Color.WHITE)
            }
            setPadding(0, (2 * density).toInt(), 0, (2 * density).toInt())
        }

        // Local row model; id -1 is the all-devices entry and lines up with the currentGroupId
        // sentinel.
        data class GroupItem(val id: Int, val name: String, val count: Int)

        val groupItems = mutableListOf(
            GroupItem(
                id = -1,
                name = "全部设备",
                count = allDeviceList.size
            )
        )

        // Counts come from group_id on allDeviceList, so they reflect whichever group fetches had
        // finished when the popup opened; devices in no known group count only toward the all
        // entry.
        groupList.forEach { group ->
            val count = allDeviceList.count { it.group_id == group.id }
            groupItems.add(
                GroupItem(
                    id = group.id,
                    name = group.group_name,
                    count = count
                )
            )
        }

        groupItems.forEach { item ->
            val itemView = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                val hPadding = (8 * density).toInt()
                setPadding(hPadding, 0, hPadding, 0)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (24 * density).toInt()
                )
                isClickable = true
                isFocusable = true
                val outValue = TypedValue()
                theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
                background = getDrawable(outValue.resourceId)
            }

            val nameText = TextView(context).apply {
                text = "${item.name}(${item.count})"
                textSize = 14f
                setTextColor(0xFF333333.toInt())
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                gravity = Gravity.CENTER
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }
            itemView.addView(nameText)

            groupContainer.addView(itemView)

            // Choosing a group refilters locally without a network call and keeps the search text.
            itemView.setOnClickListener {
                if (item.id == -1) {
                    currentGroupId = -1
                    currentGroupName = "全部设备"
                } else {
                    currentGroupId = item.id
                    currentGroupName = item.name
                }
                tvGroupButton.text = currentGroupName
                applyAllFilters()
                groupPopup?.dismiss()
            }
        }

        container.addView(groupContainer)

        // 101 dp wide, with height from content; focusable so it takes focus and closes on an
        // outside touch, and the transparent background lets the rounded list and arrow show.
        groupPopup = PopupWindow(
            container,
            (101 * density).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        ).apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            elevation = 20f
        }

        val yOffset = (4 * density).toInt()
        groupPopup?.showAsDropDown(anchorView, 0, yOffset)
    }

    // Fetches each group's members and stamps their group_id onto the loaded devices
    private fun loadGroupDevices() {
        // Skipped without a stored user id or without groups. The group list is copied so a later
        // handleDeviceData clearing groupList cannot disturb this loop.
        val userId = getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getInt("user_id", 0)
        if (userId == 0) return

        val groupsSnapshot = groupList.toList()
        if (groupsSnapshot.isEmpty()) return

        val sortType = when (currentSortMode) {
            SORT_REMARK -> "nick_name"
            SORT_REMAINING -> "over_time"
            SORT_DESIGNATION -> "device_designation"
            else -> null
        }
        // Unlike loadDeviceData, custom mode sends desc here, with no sort type.
        val order = if (sortType != null) "asc" else "desc"

        // One request per group; each is answered independently and in any order.
        groupsSnapshot.forEach { group ->
            RetrofitManager.apiService.getGroupDevices(group.id, 1000, order, userId, sortType)
                .enqueue(object : Callback<BaseResponse<List<DeviceInfo>>> {
                    override fun onResponse(
                        call: Call<BaseResponse<List<DeviceInfo>>>,
                        response: Response<BaseResponse<List<DeviceInfo>>>
                    ) {
                        val body = response.body()
                        if (response.isSuccessful && body != null && body.code == 200) {
                            // Members are matched on id, not phone_id. Each match is replaced by a
                            // copy carrying this group's id, so a device listed by two groups
                            // keeps whichever response was handled last.
                            val deviceIds = (body.data ?: emptyList()).map { it.id }.toSet()
                            for (i in allDeviceList.indices) {
                                val device = allDeviceList[i]
                                if (deviceIds.contains(device.id)) {
                                    allDeviceList[i] = device.copy(group_id = group.id)
                                }
                            }
                            // Refilters after every group so the view and group counts fill in as
                            // responses arrive.
                            applyAllFilters()
                        }
                    }

                    override fun onFailure(call: Call<BaseResponse<List<DeviceInfo>>>, t: Throwable) {
                        // A failed group only logs; its devices keep whatever group_id they had.
                        Log.e("DeviceTransferSelect", "加载分组设备失败: groupId=${group.id}", t)
                    }
                })
        }
    }
}
