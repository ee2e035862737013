/*
 * Shows the device list screen's settings and its per-device detail sheet, and sends device
 * operations from it. The preview, group, status-filter and sort-mode fields are the shared view
 * state: restoreSettings loads them from DevicePreferenceStore, saveSettings writes them back
 * under the same keys, and updateUIState copies them into the header labels. The detail dialog
 * reads the permission, the authorization flag and the resolved status of one DeviceInfo to decide
 * which buttons act, which show a toast, and which are faded. Restart and factory reset go through
 * a confirmation dialog, then executeSingleDeviceOperation, then the shared executeDeviceOperation
 * path.
 */
package com.valtanex.app

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.valtanex.app.adapter.DeviceGridAdapter
import com.valtanex.app.adapter.DeviceListAdapter
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.network.model.UpdateDeviceNickNameItem
import com.valtanex.app.utils.CustomToast
import com.valtanex.app.utils.DeviceAvatarHelper
import com.valtanex.app.utils.DevicePreferenceStore
import com.valtanex.app.utils.DeviceStatusHelper
import com.valtanex.app.utils.TimeDisplayUtils
import java.io.Serializable

class DeviceListActivity : AppCompatActivity() {

    companion object



    /**
     * Both adapters are lateinit, so code that can run before they are assigned, such as the batch
     * success callback, checks isInitialized first.
     */
    private lateinit var listAdapter: DeviceListAdapter

    private lateinit var gridAdapter: DeviceGridAdapter



    private lateinit var tvGroupMode: TextView

    private lateinit var tvSortMode: TextView

    private lateinit var tvStatusMode: TextView



    /**
     * The starting value 2 only holds until restoreSettings runs, and that method's own default is
     * 3 when no column_count or preview_index is stored.
     */
    private var currentPreviewIndex = 2

    /**
     * The -1 id and the all-devices name are the defaults restoreSettings falls back to together,
     * so the two should be changed as a pair.
     */
    private var currentGroupId = -1

    private var currentGroupName = "全部设备"

    /**
     * The string keys here must match the when branches in updateUIState, or the label falls back
     * to the all label.
     */
    private var currentStatusFilter = "ALL"

    private var currentSortMode = "CUSTOM"

    /**
     * 更新UI状态显示
     */
    private fun updateUIState() {

        // 更新预览模式显示
        updatePreviewModeUI()



        // 更新分组模式显示
        tvGroupMode.text = currentGroupName



        // 更新排序模式显示
        tvSortMode.text = getSortModeLabel(currentSortMode)



        // 更新状态模式显示
        val statusLabel = when (currentStatusFilter) {

            "ALL" -> "全部"

            "NORMAL" -> "正常"

            "NEW" -> "新增"

            "FAULT" -> "故障"

            "MAINTAIN" -> "维护"

            "DISABLED" -> "禁用"

            "EXPIRE" -> "到期"

            else -> "全部"

        }

        // An unrecognised filter only changes the label shown; currentStatusFilter keeps its
        // value, so saveSettings still stores it.
        tvStatusMode.text = statusLabel

    }

    /**
     * 保存用户设置到 SharedPreferences
     */
    private fun saveSettings() {

        // The key names written here are the ones restoreSettings reads; renaming one side alone
        // silently resets that setting to its default.
        val editor = DevicePreferenceStore.preferences(this).edit()

        editor.putInt("preview_index", currentPreviewIndex)

        editor.putInt("group_id", currentGroupId)

        editor.putString("group_name", currentGroupName)

        editor.putString("status_filter", currentStatusFilter)

        editor.putString("sort_mode", currentSortMode)

        // apply writes asynchronously, and column_count is never written here, so restoreSettings
        // only reads it when another part of the program stored it.
        editor.apply()

    }

    /**
     * 从 SharedPreferences 恢复用户设置
     */
    private fun restoreSettings() {

        val prefs = DevicePreferenceStore.preferences(this)

        // 未保存预览索引时，默认值由 column_count 推算
        val columnCount = prefs.getInt("column_count", 2)

        // The default is derived only when preview_index is missing. For example, column_count 2
        // (or none stored) gives 3, column_count 4 gives 5, and column_count 0 or negative gives
        // 3.
        currentPreviewIndex = prefs.getInt("preview_index", if (columnCount >= 1) columnCount + 1 else 3)

        currentGroupId = prefs.getInt("group_id", -1)

        // getString can return null for a stored null, so the elvis repeats the default to keep
        // the field non-null.
        currentGroupName = prefs.getString("group_name", "全部设备") ?: "全部设备"

        currentStatusFilter = prefs.getString("status_filter", "ALL") ?: "ALL"

        currentSortMode = prefs.getString("sort_mode", "CUSTOM") ?: "CUSTOM"

    }

