/*
 * Holds a display label, its count and a key identifying the entry.
 */
package com.valtanex.app

data class Item(val label: String, val count: Int, val key: String)
