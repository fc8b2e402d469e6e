package com.garvoza.app.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garvoza.app.data.InventoryRepository
import com.garvoza.app.data.SettingsStore
import com.garvoza.app.net.CardmarketChallengeException
import com.garvoza.app.net.CardmarketReader
import com.garvoza.app.net.EbayReader
import com.garvoza.app.net.PriceGuide
import com.garvoza.app.net.TcgdexClient
import com.garvoza.app.util.euro
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    val repo = InventoryRepository(application)
    private val settingsStore = SettingsStore(application)
    val reader = CardmarketReader(application)

    var challengeRequest by mutableStateOf<ChallengeRequest?>(null); private set


    fun testReader() {
        // Guard against a second concurrent test. The flag is set within the launch, which starts
        // on the main thread before its first suspension.
        if (readerTesting) return
        viewModelScope.launch {
            readerTesting = true
            val mew199 = "https://www.cardmarket.com/en/Pokemon/Products?idProduct=733794"
            val lines = mutableListOf(
                "Start: Charizard ex (MEW 199), land ${settings.priceCountry}, Engels, NM+")
            // Publish a fresh copy each time, so the state gets a new list value rather than the
            // same list mutated in place.
            readerTestLog = lines.toList()
            try {
                // "any" means no country filter, passed on as null.
                val land = settings.priceCountry.takeIf { it != "any" }
                val page = reader.read(mew199, land, "English", "NM", onLog = { line ->
                    lines += line
                    readerTestLog = lines.toList()
                })
                // Only the first listing is reported, and the detail text stays empty when there
                // are no listings.
                val beste = page.listings.firstOrNull()
                val detail = beste?.let { " (${it.sellerName}, ${it.location ?: "?"})" } ?: ""
                lines += "Resultaat: ${page.listings.size} aanbiedingen, code ${page.printedCode ?: "?"}, " +
                    "laagste ${euro(beste?.price)}$detail"
                lines += page.debug
            } catch (e: CardmarketChallengeException) {
                lines += "Cardmarket-controle bleef hangen → venster wordt geopend."
                // The retry reruns the whole test. By then the finally block has cleared
                // readerTesting, so the guard does not block it.
                challengeRequest = ChallengeRequest(e.url) { testReader() }
            } catch (e: Exception) {
                lines += "Fout: " + (e.message ?: e.javaClass.simpleName)
            } finally {
                readerTestLog = lines.toList()
                readerTesting = false
            }
        }
    }

    /** Cardmarket-controle opgelost: verzoek sluiten en de poging herhalen. */
    fun challengeSolved() { challengeRequest?.let { challengeRequest = null; it.retry() } }

    fun dismissChallenge() { challengeRequest = null }

    // ── Prijsgids (hoogstens om de 12 uur verversen) ────────────────────────
    var guideStatus by mutableStateOf<String?>(null); private set

    fun updateGuide(force: Boolean) {
        viewModelScope.launch {
            val last = settingsStore.getLong("guideFetchedAt")
            // Twelve hours is 43,200,000 ms. A forced call skips this throttle.
            if (!force && System.currentTimeMillis() - last < 12 * 60 * 60 * 1000) return@launch
            // Only cards with a Cardmarket id can be priced. The set removes duplicate ids.
            val ids = repo.items.value.mapNotNull { it.idProduct }.toSet()
            if (ids.isEmpty()) {
                if (force) toast("Nog geen kaarten met Cardmarket-id. Ververs eerst een kaart.")
                return@launch
            }
            guideStatus = "Prijsgids downloaden…"
            try {
                val result = PriceGuide.fetch(ids)
                var applied = 0
                // Cards with no matching price are returned unchanged. `applied` counts only the
                // cards that were updated.
                repo.update(repo.items.value.map { it.id }.toSet()) { item ->
                    val p = item.idProduct?.let { result.prices[it] }
                    if (p == null) item else { applied++
                        item.copy(lowPrice = p.low, trendPrice = p.trend, avg30Price = p.avg30,
                            guideDate = result.createdAt) }
                }
                // Stored only after a successful fetch, so a failure is retried on the next call.
                settingsStore.putLong("guideFetchedAt", System.currentTimeMillis())
                // Bewaar wanneer de gids van Cardmarket zelf stamt.
                result.createdAt?.let { settingsStore.putString("guideDate", it) }
                guideStatus = "Prijsgids van ${result.createdAt?.take(10) ?: "vandaag"}"
                checkPriceAlerts()
                // Toasts appear only on forced runs. Automatic runs report through guideStatus
                // alone.
                if (force) toast("Prijsgids bijgewerkt voor $applied kaarten.")
            } catch (e: Exception) {
                guideStatus = "Prijsgids kon niet worden opgehaald"
                if (force) toast("Prijsgids ophalen mislukt: " + (e.message ?: "onbekende fout"))
            }
        }
    }

    // ── Set-catalogus ───────────────────────────────────────────────────────
    var sets by mutableStateOf<List<TcgdexClient.SetInfo>>(emptyList()); private set


    // ── eBay ────────────────────────────────────────────────────────────────
    private val ebayReader by lazy { EbayReader(getApplication()) }
    var ebay by mutableStateOf<EbayState?>(null); private set

}
