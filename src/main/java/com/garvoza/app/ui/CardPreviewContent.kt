/*
 * Two Compose bottom-panel bodies for a previewed card, one that adds it to a purchase order and
 * one that adds it as a card, both built on state that the caller owns and hoists in as
 * MutableState and SnapshotStateList. Text fields only trim and filter what is typed. Parsing
 * waits until a button is pressed, and the parsed values go to AppViewModel (addPreviewToOrder or
 * addFromPreview). The per-copy section in the card panel depends on the qtyInt parameter, not on
 * the quantity text, so the caller must keep the two in step and size the per-copy lists to at
 * least qtyInt.
 */
package com.garvoza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.garvoza.app.data.CardCandidate
import com.garvoza.app.data.PurchaseOrder
import com.garvoza.app.data.cents
import com.garvoza.app.util.euro

/**
 * Order variant of the preview panel. It shows the order totals and a price hint, edits quantity
 * and purchase and asking prices, and either submits to the model or raises the toStock flag for
 * the caller to act on.
 */
@Composable
internal fun OrderPreviewContent(
    result: AppViewModel.LiveResult?,
    candidate: CardCandidate,
    order: PurchaseOrder,
    state: AppViewModel.PreviewState,
    model: AppViewModel,
    quantity: MutableState<String>,
    purchase: MutableState<String>,
    asking: MutableState<String>,
    toStock: MutableState<Boolean>,
    askingTouched: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.padding(16.dp).navigationBarsPadding(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // A live lookup result wins over the candidate's trend price. The value is null only when
        // neither is available, and that null drives both the hint text and the button's enabled
        // state.
        val marketValue = result?.value ?: candidate.trendPrice
        Text(
            "Inkooporder '${order.name}' · ${order.cards} kaarten · ${euro(order.totalValue)}",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Inkoopprijs per stuk volgens het percentage van de order; null zonder marktprijs.
        val priceAtPercent = marketValue?.let { cents(order.percent * it / 100.0) }
        // Worked example: a market value of 12.50 at percent 40 gives 40 * 12.5 / 100 = 5.0 for
        // the hint. The percent label uses toInt, so 37.9 is shown as "37%" while the price still
        // uses 37.9.
        val priceHint = if (marketValue != null) {
            "Waarde ${euro(marketValue)} · inkoop ${order.percent.toInt()}% = ${euro(priceAtPercent)} p/st"
        } else {
            "Nog geen prijs (later zelf in te vullen)"
        }
        Text(
            priceHint, style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.primary
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Non-digits are dropped and the text is capped at three characters, so "1a24" becomes
            // "124" and the largest quantity is 999. An empty field is allowed here and becomes 1
            // when submitted.
            OutlinedTextField(
                value = quantity.value, onValueChange = { v ->
                    quantity.value = v.filter { it.isDigit() }
                        .take(3)
                },
                modifier = Modifier.weight(0.5f), label = { Text("Aantal") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )
            // Inkoopprijs: percentagebod als placeholder.
            OutlinedTextField(
                value = purchase.value,
                onValueChange = { purchase.value = it.take(9) },
                modifier = Modifier.weight(1f),
                label = { Text("Inkoopprijs p/st") },
                placeholder = {
                    if (priceAtPercent != null) Text("%.2f".format(priceAtPercent)) else null
                },
                prefix = { Text("€ ") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true
            )
            // Vraagprijs: handmatige aanpassing wordt gemarkeerd.
            OutlinedTextField(
                value = asking.value, onValueChange = {
                    asking.value = it.take(9)
                    askingTouched.value = true
                },
                modifier = Modifier.weight(1f), label = { Text("Vraag") },
                prefix = { Text("€ ") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true
            )
        }

        // Alleen blokkeren zolang de prijs nog laadt en er nog geen waarde is.
        val priceKnown = !(state.loading && marketValue == null)
        // Entering "2,50" turns into 2.5 after the comma is replaced, while text that won't parse
        // is passed on as null rather than rejected. The button stays disabled only while
        // state.loading is true and no market value exists yet.
        Button(
            onClick = {
                model.addPreviewToOrder(
                    quantity.value.toIntOrNull() ?: 1,
                    purchase.value.replace(',', '.').toDoubleOrNull(),
                    asking.value.replace(',', '.').toDoubleOrNull(),
                )
            },
            modifier = Modifier.fillMaxWidth(), enabled = priceKnown
        ) {
            Text("＋  Toevoegen aan inkooporder")
        }

        // Only sets the hoisted flag to true; nothing in this panel sets it back.
        TextButton(
            onClick = { toStock.value = true },
            modifier = Modifier.fillMaxWidth()
        ) { Text("→  In de gewone inkoop-voorraad zetten") }
    }
}

/**
 * Preview bottom panel. The user sees the parsed data and can override any of the
 * four fields before confirming with "Toevoegen".
 *
 * For a quantity of 2 to 12, a "Per stuk" toggle stacks a row of inkoop+vraag fields per copy (default hidden).
 * Smart save: copies with the same vraagprijs collapse into one card with averaged inkoop;
 * different vraagprijzen fan out into separate cards.
 * Label-code is always a single shared field.
 */
@Composable
internal fun CardPreviewContent(
    vm: AppViewModel,
    qtyInt: Int,
    purchase: MutableState<String>,
    asking: MutableState<String>,
    quantity: MutableState<String>,
    labelCode: MutableState<String>,
    perCopy: MutableState<Boolean>,
    copyPurchase: SnapshotStateList<String>,
    copyAsking: SnapshotStateList<String>,
    askingTouched: MutableState<Boolean>,
) {
    // The height cap together with verticalScroll lets up to twelve per-copy rows scroll inside
    // the sheet. Padding sits after the scroll modifier, so it scrolls with the content.
    Column(
        modifier = Modifier
            .heightIn(max = 520.dp)
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Same digit filter and three-character cap as the order panel. Editing here does not
            // change qtyInt directly; that value comes back in from the caller.
            OutlinedTextField(
                value = quantity.value,
                onValueChange = { quantity.value = it.filter { c -> c.isDigit() }.take(3) },
                label = { Text("Aantal") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.weight(0.55f),
            )
            OutlinedTextField(
                value = purchase.value,
                onValueChange = { purchase.value = it.take(9) },
                label = { Text("Inkoop") },
                prefix = { Text("€") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.weight(1f),
            )
            // Any edit marks the asking price as touched. The per-copy asking fields below do not
            // set this flag.
            OutlinedTextField(
                value = asking.value,
                onValueChange = {
                    asking.value = it.take(9)
                    askingTouched.value = true
                },
                label = { Text("Vraagprijs") },
                prefix = { Text("€") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.weight(1.1f),
            )
        }

        // Per stuk knop — alleen zichtbaar bij 2-12 stuks. Lijst met per-kopie inkoop+vraag
        // verschijnt pas nadat de gebruiker op de knop gedrukt heeft.
        if (qtyInt in 2..12) {
            // Read during composition, because a CompositionLocal cannot be read inside the
            // onClick lambda.
            val focusManager = LocalFocusManager.current
            TextButton(
                onClick = {
                    // Toetsenbord sluiten voordat de per-stuk lijst wordt gewisseld.
                    focusManager.clearFocus()
                    perCopy.value = !perCopy.value
                },
                contentPadding = androidx.compose.foundation.layout.PaddingValues(
                    horizontal = 4.dp,
                    vertical = 0.dp,
                ),
            ) { PerCopyButtonContent(qtyInt, perCopy) }

            // The size checks keep copyPurchase[i] and copyAsking[i] within bounds. If the caller
            // has not yet grown the lists to qtyInt, the toggle still flips but no rows appear.
            if (perCopy.value && copyPurchase.size >= qtyInt && copyAsking.size >= qtyInt) {
                for (i in 0 until qtyInt) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "#${i + 1}",
                            style = MaterialTheme.typography.labelLarge,
                            modifier = Modifier.width(28.dp),
                        )
                        // Writing by index into the SnapshotStateList triggers recomposition of
                        // just the values read from it. Each entry is capped at nine characters,
                        // like the shared fields.
                        OutlinedTextField(
                            value = copyPurchase[i],
                            onValueChange = { copyPurchase[i] = it.take(9) },
                            label = { Text("Inkoop") },
                            prefix = { Text("€") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            modifier = Modifier.weight(1f),
                        )
                        OutlinedTextField(
                            value = copyAsking[i],
                            onValueChange = { copyAsking[i] = it.take(9) },
                            label = { Text("Vraag") },
                            prefix = { Text("€") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                Text(
                    "Zelfde vraagprijs → één kaart (inkoop gemiddeld). " +
                        "Verschillende vraagprijzen → aparte kaarten, elk met een eigen label.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // One label for the whole add, capped at 24 characters. It is passed through as typed, so
        // an empty string reaches the model unchanged.
        OutlinedTextField(
            value = labelCode.value,
            onValueChange = { labelCode.value = it.take(24) },
            label = { Text("Label-code (optioneel)") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        // Unlike the order button, this one is always enabled. The shared inkoop and vraag values
        // are always sent, and the per-copy pairs are added on top when the toggle is on.
        Button(
            onClick = {
                val inkoopVal = purchase.value.replace(',', '.').toDoubleOrNull()
                val vraagVal = asking.value.replace(',', '.').toDoubleOrNull()
                val label = labelCode.value
                val perCopyPairs = if (perCopy.value && qtyInt in 2..12 &&
                    copyPurchase.size >= qtyInt && copyAsking.size >= qtyInt
                ) {
                    (0 until qtyInt).map { i ->
                        copyPurchase[i].replace(',', '.').toDoubleOrNull() to
                            copyAsking[i].replace(',', '.').toDoubleOrNull()
                    }
                } else null
                vm.addFromPreview(qtyInt, inkoopVal, vraagVal, label, perCopyPairs)
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Icon(Icons.Filled.PlaylistAdd, contentDescription = null)
            Spacer(Modifier.width(6.dp))
            Text("Toevoegen")
        }

        // Small bottom gap below the button, inside the scrolling column.
        Spacer(Modifier.height(2.dp))
    }
}

/** Label of the per-copy toggle: open it for the [qtyInt] copies, or close it again. */
@Composable
private fun PerCopyButtonContent(qtyInt: Int, perCopy: MutableState<Boolean>) {
    // With qtyInt 4 the label reads "Per stuk een prijs (4)" while closed and "Eén prijs voor alle
    // 4" while open.
    Text(if (perCopy.value) "Eén prijs voor alle $qtyInt" else "Per stuk een prijs ($qtyInt)")
}
