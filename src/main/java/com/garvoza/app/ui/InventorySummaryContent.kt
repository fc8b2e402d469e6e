/*
 * Renders the inventory summary inside a column. It shows the sale and purchase value of stock on
 * hand, the market value split at a price threshold, profit percentages and today's sales,
 * followed by buttons for sales and purchase orders and a status and progress area. Most totals
 * arrive precomputed from the caller; only the sell and buy values are summed here, from items
 * with a positive quantity. Shared state is read from the view model, and the editThreshold flag
 * is set here for whoever observes it.
 */
package com.garvoza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.filled.PrecisionManufacturing
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvoza.app.data.InventoryItem
import com.garvoza.app.data.ProfitSummary
import com.garvoza.app.data.Sale
import com.garvoza.app.data.percentLabel
import com.garvoza.app.util.euro

/**
 * De samenvatting van de voorraad (verkoop/inkoop-waarde, marktwaarde vanaf
 * de drempel, winst, verkopen & inkooporders) op het Voorraad-scherm.
 */
@Composable
fun ColumnScope.InventorySummaryContent(
    vm: AppViewModel,
    items: List<InventoryItem>,
    aboveItems: List<InventoryItem>,
    markup: Double,
    totalAbove: Double,
    totalAll: Double,
    profit: ProfitSummary,
    salesToday: List<Sale>,
    withoutPrice: Int,
    threshold: Double,
    editThreshold: MutableState<Boolean>,
    onSales: () -> Unit,
    onOrders: () -> Unit,
) {
    // Verkoop- en inkoopwaarde over je hele voorraad — ook wat (nog) onder
    // de drempel zit.
    val inStock = items.filter { it.quantity > 0 }
    // A missing sticker price counts as 0, so the total undercounts rather than failing. For
    // example, 3 cards at 2.50 plus 2 unpriced cards give 7.50.
    val totalSell = inStock.sumOf { (it.stickerPrice(markup) ?: 0.0) * it.quantity }
    // Missing purchase prices likewise add 0, so totalBuy covers only priced cards.
    val totalBuy = inStock.sumOf { (it.purchasePrice ?: 0.0) * it.quantity }
    // This counts cards by quantity, not distinct items, that lack a purchase price; it feeds the
    // hint under the purchase value.
    val noBuy = inStock.filter { it.purchasePrice == null }.sumOf { it.quantity }

    Row {
        // weight(1f) gives this column all the remaining width, which pushes the purchase column
        // against the end.
        Column(Modifier.weight(1f)) {
            Text(
                "Verkoopwaarde",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                euro(totalSell),
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.primary,
            )
            Text(
                "je stickerprijzen",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(
                "Inkoopwaarde",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(euro(totalBuy), style = MaterialTheme.typography.headlineSmall)
            // The hint appears only when at least one card in stock has no purchase price.
            if (noBuy > 0) {
                Text(
                    "$noBuy zonder inkoopprijs",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }

    // Cards below the threshold are the quantity of all items minus the quantity above it. For
    // example, 40 in total and 25 above gives 15 below. The matching value is totalAll minus
    // totalAbove.
    val belowCount = items.sumOf { it.quantity } - aboveItems.sumOf { it.quantity }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            buildString {
                append("Marktwaarde ${euro(totalAbove)}")
                append(" · ${aboveItems.sumOf { it.quantity }} kaarten vanaf ${euro(threshold)}")
                // Each optional segment is appended only when its count is positive, so the line
                // never shows a "0 below" part.
                if (belowCount > 0) append(" · $belowCount eronder (${euro(totalAll - totalAbove)})")
                if (withoutPrice > 0) append(" · $withoutPrice zonder prijs")
            },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f),
        )
        // This only sets the flag to true; nothing in this function resets it.
        TextButton(onClick = { editThreshold.value = true }) { Text("Grens") }
    }

    // Winst tov je verkoopprijs en, als bekend, tov de marktwaarde.
    if (profit.withPurchase > 0) {
        // A null sell percentage is shown as a dash. A null market percentage drops the whole
        // market segment.
        val onSale = profit.sellPercent
        val onMarket = profit.marketPercent
        // The error colour is chosen only for a negative sell percentage; a null one is treated as
        // 0 and stays primary.
        Text(
            "Winst ${onSale?.let { percentLabel(it) } ?: "–"} op je verkoopprijs" +
                (onMarket?.let { " · ${percentLabel(it)} op marktwaarde" } ?: ""),
            style = MaterialTheme.typography.titleSmall,
            color = if ((onSale ?: 0.0) >= 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
        )
    }

    // Vandaag verkocht en wat dat opleverde.
    if (salesToday.isNotEmpty()) {
        // Sales without a known profit still count toward quantity and revenue but are left out of
        // the profit sum. The filter ensures profit is non-null where it is unwrapped.
        val withWin = salesToday.filter { it.profit != null }
        Text(
            "Vandaag verkocht: ${salesToday.sumOf { it.quantity }} kaarten · " +
                euro(salesToday.sumOf { it.total }) +
                if (withWin.isNotEmpty()) " · winst ${euro(withWin.sumOf { it.profit!! })}" else "",
            style = MaterialTheme.typography.titleSmall,
        )
    }

    // Knoppen naar verkopen en inkooporders.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        FilledTonalButton(
            onClick = onSales,
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 10.dp),
        ) {
            // A null content description leaves the icon undescribed, since the button text names
            // the action.
            Icon(Icons.AutoMirrored.Default.Assignment, null)
            Text(" Verkoop")
        }
        FilledTonalButton(
            onClick = onOrders,
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 10.dp),
        ) {
            Icon(Icons.Default.PrecisionManufacturing, null)
            // The pending-order count replaces the plain label only when it is above zero.
            Text(if (vm.pendingOrderCount > 0) " ${vm.pendingOrderCount} inkooporders" else " Inkooporders")
        }
    }

    // Statusregel en voortgangsbalk onder de knoppenrij.
    vm.guideStatus?.let {
        // The status line is drawn only when the view model has a guide status.
        Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // Bulk progress takes precedence over print status for the bar. The Stop button appears only
    // during a bulk refresh and calls cancelRefreshAll.
    BusyBar(vm.bulkProgress ?: vm.printStatus)
    if (vm.bulkProgress != null) {
        TextButton(onClick = { vm.cancelRefreshAll() }) { Text("Stop") }
    }

}
