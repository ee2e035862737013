/*
 * Holds one file or directory entry's metadata; isSelected is the only mutable field, so selection
 * changes without copying the entry.
 */
package com.valtanex.app.adapter

data class LocalFileInfo(
    val path: String,
    val name: String,
    val size: Long,
    val lastModified: Long,
    val extension: String,
    val uriString: String = "",
    val isDirectory: Boolean = false,
    val isNavigation: Boolean = false,
    var isSelected: Boolean = false
)
