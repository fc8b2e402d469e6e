/*
 * Builds the price-check screen entirely from AppViewModel state and writes every edit back to the
 * view model as a copied value. The view model therefore owns the search fields and the filters.
 * The layout switches on pcSelected. With no selection it lists the pcCandidates that
 * searchPriceCheck found. Once a candidate is picked, it shows that card with its Cardmarket
 * offers, an eBay section whose grader, grade and language come from the same filters, and, if the
 * card has a product id, a price history. That history is requested by a LaunchedEffect keyed on
 * the id and shown only when vm.history carries that id.
 */
package com.garvoza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.garvoza.app.data.CONDITIONS
import com.garvoza.app.data.CONDITION_LABELS
import com.garvoza.app.data.LANGUAGES
import com.garvoza.app.data.SELLER_COUNTRIES
import com.garvoza.app.util.euro

/**
 * The price-check tab: find a card by set code, number and name, then read its Cardmarket offers
 * with the filters, its trend, its eBay sales and its price history, without adding it to stock.
 */
@Composable
fun PriceCheckScreen(vm: AppViewModel) {
    // These are read once per composition. The edit lambdas below copy vm.pcFields and
    // vm.pcFilters rather than these locals, so each edit starts from the model's current value.
    val fields = vm.pcFields
    val filters = vm.pcFilters
    val selected = vm.pcSelected
    ScreenScaffold(title = "Prijscheck") { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = fields.setCode, onValueChange = { vm.pcFields = vm.pcFields.copy(setCode = it) },
                        label = { Text("Setcode") }, singleLine = true, modifier = Modifier.weight(1f),
                    )
                    OutlinedTextField(
                        value = fields.number, onValueChange = { vm.pcFields = vm.pcFields.copy(number = it) },
                        label = { Text("Nummer") }, singleLine = true, modifier = Modifier.weight(1f),
                    )
                }
            }
            item {
                OutlinedTextField(
                    value = fields.name, onValueChange = { vm.pcFields = vm.pcFields.copy(name = it) },
                    label = { Text("Naam") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
            }
            item { PriceCheckFilters(vm, filters) }
            item {
                // The button is disabled while pcBusy is set, so a second search cannot be started
                // while one is running.
                Button(onClick = { vm.searchPriceCheck() }, enabled = !vm.pcBusy, modifier = Modifier.fillMaxWidth()) {
                    Text("Zoeken")
                }
            }
            // A status message takes priority over the generic busy text; when neither is set,
            // BusyBar is passed null.
            item { BusyBar(vm.pcStatus ?: if (vm.pcBusy) "Bezig…" else null) }
            if (selected == null) {
                // The empty state needs a finished search with no results, so it never shows
                // before the first search or while one is running.
                if (vm.pcSearched && !vm.pcBusy && vm.pcCandidates.isEmpty()) {
                    item { EmptyState("Geen kaarten gevonden", "Controleer setcode, nummer en naam.") }
                }
                // Candidates are keyed by id, and LazyColumn requires keys to be unique within the
                // list.
                items(vm.pcCandidates, key = { it.id }) { c -> CandidateRow(c, onPick = { vm.selectPriceCheck(c) }) }
            } else {
                // The chosen card is drawn with a no-op onPick and without onQuickAdd, so tapping
                // it does nothing and no add button appears.
                item { CandidateRow(selected, onPick = {}) }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Enabled only once pcLastUrl is set.
                        OutlinedButton(onClick = { vm.showPreview() }, enabled = vm.pcLastUrl != null, modifier = Modifier.weight(1f)) {
                            Text("Open op Cardmarket")
                        }
                        IconButton(onClick = { vm.clearPriceCheckSelection() }) {
                            Icon(Icons.Filled.Close, contentDescription = "Andere kaart kiezen")
                        }
                    }
                }
                item {
                    SectionCard {
                        Text("Cardmarket", style = MaterialTheme.typography.titleMedium)
                        // The fetched pcTrend wins; the candidate's own trendPrice is used only
                        // while pcTrend is null.
                        PriceLine("Trend Cardmarket (heel EU)", euro(vm.pcTrend ?: selected.trendPrice), true)
                        // The first listing is shown as the lowest, so this line relies on
                        // pcListings being ordered cheapest first. With no listings the line is
                        // left out.
                        vm.pcListings.firstOrNull()?.let { PriceLine("Laagste met deze filters", euro(it.price)) }
                        PriceLine("Aantal aanbiedingen", "${vm.pcListings.size}")
                        // At most 20 offers are drawn, while the count above still reports the
                        // full list size.
                        vm.pcListings.take(20).forEach { ListingRow(it) }
                    }
                }
                item {
                    // The slab text is split at its first space. "PSA 10" gives grader "PSA" and
                    // grade "10". "PSA" alone gives grader "PSA" and a blank grade, which ifBlank
                    // turns into null. A null slab gives graded false and both values null, and
                    // language "any" is sent as null.
                    EbaySection(
                        vm, "pc:" + selected.id, selected.name, selected.number, selected.setName,
                        graded = filters.slab != null,
                        grader = filters.slab?.substringBefore(' '),
                        grade = filters.slab?.substringAfter(' ', "")?.ifBlank { null },
                        firstEdition = filters.firstEdition,
                        language = filters.language.takeIf { it != "any" },
                        setCode = selected.setCode,
                    )
                }
                // History is offered only for candidates with an idProduct.
                selected.idProduct?.let { id -> item { PriceHistorySection(vm, id) } }
            }
        }
    }
}

