/*
 * Holds one replacement record's four display strings, which DeviceReplaceRecordAdapter binds
 * unchanged.
 */
package com.valtanex.app.adapter

data class DeviceReplaceRecordItem(
    val timestamp: String,      // 操作时间
    val deviceName: String,     // 设备名称
    val newId: String,          // 新设备ID
    val oldId: String           // 旧设备ID
)
