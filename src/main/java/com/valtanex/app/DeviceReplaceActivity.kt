/*
 * Replaces the devices passed in selected_devices. A swap preview is requested for their phone
 * ids, and bindPreview shows per-device remaining days and totals and resets the reason and
 * machine-room choices. Reasons and rooms are picked from popup menus built from the preview.
 * confirmReplace checks the choices, asks for confirmation and sends the old phone ids with the
 * chosen room and reason, and until the preview arrives the menus do nothing and confirm only
 * shows a toast.
 */
package com.valtanex.app

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.network.model.SwapConfirmData
import com.valtanex.app.network.model.SwapConfirmRequest
import com.valtanex.app.network.model.SwapNodeOption
import com.valtanex.app.network.model.SwapPreviewData
import com.valtanex.app.network.model.SwapPreviewRequest
import com.valtanex.app.network.model.SwapReasonOption
import com.valtanex.app.utils.CustomToast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 更换设备：对选中的设备先预览（可换台数、剩余时长折算、可选原因与机房），选择原因和机房后确认更换。
 */
class DeviceReplaceActivity : AppCompatActivity() {

    /**
     * Filled once from the intent; when it is empty, no preview is requested.
     */
    private val selectedDevices = mutableListOf<DeviceInfo>()
    /**
     * The last preview from the server; null until loadPreview succeeds.
     */
    private var preview: SwapPreviewData? = null
    private var selectedReason: SwapReasonOption? = null
    /**
     * Stays null when the server picks the room; otherwise it defaults to the first node of the
     * preview.
     */
    private var selectedNode: SwapNodeOption? = null
    /**
     * Blocks a second confirm while a swap request is pending.
     */
    private var isSubmitting = false

