package com.garvoza.app.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garvoza.app.data.CardCandidate
import com.garvoza.app.data.Listing
import com.garvoza.app.net.CardmarketChallengeException
import com.garvoza.app.scan.CardTextParser
import com.garvoza.app.util.AppLog
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    // --- Search fields ---
    var pcFields by mutableStateOf(SearchFields())
    var pcFilters by mutableStateOf(PriceFilters())
    var pcCandidates by mutableStateOf<List<CardCandidate>>(emptyList())
        private set
    var pcSearched by mutableStateOf(false)
        private set
    var pcSelected by mutableStateOf<CardCandidate?>(null)
        private set
    var pcListings by mutableStateOf<List<Listing>>(emptyList())
        private set
    var pcBusy by mutableStateOf(false)
        private set
    var pcStatus by mutableStateOf<String?>(null)
        private set

    // --- Price-check actions ---

    fun searchPriceCheck() {
        // Snapshot the fields before launching, so edits made while the search runs don't change
        // this query.
        val f = pcFields
        if (f.isBlank) { toast("Vul minstens setcode + nummer of een naam in."); return }
        viewModelScope.launch {
            pcBusy = true; pcStatus = "Kaart zoeken…"
            // Clear the previous pick and its listings so they don't show next to the new
            // candidates.
            pcSelected = null; pcListings = emptyList()
            try {
                val parsed = CardTextParser.fromFields(f.setCode, f.number, f.name)
                pcCandidates = searchCandidates(parsed, { pcStatus = it }, false)
                pcSearched = true
            } catch (e: Exception) {
                AppLog.error("Prijscheck zoeken mislukt", e)
                toast("Zoeken mislukt: ${e.message ?: "onbekende fout"}")
                // Set on failure too, so a failed search still counts as searched.
                pcSearched = true
            } finally {
                pcBusy = false; pcStatus = null
            }
        }
    }

    /** Looks up the Cardmarket page of a picked candidate and runs the price check on it. */
    fun selectPriceCheck(candidate: CardCandidate) {
        viewModelScope.launch {
            pcSelected = candidate
            pcListings = emptyList()
            pcBusy = true; pcStatus = "Cardmarket-pagina zoeken…"
            val url = try {
                cardmarketUrlFor(candidate)
            } catch (e: CardmarketChallengeException) {
                // The retry action runs this whole selection again for the same candidate.
                // Returning here skips the price check.
                setChallengeRequest(ChallengeRequest(e.url) { selectPriceCheck(candidate) }); return@launch
            } finally {
                // Runs on every path, including the challenge return, so the busy state is cleared
                // before the picker opens or the price check starts.
                pcBusy = false; pcStatus = null
            }
            // No page was found, so ask the user to pick one for this candidate.
            if (url == null) { setPickerRequest(PickerRequest(candidate.name, PickerTarget.ForPriceCheck(candidate))); return@launch }
            runPriceCheck(candidate, url)
        }
    }

    // --- Last price-check trend and page URL ---
    var pcTrend by mutableStateOf<Double?>(null)
        private set
    var pcLastUrl by mutableStateOf<String?>(null)
        private set

    // --- In-app Cardmarket viewer ---
    var previewUrl by mutableStateOf<String?>(null)
        private set
    /**
     * Sets null if no page has been checked yet.
     */
    fun showPreview() { previewUrl = pcLastUrl }
    /** Opens the plain Cardmarket site (not a specific product page) - use this
     * to log in rather than for any particular card. */
    fun openCardmarketLogin() { previewUrl = "https://www.cardmarket.com/en/Pokemon" }
    fun closePreview() { previewUrl = null }
}
