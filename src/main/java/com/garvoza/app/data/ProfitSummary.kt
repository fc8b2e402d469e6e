/*
 * Holds purchase, sell and market totals plus counts, and derives sell and market percentages
 * relative to the purchase total.
 */
package com.garvoza.app.data

/** Summen für Einkauf, Verkauf und Markt. */
data class ProfitSummary(
    val purchaseTotal: Double,
    val sellTotal: Double,
    val marketTotal: Double,
    val withPurchase: Int,
    val withoutPurchase: Int,
) {
    /**
     * Computed on each read and left out of equals, copy and toString; any null comes from
     * percentOver.
     */
    val sellPercent: Double? get() = percentOver(sellTotal, purchaseTotal)
    val marketPercent: Double? get() = percentOver(marketTotal, purchaseTotal)
}
