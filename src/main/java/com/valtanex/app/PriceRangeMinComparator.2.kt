package com.valtanex.app

import java.util.Comparator

/**
 * Sorts price ranges by their min value, smallest first.
 */
class PriceRangeMinComparator : Comparator<RenewBottomSheetDialog.PriceRange> {
    override fun compare(o1: RenewBottomSheetDialog.PriceRange, o2: RenewBottomSheetDialog.PriceRange): Int =
        compareValues(o1.min, o2.min)
}
