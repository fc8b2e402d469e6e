package com.garvoza.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.garvoza.app.data.CONDITION_FACTORS
import com.garvoza.app.data.CONDITION_LABELS
import com.garvoza.app.data.InventoryItem
import com.garvoza.app.data.Listing
import com.garvoza.app.data.conditionAtLeast
import com.garvoza.app.data.conditionCode
import com.garvoza.app.net.CardmarketPage
import com.garvoza.app.net.CardmarketReader
import com.garvoza.app.util.AppLog
import com.garvoza.app.util.euro
import kotlin.jvm.internal.Ref

class AppViewModel(application: Application, private val reader: CardmarketReader) : AndroidViewModel(application) {

    enum class StampFilter { EXCLUDE, ALL, ONLY }

    // Losse aanbiedingen in minstens de gevraagde staat, goedkoopste eerst. Met exactOnly telt alleen precies
    // die staat; is die er niet, dan komt een schatting in fallback en geeft dit null.
    private fun pick(
        condition: String, exactOnly: Boolean, fallback: Ref.ObjectRef<LiveResult?>,
        stamp: StampFilter, p: CardmarketPage, scope: String,
    ): LiveResult? {
        // Graded slabs never count here; only raw cards that pass the stamp filter.
        val raw = p.listings.filter { it.grade == null && commentOk(it.sellerComment, stamp) }
        val own = raw.filter { conditionAtLeast(it.condition, condition) }.sortedBy { it.price }
        if (own.size < raw.size) {
            AppLog.info("Staatfilter: ${raw.size - own.size} van ${raw.size} aanbiedingen onder $condition weggelaten ($scope)")
        }
        if (own.isEmpty()) return null
        if (!exactOnly) return LiveResult(p, own, false, scope = scope)
        val exact = own.filter { conditionCode(it.condition) == condition }
        if (exact.isNotEmpty()) {
            val label = CONDITION_LABELS[condition] ?: condition
            val better = own.size - exact.size
            // The note appears only when listings in better condition were left out.
            val note = if (better > 0) "Alleen aanbiedingen in precies $condition ($label) geteld. Cardmarket toont '$condition of beter': ${own.size} aanbiedingen vanaf ${euro(own.first().price)}, waarvan $better in betere staat." else null
            return LiveResult(p, exact, false, note = note, scope = scope)
        }
        // Only the first scope without an exact match sets the estimate; later scopes keep it.
        // Returning null lets the caller try the next scope.
        if (fallback.element == null) fallback.element = conditionEstimate(p, own, condition, scope)
        return null
    }

    // Schat de prijs in de gevraagde staat vanuit de aanbieding die na omrekening met de staatfactoren het goedkoopst is.
    private fun conditionEstimate(p: CardmarketPage, own: List<Listing>, condition: String, scope: String): LiveResult {
        val target = CONDITION_FACTORS[condition] ?: 1.0
        // Picks the listing whose price, scaled by target factor over its own factor, is lowest. A
        // listing with an unknown condition code counts with factor 1.0.
        val best = own.minBy { it.price * target / (CONDITION_FACTORS[conditionCode(it.condition)] ?: 1.0) }
        val from = conditionCode(best.condition) ?: "NM"
        // Rounds to cents; Math.rint sends exact halves to the even neighbour. With a target
        // factor of 0.5, a listing at factor 0.8 and 10.00 gives 6.25.
        val est = Math.rint(best.price * target / (CONDITION_FACTORS[from] ?: 1.0) * 100) / 100.0
        // toInt truncates, so 0.5 / 0.8 gives 62 rather than 63.
        val pct = (target / (CONDITION_FACTORS[from] ?: 1.0) * 100).toInt()
        val label = CONDITION_LABELS[condition] ?: condition
        return LiveResult(
            p, own, false, scope = scope, conditionEstimate = est,
            conditionNote = "Geen $label te koop; geschat als $pct% van de goedkoopste $from (${euro(best.price)}).",
        )
    }