    private fun isAuthorizedDevice(deviceInfo: DeviceInfo): Boolean {

        return deviceInfo.isAuthorizedDevice

    }



    /**
     * Only permission value 1 counts as view-only; every other value, including 0, is treated as
     * full control.
     */
    private fun isViewOnlyDevice(deviceInfo: DeviceInfo): Boolean {

        return deviceInfo.permission == 1

    }



    /**
     * Batch selection is refused exactly for view-only devices and depends on nothing else, such
     * as authorization.
     */
    private fun canSelectInBatch(deviceInfo: DeviceInfo): Boolean {

        return !isViewOnlyDevice(deviceInfo)

    }



    private fun getPermissionLabel(deviceInfo: DeviceInfo): String {

        return if (deviceInfo.permission == 1) "仅观看" else "观看及操控"

    }



    private fun showViewOnlyDeviceToast() {

        CustomToast.showShort(this, "当前设备为仅观看权限，仅支持查看")

    }



    /**
     * Builds a full-width bottom sheet for one device and wires every action button. Each button
     * checks its own conditions when clicked, and the fading near the end only changes how the
     * buttons look.
     */
    private fun showDeviceDetailDialog(deviceInfo: DeviceInfo) {

        val dialogView = LayoutInflater.from(this)

            .inflate(R.layout.dialog_device_detail, null)



        // 创建BottomSheetDialog风格的Dialog

        val dialog = Dialog(this, R.style.BottomDialogStyle)

        dialog.setContentView(dialogView)

        // The sheet closes on back press and on a tap outside it.
        dialog.setCancelable(true)

        dialog.setCanceledOnTouchOutside(true)



        // 设置Dialog出现在底部，横向满屏

        dialog.window?.apply {

            setGravity(Gravity.BOTTOM)

            val screenWidth = resources.displayMetrics.widthPixels

            // The width is set both here and through params.width below, so the sheet spans the
            // screen even if the style adds margins.
            setLayout(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT)



            // 去除margin

            val params = attributes

            params.horizontalMargin = 0f

            params.verticalMargin = 0f

            params.dimAmount = 0.5f

            params.width = screenWidth

            // Writing the attributes back is what makes the window apply the margin, dim and width
            // changes made on params.
            attributes = params



            // 去除视图的padding以实现真正的横向满屏

            decorView.setPadding(0, 0, 0, 0)

            // ADJUST_RESIZE lets the window shrink when the keyboard opens, rather than being
            // covered by it.
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        }



        // 获取视图元素

        val tvDeviceName = dialogView.findViewById<TextView>(R.id.tv_device_name)

        val tvDeviceStatus = dialogView.findViewById<TextView>(R.id.tv_device_level)

        val tvDeviceId = dialogView.findViewById<TextView>(R.id.tv_device_id)

        val tvRemainingTime = dialogView.findViewById<TextView>(R.id.tv_remaining_time)

        val imgDeviceAvatar = dialogView.findViewById<ImageView>(R.id.img_device_avatar)

        val viewOnly = isViewOnlyDevice(deviceInfo)

        val permissionLabel = getPermissionLabel(deviceInfo)

        // The avatar is bound at once from the data already held, then bound again after
        // enrichDevices fills in more data for this device.
        DeviceAvatarHelper.bindDeviceAvatar(imgDeviceAvatar, deviceInfo)

        DeviceAvatarHelper.enrichDevices(listOf(deviceInfo)) {

            runOnUiThread {

                // The callback can arrive after the activity is closing, so it binds only while
                // the activity is alive, and runOnUiThread keeps the view update on the main
                // thread.
                if (!isFinishing && !isDestroyed) {

                    DeviceAvatarHelper.bindDeviceAvatar(imgDeviceAvatar, deviceInfo)

                }

            }

        }



        // 设置设备信息

        tvDeviceName.text = deviceInfo.nick_name

        // The shown ID falls back to phone_id when device_designation is null; the copy button
        // uses the same rule so both always match.
        tvDeviceId.text = deviceInfo.device_designation ?: deviceInfo.phone_id.toString()



        // 对于被授权设备，显示不同的文案

        if (isAuthorizedDevice(deviceInfo)) {

            // Both branches start with vip_level, or an unknown-configuration label when it is
            // blank. The authorized branch only adds an extra segment, for example "X | 被授权设备 |
            // 仅观看".
            tvDeviceStatus.text = buildString {

                append(if (deviceInfo.vip_level.isBlank()) "设备配置未知" else deviceInfo.vip_level)

                append(" | 被授权设备")

                append(" | $permissionLabel")

            }

            tvDeviceStatus.setTextColor(resources.getColor(R.color.colorTextSecondary))

        } else {

            tvDeviceStatus.text = buildString {

                append(if (deviceInfo.vip_level.isBlank()) "设备配置未知" else deviceInfo.vip_level)

                append(" | $permissionLabel")

            }

            tvDeviceStatus.setTextColor(resources.getColor(R.color.colorTextSecondary))

        }



        // 计算并显示剩余时间

        tvRemainingTime.text = TimeDisplayUtils.formatRemainingTime(deviceInfo.over_time).text



        // 关闭按钮点击事件

        dialogView.findViewById<View>(R.id.btn_close).setOnClickListener {

            dialog.dismiss()

        }



        // 提醒续费按钮点击事件

        dialogView.findViewById<View>(R.id.btn_renew_warning).setOnClickListener {

            // Every operating button starts with this same view-only check, so a faded button
            // still answers a tap with a toast instead of doing nothing.
            if (viewOnly) {

                showViewOnlyDeviceToast()

                return@setOnClickListener

            }

            // 直接跳转到续费页面，不进行额外检查

            val selectedDevices = arrayListOf(deviceInfo)

            val intent = Intent(this, RenewPackageActivity::class.java).apply {

                // The cast picks the Serializable overload of putExtra, and the one-element id
                // array and the vipId describe the same single device.
                putExtra("selectedDevices", selectedDevices as Serializable)

                putExtra("selectedDeviceIds", intArrayOf(deviceInfo.phone_id))

                putExtra("vipId", deviceInfo.vip_id)

                // SINGLE_TOP reuses a renewal screen already on top of the stack rather than
                // stacking a second one.
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

            }

            // The sheet stays open here, unlike the other navigation buttons, so it is still
            // showing when the user returns.
            startActivity(intent)

            // 不关闭弹窗

        }



        // 授权管理按钮点击事件

        dialogView.findViewById<View>(R.id.btn_auth_manage).setOnClickListener {

            if (viewOnly) {

                showViewOnlyDeviceToast()

                return@setOnClickListener

            }

            val intent = Intent(this, DeviceAuthActivity::class.java)

            val selectedDevices = arrayListOf(deviceInfo)

            intent.putParcelableArrayListExtra("selected_devices", selectedDevices)

            startActivity(intent)

            // The sheet is dismissed after startActivity, so the new screen opens over it and it
            // is gone on return.
            dialog.dismiss()

        }



        // 复制ID按钮点击事件

        dialogView.findViewById<View>(R.id.btn_copy_id).setOnClickListener {

            // Copying is allowed for every device, view-only included, since it changes nothing on
            // the device.
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

            val clip = ClipData.newPlainText(

                "设备编码",

                deviceInfo.device_designation ?: deviceInfo.phone_id.toString()

            )

            clipboard.setPrimaryClip(clip)

            CustomToast.showShort(this, "已复制设备编码")

        }



        // 改名按钮点击事件

        dialogView.findViewById<View>(R.id.btn_rename).setOnClickListener {

            if (viewOnly) {

                showViewOnlyDeviceToast()

                return@setOnClickListener

            }

            // The sheet closes before the rename dialog opens, so only one dialog shows at a time.
            dialog.dismiss()

            showRenameDeviceDialog(deviceInfo)

        }



        // 推送按钮点击事件

        dialogView.findViewById<View>(R.id.btn_upload).setOnClickListener {

            if (viewOnly) {

                showViewOnlyDeviceToast()

                return@setOnClickListener

            }

            // The view-only check runs first, so a view-only device that is also disabled gets the
            // view-only toast, not the disabled one.
            val deviceStatus = DeviceStatusHelper.resolveStatusValue(deviceInfo)

            // 检查设备状态：只有状态值为4（禁用）时才禁止推送文件

            if (deviceStatus == 4) { // 4表示禁用状态

                CustomToast.showShort(this, "设备已禁用，无法推送文件")

                return@setOnClickListener

            }



            // 跳转到云盘页面

            val userId = getUserId_2().toString()

            // Both IDs go to the cloud disk screen as strings.
            val deviceId = deviceInfo.phone_id.toString()

            CloudDiskActivity.startActivityFromScrcpy(

                this,

                userId,

                deviceId

            )

            dialog.dismiss()

        }



        // 重启按钮点击事件

        dialogView.findViewById<View>(R.id.btn_restart).setOnClickListener {

            if (viewOnly) {

                showViewOnlyDeviceToast()

                return@setOnClickListener

            }

            val deviceStatus = DeviceStatusHelper.resolveStatusValue(deviceInfo)

            // 检查设备状态：只有状态值为4（禁用）时才禁止重启

            if (deviceStatus == 4) { // 4表示禁用状态

                CustomToast.showShort(this, "设备已禁用，无法重启")

                return@setOnClickListener

            }

            dialog.dismiss()

            showRestartDeviceConfirmDialog(deviceInfo)

        }



        // 换机按钮点击事件

        dialogView.findViewById<View>(R.id.btn_change_device).setOnClickListener {

            // Authorization is checked before view-only, so an authorized device with view-only
            // permission gets the authorization toast.
            if (isAuthorizedDevice(deviceInfo)) {

                // 被授权的设备不能换机

                CustomToast.showShort(this, "被授权的设备无法换机")

                return@setOnClickListener

            }

            if (viewOnly) {

                showViewOnlyDeviceToast()

                return@setOnClickListener

            }

            // 跳转到换机页面，支持单设备换机

            dialog.dismiss()

            val intent = Intent(this, DeviceReplaceActivity::class.java)

            // 传递选中的单设备

            val selectedDevices = arrayListOf(deviceInfo)

            intent.putParcelableArrayListExtra("selected_devices", selectedDevices)

            startActivity(intent)

        }



        // 恢复出厂按钮点击事件

        dialogView.findViewById<View>(R.id.btn_restore).setOnClickListener {

            if (viewOnly) {

                showViewOnlyDeviceToast()

                return@setOnClickListener

            }

            val deviceStatus = DeviceStatusHelper.resolveStatusValue(deviceInfo)

            // 检查设备状态：只有状态值为4（禁用）时才禁止恢复出厂

            if (deviceStatus == 4) { // 4表示禁用状态

                CustomToast.showShort(this, "设备已禁用，无法恢复出厂")

                return@setOnClickListener

            }

            dialog.dismiss()

            showRestoreFactoryConfirmDialog(deviceInfo)

        }



        // 进入设备按钮

        dialogView.findViewById<View>(R.id.btn_enter_device).setOnClickListener {

            // Entering the device is never blocked here, whatever the permission or status.
            dialog.dismiss()

            connectToDevice(deviceInfo)

        }

        // Alpha 0.35 is only visual; the listeners above remain attached and give the toasts.
        if (viewOnly) {

            listOf(

                R.id.btn_renew_warning,

                R.id.btn_auth_manage,

                R.id.btn_rename,

                R.id.btn_upload,

                R.id.btn_restart,

                R.id.btn_change_device,

                R.id.btn_restore

            ).forEach { viewId ->

                dialogView.findViewById<View>(viewId)?.alpha = 0.35f

            }

        }

        // 根据设备状态淡化按钮

        val deviceStatus = DeviceStatusHelper.resolveStatusValue(deviceInfo)

        // The same status value 4 that blocks push, restart and restore on click also fades those
        // three buttons, so the look matches the behaviour.
        if (deviceStatus == 4) { // 4表示禁用状态

            // 淡化推送、重启、恢复出厂按钮

            dialogView.findViewById<View>(R.id.btn_upload)?.apply {

                alpha = 0.35f

            }

            dialogView.findViewById<View>(R.id.btn_restart)?.apply {

                alpha = 0.35f

            }

            dialogView.findViewById<View>(R.id.btn_restore)?.apply {

                alpha = 0.35f

            }

        }



        dialog.show()

    }

