/*
 * Binds one cloud-disk file log entry to a RecyclerView row showing its label, time, file name,
 * size and version, a colored status badge and its target devices. bind picks each value with
 * fallbacks. The three resolve functions read the same trimmed, lowercased action_status to choose
 * the badge text, color and background, and action_type 1 always shows as a successful upload. For
 * failed or partial_failed records, buildFailureDetails turns per-device results from
 * action_result into cleaned reasons, and tapping the badge opens a dialog that lists them. Apart
 * from the view references, the holder keeps no state between bind calls.
 */
package com.valtanex.app

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.valtanex.app.network.model.CloudFileLog
import com.google.gson.JsonObject

import java.util.Locale

/**
 * Every view is looked up once when the holder is created, so the row layout must contain all
 * eight ids or construction fails with a null error.
 */
class CloudLogViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val recordLabelTextView: TextView = itemView.findViewById(R.id.tv_record_label)
    private val createdAtTextView: TextView = itemView.findViewById(R.id.tv_created_at)
    private val actionTypeTextView: TextView = itemView.findViewById(R.id.tv_action_type)
    private val fileNameTextView: TextView = itemView.findViewById(R.id.tv_file_name)
    private val fileMetaTextView: TextView = itemView.findViewById(R.id.tv_file_meta)
    private val actionStatusTextView: TextView = itemView.findViewById(R.id.tv_action_status)
    private val targetDevicesLayout: View = itemView.findViewById(R.id.layout_target_devices)
    private val targetDevicesTextView: TextView = itemView.findViewById(R.id.tv_target_devices)

    fun bind(log: CloudFileLog) {
        // Only action_type 1 counts as an upload; null or any other value is treated as a push.
        val isUpload = log.action_type == 1
        recordLabelTextView.text = if (isUpload) "上传时间" else "推送时间"
        createdAtTextView.text = log.created_at?.takeIf { it.isNotBlank() } ?: "--"
        // The elvis operator only replaces null, so a blank action_type_text from the server is
        // shown as blank rather than falling back.
        actionTypeTextView.text = log.action_type_text ?: if (isUpload) "上传" else "推送"
        actionTypeTextView.setTextColor(
            itemView.context.getColor(if (isUpload) R.color.coupon_blue else R.color.colorTextPrimary)
        )
        fileNameTextView.text = log.file_name?.takeIf { it.isNotBlank() } ?: "未知文件"

        // A missing size becomes 0, which formatFileSize renders as "0B".
        val size = log.file_size ?: 0L
        val versionName = log.version_name?.takeIf { it.isNotBlank() } ?: "-"
        fileMetaTextView.text = "大小 ${formatFileSize(size)} | 版本 $versionName"

        actionStatusTextView.text = resolveStatusText(log)
        actionStatusTextView.setTextColor(Color.parseColor(resolveStatusColor(log)))
        actionStatusTextView.setBackgroundResource(resolveStatusBackground(log))

        // Prefer the display text, then device numbers, then raw device ids
        val targetDevices = log.target_device_display
            ?.takeIf { it.isNotBlank() }
            ?: log.target_device_nos
                ?.filter { it.isNotBlank() }
                ?.joinToString("、")
                ?.takeIf { it.isNotBlank() }
            ?: log.target_device_ids.orEmpty().joinToString("、")
        // Both branches set visibility because holders are recycled; a row reused from a log that
        // had devices would otherwise stay visible. For example, target_device_nos of ["", " "]
        // filters to an empty string, so the raw ids are used, and an empty id list also hides the
        // row.
        if (targetDevices.isBlank()) {
            targetDevicesLayout.visibility = View.GONE
        } else {
            targetDevicesLayout.visibility = View.VISIBLE
            targetDevicesTextView.text = targetDevices
        }

        // The click state and listener are reset on every bind so a recycled row never opens the
        // previous log's failure dialog.
        val failureDetails = buildFailureDetails(log)
        actionStatusTextView.isClickable = failureDetails.isNotEmpty()
        actionStatusTextView.isFocusable = failureDetails.isNotEmpty()
        actionStatusTextView.setOnClickListener(
            if (failureDetails.isNotEmpty()) View.OnClickListener {
                showFailureDetails(log, failureDetails)
            } else {
                null
            }
        )
    }

    /**
     * Uploads ignore action_status entirely; a null or unrecognized push status falls to the
     * submitted/history label.
     */
    private fun resolveStatusText(log: CloudFileLog): String {
        return if (log.action_type == 1) {
            "上传成功"
        } else {
            when (log.action_status?.trim()?.lowercase(Locale.ROOT)) {
                "pending", "running" -> "推送中"
                "completed" -> "推送成功"
                "partial_failed" -> "部分成功"
                "failed" -> "推送失败"
                else -> "已提交（历史记录）"
            }
        }
    }

    /**
     * These colors mirror resolveStatusText case by case and are passed to Color.parseColor, so
     * each must stay a valid hex color string.
     */
    private fun resolveStatusColor(log: CloudFileLog): String {
        return if (log.action_type == 1) {
            "#52A36D"
        } else {
            when (log.action_status?.trim()?.lowercase(Locale.ROOT)) {
                "pending", "running" -> "#3370FF"
                "completed" -> "#52A36D"
                "partial_failed" -> "#FF9F1A"
                "failed" -> "#FF5959"
                else -> "#8F97AA"
            }
        }
    }

    /**
     * Pending, running and unknown statuses all share the light blue background; only failure
     * states get the error pill.
     */
    private fun resolveStatusBackground(log: CloudFileLog): Int {
        return if (log.action_type == 1) {
            R.drawable.bg_status_badge
        } else {
            when (log.action_status?.trim()?.lowercase(Locale.ROOT)) {
                "completed" -> R.drawable.bg_status_badge
                "failed", "partial_failed" -> R.drawable.bg_category_pill_error
                else -> R.drawable.bg_blue_light_round
            }
        }
    }

    /**
     * Any status other than failed or partial_failed returns an empty list, which leaves the badge
     * unclickable in bind.
     */
    private fun buildFailureDetails(log: CloudFileLog): List<CloudPushFailureDetail> {
        val status = log.action_status?.trim()?.lowercase(Locale.ROOT).orEmpty()
        if (status != "failed" && status != "partial_failed") {
            return emptyList()
        }

        val result = log.action_result?.takeIf { it.isJsonObject }?.asJsonObject
        // Any exception from the parsing block yields an empty list, which drops to the fallback
        // row below. One example is getAsJsonArray throwing when "results" is not an array.
        val details = runCatching {
            result?.getAsJsonArray("results")
                ?.mapNotNull { item ->
                    if (!item.isJsonObject) return@mapNotNull null
                    val obj = item.asJsonObject
                    // Only an explicit success of true skips an entry; a missing or unreadable
                    // success flag counts as a failure.
                    val success = runCatching { obj.get("success")?.asBoolean }.getOrNull()
                    if (success == true) return@mapNotNull null

                    // The error field is preferred and message is used only when error is missing
                    // or blank.
                    val rawReason = jsonString(obj, "error").ifBlank { jsonString(obj, "message") }
                    val reason = sanitizeFailureReason(rawReason)
                    if (reason.isBlank()) return@mapNotNull null

                    // The device label falls through device_no, device_name and the id, then a
                    // generic unknown label; {"device_id":"42"} gives "设备ID 42".
                    val device = jsonString(obj, "device_no")
                        .ifBlank { jsonString(obj, "device_name") }
                        .ifBlank { jsonString(obj, "device_id").takeIf { it.isNotBlank() }?.let { "设备ID $it" }.orEmpty() }
                        .ifBlank { "未知设备" }
                    CloudPushFailureDetail(device, reason)
                }
                .orEmpty()
        }.getOrDefault(emptyList())

        if (details.isNotEmpty()) {
            return details
        }

        // When no per-device rows were produced, a single summary row is built from error_message,
        // else the top-level error in action_result. A blank result still gets the default message
        // from sanitizeFailureReason.
        val fallbackReason = log.error_message.orEmpty()
            .trim()
            .ifBlank { result?.let { jsonString(it, "error") }.orEmpty() }
        return listOf(
            CloudPushFailureDetail(
                device = if (status == "partial_failed") "部分设备" else "推送失败",
                reason = sanitizeFailureReason(fallbackReason)
            )
        )
    }

    /**
     * A new dialog and its rows are built on every tap, so nothing is cached between clicks.
     */
    private fun showFailureDetails(log: CloudFileLog, details: List<CloudPushFailureDetail>) {
        val status = log.action_status?.trim()?.lowercase(Locale.ROOT).orEmpty()
        val isPartial = status == "partial_failed"
        val fileName = log.file_name?.takeIf { it.isNotBlank() } ?: "云盘文件"
        val context = itemView.context
        // The dialog view is inflated without a parent because AlertDialog supplies its own
        // container through setView.
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_cloud_push_failure, null)
        val dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .create()

        dialogView.findViewById<View>(R.id.layout_failure_header).setBackgroundResource(
            if (isPartial) R.drawable.bg_cloud_push_partial_header else R.drawable.bg_cloud_push_failure_header
        )
        dialogView.findViewById<TextView>(R.id.tv_failure_icon).setBackgroundResource(
            if (isPartial) R.drawable.bg_cloud_push_partial_icon else R.drawable.bg_cloud_push_failure_icon
        )
        dialogView.findViewById<TextView>(R.id.tv_failure_icon).setTextColor(
            Color.parseColor(if (isPartial) "#F59E0B" else "#F05B63")
        )
        dialogView.findViewById<TextView>(R.id.tv_failure_title).text =
            if (isPartial) "部分成功详情" else "推送失败详情"
        dialogView.findViewById<TextView>(R.id.tv_failure_file_name).text = fileName
        dialogView.findViewById<TextView>(R.id.tv_failure_count).text = "共 ${details.size} 项"

        val container = dialogView.findViewById<ViewGroup>(R.id.layout_failure_items)
        details.forEachIndexed { index, detail ->
            val row = LayoutInflater.from(context).inflate(
                R.layout.item_cloud_push_failure_detail,
                container,
                false
            )
            row.findViewById<TextView>(R.id.tv_failure_index).text = (index + 1).toString()
            row.findViewById<TextView>(R.id.tv_failure_device).text = detail.device
            row.findViewById<TextView>(R.id.tv_failure_reason).text = detail.reason
            container.addView(row)
        }

        dialogView.findViewById<View>(R.id.btn_failure_close).setOnClickListener {
            dialog.dismiss()
        }
        dialogView.findViewById<View>(R.id.btn_failure_confirm).setOnClickListener {
            dialog.dismiss()
        }

        // Window sizing runs in the show listener so the dialog window is in place when its layout
        // is set.
        dialog.setOnShowListener {
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val density = context.resources.displayMetrics.density
            // The width is the screen width minus 36dp, capped at 420dp. At density 3 on a 1080px
            // screen this gives 1080 − 108 = 972, under the 1260 cap.
            val dialogWidth = (context.resources.displayMetrics.widthPixels - (36 * density).toInt())
                .coerceAtMost((420 * density).toInt())
            dialog.window?.setLayout(
                dialogWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Cap the list height once it has been measured
            dialogView.findViewById<ScrollView>(R.id.scroll_failure_items).post {
                val scrollView = dialogView.findViewById<ScrollView>(R.id.scroll_failure_items)
                // The height cap is the smaller of 320dp and 42% of screen height, e.g. at density
                // 2.75 on 2400px, min(880, 1008) = 880. Shorter lists keep their wrapped height.
                val maxHeight = (320 * density).toInt()
                    .coerceAtMost((context.resources.displayMetrics.heightPixels * 0.42f).toInt())
                if (scrollView.measuredHeight > maxHeight) {
                    val params = scrollView.layoutParams
                    params.height = maxHeight
                    scrollView.layoutParams = params
                }
            }
        }
        dialog.show()
    }

    /**
     * Checks run in a fixed order: blank input, known install codes, technical markers, timeout,
     * then the text with its push-failed prefix stripped. Every path returns non-blank text.
     */
    private fun sanitizeFailureReason(raw: String): String {
        val text = raw.trim()
        if (text.isBlank()) return "文件推送未完成，请重新推送"

        val lower = text.lowercase(Locale.ROOT)
        // linkedMapOf keeps insertion order, so if a message contains several codes the first
        // listed one wins.
        val systemReasons = linkedMapOf(
            "INSTALL_FAILED_UPDATE_INCOMPATIBLE" to
                "APK安装失败：该应用与设备中已安装版本的签名不一致，请先卸载旧版本后再推送安装",
            "INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES" to
                "APK安装失败：安装包签名与设备中已安装版本不一致，请先卸载旧版本后再推送安装",
            "INSTALL_FAILED_INSUFFICIENT_STORAGE" to
                "APK安装失败：设备存储空间不足，请清理空间后重试",
            "INSTALL_FAILED_VERSION_DOWNGRADE" to
                "APK安装失败：安装包版本低于设备中已安装版本，请使用更高版本或先卸载旧版本",
            "INSTALL_FAILED_USER_RESTRICTED" to
                "APK安装失败：设备系统拒绝自动安装，请在文件管理的 Download/clouddisk 目录中手动安装",
            "INSTALL_FAILED_INVALID_APK" to
                "APK安装失败：安装包无效或已损坏，请重新上传正确的安装包"
        )
        // forEach is inline, so this return exits sanitizeFailureReason itself, not just the
        // lambda.
        systemReasons.forEach { (code, reason) ->
            if (text.contains(code, ignoreCase = true)) {
                return reason
            }
        }

        // Raw network or server errors are replaced by a generic message
        val looksTechnical = listOf(
            "http://",
            "https://",
            "/api/",
            "request ",
            "dial tcp",
            "connection refused",
            "no route to host",
            "failure [",
            "deadline exceeded",
            "status=",
            "statuscode"
        ).any { lower.contains(it) }

        // Technical markers are tested before timeout, so "dial tcp ... i/o timeout" gets the
        // service-unavailable message. "推送失败：磁盘已满" becomes "磁盘已满".
        return when {
            looksTechnical -> "设备服务暂不可用，请稍后重试，仍失败请联系客服"
            lower.contains("timeout") -> "文件传输超时，请检查设备网络后重试"
            else -> text
                .removePrefix("推送失败：")
                .removePrefix("推送失败:")
                .trim()
                .ifBlank { "文件推送未完成，请重新推送" }
        }
    }

    /**
     * A missing key or JSON null gives "", and runCatching also turns a non-primitive value, whose
     * asString throws, into "".
     */
    private fun jsonString(json: JsonObject, key: String): String {
        return runCatching {
            json.get(key)?.takeUnless { it.isJsonNull }?.asString?.trim().orEmpty()
        }.getOrDefault("")
    }

    /**
     * The value is divided by 1024 until it drops below 1024 or reaches TB; 1536 becomes 1.5 and
     * prints as "1.50KB". Non-positive sizes print "0B", and the default locale may use a comma as
     * the decimal separator.
     */
    private fun formatFileSize(size: Long): String {
        if (size <= 0L) return "0B"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        var unitIndex = 0
        var value = size.toDouble()
        while (value >= 1024 && unitIndex < units.lastIndex) {
            value /= 1024
            unitIndex++
        }
        return String.format(Locale.getDefault(), "%.2f%s", value, units[unitIndex])
    }
}
