/*
 * Adds every line of a purchase order to inventory, then marks the order done, clears it if it was
 * the active order, and reports the result in a toast.
 */
package com.garvoza.app.ui

import com.garvoza.app.data.InventoryItem
import com.garvoza.app.data.PurchaseOrder
import com.garvoza.app.util.euro

/**
 * Zet een inkooporder om naar voorraad. Elke regel wordt toegevoegd met de inkoopprijs
 * volgens het percentage van de order en een notitie met de ordernaam; daarna wordt
 * de order afgesloten.
 */
internal suspend fun finishOrderTask(order: PurchaseOrder, model: AppViewModel, id: String) {
        // Counts cards by summing line quantities, not by counting lines.
        var added = 0
        for (li in order.lines) {
            // Each line becomes one item for addOrMerge, with its purchase price derived from the
            // order's percent and a note naming the order.
            model.repo.addOrMerge(
                InventoryItem(
                    cardId = li.cardId,
                    name = li.name,
                    setName = li.setName,
                    setCode = li.setCode,
                    number = li.number,
                    imageUrl = li.imageUrl,
                    photoPath = li.photoPath,
                    cardmarketUrl = li.cardmarketUrl,
                    cardmarketRedirectUrl = li.cardmarketRedirectUrl,
                    condition = li.condition,
                    language = li.language,
                    quantity = li.quantity,
                    graded = li.graded,
                    grader = li.grader,
                    grade = li.grade,
                    purchasePrice = li.purchasePrice(order.percent),
                    notes = "Inkooporder: ${order.name}",
                    // Waarde en tijdstip alleen meenemen bij een live-prijs.
                    nlLowest = if (li.live) li.value else null,
                    trendPrice = li.trendPrice,
                    priceUpdatedAt = if (li.live) li.addedAt else null,
                    idProduct = li.idProduct,
                    askingPrice = li.askingPrice,
                    cmVerified = li.cmVerified,
                    firstEdition = li.firstEdition,
                    reverseHolo = li.reverseHolo
                )
            )
            added += li.quantity
        }
        // Closing happens only after all lines are added, so an exception partway through leaves
        // the order open.
        model.orderRepo.update(id) { it.copy(done = true, closedAt = System.currentTimeMillis()) }
        // Another order that is currently active stays untouched.
        if (model.activeOrderId == id) model.setActiveOrder(null)
        // The euro amount shown is order.offer, not a sum of the line purchase prices.
        model.toast("$added kaarten in de voorraad gezet (inkoop samen ${euro(order.offer)}).")
}
