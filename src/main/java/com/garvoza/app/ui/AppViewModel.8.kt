package com.garvoza.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.garvoza.app.data.CONDITION_FACTORS
import com.garvoza.app.data.Listing
import com.garvoza.app.data.NEIGHBOUR_COUNTRIES
import com.garvoza.app.net.CardmarketPage
import com.garvoza.app.net.CardmarketReader
import com.garvoza.app.scan.GradeParser

// Live price lookup of AppViewModel: reads the card's listings from the marketplace, narrowing
// by country, language and condition, and falls back to neighbouring countries, the whole EU
// and finally raw results when nothing matches.
class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val reader = CardmarketReader()

    enum class StampFilter { EXCLUDE, ALL, ONLY }

    private suspend fun livePricesInner(
        url: String, graded: Boolean, grader: String?, grade: String?, condition: String,
        language: String, firstEdition: Boolean, reverseHolo: Boolean,
        stamp: StampFilter,
    ): LiveResult? {
        // "any" means no country filter, which the fallbacks treat as EU scope.
        val country = settings.priceCountry.takeIf { it != "any" }
        val slabMode = graded && !grader.isNullOrBlank() && !grade.isNullOrBlank()
        // Vaste conditie direct aan Cardmarket meegeven; slabs en "ALL" zonder minimumconditie.
        val minCondHint: String? = if (slabMode || condition == "ALL") null else condition
        val page = reader.read(url, country, languageFilter(language), minCondHint, maxSlabRating = if (slabMode) 6 else 0, firstEdition = firstEdition, reverseHolo = reverseHolo)
        if (!page.countryFilterOk) toast("Let op: landfilter werkte niet volledig; alleen ${country ?: ""}-aanbiedingen getoond.")
        // The chosen country is left out so it is not fetched again.
        val neighbours = NEIGHBOUR_COUNTRIES.filter { it != country }.joinToString(",")

        if (slabMode) {
            val pages = mutableListOf(page)
            var strict = page.listings.filter { GradeParser.matches(it.sellerComment, grader, grade) }
            var usedScope = country ?: "EU"
            if (strict.isEmpty() && country != null && settings.useNeighbours) {
                val nb = reader.read(url, neighbours, languageFilter(language), null, maxSlabRating = 6, firstEdition = firstEdition, reverseHolo = reverseHolo)
                pages.add(nb); strict = nb.listings.filter { GradeParser.matches(it.sellerComment, grader, grade) }; usedScope = "buurlanden"
            }
            // Skipped when no country is set, because the first read already covered the EU.
            if (strict.isEmpty() && country != null) {
                val eu = reader.read(url, null, languageFilter(language), null, maxSlabRating = 6, firstEdition = firstEdition, reverseHolo = reverseHolo)
                pages.add(eu); strict = eu.listings.filter { GradeParser.matches(it.sellerComment, grader, grade) }; usedScope = "EU"
            }
            // The result keeps the home page even when the matches came from a wider scope.
            if (strict.isNotEmpty()) return LiveResult(page, strict.sortedBy { it.price }, true, scope = usedScope)
            // The same listing can appear in the home, neighbour and EU pages, so duplicates are
            // dropped by seller, price and comment before estimating.
            val all = pages.flatMap { it.listings }.filter { it.grade != null }
                .distinctBy { Triple(it.sellerName, it.price, it.sellerComment) }
                .sortedBy { it.gradeRatings.average() }
            // slabMode guarantees grader and grade are non-blank here.
            val (proxy, note) = estimateSlab(all, grader!!, grade!!)
            return LiveResult(page, emptyList(), true, all, proxy, note, usedScope)
        }

        // Niet-graded: zoek per pagina een bruikbaar resultaat, met terugval naar buurlanden/EU.
        val factor = CONDITION_FACTORS[condition] ?: 1.0
        // Unknown conditions get factor 1.0 and are therefore never treated as exact.
        val isExact = factor < 1.0
        var fallback: LiveResult? = null
        fun pick(p: CardmarketPage, scopeName: String): LiveResult? {
            val cm = p.cmPrice
            // stempel-filter: pagina overslaan als het aanbod niet bij het gekozen filter past
            val stamped = p.listings.any { it.isStamped }
            // A single stamped listing marks the whole page as stamped.
            if ((stamp == StampFilter.ONLY && !stamped) || (stamp == StampFilter.EXCLUDE && stamped)) return null
            // resultaat uit losse aanbiedingen, met de Cardmarket-prijs of een eigen anker
            fun buildLocal(l: List<Listing>): LiveResult {
                val anchor = cm ?: fairAnchor(l)
                val note = if (anchor != null) "anker ${fmtLocal(anchor)} · ${countryName(scopeName)}" else null
                return LiveResult(p, l, false, null, anchor, note, scopeName, cm == null, cm, if (cm != null) "Cardmarket · $scopeName" else null, false)
            }
            // resultaat uit slabs, gewaardeerd op de mediaan, met de Cardmarket-prijs als referentie
            fun wrapSlabList(slabs: List<Listing>): LiveResult? {
                if (slabs.isEmpty()) return null
                return LiveResult(p, emptyList(), true, slabs, slabMedianValue(slabs), "grading-prijs · ${countryName(scopeName)}", scopeName, false, cm, if (cm != null) "Cardmarket · $scopeName" else null, true)
            }
            fun slabSlice(): List<Listing>? =
                p.listings.filter { it.gradeRatings.isNotEmpty() }.takeIf { it.isNotEmpty() }
            // bij 'exact' eerst de graded slabs van de pagina proberen
            if (isExact) {
                // Graded slabs stand in for the condition only when stamps are excluded; with
                // ONLY, exact mode never falls through to the raw listings of the page.
                slabSlice()?.let { if (stamp == StampFilter.EXCLUDE) wrapSlabList(it) else null }?.let { return it }
                if (stamp == StampFilter.ONLY) return null
            }
            val exact = p.listings.filter {
                val c = GradeParser.parseRawCondition(it.condition); c != null && c.compareTo(condition) == 0
            }
            if (exact.isNotEmpty()) return buildLocal(exact)
            // Each page that passes the stamp filter but has no listing in exactly the chosen
            // condition overwrites this, so the widest scope searched so far wins.
            fallback = buildLocal(p.listings)
            return null
        }
        pick(page, country ?: "EU")?.let { return it }
        val pages = mutableListOf(page)
        if (country != null && settings.useNeighbours) {
            val nb = reader.read(url, neighbours, languageFilter(language), minCondHint, firstEdition = firstEdition, reverseHolo = reverseHolo); pages.add(nb)
            pick(nb, "buurlanden")?.let { return it }
        }
        if (country != null) {
            val eu = reader.read(url, null, languageFilter(language), minCondHint, firstEdition = firstEdition, reverseHolo = reverseHolo); pages.add(eu)
            pick(eu, "EU")?.let { return it }
        }
        // Takes precedence over rawFallback, which is only reached when every page was skipped by
        // the stamp filter.
        fallback?.let { return it }
        return rawFallback(url, language, firstEdition, reverseHolo, stamp, pages)
    }

}
