package com.garvoza.app.ui

import com.garvoza.app.data.InventoryItem
import com.garvoza.app.net.CardmarketLinks

// Fills in the Cardmarket URL from the redirect link if needed, then refreshes the item's prices.
// Without a resolvable link the card picker is opened instead.

internal suspend fun AppViewModel.refreshItemBody(item: InventoryItem, id: String) {
    var current = item
    if (current.cardmarketUrl == null) {
        // A redirect link that fails to resolve is handled the same as having none.
        val fromRedirect = current.cardmarketRedirectUrl?.let { CardmarketLinks.resolve(it) }
        if (fromRedirect == null) {
            pickerRequest = PickerRequest(pickerQuery(current.name, current.setName), PickerTarget.ForItem(current.id))
            return // the picker takes over from here
        }
        repo.update(setOf(id)) { it.copy(cardmarketUrl = fromRedirect) }
        // Re-read the stored item so refreshPrices sees the new URL; stop if the item is gone.
        current = repo.get(id) ?: return
    }
    refreshPrices(current)
}
