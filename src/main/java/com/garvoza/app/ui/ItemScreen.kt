/*
 * Shows one inventory item and lets it be edited, sold or deleted. The item is looked up by id in
 * the vm.items flow on every composition, so a change elsewhere shows up at once and a deletion
 * switches to the not-found state. ItemBody keeps each form field as a MutableState keyed on the
 * stored item and builds a preview item from them with itemFromForm. That preview both detects
 * unsaved changes and feeds the detail card, and save writes the same itemFromForm result through
 * vm.saveItem. SellDialog only lets a sale through once quantity and price parse and fit the
 * stock.
 */
package com.garvoza.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.garvoza.app.data.InventoryItem
import com.garvoza.app.util.euro

/** Detail screen of one inventory item (route item/{id}): prices, sale and sticker, the edit form. */
@Composable
fun ItemScreen(vm: AppViewModel, id: String?, onBack: () -> Unit) {
    val items by vm.items.collectAsState()
    // A null id matches no item, so the screen shows the not-found state.
    val item = items.firstOrNull { it.id == id }
    var confirmDelete by remember { mutableStateOf(false) }
    ScreenScaffold(
        title = item?.name ?: "Kaart",
        navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Terug") } },
        actions = {
            if (item != null) IconButton(onClick = { confirmDelete = true }) { Icon(Icons.Filled.Delete, "Verwijderen") }
        },
    ) { padding ->
        if (item == null) {
            Box(Modifier.padding(padding)) { EmptyState("Kaart niet gevonden", "Deze kaart staat niet (meer) in je voorraad.") }
        } else {
            ItemBody(vm, item, LocalContext.current, Modifier.padding(padding))
        }
    }
    // Checking the item again closes the dialog if the item disappears while it is open.
    if (confirmDelete && item != null) {
        // Confirming clears the flag, deletes, then navigates back, so the screen does not linger
        // on the not-found state.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Kaart verwijderen?") },
            text = { Text("${item.name} (${item.quantity}×) gaat uit je voorraad.") },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; vm.deleteItem(item.id); onBack() }) { Text("Verwijderen") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Annuleren") } },
        )
    }
}

/**
 * Lays out the item's picture and name, the price, eBay, detail and form cards, and the sell
 * dialog, all sharing one set of form states.
 */
