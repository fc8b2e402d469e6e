/*
 * Renders the price section of a card preview inside a Column, using only its parameters and the
 * view model's settings. It keeps no state of its own, so every recomposition rebuilds the output
 * from the preview state, the chosen item options, the live result and the card candidate. With a
 * live result it shows the lowest offer with a condition and language label, notes on where the
 * offer came from, the trend and 30-day average, the suggested price, and rows for the cheapest
 * listings and slabs. Without a result it shows either a placeholder line or the candidate's
 * stored trend price.
 */
package com.garvoza.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.garvoza.app.data.CONDITION_ANY
import com.garvoza.app.data.CONDITION_FACTORS
import com.garvoza.app.data.CardCandidate
import com.garvoza.app.data.ItemOptions
import com.garvoza.app.util.euro

/**
 * The error banner and the missing-grade prompt are drawn before the result check, so they appear
 * whether or not a live result exists; suggested adds its own divider and price line only when it
 * is non-null.
 */
@Composable
internal fun ColumnScope.PreviewSectionContent(
    state: AppViewModel.PreviewState,
    options: ItemOptions,
    result: AppViewModel.LiveResult?,
    candidate: CardCandidate,
    model: AppViewModel,
    suggested: Double?,
) {
    Text("Prijzen", style = MaterialTheme.typography.titleMedium)
    BusyBar(state.status)

    state.error?.let {
        Text("⚠ $it", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        ReportButton(model, Modifier.fillMaxWidth())
    }
    // A graded item with a null or blank grade gets this prompt; the empty-result branch below
    // skips its "no prices" text in the same case, so the two never show together.
    if (options.graded && options.grade.isNullOrBlank()) {
        Text(
            "Vul het cijfer van de slab in om slabprijzen op te halen.",
            style = MaterialTheme.typography.bodySmall,
        )
    }

    result?.let { live ->
        val scope = live.scope
        if (candidate.setName.contains("· Japans")) {
            Text(
                "Cardmarket heeft geen apart Japans product: de Japanse kaart staat onder de Engelse uitgave. De aanbiedingen " +
                    "hieronder zijn gefilterd op taal Japans; trend en 30-dagengemiddelde gelden voor alle talen samen.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        val low = live.lowest
        if (low != null) {
            val cheapest = live.listings.minByOrNull { it.price }
            val lowCond = cheapest?.condition ?: "?"
            // Label for the lowest price when no condition estimate exists. Graded results use
            // grader and grade. A strict search for one condition adds "+" unless that condition's
            // factor is below 1.0; a key missing from CONDITION_FACTORS defaults to 1.0, so it
            // gets the "+". Relaxed or any-condition searches use the cheapest listing's own
            // condition instead.
            val compLabel = when {
                live.graded -> "${options.grader} ${options.grade}"
                // 'ALL': alle staten meegeteld, de conditie komt uit de goedkoopste kaart (lowCond)
                !live.relaxed && options.condition != CONDITION_ANY -> {
                    val f = CONDITION_FACTORS[options.condition] ?: 1.0
                    if (f < 1.0) "${options.condition}, ${options.language}"
                    else "${options.condition}+, ${options.language}"
                }
                else -> "$lowCond, ${options.language}"   // eigenlijke staat van de kaart
            }
            if (options.condition == CONDITION_ANY) {
                Text(
                    "Alle staten meegeteld, zonder conditiefilter; de staat van de goedkoopste staat erbij.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // melding wanneer er vanuit de gekozen regio is uitgebreid
            if (live.relaxed) {
                Text(
                    "Nergens een losse kaart in ${options.condition} of beter. Dit is de goedkoopste losse kaart " +
                        "in een mindere staat (heel Europa).",
                    style = MaterialTheme.typography.bodySmall,
                )
            } else when {
                // Only the non-relaxed case reaches these scope notes; any other scope value shows
                // no extra text.
                scope == "buurlanden" ->
                    Text(
                        "Geen aanbod in ${model.settings.priceCountry}; dit zijn de buurlanden (DE, BE, FR, ES, AT).",
                        style = MaterialTheme.typography.bodySmall,
                    )
                // EU-vangnet alleen tonen als er een land geselecteerd is
                scope == "EU" && model.settings.priceCountry != "any" ->
                    Text(
                        "Geen aanbod in ${model.settings.priceCountry} en de buurlanden; dit is heel Europa.",
                        style = MaterialTheme.typography.bodySmall,
                    )
            }
            // For the fallback scopes the named location of the lowest offer is preferred, with
            // the scope string itself used when that location is null.
            val where = when {
                scope == "buurlanden" || scope == "EU" -> (live.lowestLocation ?: scope)
                else -> scope
            }
            // Geschatte prijs in de gekozen staat; de ruwe goedkoopste staat erbij.
            val est = live.conditionEstimate
            // With a condition estimate, the estimate becomes the highlighted line and the raw
            // lowest is shown unhighlighted with the cheapest listing's condition. Otherwise the
            // lowest itself is highlighted with compLabel.
            if (est != null) {
                PriceLine("Geschat in ${options.condition}", euro(est), true)
                live.conditionNote?.let {
                    Text(text = it, style = MaterialTheme.typography.bodySmall)
                }
                PriceLine("Laagste in $where ($lowCond)", euro(low), false)
            } else {
                PriceLine("Laagste in $where ($compLabel)", euro(low), true)
            }
            if (live.outlier) {
                // The trailing if/else is the last operand of the concatenation, so with reverse
                // holo already on, an empty string is appended and the stamped hint is left out.
                val warn = "⚠ Dit is veel hoger dan de trend en het gemiddelde – " +
                    "waarschijnlijk een uitschieter. De voorgestelde prijs gaat uit van het gemiddelde." +
                    if (options.reverseHolo) "" else " Is jouw kaart een stamped/reverse holo? Zet dan " +
                        "hieronder 'Reverse holo / stamped' aan: dan kijkt de app ook naar 'stamp', 'stamped', " +
                        "'Stempel' of 'sealed' in de omschrijving van de verkoper."
                Text(
                    text = warn,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (live.listings.size > 1) {
                // Averages the first up to three entries in the order the list holds them. With
                // exactly two listings it averages two, and a single listing skips the line
                // because of the size check.
                val avg3 = live.listings.take(3).map { it.price }.average()
                PriceLine("Gem. goedkoopste 3", euro(avg3), false)
            }
            PriceLine("Aantal aanbiedingen", "${live.listings.size}", false)
            live.note?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
        } else {
            // geen aanbod voor deze keuze
            if (live.graded) {
                Text("Geen ${options.grader} ${options.grade} te koop.", style = MaterialTheme.typography.titleSmall)
                live.note?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                live.estimate?.let { PriceLine("Schatting", euro(it), true) }
            } else {
                // This ungraded empty case points to slabs only when otherSlabs has entries; the
                // slab rows themselves are drawn further down through shown.
                val rawMsg = if (live.otherSlabs.isNotEmpty())
                    "Nergens in Europa een losse kaart te koop – alleen slabs (zie hieronder). " +
                        "Zet Slab aan met het juiste cijfer voor een slabprijs."
                else "Geen aanbiedingen gevonden met deze keuzes."
                Text(rawMsg, style = MaterialTheme.typography.bodySmall)
            }
        }

        HorizontalDivider()
        // alleen bij 'reverse holo / stamped' de aparte reverse-holotrend; anders de standaard
        val rhTrend = options.reverseHolo && live.page.reverseTrend != null
        PriceLine(
            label = if (rhTrend) "Trend reverse holo (heel EU)" else "Trend Cardmarket (heel EU)",
            value = euro(live.trend ?: candidate.trendPrice),
            highlight = false,
        )
        live.avg30?.let {
            PriceLine(
                label = if (rhTrend) "Gem. 30 dagen reverse holo" else "Gem. verkoopprijs 30 dagen",
                value = euro(it),
                highlight = false,
            )
        }
        // Zonder aparte reverse-holotrend zijn trend en gemiddelde van de gewone versie; zeg dat erbij.
        if (options.reverseHolo && !rhTrend) {
            Text(
                "Cardmarket heeft geen aparte reverse-holotrend voor deze kaart; trend en gemiddelde " +
                    "zijn van de gewone versie.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (live.graded) {
            Text(
                "Trend en gemiddelde zijn van losse kaarten, niet van slabs.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        suggested?.let { sugg ->
            HorizontalDivider()
            // The markup percent is truncated by toInt, so a setting of 25.9 is labelled "+25%".
            PriceLine("Voorgestelde verkoopprijs (+${model.settings.markupPercent.toInt()}%)", euro(sugg), true)
        }

        // goedkoopste verkopers; zonder los aanbod de slabs op Cardmarket.
        // Is er wel los aanbod, dan staan de slabs er apart onder.
        val shown = live.listings.ifEmpty { live.otherSlabs }
        if (shown.isNotEmpty()) {
            HorizontalDivider()
            Text(
                if (live.listings.isNotEmpty()) "Goedkoopste verkopers"
                else if (live.graded) "Andere slabs op Cardmarket" else "Wel te koop als slab",
                style = MaterialTheme.typography.titleSmall,
            )
            for (lst in shown.take(8)) ListingRow(lst)
        }
        // For an ungraded result that has loose listings, slabs get a separate section of up to
        // four rows, since they were not included in shown.
        if (!live.graded && live.listings.isNotEmpty() && live.otherSlabs.isNotEmpty()) {
            HorizontalDivider()
            Text("Ook te koop als slab", style = MaterialTheme.typography.titleSmall)
            for (s in live.otherSlabs.take(4)) ListingRow(s)
        }
    } ?: run {
        // alleen 'geen prijzen' tonen als er geen fout of wachten is — de foutbanner zegt het al
        if (!state.loading && state.error == null && (!options.graded || !options.grade.isNullOrBlank())) {
            Text("Nog geen prijzen.", style = MaterialTheme.typography.bodySmall)
        }
    }

    // Bekende trendprijs tonen zolang er (nog) geen live-cijfers zijn.
    if (result == null && candidate.trendPrice != null) {
        PriceLine("Trend Cardmarket (heel EU)", euro(candidate.trendPrice), highlight = false)
    }
}
