package com.garvoza.app.data

/**
 * Aggregate of sales. Profit, margin and markup cover only the rows with a known
 * purchase price; the remaining cards are counted in [unknownCards].
 */
data class SalesSummary(
    val cards: Int, val revenue: Double, val knownRevenue: Double, val knownCost: Double,
    val unknownCards: Int, val discount: Double,
) {
    val profit get() = knownRevenue - knownCost
    /**
     * Null rather than a division by zero when no row has a known purchase price.
     */
    val marginPercent get() = if (knownRevenue > 0) profit / knownRevenue * 100 else null
    val markupPercent get() = percentOver(knownRevenue, knownCost)
}
