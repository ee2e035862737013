/*
 * Lists the signed-in user's own devices and returns the ones the user picks as RESULT_OK, in the
 * order they were picked. Both the row callback and the select-all checkbox write into
 * selectedDevices, and updateSelectionUi turns that list back into checkbox and button state.
 * loadDevices fills devices once from the server after the listeners are wired, so the first call
 * shows a disabled select-all and a count of 0. updateSelectionUi sets the checkbox itself, so
 * isUpdatingSelectAllState must wrap that write or the checkbox listener would wipe the selection.
 */
package com.valtanex.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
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
import com.valtanex.app.utils.CustomToast
import com.valtanex.app.utils.DeviceAvatarHelper
import com.valtanex.app.utils.DeviceStatusHelper

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 选择设备（兑换码续费、设备授权）：列出自己的设备（不含被授权设备），确定后以 selected_devices
 * 返回所选设备（按选择顺序）。exclude_disabled_devices 为 true 时不列出已禁用设备。
 */
class DeviceSelectActivity : AppCompatActivity() {

    /**
     * Intent keys. The caller sets the title and the disabled filter, and this screen writes the
     * result under selected_devices.
     */
    companion object {
        const val EXTRA_TITLE = "title"
        const val EXTRA_EXCLUDE_DISABLED_DEVICES = "exclude_disabled_devices"
        const val EXTRA_SELECTED_DEVICES = "selected_devices"
    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var cbSelectAll: CheckBox
    private lateinit var btnConfirm: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView
    private lateinit var adapter: DeviceTransferSelectAdapter

    /**
     * Rows shown in the list. The adapter is built on this same list, so it must be changed in
     * place and then notified.
     */
    private val devices = mutableListOf<DeviceInfo>()
    /**
     * Picked devices in pick order. Entries are unique by phone_id, and this list is what
     * confirmSelection returns.
     */
    private val selectedDevices = mutableListOf<DeviceInfo>()
    /**
     * Set only while updateSelectionUi writes cbSelectAll, so the checkbox listener can tell that
     * write from a user tap.
     */
    private var isUpdatingSelectAllState = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_select)

        recyclerView = findViewById(R.id.recycler_view)
        cbSelectAll = findViewById(R.id.cb_select_all)
        btnConfirm = findViewById(R.id.btn_confirm)
        progressBar = findViewById(R.id.progress_bar)
        tvEmpty = findViewById(R.id.tv_empty)
        // A missing or blank title falls back to the default label.
        findViewById<TextView>(R.id.tv_title).text =
            intent.getStringExtra(EXTRA_TITLE)?.takeIf { it.isNotBlank() } ?: "选择设备"
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        adapter = DeviceTransferSelectAdapter(devices) { device, isSelected ->
            selectedDevices.removeAll { it.phone_id == device.phone_id }
            if (isSelected) selectedDevices.add(device)
            updateSelectionUi()
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        cbSelectAll.setOnCheckedChangeListener { _, isChecked ->
            if (isUpdatingSelectAllState) return@setOnCheckedChangeListener
            selectedDevices.clear()
            // Select-all replaces any pick order with list order.
            if (isChecked) selectedDevices.addAll(devices)
            // The adapter gets the phone_id set so its row checkboxes match the new selection.
            adapter.updateSelectionState(selectedDevices.map { it.phone_id }.toSet())
            updateSelectionUi()
        }
        btnConfirm.setOnClickListener { confirmSelection() }

        updateSelectionUi()
        loadDevices()
    }

    private fun loadDevices() {
        progressBar.visibility = View.VISIBLE
        // With no stored user_id, 0 is sent as is.
        val userId = getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getInt("user_id", 0)
        val excludeDisabled = intent.getBooleanExtra(EXTRA_EXCLUDE_DISABLED_DEVICES, false)
        RetrofitManager.apiService.getAllPhones(userId)
            .enqueue(object : Callback<BaseResponse<DeviceListResponse>> {
                override fun onResponse(
                    call: Call<BaseResponse<DeviceListResponse>>,
                    response: Response<BaseResponse<DeviceListResponse>>
                ) {
                    progressBar.visibility = View.GONE
                    val body = response.body()
                    // The server message is shown when there is one. showEmpty then reflects
                    // whatever devices already holds, which is empty on the first load.
                    if (!response.isSuccessful || body == null || body.code != 200) {
                        CustomToast.showShort(this@DeviceSelectActivity, body?.msg ?: "获取设备列表失败")
                        showEmpty()
                        return
                    }
                    // 只列出自己的设备：被授权的设备（permission 1）不能续费或再授权
                    devices.clear()
                    // Keeps only devices the user owns. When the caller asks, devices whose
                    // resolved status is STATUS_DISABLED are also dropped.
                    devices.addAll(body.data?.nonExpiredIDsData.orEmpty().filter { device ->
                        !device.isAuthorizedDevice && device.permission != 1 &&
                            !(excludeDisabled && DeviceStatusHelper.resolveStatusValue(device) == DeviceStatusHelper.STATUS_DISABLED)
                    })
                    // The callback handed to enrichDevices refreshes the list again. The notify on
                    // the next line shows the rows without waiting for it.
                    DeviceAvatarHelper.enrichDevices(devices) { adapter.notifyDataSetChanged() }
                    adapter.notifyDataSetChanged()
                    showEmpty()
                    // Re-derives the select-all state and the count now that devices has changed.
                    updateSelectionUi()
                }

                override fun onFailure(call: Call<BaseResponse<DeviceListResponse>>, t: Throwable) {
                    progressBar.visibility = View.GONE
                    Log.e("DeviceSelectActivity", "获取设备列表失败", t)
                    CustomToast.showShort(this@DeviceSelectActivity, "网络连接失败")
                    showEmpty()
                }
            })
    }

    private fun showEmpty() {
        // The empty label shows only when no rows remain, either after filtering or after a failed
        // load.
        tvEmpty.visibility = if (devices.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun updateSelectionUi() {
        isUpdatingSelectAllState = true
        // Without the isNotEmpty check, an empty list would have 0 == 0 and show as all selected.
        cbSelectAll.isChecked = devices.isNotEmpty() && selectedDevices.size == devices.size
        isUpdatingSelectAllState = false
        btnConfirm.text = "确定(${selectedDevices.size})"
    }

    private fun confirmSelection() {
        if (selectedDevices.isEmpty()) {
            CustomToast.showShort(this, "请选择设备")
            return
        }
        // putParcelableArrayListExtra needs an ArrayList, so the selection is copied in pick
        // order.
        setResult(RESULT_OK, Intent().putParcelableArrayListExtra(EXTRA_SELECTED_DEVICES, ArrayList(selectedDevices)))
        finish()
    }
}
