package com.garvoza.app.ui

import com.garvoza.app.data.Listing
import kotlin.comparisons.compareValues

class ListingPriceComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Casting to Listing makes other element types throw. Null prices sort first.
        return compareValues((a as Listing).price, (b as Listing).price)
    }
}
