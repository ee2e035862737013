/*
 * Holds an app's package, name, version, size, icon and APK path, plus a changeable selection
 * flag.
 */
package com.valtanex.app.adapter

import android.graphics.drawable.Drawable

data class LocalAppInfo(
    val packageName: String,
    val name: String,
    val versionName: String,
    val size: Long,
    val icon: Drawable,
    val apkPath: String,
    var isSelected: Boolean = false
)