    /**
     * Opens a centered rename dialog with the keyboard up. A valid name is not saved at once; it
     * goes through a confirmation dialog and then updateDeviceNames.
     */
    private fun showRenameDeviceDialog(deviceInfo: DeviceInfo) {

        val dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar)

        dialog.setContentView(R.layout.dialog_rename_device)



        // 设置对话框样式，确保居中和输入法适配

        val window = dialog.window

        window?.apply {

            // 确保背景透明，这样圆角背景才会显示

            setBackgroundDrawableResource(android.R.color.transparent)

            // 设置背景变暗

            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

            setDimAmount(0.5f)

            // 设置对话框位置为居中

            setGravity(Gravity.CENTER)

            // 设置对话框宽度为屏幕宽度的80%，高度为wrap_content

            val params = attributes

            // The width is 80% of the screen, for example 1080 px wide gives (1080 * 0.8).toInt()
            // = 864 px.
            params.width = (resources.displayMetrics.widthPixels * 0.8).toInt()

            params.height = ViewGroup.LayoutParams.WRAP_CONTENT

            attributes = params

        }



        val etDeviceName = dialog.findViewById<EditText>(R.id.et_device_name)

        val btnCancel = dialog.findViewById<TextView>(R.id.btn_cancel)

        val btnConfirm = dialog.findViewById<TextView>(R.id.btn_confirm)