    // Zonder staatfilter opnieuw lezen: losse aanbiedingen in elke staat, plus alle slabs van de al gelezen pagina's.
    private suspend fun rawFallback(
        s: String, language: String, firstEdition: Boolean, reverseHolo: Boolean,
        stamp: StampFilter, seen: List<CardmarketPage>,
    ): LiveResult {
        // The null arguments drop the condition filter, so every condition comes back.
        val any = reader.read(s, null, languageFilter(language), null, firstEdition = firstEdition, reverseHolo = reverseHolo)
        val anyRaw = any.listings.filter { it.grade == null && commentOk(it.sellerComment, stamp) }.sortedBy { it.price }
        // The same slab can show up on several pages; seller, price and comment together mark
        // duplicates.
        val slabs = (seen + any).flatMap { it.listings }
            .filter { it.grade != null }
            .distinctBy { Triple(it.sellerName, it.price, it.sellerComment) }
            .sortedBy { it.price }
        // relaxed is true only when at least one raw listing exists; otherwise only slabs are
        // carried.
        return LiveResult(any, anyRaw, false, slabs, scope = "EU", relaxed = anyRaw.isNotEmpty())
    }

    /**
     * Branch order matters: an outlier beats an estimate, which beats relaxed. Every non-graded
     * branch clears estimate and note.
     */
    fun itemWithResult(item: InventoryItem, r: LiveResult): InventoryItem = when {
        r.outlier -> applyListings(item, r.listings, r.page).copy(
            conditionEstimate = null, estimateSource = null,
            conditionNote = "Alleen aanbod van ${euro(r.lowest)} (${r.lowestLocation ?: r.scope}) – ver boven trend/gemiddelde, dus de trend wordt gebruikt.",
            scope = r.scope, estimate = null, note = null,
        )
        r.conditionEstimate != null -> applyListings(item, r.listings, r.page).copy(
            conditionEstimate = r.conditionEstimate, estimateSource = null,
            conditionNote = r.conditionNote, scope = r.scope, estimate = null, note = null,
        )
        r.relaxed -> applyListings(item, r.listings, r.page).copy(
            conditionEstimate = null, estimateSource = null,
            conditionNote = "Nergens in Europa een losse kaart in ${item.condition} te koop. Goedkoopste in mindere staat: ${euro(r.lowest)} (${conditionCode(r.listings.first().condition) ?: r.listings.first().condition}, ${r.lowestLocation ?: "EU"}). De trend wordt gebruikt.",
            scope = r.scope, estimate = null, note = null,
        )
        r.listings.isNotEmpty() -> applyListings(item, r.listings, r.page)
            .copy(conditionNote = null, scope = r.scope, estimate = null, note = null)
        r.graded -> applyListings(item, emptyList(), r.page).copy(
            otherSlabs = r.otherSlabs.take(10), conditionNote = null, scope = r.scope,
            estimate = r.estimate, note = r.note,
        )
        else -> applyListings(item, emptyList(), r.page)
            .copy(conditionNote = null, scope = r.scope, estimate = null, note = null)
    }

    private suspend fun fetchLive(item: InventoryItem): InventoryItem {
        val url = item.cardmarketUrl ?: error("Niet gekoppeld aan Cardmarket.")
        var working = item
        var r = livePrices(url, item.graded, item.grader, item.grade, item.condition, item.language, item.firstEdition, item.reverseHolo)
        // Nummercheck: klopt het gedrukte kaartnummer niet met de inventory, zoek dan de juiste variant.
        if (!item.cmVerified && !codeMatches(item.number, r.page.printedCode)) {
            val fixed = findRightVersion(item.setName, item.name, item.number, url) { u ->
                livePrices(u, item.graded, item.grader, item.grade, item.condition, item.language, item.firstEdition, item.reverseHolo)
            }
            if (fixed != null) {
                // Setting cmVerified skips this number check on later fetches.
                working = working.copy(cardmarketUrl = fixed.first, cmVerified = true)  // juiste variant gevonden → als geverifieerd markeren
                r = fixed.second
            } else throw CardmarketMismatchException(r.page.printedCode ?: "?")
        }
        // Prijs delen, behalve bij reverse holo, mindere staat of staat 'ALL'
        if (!item.reverseHolo && !r.relaxed && item.condition != "ALL")
            // The page's product id wins over the stored one.
            sharePrice(r.page.idProduct ?: item.idProduct, r, item.condition, item.language, item.firstEdition,
                item.gradeLabel)
        // Uses working, so a corrected URL and cmVerified carry into the result.
        return itemWithResult(working, r)
    }

}
