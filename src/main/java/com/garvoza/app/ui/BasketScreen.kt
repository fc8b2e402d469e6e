/*
 * Shows the sale basket: joins each basket line to its inventory item, totals the list price, and
 * lets the user type an agreed total that replaces it. `distributeTotal` spreads the agreed total
 * over the lines as unit prices, and the discount and profit come from those prices. `totalText`
 * and `touched` are shared with `BasketSummary`, and `confirm` with `BasketConfirmNote` and the
 * checkout dialog. `editLine` opens the per-line edit dialog. Every change goes through the view
 * model, and the values here are recomputed on the next recomposition.
 */
package com.garvoza.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.garvoza.app.data.BasketLine
import com.garvoza.app.data.InventoryItem
import com.garvoza.app.data.cents
import com.garvoza.app.data.distributeTotal
import com.garvoza.app.util.QrScanner
import com.garvoza.app.util.euro

/**
 * Gives two decimals with a comma, whatever the default locale prints: 12.5 becomes "12,50".
 */
private fun fmt(v: Double) = "%.2f".format(v).replace('.', ',')

@Composable
fun BasketScreen(vm: AppViewModel, onBack: () -> Unit, onOpenItem: (String) -> Unit) {
    val context = LocalContext.current
    // Collected as state, so inventory changes recompose the screen and recompute every derived
    // value below.
    val items by vm.items.collectAsState()
    val markup = vm.settings.markupPercent

    // A basket line whose item is missing from `items` is dropped here, so it is left out of
    // totals, rows and checkout counts.
    val lines = vm.basket.mapNotNull { line -> items.find { it.id == line.itemId }?.let { line to it } }
    // A line's own price wins, then the sticker price at the current markup, then 0.0. Lines of 2
    // × 3.00 and 1 × 4.50 give cents(10.5).
    val listTotal = cents(lines.sumOf { (it.first.price ?: it.second.stickerPrice(markup) ?: 0.0) * it.first.quantity })

    // Bedragveld volgt het lijsttotaal tot de gebruiker het zelf aanpast.
    val totalText = remember { mutableStateOf(fmt(listTotal)) }
    // Set by any edit in `BasketSummary` and never reset here, so after one keystroke the field no
    // longer follows the list total.
    val touched = remember { mutableStateOf(false) }
    // Keyed on `listTotal`, so it reruns whenever the basket total changes. It overwrites the text
    // only while untouched.
    LaunchedEffect(listTotal) { if (!touched.value) totalText.value = fmt(listTotal) }
    // Accepts a comma or a point: "12,50" parses to 12.5. Empty or malformed text gives null,
    // which disables checkout.
    val agreed = totalText.value.replace(',', '.').toDoubleOrNull()
    // With a list total of 15.00 and 12,50 typed, this is cents(2.5). A negative value means the
    // agreed total is above the list price.
    val discount: Double? = if (agreed != null) cents(listTotal - agreed) else null

    // Eén gezamenlijke prijs gaat per kaart naar de verkoopprijs toe.
    val unitPrices: List<Double>? = agreed?.let {
        // Each pair is (base unit price, quantity) in the same order as `lines`, and the result is
        // read back by index below.
        distributeTotal(lines.map { (line, item) ->
            (line.price ?: item.stickerPrice(markup) ?: 0.0) to line.quantity
        }, it)
    }
    val knownCost = lines.filter { it.second.purchasePrice != null }
    // Null when the amount is invalid, when any item lacks a purchase price, or when the basket is
    // empty. A unit price of 4.00 on a cost of 2.50, times 2, adds 3.00.
    val profit: Double? = if (unitPrices == null || knownCost.size != lines.size || lines.isEmpty()) null
    else cents(lines.indices.sumOf { i -> (unitPrices[i] - lines[i].second.purchasePrice!!) * lines[i].first.quantity })

    // True while the checkout dialog is open. It is set only by `BasketConfirmNote`.
    val confirm = remember { mutableStateOf(false) }
    // Non-null while the edit dialog for that line is shown.
    val editLine = remember { mutableStateOf<Pair<BasketLine, InventoryItem>?>(null) }

    ScreenScaffold(
        title = "Verkoopbatch",
        navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "Terug") } },
        actions = {
            IconButton(onClick = { scanQr(context, vm) }) { Icon(Icons.Default.QrCodeScanner, "Scan kaart") }
            if (lines.isNotEmpty()) TextButton(onClick = vm::clearBasket) { Text("Leegmaken") }
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // `weight(1f)` lets the list take all space above the confirm bar.
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                item {
                    // Counts cards by summed quantity, not by number of lines.
                    BasketSummary(lines.sumOf { it.first.quantity }, listTotal, discount, profit,
                        lines, knownCost, totalText, touched, agreed)
                }

                item { BasketActions(context, vm, onBack) }

                if (lines.isEmpty()) {
                    item { EmptyState("Lege verkoopbatch", "Scan kaarten met de QR-knop of voeg ze toe via + bij een artikel. Je kunt hier meerdere kaarten samen afrekenen.") }
                }

                // Keys are item ids, so each item may appear on one basket line only. `LazyColumn`
                // needs unique keys.
                itemsIndexed(lines, key = { _, p -> p.first.itemId }) { i, (line, item) ->
                    BasketLineRow(line, item, markup, unitPrices?.getOrNull(i),
                        onEdit = { editLine.value = line to item },
                        onMinus = { vm.setBasketLine(line.itemId, line.quantity - 1, line.price) },
                        onPlus = { vm.setBasketLine(line.itemId, line.quantity + 1, line.price) },
                        onRemove = { vm.removeFromBasket(line.itemId) }
                    )
                }

                if (lines.isNotEmpty()) {
                    item { BasketFooter(lines, onOpenItem) }
                }
            }

            // The confirm bar sits outside the list, so it stays visible while the list scrolls.
            if (lines.isNotEmpty()) {
                Surface(tonalElevation = 3.dp) {
                    BasketConfirmNote(agreed, confirm, lines.sumOf { it.first.quantity })
                }
            }
        }
    }

    // Both conditions are needed: the dialog also closes if the amount becomes invalid while it is
    // open.
    if (confirm.value && agreed != null) {
        val count = lines.sumOf { it.first.quantity }
        AlertDialog(
            onDismissRequest = { confirm.value = false },
            confirmButton = { Button(onClick = { confirm.value = false; vm.checkoutBasket(agreed); onBack() }) { Text("Afronden") } },
            dismissButton = { TextButton(onClick = { confirm.value = false }) { Text("Terug") } },
            title = { Text("Verkoop afronden?") },
            text = {
                Text("$count kaarten worden als verkocht geregistreerd voor samen ${euro(agreed)}" +
                    (if (discount != null && discount > 0.004) " (korting ${euro(discount)})" else "") +
                    ". De aantallen gaan van je voorraad af en de verkopen komen in het beursoverzicht.")
            }
        )
    }

    editLine.value?.let { (line, item) ->
        val qty = remember(line.itemId) { mutableStateOf(line.quantity.toString()) }
        // An empty field means no price override.
        val price = remember(line.itemId) { mutableStateOf(line.price?.let { fmt(it) } ?: "") }
        AlertDialog(
            onDismissRequest = { editLine.value = null },
            confirmButton = {
                TextButton(onClick = {
                    vm.setBasketLine(line.itemId, (qty.value.toIntOrNull() ?: line.quantity).coerceIn(1, item.quantity.coerceAtLeast(1)),
                        price.value.replace(',', '.').toDoubleOrNull())
                    editLine.value = null
                }) { Text("Opslaan") }
            },
            dismissButton = { TextButton(onClick = { editLine.value = null }) { Text("Annuleren") } },
            title = { Text(item.name) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Op voorraad: ${item.quantity} · stickerprijs ${euro(item.stickerPrice(markup))}",
                        style = MaterialTheme.typography.bodySmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        OutlinedTextField(value = qty.value,
                            onValueChange = { qty.value = it.filter { c -> c.isDigit() }.take(3) },
                            label = { Text("Aantal") },
                            modifier = Modifier.weight(0.6f),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true)
                        OutlinedTextField(value = price.value,
                            onValueChange = { price.value = it.take(9) },
                            label = { Text("Prijs p/stk (optioneel)") },
                            prefix = { Text("€ ") },
                            modifier = Modifier.weight(1f),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            singleLine = true)
                    }
                }
            }
        )
    }
}

