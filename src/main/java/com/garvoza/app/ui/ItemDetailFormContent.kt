/*
 * Shows an edit form for one inventory item inside a column. The caller owns every MutableState
 * holder, and each control writes its holder directly, so the caller sees edits at once. The
 * caller also computes dirty and passes it in as a plain Boolean, so the save button's enabled
 * state comes from whatever the caller last supplied. Saving hands the item, the view model and
 * all holders to save, including asking and labelCode, which have no control in this form.
 */
package com.garvoza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.garvoza.app.data.CONDITIONS
import com.garvoza.app.data.CONDITION_LABELS
import com.garvoza.app.data.GRADERS
import com.garvoza.app.data.InventoryItem
import com.garvoza.app.data.LANGUAGES

// Editable fields of an inventory item; the save button is only enabled while there are unsaved changes.
internal class ItemDetailFormContent(
    private val condition: MutableState<String>,
    private val language: MutableState<String>,
    private val notes: MutableState<String>,
    private val item: InventoryItem,
    private val graded: MutableState<Boolean>,
    private val firstEd: MutableState<Boolean>,
    private val reverse: MutableState<Boolean>,
    private val grader: MutableState<String>,
    private val grade: MutableState<String>,
    private val quantity: MutableState<String>,
    private val purchase: MutableState<String>,
    private val asking: MutableState<String>,
    private val labelCode: MutableState<String>,
    private val vm: AppViewModel,
    private val dirty: Boolean,
) {
    /**
     * As a member extension on ColumnScope, this needs both this instance and a ColumnScope
     * receiver in scope, for example calling invoke() inside with(form) within a Column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Text("Gegevens", style = MaterialTheme.typography.titleMedium)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Slab (gegradeerd)", modifier = Modifier.weight(1f))
            Switch(checked = graded.value, onCheckedChange = { graded.value = it })
        }
        // The slab switch only chooses which fields are shown. When it hides condition or grader
        // and grade, their values are kept and still passed to save.
        if (graded.value) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Dropdown("Grader", grader.value, GRADERS, { grader.value = it }, Modifier.weight(1f))
                // Input is cut to four characters, so typing 9.555 leaves 9.55. The decimal
                // keyboard is only a hint, and pasted characters are not filtered.
                OutlinedTextField(value = grade.value, onValueChange = { grade.value = it.take(4) },
                    label = { Text("Grade (bv. 9)") }, singleLine = true, modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
            }
        } else {
            // Each option is shown as its code plus its description, falling back to the code
            // itself when CONDITION_LABELS has no entry, so an unknown code X reads "X – X".
            Dropdown("Conditie", condition.value, CONDITIONS, { condition.value = it },
                modifier = Modifier.fillMaxWidth(),
                labelOf = { it + " – " + (CONDITION_LABELS[it] ?: it) })
        }
        Dropdown("Taal", language.value, LANGUAGES, { language.value = it }, modifier = Modifier.fillMaxWidth())
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("1st Edition", modifier = Modifier.weight(1f))
            Switch(checked = firstEd.value, onCheckedChange = { firstEd.value = it })
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Reverse holo / stamped", modifier = Modifier.weight(1f))
            Switch(checked = reverse.value, onCheckedChange = { reverse.value = it })
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Non-digits are removed before truncating, so "12a34 5" becomes "12345" and then
            // "1234". An empty field is still allowed.
            OutlinedTextField(value = quantity.value,
                onValueChange = { quantity.value = it.filter { c -> c.isDigit() }.take(4) },
                label = { Text("Aantal") }, singleLine = true, modifier = Modifier.weight(1f),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            // Only the length is capped at ten characters; the text itself is not filtered.
            OutlinedTextField(value = purchase.value,
                onValueChange = { purchase.value = it.take(10) },
                label = { Text("Inkoop (\u20ac)") }, singleLine = true, modifier = Modifier.weight(1f),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
        }
        OutlinedTextField(value = notes.value, onValueChange = { notes.value = it },
            label = { Text("Aantekeningen") }, modifier = Modifier.fillMaxWidth(), minLines = 2)

        // Every state holder is passed by reference, so save reads the current values at click
        // time rather than the values from when this was composed.
        Button(onClick = {
            save(item, vm, condition, language, graded, firstEd, reverse, grader, grade, quantity, purchase, notes, asking, labelCode)
        }, enabled = dirty, modifier = Modifier.fillMaxWidth()) { Text("Opslaan") }
        Text("Na het wijzigen van conditie of taal: tik op 'Live prijzen' voor een passende prijs.",
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
