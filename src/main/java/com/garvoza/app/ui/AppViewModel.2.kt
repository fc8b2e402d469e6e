package com.garvoza.app.ui

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garvoza.app.data.AppSettings
import com.garvoza.app.data.CardCandidate
import com.garvoza.app.data.CardLanguage
import com.garvoza.app.data.InventoryItem
import com.garvoza.app.data.InventoryRepository
import com.garvoza.app.data.PriceAlert
import com.garvoza.app.data.SettingsStore
import com.garvoza.app.net.TcgdexClient
import com.garvoza.app.scan.ParsedCard
import com.garvoza.app.util.AppLog
import com.garvoza.app.util.PhotoFiles
import com.garvoza.app.util.PriceAlertWorker
import java.io.File
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

// Excerpt: one part of the AppViewModel class. This part covers settings updates,
// the repricing of inventory items, the scan state and the handling of photos.
// It uses these members declared in other parts:
//   var settings: AppSettings (private set)
//   internal fun toast(msg: String)
//   private fun processPhoto(file: File)
//   var sets: List<TcgdexClient.SetInfo> (private set)
class AppViewModel(app: Application) : AndroidViewModel(app) {
    val repo = InventoryRepository(app)
    private val settingsStore = SettingsStore(app)

    val items: StateFlow<List<InventoryItem>> = repo.items

    var repriceOnly: Boolean by mutableStateOf(false)

    // Kaarten die net een nieuwe verkoopprijs kregen
    var repricedIds: Set<String> by mutableStateOf(emptySet())

    fun applySuggestedPrices(items: List<InventoryItem>) {
        val markup = settings.markupPercent
        val pct = settings.priceAlertPercent
        // markup and pct are read once, so a settings change during the update does not affect
        // this run.
        val ids = items.filter { it.priceAlert(markup, pct)?.type == PriceAlert.Type.ABOVE_SELL }
            .map { it.id }.toSet()
        // With no matches, no update or toast happens and repricedIds keeps its old value.
        if (ids.isEmpty()) return
        viewModelScope.launch {
            repo.update(ids) { item ->
                val a = item.priceAlert(markup, pct)
                if (a?.type == PriceAlert.Type.ABOVE_SELL && a.suggested != null)
                    item.copy(sellPrice = a.suggested)
                else item
            }
            // This replaces the previous set rather than adding to it.
            repricedIds = ids
            repriceOnly = false
            toast("${ids.size} kaarten hebben een nieuwe prijs.")
        }
    }

    private fun checkPriceAlerts() {
        if (!settings.priceAlerts) return
        PriceAlertWorker.notifyNew(
            getApplication(),
            repo.items.value,
            settings.markupPercent,
            settings.priceAlertPercent,
        )
    }

    fun updateSettings(new: AppSettings) {
        // Both flags must be compared before settings is replaced, or they would always read
        // false.
        val langChanged = new.scanLanguage != settings.scanLanguage
        val alertsChanged = new.priceAlerts != settings.priceAlerts
        settings = new
        settingsStore.save(new)
        // This runs after settings = new, so dbLanguage already gives the new language. If the
        // fetch fails, sets becomes empty.
        if (langChanged) viewModelScope.launch { sets = runCatching { TcgdexClient.allSets(dbLanguage) }.getOrDefault(emptyList()) }
        // Achtergrondcontrole opnieuw plannen als meldingen aan- of uitgezet zijn
        if (alertsChanged) PriceAlertWorker.schedule(getApplication(), new.priceAlerts)
    }

    // ---------- Scantaal ----------
    val cardLanguage: CardLanguage get() = CardLanguage.of(settings.scanLanguage)
    val dbLanguage: String get() = cardLanguage.db
    fun setScanLanguage(lang: String) {
        // Returning early skips the save and the log when the language is unchanged.
        if (lang == settings.scanLanguage) return
        updateSettings(settings.copy(scanLanguage = lang))
        AppLog.info("Scantaal: $lang")
    }

    fun item(id: String) = repo.get(id)

    // ---------- Scan ----------
    var scanPhotoPath: String? by mutableStateOf(null)
        private set
    var scanFields: SearchFields by mutableStateOf(SearchFields())
    var scanParsed: ParsedCard? by mutableStateOf(null)
        private set
    var scanCandidates: List<CardCandidate> by mutableStateOf(emptyList())
        private set
    var scanBusy: Boolean by mutableStateOf(false)
        internal set
    var scanStatus: String? by mutableStateOf(null)
        internal set
    var scanSearched: Boolean by mutableStateOf(false)
        private set

    // ---------- Foto ----------
    fun onPhotoTaken(path: String) = processPhoto(File(path))

    fun onGalleryImage(uri: Uri) {
        viewModelScope.launch {
            try {
                val file = PhotoFiles.importFromGallery(getApplication(), uri)
                processPhoto(file)
            } catch (e: Exception) {
                toast("Foto kon niet worden geopend.")
            }
        }
    }

}