        // 设置当前设备名称

        etDeviceName.setText(deviceInfo.nick_name)

        // Placing the cursor after the current name lets the user append or delete from the end
        // directly.
        etDeviceName.setSelection(etDeviceName.text.length)



        // 取消按钮 - 直接关闭对话框

        btnCancel.setOnClickListener {

            dialog.dismiss()

        }



        // 确认按钮

        btnConfirm.setOnClickListener {

            // Trimming first means a name of only spaces counts as empty, and leading or trailing
            // spaces do not count toward the limit.
            val newName = etDeviceName.text.toString().trim()



            // 字数校验

            if (newName.isEmpty()) {

                CustomToast.showShort(this, "设备名称不能为空")

                return@setOnClickListener

            }



            // length counts UTF-16 chars, so ten Chinese characters pass and eleven are rejected.
            if (newName.length > 10) {

                CustomToast.showShort(this, "设备名称不能超过10个字")

                return@setOnClickListener

            }



            // 先关闭对话框，再显示确认对话框

            dialog.dismiss()

            // newName is captured when confirm is tapped, so later edits to the field cannot
            // change what is sent.
            showOperationConfirmDialog("名称修改", false) {

                val updateItem = listOf(

                    UpdateDeviceNickNameItem(

                        id = deviceInfo.id,

                        nick_name = newName

                    )

                )



                // A one-element list is sent, keyed by deviceInfo.id rather than phone_id.
                updateDeviceNames(

                    deviceList = updateItem,

                    successText = "名称修改成功"

                )

            }

        }



