/*
 * Two screens built on the vm.orders flow: the list of purchase orders and one order in detail.
 * The list stages the order to rename or delete in nullable states, so at most one dialog of each
 * kind shows, and it is always for that order. OrderScreen finds its order by id on every
 * composition. It sends percent changes as they are typed, and each line keeps its own text fields
 * until its Opslaan. Finishing goes through a confirm dialog, and percentText and priceText turn
 * numbers into field text without a trailing ".0".
 */
package com.garvoza.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvoza.app.data.PurchaseLine
import com.garvoza.app.data.PurchaseOrder
import com.garvoza.app.util.dateTime
import com.garvoza.app.util.euro

/** Inkooporders: een nieuwe beginnen, en per order hernoemen, actief maken, verwijderen of openen. */
@Composable
fun OrdersScreen(vm: AppViewModel, onBack: () -> Unit, onOpenOrder: (String) -> Unit) {
    val orders by vm.orders.collectAsState()
    val newName = remember { mutableStateOf("") }
    // Null means no dialog; an order here opens the matching dialog below.
    val renaming = remember { mutableStateOf<PurchaseOrder?>(null) }
    val deleting = remember { mutableStateOf<PurchaseOrder?>(null) }

    ScreenScaffold("Inkooporders", navigationIcon = { BackButton(onBack) }) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(newName.value, { newName.value = it }, Modifier.weight(1f),
                        label = { Text("Naam (verkoper)") }, singleLine = true)
                    // The name is passed as typed, even when empty; the new order's id opens it
                    // right away, and the field is cleared.
                    Button(onClick = { onOpenOrder(vm.newOrder(newName.value)); newName.value = "" }) { Text("Nieuw") }
                }
            }
            if (orders.isEmpty()) {
                item { EmptyState("Geen inkooporders", "Begin een order en scan de kaarten die je wilt kopen.") }
            }
            items(orders, key = { it.id }) { o ->
                val active = o.id == vm.activeOrderId && !o.done
                // Tapping anywhere on the card opens the order.
                Column(Modifier.clickable { onOpenOrder(o.id) }) {
                    SectionCard {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(o.name, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                            if (active) Pill("Actief")
                            if (o.done) Pill("Afgerond ${dateTime(o.closedAt)}")
                        }
                        // Percent 30.0 shows as "30%".
                        Text("${o.cards} kaarten · waarde ${euro(o.totalValue)} · bod ${euro(o.offer)} (${percentText(o.percent)}%)")
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            if (!o.done && !active) OutlinedButton(onClick = { vm.setActiveOrder(o.id) }) { Text("Actief maken") }
                            TextButton(onClick = { renaming.value = o }) { Text("Hernoemen") }
                            TextButton(onClick = { deleting.value = o }) { Text("Verwijderen") }
                        }
                    }
                }
            }
        }
    }

    renaming.value?.let { o ->
        val name = remember(o.id) { mutableStateOf(o.name) }
        AlertDialog(
            onDismissRequest = { renaming.value = null },
            title = { Text("Order hernoemen") },
            text = { OutlinedTextField(name.value, { name.value = it }, label = { Text("Naam") }, singleLine = true) },
            confirmButton = { TextButton(onClick = { vm.renameOrder(o.id, name.value); renaming.value = null }) { Text("Opslaan") } },
            dismissButton = { TextButton(onClick = { renaming.value = null }) { Text("Annuleren") } },
        )
    }
    deleting.value?.let { o ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            title = { Text("Order verwijderen?") },
            text = { Text("'${o.name}' met ${o.cards} kaarten wordt verwijderd; je voorraad blijft zoals hij is.") },
            confirmButton = { TextButton(onClick = { vm.deleteOrder(o.id); deleting.value = null }) { Text("Verwijderen") } },
            dismissButton = { TextButton(onClick = { deleting.value = null }) { Text("Annuleren") } },
        )
    }
}

/**
 * Eén inkooporder: het percentage, het bod, de regels (aantal en prijzen aan te passen of te
 * verwijderen) en afronden, waarmee de kaarten in de voorraad komen.
 */
