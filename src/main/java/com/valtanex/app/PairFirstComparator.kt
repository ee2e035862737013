/*
 * Orders pairs by their Int first element only, ignoring the second.
 */
package com.valtanex.app

import java.util.Comparator

import kotlin.Pair

class PairFirstComparator : Comparator<Pair<Int, *>> {
    override fun compare(p1: Pair<Int, *>, p2: Pair<Int, *>): Int = compareValues(p1.first, p2.first)
}
