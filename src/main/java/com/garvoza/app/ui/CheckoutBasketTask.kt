package com.garvoza.app.ui

import com.garvoza.app.data.BasketLine
import com.garvoza.app.data.cents
import com.garvoza.app.data.distributeTotal
import com.garvoza.app.util.euro

/**
 * Verkoop alle regels in één keer. "Afrekenen": de afgesproken totaalprijs wordt
 * over de regels verdeeld als een prijs per stuk, zodat de omzet uitkomt op het totaal.
 */
internal suspend fun checkoutBasketTask(
    lines: List<BasketLine>,
    agreedTotal: Double,
    model: AppViewModel
) {
        // Shares are looked up by line index, and a missing unit price counts as 0.0.
        val unitPrices = distributeTotal(lines.map { (model.basketUnitPrice(it) ?: 0.0) to it.quantity }, agreedTotal)
        var recorded = 0
        var totalSales = 0.0
        val repo = model.repo
        for ((idx, line) in lines.withIndex()) {
            val item = repo.get(line.itemId) ?: continue
            // Clamped to between 1 and stock, for example 5 with stock 3 gives 3, and 5 with stock
            // 0 gives 1.
            val qty = line.quantity.coerceIn(1, item.quantity.coerceAtLeast(1))
            // Uses the clamped quantity and skips removed items, so the shown total can differ
            // from agreedTotal.
            totalSales += unitPrices[idx] * qty
            repo.recordSale(item, qty, unitPrices[idx], item.stickerPrice(model.settings.markupPercent))
            recorded += qty
        }
        model.clearBasket()
        model.toast("Verkocht: $recorded kaarten voor ${euro(cents(totalSales))}.")
}
