/*
 * Builds the settings screen as one scrolling column of cards, where each switch or field writes
 * its setting straight back through vm.updateSettings. Numeric fields keep their own text state,
 * seeded once from vm.settings, so the text stays exactly as typed. Only text that parses as a
 * number reaches the settings, and a comma is accepted as the decimal point. Notification
 * permission is tracked locally and updated from the permission launcher's result. AccountSection
 * shows sync, access and admin details when signed in, and otherwise a login or sign-up form that
 * enables its button only after basic input checks pass.
 */
package com.garvoza.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.garvoza.app.util.Notifications
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun SettingsScreen(vm: AppViewModel, onAdmin: () -> Unit = {}) {
    val s = vm.settings
    val ctx = LocalContext.current
    // The ".0" suffix is stripped so whole numbers read naturally: 25.0 becomes "25", while 12.5
    // stays "12.5". Because remember has no key, later changes to vm.settings do not rewrite the
    // text while the screen stays composed.
    val threshold = remember { mutableStateOf(s.threshold.toString().removeSuffix(".0")) }
    val shopNameField = remember { mutableStateOf(s.shopName) }
    val markupField = remember { mutableStateOf(s.markupPercent.toString().removeSuffix(".0")) }
    val buyField = remember { mutableStateOf(s.buyPercent.toString().removeSuffix(".0")) }
    val alertField = remember { mutableStateOf(s.priceAlertPercent.toString().removeSuffix(".0")) }
    // Whether notifications may be shown; updated by the permission request below.
    val canNotify = remember { mutableStateOf(Notifications.canNotify(ctx)) }
    // The granted flag returned by the system dialog is stored in canNotify, so the notification
    // card switches its message without checking again.
    val askNotify = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { canNotify.value = it }

    fun open(ctx: Context, url: String) =
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    // The scaffold's pad is applied before verticalScroll, so scrolling happens inside that area,
    // while the 16.dp padding after it moves with the scrolled content.
    ScreenScaffold("Instellingen") { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            AccountSection(vm, onAdmin)
            SectionCard {
                Row {
                    Column(Modifier.weight(1f)) {
                        Text("Dagelijkse samenvatting")
                    }
                    // The switch's position comes from s.briefingOn. Each toggle writes a copy of
                    // the settings with only that flag changed, so the switch moves only once
                    // vm.settings holds the new value.
                    Switch(s.briefingOn, { on -> vm.updateSettings { copy(briefingOn = on) } })
                }
            }
            SectionCard {
                // Price-alert notifications when the market value changes by at least the threshold.
                Row {
                    Column(Modifier.weight(1f)) {
                        Text("Prijsmeldingen")
                        Text("Melding bij verandering van je marktwaarde ≥ drempel", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    Switch(s.priceAlerts, { on -> vm.updateSettings { copy(priceAlerts = on) } })
                }
            }
            SectionCard {
                // Each keystroke keeps the raw text and tries to parse it: "10,5" becomes 10.5.
                // Empty or non-numeric text parses to null, and the threshold captured in s when
                // the screen last composed is written back instead.
                OutlinedTextField(
                    threshold.value,
                    { threshold.value = it; vm.updateSettings { copy(threshold = it.replace(",", ".").toDoubleOrNull() ?: s.threshold) } },
                    label = { Text("Onder deze marktwaarde ≈ 'onder marktprijs'") },
                    modifier = Modifier.fillMaxWidth(), singleLine = true
                )
                // ThresholdHint receives the live text state as well as the settings, so it can
                // see what is typed even before it parses.
                ThresholdHint(s, threshold)
            }
            SectionCard { SettingsContent(s, vm) }
            // StickerSettings gets the same shopNameField state object as the shop-name field
            // further down, so both hold one shared piece of text.
            SectionCard { StickerSettings(s, vm, shopNameField) }
            SectionCard {
                Row {
                    Column(Modifier.weight(1f)) {
                        Text("AutoTrader koopt vooraankondigingen")
                    }
                    // This toggles only the autoTrader flag. The percentage it buys up to is the
                    // separate buyPercent field in the next card.
                    Switch(s.autoTrader, { on -> vm.updateSettings { copy(autoTrader = on) } })
                }
            }
            SectionCard {
                // This uses the same parse-or-keep rule as the threshold: "80" stores 80.0, while
                // "80%" fails to parse and leaves buyPercent unchanged.
                OutlinedTextField(
                    buyField.value,
                    { buyField.value = it; vm.updateSettings { copy(buyPercent = it.replace(",", ".").toDoubleOrNull() ?: s.buyPercent) } },
                    label = { Text("Automatisch inkopen tot (% van marktwaarde)") },
                    modifier = Modifier.fillMaxWidth(), singleLine = true
                )
            }
            SectionCard {
                Text("Verkoopprijs = marktwaarde × (1 + opslag%).", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The markup is parsed like the other percentages. Under the formula shown above,
                // a market value of 10 with "25" typed gives 10 × 1.25 = 12.5.
                OutlinedTextField(
                    markupField.value,
                    { markupField.value = it; vm.updateSettings { copy(markupPercent = it.replace(",", ".").toDoubleOrNull() ?: s.markupPercent) } },
                    label = { Text("Opslag %") },
                    modifier = Modifier.fillMaxWidth(), singleLine = true
                )
            }
            SectionCard {
                // Without permission, the card shows a warning and a button that requests
                // POST_NOTIFICATIONS. The launcher's result then flips this branch to the "on"
                // text.
                if (!canNotify.value) {
                    Text("Meldingen staan uit. Zonder toestemming verschijnen waarschuwingen en de dagelijkse samenvatting niet.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                    OutlinedButton(onClick = { askNotify.launch(android.Manifest.permission.POST_NOTIFICATIONS) }, modifier = Modifier.fillMaxWidth()) { Text("Geef toestemming voor meldingen") }
                } else {
                    Text("Meldingen staan aan.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The alert percentage uses the same comma-to-dot parse, and it falls back to the
                // stored priceAlertPercent when the text is not a number.
                OutlinedTextField(alertField.value, { alertField.value = it; vm.updateSettings { copy(priceAlertPercent = it.replace(",", ".").toDoubleOrNull() ?: s.priceAlertPercent) } }, label = { Text("Drempel (%) voor alarm + melding") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            }
            SectionCard {
                OutlinedTextField(
                    shopNameField.value,
                    { shopNameField.value = it; vm.updateSettings { copy(shopName = it) } },
                    label = { Text("Winkelnaam (optioneel)") },
                    modifier = Modifier.fillMaxWidth(), singleLine = true
                )
            }
            SectionCard {
                // The button is disabled and relabelled while vm.marketRefreshing is true, so no
                // second check can start from here during a running one.
                Button(onClick = { vm.refreshMarketCheck() }, modifier = Modifier.fillMaxWidth(), enabled = !vm.marketRefreshing) {
                    Text(if (vm.marketRefreshing) "Bezig met controleren…" else "Controleer nu + ververs prijzen")
                }
                Text("Vergelijkt met live aanbod op Cardmarket en ververst de voorraadwaarde.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            ReportButton(vm, Modifier.fillMaxWidth())
            Text("Kaarten: TCGdex · Prijzen: Cardmarket (live aanbod en dagelijkse prijsgids). Alles gratis.", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** Optionele account/sync-sectie (lokaal werkt alles zonder account). */
@Composable
internal fun AccountSection(vm: AppViewModel, onAdmin: () -> Unit) {
    // A null account selects the login form branch. Otherwise the signed-in details are shown.
    val acc = vm.account
    SectionCard {
        Text("Account & synchronisatie", style = MaterialTheme.typography.titleMedium)
        if (acc != null) {
            Text("Ingelogd als ${acc.email}", style = MaterialTheme.typography.bodyMedium)
            Text(acc.serverUrl, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            val last = vm.lastSyncAt
            // Any timestamp above 0 is formatted as day, short month and time in Dutch. A value of
            // 0 or below shows "Nog niet gesynchroniseerd".
            Text(if (last > 0) "Laatst gesynchroniseerd: " + SimpleDateFormat("d MMM HH:mm", Locale("nl", "NL")).format(Date(last)) else "Nog niet gesynchroniseerd", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            vm.syncStatus?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            val acc2 = vm.access
            if (acc2 != null) {
                // The branches are checked in order, so a team member's line ignores status. In a
                // trial, a null daysLeft shows "0 dagen" and exactly 1 shows the singular "dag".
                // Any unlisted status, unknown strings included, reads as an active subscription.
                val line = when {
                    acc2.member -> "Team: je werkt mee in de voorraad van ${acc2.ownerName ?: "het hoofdaccount"}."
                    acc2.status == "trial" -> "Proefperiode: nog ${acc2.daysLeft ?: 0} ${if (acc2.daysLeft == 1) "dag" else "dagen"}."
                    acc2.status == "expired" -> "Proefperiode of abonnement afgelopen: alleen bekijken."
                    acc2.status == "free" -> "Gratis account."
                    else -> "Abonnement actief."
                }
                // When access is blocked, the text turns the error colour, whichever line was
                // chosen.
                Text(line, style = MaterialTheme.typography.bodySmall, color = if (acc2.blocked) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant)
                // Team en abonnement worden op de website beheerd.
                if (!acc2.member) Text("Team en abonnement beheer je op ${acc.serverUrl.removePrefix("https://")} bij Instellingen.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Sync is disabled while vm.syncing is true, but logout stays available
                // throughout.
                Button({ vm.syncNow() }, Modifier.weight(1f), enabled = !vm.syncing) { Text("Nu synchroniseren") }
                OutlinedButton({ vm.logout() }, Modifier.weight(1f)) { Text("Uitloggen") }
            }
            // The label gains the user count only once adminOverview has loaded, and the report
            // count only when it is above 0. For example, 12 users and 3 new reports give "🛡 Admin
            // · 12 accounts · 3 nieuw".
            if (acc.admin) {
                val ov = vm.adminOverview; val newRep = vm.adminNewReports
                Button(onAdmin, Modifier.fillMaxWidth()) { Text("🛡 Admin${if (ov != null) " · ${ov.users.size} accounts" else ""}${if (newRep > 0) " · $newRep nieuw" else ""}") }
            }
            Text("Wijzigingen gaan automatisch naar de server. Open hetzelfde adres in de browser op je pc, Mac of iPhone om je voorraad daar te zien.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            // These states live inside the signed-out branch, so they are dropped once the user is
            // signed in. The server address is seeded once from the last one used.
            val server = remember { mutableStateOf(vm.server.lastServerUrl()) }
            val email = remember { mutableStateOf("") }
            val password = remember { mutableStateOf("") }
            val displayName = remember { mutableStateOf("") }
            val creating = remember { mutableStateOf(false) }
            val showPass = remember { mutableStateOf(false) }
            Text("Optioneel. Met een account staan je voorraad en verkopen ook op je pc, Mac en iPhone (web-app) en blijven ze bewaard als je telefoon kwijtraakt.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Server and e-mail are trimmed on every keystroke, so spaces can never remain at
            // either end. The password is kept untrimmed.
            OutlinedTextField(server.value, { server.value = it.trim() }, label = { Text("Serveradres") }, placeholder = { Text("https://jouw-server.example") }, modifier = Modifier.fillMaxWidth(), singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
            if (creating.value) {
                // The name field is visible only when creating an account, yet its value is still
                // passed to vm.login in login mode.
                OutlinedTextField(displayName.value, { displayName.value = it }, label = { Text("Je naam") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            }
            OutlinedTextField(email.value, { email.value = it.trim() }, label = { Text("E-mail") }, modifier = Modifier.fillMaxWidth(), singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
            OutlinedTextField(
                password.value, { password.value = it },
                label = { Text(if (creating.value) "Kies een wachtwoord (min. 8)" else "Wachtwoord") },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
                visualTransformation = if (showPass.value) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                trailingIcon = { TextButton({ showPass.value = !showPass.value }) { Text(if (showPass.value) "verberg" else "toon") } }
            )
            // A sync status here is shown in the error colour, unlike the neutral colour used in
            // the signed-in view.
            vm.syncStatus?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
            // Submitting needs no sync running, a non-blank server, an '@' in the e-mail and a
            // long enough password. A 7-character password blocks sign-up, which needs 8, but
            // allows login, which needs 1.
            val canSubmit = !vm.syncing && server.value.isNotBlank() && email.value.contains('@') &&
                password.value.length >= (if (creating.value) 8 else 1)
            Button({ vm.login(server.value, email.value, password.value, creating.value, displayName.value) }, Modifier.fillMaxWidth(), enabled = canSubmit) {
                Text(if (creating.value) "Account maken" else "Inloggen")
            }
            // Switching modes keeps everything typed so far and changes only the password minimum
            // and the visible fields.
            TextButton({ creating.value = !creating.value }, Modifier.fillMaxWidth()) { Text(if (creating.value) "Al een account? Inloggen" else "Nog geen account? Maak er een aan") }
        }
    }
}
