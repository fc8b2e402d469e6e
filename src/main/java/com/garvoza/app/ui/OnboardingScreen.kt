/*
 * Runs the first-start flow by switching on vm.onboardingStep; every step moves on only through
 * view model calls. Step 0 embeds the account section and shows its button only once an account
 * exists. Step 1 lists the card languages as radio rows, and any later step offers to finish.
 */
package com.garvoza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvoza.app.data.CardLanguage

/**
 * First start, in the view model's steps: 0 sign in or create an account (a login moves on by
 * itself), 1 the language of the cards you scan, 2 done.
 */
@Composable
fun OnboardingScreen(vm: AppViewModel) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Welkom", style = MaterialTheme.typography.headlineSmall)
        // Any step past 1 falls into the final branch.
        when (vm.onboardingStep) {
            0 -> {
                Text("Log in of maak een account aan om je voorraad en verkopen te bewaren.")
                AccountSection(vm) {}
                // Without an account there is no way forward from this step.
                if (vm.account != null) Button(vm::onboardingNext, Modifier.fillMaxWidth()) { Text("Verder") }
            }
            1 -> {
                Text("In welke taal zijn de kaarten die je scant?")
                CardLanguage.entries.forEach { lang ->
                    val selected = vm.settings.scanLanguage == lang.code
                    // Both the row and its radio button call setScanLanguage, so tapping either
                    // the label or the button selects it; selection compares the stored code.
                    Row(
                        Modifier.fillMaxWidth().selectable(selected) { vm.setScanLanguage(lang.code) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected, { vm.setScanLanguage(lang.code) })
                        Text(lang.label)
                    }
                }
                // Always enabled, so the flow moves on with whatever language the settings already
                // hold.
                Button(vm::onboardingNext, Modifier.fillMaxWidth()) { Text("Verder") }
            }
            else -> {
                Text("Klaar. Scan een kaart of zoek een prijs op; je voorraad staat onder Inventaris.")
                Button(vm::finishOnboarding, Modifier.fillMaxWidth()) { Text("Beginnen") }
            }
        }
    }
}
