/*
 * Shows a button that opens a problem-report dialog and sends the report in one of two ways. The
 * dialog keeps the typed description and contact text, then either passes them to the view model's
 * sendReport when canSendReport is true, or builds a plain-text share intent from vm.reportText.
 * While vm.reportSending is true, the dialog cannot be dismissed and its buttons are disabled.
 */
package com.garvoza.app.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Een klein "Melder" knopje: tik je hierop, dan opent er een dialoog met een
 * invulveld voor je omschrijving en wat contactgegevens. De melding wordt naar de
 * server verstuurd of, via de deelkiezer, gedeeld via bijv. mail of WhatsApp.
 */
@Composable
fun ReportButton(vm: AppViewModel, modifier: Modifier = Modifier) {
    // Plain remember rather than rememberSaveable, so the open flag is lost when the activity is
    // recreated and the dialog closes.
    var open by remember { mutableStateOf(false) }
    OutlinedButton(onClick = { open = true }, modifier = modifier) { Text("Melder") }
    if (open) ReportDialog(vm, onDismiss = { open = false })
}

@Composable
fun ReportDialog(vm: AppViewModel, onDismiss: () -> Unit) {
    // Captured during composition so shareReport can later start the chooser from a click handler.
    val ctx = LocalContext.current
    // The saved text survives recreation only while the dialog stays in composition, so closing
    // and reopening the dialog starts with empty fields.
    var message by rememberSaveable { mutableStateOf("") }
    var contact by rememberSaveable { mutableStateOf("") }

    // A back press or an outside tap is ignored while a send is in progress, so the dialog cannot
    // disappear before the sendReport callback runs.
    AlertDialog(
        onDismissRequest = { if (!vm.reportSending) onDismiss() },
        title = { Text("Probleem melden") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Beschrijf kort wat er misging. Het logboek van de app (scans, zoekopdrachten en fouten) gaat mee, geen wachtwoorden.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Input is cut with take(2000), so pasting 2500 characters keeps only the first
                // 2000.
                OutlinedTextField(
                    value = message,
                    onValueChange = { message = it.take(2000) },
                    label = { Text("Omschrijving") },
                    minLines = 3,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The optional contact is capped the same way at 100 characters.
                OutlinedTextField(
                    value = contact,
                    onValueChange = { contact = it.take(100) },
                    label = { Text("Je naam of telefoonnummer (optioneel)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // This hint appears only when there is no server, matching the confirm button
                // switching to sharing below.
                if (!vm.canSendReport) {
                    Text(
                        "Geen server ingesteld: deel de melding via mail of WhatsApp.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        },
        confirmButton = {
            if (vm.canSendReport) {
                // The dialog closes only when the callback reports success. On failure it stays
                // open with the text kept, so the user can retry or share instead.
                TextButton(
                    onClick = { vm.sendReport(message, contact) { ok -> if (ok) onDismiss() } },
                    enabled = !vm.reportSending,
                ) { Text(if (vm.reportSending) "Versturen..." else "Verstuur") }
            } else {
                // With no server, sharing becomes the primary action.
                TextButton(onClick = { shareReport(ctx, onDismiss, vm, message, contact) }) {
                    Text("E-mail of WhatsApp")
                }
            }
        },
        dismissButton = {
            if (vm.canSendReport) {
                // With a server, sharing is an alternative, disabled during a send like the
                // confirm button.
                TextButton(
                    onClick = { shareReport(ctx, onDismiss, vm, message, contact) },
                    enabled = !vm.reportSending,
                ) { Text("E-mail / WhatsApp") }
            } else {
                // Without a server, the secondary button just cancels.
                TextButton(onClick = onDismiss) { Text("Annuleer") }
            }
        },
    )
}

/** Deelt de melding als platte tekst via de deelkiezer (bijv. mail of WhatsApp). */
private fun shareReport(
    ctx: Context,
    onDismiss: () -> Unit,
    vm: AppViewModel,
    message: String,
    contact: String,
) {
    val send = Intent(Intent.ACTION_SEND)
    send.type = "text/plain"
    send.putExtra(Intent.EXTRA_SUBJECT, "Foutmelding TCG Vendor Tool")
    // The body is whatever reportText builds from the message and contact, not the raw message
    // alone.
    send.putExtra(Intent.EXTRA_TEXT, vm.reportText(message, contact))
    // createChooser always shows the picker instead of reusing a default app.
    ctx.startActivity(Intent.createChooser(send, "Melding delen"))
    // Called right after the chooser starts, so the dialog closes whether or not the user actually
    // completes the share.
    onDismiss()
}
