/*
 * Builds the inventory screen from the view model's item and sale flows and its settings. It first
 * derives the in-stock items, a price alert per item id, the items over the threshold and today's
 * sales. From these it builds the filtered and sorted list `shown`. That same list feeds the
 * sticker PDF, the print action, the apply-prices button and the rows, so every toolbar action
 * works on exactly what is visible. Filter and sort choices survive recreation through
 * rememberSaveable, while the threshold dialog writes its value back through vm.updateSettings.
 */
package com.garvoza.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddShoppingCart
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.garvoza.app.data.InventoryItem
import com.garvoza.app.data.PriceAlert
import com.garvoza.app.data.profitSummary
import com.garvoza.app.util.Stickers
import com.garvoza.app.util.euro
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Het Voorraad-scherm: samenvatting, filters en sortering, de kaarten op voorraad, en de acties
 * voor alles verversen, stickers, de verkoopbatch en (via de chip of de melding) herprijzen.
 */
@Composable
fun InventoryScreen(
    vm: AppViewModel,
    onOpenItem: (String) -> Unit,
    onBasket: () -> Unit,
    onSales: () -> Unit,
    onOrders: () -> Unit,
) {
    val context = LocalContext.current
    val items by vm.items.collectAsState()
    val sales by vm.sales.collectAsState()
    // Settings are read once per composition; markup and threshold are reused for alerts, filters,
    // summary and sticker prices.
    val s = vm.settings
    val markup = s.markupPercent
    val threshold = s.threshold

    // The above-threshold filter starts on. These toggles use rememberSaveable, while the sort
    // menu and the threshold dialog use plain remember, so those two come back closed after
    // recreation.
    val onlyAbove = rememberSaveable { mutableStateOf(true) }
    val onlyNoLabel = rememberSaveable { mutableStateOf(false) }
    // The sort is kept as the enum's name, a String that rememberSaveable can store.
    val sortName = rememberSaveable { mutableStateOf(SortMode.NEWEST.name) }
    val sortMenu = remember { mutableStateOf(false) }
    val editThreshold = remember { mutableStateOf(false) }
    // A stored name that matches no SortMode falls back to NEWEST.
    val sort = SortMode.entries.firstOrNull { it.name == sortName.value } ?: SortMode.NEWEST

    // Only quantities above zero are listed. Sold-out items stay in `items`, and the summary
    // totals below are computed from that full list.
    val inStock = items.filter { it.quantity > 0 }
    // Alerts exist only for in-stock items; an item whose priceAlert returns null gets no map
    // entry, and reprice mode hides it.
    val alerts: Map<String, PriceAlert> = inStock.mapNotNull { item ->
        item.priceAlert(markup, s.priceAlertPercent)?.let { item.id to it }
    }.toMap()
    // Computed over all items, sold-out ones included, for the summary's totals.
    val aboveItems = items.filter { it.countsFrom(threshold) }
    val today = LocalDate.now()
    // Sale times are epoch milliseconds turned into a date in the device's zone, so a sale at
    // 23:30 local time counts for today wherever UTC already is.
    val salesToday = sales.filter { Instant.ofEpochMilli(it.at).atZone(ZoneId.systemDefault()).toLocalDate() == today }
    // The three conditions are ANDed, and each passes when its filter is off. The missing-label
    // filter only applies while stickers are shown, so a toggle left on does not hide items once
    // stickers are switched off.
    val shown = inStock.filter { item ->
        (!onlyAbove.value || item.countsFrom(threshold)) &&
            (!vm.repriceOnly || item.id in alerts) &&
            (!s.showStickers || !onlyNoLabel.value || item.labelsMissing > 0)
    }.sortedWith(sort.order)
    val printFichero = rememberFicheroPrint(vm)

    ScreenScaffold(
        title = if (vm.repriceOnly) "Herprijzen" else "Inventaris",
        actions = {
            IconButton(onClick = { vm.refreshAll() }) { Icon(Icons.Default.Refresh, "Alles verversen") }
            if (s.showStickers) {
                // The sheet is built from `shown`, so it contains exactly the rows currently on
                // screen.
                IconButton(onClick = {
                    Stickers.shareSheetPdf(
                        context, shown, s.shopName, markup, onePerItem = false, style = s.labelStyle,
                        qrRight = s.labelQrRight, showCondition = s.labelShowCondition, showNumber = s.labelShowNumber,
                    )
                }) { Icon(Icons.Default.PictureAsPdf, "Stickervel") }
                // Prints the same visible list, passing along the current missing-label toggle.
                IconButton(onClick = { printFichero(shown, true, onlyNoLabel.value) }) {
                    Icon(Icons.Default.Print, "Print op Fichero")
                }
            }
            IconButton(onClick = onBasket) {
                // The badge counts pieces, not lines: basket lines of 3 and 1 show 4.
                BadgedBox(badge = { if (vm.basket.isNotEmpty()) Badge { Text("${vm.basket.sumOf { it.quantity }}") } }) {
                    Icon(Icons.Default.ShoppingCart, "Verkoopbatch")
                }
            }
        },
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Items without a total value count as 0 in both sums, and withoutPrice counts
                    // only in-stock items lacking a unit value.
                    InventorySummaryContent(
                        vm, items, aboveItems, markup,
                        totalAbove = aboveItems.sumOf { it.totalValue ?: 0.0 },
                        totalAll = items.sumOf { it.totalValue ?: 0.0 },
                        profit = profitSummary(items, markup),
                        salesToday = salesToday,
                        withoutPrice = inStock.count { it.unitValue == null },
                        threshold = threshold,
                        editThreshold = editThreshold,
                        onSales = onSales,
                        onOrders = onOrders,
                    )
                }
            }
            item {
                FilterRowItem(
                    onlyAbove, alerts, vm.repriceOnly, vm, s.showStickers, onlyNoLabel, threshold,
                    sortMenu, sort, sortName,
                )
            }
            // The button only appears in reprice mode with visible rows, and it is given `shown`,
            // so only the filtered alerts get new prices.
            if (vm.repriceOnly && shown.isNotEmpty()) {
                item {
                    Button(onClick = { vm.applySuggestedPrices(shown) }, Modifier.fillMaxWidth()) {
                        Text("Voorgestelde prijzen toepassen")
                    }
                }
            }
            // The empty state also appears when stock exists but the filters hide all of it.
            if (shown.isEmpty()) {
                item { EmptyState("Geen kaarten", "Scan kaarten of zet een filter uit.") }
            }
            // Keying rows by id keeps each row's identity when the sort or filters reorder the
            // list.
            items(shown, key = { it.id }) { item ->
                InventoryRow(item, markup, alerts[item.id], item.id in vm.repricedIds, s.showStickers,
                    onClick = { onOpenItem(item.id) }, onAdd = { vm.addToBasket(item.id) })
            }
        }
    }

    if (editThreshold.value) {
        // The remembered text lives inside the if, so it is dropped when the dialog closes and the
        // next opening starts from the current threshold: 25.0 shows as "25", while 12.5 stays
        // "12.5".
        val text = remember { mutableStateOf(threshold.toString().removeSuffix(".0")) }
        AlertDialog(
            onDismissRequest = { editThreshold.value = false },
            title = { Text("Grens") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(text.value, { text.value = it }, label = { Text("Vanaf (€)") }, singleLine = true)
                    ThresholdHint(s, text)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    text.value.replace(',', '.').toDoubleOrNull()?.let {
                        // A comma counts as a dot ("7,5" is 7.5), and values under 1 are raised to
                        // 1.0 ("0,5" saves 1.0). Unreadable text leaves the threshold unchanged,
                        // but the dialog still closes.
                        vm.updateSettings(s.copy(threshold = it.coerceAtLeast(1.0)))
                    }
                    editThreshold.value = false
                }) { Text("Opslaan") }
            },
            dismissButton = { TextButton(onClick = { editThreshold.value = false }) { Text("Annuleren") } },
        )
    }
}

