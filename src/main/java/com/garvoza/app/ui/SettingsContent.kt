/*
 * Renders the price settings section inside a column: a seller-country picker, two switches, a
 * slider for how recent a price may be before a bulk refresh skips it, and buttons that hand
 * actions to the view model. Controls show their values from s, while each change copies
 * vm.settings with one field replaced and passes the copy to vm.updateSettings. The button label,
 * test log, guide status and progress bar below read view model state directly.
 */
package com.garvoza.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import com.garvoza.app.data.AppSettings
import com.garvoza.app.data.SELLER_COUNTRIES
import kotlin.math.roundToInt

@Composable
fun ColumnScope.SettingsContent(s: AppSettings, vm: AppViewModel) {
    Text("Prijzen", style = MaterialTheme.typography.titleMedium)
    Text(
        "De app leest Cardmarket gratis zelf uit, gefilterd op land, taal en conditie van jouw " +
            "kaart. Daarnaast wordt elke dag de officiële prijsgids van Cardmarket (heel EU) " +
            "opgehaald.",
        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
    )

    Dropdown(
        "Vergelijken met verkopers uit", s.priceCountry, SELLER_COUNTRIES,
        onSelect = { code -> vm.updateSettings(vm.settings.copy(priceCountry = code)) },
        modifier = Modifier.fillMaxWidth(),
        labelOf = { code -> if (code == "any") "Alle landen" else code },
    )
    SettingSwitch(
        "Buurlanden als er niets in ${s.priceCountry} is",
        "Dan kijkt de app in Duitsland, België, Frankrijk, Spanje en Oostenrijk",
        s.useNeighbours,
    ) { use -> vm.updateSettings(vm.settings.copy(useNeighbours = use)) }
    SettingSwitch(
        "Alleen zelfde taal",
        "Een Engelse kaart vergelijken met Engelse aanbiedingen",
        s.matchLanguage,
    ) { match -> vm.updateSettings(vm.settings.copy(matchLanguage = match)) }

    Text("Bij 'alles verversen' overslaan als jonger dan ${s.skipRecentHours} uur")
    // With steps = 13 the slider snaps to 15 positions 12 hours apart: 0, 12, 24, and so on up to
    // 168. The snapped float is rounded to an int before it is stored.
    Slider(
        value = s.skipRecentHours.toFloat(),
        onValueChange = { h -> vm.updateSettings(vm.settings.copy(skipRecentHours = h.roundToInt())) },
        valueRange = 0f..168f, steps = 13,
    )

    // The button stays disabled while bulkProgress is non-null, so a second full refresh cannot be
    // started from here while one is still in progress.
    OutlinedButton(
        onClick = { vm.refreshAll() }, modifier = Modifier.fillMaxWidth(),
        enabled = vm.bulkProgress == null,
    ) { Text("Nu alle prijzen ophalen") }
    OutlinedButton(
        onClick = { vm.updateGuide(force = true) }, modifier = Modifier.fillMaxWidth(),
    ) { Text("Prijsgids nu bijwerken") }

    // Inloggen gebeurt op de Cardmarket-site zelf; de app ziet het wachtwoord niet.
    OutlinedButton(
        onClick = { vm.openCardmarketLogin() }, modifier = Modifier.fillMaxWidth(),
    ) {
        Text("Inloggen bij Cardmarket")
    }
    Text(
        "Zonder inloggen toont Cardmarket maximaal 50 aanbiedingen per kaart. Ingelogd laadt de app bij " +
            "slabs meer, zodat duurdere PSA/BGS/CGC/TAG-aanbiedingen ook gevonden worden. Je logt zelf in op de " +
            "Cardmarket-site; de app ziet je wachtwoord niet.",
        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    OutlinedButton(
        onClick = { vm.testReader() }, enabled = !vm.readerTesting,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(
            when {
                vm.readerTesting -> "De reader draait nu"
                vm.readerTestLog.isNotEmpty() -> "Kaart testen"
                else -> "Eerst testen (${vm.readerSpecimen})"
            }
        )
    }
    // Uitvoer van de laatste readertest, regel voor regel.
    if (vm.readerTestLog.isNotEmpty()) {
        Text(
            vm.readerTestLog.joinToString("\n"),
            style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
        )
    }

    vm.guideStatus?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
    // BusyBar receives bulkProgress even when it is null.
    BusyBar(vm.bulkProgress)
}
