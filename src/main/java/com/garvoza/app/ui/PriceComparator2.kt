package com.garvoza.app.ui

import com.garvoza.app.data.Listing

class PriceComparator2<T> : Comparator<T> {

        /**
         * Sorts ascending by price, cheapest first. Both values must be Listing.
         */
        override fun compare(a: T, b: T): Int = (a as Listing).price.compareTo((b as Listing).price)
    }
