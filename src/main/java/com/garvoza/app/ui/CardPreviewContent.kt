package com.garvoza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.garvoza.app.data.CardCandidate
import com.garvoza.app.data.PurchaseOrder
import com.garvoza.app.data.cents
import com.garvoza.app.util.euro

/**
 * Field contents and flags live in the caller's MutableStates, so they survive recomposition and
 * the caller can prefill or reset them.
 */
@Composable
private fun CardPreviewContent(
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
        // The live result's value wins over the candidate's trend price. It is null only when both
        // are missing, which switches the hint and may disable the button.
        val marketValue = result?.value ?: candidate.trendPrice
        Text(
            "Inkooporder '${order.name}' · ${order.cards} kaarten · ${euro(order.totalValue)}",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Inkoopprijs per stuk volgens het percentage van de order; null zonder marktprijs.
        val priceAtPercent = marketValue?.let { cents(order.percent * it / 100.0) }
        // The hint truncates the percent with toInt(), so 62.5 shows as "62%". At value 10.00 and
        // 60%, the price per item is cents(6.0).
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
            // Keeps digits only and at most 3 characters, so the quantity stays within 0..999 and
            // the field never holds a sign or decimal.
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
                    val hint = priceAtPercent
                    if (hint != null) Text("${"%.2f".format(hint)}") else null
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
        // Empty or non-numeric quantity falls back to 1. Comma decimals become dots so "2,50"
        // parses as 2.5. Unparseable prices go through as null.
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

        // This only raises the toStock flag. It does not call the model, so the caller must react
        // to it.
        TextButton(
            onClick = { toStock.value = true },
            modifier = Modifier.fillMaxWidth()
        ) { Text("→  In de gewone inkoop-voorraad zetten") }
    }
}