/** Country, language, condition, slab, lowest price and first edition for the offers read. */
@Composable
private fun PriceCheckFilters(vm: AppViewModel, filters: PriceFilters) {
    SectionCard {
        Text("Filters", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Dropdown(
                "Land verkoper", filters.country, SELLER_COUNTRIES,
                { vm.pcFilters = vm.pcFilters.copy(country = it) }, Modifier.weight(1f),
                labelOf = { if (it == "any") "Alle landen" else it },
            )
            // "any" is put in front of LANGUAGES so the filter can be switched off, and the eBay
            // section maps it to null.
            Dropdown(
                "Taal", filters.language, listOf("any") + LANGUAGES,
                { vm.pcFilters = vm.pcFilters.copy(language = it) }, Modifier.weight(1f),
                labelOf = { if (it == "any") "Alle talen" else it },
            )
        }
        // Each choice shows its code followed by its label. A code missing from CONDITION_LABELS
        // shows the code twice, for example "X – X".
        Dropdown(
            "Conditie (minimaal)", filters.condition, CONDITIONS,
            { vm.pcFilters = vm.pcFilters.copy(condition = it) }, Modifier.fillMaxWidth(),
            labelOf = { "$it – ${CONDITION_LABELS[it] ?: it}" },
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Blank text is stored as null rather than "", which is what makes the eBay section
            // treat the card as not graded.
            OutlinedTextField(
                value = filters.slab.orEmpty(),
                onValueChange = { vm.pcFilters = vm.pcFilters.copy(slab = it.ifBlank { null }) },
                label = { Text("Slab (bijv. PSA 10)") }, singleLine = true, modifier = Modifier.weight(1f),
            )
            // The typed text is kept apart, so "2," stays in the field while it is not yet a number.
            var minText by remember { mutableStateOf(filters.minPrice?.toString().orEmpty()) }
            // remember has no key, so minText is taken from filters only when this field first
            // enters composition. Input is cut to 9 characters and a comma becomes a dot, so "2,5"
            // stores 2.5. Text that is not yet a number, such as "2,", sets minPrice to null until
            // it parses.
            OutlinedTextField(
                value = minText,
                onValueChange = {
                    minText = it.take(9)
                    vm.pcFilters = vm.pcFilters.copy(minPrice = minText.replace(',', '.').toDoubleOrNull())
                },
                label = { Text("Vanaf prijs") }, prefix = { Text("€ ") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.weight(1f),
            )
        }
        // Toggling replaces only firstEdition in a copy of the current filters.
        SettingSwitch("1st Edition", "Alleen aanbiedingen van de eerste editie", filters.firstEdition) {
            vm.pcFilters = vm.pcFilters.copy(firstEdition = it)
        }
    }
}

/** The card's price history from the own server, loaded once per product. */
@Composable
private fun PriceHistorySection(vm: AppViewModel, idProduct: Long) {
    // Keyed on idProduct, so loadHistory runs when this section first appears and again only when
    // a different product is shown.
    LaunchedEffect(idProduct) { vm.loadHistory(idProduct) }
    // vm.history pairs a product id with its data. Discarding a pair for another id keeps a
    // previous card's history from showing while the new one loads.
    val loaded = vm.history?.takeIf { it.first == idProduct }
    SectionCard {
        Text("Prijsverloop", style = MaterialTheme.typography.titleMedium)
        // There are three states. No matching pair means still loading, a pair with null data
        // means no history, and data shows the averages and points.
        when (val h = loaded?.second) {
            null -> Text(
                if (loaded == null) "Laden…" else "Geen prijsverloop beschikbaar.",
                style = MaterialTheme.typography.bodySmall,
            )
            else -> {
                PriceLine("Gem. 1 dag", euro(h.avg1))
                PriceLine("Gem. 7 dagen", euro(h.avg7))
                PriceLine("Gem. 30 dagen", euro(h.avg30))
                PriceLine("Trend", euro(h.trend))
                if (h.points.isNotEmpty()) Text("Laagste / trend per dag", style = MaterialTheme.typography.titleSmall)
                // Only the last seven points are listed, each as its day with low and trend.
                h.points.takeLast(7).forEach { p -> PriceLine(p.day, "${euro(p.low)} / ${euro(p.trend)}") }
            }
        }
    }
}
