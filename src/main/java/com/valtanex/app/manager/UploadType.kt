/*
 * Upload categories; cloudTypeValue maps each to a short lowercase code, IMAGE to "img".
 */
package com.valtanex.app.manager

/**
 * 上传类型
 */
enum class UploadType {
    APK, DOC, IMAGE;

    fun cloudTypeValue(): String {
        return when (this) {
            APK -> "apk"
            DOC -> "doc"
            IMAGE -> "img"
        }
    }
}