@Composable
fun OrderScreen(vm: AppViewModel, id: String, onBack: () -> Unit) {
    val orders by vm.orders.collectAsState()
    // A missing order, such as one that was deleted, leads to the not-found state.
    val order = orders.firstOrNull { it.id == id }
    val confirm = remember { mutableStateOf(false) }

    ScreenScaffold(order?.name ?: "Inkooporder", navigationIcon = { BackButton(onBack) }) { padding ->
        if (order == null) {
            Column(Modifier.padding(padding)) { EmptyState("Order niet gevonden", "Deze inkooporder bestaat niet meer.") }
            // The labelled return ends only the content lambda, so the list below is not built.
            return@ScreenScaffold
        }
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                // Keyed on the id, not the order, so text being typed is not reset each time the
                // saved percent updates the order.
                val percent = remember(order.id) { mutableStateOf(percentText(order.percent)) }
                SectionCard {
                    if (!order.done) {
                        OutlinedTextField(percent.value, {
                            percent.value = it
                            // Every keystroke that parses is sent at once: "12,5" sends 12.5, and
                            // text such as "abc" sends nothing while the field keeps it.
                            it.replace(',', '.').toDoubleOrNull()?.let { p -> vm.setOrderPercent(order.id, p) }
                        }, label = { Text("Inkoop-% van de waarde") }, singleLine = true)
                    }
                    Text("${order.cards} kaarten · waarde ${euro(order.totalValue)}")
                    Text("Bod ${euro(order.offer)} (${percentText(order.percent)}%)", style = MaterialTheme.typography.titleMedium)
                    // Shown only when the total from the lines differs from the percentage offer.
                    if (order.totalBought != order.offer) Text("Met je eigen prijzen: ${euro(order.totalBought)}")
                    // A finished order shows its closing time; an open one can be finished only
                    // once it has lines.
                    if (order.done) Text("Afgerond ${dateTime(order.closedAt)}")
                    else Button(onClick = { confirm.value = true }, enabled = order.lines.isNotEmpty()) { Text("Afronden") }
                }
            }
            if (order.lines.isEmpty()) {
                item { EmptyState("Nog geen kaarten", "Maak deze order actief en voeg kaarten toe vanuit het scanscherm.") }
            }
            // Keying by line id keeps each line's fields with its own card when lines are removed.
            items(order.lines, key = { it.id }) { line -> OrderLineCard(vm, order, line) }
        }
    }

    // The dialog needs the order to still exist.
    if (confirm.value && order != null) {
        AlertDialog(
            onDismissRequest = { confirm.value = false },
            title = { Text("Order afronden?") },
            text = { Text("${order.cards} kaarten gaan in je voorraad met hun inkoopprijs; de order wordt gesloten.") },
            confirmButton = { TextButton(onClick = { vm.finishOrder(order.id); confirm.value = false }) { Text("In voorraad") } },
            dismissButton = { TextButton(onClick = { confirm.value = false }) { Text("Annuleren") } },
        )
    }
}

/** One order line: the card, its value and source, and fields for quantity and the prices. */
@Composable
private fun OrderLineCard(vm: AppViewModel, order: PurchaseOrder, line: PurchaseLine) {
    // The fields are keyed on the line, so they reset whenever the stored line changes, such as
    // after Opslaan.
    val qty = remember(line) { mutableStateOf(line.quantity.toString()) }
    val value = remember(line) { mutableStateOf(priceText(line.value)) }
    val own = remember(line) { mutableStateOf(priceText(line.ownPrice)) }
    val ask = remember(line) { mutableStateOf(priceText(line.askingPrice)) }
    SectionCard {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CardImage(line.photoPath, line.imageUrl, 48.dp)
            Column(Modifier.weight(1f)) {
                Text(line.name, style = MaterialTheme.typography.titleSmall)
                Text(
                    listOfNotNull(line.codeLabel.ifBlank { null }, line.condition, line.language).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                )
                // The value source is appended only when present, and the purchase price uses the
                // order's current percent.
                Text(
                    "${euro(line.value)} per kaart${line.valueSource?.let { " · $it" } ?: ""} · inkoop ${euro(line.purchasePrice(order.percent))}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // A finished order shows its lines read-only.
        if (!order.done) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                LineField("Aantal", qty, Modifier.weight(1f))
                LineField("Waarde", value, Modifier.weight(1f))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                LineField("Eigen prijs", own, Modifier.weight(1f))
                LineField("Vraagprijs", ask, Modifier.weight(1f))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // An unreadable quantity keeps the line's quantity, a comma counts as a dot
                // ("12,5" is 12.5), and blank or unreadable prices are sent as null.
                Button(onClick = {
                    vm.setOrderLine(
                        order.id, line.id,
                        qty.value.toIntOrNull() ?: line.quantity,
                        value.value.replace(',', '.').toDoubleOrNull(),
                        own.value.replace(',', '.').toDoubleOrNull(),
                        ask.value.replace(',', '.').toDoubleOrNull(),
                    )
                }) { Text("Opslaan") }
                // Removes the line at once, without a confirm dialog.
                TextButton(onClick = { vm.removeOrderLine(order.id, line.id) }) { Text("Verwijderen") }
            }
        }
    }
}

/**
 * A single-line field bound straight to the given state.
 */
@Composable
private fun LineField(label: String, state: MutableState<String>, modifier: Modifier) =
    OutlinedTextField(state.value, { state.value = it }, modifier, label = { Text(label) }, singleLine = true)

@Composable
private fun BackButton(onBack: () -> Unit) =
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Terug") }

/**
 * 30.0 gives "30" and 27.5 gives "27.5".
 */
private fun percentText(p: Double) = p.toString().removeSuffix(".0")

/**
 * Null gives "" and 4.0 gives "4"; the decimal stays a dot.
 */
private fun priceText(v: Double?) = v?.toString()?.removeSuffix(".0").orEmpty()
