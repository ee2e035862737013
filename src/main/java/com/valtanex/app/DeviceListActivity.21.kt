/*
 * Declares an activity whose shown members are only private value types for welfare packages,
 * their configuration, rolling notices, pending device operations and typed rename segments; no
 * shown method uses them.
 */
package com.valtanex.app

import androidx.appcompat.app.AppCompatActivity

class DeviceListActivity : AppCompatActivity() {

    /**
     * By default a package can be claimed, has zero claimed and remaining counts, and has an empty
     * disabledReason.
     */
    private data class WelfarePackageInfo(
        val packageId: Int,
        val configurationName: String,
        val packageName: String,
        val durationText: String,
        val claimedCount: Int = 0,
        val remainingCount: Int = 0,
        val canClaim: Boolean = true,
        val disabledReason: String = ""
    )

    /**
     * Both collections are mutable, so any holder can change them in place.
     */
    private data class WelfareConfig(
        val giftPackageIds: MutableList<Int>,
        val blockedPhones: MutableSet<String>
    )

    private data class RollingNoticeConfig(
        val notices: MutableList<String>,
        val scrollSpeedMs: Long,
        val displayIntervalMs: Long
    )

    private data class PendingDeviceOperation(
        val hint: String,
        val expiresAt: Long
    )

    /**
     * Each segment kind carries its own display label.
     */
    private enum class RenameSegmentType(val label: String) {
        NUMBER("\u6570\u5b57"),
        ENGLISH("\u82f1\u6587"),
        CHINESE("\u4e2d\u6587")
    }

    /**
     * Both fields are var, and a null type means no kind has been chosen yet.
     */
    private data class RenameSegmentState(
        var type: RenameSegmentType? = null,
        var value: String = ""
    )

}
