package com.garvoza.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.garvoza.app.data.LANGUAGES
import com.garvoza.app.data.Listing
import com.garvoza.app.net.CardmarketChallengeException
import com.garvoza.app.net.CardmarketReader
import com.garvoza.app.net.TcgdexClient
import com.garvoza.app.scan.GradeParser
import com.garvoza.app.util.AppLog
import com.garvoza.app.util.euro

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val reader: CardmarketReader
    private val reverseComment = Regex("""\breverse\b|\brh\b""", RegexOption.IGNORE_CASE)
    /** Wat doen met reverse-aanbiedingen bij de reverse holo-toggle? */
    private enum class StampFilter { EXCLUDE, ALL, ONLY }

    /**
     * Als een kaart op een verkeerde Cardmarket-pagina belandt, zoek de juiste versie op.
     * Geeft (juiste URL, juiste prijzen) terug, of null als er geen betere bestaat
     * of het kaartnummer niet klopt.
     */
    private suspend fun findRightVersion(setName: String, name: String, number: String,
                                          wrongUrl: String,
                                          read: suspend (String) -> LiveResult): Pair<String, LiveResult>? {
        val found = runCatching { reader.findProductUrl(setName, name, number) }
        // Een Cardmarket-challenge moet naar boven doorgegeven worden.
        found.exceptionOrNull()?.let { if (it is CardmarketChallengeException) throw it }
        val alt = found.getOrNull()
        // The same URL would only reread the page that was already judged wrong.
        if (alt == null || alt == wrongUrl) return null
        val r = read(alt)
        // This is logged even when the number check below rejects the page.
        AppLog.info("Cardmarket-versie hersteld: $wrongUrl → $alt (${r.page.printedCode})")
        // Gebruik de betere pagina alleen als het kaartnummer erop klopt.
        return if (codeMatches(number, r.page.printedCode)) alt to r else null
    }

    /** Klopt het kaartnummer van de printcode met dat van de scan? */
    private fun codeMatches(number: String, printedCode: String?): Boolean {
        val expected = number.substringBefore('/').trim()
        // A blank scan number or missing printed code counts as a match, so an unreadable page
        // never blocks a result.
        if (expected.isBlank() || printedCode.isNullOrBlank()) return true
        // Only the last whitespace-separated token is compared, so "SV1 025" yields "025" against
        // "25" from "25/198".
        val actual = printedCode.trim().split(Regex("\\s+")).last()
        return TcgdexClient.normalizeNumber(actual) == TcgdexClient.normalizeNumber(expected)
    }

    /** Schat een grading-prijs lineair tussen de omliggende slabs of neem aan de rand de dichtstbijzijnde. */
    private fun estimateSlab(slabs: List<Listing>, grader: String, grade: String):
            Pair<Double?, String?> {
        // A comma decimal like "9,5" becomes 9.5; an unparseable grade returns no price and no
        // message.
        val target = grade.replace(',', '.').toDoubleOrNull() ?: return null to null
        // Input "BECKETT" is compared as "BGS"; other graders are matched case-insensitively
        // through uppercasing.
        val wanted = if (grader.equals("BECKETT", true)) "BGS" else grader.uppercase()
        val perGrade = slabs.mapNotNull { l ->
            val gc = GradeParser.parse(l.sellerComment) ?: return@mapNotNull null
            if (gc.grader != wanted) return@mapNotNull null
            val gv = gc.grade.toDoubleOrNull() ?: return@mapNotNull null
            gv to l.price.toDouble()
        }.groupBy({ it.first }, { it.second }).mapValues { it.value.min() }

        fun label(g: Double): String {
            // Whole grades print without decimals: 10.0 shows as "10", 9.5 as "9.5".
            val n = if (g % 1.0 == 0.0) g.toInt().toString() else g.toString()
            return "$wanted $n (${euro(perGrade[g])})"
        }

        if (perGrade.isEmpty()) {
            val found = slabs.mapNotNull { it.grade }.distinct().take(4)
            return null to if (found.isEmpty()) "Geen slabs gevonden op Cardmarket."
                           else "Geen $wanted-slabs; wel ${found.joinToString(", ")}."
        }
        val lower = perGrade.keys.filter { it < target }.maxOrNull()
        val upper = perGrade.keys.filter { it > target }.minOrNull()
        return when {
            lower != null && upper != null -> {
                val lp = perGrade.getValue(lower); val up = perGrade.getValue(upper)
                // Linear interpolation between the nearest grades: BGS 9 at €100 and BGS 10 at
                // €200 give 100 + 100 × (9.5 − 9) / (10 − 9) = €150 for 9.5.
                val est = lp + (up - lp) * (target - lower) / (upper - lower)
                est to "Schatting tussen ${label(lower)} en ${label(upper)}."
            }
            lower != null ->
                perGrade.getValue(lower) to "Schatting: minimaal ${label(lower)} (geen hoger cijfer te koop)."
            upper != null ->
                perGrade.getValue(upper) to "Schatting: maximaal ${label(upper)} (geen lager cijfer te koop)."
            else -> null to null
        }
    }

    /** Taalfilter: alleen als vergelijken op taal aanstaat en de taal bekend is. */
    private fun languageFilter(language: String): String? =
        if (settings.matchLanguage && language in LANGUAGES) language else null

    /** Live prijsscan via Cardmarket; bij reverse holo zo nodig op omschrijving als het printfilter leeg is. */
    private suspend fun livePrices(s: String, graded: Boolean, grader: String, grade: String,
                                   condition: String, language: String,
                                   firstEdition: Boolean, reverseHolo: Boolean = false): LiveResult {
        if (!reverseHolo) return livePricesInner(s, graded, grader, grade, condition,
                                                 language, firstEdition, false, StampFilter.EXCLUDE)
        // Reverse holo gekozen: eerst via het reverse-printfilter, omschrijving maakt niet uit.
        val filtered = livePricesInner(s, graded, grader, grade, condition, language,
                                       firstEdition, true, StampFilter.ALL)
        // Graded results never fall back to the description search.
        if (!filtered.graded && filtered.listings.isEmpty()) {
            // Printfilter gaf niets: zoek op reverse in de omschrijving binnen deze versie.
            val byComment = livePricesInner(s, graded, grader, grade, condition, language,
                                            firstEdition, false, StampFilter.ONLY)
            AppLog.info("Reverse holo: filter leeg, op omschrijving ${byComment.listings.size} aanbiedingen")
            // The description search wins only when it found listings; either way the result is
            // marked reverse-only.
            return (if (byComment.listings.isNotEmpty()) byComment else filtered).copy(reverseOnly = true)
        }
        return filtered.copy(reverseOnly = true)
    }

    /**
     * A null description never counts as reverse, so EXCLUDE keeps it and ONLY drops it.
     */
    private fun isReverseComment(c: String?): Boolean =
        c != null && reverseComment.containsMatchIn(c)

    private fun commentOk(c: String?, f: StampFilter): Boolean = when (f) {
        StampFilter.EXCLUDE -> !isReverseComment(c)
        StampFilter.ALL -> true
        StampFilter.ONLY -> isReverseComment(c)
    }
}