/** One stock line: picture, name, details, quantity and price; a tap opens it. */
@Composable
private fun InventoryRow(
    item: InventoryItem,
    markup: Double,
    alert: PriceAlert?,
    repriced: Boolean,
    stickers: Boolean,
    onClick: () -> Unit,
    onAdd: () -> Unit,
) {
    // The whole row opens the item, while the cart icon at the end adds one to the basket through
    // its own callback.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CardImage(item.photoPath, item.imageUrl, 40.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(item.name, style = MaterialTheme.typography.titleSmall)
            Text(
                listOfNotNull(item.codeLabel.ifBlank { null }, item.gradeLabel ?: item.condition, item.language, "${item.quantity}×")
                    .joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Only the two alert types get a pill; an item without an alert shows none.
                when (alert?.type) {
                    PriceAlert.Type.ABOVE_SELL -> Pill("Markt ${euro(alert.value)} → ${euro(alert.suggested)}")
                    PriceAlert.Type.BELOW_PURCHASE -> Pill("Markt ${euro(alert.value)} onder inkoop", danger = true)
                    null -> {}
                }
                if (repriced) Pill("Nieuwe prijs")
                if (stickers && item.labelsMissing > 0) Pill("Geen label")
            }
        }
        Column(horizontalAlignment = Alignment.End) {
            // The sticker price, derived from the markup, is shown large, with the stored unit
            // value in small type beneath it.
            Text(euro(item.stickerPrice(markup)), style = MaterialTheme.typography.titleSmall)
            Text(euro(item.unitValue), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        IconButton(onClick = onAdd) { Icon(Icons.Default.AddShoppingCart, "In de batch") }
    }
}
