package com.garvoza.app.net

/**
 * Ergebnis einer eBay-Verkaufssuche.
 *
 * [needsLogin] führt eBay-Seiten auf, für die ein Login fehlt.
 */
data class EbayResult(
    val sales: List<EbaySale>,
    val needsLogin: List<String>,
    val errors: List<String>,
    val query: String,
) {
    /** Preise der zehn jüngsten Verkäufe; Verkäufe ohne Datum gelten als die ältesten. */
    private val recent get() = sales.sortedByDescending { it.soldAt ?: 0L }
        .take(10).map { it.priceEur }

    /**
     * Median of the ten most recent prices. For example, 3, 5, 8, 10 gives (5 + 8) / 2 = 6.5.
     */
    val median: Double? get() = recent.sorted().let {
        when {
            it.isEmpty() -> null
            it.size % 2 == 1 -> it[it.size / 2]
            else -> (it[it.size / 2 - 1] + it[it.size / 2]) / 2
        }
    }
    /**
     * With no sales, average, lowest and highest are all null, like the median.
     */
    val average: Double? get() = recent.takeIf { it.isNotEmpty() }?.average()
    val lowest: Double? get() = recent.minOrNull()
    val highest: Double? get() = recent.maxOrNull()
}
