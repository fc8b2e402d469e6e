/*
 * Shows the view model's pending card preview as a full-screen dialog and keeps the user's edits
 * in state that resets whenever the candidate id changes. It passes all of that state to
 * PreviewDialogCardContent. PriceLine lays out one label and value row.
 */
package com.garvoza.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** Card confirmation overlay, shown full-screen. */
@Composable
fun CardPreviewDialog(vm: AppViewModel) {
    // Returns without drawing anything when there is no preview, so clearing the preview removes
    // the dialog.
    val p = vm.preview ?: return
    val c = p.candidate
    val o = p.options
    val r = p.result
    val cid = c.id
    // Keyed on cid so each new candidate starts from its own options instead of the previous
    // card's edits.
    val grade = remember(cid) { mutableStateOf(o.grade ?: "") }
    val toStock = remember(cid) { mutableStateOf(false) }
    val qty = remember(cid) { mutableStateOf(o.quantity.toString()) }
    val purch = remember(cid) { mutableStateOf("") }
    val ask = remember(cid) { mutableStateOf("") }
    val askTouched = remember(cid) { mutableStateOf(false) }
    val labelCode = remember(cid) { mutableStateOf(vm.settings.lastLabelCode) }

    val applyCopies = remember(cid) { mutableStateOf(false) }
    // A blank or non-numeric quantity falls back to 1, and zero or negative values are raised to
    // 1; for example "0" gives 1.
    val qtyNum = qty.value.toIntOrNull()?.coerceAtLeast(1) ?: 1
    val copyPurchase = remember(cid) { mutableStateListOf<String>() }
    val copyAsking = remember(cid) { mutableStateListOf<String>() }
    // Pad the per-copy price lists up to the quantity, seeded with the shared prices.
    LaunchedEffect(applyCopies.value, qtyNum) {
        if (applyCopies.value) {
            // The lists only grow, so lowering the quantity keeps the extra entries, and new
            // entries copy the shared price as it is when the effect runs.
            while (copyPurchase.size < qtyNum) copyPurchase.add(purch.value)
            while (copyAsking.size < qtyNum) copyAsking.add(ask.value)
        }
    }

    val suggested = vm.suggestedSellPrice(r?.value)
    // Prefill the asking price from the suggestion until the user edits it.
    LaunchedEffect(suggested) {
        if (!askTouched.value) {
            // Formats to two decimals and turns any dot into a comma, so 12.5 becomes "12,50"; a
            // null suggestion clears the field.
            ask.value = suggested?.let { "%.2f".format(it).replace('.', ',') } ?: ""
        }
    }

    Dialog(
        onDismissRequest = { vm.closeCardPreview() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(modifier = Modifier.fillMaxSize()) {
            PreviewDialogCardContent(
                vm, p, c, o, r, suggested, grade, toStock, qty, purch, ask, askTouched,
                qtyNum, applyCopies, copyPurchase, copyAsking, labelCode,
            )()
        }
    }
}

@Composable
internal fun PriceLine(label: String, value: String, highlight: Boolean = false) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        // The highlight flag picks the larger title style, and both styles use the primary colour.
        Text(value, style = if (highlight) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary)
    }
}
