package com.garvoza.app.ui

import com.garvoza.app.data.Listing

class PriceComparator1 : Comparator<Listing> {

        /**
         * Sorts ascending by price, cheapest first.
         */
        override fun compare(a: Listing, b: Listing): Int = a.price.compareTo(b.price)
    }
