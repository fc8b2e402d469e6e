/*
 * Shows an admin screen with error reports and accounts from the view model's admin overview, plus
 * a dialog for one report that can be shared as plain text. AdminScreen loads the overview on
 * entry and tells the view model the screen was opened whenever the overview's last report id
 * changes. It also asks for the notification permission through an activity-result launcher, and
 * the answer updates local state. Tapping a report calls openAdminReport, and the dialog appears
 * while vm.adminReport is non-null. reportText builds the text that the dialog shows and that gets
 * shared.
 */
package com.garvoza.app.ui

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.garvoza.app.net.AdminOverview
import com.garvoza.app.net.AdminReport
import com.garvoza.app.net.AdminUser
import com.garvoza.app.util.AdminCheckWorker
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun AdminScreen(vm: AppViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val overview = vm.adminOverview
    // One formatter is remembered across recompositions and passed to every item, so all times use
    // the Dutch weekday, day, short month and 24-hour pattern.
    val time = remember { SimpleDateFormat("EEE d MMM HH:mm", Locale("nl", "NL")) }

    // The Unit key runs the load once when the screen enters composition, not on every
    // recomposition; the refresh action calls loadAdmin again.
    LaunchedEffect(Unit) { vm.loadAdmin() }

    // Meld het openen zodra het overzicht geladen is.
    LaunchedEffect(overview?.lastReportId) {
        // The effect reruns when lastReportId changes, so a newer report counts as a fresh
        // opening. The null check skips the first run, which happens before any overview has
        // loaded.
        if (overview != null) vm.adminOpened()
    }

    // Meldingen mogelijk maken (vraagt de systeemtoestemming bij het indrukken).
    var canNotify by remember { mutableStateOf(AdminCheckWorker.canNotify(context)) }
    // The initial permission state is read once through AdminCheckWorker.canNotify. The launcher's
    // result writes back into canNotify, so after a grant the button is replaced by the
    // confirmation text.
    val askNotify = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { canNotify = it }

    ScreenScaffold(
        title = "Beheer",
        navigationIcon = { IconButton(onClick = onBack) { backIcon() } },
        actions = { IconButton(onClick = { vm.loadAdmin() }, enabled = !vm.adminLoading) { refreshIcon() } }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Knop om meldingen bij nieuwe foutmeldingen mogelijk te maken.
            item {
                // This card is always the first item, so loading state, errors and the permission
                // button show even before an overview exists.
                AdminNotifyItem(overview, vm, askNotify, canNotify)
            }

            if (overview != null) {
                item { reportsHeader() }
                if (overview.reports.isEmpty()) {
                    item {
                        emptyReportsText()
                    }
                }
                // Keys are prefixed with "r" and "u" so that a report id and a user email can
                // never produce the same key in this one list.
                items(overview.reports, key = { "r" + it.id }) { rep -> AdminReportItem(rep, vm, time) }
                item { usersHeader() }
                items(overview.users, key = { "u" + it.email }) { u -> AdminUserItem(u, time) }
            }
        }
    }

    // The dialog's visibility follows vm.adminReport alone; dismissing it goes through
    // closeAdminReport.
    vm.adminReport?.let { rep ->
        AdminReportDialog(
            report = rep,
            time = time,
            onDismiss = { vm.closeAdminReport() },
            onShare = {
                val text = reportText(rep, time)
                context.startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND).apply {
                            // The report is sent as plain text through the system chooser, so the
                            // user picks the receiving app.
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, text)
                        },
                        "Melding delen"
                    )
                )
            }
        )
    }
}

/** Zet een melding om naar leesbare tekst om te delen. */
private fun reportText(r: AdminReport, time: SimpleDateFormat): String = buildString {
    // r.at is passed to Date, which treats it as epoch milliseconds.
    appendLine("Foutmelding #${r.id} – ${time.format(Date(r.at))}")
    // The sender falls back from the account to the contact, and then to a fixed label when both
    // are null.
    appendLine("Van: ${r.user ?: r.contact ?: "zonder account"}")
    // listOfNotNull drops a missing app or device, and the line is left out when both are null.
    // For example, app "1.4" with no device gives just "1.4".
    val dev = listOfNotNull(r.app, r.device)
    if (dev.isNotEmpty()) appendLine(dev.joinToString(" · "))
    appendLine()
    appendLine(r.message.ifBlank { "(geen omschrijving)" })
    // The scan, candidates and log sections each appear only when they have content, each preceded
    // by a blank line.
    r.lastScan?.let {
        appendLine()
        appendLine("Laatste scan:")
        appendLine(it)
    }
    if (r.candidates.isNotEmpty()) {
        appendLine()
        appendLine("Kandidaten:")
        r.candidates.forEach { appendLine("  $it") }
    }
    if (r.log.isNotBlank()) {
        appendLine()
        appendLine("── Logboek ──")
        // append rather than appendLine leaves the log as the exact end of the text.
        append(r.log)
    }
}

