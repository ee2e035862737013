/*
 * Holds an uploaded avatar's url; the default lets it be built without arguments.
 */
package com.valtanex.app.network.model

data class UploadAvatarData(
    val url: String = ""
)
