/*
 * Renders the price part of an item's detail view into the caller's Column. It shows the unit
 * value under a label that names its source, then a sentence on where that price came from.
 * Optional lines follow for purchase profit, the Cardmarket price guide and a warning, then the
 * last-update time and buttons to refresh, open or re-link the card, and finally the cheapest
 * listings. Everything is read from the given InventoryItem and the view model's settings, and
 * each button calls back into the view model. The refreshing flag shows a spinner and disables the
 * refresh button.
 */
package com.garvoza.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvoza.app.data.InventoryItem
import com.garvoza.app.data.percentLabel
import com.garvoza.app.util.dateTime
import com.garvoza.app.util.euro

/**
 * Declared on ColumnScope so its Rows, Texts and buttons go straight into the caller's Column, one
 * under another.
 */
@Composable
internal fun ColumnScope.PriceSection(item: InventoryItem, vm: AppViewModel, refreshing: Boolean, context: Context) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // Branch order sets priority: a lowest offer beats a slab estimate, which beats the
            // trend fallback. An item with both nlLowest and slabEstimate gets the "Laagste op
            // Cardmarket" label.
            val label = when {
                item.nlLowest != null -> "Laagste op Cardmarket (per stuk)"
                item.slabEstimate != null -> "Schatting slab (per stuk)"
                item.usesTrendFallback -> "Trend Cardmarket (per stuk)"
                else -> "Marktwaarde per stuk"
            }
            Text(label, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(euro(item.unitValue), style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.primary)
            // The total is shown only for more than one copy, since with one copy it would equal
            // the unit value.
            if (item.quantity > 1) Text("Totaal ${euro(item.totalValue)}", style = MaterialTheme.typography.bodyMedium)
        }
        if (refreshing) CircularProgressIndicator()
    }
    // Explains where the shown price comes from.
    val sourceLabel = when {
        // This graded case is checked before the neighbouring-country case, so a graded item
        // always names its grade even when priceScope is "buurlanden". A null scope is shown as
        // "EU".
        item.nlLowest != null && item.graded -> "Laagste ${item.gradeLabel}-aanbieding (${item.priceScope ?: "EU"}) · gem. top 3: ${euro(item.nlAverage)}"
        // No offer in the chosen country; the cheapest one came from a
        // neighbouring country.
        item.nlLowest != null && item.priceScope == "buurlanden" -> {
            val country = vm.settings.priceCountry
            // Takes the location of the first listing, the same one shown first in the list at the
            // bottom, and falls back to "?" when it has none.
            val loc = item.nlListings.firstOrNull()?.location ?: "?"
            "Geen aanbod in $country; laagste in de buurlanden ($loc, ${item.condition}+) · gem. top 3: ${euro(item.nlAverage)}"
        }
        // A priceCountry setting of "any" is displayed as "EU".
        item.nlLowest != null -> "Laagste verkoper (${item.priceScope ?: vm.settings.priceCountry.replace("any", "EU")}, ${item.condition}+, zonder slabs) · gem. top 3: ${euro(item.nlAverage)}"
        item.graded && item.slabEstimate != null ->
            "Geen ${item.gradeLabel} te koop. ${item.slabNote ?: ""}"
        // Reached only for graded items with neither a lowest offer nor a slab estimate that have
        // already been priced once. Unpriced graded items fall through to the trend or "Nog geen
        // prijs." text.
        item.graded && item.priceUpdatedAt != null ->
            // Already looked for a real grade; say so instead of implying
            // the sleeved price is the grade's price.
            "Geen ${item.gradeLabel} te koop. ${item.slabNote ?: ""} De waarde is die van een losse kaart – vul zelf een vraagprijs in."
        item.usesTrendFallback ->
            "Geen aanbod in ${vm.settings.priceCountry.replace("any", "EU")} gevonden – dit is de Cardmarket-trendprijs."
        else -> "Nog geen prijs."
    }
    Text(sourceLabel, style = MaterialTheme.typography.bodySmall)
    if (item.graded) {
        // Signal that slab prices come from seller comments.
        Text(
            "Slabprijzen komen uit de opmerkingen van verkopers " +
                "(bijv. \"PSA 10\"). Zonder inloggen ziet Cardmarket maar de " +
                "goedkoopste 50 aanbiedingen; log in bij Instellingen voor meer.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // Needs both a purchase price and a unit value. With paid 10 and value 12.5, profit is 2.5 and
    // gets a leading "+"; a "+" is added only when profit is zero or more. The percentage is
    // appended only when marketProfitPercent is non-null.
    item.purchasePrice?.let { paid ->
        item.unitValue?.let { value ->
            val profit = value - paid
            val pct = item.marketProfitPercent?.let { " (${percentLabel(it)})" }.orEmpty()
            Text(
                "Inkoop ${euro(paid)} · marktwaarde ${if (profit >= 0) "+" else ""}${euro(profit)}$pct",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    // Shown when either the trend or the low guide price exists; any missing guide value is still
    // passed to euro.
    if (item.guideTrend != null || item.guideLow != null) {
        Text(
            "Prijsgids Cardmarket (heel EU): laagste ${euro(item.guideLow)} · " +
                "trend ${euro(item.guideTrend)} · gem. 30 dagen ${euro(item.guideAvg30)}",
            style = MaterialTheme.typography.bodySmall,
        )
    }
    item.priceStatus?.let { status ->
        Text(
            "⚠ $status",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
        )
    }
    Text("Bijgewerkt: ${dateTime(item.priceUpdatedAt)}", style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Disabled while refreshing so a second refresh of this item can't be started from here.
        Button(onClick = { vm.refreshItem(item.id) }, enabled = !refreshing,
            modifier = Modifier.weight(1f)) { Text("Prijs bijwerken") }
        if (item.cardmarketUrl != null) {
            // Opens the stored Cardmarket URL with whatever app handles ACTION_VIEW.
            OutlinedButton(onClick = {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.cardmarketUrl)))
            }, modifier = Modifier.weight(1f)) { Text("Op Cardmarket") }
        }
    }
    // Lets the user pick the matching Cardmarket card by hand.
    TextButton(onClick = { vm.openPickerForItem(item.id) }) {
        // The same picker is used both to link an item for the first time and to replace a wrong
        // link.
        Text(if (item.cardmarketUrl != null) "Verkeerde kaart? Kies opnieuw" else "Koppel aan Cardmarket")
    }
    if (item.nlListings.isNotEmpty()) {
        HorizontalDivider()
        // When a graded item has no lowest offer, these listings are not offers of its grade, so
        // they get a different header. Its null scope falls back to "EU" rather than the country
        // setting.
        Text(
            if (item.graded && item.nlLowest == null) "Andere slabs op Cardmarket (${item.priceScope ?: "EU"})"
            else "Goedkoopste verkopers (${item.priceScope ?: vm.settings.priceCountry.replace("any", "EU")})",
            style = MaterialTheme.typography.titleSmall,
        )
        item.nlListings.forEach { ListingRow(it) }
    }
}
