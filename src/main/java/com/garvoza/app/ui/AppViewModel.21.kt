package com.garvoza.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.garvoza.app.data.CardCandidate
import com.garvoza.app.data.conditionAtLeast
import com.garvoza.app.net.CardmarketChallengeException
import com.garvoza.app.net.CardmarketReader
import com.garvoza.app.net.EbayResult
import com.garvoza.app.scan.GradeParser

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val reader = CardmarketReader(application)

    /** 指定 URL の版で、国・言語・状態・価格・PSA 等の絞り込みを適用して出品一覧を取る。 */
    internal suspend fun runPriceCheck(candidate: CardCandidate, url: String, verified: Boolean = false) {
        setPcSelected(candidate)
        setPcBusy(true)
        setPcStatus("Aanbiedingen ophalen…")
        setPcTrend(null)
        val f = pcFilters
        // "any" becomes null, meaning no country filter.
        val country = if (f.country != "any") f.country else null
        val language = if (f.language != "any") f.language else null
        // スラブ指定は「鑑定会社 グレード」の2語
        val slab = f.slab?.split(" ")?.takeIf { it.size == 2 }
        // A chosen slab replaces the condition filter, so graded listings are never narrowed by
        // condition, either in the URL or locally.
        val minCondition = if (slab == null && f.condition != "ALL") f.condition else null
        // The filtered URL is stored before the fetch, so it is kept even when the read fails.
        setPcLastUrl(reader.filteredUrl(url, country, language, minCondition, f.firstEdition))
        try {
            // With a slab, six extra pages are read because slab matching only happens locally on
            // seller comments.
            val page = reader.read(
                url,
                country,
                language,
                minCondition,
                extraPages = if (slab != null) 6 else 0,
                firstEdition = f.firstEdition,
            )
            // 印刷コードが候補と違えば、正しい版を選ばせる
            if (!verified && !codeMatches(candidate.number, page.printedCode)) {
                toast("Cardmarket-versie klopte niet (" + page.printedCode + " i.p.v. " + candidate.number + "). Kies de juiste versie.")
                setPickerRequest(PickerRequest(candidate.name, PickerTarget.ForPriceCheck(candidate)))
                // Returning here still runs the finally block, so busy and status are cleared.
                return
            }
            val debug = page.debug
            setPcTrend(page.trend)
            if (!page.countryFilterOk) {
                toast("Landfilter werkte niet volledig; alleen " + country + "-aanbiedingen getoond.")
            }
            // Slab matching uses slab[0] as the grading company and slab[1] as the grade.
            val list = page.listings
                .filter { minCondition == null || conditionAtLeast(it.condition, minCondition) }
                .filter { f.minPrice == null || it.price >= f.minPrice }
                .filter { slab == null || GradeParser.matches(it.sellerComment, slab[0], slab[1]) }
            setPcListings(list.sortedBy { it.price })
            if (pcListings.isEmpty()) {
                toast("Geen aanbiedingen gevonden met deze filters." + (if (debug.isNotBlank()) " ($debug)" else ""))
            }
        } catch (e: CardmarketChallengeException) {
            // After the challenge is handled, the price check for this candidate is selected
            // again.
            setChallengeRequest(ChallengeRequest(e.url) { selectPriceCheck(candidate) })
        } catch (e: Exception) {
            toast(e.message ?: "Ophalen mislukt.")
        } finally {
            setPcBusy(false)
            setPcStatus(null)
        }
    }

    /** 価格チェックの選択と一覧をクリア。 */
    fun clearPriceCheckSelection() {
        setPcSelected(null)
        setPcListings(emptyList())
    }

    data class EbayState(
        val key: String,
        val loading: Boolean = false,
        val status: String? = null,
        val result: EbayResult? = null,
        val error: String? = null,
    )

    data class AppUpdate(val versionName: String, val url: String, val notes: String)
}
