package com.garvoza.app.ui

/**
 * Dispatches a chosen Cardmarket card to the picker's target.
 */
internal suspend fun AppViewModel.applyCardmarketPick(request: PickerRequest, clean: String) {
    // Every branch ends by loading fresh data, so a pick never leaves stale prices or a stale
    // preview on screen.
    when (val t = request.target) {
        is PickerTarget.ForItem -> {
            // Re-point the item's Cardmarket URL, then refresh its prices.
            repo.update(setOf(t.itemId)) { it.copy(cardmarketUrl = clean, nlLowest = null) }
            // Reads the item back after the update so refreshPrices sees the new URL.
            repo.get(t.itemId)?.let { refreshPrices(it) }
        }
        is PickerTarget.ForPriceCheck -> {
            // Run the price check again against the picked Cardmarket card.
            runPriceCheck(t.candidate, clean, verified = true)
        }
        is PickerTarget.ForPreview -> {
            // Reload the preview from the picked card.
            preview = preview?.copy(cmUrl = clean, loading = true)
            // The preview is re-pointed first because loadPreview loads whatever URL it holds.
            loadPreview()
        }
    }
}
