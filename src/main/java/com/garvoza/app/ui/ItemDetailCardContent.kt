/*
 * Renders the pricing, selling, basket and sticker part of an item's detail card inside the
 * caller's Column, driven by MutableState form fields that the caller owns. The local save()
 * writes the form values into the stored item through vm.updateItem. Every sticker action calls
 * saveForLabel() first, so unsaved edits are written before a label is marked, printed or shared.
 * The resale summary is recomputed on each recomposition from the form strings and falls back to
 * the item's suggested price when the asking field is empty. The sticker block appears only when
 * showStickers is set, and it takes its state, preview and output from labelItem rather than item.
 */
package com.garvoza.app.ui

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.garvoza.app.data.InventoryItem
import com.garvoza.app.data.LabelState
import com.garvoza.app.data.PriceAlert
import com.garvoza.app.data.percentLabel
import com.garvoza.app.data.percentOver
import com.garvoza.app.util.Stickers
import com.garvoza.app.util.dateTime
import com.garvoza.app.util.euro

/**
 * Beurs + sticker section of the item detail card: asking price, profit,
 * selling, basket and the sticker preview with its print and share buttons.
 */
@Composable
internal fun ColumnScope.ItemDetailCardContent(
    vm: AppViewModel,
    item: InventoryItem,
    labelCode: MutableState<String>,
    labelItem: InventoryItem,
    dirty: Boolean,
    condition: MutableState<String>,
    language: MutableState<String>,
    graded: MutableState<Boolean>,
    firstEd: MutableState<Boolean>,
    reverse: MutableState<Boolean>,
    grader: MutableState<String>,
    grade: MutableState<String>,
    quantity: MutableState<String>,
    purchase: MutableState<String>,
    notes: MutableState<String>,
    asking: MutableState<String>,
    selling: MutableState<Boolean>,
    context: Context,
) {
    /** Saves the editable fields into this item. */
    fun save() {
        // The new item is built from the current one inside the updateItem lambda, so any field
        // not set here keeps its stored value. The numeric fields accept a comma as decimal
        // separator: a purchase of "12,5" becomes 12.5.
        vm.updateItem(
                                item.id,
                            ) {
                                    // grader, notes and labelCode are trimmed before storing,
                                    // while condition, language and grade are stored exactly as
                                    // typed.
                                    it.copy(
                                        condition = condition.value,
                                        language = language.value,
                                        graded = graded.value,
                                        firstEdition = firstEd.value,
                                        reverseHolo = reverse.value,
                                        grader = grader.value.trim(),
                                        grade = grade.value,
                                        // Blank or invalid keeps the current quantity.
                                        quantity = quantity.value.toIntOrNull() ?: it.quantity,
                                        // Blank or invalid means no known purchase price.
                                        purchasePrice =
                                            purchase.value
                                                .replace(',', '.')
                                                .toDoubleOrNull(),
                                        askingPrice =
                                            asking.value
                                                .replace(',', '.')
                                                .toDoubleOrNull(),
                                        notes = notes.value.trim(),
                                        labelCode = labelCode.value.trim(),
                                    )
                                }
    }

    /** Saves pending edits first, so the label matches what's in the form. */
    fun saveForLabel(): InventoryItem {
        // Writes only when dirty reports a difference, so a clean form issues no update.
        if (dirty) save()
        // Returns the labelItem parameter as it was passed in; save() does not change this value
        // and only sends the edits through vm.updateItem.
        return labelItem
    }

    // --- Beurs: laat altijd waarde + winst zien voor de vraagprijs (de
    // ingevulde prijs, of de suggestie als die leeg is). ---
    Text("Beurs", style = MaterialTheme.typography.titleMedium)
    // The asking price field and the save button share one row, and the field takes the remaining
    // width through weight(1f).
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
                        // Input is cut to 10 characters. The placeholder shows the suggested price
                        // for the current markup with two decimals, or nothing when suggestedPrice
                        // returns null, so the empty-field fallback used by the summary is
                        // visible.
                        OutlinedTextField(
                            value = asking.value,
                            onValueChange = { asking.value = it.take(10) },
                            modifier = Modifier.weight(1f),
                            label = { Text("Vraagprijs (€, leeg = automatisch)") },
                            placeholder = {
                                Text(
                                    item.suggestedPrice(vm.settings.markupPercent)
                                        ?.let { String.format("%.2f", it) }.orEmpty(),
                                )
                            },
                            keyboardOptions =
                                KeyboardOptions(
                                    keyboardType = KeyboardType.Decimal,
                                ),
                            singleLine = true,
                        )
                        // Enabled only while dirty, so a click always has edits to write.
                        Button(
                            onClick = { save() },
                            enabled = dirty,
                        ) { Text("Opslaan") }
    }
    // --- Price alert: market value against the sell or purchase price. ---
    if (vm.settings.priceAlerts) {
        // Shown only when price alerts are enabled and priceAlert returns a result for the current
        // markup and alert threshold.
        item.priceAlert(vm.settings.markupPercent, vm.settings.priceAlertPercent)?.let { alert ->
            Text(
                when (alert.type) {
                    // Market value above the sell price: the message names both amounts.
                    PriceAlert.Type.ABOVE_SELL ->
                        "↑ Marktwaarde ${euro(alert.value)} is hoger dan je verkoopprijs " +
                            "${euro(alert.sellPrice)}."

                    // Market value below the purchase price, again naming both amounts.
                    PriceAlert.Type.BELOW_PURCHASE ->
                        "↓ Marktwaarde ${euro(alert.value)} is onder je inkoop " +
                            "${euro(alert.purchasePrice)}."
                },
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Compares against the stored askingPrice, not the text in the form, so the button
            // stays visible until a matching price has been saved.
            if (alert.suggested != null && alert.suggested != item.askingPrice) {
                // Fills the form field only, and nothing is stored until save runs. For example, a
                // suggestion of 14.5 becomes "14,50": the replace gives a comma whatever decimal
                // mark the locale's format produced.
                OutlinedButton(
                    onClick = {
                        asking.value = String.format("%.2f", alert.suggested).replace('.', ',')
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Vraagprijs op ${euro(alert.suggested)}") }
            }
        }
    }
    // Optional per-item code on the sticker.
    OutlinedTextField(
        value = labelCode.value,
        onValueChange = { labelCode.value = it.take(24) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Eigen code op label (optioneel)") },
        singleLine = true,
    )
    // --- Resale summary, live from the suggested/entered price and what you paid. ---
    val sell = asking.value.replace(',', '.').toDoubleOrNull()
        ?: item.suggestedPrice(vm.settings.markupPercent)
    // sell above uses the typed asking price and otherwise the suggestion, but buy has no
    // fallback, so an empty or invalid purchase field leaves it null.
    val buy = purchase.value.replace(',', '.').toDoubleOrNull()
    val profitPct = percentOver(sell, buy)
    // Example: asking "12,50" and purchase "10" give sell 12.5 and buy 10, so the profit is 2.5
    // per piece, with the percentage text from percentLabel. If profitPct is null while buy did
    // parse, neither branch shows anything.
    if (profitPct != null && sell != null && buy != null) {
        Text(
            "Verkoop voor ${euro(sell)}: winst ${euro(sell - buy)} per stuk " +
                "(${percentLabel(profitPct)})",
            color =
                if (profitPct >= 0) {
                    // Zero or positive profit uses the primary colour, and a loss uses the error
                    // colour.
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.error
                },
            style = MaterialTheme.typography.titleSmall,
        )
    } else if (buy == null) {
        // Prompts only for a missing purchase price; a missing sell price alone gives no hint.
        Text(
            "Vul je inkoopprijs in om de winst te zien.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // Explains the fallback used when the asking field is empty. toInt() truncates the markup for
    // display, so 30.7 shows as 30.
    Text(
        "Leeg = laagste prijs ${euro(item.unitValue)} + ${vm.settings.markupPercent.toInt()}% " +
            "opslag, afgerond op € 0,50. Op voorraad: ${item.quantity}",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )

    // --- Verkopen ---
    Button(
        onClick = { selling.value = true },
        modifier = Modifier.fillMaxWidth(),
        enabled = item.quantity > 0,
    ) { Text("Verkopen") }

    // --- Mandje ---
    if (item.quantity > 0) {
        // At zero stock the basket button is left out entirely, whereas the sell button above
        // stays visible but disabled.
        OutlinedButton(
            onClick = { vm.addToBasket(item.id) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("In mandje") }
    }

    // --- Sticker: preview, print, share (when the feature is on) ---
    if (vm.settings.showStickers) {
        HorizontalDivider()
        Text(
            "Sticker (${vm.settings.labelSize.label})",
            style = MaterialTheme.typography.titleSmall,
        )
        // size and st are read once here and reused for the status, the preview and all print and
        // share calls below.
        val size = vm.settings.labelSize
        val st = vm.settings
        // Status + "Markeer geprint" boven de preview. "Geprint" betekent: een label per stuk.
        val labelState = labelItem.labelState(st.markupPercent)
        // The status text takes the free width through weight(1f), which keeps the mark-printed
        // button at the end of the row.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
                            // Maps each label state to a message and colour. NONE uses the muted
                            // colour, OK the primary colour, and PARTIAL and OUTDATED the error
                            // colour.
                            val (labelStatus, labelColor) =
                                when (labelState) {
                                    LabelState.NONE ->
                                        "Label nog niet geprint" to
                                            MaterialTheme.colorScheme.onSurfaceVariant

                                    // The print time comes from item, while the missing and
                                    // quantity counts in the PARTIAL case come from labelItem.
                                    LabelState.OK ->
                                        "✓ Label geprint op ${item.labelPrintedAt.printedAt()}" to
                                            MaterialTheme.colorScheme.primary

                                    // Some pieces are still without a label.
                                    LabelState.PARTIAL ->
                                        "⚠ ${labelItem.labelsMissing} van " +
                                            "${labelItem.quantity} nog zonder label " +
                                            "(geprint op ${item.labelPrintedAt.printedAt()})" to
                                            MaterialTheme.colorScheme.error

                                    // The label went out with a different price or code.
                                    LabelState.OUTDATED -> {
                                        // Lists what the last label carried: the printed price,
                                        // plus the printed code if it is not blank. When neither
                                        // is present, the generic fallback text is used.
                                        val printedWith =
                                            listOfNotNull(
                                                item.labelPrintedPrice?.let { euro(it) },
                                                item.labelPrintedCode
                                                    ?.takeIf { c -> c.isNotBlank() }
                                                    ?.let { c -> "code $c" },
                                            ).joinToString(", ").ifBlank { "andere gegevens" }
                                        // Lists current values only for fields recorded at print
                                        // time: the current sticker price if a price was printed,
                                        // and the current code if it is non-blank and a code was
                                        // printed. For example, a label printed at 5 with code
                                        // T21, now priced 6 with code T22, shows both pairs in the
                                        // message.
                                        val now =
                                            listOfNotNull(
                                                euro(item.stickerPrice(st.markupPercent))
                                                    .takeIf { item.labelPrintedPrice != null },
                                                item.labelCode.trim()
                                                    .takeIf {
                                                        it.isNotBlank() &&
                                                            item.labelPrintedCode != null
                                                    }
                                                    ?.let { c -> "code $c" },
                                            ).joinToString(", ")
                                        "⚠ Label geprint op ${item.labelPrintedAt.printedAt()} " +
                                            "met $printedWith; nu $now. Print opnieuw." to
                                            MaterialTheme.colorScheme.error
                                    }
                                }
                            Text(
                                labelStatus,
                                modifier = Modifier.weight(1f),
                                color = labelColor,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // Saves pending edits first. The flag passed with the item is true for
                            // NONE, PARTIAL and OUTDATED, and false only when the state is already
                            // OK.
                            TextButton(
                                onClick = {
                                    vm.markLabelsPrinted(
                                        listOf(saveForLabel()),
                                        labelState != LabelState.OK,
                                    )
                                },
                            ) {
                                Text("Markeer geprint")
                            }
        }
        // Zonder eigen code blijft het codevakje op het label leeg, dus zeg alsnog iets.
        if (st.labelStyle.showsCode && labelItem.labelCode.isBlank()) {
            // Shown only when the chosen label style has a code box and labelItem has no code,
            // because that box would otherwise print empty.
            Text(
                "Geen eigen code ingevuld. Vul hierboven bij \"Eigen code op label\" " +
                    "bijv. T21 in, dan komt die rechtsboven op het label.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Preview is rendered with the same settings as the printed sticker.
        val sticker =
            remember(
                labelItem,
                size,
                st.shopName,
                st.markupPercent,
                st.labelStyle,
                st.labelQrRight,
                st.labelShowCondition,
                st.labelShowNumber,
            ) {
                // remember reruns the render only when labelItem or one of the listed settings
                // changes, so edits elsewhere on the card reuse the bitmap. Any setting passed to
                // render must also be a key, or the preview goes stale. dpi is fixed at 200 for
                // this preview.
                Stickers.render(
                    labelItem,
                    size,
                    st.shopName,
                    st.markupPercent,
                    dpi = 200,
                    style = st.labelStyle,
                    qrRight = st.labelQrRight,
                    showCondition = st.labelShowCondition,
                    showNumber = st.labelShowNumber,
                )
            }
        // aspectRatio of width over height in millimetres keeps the preview in the label's
        // proportions at any screen width.
        Image(
            bitmap = sticker.asImageBitmap(),
            contentDescription = "Voorbeeld sticker",
            modifier =
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(size.widthMm / size.heightMm)
                    .border(1.dp, MaterialTheme.colorScheme.outline),
        )
        // --- Direct print to the Fichero ---
        if (size.fichero) {
            // The remembered callback takes the items, a true flag and whether to print only the
            // labels still missing.
            val printFichero = rememberFicheroPrint(vm)
            // Resterende: alleen de stickers zonder label, bij 1..N-1 van N stuks
            // (0 of N printt alles).
            val copies = labelItem.quantity.coerceAtLeast(1)
            val missing = labelItem.labelsMissing
            // Example: 5 pieces with 2 missing gives partial true. With 5 missing, 5 lies outside
            // 1 until 5, so partial is false. At quantity 0, copies is 1 and the range is empty,
            // so partial is false as well.
            val partial = labelState == LabelState.PARTIAL && missing in 1 until copies
            // Passes partial as the last argument, so this button prints only the missing labels
            // in the partial case and all labels otherwise.
            Button(
                onClick = { printFichero(listOf(saveForLabel()), true, partial) },
                modifier = Modifier.fillMaxWidth(),
                // Disabled while a print status is shown.
                enabled = vm.printStatus == null,
            ) {
                Text("Print op Fichero")
            }
            // In the partial case, a second button offers the full run by passing false for that
            // flag.
            if (partial) {
                TextButton(
                    onClick = { printFichero(listOf(saveForLabel()), true, false) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = vm.printStatus == null,
                ) {
                    Text("Print alle $copies")
                }
            }
        }
        // The share and print buttons split the row evenly through weight(1f).
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
                            // Saves first, then hands the item, the Android context and the same
                            // label settings as the preview to Stickers.sharePng.
                            OutlinedButton(
                                onClick = {
                                    Stickers.sharePng(
                                        context,
                                        saveForLabel(),
                                        size,
                                        st.shopName,
                                        st.markupPercent,
                                        st.labelStyle,
                                        st.labelQrRight,
                                        st.labelShowCondition,
                                        st.labelShowNumber,
                                    )
                                },
                                modifier = Modifier.weight(1f),
                            ) {
                                Text("Deel sticker")
                            }
                            // Takes the same arguments as the share button but sends them to
                            // Stickers.print; neither button marks the label as printed in this
                            // function.
                            OutlinedButton(
                                onClick = {
                                    Stickers.print(
                                        context,
                                        saveForLabel(),
                                        size,
                                        st.shopName,
                                        st.markupPercent,
                                        st.labelStyle,
                                        st.labelQrRight,
                                        st.labelShowCondition,
                                        st.labelShowNumber,
                                    )
                                },
                                modifier = Modifier.weight(1f),
                            ) {
                                Text("Print sticker")
                            }
        }
        // The help text tells the user that only the direct print path records printing by itself,
        // and that other routes need the mark-printed button.
        Text(
            "'Printer-app' deelt de sticker als afbeelding, bijv. naar de Niimbot- of " +
                "Phomemo-app. Plak hem op de achterkant en scan de QR op de beurs. Printen op " +
                "de Fichero onthoudt de app zelf; print je op een andere manier, tik dan op " +
                "'Markeer geprint'.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** When a label was printed, e.g. "3 mrt 14:05". */
private fun Long?.printedAt(): String = dateTime(this)
