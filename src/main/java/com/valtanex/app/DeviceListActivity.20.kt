/*
 * Android screen for a device list that holds its own small types: enums for batch-rename mode,
 * rename segment kind and display mode, and immutable records for per-device render data and app
 * notice settings.
 */
package com.valtanex.app

import androidx.appcompat.app.AppCompatActivity
import com.valtanex.app.network.model.DeviceInfo

class DeviceListActivity : AppCompatActivity() {
    /**
     * Only these two constants exist, so a when over them needs no else branch.
     */
    private enum class BatchRenameMode {
        RULE,
        CUSTOM
    }

    /**
     * 重命名分段类型
     */
    private enum class RenameSegmentType(val label: String) {
        /**
         * Each constant carries a fixed Chinese display label.
         */
        NUMBER("数字"),
        ENGLISH("英文"),
        CHINESE("中文")
    }

    /**
     * Public, unlike the other nested types, so code outside this activity can name it.
     */
    enum class DisplayMode {
        PREVIEW,
        LIST
    }

    /**
     * 设备列表渲染快照。
     */
    private data class DeviceListRenderSnapshot(
        val id: Int,
        val phoneId: Int,
        val phoneIdentify: String,
        val nickName: String,
        val deviceDesignation: String?,
        val vipLevel: String,
        val vipId: Int,
        val androidVersion: String,
        val overTime: String,
        val onlineStatus: Boolean,
        val offlineHint: String,
        val permission: Int,
        val groupId: Int,
        val status: Int,
        val statusMode: Int,
        val statusName: String,
        val rentCreatedAt: String,
        val isAuthorizedDevice: Boolean,
        val configImageUrl: String
    )


    private data class AppNoticeConfig(
        val id: String,
        val title: String,
        val content: String,
        val contentHtml: String,
        val imageUrl: String,
        val type: String,
        val showMode: String,
        val showIntervalDays: Int,
        val activateInfoId: Int,
        val sort: Int,
        val signature: String
    )

    /**
     * Returns the given list itself, so device order is unchanged.
     */
    private fun applySort(input: List<DeviceInfo>): List<DeviceInfo> = input

    companion object
}
