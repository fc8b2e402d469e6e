package com.garvoza.app.net

import com.garvoza.app.data.Listing

/**
 * Sortiert Angebote nach Preis, günstigster zuerst.
 */
class PriceComparator : Comparator<Listing> {
    /**
     * Compares price only. Equal prices return 0, so a stable sort keeps their incoming order.
     */
    override fun compare(a: Listing, b: Listing): Int = a.price.compareTo(b.price)
}
