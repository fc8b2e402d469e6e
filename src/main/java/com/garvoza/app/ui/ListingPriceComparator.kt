package com.garvoza.app.ui

import com.garvoza.app.data.Listing

// Orders listings by ascending price.
class ListingPriceComparator : Comparator<Listing> {
    /**
     * Equal prices compare as 0, so a stable sort keeps their order.
     */
    override fun compare(a: Listing, b: Listing) = compareValues(a.price, b.price)
}
