/*
 * Holds price filter settings in read-only fields, each with a default; minPrice and slab default
 * to null.
 */
package com.garvoza.app.ui

data class PriceFilters(
    val condition: String = "NM",
    val language: String = "any",
    val country: String = "NL",
    val minPrice: Double? = null,
    val slab: String? = null,
    val firstEdition: Boolean = false,
)
