/*
 * Turns a DeviceInfo's numeric status into an availability flag and user-facing Chinese text: a
 * status label, an overlay title, an overlay description and an unavailable message. Every
 * function goes through resolveStatusValue, so status takes precedence over status_mode. When the
 * resolved value is not maintain, fault or disabled, the overlay and message text comes from
 * offline_hint instead.
 */
package com.valtanex.app.utils

import com.valtanex.app.network.model.DeviceInfo

object DeviceStatusHelper {

    const val STATUS_NORMAL = 1
    const val STATUS_MAINTAIN = 2
    const val STATUS_FAULT = 3
    const val STATUS_DISABLED = 4
    const val STATUS_ALLOCATION_STOPPED = 6

    fun isDeviceAvailable(deviceInfo: DeviceInfo): Boolean {
        val status = resolveStatusValue(deviceInfo)
        // Allocation-stopped (6) counts as available along with normal; maintain, fault, disabled
        // and any other value, e.g. 5, do not.
        return status == STATUS_NORMAL || status == STATUS_ALLOCATION_STOPPED
    }

    fun resolveStatusValue(deviceInfo: DeviceInfo): Int {
        return when {
            // For example, status 0 with status_mode 3 resolves to 3, and status 2 wins over any
            // status_mode; if neither is positive, the result is STATUS_NORMAL.
            deviceInfo.status > 0 -> deviceInfo.status
            deviceInfo.status_mode > 0 -> deviceInfo.status_mode
            else -> STATUS_NORMAL
        }
    }

    fun resolveStatusLabel(deviceInfo: DeviceInfo): String {
        // Unrecognised values such as 5 show status_name, or a generic label when status_name is
        // blank.
        return when (resolveStatusValue(deviceInfo)) {
            STATUS_MAINTAIN -> "维护"
            STATUS_FAULT -> "故障"
            STATUS_DISABLED -> "禁用"
            STATUS_ALLOCATION_STOPPED -> "正常"
            STATUS_NORMAL -> "正常"
            else -> deviceInfo.status_name.ifBlank { "异常" }
        }
    }

    fun buildOverlayTitle(deviceInfo: DeviceInfo): String {
        return when (resolveStatusValue(deviceInfo)) {
            STATUS_DISABLED -> "设备已封禁"
            STATUS_FAULT -> "设备故障"
            STATUS_MAINTAIN -> "设备维护中"
            else -> when {
                deviceInfo.offline_hint.contains("恢复出厂") -> "恢复出厂中"
                deviceInfo.offline_hint.contains("重启") -> "设备重启中"
                else -> "设备已离线"
            }
        }
    }

    fun buildOverlayDescription(deviceInfo: DeviceInfo): String {
        return when (resolveStatusValue(deviceInfo)) {
            STATUS_DISABLED,
            STATUS_FAULT -> "请联系客服获取帮助"
            STATUS_MAINTAIN -> "请查看维护公告"
            else -> when {
                deviceInfo.offline_hint.contains("恢复出厂") -> "请等待5-10分钟"
                deviceInfo.offline_hint.contains("重启") -> "请等待3-5分钟"
                // A non-blank hint that matches neither keyword is shown as is.
                deviceInfo.offline_hint.isNotBlank() -> deviceInfo.offline_hint
                else -> "请联系客服获取帮助"
            }
        }
    }

    fun buildUnavailableMessage(deviceInfo: DeviceInfo): String {
        // Normal and allocation-stopped statuses also reach the else branch, which returns
        // offline_hint or the contact-support text.
        return when (resolveStatusValue(deviceInfo)) {
            STATUS_MAINTAIN -> "设备维护中，请查看维护公告"
            STATUS_FAULT,
            STATUS_DISABLED -> "请联系客服获取帮助"
            else -> deviceInfo.offline_hint.ifBlank { "请联系客服获取帮助" }
        }
    }
}
