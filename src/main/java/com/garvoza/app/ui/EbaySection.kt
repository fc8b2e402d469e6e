/*
 * Shows one card's sold eBay prices, driven by the view model's single shared eBay state. The
 * composable only reads that state when its key matches this card, and it asks vm.loadEbay to
 * search using all of the card's details. While the search is loading, a busy bar replaces the
 * search button. Once a result exists, the card shows login prompts per site, per-site errors, and
 * then either a no-sales note or the price lines and the ten most recent sales, each opening its
 * listing.
 */
package com.garvoza.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.garvoza.app.util.dateTime
import com.garvoza.app.util.euro

/**
 * Sold prices on eBay for one card, read on request. [key] tells this card's result apart from
 * another card's in the shared vm.ebay; [setCode] is the card's set code for the search;
 * [itemId] names the stock item that keeps the median.
 */
@Composable
fun EbaySection(
    vm: AppViewModel,
    key: String,
    name: String,
    number: String,
    setName: String?,
    graded: Boolean,
    grader: String?,
    grade: String?,
    firstEdition: Boolean,
    language: String? = null,
    setCode: String? = null,
    itemId: String? = null,
) {
    // Another screen's result in the shared state counts as none here: the button then offers a
    // fresh search and nothing below it shows.
    val state = vm.ebay?.takeIf { it.key == key }
    val context = LocalContext.current
    SectionCard {
        Text("Verkocht op eBay", style = MaterialTheme.typography.titleMedium)
        // Comparing with true also covers a null state, which falls through to the search button.
        if (state?.loading == true) {
            BusyBar(state.status ?: "eBay lezen…")
        } else {
            OutlinedButton(
                onClick = {
                    vm.loadEbay(key, name, number, setName, graded, grader, grade, firstEdition, itemId, language, setCode)
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (state == null) "Verkochte prijzen zoeken" else "Opnieuw zoeken") }
        }
        // The error is shown before the result check, so it still appears when the search produced
        // no result at all.
        state?.error?.let { Text("⚠ $it", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        // With no result the rest of the card is skipped; the labelled return leaves only the
        // SectionCard content.
        val result = state?.result ?: return@SectionCard
        for (site in result.needsLogin) {
            TextButton(onClick = { vm.openEbayLogin(site) }) { Text("Inloggen op eBay.$site voor meer verkopen") }
        }
        result.errors.forEach { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
        // The query is echoed so the user can see which search found nothing; the price lines
        // would have no sales to summarise.
        if (result.sales.isEmpty()) {
            Text("Geen verkopen gevonden voor \"${result.query}\".", style = MaterialTheme.typography.bodySmall)
            return@SectionCard
        }
        PriceLine("Mediaan (laatste 10)", euro(result.median), true)
        PriceLine("Gemiddeld", euro(result.average))
        PriceLine("Laagste – hoogste", "${euro(result.lowest)} – ${euro(result.highest)}")
        HorizontalDivider()
        // Sales without a sold time sort as 0 and so come last: times 300, null and 500 give 500,
        // 300, then the undated one, and only the first ten are listed.
        for (sale in result.sales.sortedByDescending { it.soldAt ?: 0L }.take(10)) {
            Row(
                Modifier.fillMaxWidth().clickable {
                    // The sale's URL is handed to whichever app handles ACTION_VIEW for it.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(sale.url)))
                },
            ) {
                Column(Modifier.weight(1f)) {
                    Text(sale.title, style = MaterialTheme.typography.bodyMedium, maxLines = 2)
                    Text(
                        listOfNotNull(sale.siteLabel, sale.condition, dateTime(sale.soldAt)).joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Text(euro(sale.priceEur), style = MaterialTheme.typography.titleSmall)
            }
        }
    }
}