private fun scanQr(context: Context, vm: AppViewModel) {
    // A scan that `itemIdFromQr` cannot map adds nothing. Scanner errors go to `vm.message`.
    QrScanner.scan(context,
        onResult = { raw -> vm.itemIdFromQr(raw)?.let { vm.addToBasket(it) } },
        onError = vm::message)
}

/**
 * Count, list total and the agreed total the customer pays (editable; [touched] stops it
 * following the list total), with the discount and, when every cost is known, the profit.
 */
@Composable
private fun BasketSummary(
    count: Int, listTotal: Double, discount: Double?, profit: Double?,
    lines: List<Pair<BasketLine, InventoryItem>>, knownCost: List<Pair<BasketLine, InventoryItem>>,
    totalText: MutableState<String>, touched: MutableState<Boolean>, agreed: Double?,
) {
    SectionCard {
        Text("$count kaarten · lijstprijs ${euro(listTotal)}", style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(
            value = totalText.value,
            onValueChange = { totalText.value = it.take(9); touched.value = true },
            label = { Text("Afgesproken totaal") },
            prefix = { Text("€ ") },
            isError = agreed == null,
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
        )
        // Same threshold as the checkout dialog, so a zero or negative discount is not shown.
        if (discount != null && discount > 0.004) Text("Korting ${euro(discount)}")
        profit?.let { Text("Winst ${euro(it)}", color = MaterialTheme.colorScheme.primary) }
        // Explains why `profit` is null when some costs are unknown.
        if (knownCost.size < lines.size)
            Text("Inkoopprijs onbekend bij ${lines.size - knownCost.size} kaart(en): geen winst berekend.",
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Add a card by its sticker's QR code, or go back to the inventory to add one with +. */
@Composable
private fun BasketActions(context: Context, vm: AppViewModel, onBack: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { scanQr(context, vm) }, modifier = Modifier.weight(1f)) { Text("Scan QR") }
        OutlinedButton(onClick = onBack, modifier = Modifier.weight(1f)) { Text("Naar voorraad") }
    }
}

/** Links to each card in the basket. */
@Composable
private fun BasketFooter(lines: List<Pair<BasketLine, InventoryItem>>, onOpenItem: (String) -> Unit) {
    Column {
        Text("Kaart bekijken", style = MaterialTheme.typography.labelMedium)
        // One button per line, each opening that item by its id.
        lines.forEach { (_, item) -> TextButton(onClick = { onOpenItem(item.id) }) { Text(item.name) } }
    }
}

/** The confirm bar: opens the checkout dialog once the agreed total is a valid amount. */
@Composable
private fun BasketConfirmNote(agreed: Double?, confirm: MutableState<Boolean>, count: Int) {
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        // Disabled while the amount is invalid. The same null check guards the dialog, so checkout
        // cannot start without an agreed total.
        Button(onClick = { confirm.value = true }, enabled = agreed != null, modifier = Modifier.fillMaxWidth()) {
            Text(if (agreed != null) "Afrekenen: $count kaarten voor ${euro(agreed)}" else "Vul een geldig bedrag in")
        }
    }
}
