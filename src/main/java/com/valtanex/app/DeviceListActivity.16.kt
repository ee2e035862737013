/*
 * Drives the device list screen's launch path into a streaming session and its login-notice
 * popups. Starting a session runs through an optional control confirmation, then an optional
 * mobile-data confirmation, and only then pauses the grid and opens the streaming screen. Notices
 * are parsed from system settings into sorted configs, filtered per user, and shown at most once
 * per app session. Clarity profiles are turned from JSON objects into bitrate options, with
 * invalid entries dropped.
 */
package com.valtanex.app

import android.app.AlertDialog
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.valtanex.app.adapter.DeviceGridAdapter
import com.valtanex.app.network.model.BitrateConfig
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.network.model.SystemSettingItem
import com.valtanex.app.utils.AppNoticeSessionHelper
import com.valtanex.app.utils.StreamSettingsHelper
import com.google.gson.JsonElement
import java.util.Locale

class DeviceListActivity : AppCompatActivity() {

    companion object

    private lateinit var gridAdapter: DeviceGridAdapter
    /**
     * Set to true right before the streaming screen is launched, together with pausing the grid
     * adapter.
     */
    private var isActivityPaused = false

    /**
     * Returns null unless the element is an object with positive numeric frame_rate and bitrate.
     * Missing or non-positive max_size falls back to 1080, and a blank name falls back to
     * modelName. For example {"frame_rate":30,"bitrate":0} yields null, while
     * {"frame_rate":30,"bitrate":4000000} yields size 1080 and the model name.
     */
    private fun parseClarityProfileOption(
        item: JsonElement,
        index: Int,
        modelName: String
    ): BitrateConfig? {
        if (!item.isJsonObject) return null

        val obj = item.asJsonObject
        val frameRate = obj.get("frame_rate")
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
            ?.asInt
            ?.takeIf { it > 0 }
            ?: return null

        val videoBitrate = obj.get("bitrate")
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
            ?.asInt
            ?.takeIf { it > 0 }
            ?: return null

        val maxSize = obj.get("max_size")
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
            ?.asInt
            ?.takeIf { it > 0 }
            ?: 1080

        val name = obj.get("name")
            ?.takeIf { it.isJsonPrimitive }
            ?.asString
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: modelName

        // The fifth argument is always the fixed 128000; the index passed in becomes the option's
        // position.
        return BitrateConfig(
            index,
            name,
            maxSize,
            videoBitrate,
            128000,
            frameRate
        )
    }

    /**
     * Confirmations are chained through callbacks, so nothing launches until every enabled prompt
     * is confirmed. Cancelling either dialog only dismisses it and drops the launch.
     */
    private fun launchStreamingActivityWithTrafficHint(
        deviceInfo: DeviceInfo,
        wsUrl: String,
        bitrateOptions: ArrayList<BitrateConfig>,
        userId: String,
        identifyId: String
    ) {
        // Pausing the grid and cancelling screenshot requests happen before the new screen starts.
        // The isInitialized check guards against launching before the adapter exists.
        val launchAction = {
            isActivityPaused = true
            if (::gridAdapter.isInitialized) {
                gridAdapter.setPaused(true)
            }
            cancelAllScreenshotRequests()
            ScrcpyActivityRefactored.startActivity(
                this,
                wsUrl,
                720,
                1280,
                bitrateOptions,
                userId,
                identifyId,
                deviceInfo.phone_identify,
                "${deviceInfo.vip_level} ${deviceInfo.android_version} ${deviceInfo.nick_name}",
                deviceInfo.device_designation ?: "",
                deviceInfo.nick_name ?: "",
                isViewOnlyDevice(deviceInfo)
            )
        }
        // The mobile-data prompt appears only when the traffic hint setting is on and the current
        // network is cellular. Otherwise the launch runs immediately.
        val showTrafficConfirmIfNeeded = {
            if (StreamSettingsHelper.isTrafficHintEnabled(this) &&
                StreamSettingsHelper.isCellularNetwork(this)
            ) {
                showStyledConfirmDialog(
                    title = "流量提示",
                    message = "您当前使用的是数据流量，确定继续控制设备？",
                    confirmText = "继续",
                    onConfirm = launchAction
                )
            } else {
                launchAction()
            }
        }

        // When the control hint is on, the traffic check runs only after the user confirms, so
        // both prompts may appear in sequence.
        if (StreamSettingsHelper.isControlHintEnabled(this)) {
            showStyledConfirmDialog(
                title = "控制提示",
                message = "是否控制该设备？",
                confirmText = "继续",
                onConfirm = showTrafficConfirmIfNeeded
            )
        } else {
            showTrafficConfirmIfNeeded()
        }
    }

