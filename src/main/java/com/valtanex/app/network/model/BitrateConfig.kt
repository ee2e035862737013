/*
 * Holds a video and audio encoding setting that Gson fills from JSON keys such as max_size and
 * video_bite_rate, and passes it between Android components as a Parcelable. The parcel
 * constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.valtanex.app.network.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class BitrateConfig(
    val id: Int,
    val name: String,
    @SerializedName("max_size") val maxSize: Int,
    @SerializedName("video_bite_rate") val videoBitRate: Int,
    @SerializedName("audio_bite_rate") val audioBitRate: Int,
    val fps: Int
) : Parcelable {
    /**
     * A null name read back from the parcel becomes an empty string.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeInt(maxSize)
        parcel.writeInt(videoBitRate)
        parcel.writeInt(audioBitRate)
        parcel.writeInt(fps)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up CREATOR to rebuild instances; newArray returns empty slots to fill.
     */
    companion object CREATOR : Parcelable.Creator<BitrateConfig> {
        override fun createFromParcel(parcel: Parcel): BitrateConfig {
            return BitrateConfig(parcel)
        }

        override fun newArray(size: Int): Array<BitrateConfig?> {
            return arrayOfNulls(size)
        }
    }
}
