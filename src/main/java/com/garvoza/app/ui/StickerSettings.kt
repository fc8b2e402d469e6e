/*
 * Renders the sticker and QR settings as a class that implements a composable function type over
 * ColumnScope; StickerSettings builds one and invokes it inside the caller's column. Every control
 * reads the settings snapshot it was given and writes back through model.updateSettings on a copy
 * of model.settings. The shop name is buffered in the caller-owned shopNameState and is saved only
 * when Opslaan is pressed. Controls for the Fichero printer, including a test print, appear only
 * for label sizes whose fichero flag is set.
 */
package com.garvoza.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Column content of the "Stickers & QR" settings card.
 */
private class StickerSettingsContent(
    private val settings: com.garvoza.app.data.AppSettings,
    private val model: AppViewModel,
    private val shopNameState: MutableState<String>,
) : @Composable ((ColumnScope) -> Unit) {
    /**
     * The children are emitted straight into the column that StickerSettings is called from;
     * Modifier.weight in the rows comes from each Row's own scope.
     */
    @Composable
    override fun invoke(scope: ColumnScope) {
        // The title row holds the master switch that decides whether the rest of the card is
        // drawn.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Stickers & QR", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            // Every update copies model.settings rather than the settings this card was built
            // with, so it starts from the model's current value and does not overwrite other
            // fields with an older one.
            Switch(checked = settings.showStickers, onCheckedChange = { model.updateSettings(model.settings.copy(showStickers = it)) })
        }
        // Turning stickers off only hides these controls. The stored sticker settings stay as they
        // are.
        if (settings.showStickers) {
            // Input is cut to 30 characters as it is typed, so a longer name is never held or
            // saved.
            OutlinedTextField(
                value = shopNameState.value,
                onValueChange = { shopNameState.value = it.take(30) },
                label = { Text("Winkelnaam op stickers (optioneel)") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // Trimmed input is compared with the saved name, so edits that only add leading or
            // trailing spaces leave Opslaan disabled, and saving stores the trimmed text.
            val shopNameDirty = shopNameState.value.trim() != settings.shopName
            // Saving writes the trimmed text, so once the model's settings update, shopNameDirty
            // turns false and the button disables itself.
            Button(
                onClick = { model.updateSettings(model.settings.copy(shopName = shopNameState.value.trim())) },
                enabled = shopNameDirty,
                modifier = Modifier.fillMaxWidth()
            ) { Text("Opslaan") }
            // The dropdown works on enum names and turns them back with valueOf. The choices come
            // from entries, so valueOf always gets a valid name.
            Dropdown("Stickerformaat (losse sticker)", settings.labelSize.name,
                com.garvoza.app.data.LabelSize.entries.map { it.name }, { model.updateSettings(model.settings.copy(labelSize = com.garvoza.app.data.LabelSize.valueOf(it))) }, Modifier.fillMaxWidth()) { com.garvoza.app.data.LabelSize.valueOf(it).label }
            // This uses the same name-and-valueOf round trip as the size dropdown, with each
            // choice shown by its label.
            Dropdown("Op het label", settings.labelStyle.name,
                com.garvoza.app.data.LabelStyle.entries.map { it.name }, { model.updateSettings(model.settings.copy(labelStyle = com.garvoza.app.data.LabelStyle.valueOf(it))) }, Modifier.fillMaxWidth()) { com.garvoza.app.data.LabelStyle.valueOf(it).label }
            // The density choices are the fixed digits 0 to 2, so toInt cannot fail. A stored
            // value outside that set is shown as its bare number.
            if (settings.labelSize.fichero) {
                // Shown only for label sizes printed on the Fichero printer.
                Dropdown("Printdikte (Fichero)", settings.ficheroDensity.toString(),
                    listOf("0", "1", "2"), { model.updateSettings(model.settings.copy(ficheroDensity = it.toInt())) }, Modifier.fillMaxWidth()) { mapOf("0" to "Licht", "1" to "Normaal", "2" to "Donker")[it] ?: it }
                // The rotate switch is stored on its own and does not depend on the density chosen
                // above.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Label 180° draaien (als de tekst op z'n kop staat)", modifier = Modifier.weight(1f))
                    Switch(checked = settings.ficheroRotate, onCheckedChange = { model.updateSettings(model.settings.copy(ficheroRotate = it)) })
                }
                // rememberFicheroPrint is called inside the fichero branch, so its remembered
                // state exists only while a Fichero size is selected. The test print sends one
                // sample item from sampleLabelItem.
                val printFichero = rememberFicheroPrint(model)
                // The test print is enabled only while model.printStatus is null, so it cannot
                // start while a print status is still set.
                OutlinedButton(
                    onClick = { printFichero(listOf(model.sampleLabelItem()), false, false) },
                    enabled = model.printStatus == null,
                    modifier = Modifier.fillMaxWidth()
                ) { FicheroButtonContent(model) }
                // This hint is part of the fichero branch and is hidden for other label sizes.
                Text("Zet de Fichero aan; de app vindt hem via Bluetooth. De Fichero-app is niet nodig.",
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // This switch and the two below it are shown for every label size, Fichero or not.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("QR-code rechts (anders links)", modifier = Modifier.weight(1f))
                Switch(checked = settings.labelQrRight, onCheckedChange = { model.updateSettings(model.settings.copy(labelQrRight = it)) })
            }
            // Each switch replaces a single flag on a copy of the model's current settings.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Setnummer op het label (bijv. 21/110)", modifier = Modifier.weight(1f))
                Switch(checked = settings.labelShowNumber, onCheckedChange = { model.updateSettings(model.settings.copy(labelShowNumber = it)) })
            }
            // Like the others, this flag is saved immediately; there is no separate save step as
            // there is for the shop name.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Staat en taal op het label (bijv. NM · EN)", modifier = Modifier.weight(1f))
                Switch(checked = settings.labelShowCondition, onCheckedChange = { model.updateSettings(model.settings.copy(labelShowCondition = it)) })
            }
            Text("Een voorbeeld zie je bij elke kaart onder \"Sticker\".", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // These hints are plain text and change no setting.
            Text("Stel in je printer-app hetzelfde formaat in. Het A4-stickervel is altijd 3 × 7 (63,5 × 38,1 mm).",
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }

    }
}

/** The "Stickers & QR" card's content, inside a settings SectionCard. */
@Composable
internal fun ColumnScope.StickerSettings(settings: com.garvoza.app.data.AppSettings, model: AppViewModel, shopNameState: MutableState<String>) =
    StickerSettingsContent(settings, model, shopNameState).invoke(this)
