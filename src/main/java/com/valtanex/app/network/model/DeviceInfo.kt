/*
 * Holds one device record and lets it pass between Android components through a Parcel.
 * writeToParcel writes the fields in declaration order, and the Parcel constructor reads them back
 * in that same order, so the two must always change together. Booleans travel as ints, and nodes
 * travels as a count followed by key/value string pairs. The CREATOR companion lets the framework
 * rebuild single instances and arrays.
 */
package com.valtanex.app.network.model

import android.os.Parcel
import android.os.Parcelable

/**
 * 设备信息
 */
data class DeviceInfo(
    val id: Int = 0,
    val phone_id: Int = 0,  //设备id
    val user_id: Int = 0, // 用户id
    val nick_name: String = "",  //设备名称
    val phone_identify: String = "", //设备code
    val consul_id: String = "",
    val created_at: String = "",
    val updated_at: String = "",  //最后在线时间
    val over_time: String = "",
    val android_version: String = "",
    val vip_level: String = "",
    val vip_id: Int = 0,
    val adb_type: Boolean = false,  //是否使用adb
    val online_status: Boolean = true, //是否在线
    val device_json: String = "",
    var configText: String = "",
    var configImageUrl: String = "",
    val device_designation: String? = null,
    val nodes: Map<String, String>? = null,
    val permission: Int = 2,
    val group_id: Int = -1,
    val status: Int = 1,
    val status_mode: Int = 1,
    val status_name: String = "",
    val rent_created_at: String = "",
    val isAuthorizedDevice: Boolean = false,
    val offline_hint: String = "" //离线时间信息显示

) : Parcelable {

    /**
     * Each read must match the matching write in writeToParcel one for one, or every later field
     * is misread. Null strings become "", except device_designation, which keeps null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readInt() == 1,
        parcel.readInt() == 1,
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString(),
        readMapFromParcel(parcel),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt() == 1,
        parcel.readString() ?: ""
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(phone_id)
        parcel.writeInt(user_id)
        parcel.writeString(nick_name)
        parcel.writeString(phone_identify)
        parcel.writeString(consul_id)
        parcel.writeString(created_at)
        parcel.writeString(updated_at)
        parcel.writeString(over_time)
        parcel.writeString(android_version)
        parcel.writeString(vip_level)
        parcel.writeInt(vip_id)
        // true is written as 1 and false as 0. The reader treats only 1 as true.
        parcel.writeInt(if (adb_type) 1 else 0)
        parcel.writeInt(if (online_status) 1 else 0)
        parcel.writeString(device_json)
        parcel.writeString(configText)
        parcel.writeString(configImageUrl)
        parcel.writeString(device_designation)
        // A null nodes is written as count 0, and readMapFromParcel turns that back into null. So
        // an empty map also comes back as null, not as an empty map.
        val nodesMap = nodes ?: emptyMap()
        parcel.writeInt(nodesMap.size)
        for ((k, v) in nodesMap) {
            parcel.writeString(k)
            parcel.writeString(v)
        }
        parcel.writeInt(permission)
        parcel.writeInt(group_id)
        parcel.writeInt(status)
        parcel.writeInt(status_mode)
        parcel.writeString(status_name)
        parcel.writeString(rent_created_at)
        parcel.writeInt(if (isAuthorizedDevice) 1 else 0)
        parcel.writeString(offline_hint)
    }

    /**
     * 0 means the parcel carries no special objects such as file descriptors.
     */
    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<DeviceInfo> {
        override fun createFromParcel(parcel: Parcel): DeviceInfo = DeviceInfo(parcel)

        override fun newArray(size: Int): Array<DeviceInfo?> = arrayOfNulls(size)

        /**
         * Reads a count, then that many key/value string pairs. A count of zero or less gives
         * null. Null keys or values become "", and a repeated key keeps its last value. For
         * example, count 2 with ("a","1") and ("b","2") gives {a=1, b=2}.
         */
        private fun readMapFromParcel(parcel: Parcel): Map<String, String>? {
            val size = parcel.readInt()
            if (size <= 0) return null
            val map = mutableMapOf<String, String>()
            repeat(size) {
                val k = parcel.readString() ?: ""
                val v = parcel.readString() ?: ""
                map[k] = v
            }
            return map
        }
    }
}