@Composable
private fun ItemBody(vm: AppViewModel, item: InventoryItem, context: Context, modifier: Modifier) {
    // The form starts again from the stored item whenever that changes (a save, a sale, a price update).
    val condition = remember(item) { mutableStateOf(item.condition) }
    val language = remember(item) { mutableStateOf(item.language) }
    val notes = remember(item) { mutableStateOf(item.notes) }
    val graded = remember(item) { mutableStateOf(item.graded) }
    val firstEd = remember(item) { mutableStateOf(item.firstEdition) }
    val reverse = remember(item) { mutableStateOf(item.reverseHolo) }
    val grader = remember(item) { mutableStateOf(item.grader ?: "") }
    val grade = remember(item) { mutableStateOf(item.grade ?: "") }
    val quantity = remember(item) { mutableStateOf(item.quantity.toString()) }
    // Prices become comma text for the form: 12.0 shows "12", 12.5 shows "12,5", and none shows
    // "".
    val purchase = remember(item) { mutableStateOf(item.purchasePrice.field()) }
    val asking = remember(item) { mutableStateOf(item.askingPrice.field()) }
    val labelCode = remember(item) { mutableStateOf(item.labelCode) }
    // Not keyed on the item, so an open sell dialog stays open when the stored item updates.
    val selling = remember { mutableStateOf(false) }
    // The item as the form would save it: the sticker preview shows it, and it differs from the
    // stored item exactly when there are unsaved changes.
    val labelItem = itemFromForm(item, condition, language, graded, firstEd, reverse, grader, grade, quantity, purchase, notes, asking, labelCode)
    // Stored null grader and grade are compared as "" because the form writes "" for none. Without
    // this, an untouched item with no grader would count as changed. Prices compare as numbers, so
    // "12,5" against a stored 12.5 is not a change.
    val dirty = labelItem != item.copy(grader = item.grader ?: "", grade = item.grade ?: "")
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            CardImage(item.photoPath, item.imageUrl, 96.dp)
            Column {
                Text(item.name, style = MaterialTheme.typography.titleLarge)
                Text(listOf(item.setName, item.codeLabel).filter { it.isNotBlank() }.joinToString(" · "),
                    style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // Membership in refreshingIds tells the price section that this item's refresh is still
        // running.
        SectionCard { PriceSection(item, vm, item.id in vm.refreshingIds, context) }
        // The "item:" prefix keeps this item's eBay result apart from other screens' results in
        // the shared eBay state.
        EbaySection(vm, "item:" + item.id, item.name, item.number, item.setName, item.graded, item.grader, item.grade,
            item.firstEdition, language = item.language, setCode = item.setCode, itemId = item.id)
        SectionCard {
            ItemDetailCardContent(vm, item, labelCode, labelItem, dirty, condition, language, graded, firstEd,
                reverse, grader, grade, quantity, purchase, notes, asking, selling, context)
        }
        SectionCard {
            // The form content is built from the same states as the detail card and then invoked
            // inside this card.
            with(ItemDetailFormContent(condition, language, notes, item, graded, firstEd, reverse, grader, grade,
                quantity, purchase, asking, labelCode, vm, dirty)) { invoke() }
        }
        ReportButton(vm, Modifier.fillMaxWidth())
    }
    // The flag is cleared before the sale is recorded, so the dialog closes even as the item
    // updates.
    if (selling.value) {
        SellDialog(item, vm.settings.markupPercent, onDismiss = { selling.value = false }) { qty, price ->
            selling.value = false
            vm.recordSale(item.id, qty, price)
        }
    }
}

/** Quantity and price per piece of a sale; the price starts at the sticker price. */
@Composable
private fun SellDialog(item: InventoryItem, markupPercent: Double, onDismiss: () -> Unit, onSell: (Int, Double) -> Unit) {
    var qty by remember { mutableStateOf("1") }
    var price by remember { mutableStateOf(item.stickerPrice(markupPercent).field()) }
    // Only 1 up to the stock counts: with 3 in stock, "4" or "0" gives null and disables the sell
    // button.
    val q = qty.toIntOrNull()?.takeIf { it in 1..item.quantity }
    // A comma counts as a dot, so "3,5" reads as 3.5.
    val p = price.replace(',', '.').toDoubleOrNull()
    // The sell button is enabled only when both values parse, so a click always has a quantity and
    // a price.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Verkopen") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${item.name} · op voorraad: ${item.quantity}", style = MaterialTheme.typography.bodyMedium)
                // Only digits are kept, up to four, so typing "1a2" leaves "12".
                OutlinedTextField(value = qty, onValueChange = { qty = it.filter { c -> c.isDigit() }.take(4) },
                    label = { Text("Aantal") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                OutlinedTextField(value = price, onValueChange = { price = it.take(10) },
                    label = { Text("Prijs per stuk (€)") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                // The total appears only when both parse: 2 pieces at 3.5 show 7.0.
                if (q != null && p != null) Text("Totaal ${euro(q * p)}", style = MaterialTheme.typography.titleSmall)
            }
        },
        confirmButton = { TextButton(onClick = { onSell(q!!, p!!) }, enabled = q != null && p != null) { Text("Verkopen") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuleren") } },
    )
}

/** A price as the form shows it, with a decimal comma ("12,5"); none gives "". */
private fun Double?.field(): String = this?.toString()?.removeSuffix(".0")?.replace('.', ',') ?: ""

/**
 * The item with the form's fields written in. Commas count as dots, so "12,50" is 12.5; a blank
 * or unreadable quantity keeps the stock, and a blank or unreadable price is none.
 */
internal fun itemFromForm(
    item: InventoryItem, condition: MutableState<String>, language: MutableState<String>,
    graded: MutableState<Boolean>, firstEd: MutableState<Boolean>, reverse: MutableState<Boolean>,
    grader: MutableState<String>, grade: MutableState<String>, quantity: MutableState<String>,
    purchase: MutableState<String>, notes: MutableState<String>, asking: MutableState<String>,
    labelCode: MutableState<String>,
) = item.copy(
    condition = condition.value, language = language.value, graded = graded.value,
    firstEdition = firstEd.value, reverseHolo = reverse.value, grader = grader.value.trim(), grade = grade.value,
    quantity = quantity.value.toIntOrNull() ?: item.quantity,
    purchasePrice = purchase.value.replace(',', '.').toDoubleOrNull(),
    askingPrice = asking.value.replace(',', '.').toDoubleOrNull(),
    notes = notes.value.trim(), labelCode = labelCode.value.trim(),
)

/** Writes the edit form's fields into the stored item (the form's "Opslaan"). */
internal fun save(
    item: InventoryItem, vm: AppViewModel, condition: MutableState<String>, language: MutableState<String>,
    graded: MutableState<Boolean>, firstEd: MutableState<Boolean>, reverse: MutableState<Boolean>,
    grader: MutableState<String>, grade: MutableState<String>, quantity: MutableState<String>,
    purchase: MutableState<String>, notes: MutableState<String>, asking: MutableState<String>,
    labelCode: MutableState<String>,
) = vm.saveItem(itemFromForm(item, condition, language, graded, firstEd, reverse, grader, grade, quantity, purchase, notes, asking, labelCode))