@Composable
private fun AdminReportDialog(
    report: AdminReport,
    time: SimpleDateFormat,
    onDismiss: () -> Unit,
    onShare: () -> Unit
) {
    // The confirm slot holds the close action and the dismiss slot holds sharing, so the two
    // buttons sit side by side.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { dismissLabel() } },
        dismissButton = { TextButton(onClick = onShare) { shareLabel() } },
        title = { Text("Melding #${report.id}") },
        text = {
            SelectionContainer {
                // Wrapping the body in SelectionContainer lets the admin select and copy parts of
                // the report.
                AdminReportBody(report, time)
            }
        }
    )
}

@Composable
private fun backIcon() = Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Terug")

@Composable
private fun refreshIcon() = Icon(Icons.Default.Refresh, contentDescription = "Vernieuwen")

/** Load state, totals, and the button that allows notifications of new reports. */
@Composable
private fun AdminNotifyItem(
    overview: AdminOverview?, vm: AppViewModel,
    askNotify: ManagedActivityResultLauncher<String, Boolean>, canNotify: Boolean,
) {
    SectionCard {
        when {
            // The loading text shows only while nothing has loaded yet; during a refresh the
            // existing totals stay visible.
            vm.adminLoading && overview == null -> Text("Laden…")
            // For example, 12 users, 3 reports and adminNewReports 2 give "12 accounts · 3
            // meldingen · 2 nieuw"; with 0 new reports the last part is omitted.
            overview != null -> Text("${overview.users.size} accounts · ${overview.reports.size} meldingen" +
                (if (vm.adminNewReports > 0) " · ${vm.adminNewReports} nieuw" else ""))
        }
        vm.adminError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The button requests POST_NOTIFICATIONS through the launcher passed in from AdminScreen,
        // whose callback updates canNotify.
        if (!canNotify) OutlinedButton(onClick = { askNotify.launch(android.Manifest.permission.POST_NOTIFICATIONS) }, modifier = Modifier.fillMaxWidth()) {
            Text("Melding bij nieuwe foutmeldingen")
        } else Text("Je krijgt een melding bij nieuwe foutmeldingen.", style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun reportsHeader() = Text("Foutmeldingen", style = MaterialTheme.typography.titleMedium)

@Composable
private fun emptyReportsText() = Text("Nog geen meldingen.", color = MaterialTheme.colorScheme.onSurfaceVariant)

@Composable
private fun usersHeader() = Text("Accounts", style = MaterialTheme.typography.titleMedium)

/** A report in the list; reports newer than the last visit are marked. A tap opens it. */
@Composable
private fun AdminReportItem(rep: AdminReport, vm: AppViewModel, time: SimpleDateFormat) {
    // The whole card is clickable and passes only the report id to openAdminReport.
    Card(Modifier.fillMaxWidth().clickable { vm.openAdminReport(rep.id) }) {
        Column(Modifier.padding(12.dp)) {
            Row {
                Text("#${rep.id} · ${time.format(Date(rep.at))}", Modifier.weight(1f), style = MaterialTheme.typography.labelMedium)
                // The marker depends on a numeric comparison with adminSeenBefore. With
                // adminSeenBefore 40, report 41 is marked and report 40 is not.
                if (rep.id > vm.adminSeenBefore) Pill("nieuw")
            }
            Text(rep.user ?: rep.contact ?: "zonder account", style = MaterialTheme.typography.bodySmall)
            // Only the first line of the message is shown, with a placeholder for a blank message;
            // maxLines 2 limits how far that line can wrap.
            Text(rep.message.ifBlank { "(geen omschrijving)" }.lineSequence().first(), maxLines = 2)
        }
    }
}

@Composable
private fun AdminUserItem(u: AdminUser, time: SimpleDateFormat) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            // An account with a blank name shows its email as the title.
            Text(u.name.ifBlank { u.email }, style = MaterialTheme.typography.titleSmall)
            Text(u.email, style = MaterialTheme.typography.bodySmall)
            // The sync time is appended only when lastSync is non-null.
            Text("${u.items} kaarten · ${u.sales} verkopen · sinds ${time.format(Date(u.createdAt))}" +
                (u.lastSync?.let { " · sync ${time.format(Date(it))}" } ?: ""), style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun dismissLabel() = Text("Sluiten")

@Composable
private fun shareLabel() = Text("Delen")

@Composable
private fun AdminReportBody(report: AdminReport, time: SimpleDateFormat) {
    // The height is capped at 480dp and the body scrolls, so a long log cannot push the dialog
    // buttons off screen; the body reuses reportText, so it matches the shared text.
    Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState())) { Text(reportText(report, time)) }
}
