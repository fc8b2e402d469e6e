package com.garvoza.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.garvoza.app.data.CardCandidate
import com.garvoza.app.data.JapaneseSets
import com.garvoza.app.net.CardmarketChallengeException
import com.garvoza.app.net.CardmarketRateLimitedException
import com.garvoza.app.net.CardmarketReader
import com.garvoza.app.net.ServerClient
import com.garvoza.app.net.TcgdexClient
import com.garvoza.app.scan.ParsedCard
import com.garvoza.app.util.AppLog

// Members used here but declared elsewhere in the class:
//   fun toast(msg: String)
//   val cardLanguage: CardLanguage
//   val dbLanguage: String
//   var scanFields: SearchFields
//   fun searchScanFields()
//   private fun enrichAsian(parsed: ParsedCard): ParsedCard
//   private fun rank(list: List<CardCandidate>, parsed: ParsedCard): List<CardCandidate>
//   private fun setChallengeRequest(request: ChallengeRequest)
class AppViewModel(application: Application) : AndroidViewModel(application) {

    /** Gedeelde serverdienst. */
    private val server = ServerClient()

    /** Laatste zoekopdracht. */
    private var lastSearch: ParsedCard? = null
    private val reader = CardmarketReader()

    /**
     * Zoekt kandidaatkaarten voor een geparseerde kaart.
     *
     * Eerst TCGdex, zo nodig in de terugvaltaal. Geeft dat niets bruikbaars, dan volgen
     * in deze volgorde: sets met hetzelfde totaal, gedeelde koppelingen van de server,
     * de Cardmarket-sets van een Japanse set, de Engelse tegenhanger, de vintage-sets en
     * Cardmarket via de setcode. [onStatus] meldt de voortgang.
     */
    private suspend fun searchCandidates(
        parsed0: ParsedCard,
        onStatus: (String) -> Unit,
        fromScan: Boolean = false,
    ): List<CardCandidate> {
        // Aziatische kaartgegevens aanvullen vóór het zoeken.
        val parsed = enrichAsian(parsed0)

        val lang = dbLanguage
        var tcgdex = try { TcgdexClient.search(parsed.names, parsed.number, parsed.setCode, parsed.hp, lang) }
            catch (e: Exception) { AppLog.error("TCGdex zoeken mislukt ($lang)", e); null }
        AppLog.info("TCGdex ($lang): ${tcgdex?.size ?: "fout"} kandidaten voor ${parsed.setCode} ${parsed.number}")

        // Niets gevonden: probeer de terugvaltaal.
        val fallbackLang = cardLanguage.fallbackDb
        if (fallbackLang != null && tcgdex.isNullOrEmpty()) {
            // A failing fallback keeps the previous value (null or empty), so an error here never
            // hides a primary result. This also runs when the primary search returned an empty
            // list, not only when it failed.
            runCatching { TcgdexClient.search(parsed.names, parsed.number, parsed.setCode, parsed.hp, fallbackLang) }
                .getOrNull()?.let { tcgdex = it }
            AppLog.info("TCGdex ($fallbackLang, terugval): ${tcgdex?.size ?: "fout"} kandidaten")
        }
        // De effectieve setcode: eerst gelezen, anders uit het totaal achterhaald.
        var code: String? = parsed.setCode?.trim()?.uppercase()
        val number = parsed.number

        // Bewaar de laatste zoekopdracht.
        lastSearch = parsed
        var weak: List<CardCandidate>? = null

        // Alleen naamtreffers zonder passende set: eerst de andere routes proberen.
        if (cardLanguage.asianCodes && !tcgdex.isNullOrEmpty()) {
            val codes = code?.let { listOf(it) + TcgdexClient.codeFallbacks(it) }.orEmpty()
            val wantedNr = number?.let { TcgdexClient.normalizeNumber(it) }

            // Een kandidaat is een sterke treffer als set en kaartnummer kloppen.
            fun strong(c: CardCandidate): Boolean {
                val setOk = codes.any { it.equals(c.setCode, true) }
                // A missing number accepts any card number; only the set has to match.
                val nrOk = wantedNr == null ||
                    (c.cardNumber?.let { TcgdexClient.normalizeNumber(it) } == wantedNr)
                // Without a set code nothing counts as strong, so name-only hits are always
                // deferred.
                return code != null && setOk && nrOk
            }

            // When none of the hits is strong, they are parked in weak and tcgdex becomes empty,
            // so the later routes still run. weak is only returned at the end, if every other
            // route finds nothing.
            if (tcgdex.none { strong(it) }) {
                weak = tcgdex; tcgdex = emptyList()
                AppLog.info("TCGdex: alleen zwakke naamtreffers (${weak.size}), eerst andere routes")
            }
        }

        // tcgdex == null means the search threw, and empty means it ran and found nothing. Every
        // later route requires non-null, so a failed search goes straight to the connection toast
        // at the end.
        if (tcgdex != null && tcgdex.isEmpty() && cardLanguage.asianCodes && code == null &&
            number != null && parsed.total != null
        ) {
            // Geen zichtbare code: zoek de set met precies zoveel kaarten.
            val sized = parsed.total!!.trimStart('0').toIntOrNull()?.let {
                runCatching { TcgdexClient.setsWithTotal(it, lang) }.getOrDefault(emptyList())
            } ?: emptyList()
            AppLog.info("Geen setcode, totaal ${parsed.total} → sets met zoveel kaarten: ${sized.map { it.id }}")
            // At most four sets get an extra search each, and the first set that yields a filtered
            // match wins.
            val exact = sized.take(4).firstNotNullOfOrNull { set ->
                val found = runCatching { TcgdexClient.search(parsed.names, number, set.id, parsed.hp, lang) }
                    .getOrDefault(emptyList())
                    .filter { it.id.substringAfter(':').substringBeforeLast('-').equals(set.id, true) ||
                        set.id.equals(it.setCode, true) }
                if (found.isNotEmpty()) set to found else null
            }
            if (exact != null) {
                toast("Setcode niet gelezen; op basis van ${parsed.total} kaarten is dit ${exact.first.id} (${exact.first.name}).")
                return rank(exact.second, parsed)
            }
            // Geen treffer: neem de eerste set met een Engelse tegenhanger als code.
            val hit = sized.firstOrNull { JapaneseSets.counterpart(it.id) != null }
            if (hit != null) {
                // The inferred code replaces the missing one, so the server-link, Cardmarket and
                // counterpart routes below use it. The scan fields only show it when the search
                // came from a scan.
                code = hit.id.uppercase()
                if (fromScan) scanFields = scanFields.copy(setCode = hit.id)
                toast("Setcode niet gelezen; op basis van ${parsed.total} kaarten lijkt dit ${hit.id} (${hit.name}).")
            }
        }
        // Gedeelde koppelingen van de server voor deze code en dit nummer.
        if (tcgdex != null && tcgdex.isEmpty() && code != null && number != null) {
            val shared = runCatching { server.findLinks(lang, code, number) }.getOrDefault(emptyList())
            AppLog.info("Gedeelde koppelingen voor $lang $code $number: ${shared.size}")
            // Server links win over all later routes and are returned without ranking.
            if (shared.isNotEmpty()) return shared
        }

        // Japanse kaart buiten TCGdex: op Cardmarket zoeken in de bijbehorende sets.
        val cmSets = if (cardLanguage.asianCodes && code != null) JapaneseSets.cardmarketSets(code)
            else emptyList()
        if (tcgdex != null && tcgdex.isEmpty() && cmSets.isNotEmpty() && number != null) {
            // distinct keeps first-seen order, so the two names tried below are the parsed Latin
            // names before the detected species.
            val names = (parsed.names.filter { n -> n.any { it in 'A'..'z' } } +
                TcgdexClient.englishSpeciesIn(parsed.rawText) +
                parsed.names.flatMap { TcgdexClient.englishSpeciesIn(it) }).distinct()
            if (names.isEmpty()) {
                toast("Set $code staat op Cardmarket als '${cmSets.first()}'. " +
                    "Vul de Pokémonnaam in (Engels of Japans), dan zoek ik de kaart daar.")
                return emptyList()
            }
            try {
                for (setName in cmSets) {
                    // Each set and name pair is one Cardmarket request, so only the first two
                    // names are tried per set.
                    for (name in names.take(2)) {
                        onStatus("Zoeken op Cardmarket in $setName…")
                        val url = reader.findProductUrl(setName, name, number)
                        if (url != null) {
                            AppLog.info("Japanse set $code op Cardmarket ($setName): $url")
                            return listOf(CardCandidate(
                                "cm:$url", name, number, "$setName (Japans)", code, parsed.total,
                                null, null, null, url, null, null,
                            ))
                        }
                    }
                }
                AppLog.info("Japanse set $code: $names $number niet gevonden op Cardmarket in $cmSets")
            } catch (e: CardmarketChallengeException) {
                // The retry after the challenge reruns searchScanFields, not this call with its
                // current arguments. Returning here skips every later route.
                setChallengeRequest(ChallengeRequest(e.url) { searchScanFields() })
                return emptyList()
            } catch (e: CardmarketRateLimitedException) {
                toast(e.message ?: "Cardmarket blokkeert tijdelijk.")
                return emptyList()
            } catch (e: Exception) { AppLog.error("Cardmarket zoeken in Japanse set mislukt", e) }
        }

        // Japanse set zonder kaarten in TCGdex: zoek in de Engelse tegenhanger.
        val counterpart = code?.let { JapaneseSets.counterpart(it) }
        if (tcgdex != null && tcgdex.isEmpty() && counterpart != null) {
            val names = (parsed.names.filter { n -> n.any { it in 'A'..'z' } } +
                TcgdexClient.englishSpeciesIn(parsed.rawText) +
                parsed.names.flatMap { TcgdexClient.englishSpeciesIn(it) }).distinct()
            AppLog.info("Japanse set $code zonder kaarten in TCGdex → ${counterpart.primary} op naam $names")
            if (names.isEmpty()) {
                toast("Japanse set $code staat niet in de database. " +
                    "Vul de Pokémonnaam in (Engels of Japans), dan zoek ik de kaart.")
                return emptyList()
            }
            onStatus("Zoeken in de Engelse uitgave…")
            val found = runCatching { TcgdexClient.searchCounterpart(names, counterpart.primary, counterpart.era) }
                .onFailure { AppLog.error("Engelse tegenhanger zoeken mislukt", it) }
                .getOrNull()
            AppLog.info("Engelse tegenhanger: ${found?.size ?: "fout"} kandidaten")
            if (!found.isNullOrEmpty()) {
                return found.map { it.copy(setName = "${it.setName} · Japans $code") }
            }
        }

        // Oude Japanse kaart zonder nummer: zoek in de Engelse vintage-sets.
        if (tcgdex != null && tcgdex.isEmpty() && cardLanguage.asianCodes &&
            (parsed.vintage || (code == null && number == null && JapaneseSets.isVintage(parsed.rawText)))
        ) {
            val names = (TcgdexClient.englishSpeciesIn(parsed.rawText) +
                listOfNotNull(parsed.pokedex?.let { TcgdexClient.englishNameForDex(it) }) +
                parsed.names.filter { n -> n.any { it in 'A'..'z' } }).distinct()
            AppLog.info("Vintage Japans (No.${parsed.pokedex}/LV.) → Engelse sets ${JapaneseSets.VINTAGE_ERA} op naam $names")
            if (names.isEmpty()) {
                toast("Oude Japanse kaart zonder nummer, maar de naam is niet gelezen. " +
                    "Vul de Pokémonnaam in, dan zoek ik in de sets van 1999–2001.")
                return emptyList()
            }
            onStatus("Zoeken in de Engelse uitgaven van 1999–2001…")
            val found = runCatching { TcgdexClient.searchCounterpart(names, emptyList(), JapaneseSets.VINTAGE_ERA) }
                .onFailure { AppLog.error("Vintage zoeken mislukt", it) }
                .getOrNull()
            AppLog.info("Vintage: ${found?.size ?: "fout"} kandidaten")
            if (!found.isNullOrEmpty()) {
                toast("Oude Japanse kaart zonder nummer: kies hieronder de juiste set (Base, Jungle, Fossil…).")
                return found.map { it.copy(setName = "${it.setName} · Japans (oud)") }
            }
        }

        // Chinese kaart: op Cardmarket zoeken via de setcode.
        if (tcgdex != null && tcgdex.isEmpty() && code != null && number != null &&
            (cardLanguage.db.startsWith("zh") || Regex("""^C(?:BB|SV)\d{1,2}C$""").matches(code))
        ) {
            try {
                onStatus("Zoeken op Cardmarket…")
                val found = reader.findBySetCode(code, number) { onStatus(it) }
                // found.first is used as the set name for every candidate.
                if (found != null && found.second.isNotEmpty()) {
                    return found.second.map { card ->
                        CardCandidate(
                            "cm:${card.url}", card.title.replace(Regex("""\s*\([^()]*\)\s*$"""), "").trim(),
                            number, found.first, code, parsed.total, null, null, null, card.url, null, null,
                        )
                    }
                }
            } catch (e: CardmarketChallengeException) {
                setChallengeRequest(ChallengeRequest(e.url) { searchScanFields() })
                return emptyList()
            } catch (e: CardmarketRateLimitedException) {
                toast(e.message ?: "Cardmarket blokkeert tijdelijk.")
                return emptyList()
            } catch (e: Exception) { AppLog.error("Cardmarket zoeken op setcode mislukt", e) }
        }

        // Enkel zwakke treffers: mens moet het bevestigen.
        if (tcgdex != null && tcgdex.isEmpty() && weak != null) {
            val where = if (code == null) "Deze kaart" else "Set $code"
            toast("$where staat niet in de kaartdatabase; dit zijn kaarten met dezelfde naam uit andere sets. " +
                "Staat hij er niet tussen, voeg hem dan toe en koppel hem zelf op Cardmarket.")
            return rank(weak, parsed)
        }
        // This ranks even an empty list, so the toast below is reached only when both TCGdex
        // searches threw.
        tcgdex?.let { return rank(it, parsed) }

        toast("Kaarten zoeken lukt niet. Controleer je internetverbinding.")
        return emptyList()
    }

}