    private lateinit var tvReason: TextView
    private lateinit var tvRegion: TextView
    private lateinit var btnReplace: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_replace)

        // From API 33 the typed overload is used; older versions fall back to the deprecated one.
        val devices = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayListExtra("selected_devices", DeviceInfo::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableArrayListExtra<DeviceInfo>("selected_devices")
        }
        devices?.let { selectedDevices.addAll(it) }

        tvReason = findViewById(R.id.tv_replace_reason)
        tvRegion = findViewById(R.id.tv_current_region)
        btnReplace = findViewById(R.id.btn_replace_now)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_selected_device_count).text = "已选择${selectedDevices.size}台设备"
        findViewById<View>(R.id.layout_reason_select).setOnClickListener { showReasonMenu(it) }
        findViewById<View>(R.id.layout_region_section).setOnClickListener { showNodeMenu(it) }
        btnReplace.setOnClickListener { confirmReplace() }

        loadPreview()
    }

    private fun loadPreview() {
        if (selectedDevices.isEmpty()) {
            CustomToast.showShort(this, "请选择要更换的设备")
            return
        }
        RetrofitManager.apiService.swapPreview(SwapPreviewRequest(selectedDevices.map { it.phone_id }))
            .enqueue(object : Callback<BaseResponse<SwapPreviewData>> {
                override fun onResponse(call: Call<BaseResponse<SwapPreviewData>>, response: Response<BaseResponse<SwapPreviewData>>) {
                    val body = response.body()
                    // A 200 code with null data is handled like a failure.
                    if (response.isSuccessful && body?.code == 200 && body.data != null) {
                        bindPreview(body.data)
                    } else {
                        CustomToast.showShort(this@DeviceReplaceActivity, body?.msg ?: "获取更换预览失败")
                    }
                }

                override fun onFailure(call: Call<BaseResponse<SwapPreviewData>>, t: Throwable) {
                    CustomToast.showShort(this@DeviceReplaceActivity, "网络连接失败")
                }
            })
    }

    private fun bindPreview(data: SwapPreviewData) {
        preview = data
        findViewById<TextView>(R.id.tv_preview_swap_count).text = "可更换 ${data.swap_count} 台"
        // Totals are formatted with one and two decimals, e.g. 12.345 days shows as 12.3.
        findViewById<TextView>(R.id.tv_preview_days).text = "剩余时长合计 %.1f 天".format(data.total_remaining_days)
        findViewById<TextView>(R.id.tv_preview_value).text = "剩余价值合计 ¥%.2f".format(data.total_remaining_value)

        val container = findViewById<LinearLayout>(R.id.ll_preview_device_result_container)
        // Old rows are removed so that a repeated preview does not append duplicates.
        container.removeAllViews()
        // Each row falls back from the old device name to its cloud id to its phone id, skipping
        // blank values; e.g. a blank name and cloud id show an old_phone_id such as 105.
        data.device_list.forEach { device ->
            val name = device.old_device_name?.takeIf { it.isNotBlank() }
                ?: device.old_cloud_id?.takeIf { it.isNotBlank() }
                ?: device.old_phone_id.toString()
            container.addView(TextView(this).apply {
                text = "$name：剩余 %.1f 天 → 新设备 %.1f 天，到期 %s".format(
                    device.remaining_days, device.new_days, device.new_over_time ?: "--"
                )
                setPadding(0, 8, 0, 8)
            })
        }

        // A new preview clears any earlier reason, so it must be picked again from the new
        // reason_list.
        selectedReason = null
        tvReason.text = "请选择更换原因"
        // With random_computer_room the server picks the room, so no node is chosen here.
        selectedNode = if (data.random_computer_room) null else data.node_list.firstOrNull()
        findViewById<View>(R.id.tv_random_region_hint).visibility = if (data.random_computer_room) View.VISIBLE else View.GONE
        findViewById<View>(R.id.layout_region_section).visibility = if (data.random_computer_room) View.GONE else View.VISIBLE
        // Shows the node's region, its service_id when the region is blank, or a placeholder when
        // no node exists.
        tvRegion.text = selectedNode?.region?.ifBlank { null } ?: selectedNode?.service_id ?: "暂无可选机房"
    }

    private fun showReasonMenu(anchor: View) {
        val reasons = preview?.reason_list.orEmpty()
        // With no preview or no reasons, the menu does not open.
        if (reasons.isEmpty()) return
        val popup = PopupMenu(this, anchor)
        // Item ids are list indices, so the click below maps back to the reason by position.
        reasons.forEachIndexed { index, reason -> popup.menu.add(0, index, index, reason.name) }
        popup.setOnMenuItemClickListener {
            selectedReason = reasons[it.itemId]
            tvReason.text = selectedReason?.name
            true
        }
        popup.show()
    }

    private fun showNodeMenu(anchor: View) {
        val nodes = preview?.node_list.orEmpty()
        if (nodes.isEmpty()) return
        val popup = PopupMenu(this, anchor)
        // Menu titles use the region, or service_id when the region is blank.
        nodes.forEachIndexed { index, node -> popup.menu.add(0, index, index, node.region.ifBlank { node.service_id }) }
        popup.setOnMenuItemClickListener {
            selectedNode = nodes[it.itemId]
            tvRegion.text = selectedNode?.region?.ifBlank { null } ?: selectedNode?.service_id
            true
        }
        popup.show()
    }

    private fun confirmReplace() {
        // Checks run in order: no pending submit, a loaded preview, something to swap, a reason
        // when the server lists any, and a room unless the room is random.
        if (isSubmitting) return
        val data = preview
        if (data == null) {
            CustomToast.showShort(this, "更换预览未加载，请稍后重试")
            return
        }
        // Non-positive ids are dropped, e.g. [12, 0, 7] sends [12, 7].
        val oldPhoneIds = data.device_list.map { it.old_phone_id }.filter { it > 0 }
        if (data.swap_count <= 0 || oldPhoneIds.isEmpty()) {
            CustomToast.showShort(this, "暂无可更换的设备")
            return
        }
        // A reason is required only when the preview offers at least one.
        if (data.reason_list.isNotEmpty() && selectedReason == null) {
            CustomToast.showShort(this, "请选择更换原因")
            return
        }
        if (!data.random_computer_room && selectedNode == null) {
            CustomToast.showShort(this, "请选择机房")
            return
        }

        val dialogView = layoutInflater.inflate(R.layout.dialog_batch_confirm, null)
        val dialog = AlertDialog.Builder(this).setView(dialogView).create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialogView.findViewById<TextView>(R.id.tv_dialog_title).text = "确认更换"
        dialogView.findViewById<TextView>(R.id.tv_dialog_message).text =
            "确定更换 ${oldPhoneIds.size} 台设备吗？\n更换后原设备数据将无法恢复。"
        dialogView.findViewById<View>(R.id.btn_dialog_cancel).setOnClickListener { dialog.dismiss() }
        dialogView.findViewById<View>(R.id.btn_dialog_confirm).setOnClickListener {
            dialog.dismiss()
            // A missing room or reason is sent as 0, e.g. room id 0 in random-room mode.
            submitSwap(SwapConfirmRequest(oldPhoneIds, selectedNode?.id ?: 0, selectedReason?.id ?: 0))
        }
        dialog.show()
    }

    private fun submitSwap(request: SwapConfirmRequest) {
        // Locked until a reply or failure arrives; both paths unlock the button.
        isSubmitting = true
        btnReplace.isEnabled = false
        RetrofitManager.apiService.swapConfirm(request).enqueue(object : Callback<BaseResponse<SwapConfirmData>> {
            override fun onResponse(call: Call<BaseResponse<SwapConfirmData>>, response: Response<BaseResponse<SwapConfirmData>>) {
                isSubmitting = false
                btnReplace.isEnabled = true
                val body = response.body()
                if (response.isSuccessful && body?.code == 200) {
                    // Uses the server's swap_count when positive, else the number of ids sent;
                    // e.g. 0 from the server with 2 ids shows 2.
                    val count = body.data?.swap_count?.takeIf { it > 0 } ?: request.old_phone_id.size
                    CustomToast.showLong(this@DeviceReplaceActivity, "更换成功 $count 台")
                    // The screen closes only on success; on error the user stays to retry.
                    finish()
                } else {
                    CustomToast.showShort(this@DeviceReplaceActivity, body?.msg ?: "更换失败")
                }
            }

            override fun onFailure(call: Call<BaseResponse<SwapConfirmData>>, t: Throwable) {
                isSubmitting = false
                btnReplace.isEnabled = true
                CustomToast.showShort(this@DeviceReplaceActivity, "网络连接失败")
            }
        })
    }
}
