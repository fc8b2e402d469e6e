/*
 * Holds the options chosen for one item, defaulting to a single ungraded near-mint English copy
 * with no purchase price.
 */
package com.garvoza.app.data

data class ItemOptions(
    val condition: String = "NM",
    val language: String = "English",
    val quantity: Int = 1,
    val graded: Boolean = false,
    val grader: String? = null,
    val grade: String? = null,
    /** What the vendor paid. */
    val purchasePrice: Double? = null,
    val firstEdition: Boolean = false,
    val reverseHolo: Boolean = false
)