    /**
     * Builds a one-off dialog from dialog_batch_confirm with the given texts. Both buttons dismiss
     * it, and only confirm runs the callback.
     */
    private fun showStyledConfirmDialog(
        title: String,
        message: String,
        confirmText: String = "确认",
        onConfirm: () -> Unit
    ) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_batch_confirm, null)
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        dialogView.findViewById<TextView>(R.id.tv_dialog_title).text = title
        dialogView.findViewById<TextView>(R.id.tv_dialog_message).text = message
        dialogView.findViewById<TextView>(R.id.btn_dialog_confirm).text = confirmText

        dialogView.findViewById<View>(R.id.btn_dialog_cancel).setOnClickListener {
            dialog.dismiss()
        }
        dialogView.findViewById<View>(R.id.btn_dialog_confirm).setOnClickListener {
            // Dismissing before calling onConfirm means a callback that opens another dialog does
            // not stack it on top of this one.
            dialog.dismiss()
            onConfirm()
        }

        // The transparent window background lets the inflated layout's own styling show instead of
        // the default dialog frame.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
    }

    /**
     * Parsing runs before the session check, so its cost is paid even when the popup is skipped.
     */
    private fun maybeShowLoginNotice(settings: List<SystemSettingItem>) {
        val configs = parseAppNoticeConfigs(settings)
        val userId = getUserId_2()
        if (AppNoticeSessionHelper.hasShownInSession(userId)) {
            Log.d("DeviceListActivity", "当前应用会话内已展示通知，跳过重复弹窗")
            return
        }
        val eligibleConfigs = configs.filter { shouldShowAppNotice(it, userId) }

        if (eligibleConfigs.isEmpty()) {
            Log.d("DeviceListActivity", "本次登录没有需要展示的通知弹窗")
            return
        }

        // The session is marked before the dialog is shown, so a repeat call during the same
        // session returns early even if this dialog is still open.
        AppNoticeSessionHelper.markShown(userId)
        showAppNoticeDialog(eligibleConfigs, userId)
    }

    /**
     * Uses the first enabled, public setting whose key is exactly app.notice.config, or whose
     * category is app and whose key contains notice.config. It returns an empty list if there is
     * no such setting, its value is not an object, or root enabled is false. Any exception, such
     * as a non-numeric show_interval, makes the whole result empty rather than dropping a single
     * item.
     */
    private fun parseAppNoticeConfigs(
        settings: List<SystemSettingItem>
    ): List<AppNoticeConfig> {
        val configSetting = settings.firstOrNull {
            it.enabled == 1 &&
                it.isPublic == 1 &&
                (
                    it.key == "app.notice.config" ||
                        (it.category == "app" && it.key.contains("notice.config"))
                    )
        } ?: return emptyList()

        return try {
            val root = configSetting.value?.takeIf { it.isJsonObject }?.asJsonObject ?: return emptyList()
            val rootEnabled = root.get("enabled")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: true
            if (!rootEnabled) return emptyList()

            val itemArray = root.getAsJsonArray("items")
            // If items is missing or empty, the root object itself is treated as the only notice.
            val itemObjects = if (itemArray != null && itemArray.size() > 0) {
                itemArray.mapNotNull { item ->
                    item.takeIf { it.isJsonObject }?.asJsonObject
                }
            } else {
                listOf(root)
            }

            val configs = mutableListOf<AppNoticeConfig>()
            itemObjects.forEachIndexed { index, obj ->
                val itemEnabled = obj.get("enabled")
                    ?.takeIf { it.isJsonPrimitive }
                    ?.asBoolean
                    ?: true
                if (!itemEnabled) return@forEachIndexed

                // Anything other than image, including blank or unknown types, is treated as text
                // further down.
                val type = obj.get("type")
                    ?.takeIf { it.isJsonPrimitive }
                    ?.asString
                    ?.trim()
                    ?.lowercase(Locale.getDefault())
                    ?.ifBlank { "text" }
                    ?: "text"

                // An empty title falls back to the setting's name, and a blank name falls back to
                // a fixed default.
                val title = obj.get("title")
                    ?.takeIf { it.isJsonPrimitive }
                    ?.asString
                    .orEmpty()
                    .trim()
                    .ifBlank { configSetting.name.ifBlank { "通知" } }

                val content = obj.get("content")
                    ?.takeIf { it.isJsonPrimitive }
                    ?.asString
                    ?.trim()
                    .orEmpty()

                val contentHtml = obj.get("content_html")
                    ?.takeIf { it.isJsonPrimitive }
                    ?.asString
                    ?.trim()
                    .orEmpty()

                val imageUrl = obj.get("image_url")
                    ?.takeIf { it.isJsonPrimitive }
                    ?.asString
                    ?.trim()
                    .orEmpty()

                val resolvedImageUrl = resolvePublicSettingUrl(imageUrl)

                // Values outside once, daily and interval become every, so "weekly" ends up as
                // every.
                val showMode = obj.get("show_mode")
                    ?.takeIf { it.isJsonPrimitive }
                    ?.asString
                    ?.trim()
                    ?.lowercase(Locale.getDefault())
                    ?.ifBlank { "every" }
                    ?.takeIf { it == "once" || it == "daily" || it == "interval" }
                    ?: "every"

                // Values below 1 are raised to 1, so 0 or -3 become 1.
                val showInterval = obj.get("show_interval")
                    ?.takeIf { it.isJsonPrimitive }
                    ?.asInt
                    ?.coerceAtLeast(1)
                    ?: 1

                val resolvedType = if (type == "image") "image" else "text"
                // Text notices need content or HTML. Image notices need an image URL or plain
                // content, so an image item with text but no URL is still kept.
                if (resolvedType == "text" && content.isBlank() && contentHtml.isBlank()) {
                    return@forEachIndexed
                }
                if (resolvedType == "image" && resolvedImageUrl.isBlank() && content.isBlank()) {
                    return@forEachIndexed
                }

                // Items without an id get a positional one. For example, the second item of
                // setting 7 becomes legacy-7-2, which changes if items are reordered.
                val id = obj.get("id")
                    ?.takeIf { it.isJsonPrimitive }
                    ?.asString
                    ?.trim()
                    ?.ifBlank { null }
                    ?: "legacy-${configSetting.id}-${index + 1}"

                val activateInfoId = obj.get("activate_info_id")
                    ?.takeIf { it.isJsonPrimitive }
                    ?.asInt
                    ?.coerceAtLeast(0)
                    ?: 0

                // The default sort is the 1-based position. Because sortedBy is stable, items with
                // equal sort values keep their parse order.
                val sort = obj.get("sort")
                    ?.takeIf { it.isJsonPrimitive }
                    ?.asInt
                    ?: (index + 1)

                // Joins the displayed fields with "|". Any change to id, text, URL, type, mode,
                // interval or activate id therefore produces a different string.
                val signature = listOf(
                    id,
                    title,
                    content,
                    contentHtml,
                    resolvedImageUrl,
                    resolvedType,
                    showMode,
                    showInterval.toString(),
                    activateInfoId.toString()
                ).joinToString("|")

                configs.add(
                    AppNoticeConfig(
                        id,
                        title,
                        content,
                        contentHtml,
                        resolvedImageUrl,
                        resolvedType,
                        showMode,
                        showInterval,
                        activateInfoId,
                        sort,
                        signature
                    )
                )
            }

            configs.sortedBy { it.sort }
        } catch (e: Exception) {
            Log.e("DeviceListActivity", "parseAppNoticeConfigs failed", e)
            emptyList()
        }
    }

}
