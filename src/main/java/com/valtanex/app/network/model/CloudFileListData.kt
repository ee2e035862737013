/*
 * A file listing with general, application, image and document lists, string-keyed counts and disk
 * nodes, all nullable.
 */
package com.valtanex.app.network.model

data class CloudFileListData(
    val list: List<CloudFile>? = null,
    val application_files: List<CloudFile>? = null,
    val image_files: List<CloudFile>? = null,
    val document_files: List<CloudFile>? = null,
    val counts: Map<String, Int>? = null,
    val disk_nodes: List<CloudDiskNode>? = null
)
