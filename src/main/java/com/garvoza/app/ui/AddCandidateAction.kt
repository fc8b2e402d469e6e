/*
 * Builds an inventory item from a chosen card candidate and its options, stores it with
 * repo.addOrMerge, then either opens the Cardmarket picker or refreshes prices. When called from a
 * scan, it marks the scan busy with status text and clears both in finally, whatever the outcome.
 */
package com.garvoza.app.ui

import com.garvoza.app.data.CardCandidate
import com.garvoza.app.data.InventoryItem
import com.garvoza.app.data.ItemOptions

suspend fun AppViewModel.addCandidateAction(
    fromScan: Boolean,
    candidate: CardCandidate,
    options: ItemOptions,
    photoPath: String?
) {
    if (fromScan) {
        scanBusy = true
        scanStatus = "Toevoegen…"
    }
    try {
        // A failing URL lookup yields null instead of aborting, and that null leads to the picker
        // branch below.
        val url = runCatching {
            cardmarketUrlFor(candidate)
        }.getOrNull()
        val item = InventoryItem(
            cardId = candidate.id,
            name = candidate.name,
            setName = candidate.setName,
            setCode = candidate.setCode,
            number = candidate.numberLabel,
            imageUrl = candidate.imageLarge ?: candidate.imageSmall,
            photoPath = photoPath,
            cardmarketUrl = url,
            cardmarketRedirectUrl = candidate.cardmarketRedirectUrl,
            condition = options.condition,
            language = options.language,
            quantity = options.quantity,
            graded = options.graded,
            grader = options.grader,
            grade = options.grade,
            purchasePrice = options.purchasePrice,
            notes = "",
            trendPrice = candidate.trendPrice,
            idProduct = candidate.idProduct,
            firstEdition = options.firstEdition,
            reverseHolo = options.reverseHolo
        )
        val saved = repo.addOrMerge(item)
        if (fromScan) {
            resetScan()
        }
        // Checks the returned item rather than the built one. Without a URL no prices are fetched,
        // and the picker request is keyed to saved.id.
        if (saved.cardmarketUrl == null) {
            toast("${saved.name} toegevoegd. Kies nog even de juiste kaart op Cardmarket.")
            pickerRequest =
                PickerRequest(
                    pickerQuery(saved.name, saved.setName),
                    PickerTarget.ForItem(saved.id)
                )
        } else {
            if (fromScan) {
                scanStatus = "Prijzen ophalen…"
            }
            refreshPrices(saved)
        }
    } catch (e: Exception) {
        // Any exception from building, saving or refreshing ends as a toast. The scan is then not
        // reset, because resetScan runs only after a successful save.
        toast("Toevoegen mislukt: ${e.message ?: "onbekende fout"}")
    } finally {
        if (fromScan) {
            scanBusy = false
            scanStatus = null
        }
    }
}
