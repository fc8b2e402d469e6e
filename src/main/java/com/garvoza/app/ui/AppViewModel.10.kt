package com.garvoza.app.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garvoza.app.data.InventoryItem
import com.garvoza.app.data.InventoryRepository
import com.garvoza.app.net.CardmarketChallengeException
import com.garvoza.app.net.CardmarketRateLimitedException
import com.garvoza.app.util.euro
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val repo = InventoryRepository(application)

    /** True while a price fetch for that item id is in progress. */
    var refreshingIds by mutableStateOf<Set<String>>(emptySet())
        private set

    /**
     * Refreshes prices for one item.
     * quiet=true: no toasts or dialogs; challenge and rate-limit errors are rethrown.
     * quiet=false: toasts, challenges and mismatches are shown.
     */
    private suspend fun refreshPrices(item: InventoryItem, quiet: Boolean = false): Boolean {
        // Items without a URL return without being marked as refreshing.
        if (item.cardmarketUrl == null) return false
        refreshingIds = refreshingIds + item.id
        try {
            // Re-reads the stored item so the fetch starts from its latest fields; falls back to
            // the passed item if the id is no longer stored.
            val fresh = repo.get(item.id) ?: item // latest version as the base
            val updated = fetchLive(fresh)
            // Only the fetched prices are merged onto the version stored at write time, so edits
            // made while the fetch ran are kept.
            repo.update(setOf(item.id)) { current -> current.withPricesFrom(updated) }
            if (!quiet) toast(priceMessage(updated))
            return true
        } catch (e: CardmarketChallengeException) {
            if (quiet) throw e
            // The retry looks the item up by id, so it uses whatever is stored once the challenge
            // is done.
            challengeRequest = ChallengeRequest(e.url) { refreshItem(item.id) }
            return false
        } catch (e: CardmarketRateLimitedException) {
            // Store the reason on the item.
            repo.update(setOf(item.id)) { it.copy(errorMessage = e.message) }
            // The reason is stored before rethrowing, so quiet callers still leave it on the item.
            if (quiet) throw e
            toast(e.message ?: "Cardmarket blokkeert tijdelijk.")
            return false
        } catch (e: CardmarketMismatchException) {
            val msg = "Cardmarket-versie klopte niet (" + e.found +
                " i.p.v. " + item.number.substringBefore('/') + "). Kies de juiste versie."
            // With the URL cleared, later refreshes return false at once until a version is
            // picked.
            repo.update(setOf(item.id)) { it.copy(cardmarketUrl = null, errorMessage = msg) } // the why stays on the item
            if (!quiet) {
                toast(msg)
                pickerRequest = PickerRequest(item.name, PickerTarget.ForItem(item.id))
            }
            return false
        } catch (e: Exception) {
            val msg = e.message ?: "Prijzen ophalen mislukt."
            repo.update(setOf(item.id)) { it.copy(errorMessage = msg) } // the why stays on the item
            if (!quiet) toast(msg)
            return false
        } finally {
            // Runs on every exit, including quiet rethrows, so the item never stays marked as
            // refreshing.
            refreshingIds = refreshingIds - item.id
        }
    }

    /** Builds the toast text for an item's fetched prices (country defaults to EU). */
    private fun priceMessage(item: InventoryItem): String {
        // Graded item without a lowest offer: report the slab estimate instead.
        if (item.graded && item.nlLowest == null) {
            val est = item.slabEstimate?.let { " " + euro(it) + "." } ?: ""
            return (item.name + ": geen " + item.gradeLabel +
                " te koop. " + (item.slabNote ?: "") + est).trim()
        }
        val value = item.unitValue
        // "any" is shown as EU.
        val country = settings.priceCountry.takeIf { it != "any" } ?: "EU"

        return when {
            item.nlLowest == null && value == null ->
                item.name + ": geen " + country + "-aanbod gevonden."
            item.nlLowest == null ->
                item.name + ": geen " + country + "-aanbod, trend " + euro(value) + "."
            value != null && value < settings.threshold ->
                item.name + ": " + euro(value) + " – onder je drempel van " +
                    euro(settings.threshold) + "."
            else ->
                item.name + ": laagste " + country + "-prijs " + euro(item.nlLowest) + "."
        }
    }
    fun refreshItem(id: String) {
        val item = repo.get(id) ?: return
        viewModelScope.launch { refreshPrices(item) }
    }

}
