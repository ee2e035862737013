/*
 * Holds a notice's title, plain and HTML content, a version and a show mode that defaults to
 * "every".
 */
package com.valtanex.app.network.model

data class CloudDiskNotice(
    val enabled: Boolean = false,
    val title: String = "",
    val content: String = "",
    val content_html: String = "",
    val show_mode: String = "every",
    val version: String = "",
)
