/*
 * Holds one authorized device row for the list; only isSelected is mutable, so selection changes
 * in place.
 */
package com.valtanex.app.adapter

data class AuthDevice(
    val authId: Int = 0,
    val id: String,
    val name: String,
    val permissionLabel: String,
    val startTime: String,
    val remainingTime: String,
    val endTime: String,
    val authStatus: Int = 1,
    var isSelected: Boolean = false
)
