package com.valtanex.app

import kotlin.comparisons.compareValues

/**
 * Orders price ranges by their min value, ascending. Other fields do not affect the order.
 */
class PriceRangeMinComparator : Comparator<PurchaseBottomSheetDialog.PriceRange> {
    override fun compare(o1: PurchaseBottomSheetDialog.PriceRange, o2: PurchaseBottomSheetDialog.PriceRange): Int {
        return compareValues(o1.min, o2.min)
    }
}
