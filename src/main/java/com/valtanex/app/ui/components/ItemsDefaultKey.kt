/*
 * Key function that ignores its item and returns null for every input.
 */
package com.valtanex.app.ui.components

internal object ItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
