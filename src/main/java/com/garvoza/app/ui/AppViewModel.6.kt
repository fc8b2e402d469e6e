package com.garvoza.app.ui

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garvoza.app.data.CardCandidate
import com.garvoza.app.data.InventoryItem
import com.garvoza.app.data.InventoryRepository
import com.garvoza.app.data.ItemOptions
import com.garvoza.app.data.LANGUAGES
import com.garvoza.app.data.Listing
import com.garvoza.app.net.CardmarketPage
import com.garvoza.app.net.PriceHistory
import com.garvoza.app.net.ServerClient
import com.garvoza.app.net.TcgdexClient
import com.garvoza.app.scan.ParsedCard
import com.garvoza.app.util.AppLog
import java.io.File
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    lateinit var repo: InventoryRepository
    private lateinit var historyState: MutableState<Pair<Long, PriceHistory?>?>
    private lateinit var refreshingIdsState: MutableState<Set<String>>
    private lateinit var bulkProgressState: MutableState<String?>
    private lateinit var server: ServerClient
    private var lastSearch: ParsedCard? = null

    fun getHistory(): Pair<Long, PriceHistory?>? = historyState.value
    private fun setHistory(pair: Pair<Long, PriceHistory?>?) { historyState.value = pair }

    fun loadHistory(idProduct: Long) {
        val current = getHistory()
        // A failed fetch is stored as (id, null), so later calls for the same product do not retry
        // it.
        if (current != null && current.first == idProduct) return // al geladen
        viewModelScope.launch {
            val hist = runCatching { server.priceHistory(idProduct) }
                .onFailure { AppLog.error("Prijsverloop ophalen mislukt", it) }
                .getOrNull()
            // The pair is stored even when hist is null, so callers can tell that loading for this
            // id has finished.
            setHistory((idProduct to hist))
        }
    }

    /**
     * Een gevonden/gekozen kaart deelt de Cardmarket-link met andere bezoekers.
     * Gedeeld wordt alleen als de laatste zoekopdracht een set en nummer had,
     * de kaart via Cardmarket gevonden is en er is ingelogd.
     */
    internal fun shareFoundCard(c: CardCandidate, cmUrl: String?, image: String?) {
        val scan = lastSearch ?: return
        if (scan.setCode == null || scan.number == null) return
        val set = scan.setCode.trim().uppercase()
        val nr = scan.number
        // Buiten TCGdex (externe provider of Japanse Cardmarket): delen via Cardmarket.
        val viaCardmarket = c.id.startsWith("cm:") || c.setName.contains("· Japans")
        if (!viaCardmarket) return
        if (server.account == null) return // niet ingelogd: niets te delen
        viewModelScope.launch {
            server.shareLink(dbLanguage, set, nr, c, cmUrl, image)
        }
    }

    /** Sorteer zo dat kandidaten die exact op het gelezen nummer passen bovenaan staan. */
    private fun rank(list: List<CardCandidate>, parsed: ParsedCard): List<CardCandidate> {
        // Leading zeros are dropped so that, for example, "007" compares as "7".
        val nr = parsed.number?.uppercase()?.trimStart('0')
        val sc = parsed.setCode?.uppercase()
        return list.sortedByDescending { c ->
            var score = 0
            // A number match scores 2 and a set match scores 1, so a number match always outranks
            // a set match. Both give 3, number only 2, set only 1. The sort is stable, so ties
            // keep their incoming order.
            if (nr != null && TcgdexClient.normalizeNumber(c.number) == nr) score += 2
            if (sc != null && c.setCode.equals(sc, ignoreCase = true)) score += 1
            score
        }
    }

    fun addCandidate(candidate: CardCandidate, options: ItemOptions, photoPath: String?, fromScan: Boolean) {
        if (blockedNow()) return
        // "ALL" is valid only as a search filter, never as a stored condition.
        if (options.condition == "ALL") {
            toast("Kies eerst een staat (NM, LP…): een kaart zonder staat kan niet in de voorraad. 'Alle staten' is alleen om te zoeken."); return
        }
        viewModelScope.launch { addCandidateInternal(fromScan, candidate, options, photoPath) }
    }

    fun saveItem(item: InventoryItem, refresh: Boolean = false) {
        if (blockedNow()) return
        if (item.condition == "ALL") {
            toast("Kies eerst een staat (NM, LP…): een kaart zonder staat kan niet in de voorraad. 'Alle staten' is alleen om te zoeken."); return
        }
        viewModelScope.launch {
            repo.upsert(item)
            // The refresh starts only after the upsert has finished, and it gets a copy with
            // minPrice and avgTop3 cleared.
            if (refresh) refreshPrices(item.copy(minPrice = null, avgTop3 = null))
        }
    }

    fun deleteItem(id: String) {
        if (blockedNow()) return
        viewModelScope.launch {
            val item = repo.get(id)
            if (item?.photoPath != null) {
                val dir = File(getApplication<Application>().filesDir, "photos").canonicalFile
                // canonicalFile resolves ".." and symlinks, so a path that only looks like it is
                // under photos is not deleted. Files in subfolders of photos are not deleted
                // either.
                val f = File(item.photoPath).canonicalFile
                // Verwijder alleen bestanden die echt binnen de foto-map vallen.
                if (f.parentFile == dir) runCatching { f.delete() }
            }
            // The record is deleted even if deleting the photo failed.
            repo.delete(id)
            toast("Verwijderd.")
        }
    }

    fun getRefreshingIds(): Set<String> = refreshingIdsState.value
    private fun setRefreshingIds(value: Set<String>) { refreshingIdsState.value = value }

    fun getBulkProgress(): String? = bulkProgressState.value
    private fun setBulkProgress(value: String?) { bulkProgressState.value = value }

    // Gegradeerde kaarten worden als NM geprijsd.
    private fun conditionFor(item: InventoryItem) = if (item.graded) "NM" else item.condition
    private fun languageFor(item: InventoryItem): String? =
        if (settings.matchLanguage && item.language in LANGUAGES) item.language else null

    private fun applyListings(item: InventoryItem, listings: List<Listing>, page: CardmarketPage? = null): InventoryItem {
        val sorted = listings.sortedBy { it.price }
        val minPrice = sorted.firstOrNull()?.price
        // This is the mean of at most the three cheapest offers. Prices 1.00, 2.00, 6.00, 9.00
        // give 3.00. With no listings, both this and minPrice are null.
        val avgTop = sorted.take(3).takeIf { it.isNotEmpty() }?.map { it.price }?.average()
        val listingCount = sorted.size
        val sample = sorted.take(10)
        val now = System.currentTimeMillis()
        // Een URL met idProduct= overschrijft de bestaande link niet.
        val cmUrl = page?.canonicalUrl?.takeUnless { it.contains("idProduct=") }
            ?: item.cardmarketUrl
        return item.copy(
            minPrice = minPrice,
            avgTop3 = avgTop,
            listingCount = listingCount,
            sampleListings = sample,
            lastRefreshed = now,
            // Trend/afbeelding/id uit de productpagina; image nooit overschrijven
            // als we er al een hebben.
            trendPrice = page?.trendFor(item.reverseHolo) ?: item.trendPrice,
            imageUrl = item.imageUrl ?: page?.imageUrl,
            cardmarketUrl = cmUrl,
            idProduct = page?.idProduct ?: item.idProduct,
        )
    }
}
