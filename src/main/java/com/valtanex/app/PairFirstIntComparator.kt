/*
 * Orders pairs by their Int first component in ascending order, ignoring the second.
 */
package com.valtanex.app

import kotlin.comparisons.compareValues

class PairFirstIntComparator : Comparator<kotlin.Pair<Int, *>> {
    override fun compare(a: kotlin.Pair<Int, *>, b: kotlin.Pair<Int, *>): Int {
        return compareValues(a.first, b.first)
    }
}