        dialog.show()



        // 自动弹出键盘

        etDeviceName.requestFocus()

        // The keyboard mode is set after show, together with requestFocus, so the keyboard opens
        // with the dialog.
        window?.setSoftInputMode(

            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE

        )

    }

    private fun showRestartDeviceConfirmDialog(deviceInfo: DeviceInfo) {

        // The operation runs only from the confirmation callback, so cancelling that dialog sends
        // nothing.
        showOperationConfirmDialog("重启", false) {

            executeSingleDeviceOperation(

                deviceInfo = deviceInfo,

                apiOperation = "reboot",

                operationName = "重启"

            )

        }

    }

    private fun showRestoreFactoryConfirmDialog(deviceInfo: DeviceInfo) {

        // Factory reset uses the same confirm-then-execute path as restart, differing only in the
        // operation strings.
        showOperationConfirmDialog("恢复出厂", false) {

            executeSingleDeviceOperation(

                deviceInfo = deviceInfo,

                apiOperation = "factory_reset",

                operationName = "恢复出厂"

            )

        }

    }

    private fun executeSingleDeviceOperation(

        deviceInfo: DeviceInfo,

        apiOperation: String,

        operationName: String,

        content: List<String> = emptyList(),

        onSuccess: (() -> Unit)? = null

    ) {

        // A single device is sent as a one-element phoneIds list with isBatch false, and onSuccess
        // is passed on unchanged.
        executeDeviceOperation(

            phoneIds = listOf(deviceInfo.phone_id),

            operation = apiOperation,

            operationName = operationName,

            content = content,

            isBatch = false,

            onSuccess = onSuccess

        )

    }

    private fun executeBatchDeviceOperation(

        deviceIds: List<Int>,

        apiOperation: String,

        operationName: String,

        content: List<String> = emptyList(),

        onSuccess: (() -> Unit)? = null

    ) {

        // The batch path wraps onSuccess so that every initialized adapter clears its selection
        // first, then the caller's callback, if any, runs.
        executeDeviceOperation(

            phoneIds = deviceIds,

            operation = apiOperation,

            operationName = operationName,

            content = content,

            isBatch = true,

            onSuccess = {

                if (::listAdapter.isInitialized) {

                    listAdapter.clearSelection()

                }

                if (::gridAdapter.isInitialized) {

                    gridAdapter.clearSelection()

                }

                onSuccess?.invoke()

            }

        )

    }



}
