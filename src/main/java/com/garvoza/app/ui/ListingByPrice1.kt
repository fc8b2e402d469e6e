/*
 * Sorts listings by price, lowest first.
 */
package com.garvoza.app.ui

import com.garvoza.app.data.Listing

class ListingByPrice1 : Comparator<Listing> {
    /**
     * Ascending order via compareValues.
     */
    override fun compare(a: Listing, b: Listing) = compareValues(a.price, b.price)
}
