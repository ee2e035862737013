/*
 * Holds a group's id, name and count; label renders, for example, "Home(3)".
 */
package com.valtanex.app

data class GroupItem(val id: Int, val name: String, val count: Int) {
    val label: String get() = "$name($count)"
}
